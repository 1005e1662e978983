package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.ExternSheetRef;
import com.f1j.spreadsheet.Formula;
import com.f1j.spreadsheet.FormulaReader;
import com.f1j.spreadsheet.FormulaWriter;
import com.f1j.spreadsheet.NamedRange;
import com.f1j.spreadsheet.RecordReader;
import com.f1j.spreadsheet.RecordWriter;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.ArrayConstant;
import com.seldelor.util.Group;
import com.seldelor.util.NumberValue;
import com.seldelor.util.NumericValue;
import com.seldelor.util.Obj;
import com.seldelor.util.ObjArray;
import com.seldelor.util.ObjList;
import com.seldelor.util.TextBuffer;
import com.seldelor.util.TokenCursor;

import java.util.ArrayList;

class FormulaGroup extends FormulaBuffer implements FormulaReader, FormulaWriter
{
	CalcEngine engine;
	OperatorTable context;
	NameScope localBook, supBook;
	ObjList supBooks, refList, nameRefs;
	ExternSheetRef currentToken;
	SheetImpl currentSheet;
	CellRangeRef lastRef;
	NumberValue tempValue;
	int recordEnd, recordSize, recordCount, externalCount, dataLimit;
	byte[] buffer;

	static NumericValue errorValue;
	Expr defaultToken;

	public FormulaRef[] formulas;

	FormulaGroup(CalcEngine engine, BookImpl book, short version)
	{
		this.engine = engine;

		int textSize = engine.group.getUILocaleId();

		switch (version)
		{
			case 1:
				textSize = 1073745120;
				break;

			case 2:
				textSize = 1073748256;
				break;

			case 3:
				textSize = 1073749280;
				break;
		}

		this.context = OperatorTable.forLocale(engine.group, textSize);

		this.book = book;
		this.version = version;
		this.wideStrings = version == 2 | version == 5 | (enabled = version == 3);
		tempValue = new NumberValue();
		colMask = 1073741823;
		rowMask = 32767;
		colSignBit = rowSignBit = 0;

		switch (version)
		{
			case 1:
			case 4:
				colMask = 16383;
				rowMask = 255;
				colSignBit = -8192;
				rowSignBit = -128;
				break;

			case 2:
			case 5:
				colMask = 65535;
				rowMask = 255;
				colSignBit = -32768;
				rowSignBit = -128;
				break;
		}

		errorValue = new NumericValue();
		errorValue.setError((short) 7);
		defaultToken = new ValueToken(errorValue, 0);
	}

	CellRangeRef resolveRange(int supref, int firstToken, int lastToken)
	{
		ExternSheetRef token;
		NameScope b;

		if (supref < 0)
		{
			b = engine.getScope(book, false, null, book);
		}
		else
		{
			token = getToken(supref);

			int index = token.supBookIndex;
			ObjArray list = engine.scopes;
			b = (NameScope) (index >= list.count ? null : list.items[index]);

			firstToken = token.sheetIndex;
			lastToken = getToken(lastToken).sheetIndex;
		}

		// make sure that the "firstToken" is below "lastToken"
		if (firstToken > lastToken)
		{
			int temp = firstToken;
			firstToken = lastToken;
			lastToken = temp;
		}

		return engine.getRange(b, firstToken, lastToken);
	}

	int readArray(int pos, ArrayConstant c)
	{
		int i, j, limit, cols, rows;

		int tmp = this.pos;
		this.pos = pos;

		cols = (int) (data[this.pos++] & 0xff) + 1;
		rows = readUShort() + 1;

		if (!wideStrings)
		{
			if (--cols == 0)
			{
				cols = 256;
			}

			rows--;
		}

		if (rows <= 0 || cols <= 0 || this.pos + (rows * cols) > this.dataLimit)
		{
			throw new Error();
		}

		c.resize(rows, cols);

		NumericValue value;

		for (i = 0; i < rows; i++)
		{
			NumericValue[] values = c.row(i);

			for (j = 0; j < cols; j++)
			{
				value = values[j];

				switch ((short) (data[this.pos++] & 0xff))
				{
					case 1:
					{
						double number = readDouble();
						value.type = 1;
						value.value = number;
						break;
					}

					case 2:
						readString(value.getText(0), true);
						break;

					case 4:
					{
						int flag = (data[this.pos++] & 0xff) == 0 ? 0 : 1;
						value.type = 3;
						value.value = flag != 0 ? 1.0 : 0.0;

						this.pos += 7;
						break;
					}

					case 16:
						value.setErrorCode(data[this.pos++] & 0xff);

						this.pos += 7;
						break;

					default:
						throw new Error();
				}
			}
		}

		if ((limit = this.pos) > this.dataLimit)
		{
			throw new Error();
		}

		this.pos = tmp;
		return limit;
	}

