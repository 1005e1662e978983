package com.quavivan.calc;

import com.seldelor.util.Group;
import com.seldelor.util.KeywordWeights;
import com.seldelor.util.NumericValue;
import com.seldelor.util.TextBuffer;
import com.seldelor.util.WeightTable;
import com.seldelor.util.WeightTableBase;

/**
 * A worksheet function, registered by its function id of the binary workbook format. The table
 * below gives each id its name, argument counts, argument classes and result class. A plain
 * Function is custom: the formula tokens evaluate it (FormulaToken, FunctionOperator,
 * SumRangeToken). A subclass made through Function(short) takes the table entry of its id over
 * and evaluates it itself.
 */
public class Function
{
    /**
     * The registered functions by id.
     */
    static Function[] byIndex = new Function[368];

    public short id;
    public int minArgs;
    public int maxArgs;
    public boolean variableArgs;
    /**
     * True while the formula tokens evaluate the function, false for a subclass.
     */
    public boolean custom;
    /**
     * The token class of the result: 32 reference, 64 value, 96 array.
     */
    public short returnClass;
    public int flags;
    public int extraFlags;
    /**
     * The name as the file format writes it.
     */
    public char[] nativeName;
    /**
     * The id of a localized name, or -1 to use the native name.
     */
    public int resourceId;
    /**
     * The token class each argument position expects, the last one repeating; an entry with bit
     * 1 set must be a reference.
     */
    byte[] argClasses;

