/*
 * Evaluates a set of spreadsheet built-in functions. Each object pairs a function number, passed
 * to the superclass, with a small implementation index kept in opcode, and the two evaluate
 * overloads switch on that index: one handles a fixed number of arguments and the other a variable
 * number. Arguments come from the evaluator's operand stack, either by index from base or by
 * walking eval.top and its prev or next links, and the result is written back into the first
 * argument's operand. The aggregate function runs through collectRange, collectSheetCells,
 * accumulateStat and finishStat, which share running totals kept in the evaluator's scratch
 * fields, so within one call they must run in that order. Keyword tables map cell and system
 * information names and date-interval codes to positions by linear search, and three parallel
 * tables drive Roman numeral output.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.CellAttributes;
import com.f1j.spreadsheet.SheetRow;
import com.f1j.spreadsheet.SheetNames;
import com.f1j.spreadsheet.ExtRangeRef;
import com.f1j.spreadsheet.RefRange;
import com.f1j.spreadsheet.SheetCell;
import com.seldelor.util.Group;
import com.seldelor.util.WeightTable;
import com.seldelor.util.ArrayConstant;
import com.seldelor.util.NumericValue;
import com.seldelor.util.TextBuffer;
import com.seldelor.util.CharScanner;
import com.seldelor.util.DateFields;

/**
	A class to invoke built-in functions.
*/

class BuiltinFunction extends Function {

	/**
		Index of the built-in function implementation.
	*/
	byte opcode;

	// Keywords accepted by the cell information function.
	private static final TextBuffer[] infoKeywords = {
		new TextBuffer("across"), new TextBuffer("address"), new TextBuffer("backgroundcolor"), new TextBuffer("bold"),
		new TextBuffer("bottomborder"), new TextBuffer("bottombordercolor"), new TextBuffer("col"), new TextBuffer("color"),
		new TextBuffer("contents"), new TextBuffer("coord"), new TextBuffer("datatype"), new TextBuffer("filedate"),
		new TextBuffer("filename"), new TextBuffer("fontface"), new TextBuffer("fontsize"), new TextBuffer("format"),
		new TextBuffer("formulatype"), new TextBuffer("halign"), new TextBuffer("height"), new TextBuffer("italic"),
		new TextBuffer("leftborder"), new TextBuffer("leftbordercolor"), new TextBuffer("orientation"), new TextBuffer("parentheses"),
		new TextBuffer("pattern"), new TextBuffer("patterncolor"), new TextBuffer("prefix"), new TextBuffer("protect"),
		new TextBuffer("rightborder"), new TextBuffer("rightbordercolor"), new TextBuffer("rotation"), new TextBuffer("row"),
		new TextBuffer("sheet"), new TextBuffer("sheetname"), new TextBuffer("textcolor"), new TextBuffer("topborder"),
		new TextBuffer("topbordercolor"), new TextBuffer("type"), new TextBuffer("underLine"), new TextBuffer("valign"),
		new TextBuffer("width"), new TextBuffer("wrap")
	};

	// Type names accepted by the system information function.
	private static final TextBuffer[] infoNames = {
		new TextBuffer("author"), new TextBuffer("creation-date"), new TextBuffer("editing-time"), new TextBuffer("dbreturncode"),
		new TextBuffer("dbdrivermessage"), new TextBuffer("dbrecordcount"), new TextBuffer("directory"), new TextBuffer("last-revision-by"),
		new TextBuffer("last-revision-date"), new TextBuffer("macro-step"), new TextBuffer("macro-trace"), new TextBuffer("memavail"),
		new TextBuffer("memused"), new TextBuffer("mode"), new TextBuffer("numfile"), new TextBuffer("origin"),
		new TextBuffer("osreturncode"), new TextBuffer("osversion"), new TextBuffer("recalc"), new TextBuffer("release"),
		new TextBuffer("setup-user-name"), new TextBuffer("screen-height"), new TextBuffer("screen-width"), new TextBuffer("selection"),
		new TextBuffer("selection-part"), new TextBuffer("selection-type"), new TextBuffer("system"), new TextBuffer("totmem"),
		new TextBuffer("windir"), new TextBuffer("worksheet-number"), new TextBuffer("worksheet-size")
	};

	// Interval codes of the date difference function.
	private static final TextBuffer[] intervalNames = {
		new TextBuffer("Y"), new TextBuffer("M"), new TextBuffer("D"), new TextBuffer("MD"), new TextBuffer("YM"), new TextBuffer("YD")
	};

	/**
	 * Release text reported by INFO, made of four numbers joined by dots.
	 */
	private static final String versionString = new StringBuffer(String.valueOf(9)).append(".").append(0).append(".").append(0)
			.append(".").append(61).toString();