	public int getSheetIndex(SheetImpl sheet)
	{
		int value = sheet.getSheetNumber();
		return engine.findScope(sheet.book).getSheet(value).getIndex() + 1;
	}

	public Formula getFormula(int which, int format)
	{
		FormulaRef fref = formulas[which];

		if ((format & 8) != 0)
		{
			fref = engine.addArrayEvaluation(fref);
		}

		return fref;
	}

	ExternSheetRef getToken(int pos)
	{
		ObjArray list = nameRefs;
		int index = pos - 1;
		return (ExternSheetRef) (index >= list.count ? null : list.items[index]);
	}

	public byte[] getBuffer()
	{
		return data;
	}

	public int getEnd()
	{
		return recordEnd;
	}

	public SheetImpl getSheet(int which)
	{
		return book.findSheet(getToken(which).sheetName);
	}

	public int getSize()
	{
		return recordSize;
	}

	public int parse(Formula target, int deltaCol, int deltaRow, int format, int flags)
	{
		FormulaRef fref;
		Expr token;
		int tmp, len, result = 0;

		colDelta = deltaCol;
		rowDelta = deltaRow;
		this.flags = format;
		overflowed = false;

		if (data == null)
		{
			data = new byte[1024];
		}

		if (chained != null)
		{
			((FormulaBuffer) chained).pos = 0;
		}

		fref = (FormulaRef) target;

		pos = 0;

		if ((fref.flags & 1) != 0 && !enabled)
		{
			writeInt(281);
		}

		token = fref.firstToken;

		do
		{
			if ((flags & token.warningMask()) != 0)
			{
				if ((flags & token.errorMask()) != 0)
				{
					token = defaultToken;
					pos = 0;

					if (chained != null)
					{
						((FormulaBuffer) chained).pos = 0;
					}

					result = 2;
				}
				else
				{
					result = 1;
				}
			}

			ensureCapacity(256);
			token.writeBiff(this);
			removeItem(token.next);

			/**
			 * closing parentheses
			 */
			tmp = token.argInfo & 31;

			while (tmp-- > 0)
			{
				writeByte(21);
			}
		}
		while ((token = token.next) != null);

		recordEnd = recordSize = pos;

		if (chained != null && ((FormulaBuffer) chained).pos > 0)
		{
			ensureCapacity(len = ((FormulaBuffer) chained).pos);

			writeBytes(chained.data, len);

			recordSize += len;
		}

		// A reference past the grid of the format is data lost.
		return overflowed ? 2 : result;
	}

	public void addExternalName(String name, boolean addIn, int refCount)
	{
		ExternalLink link = new ExternalLink();

		link.addIn = addIn;

		if (localBook.addIn)
		{
			Function f = Function.lookup(context, name, engine.group);

			link.function = f;

			if (f != null && f.resourceId >= 0)
			{
				Group group = engine.group;
				link.name = Resources.getResources(group, group == null ? 0 : group.getUILocaleId()).getString(f.resourceId);
			}
			else
			{
				link.name = name;
			}
		}
		else
		{
			link.name = name;
		}

		link.refCount = refCount;

		if (wideStrings)
		{
			localBook.names.add((Obj) link);

			link.setIndex(supBook.names.findOrAdd(link));
		}
		else
		{
			ExternSheetRef tok = currentToken;

			tok.addName();
			tok.nameIndexes[tok.nameCount - 1] = (short) localBook.names.findOrAdd(link);
		}
	}

	public void addRefRange(int refType, int index, int supref, int firstToken, int lastToken)
	{
		if (refList == null)
		{
			refList = new ObjList();
		}

		refList.resize(refType, true);

		ObjArray list = supBooks;
		NameScope b = (NameScope) (supref >= list.count ? null : list.items[supref]);

		if (b.sheets.count > 0)
		{
			if (firstToken >= 0)
			{
				firstToken = b.getSheet(firstToken).getIndex();
			}

			if (lastToken >= 0)
			{
				lastToken = b.getSheet(lastToken).getIndex();
			}
		}

		CellRangeRef ref = new CellRangeRef(b, firstToken, lastToken);
		refList.items[index] = ref;

		int n = b.getIndex();
		ObjArray engineBooks = engine.scopes;

		ref.setIndex(engine.getRange((NameScope) (n >= engineBooks.count ? null : engineBooks.items[n]), firstToken, lastToken)
				.getIndex());
	}