    static
    {
        // id, name, least and most arguments, result class, argument classes: V value (64),
        // R reference (32), A array (96), r a reference and nothing else. The last argument class
        // stands for every later argument.
        add(0, "COUNT", 0, 30, 'V', "R");
        add(1, "IF", 2, 3, 'R', "VRR");
        add(2, "ISNA", 1, 1, 'V', "V");
        add(3, "ISERROR", 1, 1, 'V', "V");
        // The list allows SUM no argument; SumRangeToken always reads a first one.
        add(4, "SUM", 1, 30, 'V', "R");
        add(5, "AVERAGE", 1, 30, 'V', "R");
        add(6, "MIN", 1, 30, 'V', "R");
        add(7, "MAX", 1, 30, 'V', "R");
        add(8, "ROW", 0, 1, 'V', "r");
        add(9, "COLUMN", 0, 1, 'V', "r");
        add(10, "NA", 0, 0, 'V', "");
        add(11, "NPV", 2, 30, 'V', "VR");
        add(12, "STDEV", 1, 30, 'V', "R");
        add(13, "DOLLAR", 1, 2, 'V', "VV");
        add(14, "FIXED", 1, 3, 'V', "VVV");
        add(15, "SIN", 1, 1, 'V', "V");
        add(16, "COS", 1, 1, 'V', "V");
        add(17, "TAN", 1, 1, 'V', "V");
        add(18, "ATAN", 1, 1, 'V', "V");
        add(19, "PI", 0, 0, 'V', "");
        add(20, "SQRT", 1, 1, 'V', "V");
        add(21, "EXP", 1, 1, 'V', "V");
        add(22, "LN", 1, 1, 'V', "V");
        add(23, "LOG10", 1, 1, 'V', "V");
        add(24, "ABS", 1, 1, 'V', "V");
        add(25, "INT", 1, 1, 'V', "V");
        add(26, "SIGN", 1, 1, 'V', "V");
        add(27, "ROUND", 2, 2, 'V', "VV");
        add(28, "LOOKUP", 2, 3, 'V', "VRR");
        add(29, "INDEX", 2, 4, 'R', "RVVV");
        add(30, "REPT", 2, 2, 'V', "VV");
        add(31, "MID", 3, 3, 'V', "VVV");
        add(32, "LEN", 1, 1, 'V', "V");
        add(33, "VALUE", 1, 1, 'V', "V");
        add(34, "TRUE", 0, 0, 'V', "");
        add(35, "FALSE", 0, 0, 'V', "");
        add(36, "AND", 1, 30, 'V', "R");
        add(37, "OR", 1, 30, 'V', "R");
        add(38, "NOT", 1, 1, 'V', "V");
        add(39, "MOD", 2, 2, 'V', "VV");
        add(40, "DCOUNT", 3, 3, 'V', "RRR");
        add(41, "DSUM", 3, 3, 'V', "RRR");
        add(42, "DAVERAGE", 3, 3, 'V', "RRR");
        add(43, "DMIN", 3, 3, 'V', "RRR");
        add(44, "DMAX", 3, 3, 'V', "RRR");
        add(45, "DSTDEV", 3, 3, 'V', "RRR");
        add(46, "VAR", 1, 30, 'V', "R");
        add(47, "DVAR", 3, 3, 'V', "RRR");
        add(48, "TEXT", 2, 2, 'V', "VV");
        add(49, "LINEST", 1, 4, 'A', "RRVV");
        add(50, "TREND", 1, 4, 'A', "RRRV");
        add(51, "LOGEST", 1, 4, 'A', "RRVV");
        add(52, "GROWTH", 1, 4, 'A', "RRRV");
        add(56, "PV", 3, 5, 'V', "VVVVV");
        add(57, "FV", 3, 5, 'V', "VVVVV");
        add(58, "NPER", 3, 5, 'V', "VVVVV");
        add(59, "PMT", 3, 5, 'V', "VVVVV");
        add(60, "RATE", 3, 6, 'V', "VVVVVV");
        add(61, "MIRR", 3, 3, 'V', "AVV");
        add(62, "IRR", 1, 2, 'V', "AV");
        add(63, "RAND", 0, 0, 'V', "");
        add(64, "MATCH", 2, 3, 'V', "VRR");
        add(65, "DATE", 3, 3, 'V', "VVV");
        add(66, "TIME", 3, 3, 'V', "VVV");
        add(67, "DAY", 1, 1, 'V', "V");
        add(68, "MONTH", 1, 1, 'V', "V");
        add(69, "YEAR", 1, 1, 'V', "V");
        add(70, "WEEKDAY", 1, 2, 'V', "VV");
        add(71, "HOUR", 1, 1, 'V', "V");
        add(72, "MINUTE", 1, 1, 'V', "V");
        add(73, "SECOND", 1, 1, 'V', "V");
        add(74, "NOW", 0, 0, 'V', "");
        add(75, "AREAS", 1, 1, 'V', "R");
        add(76, "ROWS", 1, 1, 'V', "A");
        add(77, "COLUMNS", 1, 1, 'V', "A");
        add(78, "OFFSET", 3, 5, 'R', "RVVVV");
        add(82, "SEARCH", 2, 3, 'V', "VVV");
        add(83, "TRANSPOSE", 1, 1, 'A', "A");
        add(86, "TYPE", 1, 1, 'V', "V");
        add(97, "ATAN2", 2, 2, 'V', "VV");
        add(98, "ASIN", 1, 1, 'V', "V");
        add(99, "ACOS", 1, 1, 'V', "V");
        add(100, "CHOOSE", 2, 30, 'R', "VR");
        add(101, "HLOOKUP", 3, 4, 'V', "VRRV");
        add(102, "VLOOKUP", 3, 4, 'V', "VRRV");
        add(105, "ISREF", 1, 1, 'V', "R");
        add(109, "LOG", 1, 2, 'V', "VV");
        add(111, "CHAR", 1, 1, 'V', "V");
        add(112, "LOWER", 1, 1, 'V', "V");
        add(113, "UPPER", 1, 1, 'V', "V");
        add(114, "PROPER", 1, 1, 'V', "V");
        add(115, "LEFT", 1, 2, 'V', "VV");
        add(116, "RIGHT", 1, 2, 'V', "VV");
        add(117, "EXACT", 2, 2, 'V', "VV");
        add(118, "TRIM", 1, 1, 'V', "V");
        add(119, "REPLACE", 4, 4, 'V', "VVVV");
        add(120, "SUBSTITUTE", 3, 4, 'V', "VVVV");
        add(121, "CODE", 1, 1, 'V', "V");
        add(124, "FIND", 2, 3, 'V', "VVV");
        add(125, "CELL", 1, 2, 'V', "VR");
        add(126, "ISERR", 1, 1, 'V', "V");
        add(127, "ISTEXT", 1, 1, 'V', "V");
        add(128, "ISNUMBER", 1, 1, 'V', "V");
        add(129, "ISBLANK", 1, 1, 'V', "V");
        add(130, "T", 1, 1, 'V', "R");
        add(131, "N", 1, 1, 'V', "R");
        add(140, "DATEVALUE", 1, 1, 'V', "V");
        add(141, "TIMEVALUE", 1, 1, 'V', "V");
        add(142, "SLN", 3, 3, 'V', "VVV");
        add(143, "SYD", 4, 4, 'V', "VVVV");
        add(144, "DDB", 4, 5, 'V', "VVVVV");
        add(148, "INDIRECT", 1, 2, 'R', "VV");
        add(150, "CALL", 1, 3, 'V', "VRR");
        add(162, "CLEAN", 1, 1, 'V', "V");
        add(163, "MDETERM", 1, 1, 'V', "A");
        add(164, "MINVERSE", 1, 1, 'A', "A");
        add(165, "MMULT", 2, 2, 'A', "AA");
        add(167, "IPMT", 4, 6, 'V', "VVVVVV");
        add(168, "PPMT", 4, 6, 'V', "VVVVVV");
        add(169, "COUNTA", 0, 30, 'V', "R");
        add(183, "PRODUCT", 0, 30, 'V', "R");
        add(184, "FACT", 1, 1, 'V', "V");
        add(189, "DPRODUCT", 3, 3, 'V', "RRR");
        add(190, "ISNONTEXT", 1, 1, 'V', "V");
        add(193, "STDEVP", 1, 30, 'V', "R");
        add(194, "VARP", 1, 30, 'V', "R");
        add(195, "DSTDEVP", 3, 3, 'V', "RRR");
        add(196, "DVARP", 3, 3, 'V', "RRR");
        add(197, "TRUNC", 1, 2, 'V', "VV");
        add(198, "ISLOGICAL", 1, 1, 'V', "V");
        add(199, "DCOUNTA", 3, 3, 'V', "RRR");
        add(204, "USDOLLAR", 1, 2, 'V', "VV");
        add(205, "FINDB", 2, 3, 'V', "VVV");
        add(206, "SEARCHB", 2, 3, 'V', "VVV");
        add(207, "REPLACEB", 4, 4, 'V', "VVVV");
        add(208, "LEFTB", 1, 2, 'V', "VV");
        add(209, "RIGHTB", 1, 2, 'V', "VV");
        add(210, "MIDB", 3, 3, 'V', "VVV");
        add(211, "LENB", 1, 1, 'V', "V");
        add(212, "ROUNDUP", 2, 2, 'V', "VV");
        add(213, "ROUNDDOWN", 2, 2, 'V', "VV");
        add(214, "ASC", 1, 1, 'V', "V");
        add(215, "DBCS", 1, 1, 'V', "V");
        add(216, "RANK", 2, 3, 'V', "VRV");
        add(219, "ADDRESS", 2, 5, 'V', "VVVVV");
        add(220, "DAYS360", 2, 3, 'V', "VVV");
        add(221, "TODAY", 0, 0, 'V', "");
        add(222, "VDB", 5, 7, 'V', "VVVVVVV");
        add(227, "MEDIAN", 1, 30, 'V', "R");
        add(228, "SUMPRODUCT", 1, 30, 'V', "A");
        add(229, "SINH", 1, 1, 'V', "V");
        add(230, "COSH", 1, 1, 'V', "V");
        add(231, "TANH", 1, 1, 'V', "V");
        add(232, "ASINH", 1, 1, 'V', "V");
        add(233, "ACOSH", 1, 1, 'V', "V");
        add(234, "ATANH", 1, 1, 'V', "V");
        add(235, "DGET", 3, 3, 'V', "RRR");
        add(244, "INFO", 1, 1, 'V', "V");
        add(247, "DB", 4, 5, 'V', "VVVVV");
        add(252, "FREQUENCY", 2, 2, 'A', "RR");
        add(261, "ERROR.TYPE", 1, 1, 'V', "V");
        add(267, "REGISTER.ID", 2, 3, 'V', "VVV");
        add(269, "AVEDEV", 1, 30, 'V', "R");
        add(279, "EVEN", 1, 1, 'V', "V");
        add(285, "FLOOR", 2, 2, 'V', "VV");
        add(288, "CEILING", 2, 2, 'V', "VV");
        add(298, "ODD", 1, 1, 'V', "V");
        add(303, "SUMXMY2", 2, 2, 'V', "AA");
        add(304, "SUMX2MY2", 2, 2, 'V', "AA");
        add(305, "SUMX2PY2", 2, 2, 'V', "AA");
        add(307, "CORREL", 2, 2, 'V', "AA");
        add(308, "COVAR", 2, 2, 'V', "AA");
        add(309, "FORECAST", 3, 3, 'V', "VAA");
        add(311, "INTERCEPT", 2, 2, 'V', "AA");
        add(312, "PEARSON", 2, 2, 'V', "AA");
        add(313, "RSQ", 2, 2, 'V', "AA");
        add(314, "STEYX", 2, 2, 'V', "AA");
        add(315, "SLOPE", 2, 2, 'V', "AA");
        add(317, "PROB", 3, 4, 'V', "AAVV");
        add(318, "DEVSQ", 1, 30, 'V', "R");
        add(319, "GEOMEAN", 1, 30, 'V', "R");
        add(320, "HARMEAN", 1, 30, 'V', "R");
        add(321, "SUMSQ", 0, 30, 'V', "R");
        add(322, "KURT", 1, 30, 'V', "R");
        add(323, "SKEW", 1, 30, 'V', "R");
        add(325, "LARGE", 2, 2, 'V', "RV");
        add(326, "SMALL", 2, 2, 'V', "RV");
        add(327, "QUARTILE", 2, 2, 'V', "RV");
        add(328, "PERCENTILE", 2, 2, 'V', "RV");
        add(329, "PERCENTRANK", 2, 3, 'V', "RVV");
        add(330, "MODE", 1, 30, 'V', "A");
        add(331, "TRIMMEAN", 2, 2, 'V', "RV");
        add(336, "CONCATENATE", 0, 30, 'V', "V");
        add(337, "POWER", 2, 2, 'V', "VV");
        add(342, "RADIANS", 1, 1, 'V', "V");
        add(343, "DEGREES", 1, 1, 'V', "V");
        add(344, "SUBTOTAL", 2, 30, 'V', "VR");
        add(345, "SUMIF", 2, 3, 'V', "RVR");
        add(346, "COUNTIF", 2, 2, 'V', "RV");
        add(347, "COUNTBLANK", 1, 1, 'V', "R");
        add(351, "DATEDIF", 3, 3, 'V', "VVV");
        add(354, "ROMAN", 1, 2, 'V', "VV");
        // The code evaluates 358 with the fixed-argument cases: the two-argument form.
        add(358, "GETPIVOTDATA", 2, 2, 'V', "RV");
        add(359, "HYPERLINK", 1, 2, 'V', "VV");
        add(361, "AVERAGEA", 1, 30, 'V', "R");
        add(362, "MAXA", 1, 30, 'V', "R");
        add(363, "MINA", 1, 30, 'V', "R");
        add(364, "STDEVPA", 1, 30, 'V', "R");
        add(365, "VARPA", 1, 30, 'V', "R");
        add(366, "STDEVA", 1, 30, 'V', "R");
        add(367, "VARA", 1, 30, 'V', "R");
        // A call by name: the name comes first and counts as an argument.
        add(255, "", 1, 30, 'V', "R");
        // The function classes take over the entries of the ids they evaluate.
        new BuiltinFunction();
        new ArrayFunction();
        new StatisticFunction();
    }

