package com.quavivan.calc;

import com.f1j.addin.Value;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.ExtRangeRef;
import com.f1j.spreadsheet.RefRange;
import com.f1j.spreadsheet.SheetCell;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.ArrayConstant;
import com.seldelor.util.Group;
import com.seldelor.util.Locale;
import com.seldelor.util.NumericValue;
import com.seldelor.util.StringComparator;
import com.seldelor.util.TextBuffer;
import com.seldelor.util.TokenCursor;

/**
 * One cell of the evaluator's operand stack. Besides a value (type 0 to 4) it can hold a
 * reference: 5 a cell and 6 an area of sheet, 7 the areas of a range list, 8 an area through the
 * sheets firstSheet to lastSheet of book; an array: 9 a formula's constant in arrayConstant, 10
 * an array of its own in array; or 11 a function value.
 */
public class Operand extends NumericValue implements CalcValue, Value {
    /**
     * The operands above and below this one on the stack.
     */
    public Operand next;
    public Operand prev;
    /**
     * The position on the stack; the operand below stack[0] has -1.
     */
    public short index;
    /**
     * The sheet of a cell or area reference.
     */
    public SheetImpl sheet;
    public int firstRow;
    public int firstCol;
    public int lastRow;
    public int lastCol;
    /**
     * The book and sheet span of a type 8 reference.
     */
    public BookImpl book;
    public int firstSheet;
    public int lastSheet;
    /**
     * The areas of a type 7 reference.
     */
    public ExtRangeRef ranges;
    /**
     * The array of a type 9 operand; it belongs to the formula and is never written.
     */
    public ArrayConstant arrayConstant;
    /**
     * The array of a type 10 operand; it belongs to this operand.
     */
    public ArrayConstant array;
    /**
     * The function of a type 11 operand.
     */
    public Function function;
    /**
     * The evaluator whose stack holds this operand, or null.
     */
    FormulaEvaluator owner;
    Group context;

    public Operand(FormulaEvaluator owner, Group context) {
        this.owner = owner;
        this.context = context;
    }

    /**
     * Full copy, references and arrays included; an array of its own is copied, not shared.
     */
    public void assign(CalcValue from) {
        Operand src = (Operand) from;
        if (src == this) {
            return;
        }
        type = src.type;
        value = src.value;
        switch (src.type) {
            case 2:
                setText(src.text);
                break;
            case 5:
            case 6:
                sheet = src.sheet;
                firstRow = src.firstRow;
                firstCol = src.firstCol;
                lastRow = src.lastRow;
                lastCol = src.lastCol;
                break;
            case 7:
                if (ranges == null) {
                    ranges = new ExtRangeRef();
                }
                src.getRangeList(ranges);
                break;
            case 8:
                book = src.book;
                firstSheet = src.firstSheet;
                lastSheet = src.lastSheet;
                firstRow = src.firstRow;
                firstCol = src.firstCol;
                lastRow = src.lastRow;
                lastCol = src.lastCol;
                break;
            case 9:
                arrayConstant = src.arrayConstant;
                break;
            case 10:
                prepareArray().copyFrom(src.array);
                break;
            case 11:
                function = src.function;
                break;
            default:
                break;
        }
    }

    /**
     * Makes this operand blank.
     */
    public void clear() {
        type = 0;
        value = 0.0;
    }

    /**
     * A blank becomes the number 0.
     */
    public void blankToZero() {
        if (type == 0) {
            type = 1;
            value = 0.0;
        }
    }

    /**
     * Empties the array of this operand before it is collected into, keeping the value and the
     * reference it holds; an array that is the value itself is kept.
     */
    public void reset() {
        if (type != 10 && array != null) {
            array.setSize(0, 0);
        }
    }

    /**
     * Makes the text of this operand len characters long, to be filled by the caller.
     */
    public TextBuffer newText(int len) {
        TextBuffer buffer = getText(len);
        buffer.length = len;
        return buffer;
    }

    public void setCellRef(SheetImpl target, int row, int col) {
        type = 5;
        sheet = target;
        firstRow = lastRow = row;
        firstCol = lastCol = col;
    }

    public void setArea(SheetImpl target, int startRow, int startCol, int endRow, int endCol) {
        type = 6;
        sheet = target;
        firstRow = startRow;
        firstCol = startCol;
        lastRow = endRow;
        lastCol = endCol;
    }

    public void setRangeRef(SheetImpl target, RefRange range) {
        setArea(target, range.firstRow, range.firstCol, range.lastRow, range.lastCol);
    }