	public void addSheetRef(SheetImpl sheet, int flags, ExternSheetRef token)
	{
		if (nameRefs == null)
			nameRefs = new ObjList();

		if (currentSheet != sheet)
			nameRefs.clear();

		currentSheet = sheet;
		currentToken = token;

		if (flags < 0)
			flags = -2;

		if (token.type != 4 && token.type != 2)
		{
			if (token.type == 58)
			{
				token.supBookIndex = (localBook = engine.getScope(null, true, null, book)).getIndex();
				token.sheetIndex = flags;
			}
			else
			{
				BookImpl book2 = book;

				if (token.bookName.length() == 0 || (book2 = engine.cache.findBook(token.bookName)) != null)
					book2.findSheet(token.sheetName);

				token.supBookIndex = (localBook = engine.getScope(book2, false, token.bookName, book)).getIndex();
				token.sheetIndex = book2 == book ? flags : localBook.sheetIndex(token.sheetName);
			}
		}
		else
		{
			token.supBookIndex = (localBook = engine.getScope(book, false, null, book)).getIndex();
			token.sheetIndex = flags;
		}

		nameRefs.add((Obj) token);
	}

	public Formula parseFormula(byte[] data, int pos, int tokensLen, int dataSize, SheetImpl sheet, int deltaCol, int deltaRow, int flags)
	{
		CalcEngine engine = this.engine;
		short opCode, baseCode;
		int baseCol = 0, baseRow = 0, colShape = 0, rowShape = 0;
		boolean isShared = (flags & 4) != 0;

		try
		{
			this.data = data;
			this.pos = pos;
			recordEnd = pos + tokensLen;
			dataLimit = pos + dataSize;
			colDelta = deltaCol;
			rowDelta = deltaRow;
			this.flags = flags;

			// array constants are stored after the token stream
			int endPos = recordEnd;

			if ((this.data[this.pos] & 0xff) == 1)
			{ // get shared formula range
				this.pos++;

				isShared = true;

				int len = readAreaRef(0, true, false);

				this.pos += len;

				baseCol = firstCol;
				baseRow = firstRow;
				colShape = lastCol;
				rowShape = lastRow;
			}

			engine.beginFormula(isShared);

			currentToken = null;

			tokens:
			while (this.pos < recordEnd)
			{
				opCode = (short) (this.data[this.pos++] & 0xff);
				baseCode = opCode;

				// strip the token class
				if (baseCode >= 64)
				{
					if (baseCode <= 95)
					{
						baseCode -= 32;
					}
					else if (baseCode <= 127)
					{
						baseCode -= 64;
					}
				}

				switch (baseCode)
				{
					case 21: // tParen
						engine.incrementArgCount();
						continue;

					case 22: // tMissArg
						engine.addToken((short) 22, 0, 1);
						continue;

					case 23: // tStr
						readString(tempValue.getText(16), false);
						engine.addNumber(tempValue, 0);
						continue;

					case 25: // tAttr
					{
						int attr = this.data[this.pos++] & 0xff;
						int count = readUShort();

						if ((attr & 0x10) != 0)
						{
							engine.addSum(1, 0);
							continue;
						}

						if (attr != 0 && (attr & 8) == 0)
						{
							if ((attr & 2) != 0)
							{
								engine.addIfBranch();
								continue;
							}

							if ((attr & 4) != 0)
							{
								engine.addChooseBranch();
								this.pos += (count + 1) * 2;
							}

							continue;
						}

						engine.addBranch();
						continue;
					}

					case 26: // tSheet
					{
						int si = readShortAt(6);
						currentToken = getToken(si);

						this.lastRef = resolveRange(si, si, si);
						this.pos += 10;
						continue;
					}

					case 27: // tEndSheet
						currentToken = null;
						this.pos += 4;
						continue;

					case 28: // tErr
						tempValue.setErrorCode(this.data[this.pos++] & 0xff);
						engine.addNumber(tempValue, 0);
						continue;

					case 29: // tBool
					{
						NumericValue value = tempValue;
						int flag = (this.data[this.pos++] & 0xff) == 0 ? 0 : 1;
						value.type = 3;
						value.value = flag != 0 ? 1.0 : 0.0;
						engine.addNumber(tempValue, 0);
						continue;
					}

					case 30: // tInt
						tempValue.setNumber(readUShort());
						engine.addNumber(tempValue, 0);
						continue;

					case 31: // tNum
					{
						NumericValue value = tempValue;
						double number = readDouble();
						value.type = 1;
						value.value = number;
						engine.addNumber(tempValue, 0);
						continue;
					}

					case 32: // tArray
					{
						this.pos += 7;
						ArrayConstant array = new ArrayConstant();
						endPos = readArray(endPos, array);
						engine.addArray(array, false, opCode, 0);
						continue;
					}

					case 33: // tFunc
						engine.addFunction((int) readShort(), opCode, 0);
						continue;

					case 34: // tFuncVar
					{
						int argc = this.data[this.pos++] & 0xff;
						int index = readUShort();

						if (Function.get(index) == null)
						{
							new Function("#FUNC!", -1, true, index, 0, 30);
						}

						engine.addVarFunction(index, argc, opCode, 0);
						continue;
					}

					case 35: // tName
					{
						Expr nameToken = null;
						int ni = readUShortAt(0) - 1;

						if (!wideStrings)
						{
							this.pos += 14;

							if (this.lastRef != null)
							{
								nameToken = new ExternalNameToken(this.lastRef, null,
										this.lastRef.sheetRef.getName(currentToken.nameIndexes[ni]), (short) 57, 0);
								nameToken.setTokenClass((short) (opCode & 0x60));
							}
						}
						else
						{
							this.pos += 4;
						}

						engine.push(nameToken == null ? new NamedRef(book.getDefinedName(ni), opCode, 0) : nameToken, 1);
						continue;
					}

					case 36: // tRef
						break;

					case 45: // tAreaN
						opCode -= 8;

					case 37: // tArea
					{
						int len = readAreaRef(0, true, baseCode == 45);
						this.pos += len;

						engine.addArea(firstCol, firstRow, lastCol, lastRow, firstColRel, firstRowRel, lastColRel, lastRowRel, opCode, 0);
						continue;
					}

					case 38:
					case 39:
					case 40:
					case 41:
					case 46:
					case 47:
					{
						int len = recordSize(baseCode);
						this.pos += len;
						continue;
					}

					case 42:
					case 43:
					case 60:
					case 61:
					{
						int len = wideStrings ? recordSize(baseCode) :
							(baseCode == 42 ? 3 : (baseCode == 43 ? 6
								: (baseCode == 60 ? 17 : 20)));

						this.pos += len;

						tempValue.setError((short) 4);

						engine.addNumber(tempValue, 0);
						continue;
					}

					case 44: // tRefN
						opCode -= 8;
						break;

					case 57: // tNameX
					{
						int ni;
						CellRangeRef tr;

						int si = readShortAt(0);

						if (!wideStrings)
						{
							ni = readUShortAt(10) - 1;

							this.pos += 24;

							if (si > 0)
							{
								ExternSheetRef runToken = getToken(si);

								int index = runToken.supBookIndex;
								ObjArray list = engine.scopes;
								NameScope runSheet = (NameScope) (index >= list.count ? null : list.items[index]);
								ni = runToken.nameIndexes[ni];

								tr = engine.getRange(runSheet, -2, -2);
							}
							else
							{
								tr = resolveRange(-1, -2, -2);
							}
						}
						else
						{
							ni = readUShortAt(2) - 1;

							this.pos += 6;

							ObjArray list = refList;
							CellRangeRef ref = (CellRangeRef) (si >= list.count ? null : list.items[si]);

							if (ref.sheetRef.book != book)
							{
								ni = ref.sheetRef.getName(ni).getIndex();
							}

							int n = ref.getIndex();
							ObjArray refs = engine.ranges;
							tr = (CellRangeRef) (n >= refs.count ? null : refs.items[n]);
						}

						NamedRange sn = null;
						ExternalLink en = null;

						if (tr.sheetRef.book == book)
						{
							sn = book.getDefinedName(ni);
						}
						else
						{
							en = tr.sheetRef.getName(ni);
						}

						engine.push(new ExternalNameToken(tr, sn, en, opCode, 0), 1);
						continue;
					}

					case 58: // tRef3d
					case 59: // tArea3d
					{
						boolean isArea = baseCode == 59;
						int si = readShortAt(0);
						int skip = 2;
						int offset = 2;
						CellRangeRef tr;

						if (!wideStrings)
						{
							tr = resolveRange((short) si, readShortAt(10), readShortAt(12));
							offset = 14;
							skip = 14;
						}
						else if (refList != null)
						{
							ObjArray list = refList;
							CellRangeRef ref;

							if ((ref = (CellRangeRef) (si >= list.count ? null : list.items[si])) != null)
							{
								int n = ref.getIndex();
								ObjArray refs = engine.ranges;
								tr = (CellRangeRef) (n >= refs.count ? null : refs.items[n]);
							}
							else
							{
								tr = engine.getRange(engine.getScope(book, false, null, book), 0, 0);
							}
						}
						else
						{
							tr = engine.getRange(engine.getScope(book, false, null, book), 0, 0);
						}

						int len = skip + readAreaRef(offset, isArea, (flags & 2) == 0);
						this.pos += len;

						if (isArea)
						{
							engine.addArea3d(tr, firstCol, firstRow, lastCol, lastRow, firstColRel, firstRowRel, lastColRel, lastRowRel, opCode, 0);
							continue;
						}

						engine.addCellRef3d(tr, firstCol, firstRow, firstColRel, firstRowRel, opCode, 0);
						continue;
					}

					default:
						for (Operator fp = Operator.first; fp != null; fp = fp.next)
						{
							if (fp.code == opCode)
							{
								try
								{
									engine.addOperator(fp, 0);

									continue tokens;
								}
								catch (Throwable ignored)
								{
								}
							}
						}

						engine.beginFormula(isShared);
						tempValue.setError((short) 8);
						engine.addNumber(tempValue, 0);
						break tokens;
				}

				int len = readAreaRef(0, false, baseCode == 44);
				this.pos += len;

				engine.addCellRef(firstCol, firstRow, firstColRel, firstRowRel, opCode, 0);
			}

			if ((flags & 8) != 0)
			{
				engine.insertArrayEvalTokens();
			}

			FormulaRef ref = engine.finishFormula();

			if (isShared)
			{
				ref.setSharedRange(engine, baseCol, baseRow, colShape, rowShape);
			}

			if ((ref.flags & 1) != 0)
			{
				engine.invalidateRecalc(book);
			}

			return ref;
		}
		catch (Throwable e)
		{
			engine.beginFormula(false);

			tempValue.setError((short) 8);

			engine.addNumber(tempValue, 0);
			return engine.finishFormula();
		}
	}

