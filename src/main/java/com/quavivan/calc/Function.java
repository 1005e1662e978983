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
        add(1, "IF", 2, 3, 'R', "VR");
        add(2, "ISNA", 1, 1, 'V', "V");
        add(3, "ISERROR", 1, 1, 'V', "V");
        add(4, "SUM", 1, 30, 'V', "R");
        add(5, "AVERAGE", 1, 30, 'V', "R");
        add(6, "MIN", 1, 30, 'V', "R");
        add(7, "MAX", 1, 30, 'V', "R");
        add(8, "ROW", 0, 1, 'V', "r");
        add(9, "COLUMN", 0, 1, 'V', "r");
        add(10, "NA", 0, 0, 'V', "");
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
        add(27, "ROUND", 2, 2, 'V', "V");
        add(30, "REPT", 2, 2, 'V', "V");
        add(31, "MID", 3, 3, 'V', "V");
        add(32, "LEN", 1, 1, 'V', "V");
        add(33, "VALUE", 1, 1, 'V', "V");
        add(34, "TRUE", 0, 0, 'V', "");
        add(35, "FALSE", 0, 0, 'V', "");
        add(36, "AND", 1, 30, 'V', "R");
        add(37, "OR", 1, 30, 'V', "R");
        add(38, "NOT", 1, 1, 'V', "V");
        add(39, "MOD", 2, 2, 'V', "V");
        add(100, "CHOOSE", 2, 30, 'R', "VR");
        add(183, "PRODUCT", 0, 30, 'V', "R");
        add(169, "COUNTA", 0, 30, 'V', "R");
        add(336, "CONCATENATE", 0, 30, 'V', "V");
        // A call by name: the name comes first and counts as an argument.
        add(255, "", 1, 30, 'V', "R");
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
