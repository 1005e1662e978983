package com.quavivan.calc;

import com.seldelor.util.Group;
import com.seldelor.util.NumericValue;
import com.seldelor.util.Obj;

/**
 * Tests cells against the criteria of SUMIF, COUNTIF and the database functions. A criteria is a
 * number, which a cell must equal, or a text: an optional comparison = &lt;&gt; &lt; &lt;= &gt; &gt;=
 * followed by a number, a logical, an error name or a text. Texts compare without regard to
 * case in the collation of the group; with = and &lt;&gt; a text may hold the wildcards * (any
 * run of characters) and ? (any one character), and ~ takes the next character as it is.
 */
class CalcWorkspace {

    /** The comparisons, as a criteria gives them. */
    static final int EQUAL = 0, NOT_EQUAL = 1, LESS = 2, LESS_EQUAL = 3, GREATER = 4, GREATER_EQUAL = 5;

    Group group;
    /**
     * The comparison and the value the cells are compared with; value holds a number, a text, a
     * logical or an error, or is blank for a criteria that names nothing after its comparison.
     */
    int comparison;
    Operand value;
    /**
     * For a text: whether it holds wildcards. number holds the number that the current text
     * cell reads as (see readsAsNumber).
     */
    boolean wildcard;
    double number;

    CalcWorkspace(Group group) {
        this.group = group;
        value = new Operand(null, group);
    }

    /**
     * Reads the criteria of the following calls to matches.
     */
    void setCriteria(Operand criteria) {
        comparison = EQUAL;
        wildcard = false;
        if (criteria.type != 2) {
            value.assignFrom(criteria);
            if (value.type == 0) {
                value.setNumber(0);
            }
            return;
        }
        String s = criteria.text.toString();
        int start = 0;
        if (s.startsWith("<=")) {
            comparison = LESS_EQUAL;
            start = 2;
        } else if (s.startsWith(">=")) {
            comparison = GREATER_EQUAL;
            start = 2;
        } else if (s.startsWith("<>")) {
            comparison = NOT_EQUAL;
            start = 2;
        } else if (s.startsWith("<")) {
            comparison = LESS;
            start = 1;
        } else if (s.startsWith(">")) {
            comparison = GREATER;
            start = 1;
        } else if (s.startsWith("=")) {
            start = 1;
        }
        String rest = s.substring(start);
        if (rest.length() == 0) {
            // nothing to compare with: "" and "=" match empty cells, "<>" the others
            value.type = 0;
            return;
        }
        value.setText(rest);
        if (value.toNumber(null)) {
            return;
        }
        String upper = rest.trim().toUpperCase();
        if (upper.equals("TRUE") || upper.equals("FALSE")) {
            value.type = 3;
            value.value = upper.equals("TRUE") ? 1.0 : 0.0;
            return;
        }
        for (short i = 1; i < NumericValue.errorNames.length; i++) {
            if (upper.equals(NumericValue.errorNames[i])) {
                value.setError(i);
                return;
            }
        }
        value.setText(rest);
        wildcard = (comparison == EQUAL || comparison == NOT_EQUAL)
            && (rest.indexOf('*') >= 0 || rest.indexOf('?') >= 0 || rest.indexOf('~') >= 0);
    }

    /**
     * Tests a cell (null for an empty one) against the criteria. In compatibility mode a text
     * cell that reads as a number is compared as that number.
     */
    boolean matches(NumericValue cell, boolean compatibility) {
        int cellType = cell != null ? cell.type : 0;
        if (value.type == 0) {
            // "=" matches empty cells and "<>" the others
            boolean empty = cellType == 0 || (cellType == 2 && cell.text.length == 0);
            return comparison == NOT_EQUAL ? !empty : comparison == EQUAL && empty;
        }
        int result;
        if (value.type == 1) {
            double cellNumber;
            if (cellType == 1) {
                cellNumber = cell.value;
            } else if (cellType == 2 && (compatibility || comparison == EQUAL || comparison == NOT_EQUAL)
                    && readsAsNumber(cell)) {
                cellNumber = number;
            } else {
                return comparison == NOT_EQUAL;
            }
            result = Double.compare(cellNumber, value.value);
            if (cellNumber == value.value) {
                result = 0;
            }
        } else if (value.type == 2) {
            if (cellType != 2 && !(cellType == 0 && comparison != EQUAL)) {
                return comparison == NOT_EQUAL;
            }
            String cellText = cellType == 2 ? cell.text.toString() : "";
            if (wildcard) {
                char[] pattern = value.text.toString().toCharArray();
                char[] text = cellText.toCharArray();
                boolean match = Obj.strMatch(pattern, 0, pattern.length, text, 0, text.length);
                return comparison == EQUAL ? match : !match;
            }
            result = -value.compare(cellType == 2 ? cell : new NumericValue(), null);
        } else {
            // a logical or an error only meets values of its own kind
            if (cellType != value.type) {
                return comparison == NOT_EQUAL;
            }
            result = Double.compare(cell.value, value.value);
        }
        switch (comparison) {
            case NOT_EQUAL:
                return result != 0;
            case LESS:
                return result < 0;
            case LESS_EQUAL:
                return result <= 0;
            case GREATER:
                return result > 0;
            case GREATER_EQUAL:
                return result >= 0;
            default:
                return result == 0;
        }
    }

    /**
     * Whether a text cell reads as a number, which is left in number.
     */
    private boolean readsAsNumber(NumericValue cell) {
        Operand scratch = new Operand(null, group);
        scratch.setText(cell.text);
        if (!scratch.toNumber(null)) {
            return false;
        }
        number = scratch.value;
        return true;
    }
}