	public void read(RecordReader in) throws Exception
	{
		int i, tmp, cells = in.readInt();

		if (cells > 0)
		{
			buffer = new byte[384];
			ArrayList<FormulaRef> parsed = new ArrayList<FormulaRef>();

			for (i = 0; i < cells; i++)
			{
				tmp = in.readUShort();

				int size = in.readUShort();

				if (size > buffer.length)
				{
					buffer = new byte[size];
				}

				in.readBytes(buffer, size);
				parsed.add((FormulaRef) parseFormula(buffer, 0, tmp, size,
						null, 0, 0, 0));
			}

			formulas = parsed.toArray(new FormulaRef[parsed.size()]);
		}
	}

	public void addSupBook(boolean localBook, boolean internalBook, String filename, String[] sheets)
	{
		NameScope b;
		int i, count = 0, which;

		if (this.supBooks == null)
		{
			this.supBooks = new ObjList();
		}

		b = new NameScope(engine);

		b.addIn = internalBook;

		b.setName(filename);

		if (!internalBook)
		{
			b.book = localBook ? book : engine.cache.findBook(filename);
		}

		if (sheets != null)
		{
			count = sheets.length;
		}

		SheetEntry si;

		for (i = 0; i < count; i++)
		{
			b.sheets.add((Obj) (si = new SheetEntry(sheets[i])));

			si.setIndex(i);
		}

		b.setIndex((which = engine.scopes.findOrAdd(b)));

		ObjArray list = engine.scopes;
		this.supBook = (NameScope) (which >= list.count ? null : list.items[which]);

		this.supBook.addBook(book);

		if (this.supBook != b)
		{
			for (i = 0; i < count; i++)
			{
				si = b.getSheet(i);
				si.setIndex(this.supBook.sheetIndex(si.name));
			}
		}

		this.supBooks.add((Obj) (this.localBook = b));

		engine.invalidateSupBooks();
	}

