/*
 * Implements the database aggregate functions: each instance carries a mode from 0 to 11 that
 * selects which statistic evaluate writes back. evaluate checks the operands and hands the
 * database range and the criteria range to the evaluator's shared Database. It lets that Database
 * aggregate the matching records for the chosen field. It then turns the Database's counts, sums,
 * extremes and sums of squares into the result stored in the first operand. On every call,
 * setRange, setCriteria, prepare, reset and aggregate are invoked in that order.
 */
package com.quavivan.calc;

import com.seldelor.util.F1Exception;
import com.seldelor.util.NumericValue;

class StatisticFunction extends Function
{
    /**
     * Selects the branch of the switch in evaluate and is set once per instance by the
     * two-argument constructor.
     */
    byte mode;

    /**
     * Builds twelve instances, pairing each opcode with a mode from 0 through 11 in the order of
     * the switch cases, all given the same flags value.
     */
    StatisticFunction()
    {
        new StatisticFunction((short)0x2a, (byte)0).flags = 0x1020;
        new StatisticFunction((short)0x28, (byte)1).flags = 0x1020;
        new StatisticFunction((short)0xc7, (byte)2).flags = 0x1020;
        new StatisticFunction((short)0xeb, (byte)3).flags = 0x1020;
        new StatisticFunction((short)0x2c, (byte)4).flags = 0x1020;
        new StatisticFunction((short)0x2b, (byte)5).flags = 0x1020;
        new StatisticFunction((short)0xbd, (byte)6).flags = 0x1020;
        new StatisticFunction((short)0x2d, (byte)7).flags = 0x1020;
        new StatisticFunction((short)0xc3, (byte)8).flags = 0x1020;
        new StatisticFunction((short)0x29, (byte)9).flags = 0x1020;
        new StatisticFunction((short)0x2f, (byte)10).flags = 0x1020;
        new StatisticFunction((short)0xc4, (byte)11).flags = 0x1020;
    }

    /**
     * Passes the opcode to Function and records which statistic this instance computes.
     */
    StatisticFunction(short opcode, byte mode)
    {
        super(opcode);
        this.mode = mode;
    }