    public void setBookArea(BookImpl targetBook, int startSheet, int startRow, int startCol, int endSheet, int endRow, int endCol) {
        type = 8;
        book = targetBook;
        firstSheet = startSheet;
        lastSheet = endSheet;
        firstRow = startRow;
        firstCol = startCol;
        lastRow = endRow;
        lastCol = endCol;
    }

    /**
     * Joins the areas of list to the areas this operand refers to, making it a type 7 range list.
     */
    public void setRangeList(ExtRangeRef list) {
        if (ranges == null) {
            ranges = new ExtRangeRef();
        }
        if (type == 5 || type == 6) {
            ranges.clear();
            ranges.sheet = sheet;
            ranges.add(newRange(firstRow, firstCol, lastRow, lastCol));
        } else if (type != 7) {
            ranges.clear();
            ranges.sheet = list.sheet;
        }
        if (list != ranges) {
            for (int i = 0; i < list.size(); i++) {
                RefRange range = list.get(i);
                ranges.add(newRange(range.firstRow, range.firstCol, range.lastRow, range.lastCol));
            }
        }
        type = 7;
    }

    private static RefRange newRange(int startRow, int startCol, int endRow, int endCol) {
        RefRange range = new RefRange();
        range.set(startRow, startCol, endRow, endCol);
        return range;
    }

    /**
     * True for a cell or an area reference.
     */
    public boolean isRange() {
        return type == 5 || type == 6;
    }

    public boolean isCell() {
        return type == 5;
    }

    public boolean isUnion() {
        return type == 7;
    }

    public boolean isText() {
        return type == 2;
    }

    public boolean isEmpty() {
        return type == 0;
    }

    public boolean isRowArea() {
        return isRange() && firstCol == 0 && lastCol == 0x7FFF;
    }

    public boolean isColumnArea() {
        return isRange() && firstRow == 0 && lastRow == 0x3FFFFFFF;
    }

    public SheetImpl getSheet() {
        return isRange() ? sheet : type == 7 ? ranges.sheet : null;
    }

    public int getRowCount() {
        return lastRow - firstRow + 1;
    }

    public int getColCount() {
        return lastCol - firstCol + 1;
    }

    public int getLength() {
        if (isRange()) {
            return getRowCount() * getColCount();
        }
        if (type == 7) {
            int n = 0;
            for (int i = 0; i < ranges.size(); i++) {
                RefRange r = ranges.get(i);
                n += (r.lastRow - r.firstRow + 1) * (r.lastCol - r.firstCol + 1);
            }
            return n;
        }
        return type == 0 ? 0 : 1;
    }

    public NumericValue getCell(int area, int index) {
        if (isRange()) {
            return area == 0 ? cellOf(sheet, firstRow, firstCol, lastRow, lastCol, index) : null;
        }
        if (type == 7) {
            for (int i = area; i < ranges.size(); i++) {
                RefRange r = ranges.get(i);
                int n = (r.lastRow - r.firstRow + 1) * (r.lastCol - r.firstCol + 1);
                if (index < n) {
                    return cellOf(ranges.sheet, r.firstRow, r.firstCol, r.lastRow, r.lastCol, index);
                }
                index -= n;
            }
            return null;
        }
        return type >= 1 && type <= 4 && area == 0 && index == 0 ? this : null;
    }

    private static NumericValue cellOf(SheetImpl source, int startRow, int startCol, int endRow, int endCol, int index) {
        int cols = endCol - startCol + 1;
        if (index < 0 || startRow + index / cols > endRow) {
            return null;
        }
        return source.getCell(startRow + index / cols, startCol + index % cols);
    }

    /**
     * Fills range with the area of a cell or area reference.
     */
    public boolean getRange(RefRange range) {
        if (type != 5 && type != 6) {
            return false;
        }
        range.firstRow = firstRow;
        range.firstCol = firstCol;
        range.lastRow = lastRow;
        range.lastCol = lastCol;
        return true;
    }

    /**
     * Fills list with the areas of a cell, area or range list reference and sets its sheet.
     */
    public boolean getRangeList(ExtRangeRef list) {
        if (type == 7) {
            if (list != ranges) {
                list.clear();
                list.sheet = ranges.sheet;
                for (int i = 0; i < ranges.size(); i++) {
                    RefRange range = ranges.get(i);
                    list.add(newRange(range.firstRow, range.firstCol, range.lastRow, range.lastCol));
                }
            }
            return true;
        }
        if (type != 5 && type != 6) {
            return false;
        }
        list.clear();
        list.sheet = sheet;
        list.add(newRange(firstRow, firstCol, lastRow, lastCol));
        return true;
    }