    private static void add(int id, String name, int minArgs, int maxArgs, char result, String args)
    {
        Function f = new Function(name, -1, minArgs != maxArgs, id, minArgs, maxArgs);
        f.returnClass = classOf(result);
        byte[] classes = new byte[args.length()];
        for (int i = 0; i < classes.length; i++)
            classes[i] = (byte) (classOf(args.charAt(i)) | (args.charAt(i) == 'r' ? 1 : 0));
        f.argClasses = classes;
    }

    private static short classOf(char c)
    {
        switch (c)
        {
        case 'A':
            return 96;
        case 'V':
            return 64;
        default:
            return 32;
        }
    }

    Function()
    {
    }

    /**
     * Makes and registers a custom function; an id that is not in the table yet gets only a name
     * and counts, with value arguments.
     */
    public Function(String name, int resourceId, boolean variableArgs, int id, int minArgs, int maxArgs)
    {
        this.nativeName = name.toCharArray();
        this.resourceId = resourceId;
        this.variableArgs = variableArgs;
        this.id = (short) id;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
        this.custom = true;
        this.returnClass = 64;
        this.argClasses = new byte[] { 64 };
        register(this);
    }

    /**
     * Takes over the table entry of id and registers this function in its place.
     */
    Function(short id)
    {
        Function entry = get(id);
        this.id = id;
        this.nativeName = entry.nativeName;
        this.resourceId = entry.resourceId;
        this.variableArgs = entry.variableArgs;
        this.minArgs = entry.minArgs;
        this.maxArgs = entry.maxArgs;
        this.returnClass = entry.returnClass;
        this.argClasses = entry.argClasses;
        this.custom = false;
        register(this);
    }