	// Label prefix characters indexed by the horizontal alignment.
	private static final String[] prefixChars = {"'", "'", "^", "\"", "\\", "'", "^"};

/**
	Creates the built-in function objects.
*/
	BuiltinFunction() {

		// Each new object is held in f only long enough to set its flags. Several function numbers
		// share an index, such as 337 and 344 with index 0, and which switch that index reaches
		// depends on which evaluate overload the caller uses.
		Function f;

		f = new BuiltinFunction((short)337, (byte)0);
		f.flags = 4128;

		f = new BuiltinFunction((short)342, (byte)1);
		f.flags = 4128;

		f = new BuiltinFunction((short)343, (byte)2);
		f.flags = 4128;

		f = new BuiltinFunction((short)75, (byte)3);
		f.flags = 4128;

		f = new BuiltinFunction((short)358, (byte)6);
		f.flags = 4144;
		f.extraFlags = 16;

		f = new BuiltinFunction((short)125, (byte)5);
		f.flags = 4128;

		f = new BuiltinFunction((short)347, (byte)4);
		f.flags = 4128;

		f = new BuiltinFunction((short)244, (byte)5);
		f.flags = 4128;

		f = new BuiltinFunction((short)344, (byte)0);
		f.flags = 4128;

		f = new BuiltinFunction((short)354, (byte)1);
		f.flags = 4128;

		f = new BuiltinFunction((short)359, (byte)2);
		f.flags = 4144;
		f.extraFlags = 16;

		f = new BuiltinFunction((short)228, (byte)3);
		f.flags = 4128;

		f = new BuiltinFunction((short)267, (byte)4);
		f.flags = 4128;

		f = new BuiltinFunction((short)351, (byte)7);
		f.flags = 4128;

		f = new BuiltinFunction((short)205, (byte)6);
		f.flags = 4128;

		f = new BuiltinFunction((short)206, (byte)7);
		f.flags = 4128;

		f = new BuiltinFunction((short)207, (byte)8);
		f.flags = 4128;

		f = new BuiltinFunction((short)208, (byte)8);
		f.flags = 4128;

		f = new BuiltinFunction((short)209, (byte)9);
		f.flags = 4128;

		f = new BuiltinFunction((short)210, (byte)9);
		f.flags = 4128;

		f = new BuiltinFunction((short)211, (byte)10);
		f.flags = 4128;

		f = new BuiltinFunction((short)214, (byte)11);
		f.flags = 4128;

		f = new BuiltinFunction((short)215, (byte)12);
		f.flags = 4128;

	}

/**
	Creates a built-in function object.
*/
	BuiltinFunction(short opcode, byte constantOpcode) {
		// The short number goes to the superclass, and the byte is kept as the index that both
		// evaluate switches read.
		super(opcode);
		this.opcode = constantOpcode;
	}

/**
	Sets the operand to the result of <code>System.getProperty()</code>,
	or to an error value if the system property is not accessible.
*/
	private static final void setPropertyOrDefault(Operand operand, String name) {
		// Any failure, including a security check refusing the property read, turns the result
		// into error 10 instead of propagating.
		try {
			operand.setText(System.getProperty(name));
		}
		catch (Throwable t) {
			// If for any reason the expected system property cannot be accessed, set an error result.
			operand.setError((short)10);
		}
	}

/**
	Invokes a built-in function with a fixed number of arguments.
*/
	public void evaluate(FormulaEvaluator eval, Operand[] elements, int base) {

		// Each case reads its arguments from elements starting at base, or pops them off eval.top,
		// and leaves the result in the first argument's operand.
		switch(opcode) {
			case 0: {		// POWER
				eval.power();
				break;
			}

			case 1: {
				Operand op = elements[base];		// RADIANS
				// toNumber converts the operand in place, and the value is scaled only when that
				// succeeds; for example, 180 becomes about 3.14159.
				if (op.toNumber(eval))
					((NumericValue)op).value *= (Math.PI / 180.0);
				break;
			}

			case 2: {		// DEGREES
				Operand op = elements[base];
				// Same pattern as RADIANS with the inverse factor, so π gives 180.
				if (op.toNumber(eval))
					((NumericValue)op).value *= (180.0 / Math.PI);
				break;
			}

			case 3: {		// number of areas in a reference
				Operand op = elements[base];
				// getRangeList fills the evaluator's shared refList with the areas of the
				// reference; a reference with two areas gives 2, and an empty list yields error 1
				// rather than 0. A non-reference keeps an existing error value (type 4) and
				// otherwise becomes error 3.
				if (op.getRangeList(eval.refList)) {

					if (eval.refList.size() > 0)
						op.setNumber(eval.refList.size());
					else
						op.setError((short)1);
				}
				else
					if (((NumericValue)op).type != 4)
						op.setError((short)3);
				break;
			}

			case 4: {
				Operand op = elements[base];	// number of blank cells in a range
				// A non-range argument is left untouched as the result.
				if (op.isRange()) {
					// The cell total of the rectangle is taken before collectValues, which writes
					// its result into this same operand; for example, rows 0 to 2 and columns 0 to
					// 1 give 6 cells.
					double count = (op.lastCol - op.firstCol + 1) *
								(op.lastRow - op.firstRow + 1);
					eval.collectValues(eval.engine.countAccumulator, 1, base, true);
					// When that result is numeric it holds the counted cells, so 6 cells with 4
					// counted leave 2 blanks; any other result is left as it is.
					if (((NumericValue)op).type == 1)
						((NumericValue)op).value = count - ((NumericValue)op).value;
				}
				break;
			}

			case 5: {
				Operand op = elements[base];	// INFO
				// The type name must convert to text, otherwise the result is error 3.
				if (op.toText(eval) == false) {
					op.setError((short)3);
					break;
				}

				int info_index;
				TextBuffer name = ((NumericValue)op).text;
				// Linear search; a name with no match ends at infoNames.length, which is 31 and
				// lands on the unknown-name case below.
				for (info_index = 0; info_index < BuiltinFunction.infoNames.length; info_index++)
					if (infoNames[info_index].matches(name))
						break;

				switch (info_index) {
					case 13:	// MODE
							((NumericValue)op).type = 1;
							((NumericValue)op).value = 1.0;
							break;

					case  9:	// MACRO-STEP
					case 10:	// MACRO-TRACE
							op.setText("No");
							break;

					case 16:	// OSRETURNCODE
							((NumericValue)op).type = 1;
							((NumericValue)op).value = 0.0;
							break;

					case 19:	// RELEASE
							op.setText(versionString);
							break;

					case 17:	// OSVERSION
							setPropertyOrDefault(op, "os.version");
							break;

					case 26:	// SYSTEM
							setPropertyOrDefault(op, "os.name");
							break;

					case 18:	// RECALC
							op.setText(eval.book.isAutoRecalc() ? "Automatic" : "Manual");
							break;

					case 29:	// WORKSHEET-NUMBER
						SheetImpl sh = eval.sheet;
						if (sh != null)
							op.setNumber(sh.getSheetNumber());
						else
							op.setError((short)1);
						break;

					case  6:	// DIRECTORY
							setPropertyOrDefault(op, "user.dir");
							break;

					case 11:	// MEMAVAIL
						double freeMemory = Runtime.getRuntime().freeMemory();
						((NumericValue)op).type = 1;
						((NumericValue)op).value = freeMemory;
						break;

					case 12:	// MEMUSED
						// Used memory is the JVM's total heap minus its free part, in bytes; for
						// example, 64 MB total with 24 MB free gives 40 MB.
						double usedMemory = Runtime.getRuntime().
							totalMemory() - Runtime.getRuntime().freeMemory();
						((NumericValue)op).type = 1;
						((NumericValue)op).value = usedMemory;
						break;

					case 27:	// TOTMEM
						double totalMemory = Runtime.getRuntime().totalMemory();
						((NumericValue)op).type = 1;
						((NumericValue)op).value = totalMemory;
						break;

					// Reached only when the search above found no match.
					case 31:	// unknown type name
							op.setError((short)3);
						break;

					case  0:	// AUTHOR
					case  1:	// CREATION-DATE
					case  2:	// EDITING-TIME
					case  3:	// DBRETURNCODE
					case  4:	// DBDRIVERMESSAGE
					case  5:	// DBRECORDCOUNT
					case  7:	// LAST-REVISION-BY
					case  8:	// LAST-REVISION-DATE
					case 14:	// NUMFILE
					case 15:	// ORIGIN
					case 20:	// SETUP-USER-NAME
					case 21:	// SCREEN-HEIGHT
					case 22:	// SCREEN-WIDTH
					case 23:	// SELECTION
					case 24:	// SELECTION-PART
					case 25:	// SELECTION-TYPE
					case 28:	// WINDIR
					case 30:	// WORKSHEET-SIZE
					// Recognized names that are not supported here give error 7.
					default:
							op.setError((short)7);
						break;
				}
				break;

			}

			case 6: {
				Operand op = elements[base];
				// Index 6 always yields error 7, whatever the argument.
				op.setError((short)7);
				break;
			}

			case 7: {		// difference between two dates
				// evalPair converts the two date arguments and the third must become text; any
				// failure is handed to clearErrors for the three operands starting at base.
				if (eval.evalPair(base) == false || elements[base + 2].toText(eval) == false) {
					eval.clearErrors(3, base);
					break;
				}

				NumericValue op = elements[base];
				// Serial dates are truncated to whole days, so 45000.75 counts as 45000.
				int start = (int)op.value;
				int end   = (int)((NumericValue)elements[base + 1]).value;
				TextBuffer mode = ((NumericValue)elements[base + 2]).text;

				// fields1 and fields2 are scratch date holders owned by the evaluator and reused
				// on each call.
				DateFields f1 = eval.fields1;
				DateFields f2 = eval.fields2;

				// A serial that setSerialDate rejects, or an end before the start, gives error 6.
				// Equal dates are allowed and give 0 in every mode.
				if (f1.setSerialDate((double)start, 0) == false || f2.setSerialDate((double)end, 0) == false ||
					end < start) {

					op.setError((short)6);
					break;
				}

				int mode_index;
				// No match leaves mode_index at 6, the unknown-code case.
				for (mode_index = 0; mode_index < intervalNames.length; mode_index++)
					if (intervalNames[mode_index].matches(mode))
						break;

				switch (mode_index) {
					case 0:		// Y    number of whole years
						// One year is taken off while the end's month and day fall before the
						// start's; for example, 10 May 2020 to 9 May 2023 gives 3 - 1 = 2.
						double td = (f2.year - f1.year);
						if (f2.month < f1.month || (f2.month == f1.month && f2.day < f1.day))
							td = td - 1;
						op.type = 1;
						op.value = td;
						break;

					case 1:		// M    number of whole months
						// For example, 31 Jan to 30 Mar of the same year is 2 months, minus 1
						// because day 30 is before day 31, giving 1.
						double totalMonths = 12 * (f2.year - f1.year) + (f2.month - f1.month);
						if (f2.day < f1.day)
							totalMonths -= 1;
						op.type = 1;
						op.value = totalMonths;
						break;

					case 2:		// D    number of days
						op.setNumber(end - start);
						break;

					case 3:		// MD   days ignoring months and years
						// When the end day is smaller, a month is borrowed using the length of the
						// month before the end's month, with January wrapping to December. For
						// example, 25 Jan to 5 Mar in a year whose February has 28 days gives 5 +
						// 28 - 25 = 8.
						short sd = f1.day;
						short ed = f2.day;
						if (ed >= sd)
							op.setNumber(ed - sd);
						else {
							int m = f2.month - 1;
							if (m == 0)
								m = 12;
							op.setNumber((ed + DateFields.monthLength(m, f2.year)) - sd);
						}
						break;

					case 4:		// YM   months ignoring years
						// Twelve is added unless the end month is later, and a result of 12 is
						// folded back to 0. For example, 5 Nov to 10 Feb gives -9 + 12 = 3, and 10
						// Mar to 20 Mar of the next year gives 12, reported as 0.
						int months = (f2.month - f1.month) + ((f2.month > f1.month) ? 0 : 12);
						if (f2.day < f1.day)
							months -= 1;
						op.setNumber(months == 12 ? 0 : months);
						break;

					case 5:		// YD   days ignoring years
						// After February, day-of-year numbers differ by one between leap and
						// non-leap years, so the blocks below shift one side to line the days up
						// before subtracting.
						int startDay = f1.dayOfYear();
						int endDay = f2.dayOfYear();

						if (endDay >= startDay) {

							// start year is a leap year and end year is not
							if ((f1.year & 3) == 0 &&
								  (f1.year % 100 != 0 || f1.year % 400 == 0
								   || f1.year == 1900 || 0 != 0)) {
								if (((f2.year & 3) != 0 ||
									  f2.year % 100 == 0 &&
									  f2.year % 400 != 0 &&
									  f2.year != 1900 && 0 == 0) &&
									f2.month > 2)	// after February
									startDay--;
							}

							// start year is not a leap year and end year is
							if ((f1.year & 3) != 0 ||
								  f1.year % 100 == 0 &&
								  f1.year % 400 != 0 &&
								  f1.year != 1900 && 0 == 0) {
								// Mirror case: a non-leap start with a leap end on or after March
								// lowers endDay by one.
								if ((f2.year & 3) == 0 &&
									  (f2.year % 100 != 0 || f2.year % 400 == 0
									   || f2.year == 1900 || 0 != 0) &&
									f2.month >= 3)	// on or after March
									endDay--;
							}

							op.setNumber(endDay - startDay);
						}
						else {
							// The end falls earlier in its year than the start did, so the count
							// wraps past the end of the start year, using 365 days or 366 when the
							// start year is leap by the same test. For example, day 300 to day 10
							// with a non-leap start gives 10 + 365 - 300 = 75.
							int ydays = 365;
							if ((f1.year & 3) == 0 &&
								  (f1.year % 100 != 0 || f1.year % 400 == 0
								   || f1.year == 1900 || 0 != 0))
								ydays = 366;

							op.setNumber(endDay + ydays - startDay);
						}
						break;

					case 6:		// unknown interval code
						op.setError((short)6);
						break;
				}

				break;
			}

			case 8: {	// replace part of a text
				Operand value;
				Operand col;
				Operand row;
				Operand op;

				// Arguments are popped from the linked operand stack in reverse, top first, and
				// eval.top is left on the text argument so that the result replaces all four.
				value = eval.top;
				col = eval.top = eval.top.prev;
				row = eval.top = eval.top.prev;
				op = eval.top = eval.top.prev;

				// Conversions run left to right and stop at the first failure, after which
				// propagateError is called for the four operands.
				if (op.toText(eval) == false || row.evalInteger(eval) == false ||
					col.evalInteger(eval) == false || value.toText(eval) == false) {
					eval.propagateError(4);
					break;
				}

				// r is a 1-based start and is passed to replace as r - 1, with c after it; a start
				// of 0 has no zero-based position and gives error 3.
				int r = (int)((NumericValue)row).value;
				int c = (int)((NumericValue)col).value;
				if (r == 0)
					op.setError((short)3);
				else
					((NumericValue)op).text.replace(((NumericValue)value).text.chars, 0, ((NumericValue)value).text.length, r - 1, c);

				break;
			}

			case 9: {	// part of a text
				Operand colOp;
				Operand rowOp;
				Operand op;

				// Same stack handling as the replacement case, with three operands. The start is
				// made zero-based before keepMid, so a start of 0 or less gives error 3, and start
				// 2 becomes index 1.
				colOp = eval.top;
				rowOp = eval.top = eval.top.prev;
				op = eval.top = eval.top.prev;

				if (op.toText(eval) == false || rowOp.evalInteger(eval) == false ||
					colOp.evalInteger(eval) == false) {
					eval.propagateError(3);
					break;
				}

				int r = (int)((NumericValue)rowOp).value - 1;
				int c = (int)((NumericValue)colOp).value;

				if (r < 0)
					op.setError((short)3);
				else
					((NumericValue)op).text.keepMid(r, c);
				break;
			}

			case 10: {	// length of the text
				// peekString returns null when the top operand gives no string, and the function
				// then leaves the stack as peekString left it.
				NumericValue result = eval.peekString();
				if (result == null)
					break;
				result.setNumber(((TextBuffer)result.text).length);
				break;
			}

			case 11: {	// text converted by scanner mode 1
				Operand op = eval.peekString();
				if (op == null)
					break;
				// Characters from the scanner are copied until it returns 0, which ends the input.
				// The new buffer then replaces the operand's text, and the scanner is cleared.
				TextBuffer out = new TextBuffer();
				char ch;
				CharScanner scanner = new CharScanner(op.text, (short)1);

				while ((ch = scanner.next()) != 0) {
					out.ensureCapacity(1);
					out.chars[out.length++] = ch;
				}
				op.setText(out);
				scanner.clear();
				break;
			}

			case 12: {	// text converted by scanner mode 2
				// Same loop as the previous case, using scanner mode 2.
				Operand op = eval.peekString();
				if (op == null)
					break;
				char ch;
				TextBuffer out = new TextBuffer();
				CharScanner scanner = new CharScanner(op.text, (short)2);

				while ((ch = scanner.next()) != 0) {
					out.ensureCapacity(1);
					out.chars[out.length++] = ch;
				}

				op.setText(out);
				scanner.clear();
				break;
			}

			default:
				break;
		}
	}

/**
	Invokes a built-in function with a variable number of arguments.

@param	eval		The formula evaluator.
@param	elements	The operand stack.
@param	base		Lowest index to the arguments of this function on
				the operand stack.
@param	numberOfArgs	Number of arguments passed to the function.
*/
	public void evaluate(FormulaEvaluator eval, Operand[] elements, int base, int numberOfArgs) {

		// Index of the first argument, found by counting back from the top of the stack; for
		// example, top index 7 with 3 arguments gives 5. Only the search and left/right cases use
		// it, the rest use base.
		int baseOfArguments = eval.top.index - (numberOfArgs - 1);

		switch(opcode) {
			case 0: {		// aggregate selected by a function number from 1 to 11
				Operand op = elements[base];

				// The function number picks the aggregate in finishStat: 1 average, 2 and 3 count,
				// 4 max, 5 min, 6 product, 7 and 8 sample and population standard deviation, 9
				// sum, 10 and 11 sample and population variance.
				if (op.toNumber(eval)) {
					int n = (int)((NumericValue)op).value;
					if (n < 1 || n > 11) {
						op.setError((short)3);
					}
					else {
						// The remaining arguments follow op on its next links. collectRange writes
						// into the first of them, which is then copied into op so the result sits
						// where the function number was.
						Operand o = op.next;
						collectRange(eval, n, numberOfArgs - 1, o);
						op.assign(o);
					}
				}
				break;
			}

			case 1: {
				Operand n = elements[base];	// ROMAN
				if (n.toNumber(eval)) {
					// Fractions are truncated, so 12.7 is written as XII.
					int sp = (int)((NumericValue)n).value;
					int symbol_index = 0;
					if (numberOfArgs == 2) {
						Operand rom = elements[base + 1];

						// The optional form argument: a Boolean false selects form 4 and true
						// keeps form 0, while a number must be 0 to 4. A bad form puts error 3 on
						// the number operand, which holds the result.
						if (((NumericValue)rom).type == 3) {	// Boolean
							if (((NumericValue)rom).value == 0.0)
								symbol_index = 4;
						}
						else
							if (rom.toNumber(eval)) {
								int s = (int)((NumericValue)rom).value;
								if (s < 0 || s > 4) {
									n.setError((short)3);
									break;
								}
								symbol_index = s;
							}
							else {
								n.setError((short)3);
								break;
							}
					}
					// Only 0 to 3999 are accepted. Zero passes and yields empty text, since
					// appendRoman loops only while sp is positive.
					if (sp < 0 || sp > 3999)
						n.setError((short)3);
					else {
						n.getText(15);
						appendRoman(sp, symbol_index, ((NumericValue)n).text);
					}
				}
				break;
			}

			case 2: {
				Operand op = elements[base];
				op.setError((short)7);
				break;
			}

			case 3: {		// sum of the products of arrays
				Operand first = elements[base];
				// Every argument must resolve to an array, otherwise error 3 is returned on the
				// first operand.
				for (int i = 0; i < numberOfArgs; i++)
					if (elements[base + i].resolveArray() == false) {
						first.setError((short)3);
						return;
					}

				ArrayConstant arg1 = first.array;
				int c = arg1.rows();
				int s = arg1.cols();

				// Each further array must match the first one's rows and columns. Its entries are
				// multiplied into the first array's entries in place, so the first array ends up
				// holding the element-wise products.
				for (int i = 1; i < numberOfArgs; i++) {
					ArrayConstant arg2 = elements[base + i].array;
					if (arg2.rows() != c || arg2.cols() != s) {
						first.setError((short)3);
						return;
					}

					for (int r = 0; r < c; r++) {
						NumericValue A[] = arg1.row(r);
						NumericValue B[] = arg2.row(r);
						for (int j = 0; j < s; j++) {
							if (r == 1 && A[j].type != 1 && 0 == 0 || B[j].type != 1 && 0 == 0) {
								NumericValue cellValue = A[j];
								cellValue.type = 1;
								cellValue.value = 0.0;
							}
							else
								A[j].value *= B[j].value;
						}
					}
				}
				// Only numeric entries are summed; for example, {1;2} and {3;4} give 1*3 + 2*4 =
				// 11.
				double d = 0.0;
				for (int r = 0; r < c; r++) {
					NumericValue R[] = arg1.row(r);
					for (int s1 = 0; s1 < s; s1++)
						if (R[s1].type == 1 || 0 != 0)
							d += R[s1].value;
				}

				((NumericValue)first).type = 1;
				((NumericValue)first).value = d;
				break;
			}

			case 4: {
				Operand op = elements[base];
				op.setError((short)7);
				break;
			}

			case 5: {	// information about a cell
				Operand op = elements[base];
				Operand arg1 = elements[base + 1];

				// If the keyword cannot convert to text, the function stops with the keyword
				// operand as the result.
				if (op.toText(eval) == false)
					break;

				// With two arguments the reference must be a range, and anything else, such as an
				// error, is copied to the result. With one argument, the next stack slot is filled
				// with a reference to the current cell, or to the base row and column when there
				// is none.
				if (numberOfArgs == 2) {
					if (arg1.isRange() == false) {
						op.assign(arg1);
						break;
					}
				}
				else {
					if (eval.currentCell != null)
						arg1.setCellRef(eval.sheet, eval.currentCell.row, eval.currentCell.col);
					else
						arg1.setCellRef(eval.sheet, eval.baseRow, eval.baseCol);
				}
				TextBuffer mode = ((NumericValue)op).text;
				int mode_index;
				// No match ends at infoKeywords.length, 42, the unknown-keyword case.
				for (mode_index = 0; mode_index < infoKeywords.length; mode_index++)
					if (infoKeywords[mode_index].matches(mode))
						break;

				// Only the top-left cell of the reference is inspected.
				int r      = arg1.firstRow;
				int c      = arg1.firstCol;
				SheetImpl sh = arg1.sheet;

				if (sh == null) {
					op.setError((short)4);
					break;
				}

				BookImpl wb = sh.book;
				SheetCell cell;
				CellAttributes fmt;
				TextBuffer ref;

				switch (mode_index) {
					case  0:	// ACROSS
					case  2:	// BACKGROUNDCOLOR
					case  3:	// BOLD
					case  4:	// BOTTOMBORDER
					case  5:	// BOTTOMBORDERCOLOR
					case 10:	// DATATYPE
					case 13:	// FONTFACE
					case 14:	// FONTSIZE
					case 15:	// FORMAT
					case 16:	// FORMULATYPE
					case 17:	// HALIGN
					case 19:	// ITALIC
					case 20:	// LEFTBORDER
					case 21:	// LEFTBORDERCOLOR
					case 24:	// PATTERN
					case 25:	// PATTERNCOLOR
					case 26:	// PREFIX
					case 28:	// RIGHTBORDER
					case 29:	// RIGHTBORDERCOLOR
					case 34:	// TEXTCOLOR
					case 35:	// TOPBORDER
					case 36:	// TOPBORDERCOLOR
					case 37:	// TYPE
					case 38:	// UNDERLINE
					case 39:	// VALIGN
					case 41:	// WRAP
						// Format queries share one lookup, in which an absent cell reports the
						// workbook's default format.
						cell = sh.getCell(r, c);
						if (cell == null)
							fmt = wb.getDefaultFormat();
						else
							fmt = cell.format;

						switch (mode_index) {
							case  0:	// ACROSS
								op.setNumber(fmt.hAlign == 6 ? 1 : 0);
								break;

							case  2:	// BACKGROUNDCOLOR
								op.setNumber(fmt.hasPattern ? (int)fmt.backgroundColor : 0);
								break;

							case  3:	// BOLD
								op.setNumber(fmt.font.isBold() ? 1 : 0);
								break;

							case  4:	// BOTTOMBORDER
								op.setNumber(fmt.hasBorders ? (int)fmt.borders.bottomStyle : 0);
								break;

							case  5:	// BOTTOMBORDERCOLOR
								op.setNumber(fmt.hasBorders ? (int)fmt.borders.bottomColor : 0);
								break;

							case 10: {	// DATATYPE
								String t;
								// Blank gives b and a label gives l. An error gives e, or n for
								// error code 7, and any other value gives v.
								if (cell != null && ((NumericValue)cell).type != 0) {
									if (((NumericValue)cell).type == 2)
										t = "l";	// label
									else
										if (((NumericValue)cell).type == 4)
											if (cell.errorCode() == 7)
												t = "n";	// not available
											else
												t = "e";	// other error values
										else
											t = "v";	// data value
								}
								else
									t = "b";	// blank
								op.setText(t);
								break;
							}

							case 13:	// FONTFACE
								op.setText(fmt.font.getFaceName());
								break;

							case 14:	// FONTSIZE
								op.setNumber(fmt.font.toPoints(100));
								break;

							case 15:	// FORMAT
								op.setError((short)7);
								break;

							case 16: {	// FORMULATYPE
								String t;
								if (cell != null && ((NumericValue)cell).type != 0) {
									// Same letters as DATATYPE, with f in front when bit 0x2000 of
									// the cell flags is set.
									if ((cell.flags & 0x2000) != 0)
										if (((NumericValue)cell).type == 2)
											t = "fl";	// label
										else
											if (((NumericValue)cell).type == 4)
												if (cell.errorCode() == 7)
													t = "fn";	// not available
												else
													t = "fe";	// other error values
											else
												t = "fv";	// data value
									else
										if (((NumericValue)cell).type == 2)
											t = "l";	// label
										else
											if (((NumericValue)cell).type == 4)
												if (cell.errorCode() == 7)
													t = "n";	// not available
												else
													t = "e";	// other error values
											else
												t = "v";	// data value
								}
								else
									t = "b";	// blank
								op.setText(t);
								break;
							}

							case 17:	// HALIGN
								op.setNumber(fmt.hAlign);
								break;

							case 19:	// ITALIC
								op.setNumber(fmt.font.isItalic() ? 1 : 0);
								break;

							case 20:	// LEFTBORDER
								op.setNumber(fmt.hasBorders ? (int)fmt.borders.leftStyle : 0);
								break;

							case 21:	// LEFTBORDERCOLOR
								op.setNumber(fmt.hasBorders ? (int)fmt.borders.leftColor : 0);
								break;

							case 24:	// PATTERN
								op.setNumber(fmt.hasPattern ? (int)fmt.pattern : 0);
								break;

							case 25:	// PATTERNCOLOR
								op.setNumber(fmt.hasPattern ? (int)fmt.patternColor : 0);
								break;

							case 26:	// PREFIX
								// prefixChars is indexed by hAlign, so hAlign must stay between 0
								// and 6; for example, 2 gives ^. Non-labels get empty text.
								if (cell != null && ((NumericValue)cell).type == 2)
									op.setText(prefixChars[fmt.hAlign]);
								else
									op.setText("");
								break;

							case 28:	// RIGHTBORDER
								op.setNumber(fmt.hasBorders ? (int)fmt.borders.rightStyle : 0);
								break;

							case 29:	// RIGHTBORDERCOLOR
								op.setNumber(fmt.hasBorders ? (int)fmt.borders.rightColor : 0);
								break;

							case 34:	// TEXTCOLOR
								op.setNumber(fmt.font.getLevel());
								break;

							case 35:	// TOPBORDER
								op.setNumber(fmt.hasBorders ? (int)fmt.borders.topStyle : 0);
								break;

							case 36:	// TOPBORDERCOLOR
								op.setNumber(fmt.hasBorders ? (int)fmt.borders.topColor : 0);
								break;

							case 37: {	// TYPE
								String t2;
								// Gives l only for a label without bit 0x2000 set, and v for any
								// other non-blank cell.
								if (cell != null && ((NumericValue)cell).type != 0)
									if ((cell.flags & 0x2000) == 0
									  && ((NumericValue)cell).type == 2)
										t2 = "l";	// label
									else
										t2 = "v";	// data value
								else
									t2 = "b";	// blank
								op.setText(t2);
								break;
							}

							case 38:	// UNDERLINE
								op.setNumber(fmt.font.superscript ? 1 : 0);
								break;

							case 39:	// VALIGN
								op.setNumber(fmt.vAlign);
								break;

							case 41:	// WRAP
								op.setNumber(fmt.wrapText ? 1 : 0);
								break;
						}
						break;

					case  1:	// ADDRESS
						ref = ((NumericValue)op).text;
						ref.clear();
						// Builds an absolute address from $, the column letters, $, and then the
						// 1-based row, so row index 4 ends in $5.
						r = arg1.firstRow;
						c = arg1.firstCol;

						ref.ensureCapacity(1);
						ref.chars[ref.length++] = '$';
						SheetNames.appendLetters(c, ref);
						ref.ensureCapacity(1);
						ref.chars[ref.length++] = '$';
						ref.appendInt(r + 1);

						break;

					case  6:	// COL     Column number of the cell reference.
						// Zero-based indexes become 1-based here and for ROW.
						op.setNumber(c + 1);
						break;

					case  7:	// COLOR
						cell = sh.getCell(r, c);
						if (cell == null)
							fmt = wb.getDefaultFormat();
						else
							fmt = cell.format;
						op.setNumber(fmt.numberFormat.hasColor() ? 1 : 0);
						break;

					case  8:	// CONTENTS
						// The sheet writes the cell's value straight into the result operand.
						sh.getCellValue(r, c, op);
						break;

					case  9:	// COORD
						ref = ((NumericValue)op).text;
						ref.clear();
						// When the cell is on a different sheet from the one being evaluated,
						// [book]sheet! goes first.
						if (sh != eval.sheet) {
							ref.ensureCapacity(1);
							ref.chars[ref.length++] = '[';
							ref.appendString(sh.book.getName());
							ref.ensureCapacity(1);
							ref.chars[ref.length++] = ']';
							ref.appendString(sh.getName());
							ref.ensureCapacity(1);
							ref.chars[ref.length++] = '!';
						}
						r = arg1.firstRow;
						c = arg1.firstCol;
						ref.ensureCapacity(1);
						ref.chars[ref.length++] = '$';
						SheetNames.appendLetters(c, ref);
						ref.ensureCapacity(1);
						ref.chars[ref.length++] = '$';
						ref.appendInt(r + 1);
						break;

					case 11:	// FILEDATE
					case 12:	// FILENAME
					case 22:	// ORIENTATION
					case 30:	// ROTATION
							op.setError((short)7);
						break;

					case 18:	// HEIGHT   Height of the worksheet row in points.
						// The stored row height is divided by 20, so 300 gives 15.
						double height = sh.getRowHeight(r) / 20.0;
						((NumericValue)op).type = 1;
						((NumericValue)op).value = height;
						break;

					case 23:	// PARENTHESES
						cell = sh.getCell(r, c);
						if (cell == null)
							fmt = wb.getDefaultFormat();
						else
							fmt = cell.format;
						op.setNumber(fmt.numberFormat.hasParentheses() ? 1 : 0);
						break;

					case 27:	// PROTECT
						cell = sh.getCell(r, c);
						if (cell == null)
							fmt = wb.getDefaultFormat();
						else
							fmt = cell.format;
						op.setNumber(fmt.isLocked() ? 1 : 0);
						break;

					case 31:	// ROW     Row number of the cell reference.
						op.setNumber(r + 1);
						break;

					case 32:	// SHEET
						// The sheet number is written as column-style letters.
						int sheetNumber = sh.getSheetNumber();
						ref = ((NumericValue)op).text;
						ref.clear();
						SheetNames.appendLetters(sheetNumber, ref);
						break;

					case 33:	// SHEETNAME
						String name = sh.getName();
						// An unnamed sheet falls back to letters made from its number.
						if (name.length() > 0)
							op.setText(name);
						else {
							ref = ((NumericValue)op).text;
							ref.clear();
							SheetNames.appendLetters(sh.getSheetNumber(), ref);
						}
						break;

					case 40:	// WIDTH
						// c is reused for the width. Widths are returned as stored when the book
						// uses twips, otherwise divided by 256 with integer division, so 2560
						// gives 10.
						c = sh.getColWidth(c);
						op.setNumber(wb.isColWidthInTwips() ? c : c / 256);
						break;

					case 42:	// unknown keyword
						op.setError((short)3);
						break;
				}
				break;
			}

			case 6: {	// position of a text in another text
					NumericValue op = elements[baseOfArguments];
					int match_index = 1;
					// The optional start position is converted first, with 1 as the default given
					// to evalIntegerOr; if that fails, errors are cleared over three operands.
					if (numberOfArgs == 3) {
						if (elements[baseOfArguments + 2].evalIntegerOr(eval, 1)) {
							match_index = (int)((NumericValue)elements[baseOfArguments + 2]).value;
						}
						else {
							eval.clearErrors(3, baseOfArguments);
							break;
						}
					}

					// evalOperandsLazy converts the first two arguments: the first is the text
					// searched for and the second the text searched in.
					if (eval.evalOperandsLazy(2, baseOfArguments)) {
						TextBuffer pattern = op.text;
						TextBuffer string  = ((NumericValue)elements[baseOfArguments + 1]).text;

						int pos = -1;
						// The start becomes zero-based and must lie inside the searched text. A
						// zero-based match is reported 1-based, and no match or a bad start gives
						// error 3; for example, searching b in abc from 1 gives 2.
						--match_index;
						if (match_index >= 0 && match_index < string.length)
							pos = string.indexOf(match_index, pattern);
						if (pos >= 0)
							op.setNumber(pos + 1);
						else
							op.setError((short)3);
					}
				break;
			}

			case 7: {	// position of a text in another text using the collation
				NumericValue op = elements[baseOfArguments];
				NumericValue arg1 = elements[baseOfArguments + 1];
				Operand arg2 = elements[baseOfArguments + 2];
				int match_index = 1;
				if (numberOfArgs == 3) {
					if (arg2.evalIntegerOr(eval, 1)) {
						match_index = (int)((NumericValue)arg2).value;
					}
					else {
						eval.clearErrors(3, baseOfArguments);
						break;
					}
				}

				if (eval.evalOperandsLazy(2, baseOfArguments)) {
					int pos = -1;
					--match_index;
					if (match_index >= 0 && match_index < ((TextBuffer)arg1.text).length) {
						TextBuffer string = arg1.text;
						// Matching goes through a weight table for the engine's group and its UI
						// locale, or id 0 without a group, so the search uses that locale's
						// collation weights.
						Group group = ((CalcEngine)eval.engine).group;
						pos = string.search(WeightTable.getInstance(group, group == null ? 0 : group.getUILocaleId()),
									match_index, op.text, 0, true, true, null);
					}
					if (pos >= 0)
						op.setNumber(pos + 1);
					else
						op.setError((short)3);
				}
				break;
			}

			case 8:
			case 9: {
				/*
					8: keeps the first characters of the text
					9: keeps the last characters of the text
				*/
				Operand op      = elements[baseOfArguments];
				// The count is optional and defaults to 1; a failed conversion clears errors over
				// all arguments.
				if (op.toText(eval) == false ||
					((numberOfArgs != 1) && (elements[baseOfArguments + 1].evalIntegerOr(eval, 1)) == false)) {

					eval.clearErrors(numberOfArgs, baseOfArguments);
					break;
				}

				TextBuffer text = ((NumericValue)op).text;
				int beforeOrAfter = numberOfArgs >= 2 ? (int)((NumericValue)elements[baseOfArguments + 1]).value : 1;

				// Left keeps the first count characters by shortening length, so a count at or
				// past the length leaves the text whole; for example, hello with 2 gives he. Right
				// uses keepRight instead.
				if (opcode == 8) {
					if (beforeOrAfter < text.length)
						text.length = beforeOrAfter;
				}
				else {
					text.keepRight(numberOfArgs >= 2 ? (int)((NumericValue)elements[baseOfArguments + 1]).value : 1);
				}
				break;
			}

			default:
				break;
		}
	}

/**
	Computes the aggregate selected by <code>stat_opcode</code> over
	<code>num_args</code> operands and stores it in the first operand.
*/
	private void collectRange(FormulaEvaluator eval, int stat_opcode, int num_args, Operand op) {

		// result stays on the first operand while op walks the next links, so every error or final
		// value lands there.
		Operand result = op;

		// The accumulators live on the evaluator and must be reset here before any accumulateStat.
		// Min and max start at the extremes, so the first counted value replaces both.
		eval.scratchLong = 0;
		eval.scratchDouble1 = 0.0;	// sum
		eval.scratchDouble2 = 0.0;	// sum of squares
		eval.scratchDouble3 = 1.0;	// product
		eval.scratchDouble4 = Double.MAX_VALUE;		// min
		eval.scratchDouble5 = -Double.MAX_VALUE;		// max

		while (num_args-- > 0) {
			int row;
			int col;
			SheetImpl sh;

			// A single cell holding an error stops the walk with that error. Excluded cells are
			// skipped, and a missing cell adds nothing.
			if (((NumericValue)op).type == 5) {		// single cell reference
				if (op.sheet == null) {
					result.setError((short)4);
					return;
				}
				sh = op.sheet;
				col = op.firstCol;
				row = op.firstRow;
				SheetCell cell = sh.getCell(row, col);
				if (cell != null) {
					if (((NumericValue)cell).type == 4) {
						short error = cell.errorCode();
						result.setError(error);
						return;
					}
					if (cell.isExcluded() == false)
						accumulateStat(eval, stat_opcode, cell);
				}
			}
			else
			if (((NumericValue)op).type == 6) {		// range on one sheet
				// collectSheetCells returns false only after it has already put an error in
				// result.
				if (collectSheetCells(eval, stat_opcode, op.sheet, op.firstRow, op.firstCol, op.lastRow, op.lastCol, result) == false)
					return;
			}
			else
			if (((NumericValue)op).type == 7) {		// list of ranges
				for (int p = 0; p < op.ranges.size(); p++) {
					RefRange r = op.ranges.get(p);
					// Every area in the list is read from the one sheet attached to the range
					// list.
					if (collectSheetCells(eval, stat_opcode, ((ExtRangeRef)op.ranges).sheet, r.firstRow, r.firstCol, r.lastRow, r.lastCol, result) == false)
						return;
				}
			}
			else
			if (((NumericValue)op).type == 8) {
				result.setError((short)3);
				return;
			}
			else
			if (((NumericValue)op).type >= 9 && ((NumericValue)op).type <= 10) {		// arrays
				// Type 9 reads arrayConstant and type 10 reads array. The first error entry is
				// copied to result and ends the walk, while other entries go through
				// accumulateStat's type filter.
				ArrayConstant X = ((NumericValue)op).type == 9 ? op.arrayConstant : op.array;
				int RX = X.rows();	// rows
				int CX = X.cols();
				for (row = 0; row < RX; row++) {
					NumericValue[] R = X.row(row);
					for (col = 0; col < CX; col++) {
						NumericValue value = R[col];
						if (value.type == 4) {
							result.assignFrom(value);
							return;
						}
						accumulateStat(eval, stat_opcode, value);
					}
				}
			}
			else
			if (((NumericValue)op).type == 4) {		// error value
				result.assign(op);
				return;
			}
			else
			if ((((NumericValue)op).type == 1) || stat_opcode == 3) {
				accumulateStat(eval, stat_opcode, op);
			}

			op = op.next;
		}

		// Every error exit above returns before this, so an error result is never overwritten.
		finishStat(eval, stat_opcode, result);
	}

