package com.quavivan.calc;

import com.f1j.spreadsheet.ExtRangeRef;
import com.f1j.spreadsheet.RefRange;
import com.f1j.spreadsheet.SheetCell;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.F1Exception;
import com.seldelor.util.NumericValue;

/**
 * The records of a database range that meet a criteria range, for the database functions. The
 * first row of each range holds the field names. Each further row of the criteria range is one
 * set of conditions, under the names of the fields they test: a record matches when it meets
 * every condition of some row. aggregate walks the matching records and keeps the totals the
 * functions read.
 */
class Database {

    FormulaEvaluator evaluator;
    SheetImpl sheet;
    RefRange range = new RefRange();
    SheetImpl criteriaSheet;
    RefRange criteria = new RefRange();
    /**
     * For each criteria column, the database column it tests (from 0), or -1 for a blank name.
     */
    int[] criteriaFields = new int[8];
    /**
     * The conditions by criteria row and column, null where the criteria cell is empty.
     */
    CalcWorkspace[][] conditions = new CalcWorkspace[0][];

    /** Numbers only: their sum and count. */
    double numberSum;
    double numberCount;
    /** Every value that is not empty: the sum with texts as 0, and the count. */
    double allSum;
    double nonEmptyCount;
    /** The numbers for the deviations: their count and the sum of their squares. */
    double statCount;
    double sumOfSquares;
    double max;
    double min;
    double product;
    /** The matching records and the field value of the last one. */
    double matchCount;
    Operand matchValue;

    Database(FormulaEvaluator evaluator) {
        this.evaluator = evaluator;
        matchValue = new Operand(evaluator, evaluator.engine.group);
    }

    /**
     * The database: the first area of list.
     */
    void setRange(ExtRangeRef list) {
        sheet = list.sheet;
        RefRange area = list.get(0);
        range.set(area.firstRow, area.firstCol, area.lastRow, area.lastCol);
    }

    void setCriteria(ExtRangeRef list) {
        criteriaSheet = list.sheet;
        RefRange area = list.get(0);
        criteria.set(area.firstRow, area.firstCol, area.lastRow, area.lastCol);
    }

    /**
     * Finds the database field of each criteria name and reads the conditions. With
     * namesRequired, a criteria name that is no field of the database is a failure.
     */
    void prepare(boolean namesRequired) throws F1Exception {
        if (sheet == null || criteriaSheet == null || range.lastRow < range.firstRow) {
            throw new F1Exception((short) 3);
        }
        int columns = criteria.lastCol - criteria.firstCol + 1;
        int rows = criteria.lastRow - criteria.firstRow;
        if (criteriaFields.length < columns) {
            criteriaFields = new int[columns];
        }
        for (int c = 0; c < columns; c++) {
            SheetCell name = criteriaSheet.getCell(criteria.firstRow, criteria.firstCol + c);
            if (name == null || name.type == 0) {
                criteriaFields[c] = -1;
                continue;
            }
            int field = findField(name.getStringValue());
            if (field < 0 && namesRequired) {
                throw new F1Exception((short) 3);
            }
            criteriaFields[c] = field;
        }
        if (conditions.length < rows) {
            conditions = new CalcWorkspace[rows][];
        }
        for (int r = 0; r < rows; r++) {
            if (conditions[r] == null || conditions[r].length < columns) {
                conditions[r] = new CalcWorkspace[columns];
            }
            for (int c = 0; c < columns; c++) {
                SheetCell cell = criteriaSheet.getCell(criteria.firstRow + 1 + r, criteria.firstCol + c);
                if (cell == null || cell.type == 0 || criteriaFields[c] < 0) {
                    conditions[r][c] = null;
                    continue;
                }
                if (conditions[r][c] == null) {
                    conditions[r][c] = new CalcWorkspace(evaluator.engine.group);
                }
                Operand criterion = new Operand(null, evaluator.engine.group);
                criterion.assignFrom(cell);
                conditions[r][c].setCriteria(criterion);
            }
        }
    }

    /**
     * The column of the database whose name is name, from 0, or -1.
     */
    int findField(String name) {
        for (int c = range.firstCol; c <= range.lastCol; c++) {
            SheetCell cell = sheet.getCell(range.firstRow, c);
            if (cell != null && cell.getStringValue().equalsIgnoreCase(name.trim())) {
                return c - range.firstCol;
            }
        }
        return -1;
    }

    /**
     * Clears the totals.
     */
    void reset() {
        numberSum = numberCount = allSum = nonEmptyCount = 0.0;
        statCount = sumOfSquares = 0.0;
        max = min = 0.0;
        product = 1.0;
        matchCount = 0.0;
        matchValue.clear();
    }

    /**
     * Adds up the field of the records that meet the criteria. field is a column number from 1
     * or a field name; null counts the records. A field that names no column, or an error in a
     * field value, puts error 3 or that error in target.
     */
    void aggregate(FormulaEvaluator fe, Operand target, Operand field) {
        int column = -1;
        if (field != null) {
            if (field.type == 1) {
                column = (int) field.value - 1;
                if (column < 0 || column > range.lastCol - range.firstCol) {
                    target.setError((short) 3);
                    return;
                }
            } else {
                column = findField(field.text.toString());
                if (column < 0) {
                    target.setError((short) 3);
                    return;
                }
            }
        }
        for (int row = range.firstRow + 1; row <= range.lastRow; row++) {
            if (!meetsCriteria(row)) {
                continue;
            }
            matchCount++;
            if (field == null) {
                numberCount++;
                nonEmptyCount++;
                continue;
            }
            SheetCell cell = sheet.getCell(row, range.firstCol + column);
            if (cell == null) {
                matchValue.clear();
                continue;
            }
            matchValue.assignFrom(cell);
            switch (cell.type) {
                case 1: {
                    double v = cell.value;
                    if (numberCount == 0.0) {
                        max = min = v;
                    } else {
                        max = Math.max(max, v);
                        min = Math.min(min, v);
                    }
                    numberSum += v;
                    numberCount++;
                    allSum += v;
                    nonEmptyCount++;
                    statCount++;
                    sumOfSquares += v * v;
                    product *= v;
                    break;
                }
                case 2:
                    nonEmptyCount++;
                    break;
                case 3:
                    allSum += cell.value;
                    nonEmptyCount++;
                    break;
                case 4:
                    nonEmptyCount++;
                    if (target.type != 4) {
                        target.setError(cell.errorCode());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Whether the record in row meets every condition of some criteria row; a criteria range
     * without condition rows lets every record through.
     */
    boolean meetsCriteria(int row) {
        int rows = criteria.lastRow - criteria.firstRow;
        int columns = criteria.lastCol - criteria.firstCol + 1;
        if (rows <= 0) {
            return true;
        }
        boolean compatibility = evaluator.sheet != null && evaluator.sheet.compatibilityMode;
        for (int r = 0; r < rows; r++) {
            boolean all = true;
            for (int c = 0; c < columns && all; c++) {
                CalcWorkspace condition = conditions[r][c];
                if (condition == null) {
                    continue;
                }
                SheetCell cell = sheet.getCell(row, range.firstCol + criteriaFields[c]);
                all = condition.matches(cell, compatibility);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