	public void recalcAll(SheetImpl sheet, boolean dirty)
	{
		CalcEngine engine = this.engine;

		int i, sheetIndex = 0;
		boolean hasNames = false;

		if (!dirty && sheet == null)
		{
			i = book.getDefinedNameCount();

			while (i-- > 0)
			{
				if (book.getDefinedName(i).formula != null)
				{
					hasNames = true;

					for (int j = 0; j < book.getSheetCount(); j++)
					{
						engine.getBookRange(book, j, j, book);
					}
				}
			}
		}

		engine.checkSupBooks();

		engine.hasAddIns = false;

		engine.formulaPool.clearMarks();
		engine.scopes.clearMarks();
		engine.ranges.clearMarks();

		try
		{
			book.markReferences(sheet, dirty, false, false);
		}
		catch (InterruptedException in)
		{
		}

		if (hasNames)
		{
			for (sheetIndex = 0; sheetIndex < book.getSheetCount(); sheetIndex++)
			{
				engine.findRange(engine.findScope(book), sheetIndex, sheetIndex).markUsed();
			}
		}

		NameScope b;
		CellRangeRef ref;
		ObjArray list;

		if (dirty)
		{
			i = engine.ranges.count;

			while (i-- > 0)
			{
				list = engine.ranges;
				ref = (CellRangeRef) (i >= list.count ? null : list.items[i]);

				if (ref.isUsed())
				{
					ref.sheetRef.markUsed();
				}
			}

			i = engine.scopes.count;

			while (i-- > 0)
			{
				list = engine.scopes;
				b = (NameScope) (i >= list.count ? null : list.items[i]);

				if (b.isUsed())
				{
					b.names.resetFrom(0);
					b.sheets.resetFrom(b.sheets.count);
				}
			}

			externalCount = engine.formulaPool.countUsed();

			engine.scopes.resetFrom(0);
			engine.ranges.resetFrom(0);
		}
		else
		{
			recordCount = engine.hasAddIns ? 1 : 0;

			for (i = 0; i < engine.scopes.count; i++)
			{
				list = engine.scopes;
				b = (NameScope) (i >= list.count ? null : list.items[i]);

				if (b.isUsed())
				{
					b.setIndex((recordCount++));
				}

				for (int j = 0; j < b.getSheetCount(); j++)
				{
					SheetEntry o = b.getSheet(j);

					if (o.isUsed())
					{
						o.setIndex((recordCount++));
					}
				}

				b.names.resetFrom(0);
			}
		}
	}