	/**
	 * Accumulates a rectangle of one sheet into the evaluator's totals, returning false once it
	 * has stored an error in result. Rows past the sheet's stored count and cells past each row's
	 * stored count are skipped; for example, rows 0 to 999 on a sheet with count 10 visit only
	 * rows 0 to 9.
	 */
	private boolean collectSheetCells(FormulaEvaluator eval, int stat_opcode, SheetImpl sh, int r1, int c1, int r2, int c2, Operand result) {

		if (sh == null) {
			result.setError((short)4);
			return false;
		}

		if (r2 > sh.count - 1)
			r2 = sh.count - 1;

		for (int row = r1; row <= r2; row++) {

			SheetRow m = row < sh.count ? sh.rows[row] : null;

			if (m != null) {
				int cnt = c2;
				if (cnt > m.cellCount - 1)
					cnt = m.cellCount - 1;

				for (int col = c1; col <= cnt; col++) {

					SheetCell cell = col < m.cellCount ? m.cells[col] : null;

					// The first error cell met in row-major order becomes the result.
					if (cell != null) {
						if (((NumericValue)cell).type == 4) {
							short error = cell.errorCode();
							result.setError(error);
							return false;
						}
						if (cell.isExcluded() == false)
							accumulateStat(eval, stat_opcode, cell);
					}
				}
			}
		}
		return true;
	}

/**
	Appends the roman numeral for <code>sp</code> in the form selected by
	<code>symbol_index</code>.
*/
	private TextBuffer appendRoman(int sp, int symbol_index, TextBuffer s) {

		// i walks romanValues from 1000, M, downwards. For each symbol, the code first tries the
		// subtractive pairs of form j, taking the first entry R with R <= sp <= its limit. If sp
		// still reaches the symbol's value, it retries with the simpler form j - 1, and finally
		// appends the plain symbol as often as it fits.
		int i = 6;
		while (sp > 0) {
			short value = romanValues[i];
			if (sp < value) {
				--i;
				continue;
			}
			// For example, 1999 in form 0 gives M, then CM for 999, XC for 99 and IX for 9, making
			// MCMXCIX. In form 4, the 999 left after M matches 999 in that row and gives MIM.
			int j = symbol_index;
		forms:
			while (j >= 0) {
				int k = 0;
				while (true) {
					// Rows end in 0, which fails R > 0 and stops the scan of this form.
					short R = romanSubtractTable[j][k];
					if (R > 0 && R <= sp) {
						if (sp < R || sp > romanLimitTable[j][k]) {
							k++;
							continue;
						}
						s.appendString(romanPairTable[j][k]);
						sp -= R;
					}
					if (sp >= value) {
						j--;
						continue forms;
					}
					break;
				}
				break;
			}

			for (; sp >= value; sp -= value) {
				char ch = "IVXLCDM".charAt(i);
				s.ensureCapacity(1);
				s.chars[s.length++] = ch;
			}
			--i;
		}
		return s;
	}