    private static void register(Function f)
    {
        if (f.id >= byIndex.length)
        {
            Function[] grown = new Function[f.id + 1];
            System.arraycopy(byIndex, 0, grown, 0, byIndex.length);
            byIndex = grown;
        }
        byIndex[f.id] = f;
    }

    /**
     * The function with this id, or null when none is registered.
     */
    public static Function get(int id)
    {
        return (id >= 0) && (id < byIndex.length) ? byIndex[id] : null;
    }

    /**
     * Finds a function by its name in the keywords of table; case does not matter.
     */
    public static Function lookup(OperatorTable table, String name, Group group)
    {
        WeightTableBase weights = WeightTable.getInstance(group, table.localeId);
        KeywordWeights[] keywords = table.keywords;
        for (int i = 0; i < keywords.length; i++)
        {
            short[] keyword = keywords[i].weights;
            if (keyword.length != name.length())
                continue;
            int j = 0;
            while ((j < keyword.length) && (keyword[j] == weights.getParseWeight(name.charAt(j))))
                j++;
            if (j == keyword.length)
                return table.functions[i];
        }
        return null;
    }

    /**
     * The token class that argument pos (counted from 1) expects: 32, 64 or 96.
     */
    public short getArgClass(int pos)
    {
        if (argClasses.length == 0)
            return 64;
        return (short) (argClasses[Math.min(pos, argClasses.length) - 1] & 0x60);
    }

