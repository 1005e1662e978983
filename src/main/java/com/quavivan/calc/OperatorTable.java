/*
 * Builds, per locale, a table that turns each registered function's native name into parse
 * weights, kept sorted by first weight with the matching functions in a parallel array. forLocale
 * returns the table the Group already holds for that locale id, or builds one and registers it
 * there.
 */
package com.quavivan.calc;

import com.seldelor.util.Group;
import com.seldelor.util.KeywordWeights;
import com.seldelor.util.LocaleObj;
import com.seldelor.util.WeightTable;
import com.seldelor.util.WeightTableBase;

/**
 * The function keywords of one locale: the names of the registered functions as parse weights,
 * sorted by their first weight, with the functions in a parallel array. A Group keeps one table
 * per locale id.
 */
public class OperatorTable implements LocaleObj
{
    public KeywordWeights[] keywords;
    public Function[] functions;
    int localeId;

    public static OperatorTable forLocale(Group group, int lcid)
    {
        // Kind 4 matches getLocaleObjType; with a null group nothing is cached and each call
        // builds a new table.
        LocaleObj cached = group == null ? null : group.getLocaleObj(4, lcid, lcid);
        if (cached != null)
            return (OperatorTable) cached;
        OperatorTable table = new OperatorTable(WeightTable.getInstance(group, lcid), lcid);
        if (group != null)
            group.addLocaleObj(table);
        return table;
    }

    private OperatorTable(WeightTableBase weights, int lcid)
    {
        localeId = lcid;
        // The first pass counts the present functions with a non-empty name, so both arrays are
        // exactly that size.
        int count = 0;
        Function[] all = Function.byIndex;
        for (int i = 0; i < all.length; i++)
            if ((all[i] != null) && (all[i].nativeName.length != 0))
                count++;
        keywords = new KeywordWeights[count];
        functions = new Function[count];
        count = 0;
        for (int i = 0; i < all.length; i++)
        {
            Function f = all[i];
            if ((f == null) || (f.nativeName.length == 0))
                continue;
            KeywordWeights keyword = new KeywordWeights();
            keyword.weights = new short[f.nativeName.length];
            for (int j = 0; j < keyword.weights.length; j++)
                keyword.weights[j] = weights.getParseWeight(f.nativeName[j]);
            // insertion by first weight keeps the arrays sorted
            int k = count++;
            // Shifting only past strictly greater weights keeps equal first weights in byIndex
            // order; inserting 7 into 5, 9 gives 5, 7, 9. Reading weights[0] is possible because
            // empty names were skipped.
            while ((k > 0) && (keywords[k - 1].weights[0] > keyword.weights[0]))
            {
                keywords[k] = keywords[k - 1];
                functions[k] = functions[k - 1];
                k--;
            }
            keywords[k] = keyword;
            functions[k] = f;
        }
    }

    public int getLocaleObjType()
    {
        return 4;
    }

    public int getResourceId()
    {
        return localeId;
    }

    public int getLocaleId()
    {
        return localeId;
    }
}