	public void write(SheetImpl sheet, RecordWriter out) throws Exception
	{
		recalcAll(sheet, false);

		if (recordCount > 0)
		{
			int markPos;
			boolean firstLocal;
			TextBuffer deviceName = new TextBuffer();

			TokenCursor cursor = book.getGroup().allocate();
			try
			{

			out.beginRecord((short) 22);
			out.writeShort((short) recordCount);
			out.flushRecord();

			if (engine.hasAddIns)
			{
				out.beginRecord((short) 23);
				out.writeByte((byte) 1);
				out.writeByte((byte) 4);
				out.flushRecord();
			}

			NameScope b;
			SheetEntry o;
			ExternalLink def;
			ObjArray list;

			int i, j;

			for (i = 0; i < engine.scopes.count; i++)
			{
				deviceName.clear();

				list = engine.scopes;
				b = (NameScope) (i >= list.count ? null : list.items[i]);

				firstLocal = (b.book == book);
				boolean writeNVR = b.isUsed();

				if (writeNVR)
				{
					out.beginRecord((short) 23);
				}

				if (b.addIn)
				{
					if (writeNVR)
					{
						out.writeByte((byte) 1);
						out.writeByte((byte) 58); // add-in functions
						out.flushRecord();
					}
				}
				else if (!firstLocal)
				{
					cursor.setText(b.getFileName());

					markPos = 0;

					char c = cursor.pos < cursor.limit ? cursor.chars[cursor.pos] : '\0';
					char next;

					device:
					{
						if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
						{
							int k = cursor.pos + 1;

							if ((k >= 0 && k < cursor.limit ? cursor.chars[k] : '\0') == ':')
							{
								// drive
								deviceName.ensureCapacity(1);
								deviceName.chars[deviceName.length++] = '\u0001';

								char upper = Character.toUpperCase(c);
								deviceName.ensureCapacity(1);
								deviceName.chars[deviceName.length++] = upper;

								cursor.pos += 2;

								if ((cursor.pos < cursor.limit ? cursor.chars[cursor.pos] : '\0') == '\\')
								{
									cursor.pos++;
								}

								markPos = deviceName.length;
								break device;
							}
						}

						if (c == '/' || c == '\\' || c == ':')
						{
							int k = cursor.pos + 1;
							next = k >= 0 && k < cursor.limit ? cursor.chars[k] : '\0';

							if (next != '/' && next != '\\' && next != ':')
							{
								// root of the current drive
								deviceName.ensureCapacity(1);
								deviceName.chars[deviceName.length++] = '\u0002';

								cursor.pos++;
							}
							else
							{
								// network share
								deviceName.ensureCapacity(1);
								deviceName.chars[deviceName.length++] = '\u0001';

								deviceName.ensureCapacity(1);
								deviceName.chars[deviceName.length++] = '@';

								cursor.pos += 2;
							}

							markPos = deviceName.length;
						}
					}

					while ((c = cursor.pos < cursor.limit ? cursor.chars[cursor.pos++]
							: '\0') != '\0')
					{
						switch (c)
						{
							case '/':
							case '\\':
							case ':':
								deviceName.ensureCapacity(1);
								deviceName.chars[deviceName.length++] = '\u0003';

								markPos = deviceName.length;
								break;

							case '.':
								if ((cursor.pos < cursor.limit
										? cursor.chars[cursor.pos] : '\0') == '.')
								{
									int k = cursor.pos + 1;
									next = k >= 0 && k < cursor.limit ? cursor.chars[k] : '\0';

									if (next == '/' || next == '\\' || next == ':')
									{
										// up one level
										deviceName.ensureCapacity(1);
										deviceName.chars[deviceName.length++] = '\u0004';
										cursor.pos += 2;

										markPos = deviceName.length;
										break;
									}
								}

								next = cursor.pos < cursor.limit ? cursor.chars[cursor.pos] : '\0';

								if (next == '/' || next == '\\' || next == ':')
								{
									// "./" refers to the current directory
									cursor.pos++;
									break;
								}

							default:
								deviceName.ensureCapacity(1);
								deviceName.chars[deviceName.length++] = c;
								break;
						}
					}

					deviceName.insertChar('[', markPos);
					deviceName.ensureCapacity(1);
					deviceName.chars[deviceName.length++] = ']';

					if (writeNVR)
					{
						out.writeByte((byte) (out.stringBytes(deviceName, 254) + 1));
						out.writeByte((byte) 1);
						out.writeStringChars();
						out.flushRecord();
					}
				}
				else if (writeNVR)
				{
					out.writeByte((byte) 1);
					out.writeByte((byte) 4);
					out.flushRecord();
				}

				markPos = deviceName.length;

				for (j = 0; j < b.getSheetCount(); j++)
				{
					o = b.getSheet(j);

					if (o.isUsed())
					{
						out.beginRecord((short) 23);

						if (!firstLocal || sheet == null
								|| j != sheet.getSheetNumber())
						{
							deviceName.appendString(o.name);
							out.writeByte((byte) (out.stringBytes(deviceName, 254) + 1));
							out.writeByte((byte) (firstLocal ? 3 : 1));
							out.writeStringChars();

							deviceName.length = markPos;
						}
						else
						{
							out.writeShort((short) 513);
						}

						out.flushRecord();
					}
				}

				for (j = 0; j < b.nameCount(); j++)
				{
					def = b.getName(j);

					if (def.isUsed())
					{
						out.beginRecord((short) 35);
						out.writeShort((short) (def.addIn ? 1 : 0));
						out.writeShort((short) ((def.refCount + 1)));
						out.writeShort((short) 0);
						out.writeByte((byte) out.stringBytes(def.name, 255));
						out.writeStringChars();

						int len = out.writeFormula(def.definition, 0, 0, 0);

						if (len > 0)
						{
							out.writeShort((short) len);
							out.writeFormulaBytes();
						}
						else
						{
							out.writeShort((short) 2);
							out.writeByte((byte) 28);
							out.writeByte((byte) 23);
						}

						out.flushRecord();
					}
				}
			}

			}
			finally
			{
				book.getGroup().release(cursor);
			}
		}
	}

