package com.f1j.swing.spreadsheet;

/**
 * A row of the query parameters page: a name, a SQL type (-1 for the default) and a value, which
 * is a literal in double quotes or an expression.
 */
class QueryParameter
{

    QueryParameter(int index, String name)
    {
        this(index, name, -1, null);
    }

    QueryParameter(int index, String name, int type, String value)
    {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    private String name;
    private int type;
    private String value;
}