    /**
     * Replaces a reference by the value it stands for: a cell by its value, an area by the cell
     * in line with the position being calculated, an array by its first element. Other
     * references give error 3. While an array evaluation runs (fe.pending), an area or array
     * gives its element at row fe.depth and column fe.counter instead; a single row or column
     * serves every row or column, and a position past the end gives error 7.
     */
    public void resolve(FormulaEvaluator fe) {
        switch (type) {
            case 5:
                readCell(sheet, firstRow, firstCol);
                break;
            case 6: {
                int row = firstRow;
                int col = firstCol;
                if (firstRow != lastRow || firstCol != lastCol) {
                    if (fe == null) {
                        setError((short) 3);
                        break;
                    }
                    if (fe.pending) {
                        row += firstRow == lastRow ? 0 : fe.depth;
                        col += firstCol == lastCol ? 0 : fe.counter;
                        if (row > lastRow || col > lastCol) {
                            setError((short) 7);
                            break;
                        }
                    } else if (firstCol == lastCol && fe.baseRow >= firstRow && fe.baseRow <= lastRow) {
                        row = fe.baseRow;
                    } else if (firstRow == lastRow && fe.baseCol >= firstCol && fe.baseCol <= lastCol) {
                        col = fe.baseCol;
                    } else {
                        setError((short) 3);
                        break;
                    }
                }
                readCell(sheet, row, col);
                break;
            }
            case 7:
            case 8:
                setError((short) 3);
                break;
            case 9:
            case 10: {
                ArrayConstant data = type == 9 ? arrayConstant : array;
                if (data.rows() == 0 || data.cols() == 0) {
                    setError((short) 3);
                    break;
                }
                int row = fe != null && fe.pending && data.rows() > 1 ? fe.depth : 0;
                int col = fe != null && fe.pending && data.cols() > 1 ? fe.counter : 0;
                if (row >= data.rows() || col >= data.cols()) {
                    setError((short) 7);
                    break;
                }
                NumericValue element = data.cell(row, col);
                if (element == this) {
                    break;
                }
                assignFrom(element);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads one cell as a value; a missing cell is blank and a missing sheet error 4.
     */
    private void readCell(SheetImpl source, int row, int col) {
        if (source == null) {
            setError((short) 4);
            return;
        }
        SheetCell cell = source.getCell(row, col);
        if (cell == null) {
            clear();
            return;
        }
        assignFrom(cell);
    }

    /**
     * Converts the value to a number: a blank is 0, a logical 1 or 0, a text is read as a number
     * in the locale. Returns false, with an error in this operand, when that fails.
     */
    public boolean toNumber(FormulaEvaluator fe) {
        if (type == 1) {
            return true;
        }
        resolve(fe);
        switch (type) {
            case 1:
                return true;
            case 0:
            case 3:
                type = 1;
                return true;
            case 2:
                if (parseNumber(fe)) {
                    return true;
                }
                setError((short) 3);
                return false;
            case 4:
                return false;
            default:
                setError((short) 3);
                return false;
        }
    }

    /**
     * Reads the text as a number, allowing blanks around it and a trailing percent sign.
     */
    private boolean parseNumber(FormulaEvaluator fe) {
        TokenCursor cursor;
        Group group = context;
        if (fe != null) {
            cursor = fe.tokenStream;
            group = fe.engine.group;
        } else {
            cursor = new TokenCursor(group);
        }
        int end = text.length;
        while (end > 0 && text.chars[end - 1] == ' ') {
            end--;
        }
        boolean percent = end > 0 && text.chars[end - 1] == '%';
        if (percent) {
            end--;
        }
        if (end == 0) {
            return false;
        }
        cursor.setChars(text.chars, 0, end);
        short decimal = group != null ? group.getBasicLocaleInfo().m_ctDecimalSeparator.weight : (short) '.';
        short thousands = group != null ? group.getBasicLocaleInfo().m_ctThousandsSeparator.weight : (short) ',';
        if (!cursor.matchNumber(thousands, decimal)) {
            return false;
        }
        while (cursor.pos < cursor.limit && cursor.chars[cursor.pos] == ' ') {
            cursor.pos++;
        }
        if (cursor.pos < cursor.limit) {
            return false;
        }
        type = 1;
        value = percent ? cursor.number / 100.0 : cursor.number;
        return true;
    }

    /**
     * Converts the value to text: numbers as the General format shows them, logicals as TRUE or
     * FALSE, a blank as the empty text.
     */
    public boolean toText(FormulaEvaluator fe) {
        if (type == 2) {
            return true;
        }
        resolve(fe);
        switch (type) {
            case 2:
                return true;
            case 0:
                getText(0);
                return true;
            case 1: {
                double number = value;
                Group group = fe != null ? fe.engine.group : context;
                TextBuffer buffer = getText(16);
                if (group != null) {
                    group.formatNumber(number, buffer, group.getBasicLocaleInfo().m_ctDecimalSeparator);
                } else {
                    type = 1;
                    value = number;
                    setText(getStringValue());
                }
                return true;
            }
            case 3:
                setText(value != 0.0 ? "TRUE" : "FALSE");
                return true;
            case 4:
                return false;
            default:
                setError((short) 3);
                return false;
        }
    }

    public void appendText(TextBuffer buffer) {
        toText(owner);
        buffer.appendString(getStringValue());
    }

    public double getNumber() {
        toNumber(owner);
        return value;
    }

    public void copyValue(NumericValue target) {
        resolve(owner);
        target.assignFrom(this);
    }

    /**
     * As toText; a blank argument takes the text dflt.
     */
    public boolean evalTextOr(FormulaEvaluator fe, String dflt) {
        resolve(fe);
        if (type == 0) {
            setText(dflt);
            return true;
        }
        return toText(fe);
    }

    /**
     * Resolves the value and tells whether it is a text.
     */
    public boolean isText(FormulaEvaluator fe) {
        resolve(fe);
        return type == 2;
    }

    /**
     * Converts the value to a number truncated toward zero.
     */
    public boolean evalInteger(FormulaEvaluator fe) {
        if (!toNumber(fe)) {
            return false;
        }
        value = value < 0.0 ? Math.ceil(value) : Math.floor(value);
        return true;
    }

    /**
     * As evalInteger; a blank argument takes the value dflt.
     */
    public boolean evalIntegerOr(FormulaEvaluator fe, int dflt) {
        resolve(fe);
        if (type == 0) {
            setNumber(dflt);
            return true;
        }
        return evalInteger(fe);
    }

    /**
     * Converts the value to a count: an integer that is not negative, or error 3.
     */
    public boolean toCount(FormulaEvaluator fe) {
        if (!evalInteger(fe)) {
            return false;
        }
        if (value < 0.0) {
            setError((short) 3);
            return false;
        }
        return true;
    }

    /**
     * As toCount; a blank argument takes the count dflt.
     */
    public boolean evalCount(FormulaEvaluator fe, int dflt) {
        resolve(fe);
        if (type == 0) {
            setNumber(dflt);
            return true;
        }
        return toCount(fe);
    }

    /**
     * Converts the value to the whole number at or below it.
     */
    public boolean evalWhole(FormulaEvaluator fe) {
        if (!toNumber(fe)) {
            return false;
        }
        value = Math.floor(value);
        return true;
    }

    /**
     * Converts the value to a logical. A blank takes dfltIfBlank; a number is true when not 0; a
     * text must read TRUE or FALSE. With onlyLogical, a text is left as it is and false is
     * returned, so that the caller can try again without it.
     */
    public boolean evalFlag(FormulaEvaluator fe, boolean dfltIfBlank, boolean onlyLogical) {
        resolve(fe);
        switch (type) {
            case 0:
                type = 3;
                value = dfltIfBlank ? 1.0 : 0.0;
                return true;
            case 1:
            case 3:
                type = 3;
                value = value != 0.0 ? 1.0 : 0.0;
                return true;
            case 2: {
                if (onlyLogical) {
                    return false;
                }
                String s = text.toString().trim();
                if (s.equalsIgnoreCase("TRUE") || s.equalsIgnoreCase("FALSE")) {
                    type = 3;
                    value = s.equalsIgnoreCase("TRUE") ? 1.0 : 0.0;
                    return true;
                }
                setError((short) 3);
                return false;
            }
            case 4:
                return false;
            default:
                setError((short) 3);
                return false;
        }
    }

    /**
     * Compares this value with other: negative, 0 or positive as this sorts before, with or
     * after it. Numbers sort before texts and texts before logicals; a blank counts as 0 against
     * a number, as the empty text against a text and as FALSE against a logical. Texts compare
     * without regard to case in the collation of the group.
     */
    public int compare(NumericValue other, FormulaEvaluator fe) {
        int thisType = type;
        int otherType = other.type;
        if (thisType == 0) {
            thisType = otherType == 0 ? 1 : otherType;
        }
        if (otherType == 0) {
            otherType = thisType;
        }
        if (thisType != otherType) {
            return rank(thisType) - rank(otherType);
        }
        if (thisType == 2) {
            TextBuffer a = type == 2 ? text : null;
            TextBuffer b = other.type == 2 ? other.text : null;
            char[] aChars = a != null ? a.chars : new char[0];
            char[] bChars = b != null ? b.chars : new char[0];
            int aLength = a != null ? a.length : 0;
            int bLength = b != null ? b.length : 0;
            Group group = fe != null ? fe.engine.group : context;
            if (group != null) {
                return comparatorFor(group).compare(aChars, aLength, bChars, bLength, true);
            }
            return new String(aChars, 0, aLength).compareToIgnoreCase(new String(bChars, 0, bLength));
        }
        double a = type == 0 ? 0.0 : value;
        double b = other.type == 0 ? 0.0 : other.value;
        return a < b ? -1 : a > b ? 1 : 0;
    }

    private static Group comparatorGroup;
    private static StringComparator comparator;

    /**
     * The collation of a group; the last one asked for is kept.
     */
    private static synchronized StringComparator comparatorFor(Group group) {
        if (group != comparatorGroup) {
            comparator = Locale.s_localeInfoFactory.getStringComparator(group, group.getFormatLocaleId(), group.getUILocaleId());
            comparatorGroup = group;
        }
        return comparator;
    }

    /**
     * The order of the kinds of values: numbers, texts, logicals, others.
     */
    private static int rank(int valueType) {
        switch (valueType) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 3;
        }
    }

    /**
     * Makes the value an array of its own, type 10: a number, text, logical or blank becomes a
     * 1 by 1 array, a cell or area the array of its values and a constant array a copy. Other
     * values give false, with error 3 unless they are errors already.
     */
    public boolean resolveArray() {
        switch (type) {
            case 10:
                return true;
            case 9:
                prepareArray().copyFrom(arrayConstant);
                type = 10;
                return true;
            case 0:
            case 1:
            case 2:
            case 3: {
                ArrayConstant data = prepareArray();
                data.resize(1, 1);
                data.cell(0, 0).assignFrom(this);
                type = 10;
                return true;
            }
            case 5:
            case 6: {
                if (sheet == null) {
                    setError((short) 4);
                    return false;
                }
                int rows = lastRow - firstRow + 1;
                int cols = lastCol - firstCol + 1;
                ArrayConstant data = prepareArray();
                data.resize(rows, cols);
                for (int r = 0; r < rows; r++) {
                    NumericValue[] row = data.row(r);
                    for (int c = 0; c < cols; c++) {
                        SheetCell cell = sheet.getCell(firstRow + r, firstCol + c);
                        if (cell != null) {
                            row[c].assignFrom(cell);
                        } else {
                            row[c].type = 0;
                            row[c].value = 0.0;
                        }
                    }
                }
                type = 10;
                return true;
            }
            case 4:
                return false;
            default:
                setError((short) 3);
                return false;
        }
    }

    /**
     * Makes this operand a type 10 array of rows by cols and returns the array.
     */
    public ArrayConstant ensureArray(int rows, int cols) {
        ArrayConstant data = prepareArray();
        data.resize(rows, cols);
        type = 10;
        return data;
    }

    /**
     * Returns the array of this operand, made if there is none; the type is not changed.
     */
    public ArrayConstant prepareArray() {
        if (array == null) {
            array = new ArrayConstant();
        }
        return array;
    }

    /**
     * Gives this operand a new, empty array.
     */
    public ArrayConstant createArray() {
        return array = new ArrayConstant();
    }

    /**
     * Makes the array of this operand its value, and returns it.
     */
    public ArrayConstant markArray() {
        type = 10;
        return prepareArray();
    }

    /**
     * Takes this operand out of the stack of fe, putting a new operand in its place, so that it
     * keeps its value when fe is used again.
     */
    public void detach(FormulaEvaluator fe) {
        Operand fresh = new Operand(fe, context);
        fresh.index = index;
        fresh.next = next;
        fresh.prev = prev;
        if (next != null) {
            next.prev = fresh;
        }
        if (prev != null) {
            prev.next = fresh;
        }
        if (index >= 0 && index < fe.stackSize && fe.stack[index] == this) {
            fe.stack[index] = fresh;
        }
        if (fe.top == this) {
            fe.top = fresh;
        }
        next = null;
        prev = null;
        owner = null;
    }

    public int getRow1() {
        return firstRow;
    }

    public int getCol1() {
        return firstCol;
    }
}