	public void writeExternFormulas(RecordWriter out) throws Exception
	{
		if (externalCount > 0)
		{
			out.beginRecord((short) 32505);
			out.writeInt(externalCount);

			int size = engine.formulaPool.size;
			FormulaRef[] buckets = engine.formulaPool.buckets;

			for (int i = 0; i < size; i++)
			{
				for (FormulaRef formula = buckets[i]; formula != null; formula = formula.next)
				{
					if (formula.isUsed())
					{
						out.writeShort((short) out.writeFormula(formula, 0, 0, 0));
						out.writeShort((short) out.formulaLength);
						out.writeFormulaBytes();
					}
				}
			}

			out.flushRecord();
		}
	}

	public void writeSupBooks(RecordWriter out) throws Exception
	{
		recalcAll(null, true);

		int i, j, k, count = 0;
		String text;
		ObjArray list;

		TokenCursor cursor = book.getGroup().allocate();
		CalcEngine engine = this.engine;
		try
		{

		for (i = 0; i < engine.scopes.count; i++)
		{
			list = engine.scopes;
			NameScope b = (NameScope) (i >= list.count ? null : list.items[i]);

			if (!b.isUsed())
			{
				continue;
			}

			recordEnd = 0;
			out.beginRecord((short) 430);

			if (b.book == book)
			{
				out.writeShort((short) book.getSheetCount());
				out.writeByte((byte) 1);
				out.writeByte((byte) 4);
			}
			else if (!b.addIn)
			{
				char c, next;
				TextBuffer name = out.textBuffer;
				cursor.setText(b.getFileName());
				name.length = 1;

				if (1 > name.chars.length)
				{
					name.chars = new char[1];
				}

				name.chars[0] = '\u0001';

				while (cursor.pos < cursor.limit)
				{
					c = cursor.pos < cursor.limit ? cursor.chars[cursor.pos] : '\0';

					if (c == '/' || c == '\\' || c == ':')
					{
						next = (k = cursor.pos + 1) >= 0 && k < cursor.limit ? cursor.chars[k] : '\0';

						if (next == c)
						{
							// network share
							name.ensureCapacity(1);
							name.chars[name.length++] = '\u0001';
							name.ensureCapacity(1);
							name.chars[name.length++] = '@';
							cursor.pos++;
						}
						else
						{
							name.ensureCapacity(1);
							name.chars[name.length++] = cursor.pos == 0 ? '\u0002' : '\u0003';
						}

						cursor.pos++;
						continue;
					}

					parent:
					{
						if (c == '.')
						{
							// "../" only counts at the start of a path element
							if (cursor.pos != 0)
							{
								next = (k = cursor.pos - 1) >= 0 && k < cursor.limit ? cursor.chars[k] : '\0';

								if (next != '/' && next != '\\' && next != ':')
								{
									break parent;
								}
							}

							if (((k = cursor.pos + 1) >= 0 && k < cursor.limit ? cursor.chars[k] : '\0') == '.')
							{
								next = (k = cursor.pos + 2) >= 0 && k < cursor.limit ? cursor.chars[k] : '\0';

								if (next == '/' || next == '\\' || next == ':')
								{
									name.ensureCapacity(1);
									name.chars[name.length++] = '\u0004';
									cursor.pos += 3;
									continue;
								}
							}
						}
					}

					if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
					{
						if (((k = cursor.pos + 1) >= 0 && k < cursor.limit ? cursor.chars[k] : '\0') == ':')
						{
							// drive
							name.ensureCapacity(1);
							name.chars[name.length++] = '\u0001';

							char upper = Character.toUpperCase(c);

							name.ensureCapacity(1);
							name.chars[name.length++] = upper;

							cursor.pos
									+= ((k = cursor.pos + 2) >= 0 && k < cursor.limit ? cursor.chars[k]
										: '\0') == '\\' ? 3 : 2;
							continue;
						}
					}

					name.ensureCapacity(1);
					name.chars[name.length++] = c;
					cursor.pos++;
				}

				out.writeShort((short) b.sheets.count);

				out.writeString(name);

				for (k = 0; k < b.sheets.count; k++)
				{
					out.writeString(b.getSheet(k).name);
				}
			}
			else
			{
				out.writeShort((short) (1));
				out.writeByte((byte) 1);
				out.writeByte((byte) 58); // add-in functions
			}

			out.flushRecord();

			for (j = 0; j < b.nameCount(); j++)
			{
				ExternalLink def = b.getName(j);

				if (def.isUsed())
				{
					out.beginRecord((short) 35);

					text = b.addIn && out.nativeNames && def.function != null ? new String(
							((Function) def.function).nativeName) : def.name;

					out.writeShort((short) (def.addIn ? 1 : 0));
					out.writeInt(0);
					out.writeByte((byte) out.stringBytes(text, 255));

					out.writeStringChars();

					k = out.writeFormula(def.definition, 0, 0, 0);

					if (k > 0)
					{
						out.writeShort((short) k);
						out.writeFormulaBytes();
					}
					else if (b.addIn)
					{
						out.writeShort((short) 0);
					}
					else
					{
						out.writeShort((short) 2);
						out.writeByte((byte) 28);
						out.writeByte((byte) 23);
					}

					out.flushRecord();
				}
			}
		}

		int n;

		i = n = engine.ranges.count;

		while (i-- > 0)
		{
			list = engine.ranges;

			if (((CellRangeRef) (i >= list.count ? null : list.items[i])).isUsed())
			{
				count++;
			}
		}

		if (count > 0)
		{
			out.beginRecord((short) 23);
			out.writeShort((short) count);

			for (i = 0; i < n; i++)
			{
				list = engine.ranges;
				CellRangeRef rr = (CellRangeRef) (i >= list.count ? null : list.items[i]);

				if (rr.isUsed())
				{
					NameScope b = rr.sheetRef;

					out.writeShort((short) b.getIndex());

					int s = rr.startRow;

					for (j = 0; j < 2; j++)
					{
						if (b.book != book && s >= 0)
						{
							s = b.getSheet(s).getIndex();
						}

						out.writeShort((short) s);
						s = rr.endRow;
					}
				}
			}

			out.flushRecord();
		}
		}
		finally
		{
			book.getGroup().release(cursor);
		}
	}
}