    // Evaluates the database functions (DAVERAGE, DCOUNT, ...): operands are the database range,
    // the field and the criteria range.
    public void evaluate(FormulaEvaluator evaluator, Operand[] operands, int index)
    {
        // The Database is kept on the evaluator, so it is built on first use and reused by later
        // calls.
        if (evaluator.database == null)
            evaluator.database = new Database(evaluator);
        // The first operand is both the database range and the slot that receives the result or
        // the error code.
        Operand target = operands[index];
        Operand field = operands[index + 1];
        Operand indexRef = operands[index + 2];
        // The database and criteria operands must each resolve into the evaluator's shared lists
        // as exactly one range; anything else gives error code 4.
        if (!target.getRangeList(evaluator.refList) || !indexRef.getRangeList(evaluator.rangeList) || evaluator.refList.size() != 1 ||
            evaluator.rangeList.size() != 1)
        {
            target.setError((short)4);
            return;
        }
        // Check for the presence of optional parameter field (column number or column header).
        field.resolve(evaluator);
        // The field passes when it is not type 4 and is type 1, text, or type 0 for DCOUNT and
        // DCOUNTA only, so DSUM with a type 0 field gives error code 3.
        if (!(((NumericValue)field).type != 4 && (
            (mode == 2 || mode == 1) && ((NumericValue)field).type == 0 ||
            ((NumericValue)field).type == 1 || field.isText(evaluator))))
        {
            target.setError((short)3);
            return;
        }
        // A type 0 field is passed to aggregate as null.
        if (((NumericValue)field).type == 0)
            field = null;
        // Determine database outer bounds and optional search conditions.
        evaluator.database.setRange(evaluator.refList);
        evaluator.database.setCriteria(evaluator.rangeList);
        try
        {
            // A failure while preparing the range and criteria becomes error code 3 instead of
            // propagating.
            evaluator.database.prepare(true);
        }
        catch (F1Exception e)
        {
            target.setError((short)3);
            return;
        }
        evaluator.database.reset();
        evaluator.database.aggregate(evaluator, target, field);
        // An error left in the target ends evaluation, except for DCOUNT and DCOUNTA.
        if (((NumericValue)target).type == 4 && mode != 2 && mode != 1)
            return;
        switch (mode)
        {
        case 0: // DAVERAGE
            // Example without textAsZero: the numbers 2, 3 and 5 give numberSum 10 and numberCount
            // 3, so the average is about 3.33. With a count of zero the result is error code 2
            // rather than a division by zero.
            if (evaluator.sheet.textAsZero ? evaluator.database.nonEmptyCount > 0.0 : evaluator.database.numberCount > 0.0)
            {
                double average;
                // With textAsZero set, the sum over all values is divided by the non-empty
                // count; otherwise only numbers are summed and counted.
                if (evaluator.sheet.textAsZero)
                    average = evaluator.database.allSum / evaluator.database.nonEmptyCount;
                else
                    average = evaluator.database.numberSum / evaluator.database.numberCount;
                ((NumericValue)target).type = 1;
                ((NumericValue)target).value = average;
            }
            else
                target.setError((short)2);
            break;

        case 1: // DCOUNT
            double count = evaluator.database.numberCount;
            ((NumericValue)target).type = 1;
            ((NumericValue)target).value = count;
            break;

        case 2: // DCOUNTA
            double counta = evaluator.database.nonEmptyCount;
            ((NumericValue)target).type = 1;
            ((NumericValue)target).value = counta;
            break;

        case 3: // DGET
            // Succeeds only when exactly one record matched and its value is not type 0.
            // Otherwise, more than one non-empty value gives error code 6 and any other case gives
            // error code 3.
            if (evaluator.database.matchCount == 1.0 && ((NumericValue)evaluator.database.matchValue).type != 0)
            {
                // Exactly one matching record: return its value.
                target.assign(evaluator.database.matchValue);
                break;
            }
            if (evaluator.database.nonEmptyCount > 1.0)
                target.setError((short)6);
            else
                target.setError((short)3);
            break;

        case 4: // DMAX
            // DMAX, DMIN and DPRODUCT fall back to 0 when no non-empty value was aggregated.
            double max = evaluator.database.nonEmptyCount > 0.0 ? evaluator.database.max : 0.0;
            ((NumericValue)target).type = 1;
            ((NumericValue)target).value = max;
            break;

        case 5: // DMIN
            double min = evaluator.database.nonEmptyCount > 0.0 ? evaluator.database.min : 0.0;
            ((NumericValue)target).type = 1;
            ((NumericValue)target).value = min;
            break;

        case 6: // DPRODUCT
            double product = evaluator.database.nonEmptyCount > 0.0 ? evaluator.database.product : 0.0;
            ((NumericValue)target).type = 1;
            ((NumericValue)target).value = product;
            break;

        case 7: // DSTDEV
            if (evaluator.database.statCount > 1.0)
            {
                // Sample deviation from the running sums: the values 2 and 4 give n 2,
                // sumOfSquares 20 and numberSum 6, so (2*20 - 36) / (2*1) = 2 and the result is
                // about 1.414. n must exceed 1 because of the n - 1 divisor.
                double stdev = Math.sqrt((evaluator.database.statCount * evaluator.database.sumOfSquares - evaluator.database.numberSum *
                    evaluator.database.numberSum) / (evaluator.database.statCount * (evaluator.database.statCount - 1.0)));
                ((NumericValue)target).type = 1;
                ((NumericValue)target).value = stdev;
            }
            else
                target.setError((short)2);
            break;

        case 8: // DSTDEVP
            if (evaluator.database.statCount > 0.0)
            {
                // The population form divides by n squared: the same values 2 and 4 give (40 - 36)
                // / 4 = 1, so the result is 1.
                double stdevp = Math.sqrt((evaluator.database.statCount * evaluator.database.sumOfSquares - evaluator.database.numberSum *
                    evaluator.database.numberSum) / (evaluator.database.statCount * evaluator.database.statCount));
                ((NumericValue)target).type = 1;
                ((NumericValue)target).value = stdevp;
            }
            else
                target.setError((short)2);
            break;

        case 9: // DSUM
            // With textAsZero the sum over all values is returned, otherwise only the numeric sum.
            double sum = evaluator.sheet.textAsZero ? evaluator.database.allSum : evaluator.database.numberSum;
            ((NumericValue)target).type = 1;
            ((NumericValue)target).value = sum;
            break;

        case 10: // DVAR
            if (evaluator.database.statCount > 1.0)
            {
                // Same sample formula as DSTDEV without the square root, so the values 2 and 4
                // give 2.
                double var = (evaluator.database.statCount * evaluator.database.sumOfSquares - evaluator.database.numberSum * evaluator.database.numberSum) / (evaluator.database.statCount * (evaluator.database.statCount - 1.0));
                ((NumericValue)target).type = 1;
                ((NumericValue)target).value = var;
            }
            else
                target.setError((short)2);
            break;

        case 11: // DVARP
            if (evaluator.database.statCount > 0.0)
            {
                // Population variance: the values 2 and 4 give 1.
                double varp = (evaluator.database.statCount * evaluator.database.sumOfSquares - evaluator.database.numberSum * evaluator.database.numberSum) / (evaluator.database.statCount * evaluator.database.statCount);
                ((NumericValue)target).type = 1;
                ((NumericValue)target).value = varp;
            }
            else
                target.setError((short)2);
            break;

        // A mode outside 0 to 11 leaves the target as aggregate left it.
        default:
            break;
        }
    }
}
