package com.quavivan.calc;

import com.seldelor.util.Group;
import com.seldelor.util.RscBase;

/**
 * The localized strings of the calc engine by resource id. Only English exists, and in English a
 * function is shown by its native name, so no function has a resource (Function.resourceId -1)
 * and there are no strings to look up.
 */
public class Resources extends RscBase
{
    private static final Resources english = new Resources();

    public static Resources getResources(Group group, int uiLcid)
    {
        return english;
    }

    public String getString(int id)
    {
        throw new IllegalArgumentException("no resource " + id);
    }
}