	private static final short romanValues[] = new short[] {
		1, 5, 10, 50, 100, 500, 1000
	};

	/**
	 * romanPairTable, romanSubtractTable and romanLimitTable are read with the same [j][k], so
	 * their rows must stay aligned entry for entry, apart from the trailing 0 of the subtract
	 * rows.
	 */
	private static final String[][] romanPairTable = new String[][] {
		{"IV", "IX", "XL", "XC", "CD", "CM"},
		{       "VL", "VC", "LD", "LM"},
		{       "IL", "IC", "XD", "XM"},
		{              "VD", "VM"},
		{                    "ID", "IM"}
	};

	// Each row ends with 0, which stops the search.
	private static final short[][] romanSubtractTable = new short[][] {
		{ 4 ,  9 , 40 , 90 ,  400 , 900, 0},
		{ 45,  95 , 450, 950, 0},
		{ 49,  99 , 490, 990, 0},
		{      495, 995, 0},
		{      499, 999, 0}
	};

	/**
	 * Each limit is the highest remaining value for which the pair at the same position may be
	 * written; for example, 40 is written as XL only while the remainder is at most 49.
	 */
	private static final short[][] romanLimitTable = new short[][] {
		{ 4 ,  9,  49, 99,  499, 999},
		{      49, 99,  499, 999},
		{      49, 99,  499, 999},
		{           499, 999},
		{           499, 999}
	};

/**
	Updates the value of <code>FormulaEvaluator</code>'s statistical accumulators
	based on the value and the aggregate function number.
*/
	private void accumulateStat(FormulaEvaluator eval, int stat_opcode, NumericValue value) {

		double v;

		if (value.type == 1)
			v = value.value;
		else {
			// Non-numeric values are skipped unless the function number is 3, or the sheet's
			// textAsZero is set and the function number is 6 or 9. Booleans count as 1 or 0,
			// and any other type counts as 0.
			if (stat_opcode != 3 && (!eval.sheet.textAsZero || stat_opcode != 9 && stat_opcode != 6))
				return;
			if (value.type == 3)
				v = (value.value != 0.0 ? 1.0 : 0.0);
			else
				v = 0.0;
		}

		// Each counted value feeds all six totals at once, so finishStat can choose any aggregate
		// afterwards.
		++eval.scratchLong;
		eval.scratchDouble1 += v;
		eval.scratchDouble2 += (v * v);
		eval.scratchDouble3 *= v;
		if (v < eval.scratchDouble4)
			eval.scratchDouble4 = v;
		if (v > eval.scratchDouble5)
			eval.scratchDouble5 = v;
	}


/**
	Evaluates the value of an aggregate operation.
*/
	private void finishStat(FormulaEvaluator eval, int stat_opcode, NumericValue value) {

		switch (stat_opcode) {
			case 1:		// average
				// An empty average gives error 2 rather than dividing by zero.
				if (eval.scratchLong > 0L) {
					double avg = eval.scratchDouble1 / eval.scratchLong;
					value.type = 1;
					value.value = avg;
				}
				else
					value.setError((short)2);
				break;

			// Both 2 and 3 report the count in scratchLong. They differ only in which values accumulateStat
			// lets through.
			case 2:
			case 3:		// count
				long  count = eval.scratchLong;
				value.type = 1;
				value.value = count;
				break;

			case 4:		// maximum
				// Max, min and product report 0 when nothing was counted, instead of the starting
				// extremes or 1.
				double v = eval.scratchLong > 0 ? eval.scratchDouble5 : 0.0;
				value.type = 1;
				value.value = v;
				break;

			case 5:		// minimum
				v = eval.scratchLong > 0 ? eval.scratchDouble4 : 0.0;
				value.type = 1;
				value.value = v;
				break;

			case 6:		// product
				v = eval.scratchLong > 0 ? eval.scratchDouble3 : 0.0;
				value.type = 1;
				value.value = v;
				break;

			case 7:		// sample standard deviation
				if (eval.scratchLong >= 2L) {
					// Uses (n·Σx² − (Σx)²) / (n(n − 1)). For example, 2 and 4 give n 2, Σx 6 and
					// Σx² 20, so (40 − 36) / 2 = 2 and the deviation is about 1.414. Fewer than
					// two values give error 2.
					v = Math.sqrt((eval.scratchLong * eval.scratchDouble2 - eval.scratchDouble1 * eval.scratchDouble1) / (eval.scratchLong * (eval.scratchLong - 1L)));
					value.type = 1;
					value.value = v;
				}
				else
					value.setError((short)2);
				break;

			case 8:		// population standard deviation
				if (eval.scratchLong >= 1) {
					// Divides by n² instead, so 2 and 4 give 4 / 4 = 1 and a deviation of 1; at
					// least one value is needed.
					double var = (eval.scratchLong * eval.scratchDouble2 - eval.scratchDouble1 * eval.scratchDouble1) / (eval.scratchLong * eval.scratchLong);
					var = Math.sqrt(var);
					value.type = 1;
					value.value = var;
				}
				else
					value.setError((short)2);
				break;

			case 9:		// sum
				// The sum is 0 when nothing was counted.
				double sum = eval.scratchDouble1;
				value.type = 1;
				value.value = sum;
				break;

			case 10:	// sample variance
				if (eval.scratchLong >= 2L) {
					// Same formula as function 7, without the square root.
					double var = (eval.scratchLong * eval.scratchDouble2 - eval.scratchDouble1 * eval.scratchDouble1) / (eval.scratchLong * (eval.scratchLong - 1L));
					value.type = 1;
					value.value = var;
				}
				else
					value.setError((short)2);
				break;

			case 11:	// population variance
				if (eval.scratchLong >= 1) {
					// Same formula as function 8, without the square root.
					double var = (eval.scratchLong * eval.scratchDouble2 - eval.scratchDouble1 * eval.scratchDouble1) / (eval.scratchLong * eval.scratchLong);
					value.type = 1;
					value.value = var;
				}
				else
					value.setError((short)2);
				break;

			default:
				// Numbers outside 1 to 11 leave the value untouched, and evaluate rejects them
				// before reaching here.
				break;
		}
	}
}