    /**
     * Reference and array arguments take a whole range or array rather than one value.
     */
    public boolean acceptsArray(int pos)
    {
        return getArgClass(pos) != 64;
    }

    public boolean acceptsArrays()
    {
        for (int i = 0; i < argClasses.length; i++)
            if ((argClasses[i] & 0x60) != 64)
                return true;
        return false;
    }

    public boolean requiresArray(int pos)
    {
        return getArgClass(pos) == 96;
    }

    public boolean requiresReference(int pos)
    {
        return (argClasses.length != 0) && ((argClasses[Math.min(pos, argClasses.length) - 1] & 1) != 0);
    }

    /**
     * The bits the function adds to the flags of a formula that calls it: 1 for a function whose
     * value can change at every recalculation.
     */
    public short returnType()
    {
        switch (id)
        {
        case 63:    // RAND
        case 74:    // NOW
        case 78:    // OFFSET
        case 125:   // CELL
        case 148:   // INDIRECT
        case 221:   // TODAY
        case 244:   // INFO
            return 1;
        default:
            return 0;
        }
    }

    /**
     * Joins the texts of the argCount arguments that end at buffer index into NAME(a,b) in the
     * first argument's buffer, or in a new buffer when there are none, and returns that buffer's
     * index. A call by name (id 255) takes its name from the first argument.
     */
    public int appendTo(FormulaTextBuilder out, int argCount, int index)
    {
        int first = index - argCount + 1;
        TextBuffer result = out.buffers[first];
        String name;
        int arg = first;
        if (id == 255)
        {
            name = result.toString();
            arg++;
        }
        else if ((out.resources != null) && (resourceId >= 0))
            name = out.resources.getString(resourceId);
        else
            name = new String(nativeName);
        StringBuilder text = new StringBuilder(name).append('(');
        for (; arg <= index; arg++)
        {
            text.append(out.buffers[arg].toString());
            if (arg < index)
                text.append(out.listSeparator);
        }
        text.append(')');
        result.clear();
        result.appendString(text.toString());
        return first;
    }

    /**
     * Evaluates a call with a fixed argument count: the arguments end at the stack top and the
     * result replaces them.
     */
    public void evaluate(FormulaEvaluator fe)
    {
        int base = fe.top.index - (minArgs - 1);
        evaluate(fe, fe.stack, base);
        fe.top = fe.stack[base];
    }

    /**
     * Evaluates a call with argCount arguments ending at the stack top.
     */
    public void apply(FormulaEvaluator fe, byte argCount)
    {
        int base = fe.top.index - (argCount - 1);
        evaluate(fe, fe.stack, base, argCount);
        fe.top = fe.stack[base];
    }

    /**
     * Calls the function as a value (id 255): the arguments start at the stack top, and the
     * result goes over the first of them.
     */
    public void invoke(FormulaEvaluator fe, int argCount)
    {
        fe.argumentCount = argCount;
        if (variableArgs)
            evaluate(fe, fe.stack, fe.top.index, argCount);
        else
            evaluate(fe, fe.stack, fe.top.index);
    }

    /**
     * A subclass computes fixed-argument calls here; the arguments are stack[base] onward and the
     * result goes to stack[base]. A custom function has no code of its own: error 8.
     */
    public void evaluate(FormulaEvaluator fe, Operand[] stack, int base)
    {
        stack[base].setError((short) 8);
    }

    public void evaluate(FormulaEvaluator fe, Operand[] stack, int base, int argCount)
    {
        stack[base].setError((short) 8);
    }

    /**
     * Sorts the first count cells by value, largest first when descending is set. The cells are
     * moved, not their values.
     */
    static void sortCells(NumericValue[] cells, int count, boolean descending)
    {
        java.util.Arrays.sort(cells, 0, count, (a, b) -> descending ? Double.compare(b.value, a.value) : Double.compare(a.value, b.value));
    }
}
