package com.seldelor.util;

import com.f1j.math.MathUtil;

import java.io.Serializable;

public class FormatSection extends TextBuffer implements ParseConstants, Serializable
{
    short numberType;
    short conditionType;
    double conditionValue;
    boolean hasRoundedScale;
    boolean hasGeneralToken;
    boolean hasParenthesis;
    boolean hasFirstCondition;
    boolean hasDay;
    boolean hasTime;
    boolean hasSecondCondition;
    short conditionIndex;
    int conditionArg;
    int scaleDigits;
    int digitPosition;
    DigitGroup[] digitGroups = new DigitGroup[3];

    FormatSection()
    {
        for (int i = 0; i < 3; i++)
        {
            digitGroups[i] = new DigitGroup();
        }
        clear();
    }

    public void clear()
    {
        super.clear();
        numberType = 9;
        conditionType = 7;
        conditionValue = 0.0;
        hasRoundedScale = false;
        hasGeneralToken = false;
        hasParenthesis = false;
        hasFirstCondition = false;
        hasDay = false;
        hasTime = false;
        hasSecondCondition = false;
        conditionIndex = 9;
        conditionArg = 0;
        scaleDigits = 0;
        digitPosition = 0;
        for (int i = 0; i < 3; i++)
        {
            digitGroups[i].clear();
        }
    }

    void copyFrom(FormatSection src)
    {
        clear();
        numberType = src.numberType;
        conditionType = src.conditionType;
        conditionValue = src.conditionValue;
        hasRoundedScale = src.hasRoundedScale;
        hasGeneralToken = src.hasGeneralToken;
        hasParenthesis = src.hasParenthesis;
        hasFirstCondition = src.hasFirstCondition;
        hasDay = src.hasDay;
        hasTime = src.hasTime;
        hasSecondCondition = src.hasSecondCondition;
        conditionIndex = src.conditionIndex;
        conditionArg = src.conditionArg;
        scaleDigits = src.scaleDigits;
        digitPosition = src.digitPosition;
        for (int i = 0; i < 3; i++)
        {
            digitGroups[i].copyFrom(src.digitGroups[i]);
        }
        super.copyFrom(src);
    }

    boolean isEqualTo(FormatSection fSect)
    {
        boolean result = ((numberType == fSect.numberType) &&
                          (conditionType == fSect.conditionType) &&
                          (conditionValue == fSect.conditionValue) &&
                          (hasRoundedScale == fSect.hasRoundedScale) &&
                          (hasGeneralToken == fSect.hasGeneralToken) &&
                          (hasParenthesis == fSect.hasParenthesis) &&
                          (hasFirstCondition == fSect.hasFirstCondition) &&
                          (hasDay == fSect.hasDay) &&
                          (hasTime == fSect.hasTime) &&
                          (hasSecondCondition == fSect.hasSecondCondition) &&
                          (conditionIndex == fSect.conditionIndex) &&
                          (conditionArg == fSect.conditionArg) &&
                          (scaleDigits == fSect.scaleDigits) &&
                          (digitPosition == fSect.digitPosition) &&
                          super.isEqualTo(fSect));

        for (int i = 0; i < 3; i++)
        {
            if (!digitGroups[i].isEqualTo(fSect.digitGroups[i]))
            {
                result = false;
            }
        }
        return result;
    }

    boolean format(Group group, NumberValue number, FormatOptions options,
                   FormatBuffer text)
    {
        int n;
        SymbolTable table;
        ExtendedLocaleInfo lcInfo;
        CharCell decimalSeparator;
        DoubleDigits rounder;
        ParseState[] segments;
        ParseState segment;
        TokenCursor copy;
        DateFields dateFields;
        short token;
        char repeatChar;
        double value;
        boolean result = false;
        boolean zeroFraction = false;

        lcInfo = group.getExtendedLocaleInfo();
        table = SymbolTable.forLocale(group, lcInfo);
        decimalSeparator = lcInfo.m_ctDecimalSeparator;
        rounder = group.digitConverter;
        dateFields = group.dateFields;
        segments = group.parseStates;
        value = number.value;
        copy = group.allocateFrom(this);

        text.clear();

        // Section color, if one was given

        if (hasFirstCondition)
        {
            text.m_bIsColorIndex = true;

            switch (conditionIndex)
            {
                case 0:
                    text.m_iColor = 4;
                    break;
                case 1:
                    text.m_iColor = 64;
                    break;
                case 2:
                    text.m_iColor = 69;
                    break;
                case 3:
                    text.m_iColor = 7;
                    break;
                case 4:
                    text.m_iColor = 70;
                    break;
                case 5:
                    text.m_iColor = 6;
                    break;
                case 6:
                    text.m_iColor = 5;
                    break;
                case 7:
                    text.m_iColor = 68;
                    break;
                case 8:
                    text.m_iColor = conditionArg + 8;
                    break;
                default:
                    text.m_bIsColorIndex = false;
            }
        }

        // For date/time formats, extract the date and time fields

        if (((numberType == 3) || (numberType == 4)))
        {
            boolean valid;

            if (hasDay)
            {
                if (hasTime)
                {
                    valid = dateFields.setSerialTimeWithInfo(lcInfo, value, scaleDigits);
                }
                else
                {
                    valid = dateFields.setSerialDateWithInfo(lcInfo, value, scaleDigits);
                }
            }
            else
            {
                valid = dateFields.setSerialTimeOnly(value, scaleDigits);
            }

            if (!valid)
            {
                n = 255;
                text.ensureCapacity(n);
                while (n-- > 0)
                {
                    text.chars[text.length++] = '#';
                }
                group.release(copy);
                return false;
            }
        }

        // For numeric formats, apply the thousands scaling and split the
        // value into its digit segments

        else if ((numberType != 8) && ((numberType != 0) ||
                                       (number.type == 1)))
        {
            if (numberType != 0)
            {
                if (scaleDigits != 0)
                {
                    value = MathUtil.scaleByPow10(value, -scaleDigits);
                }

                for (int i = 0; i < 3; i++)
                {
                    segments[i].count = digitGroups[i].count;
                    segments[i].fractional = digitGroups[i].fractional;
                    segments[i].grouped = digitGroups[i].grouped;
                    segments[i].clear();
                }

                if (numberType == 7)
                {
                    rounder.toDigits(value, segments[0].count + segments[1].count,
                                  0, true, segments[0].count);

                    result = (rounder.negative);

                    segments[0].reset(rounder.integerPart);
                    segments[1].reset(rounder.fractionPart);
                    segments[2].reset(rounder.exponentPart);
                }
                else if (numberType == 6)
                {
                    rounder.roundWithDigits(value, digitGroups[0].count,
                                            digitGroups[2].count, digitPosition);

                    result = (rounder.negative);

                    if ((segments[0].count != 0) && ((rounder.whole != 0.0) ||
                                                     (rounder.numerator == 0.0)))
                    {
                        group.formatNumberFresh(
                             rounder.whole, rounder.integerPart,
                             lcInfo.m_ctDecimalSeparator);

                        segments[0].reset(rounder.integerPart);
                    }

                    // A zero numerator with a whole part drops the fraction
                    if ((rounder.numerator == 0.0) && (segments[2].fractional))
                    {
                        TokenCursor whole = segments[0];
                        if (whole.pos < whole.limit)
                        {
                            zeroFraction = true;
                            if (whole.pos >= whole.limit)
                            {
                                result = false;
                            }
                        }
                    }

                    if (!zeroFraction)
                    {
                        group.formatNumberFresh(rounder.numerator, rounder.fractionPart,
                                                decimalSeparator);

                        segments[1].reset(rounder.fractionPart);

                        group.formatNumberFresh(rounder.denominator, rounder.exponentPart,
                                                decimalSeparator);

                        segments[2].reset(rounder.exponentPart);
                    }
                }
                else
                {
                    rounder.toDigits(value, segments[1].count, -1, true, 0);

                    result = (rounder.negative);

                    segments[0].reset(rounder.integerPart);
                    segments[1].reset(rounder.fractionPart);
                    segments[2].reset(rounder.exponentPart);
                }
            }
        }

        // If the value is negative, a minus sign is added unless the
        // section has the condition [<0]

        if (result && (
            (conditionType != 3) ||
            (conditionValue != 0.0)
           )
          )
        {
            text.ensureCapacity(1);
            text.chars[text.length++] = '-';
        }

        // Format the pattern according to the current data

        for (;;)
        {
            token = (short)
                ((copy.pos < copy.limit) ?
                copy.chars[copy.pos++] :
                ' ');

            switch (token)
            {
                case 0:
                    if (number.type == 1)
                    {
                        text.m_nGeneralValue = number.value;
                        if (text.m_nGeneralValue < 0.0)
                        {
                            text.m_nGeneralValue = -text.m_nGeneralValue;
                            if ((conditionType != 3) || (conditionValue != 0.0))
                            {
                                text.ensureCapacity(1);
                                text.chars[text.length++] = '-';
                            }
                        }
                        text.m_bIsGeneral = true;
                        text.m_nGeneralPrecision = 10;
                        text.m_nGeneralStart = text.length;
                        rounder.toDigits(text.m_nGeneralValue, 10, 10, true, 0);
                        rounder.appendWithSeparator(text, lcInfo.m_ctDecimalSeparator);
                        text.m_nGeneralEnd = text.length;
                        continue;
                    }
                    break;

                case 1:
                case 2:
                case 3:
                {
                    char index = (copy.pos < copy.limit) ?
                                 copy.chars[copy.pos++] :
                                 '\0';

                    segment = segments[index];

                    n = segment.limit - segment.pos;
                    while (n > segment.count)
                    {
                        repeatChar = (segment.pos < segment.limit) ?
                                     segment.chars[segment.pos++] :
                                     '\0';

                        text.ensureCapacity(1);
                        text.chars[text.length++] = repeatChar;
                        n--;
                        if ((segment.grouped) && (n > 0) && (n % 3 == 0))
                        {
                            CharCell thousandsChar = (
                             lcInfo.m_ctThousandsSeparator
                                    );

                            text.ensureCapacity(1);
                            text.chars[text.length++] = thousandsChar.ch;
                        }
                    }

                    repeatChar = '\0';

                    boolean takeDigit;
                    if (segment.fractional || (
                        (numberType == 6) && (index == 2) && (token == 3)
                       ))
                    {
                        takeDigit = (n > 0);
                    }
                    else
                    {
                        takeDigit = (n == segment.count);
                    }

                    if (takeDigit)
                    {
                        repeatChar = (segment.pos < segment.limit) ?
                                     segment.chars[segment.pos++] :
                                     '\0';
                    }
                    else if ((token == 1) ||
                             ((index == 0) && (numberType == 6) && zeroFraction))
                    {
                        repeatChar = '0';
                    }
                    else if (token == 3)
                    {
                        repeatChar = ' ';
                    }

                    if (repeatChar != '\0')
                    {
                        if (repeatChar == ' ')
                        {
                            text.addSpaceChar('0', text.length);
                        }
                        else
                        {
                            text.ensureCapacity(1);
                            text.chars[text.length++] = repeatChar;
                        }

                        n = segment.limit - segment.pos;
                        if ((segment.grouped) && (n > 0) && (n % 3 == 0))
                        {
                            CharCell thousandsChar = (
                             lcInfo.m_ctThousandsSeparator
                                    );

                            text.ensureCapacity(1);
                            text.chars[text.length++] = thousandsChar.ch;
                        }
                    }
                    segment.count--;
                    continue;
                }

                case 4:
                {
                    TokenCursor whole = segments[0];

                    for (n = whole.limit - whole.pos; n > 0; n--)
                    {
                        repeatChar = (whole.pos < whole.limit) ?
                                     whole.chars[whole.pos++] :
                                     '\0';

                        text.ensureCapacity(1);
                        text.chars[text.length++] = repeatChar;
                    }

                    CharCell pointChar = lcInfo.m_ctDecimalSeparator;
                    text.ensureCapacity(1);
                    text.chars[text.length++] = pointChar.ch;
                    continue;
                }

                case 5:
                    text.appendString(lcInfo.m_stCurrencySymbol);
                    continue;

                case 6:
                {
                    char flags = (copy.pos < copy.limit) ?
                                 copy.chars[copy.pos++] :
                                 '\0';

                    repeatChar = ((flags & 1) != 0) ?
                            Character.toLowerCase(table.exponent.ch) :
                            table.exponent.ch;

                    text.ensureCapacity(1);
                    text.chars[text.length++] = repeatChar;

                    if (rounder.exponentNegative)
                    {
                        text.ensureCapacity(1);
                        text.chars[text.length++] = '-';
                        continue;
                    }
                    if ((flags & 2) != 0)
                    {
                        text.ensureCapacity(1);
                        text.chars[text.length++] = '+';
                    }
                    continue;
                }

                case 7:
                {
                    CharCell percentChar = table.digitWeightsAlt;

                    text.ensureCapacity(1);
                    text.chars[text.length++] = percentChar.ch;
                    continue;
                }

                case 8:
                {
                    if (zeroFraction)
                    {
                        text.addSpaceChar(table.fractionSlash, text.length);
                        continue;
                    }
                    CharCell fractionChar = table.fractionSlash;

                    text.ensureCapacity(1);
                    text.chars[text.length++] = fractionChar.ch;
                    continue;
                }

                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                {
                    char width = (copy.pos < copy.limit) ?
                                 copy.chars[copy.pos++] :
                                 '\0';

                    n = 0;

                    switch (token)
                    {
                        case 9:
                            switch (width)
                            {
                                case 1:
                                case 2:
                                    n = dateFields.month;
                                    break;
                                case 3:
                                    text.appendString(
                                     lcInfo.m_shortMonthNames[
                                            dateFields.month - 1
                                                             ]
                                                     );

                                    continue;
                                case 4:
                                    text.appendString(
                                     lcInfo.m_longMonthNames[
                                            dateFields.month - 1
                                                            ]
                                                     );

                                    continue;
                                default:
                                    text.appendSubstring(
                                     lcInfo.m_longMonthNames[
                                            dateFields.month - 1
                                                            ], 0, 1
                                                     );

                                    continue;
                            }
                            break;
                        case 10:
                            switch (width)
                            {
                                case 1:
                                case 2:
                                    n = dateFields.day;
                                    break;
                                case 3:
                                    text.appendString(
                                                     lcInfo.m_shortDayNames[
                                                            dateFields.weekday - 1
                                                                           ]
                                                     );
                                    continue;
                                default:
                                    text.appendString(
                                           lcInfo.m_longDayNames[dateFields.weekday - 1]
                                                     );
                                    continue;
                            }
                            break;
                        case 11:
                            if (text.m_bAllYearsYYYY)
                            {
                                width = 4;
                            }
                            n = (width >= 3) ? (int) dateFields.year : dateFields.year % 100;
                            break;
                        case 12:
                            n = (((copy.pos < copy.limit) ?
                                  copy.chars[copy.pos++] :
                                  '\0') != '\0') ? (int) dateFields.hour12 : (int) dateFields.hour;
                            break;
                        case 13:
                            n = dateFields.minute;
                            break;
                        case 14:
                        case 28:
                            if (token == 28)
                            {
                                int start = text.length;
                                rounder.appendDigits(dateFields.totalSeconds(),
                                        text, decimalSeparator);

                                while (text.length - start < width)
                                {
                                    text.insertChar('0', start);
                                }
                            }
                            else
                            {
                                text.appendNumber(dateFields.second, width);
                            }
                            if (scaleDigits != 0)
                            {
                                CharCell pointChar = lcInfo.m_ctDecimalSeparator;

                                text.ensureCapacity(1);
                                text.chars[text.length++] = pointChar.ch;
                                text.appendNumber(dateFields.millisecond, scaleDigits);
                            }
                            continue;
                        case 26:
                            n = dateFields.totalHours();
                            break;
                        case 27:
                            n = dateFields.totalMinutes();
                            break;
                        case 29:
                            switch (width)
                            {
                                case 1:
                                    text.appendString(
                                                     dateFields.eraName);

                                    continue;
                                case 2:
                                    text.appendString(
                                                     dateFields.eraAbbrev);

                                    continue;
                                default:
                                    text.appendString(
                                                     dateFields.eraFullName);

                                    continue;
                            }
                        case 30:
                            if (
                             (dateFields.year == 1912) &&
                             (lcInfo.m_eDateTimeType == 6)
                             )
                            {
                                text.ensureCapacity(1);
                                text.chars[text.length++] = '\u5143';

                                continue;
                            }
                            n = dateFields.eraYear;
                            break;
                        case 31:
                            switch (width)
                            {
                                case 3:
                                    text.appendString(
                                                     lcInfo.m_altShortDayNames[
                                                            dateFields.weekday - 1
                                                                              ]
                                                     );

                                    continue;
                                default:
                                    text.appendString(
                                                     lcInfo.m_altLongDayNames[
                                                            dateFields.weekday - 1
                                                                             ]
                                                     );

                                    continue;
                            }
                        default:
                            break;
                    }

                    text.appendNumber(n, width);
                    continue;
                }

                case 15:
                case 16:
                case 17:
                {
                    // AM/PM text: pick the part before or after the '/'
                    char count = (copy.pos < copy.limit) ?
                                 copy.chars[copy.pos++] :
                                 '\0';

                    int from = 0;
                    int to = 0;
                    int idx = 0;

                    while (idx < count)
                    {
                        int at = idx + copy.pos;
                        if (((at >= 0) && (at < copy.limit) ? copy.weights[at] : (short) 0) != 47)
                        {
                            idx++;
                            continue;
                        }
                        if (dateFields.hour < 12)
                        {
                            to = idx;
                        }
                        else
                        {
                            from = idx + 1;
                            to = count;
                        }
                        break;
                    }

                    while (from < to)
                    {
                        int at = from++ + copy.pos;
                        repeatChar = ((at >= 0) && (at < copy.limit)) ? copy.chars[at] : '\0';

                        text.ensureCapacity(1);
                        text.chars[text.length++] = repeatChar;
                    }
                    copy.pos += count;
                    continue;
                }

                case 18:
                    repeatChar = (copy.pos < copy.limit) ?
                                 copy.chars[copy.pos++] :
                                 '\0';

                    text.ensureCapacity(1);
                    text.chars[text.length++] = repeatChar;
                    continue;

                case 19:
                    text.appendTokens(copy, (
                     (copy.pos < copy.limit) ?
                     (int) copy.chars[copy.pos++] :
                     0));

                    continue;

                case 20:
                    break;

                case 21:
                    text.m_nFillPos = text.length;
                    text.m_cFillChar = (
                                 (copy.pos < copy.limit) ?
                                 copy.chars[copy.pos++] :
                                 '\0');

                    continue;

                case 22:
                    repeatChar = (
                     (copy.pos < copy.limit) ?
                     copy.chars[copy.pos++] :
                     '\0');

                    text.addSpaceChar(repeatChar, text.length);
                    continue;

                case 23:
                {
                    CharCell separatorCh = lcInfo.m_ctDateSeparator;

                    text.ensureCapacity(1);
                    text.chars[text.length++] = separatorCh.ch;
                    continue;
                }

                case 24:
                {
                    CharCell separatorCh = lcInfo.m_ctTimeSeparator;

                    text.ensureCapacity(1);
                    text.chars[text.length++] = separatorCh.ch;
                    continue;
                }

                case 25:
                    text.appendTokens(copy, (
                     (copy.pos < copy.limit) ?
                     (int) copy.chars[copy.pos++] :
                     0));

                    // skip the locale id stored as two chars
                    copy.pos++;
                    copy.pos++;
                    continue;

                default:
                    group.release(copy);
                    return true;
            }

            number.appendText(text, group, lcInfo);
        }
    }

    boolean hasDigits()
    {
        return ((numberType == 1) || (numberType == 2) || (numberType == 5) ||
                (numberType == 7) || (numberType == 6));
    }

    boolean matchesCondition(NumberValue number)
    {
        boolean result = true;

        switch (conditionType)
        {
            case 0:
                if (number.value > conditionValue)
                {
                    result = false;
                }
                break;
            case 1:
                if (number.value < conditionValue)
                {
                    result = false;
                }
                break;
            case 2:
                if (number.value == conditionValue)
                {
                    result = false;
                }
                break;
            case 3:
                if (number.value >= conditionValue)
                {
                    result = false;
                }
                break;
            case 4:
                if (number.value != conditionValue)
                {
                    result = false;
                }
                break;
            case 5:
                if (number.value <= conditionValue)
                {
                    result = false;
                }
                break;
            default:
                break;
        }

        return result;
    }

    boolean parse(Group group, TokenCursor stream, BasicLocaleInfo lcInfo)
    {
        SymbolTable table;
        WeightTableBase wt;
        int offset;
        boolean result = false;

        table = SymbolTable.forLocale(group, lcInfo);
        wt = stream.table;
        offset = stream.pos;

        for (int p = 0; (p < 2) && !result; p++)
        {
            boolean justCommaZero = false;
            stream.pos = offset;
            int hasAmPm = 0;
            int idxTimeSep = -1;
            int digitGroupIndex = 0;
            clear();

            parseLoop:
            for (;;)
            {
                if (stream.matchWeights(table.sectionEnd.weights))
                {
                    if (numberType == 9)
                    {
                        numberType = 0;
                        ensureCapacity(1);
                        chars[length++] = '\0';
                        continue;
                    }
                }
                else
                {
                    short weight = (short)
                                ((stream.pos < stream.limit) ?
                                    stream.weights[stream.pos++] :
                                    0);

                    if ((weight != 0) && (weight != table.spaceToken.weight))
                    {
                        for (int passIndex = p; passIndex < (p + 2); passIndex++)
                        {
                            int phase = (passIndex % 2);

                            if (weight == table.openBracket.weight)
                            {
                                bracket:
                                {
                                    if (stream.weights[stream.pos] == 36 /* '$' */)
                                    {
                                        stream.pos++;

                                        ensureCapacity(1);
                                        chars[length++] = '\u0019';
                                        int end = stream.indexOfWeight((short) 45 /* '-' */);
                                        int close = stream.indexOfWeight((short) 93 /* ']' */);
                                        if ((close < end) || (end < 0))
                                        {
                                            end = close;
                                        }
                                        if (end >= 0)
                                        {
                                            int count = end - stream.pos;
                                            if (count > 0)
                                            {
                                                if ((phase == 0) ||
                                                    ((numberType != 9) && (!hasDigits())))
                                                {
                                                    break parseLoop;
                                                }
                                                numberType = 2;
                                            }
                                            ensureCapacity(1);
                                            chars[length++] = (char) count;
                                            ensureCapacity(count);
                                            Obj.arraycopy(stream.chars, stream.pos, chars, length, count);
                                            length += count;
                                            stream.pos = end;
                                            int lcid = 0;
                                            if (stream.weights[stream.pos] == 45 /* '-' */)
                                            {
                                                stream.pos++;
                                                if (stream.matchHex(-1))
                                                {
                                                    lcid = stream.intValue;
                                                }
                                            }
                                            ensureCapacity(1);
                                            chars[length++] = (char) lcid;
                                            ensureCapacity(1);
                                            chars[length++] = (char) (lcid >>> 16);
                                            break bracket;
                                        }
                                        break parseLoop;
                                    }

                                    int op;
                                    for (op = 0; op < 6; op++)
                                    {
                                        if (stream.matchWeights(table.elapsedUnits[op].weights))
                                        {
                                            if (conditionType != 7)
                                            {
                                                break parseLoop;
                                            }
                                            hasSecondCondition = (true);
                                            conditionType = (short) op;

                                            if (stream.matchNumber((short) 48,
                                                    lcInfo.m_ctDecimalSeparator.weight))
                                            {
                                                conditionValue = stream.number;
                                            }
                                            break;
                                        }
                                    }

                                    if (op >= 6)
                                    {
                                        int color;
                                        for (color = 0; color < 9; color++)
                                        {
                                            if (stream.matchWeightsLoose(table.conditions[color].weights))
                                            {
                                                if (!hasFirstCondition)
                                                {
                                                    hasFirstCondition = (true);
                                                    conditionIndex = (short) color;

                                                    if ((conditionIndex == 8) &&
                                                        (stream.matchInteger()))
                                                    {
                                                        if ((stream.intValue < 1) ||
                                                            (stream.intValue > 56))
                                                        {
                                                            break parseLoop;
                                                        }
                                                        conditionArg = (stream.intValue - 1);
                                                    }
                                                }
                                                break;
                                            }
                                        }

                                        if (color >= 9)
                                        {
                                            // Elapsed time: [h], [m] or [s]
                                            if ((!stream.skipChars(table.hourSymbol) &&
                                                 !stream.skipChars(table.minuteSymbol) &&
                                                 !stream.skipChars(table.secondSymbol)) ||
                                                (phase != 0) ||
                                                ((numberType != 9) && (numberType != 3)))
                                            {
                                                break parseLoop;
                                            }

                                            numberType = 4;
                                            int at = stream.pos - 1;
                                            short unit = ((at >= 0) && (at < stream.limit)) ?
                                                         stream.weights[at] : (short) 0;

                                            char repeatChar = (char) (
                                                    (unit == table.hourSymbol.weight) ? 26 :
                                                            (unit == table.minuteSymbol.weight) ? 27 :
                                                                    28);

                                            ensureCapacity(1);
                                            chars[length++] = repeatChar;
                                            repeatChar = (char) (
                                            stream.matchLength);

                                            ensureCapacity(1);
                                            chars[length++] = repeatChar;
                                            if ((unit == table.secondSymbol.weight) &&
                                                (((stream.pos < stream.limit) ? stream.weights[stream.pos] : (short) 0)
                                                    == lcInfo.m_ctDecimalSeparator.weight))
                                            {
                                                int next = stream.pos + 1;
                                                if ((((next >= 0) && (next < stream.limit)) ?
                                                     stream.weights[next] : (short) 0) == table.zeroDigit.weight)
                                                {
                                                    stream.pos++;
                                                    if (!stream.skipChars(table.zeroDigit))
                                                    {
                                                        break parseLoop;
                                                    }

                                                    scaleDigits = (stream.matchLength);
                                                }
                                            }
                                            hasTime = (true);
                                        }
                                    }
                                }

                                int close = stream.indexOfChar(table.closeBracket);
                                if (close >= 0)
                                {
                                    stream.pos = (close + 1);
                                    continue parseLoop;
                                }
                                break parseLoop;
                            }

                            if (weight == table.quote.weight)
                            {
                                if ((phase != 0) && (stream.matchWeights(lcInfo.m_stCurrencySymbol.weights)))
                                {
                                    short next = (short)
                                                ((stream.pos < stream.limit) ?
                                                    stream.weights[stream.pos++] :
                                                    0);

                                    if (next == table.quote.weight)
                                    {
                                        if ((numberType != 9) && (!hasDigits()))
                                        {
                                            break parseLoop;
                                        }
                                        numberType = 2;
                                        ensureCapacity(1);
                                        chars[length++] = '\u0005';
                                        continue parseLoop;
                                    }
                                    stream.pos = stream.matchStart;
                                }
                                ensureCapacity(1);
                                chars[length++] = '\u0013';
                                int end = stream.indexOfChar(table.quote);
                                if (end >= 0)
                                {
                                    int count = end - stream.pos;
                                    ensureCapacity(1);
                                    chars[length++] = (char) count;
                                    ensureCapacity(count);
                                    Obj.arraycopy(stream.chars, stream.pos, chars, length, count);
                                    length += count;
                                    stream.pos = (end + 1);
                                    continue parseLoop;
                                }
                                break parseLoop;
                            }

                            if (weight == table.fillMarker.weight)
                            {
                                if (!hasGeneralToken)
                                {
                                    hasGeneralToken = (true);
                                    ensureCapacity(1);
                                    chars[length++] = '\u0015';

                                    if ((stream.pos < stream.limit) &&
                                        (stream.weights[stream.pos] != 0))
                                    {
                                        char repeatChar = (stream.pos < stream.limit) ?
                                                          stream.chars[stream.pos++] : '\0';
                                        ensureCapacity(1);
                                        chars[length++] = repeatChar;
                                        continue parseLoop;
                                    }
                                }
                                break parseLoop;
                            }

                            if (weight == table.underscore.weight)
                            {
                                ensureCapacity(1);
                                chars[length++] = '\u0016';

                                if ((stream.pos < stream.limit) &&
                                    (stream.weights[stream.pos] != 0))
                                {
                                    char repeatChar = (stream.pos < stream.limit) ?
                                                      stream.chars[stream.pos++] : '\0';
                                    ensureCapacity(1);
                                    chars[length++] = repeatChar;
                                    continue parseLoop;
                                }
                                break parseLoop;
                            }

                            if (weight == lcInfo.m_ctUserEscape.weight)
                            {
                                if (stream.pos < stream.limit)
                                {
                                    ensureCapacity(1);
                                    chars[length++] = '\u0012';
                                    if (((stream.pos < stream.limit) ? stream.weights[stream.pos] : (short) 0) == 40)
                                    {
                                        hasParenthesis = (true);
                                    }
                                    char repeatChar = (stream.pos < stream.limit) ?
                                                      stream.chars[stream.pos++] : '\0';
                                    ensureCapacity(1);
                                    chars[length++] = repeatChar;
                                    continue parseLoop;
                                }
                                break parseLoop;
                            }

                            if (phase == 0)
                            {
                                if ((weight == lcInfo.m_ctDateSeparator.weight) &&
                                    (hasDay))
                                {
                                    ensureCapacity(1);
                                    chars[length++] = '\u0017';
                                    continue parseLoop;
                                }
                                if ((weight == lcInfo.m_ctTimeSeparator.weight) &&
                                    (hasTime))
                                {
                                    ensureCapacity(1);
                                    chars[length++] = '\u0018';
                                    continue parseLoop;
                                }
                            }
                            else
                            {
                                if ((digitPosition == 0) &&
                                    ((weight == table.zeroDigit.weight) ||
                                     (weight == table.hashDigit.weight) ||
                                     (weight == table.questionDigit.weight)))
                                {
                                    if (numberType == 9)
                                    {
                                        numberType = 1;
                                    }
                                    if (!hasDigits())
                                    {
                                        break parseLoop;
                                    }
                                    char repeatChar = (char) (
                                     (weight == table.zeroDigit.weight) ? 1 :
                                       (weight == table.hashDigit.weight) ?
                                       2 : 3);

                                    ensureCapacity(1);
                                    chars[length++] = repeatChar;

                                    if (numberType == 6)
                                    {
                                        if (digitPosition != 0)
                                        {
                                            break parseLoop;
                                        }
                                        if (weight == table.questionDigit.weight)
                                        {
                                            if (digitGroups[2].count == 0)
                                            {
                                                digitGroups[2].fractional = (true);
                                            }
                                            justCommaZero = (true);
                                        }
                                        else if (justCommaZero)
                                        {
                                            break parseLoop;
                                        }
                                    }

                                    ensureCapacity(1);
                                    chars[length++] = (char) digitGroupIndex;

                                    digitGroups[digitGroupIndex].count++;
                                    continue parseLoop;
                                }

                                if ((numberType == 6) && (digitPosition == 0) &&
                                    (weight <= 57 /* '9' */) && (weight >= 48 /* '0' */))
                                {
                                    // Fixed denominator, e.g. "# ?/16"
                                    if ((digitGroupIndex == 2) && (digitGroups[2].count == 0))
                                    {
                                        digitGroups[2].fractional = (true);

                                        stream.pos--;
                                        int start = stream.pos;

                                        stream.matchInteger();
                                        digitPosition = (stream.intValue);
                                        digitGroups[2].count = (stream.pos - start);

                                        while (start++ < stream.pos)
                                        {
                                            ensureCapacity(1);
                                            chars[length++] = '\u0003';
                                            ensureCapacity(1);
                                            chars[length++] = '\u0002';
                                        }
                                        continue parseLoop;
                                    }
                                    break parseLoop;
                                }

                                if (weight == table.digitWeightsAlt.weight)
                                {
                                    if ((numberType != 9) && (numberType != 1))
                                    {
                                        if (!hasDigits())
                                        {
                                            return false;
                                        }
                                    }
                                    else
                                    {
                                        numberType = 5;
                                    }
                                    scaleDigits -= 2;

                                    ensureCapacity(1);
                                    chars[length++] = '\u0007';
                                    continue parseLoop;
                                }

                                if (weight == table.exponent.weight)
                                {
                                    if ((numberType != 9) &&
                                        (!hasDigits()))
                                    {
                                        break parseLoop;
                                    }
                                    numberType = 7;
                                    ensureCapacity(1);
                                    chars[length++] = '\u0006';
                                    // a lower-case source letter sets flag bit 1
                                    char flags = (char) (((wt.getCompareWeight(stream.chars[stream.pos - 1]) & 0x10000) !=
                                                   (wt.getCompareWeight(table.exponent.ch) & 0x10000)) ? 1 : 0);

                                    short sign = (short)
                                                ((stream.pos < stream.limit) ?
                                                        stream.weights[stream.pos++] :
                                                        0);

                                    if (sign == 43 /* '+' */)
                                    {
                                        flags |= 2;
                                    }
                                    else if (sign != 45 /* '-' */)
                                    {
                                        break parseLoop;
                                    }

                                    ensureCapacity(1);
                                    chars[length++] = flags;
                                    digitGroupIndex = 2;
                                    continue parseLoop;
                                }

                                if ((numberType == 1) && (digitGroupIndex <= 0) &&
                                    (weight == table.fractionSlash.weight))
                                {
                                    ensureCapacity(1);
                                    chars[length++] = '\b';
                                    numberType = 6;

                                    // The digits just before the slash form the numerator
                                    for (int back = 2; (stream.pos - back) >= offset; back++)
                                    {
                                        short prior = stream.weights[stream.pos - back];
                                        if ((prior != table.zeroDigit.weight) &&
                                            (prior != table.hashDigit.weight) &&
                                            (prior != table.questionDigit.weight))
                                        {
                                            break;
                                        }
                                        chars[length - ((back - 1) * 2)]++;
                                        digitGroups[0].count--;
                                        digitGroups[1].count++;
                                    }
                                    digitGroupIndex = 2;
                                    continue parseLoop;
                                }

                                if (weight == table.atSign.weight)
                                {
                                    if (numberType == 9)
                                    {
                                        numberType = 8;
                                    }
                                    if ((numberType == 8) &&
                                        ((conditionType == 7) || (conditionType == 6)))
                                    {
                                        ensureCapacity(1);
                                        chars[length++] = '\u0014';
                                        continue parseLoop;
                                    }
                                    break parseLoop;
                                }

                                if (weight == lcInfo.m_ctDecimalSeparator.weight)
                                {
                                    ensureCapacity(1);
                                    chars[length++] = '\u0004';

                                    if (digitGroupIndex == 0)
                                    {
                                        digitGroupIndex = 1;
                                        digitGroups[1].fractional = (true);
                                    }
                                    continue parseLoop;
                                }

                                if (weight == lcInfo.m_ctThousandsSeparator.weight)
                                {
                                    int at = stream.pos - 2;
                                    short before = ((at >= 0) && (at < stream.limit)) ?
                                                   stream.weights[at] : (short) 0;

                                    if ((before != table.zeroDigit.weight) &&
                                        (before != table.hashDigit.weight))
                                    {
                                        ensureCapacity(1);
                                        chars[length++] = '\u0012';
                                        int prev = stream.pos - 1;
                                        char repeatChar = ((prev >= 0) && (prev < stream.limit)) ?
                                                          stream.chars[prev] : '\0';
                                        ensureCapacity(1);
                                        chars[length++] = repeatChar;
                                        continue parseLoop;
                                    }

                                    short after = (stream.pos < stream.limit) ?
                                                  stream.weights[stream.pos] : (short) 0;

                                    if ((after != table.zeroDigit.weight) &&
                                        (after != table.hashDigit.weight))
                                    {
                                        // Trailing separators scale the value by thousands
                                        while (true)
                                        {
                                            scaleDigits += 3;

                                            CharCell thousandsChar = lcInfo.m_ctThousandsSeparator;
                                            if (stream.weights[stream.pos] != thousandsChar.weight)
                                            {
                                                continue parseLoop;
                                            }
                                            stream.pos++;
                                        }
                                    }
                                    digitGroups[0].grouped = (true);
                                    continue parseLoop;
                                }
                            }

                            stream.pos--;

                            if (phase == 0)
                            {
                                int literalLength = 0;

                                if (stream.matchWeights(table.extraLiteralA.weights))
                                {
                                    ensureCapacity(1);
                                    chars[length++] = '\u000f';
                                    literalLength = -5;
                                }
                                else if (stream.matchWeights(table.extraLiteralB.weights))
                                {
                                    ensureCapacity(1);
                                    chars[length++] = '\u0010';
                                    literalLength = -3;
                                }
                                else if (stream.matchWeights(lcInfo.m_stAMPM.weights))
                                {
                                    ensureCapacity(1);
                                    chars[length++] = '\u0011';
                                    literalLength = -lcInfo.m_stAMPM.chars.length;
                                }

                                if (literalLength != 0)
                                {
                                    ensureCapacity(1);
                                    chars[length++] = (char) (-literalLength);
                                    while (literalLength < 0)
                                    {
                                        int at = literalLength++ + stream.pos;
                                        char repeatChar = ((at >= 0) && (at < stream.limit)) ?
                                                          stream.chars[at] : '\0';
                                        ensureCapacity(1);
                                        chars[length++] = repeatChar;
                                    }
                                    hasAmPm = 1;
                                    if (idxTimeSep >= 0)
                                    {
                                        chars[idxTimeSep] = '\u0001';
                                    }

                                    hasTime = (true);
                                    if ((numberType == 9) ||
                                        (numberType == 3))
                                    {
                                        numberType = 4;
                                    }

                                    if (numberType != 4)
                                    {
                                        break parseLoop;
                                    }
                                    continue parseLoop;
                                }

                                // Decide whether 'm' is read as minutes or months first
                                int timeFirst = ((hasTime &&
                                                  (stream.peekNextDifferent() != lcInfo.m_ctDateSeparator.weight)) ||
                                                 (stream.peekNextDifferent() == lcInfo.m_ctTimeSeparator.weight)) ? 1 : 0;

                                for (int attempt = 0; attempt < 2; attempt++)
                                {
                                    tokenMatch:
                                    {
                                        if (timeFirst != 0)
                                        {
                                            if (stream.skipChars(table.hourSymbol))
                                            {
                                                ensureCapacity(1);
                                                chars[length++] = '\f';
                                                char repeatChar = (char) (
                                                        (stream.matchLength >= 2) ? 2 : 1);

                                                ensureCapacity(1);
                                                chars[length++] = repeatChar;

                                                idxTimeSep = length;
                                                ensureCapacity(1);
                                                chars[length++] = (char) hasAmPm;
                                            }
                                            else if (stream.skipChars(table.minuteSymbol))
                                            {
                                                ensureCapacity(1);
                                                chars[length++] = '\r';
                                                char repeatChar = (char) (
                                                        (stream.matchLength >= 2) ? 2 : 1);
                                                ensureCapacity(1);
                                                chars[length++] = repeatChar;
                                            }
                                            else
                                            {
                                                if (!stream.skipChars(table.secondSymbol))
                                                {
                                                    break tokenMatch;
                                                }
                                                ensureCapacity(1);
                                                chars[length++] = '\u000e';
                                                char repeatChar = (char) (
                                                        (stream.matchLength >= 2) ? 2 : 1);
                                                ensureCapacity(1);
                                                chars[length++] = repeatChar;

                                                if (((stream.pos < stream.limit) ? stream.weights[stream.pos] : (short) 0)
                                                        == lcInfo.m_ctDecimalSeparator.weight)
                                                {
                                                    int next = stream.pos + 1;
                                                    if ((((next >= 0) && (next < stream.limit)) ?
                                                         stream.weights[next] : (short) 0) == table.zeroDigit.weight)
                                                    {
                                                        stream.pos++;
                                                        if (!stream.skipChars(table.zeroDigit))
                                                        {
                                                            break parseLoop;
                                                        }

                                                        scaleDigits = (stream.matchLength);
                                                    }
                                                }
                                            }

                                            hasTime = (true);
                                            if ((numberType == 9) || (numberType == 3))
                                            {
                                                numberType = 4;
                                            }
                                            if (numberType != 4)
                                            {
                                                break parseLoop;
                                            }
                                            continue parseLoop;
                                        }

                                        if (stream.skipChars(table.yearSymbol))
                                        {
                                            ensureCapacity(1);
                                            chars[length++] = '\u000b';
                                            char repeatChar = (char) (
                                                    (stream.matchLength >= 3) ? 4 : 2);
                                            ensureCapacity(1);
                                            chars[length++] = repeatChar;
                                        }
                                        else if (stream.skipChars(table.monthSymbol))
                                        {
                                            ensureCapacity(1);
                                            chars[length++] = '\t';
                                            char repeatChar = (char) (
                                                    (stream.matchLength >= 5) ? 5 : stream.matchLength);
                                            ensureCapacity(1);
                                            chars[length++] = repeatChar;
                                        }
                                        else if (stream.skipChars(table.daySymbol))
                                        {
                                            ensureCapacity(1);
                                            chars[length++] = '\n';
                                            char repeatChar = (char) (
                                                    (stream.matchLength >= 4) ? 4 : stream.matchLength);
                                            ensureCapacity(1);
                                            chars[length++] = repeatChar;
                                        }
                                        // '\uFFFD' marks an era symbol the locale does not define
                                        else if ((table.eraSymbol.ch != '\uFFFD') &&
                                                 (stream.skipChars(table.eraSymbol)))
                                        {
                                            ensureCapacity(1);
                                            chars[length++] = '\u001d';
                                            char repeatChar = (char) (
                                                    (stream.matchLength >= 3) ? 3 : stream.matchLength);
                                            ensureCapacity(1);
                                            chars[length++] = repeatChar;
                                        }
                                        else if ((table.eraSymbolShort.ch != '\uFFFD') &&
                                                 (stream.skipChars(table.eraSymbolShort)))
                                        {
                                            ensureCapacity(1);
                                            chars[length++] = '\u001e';
                                            char repeatChar = (char) (
                                                    (stream.matchLength >= 2) ? 2 : 1);
                                            ensureCapacity(1);
                                            chars[length++] = repeatChar;
                                        }
                                        else
                                        {
                                            if ((table.eraSymbolLong.ch == '\uFFFD') ||
                                                (!stream.skipChars(table.eraSymbolLong)))
                                            {
                                                break tokenMatch;
                                            }
                                            ensureCapacity(1);
                                            chars[length++] = '\u001f';
                                            char repeatChar = (char) (
                                                    (stream.matchLength >= 4) ? 4 : 3);
                                            ensureCapacity(1);
                                            chars[length++] = repeatChar;
                                        }

                                        if (numberType == 9)
                                        {
                                            numberType = 3;
                                        }
                                        if ((numberType != 3) && (numberType != 4))
                                        {
                                            break parseLoop;
                                        }
                                        hasDay = (true);
                                        continue parseLoop;
                                    }
                                    timeFirst = (timeFirst != 0) ? 0 : 1;
                                }
                            }
                            else if (stream.matchWeights(lcInfo.m_stCurrencySymbol.weights))
                            {
                                if ((numberType != 9) && (!hasDigits()))
                                {
                                    break parseLoop;
                                }
                                numberType = 2;
                                ensureCapacity(1);
                                chars[length++] = '\u0005';
                                continue parseLoop;
                            }
                            stream.pos++;
                        }

                        if ((lcInfo.m_lcidFormat & 0xF0000000) != 0x40000000)
                        {
                            ensureCapacity(1);
                            chars[length++] = '\u0012';
                            if (weight == 40 /* '(' */)
                            {
                                hasParenthesis = (true);
                            }
                            int prev = stream.pos - 1;
                            char repeatChar = ((prev >= 0) && (prev < stream.limit)) ?
                                              stream.chars[prev] : '\0';
                            ensureCapacity(1);
                            chars[length++] = repeatChar;
                            continue;
                        }
                        break;
                    }

                    if (((numberType != 6) || (digitGroups[2].count != 0)) &&
                        ((p != 0) || (hasDay || hasTime)))
                    {
                        if ((length == 0) && ((hasSecondCondition) || (hasFirstCondition)))
                        {
                            numberType = 0;
                            ensureCapacity(1);
                            chars[length++] = '\0';
                        }

                        ensureCapacity(1);
                        chars[length++] = ' ';

                        if ((numberType == 6) || (numberType == 7))
                        {
                            scaleDigits = 0;
                        }

                        if (weight == table.spaceToken.weight)
                        {
                            stream.pos--;
                        }

                        result = true;
                    }
                }
                break;
            }
        }
        return result;
    }

    void roundValue(Group group, NumberValue number)
    {
        DoubleDigits rounder;
        int count;
        int dotIndex;
        double value = number.value;

        if (value == 0)
        {
            return;
        }

        rounder = group.digitConverter;
        dotIndex = scaleDigits;

        switch (numberType)
        {
            case 0:
                count = 15;
                dotIndex = MathUtil.digitCount((value < 0) ? -value : value);
                break;
            case 1:
            case 2:
            case 5:
                count = digitGroups[1].count;
                break;
            case 6:
                rounder.roundWithDigits(value, digitGroups[0].count,
                        digitGroups[2].count, digitPosition);

                value = (rounder.whole + (rounder.numerator / rounder.denominator));
                if (rounder.negative)
                {
                    value = -value;
                }
                number.value = value;
                return;
            case 7:
                count = (digitGroups[0].count + digitGroups[1].count);
                dotIndex = MathUtil.digitCount((value < 0) ? -value : value);
                break;
            default:
                return;
        }

        value = MathUtil.round(value, count - dotIndex);
        number.value = (value);
    }

    void unparse(Group group, TextBuffer text, BasicLocaleInfo lcInfo)
    {
        TokenCursor stream;
        SymbolTable table;
        int remainingDigits;
        short weight;
        CharCell weightChar;

        stream = (group.allocateFrom(this));
        table = SymbolTable.forLocale(group, lcInfo);

        int dateSepIsSlash = ((lcInfo.m_ctDateSeparator.weight) != 47 /* '/' */ ? 0 : 1);

        int[] digitGroupCounts = (new int[3]);
        remainingDigits = 0;

        for (int i = 0; i < 3; i++)
        {
            remainingDigits += digitGroupCounts[i] = digitGroups[i].count;
        }
        if (hasFirstCondition)
        {
            weightChar = (table.openBracket);
            text.ensureCapacity(1);
            text.chars[text.length++] = weightChar.ch;

            text.appendString(table.conditions[conditionIndex]);

            if (conditionIndex == 8)
            {
                text.appendInt(conditionArg + 1);
            }
            weightChar = (table.closeBracket);
            text.ensureCapacity(1);
            text.chars[text.length++] = weightChar.ch;
        }

        if (hasSecondCondition)
        {
            weightChar = (table.openBracket);
            text.ensureCapacity(1);
            text.chars[text.length++] = weightChar.ch;

            text.appendString(table.elapsedUnits[conditionType]);

            group.formatNumber(conditionValue, text,
                               lcInfo.m_ctDecimalSeparator);

            weightChar = (table.closeBracket);
            text.ensureCapacity(1);
            text.chars[text.length++] = weightChar.ch;
        }

        for (;;)
        {
            weight = (short)
                            ((stream.pos < stream.limit) ?
                                stream.chars[stream.pos++] :
                                '\0');

            switch (weight)
            {
                case 0:
                    text.appendString(table.sectionEnd);
                    // a General section made without parsing holds no tokens
                    if (stream.pos >= stream.limit)
                    {
                        group.release(stream);
                        return;
                    }
                    continue;

                case 1:
                case 2:
                case 3:
                {
                    char index = (stream.pos < stream.limit) ? stream.chars[stream.pos++] : '\0';
                    int fixedDenominator = (((index == '\u0002') && (digitPosition != 0)) ? 1 : 0);

                    if (fixedDenominator == 0)
                    {
                        weightChar = ((weight == 2) ? table.hashDigit : (weight == 3) ? table.questionDigit : table.zeroDigit);
                        text.ensureCapacity(1);
                        text.chars[text.length++] = weightChar.ch;
                    }
                    if ((digitGroupCounts[index] == 0) && (index == '\0'))
                    {
                        index++;
                    }
                    digitGroupCounts[index]--;
                    if (fixedDenominator != 0)
                    {
                        if (digitGroupCounts[index] == 0)
                        {
                            text.appendInt(digitPosition);
                        }
                    }
                    else if ((digitGroups[index].grouped) &&
                             (digitGroupCounts[index] != 0) &&
                             (digitGroupCounts[index] % 3 == 0))
                    {
                        weightChar = (lcInfo.m_ctThousandsSeparator);
                        text.ensureCapacity(1);
                        text.chars[text.length++] = weightChar.ch;
                    }
                    if (--remainingDigits == 0)
                    {
                        // Thousands scaling follows the last digit
                        int scale = scaleDigits;
                        if (numberType == 5)
                        {
                            scale += 2;
                        }

                        for (; scale > 0; scale -= 3)
                        {
                            weightChar = (lcInfo.m_ctThousandsSeparator);
                            text.ensureCapacity(1);
                            text.chars[text.length++] = weightChar.ch;
                        }
                    }
                    continue;
                }

                case 4:
                    weightChar = (lcInfo.m_ctDecimalSeparator);
                    text.ensureCapacity(1);
                    text.chars[text.length++] = weightChar.ch;
                    continue;

                case 5:
                    if ((lcInfo.m_lcidFormat & 0xF0000000) == 0x40000000)
                    {
                        weightChar = (table.quote);
                        text.ensureCapacity(1);
                        text.chars[text.length++] = weightChar.ch;
                    }

                    text.appendString(lcInfo.m_stCurrencySymbol);

                    if ((lcInfo.m_lcidFormat & 0xF0000000) != 0x40000000)
                    {
                        continue;
                    }
                    weightChar = (table.quote);
                    text.ensureCapacity(1);
                    text.chars[text.length++] = weightChar.ch;
                    continue;

                case 6:
                {
                    short flags = (short)
                     ((stream.pos < stream.limit) ? stream.chars[stream.pos++] : '\0');
                    char repeatChar = (((flags & 1) != 0) ?
                             Character.toLowerCase(table.exponent.ch) :
                             table.exponent.ch);

                    text.ensureCapacity(1);
                    text.chars[text.length++] = repeatChar;

                    repeatChar = (char) (((flags & 2) != 0) ? 43 : 45);
                    text.ensureCapacity(1);
                    text.chars[text.length++] = repeatChar;
                    continue;
                }

                case 7:
                    weightChar = (table.digitWeightsAlt);
                    text.ensureCapacity(1);
                    text.chars[text.length++] = weightChar.ch;
                    continue;

                case 8:
                    dateSepIsSlash = ((table.fractionSlash.weight) != 47 /* '/' */ ? 0 : 1);

                    weightChar = (table.fractionSlash);
                    text.ensureCapacity(1);
                    text.chars[text.length++] = weightChar.ch;
                    continue;

                case 9:
                case 10:
                case 11:
                case 29:
                case 30:
                case 31:
                    dateSepIsSlash = 0;
                    break;

                case 12:
                case 13:
                case 26:
                case 27:
                    break;

                case 14:
                case 28:
                {
                    if (weight == 28)
                    {
                        weightChar = (table.openBracket);
                        text.ensureCapacity(1);
                        text.chars[text.length++] = weightChar.ch;
                    }

                    weightChar = (table.secondSymbol);
                    int count = (stream.pos < stream.limit) ? (int) stream.chars[stream.pos++] : 0;
                    text.ensureCapacity(count);
                    while (count-- > 0)
                    {
                        text.chars[text.length++] = weightChar.ch;
                    }

                    if (weight == 28)
                    {
                        weightChar = (table.closeBracket);
                        text.ensureCapacity(1);
                        text.chars[text.length++] = weightChar.ch;
                    }

                    if (scaleDigits != 0)
                    {
                        weightChar = (lcInfo.m_ctDecimalSeparator);
                        text.ensureCapacity(1);
                        text.chars[text.length++] = weightChar.ch;

                        weightChar = (table.zeroDigit);
                        count = scaleDigits;
                        text.ensureCapacity(count);
                        while (count-- > 0)
                        {
                            text.chars[text.length++] = weightChar.ch;
                        }
                    }
                    continue;
                }

                case 15:
                case 16:
                case 17:
                    text.appendTokens(stream, ((stream.pos < stream.limit) ? (int) stream.chars[stream.pos++] : 0));
                    continue;

                case 18:
                {
                    short literal = (stream.pos < stream.limit) ? stream.weights[stream.pos++] : (short) 0;
                    int escape = (((lcInfo.m_lcidFormat & 0xF0000000) != 0x40000000) &&
                                  ((lcInfo.m_lcidFormat & 0xF0000000) != 0x60000000)) ? 0 : 1;

                    // Escape the literal if it would be read back as a format symbol
                    if ((escape == 0) && ((literal != 47) || (dateSepIsSlash != 0)))
                    {
                        WeightTableBase base = WeightTable.getInstance(group, lcInfo.m_lcidFormat);
                        TextBuffer reserved = (!hasDay && !hasTime) ? table.numberReserved : table.dateReserved;
                        for (int i = 0; i < reserved.length; i++)
                        {
                            if (base.getParseWeight(reserved.chars[i]) == literal)
                            {
                                escape = 1;
                                break;
                            }
                        }
                    }
                    if (escape != 0)
                    {
                        weightChar = (lcInfo.m_ctUserEscape);
                        text.ensureCapacity(1);
                        text.chars[text.length++] = weightChar.ch;
                    }
                    int prev = stream.pos - 1;
                    char repeatChar = ((prev >= 0) && (prev < stream.limit)) ? stream.chars[prev] : '\0';
                    text.ensureCapacity(1);
                    text.chars[text.length++] = repeatChar;
                    continue;
                }

                case 19:
                    weightChar = (table.quote);
                    text.ensureCapacity(1);
                    text.chars[text.length++] = weightChar.ch;

                    text.appendTokens(stream, ((stream.pos < stream.limit) ? (int) stream.chars[stream.pos++] : 0)
                    );

                    weightChar = (table.quote);
                    text.ensureCapacity(1);
                    text.chars[text.length++] = weightChar.ch;
                    continue;

                case 20:
                    weightChar = (table.atSign);
                    text.ensureCapacity(1);
                    text.chars[text.length++] = weightChar.ch;
                    continue;

                case 21:
                {
                    weightChar = (table.fillMarker);
                    text.ensureCapacity(1);
                    text.chars[text.length++] = weightChar.ch;

                    char repeatChar = (stream.pos < stream.limit) ? stream.chars[stream.pos++] : '\0';
                    text.ensureCapacity(1);
                    text.chars[text.length++] = repeatChar;
                    continue;
                }

                case 22:
                {
                    weightChar = (table.underscore);
                    text.ensureCapacity(1);
                    text.chars[text.length++] = weightChar.ch;

                    char repeatChar = (stream.pos < stream.limit) ? stream.chars[stream.pos++] : '\0';
                    text.ensureCapacity(1);
                    text.chars[text.length++] = repeatChar;
                    continue;
                }

                case 23:
                    weightChar = (lcInfo.m_ctDateSeparator);
                    text.ensureCapacity(1);
                    text.chars[text.length++] = weightChar.ch;
                    continue;

                case 24:
                    weightChar = (lcInfo.m_ctTimeSeparator);
                    text.ensureCapacity(1);
                    text.chars[text.length++] = weightChar.ch;
                    continue;

                case 25:
                {
                    weightChar = (table.openBracket);
                    text.ensureCapacity(1);
                    text.chars[text.length++] = weightChar.ch;
                    text.ensureCapacity(1);
                    text.chars[text.length++] = '$';

                    text.appendTokens(stream, ((stream.pos < stream.limit) ? (int) stream.chars[stream.pos++] : 0)
                    );

                    int lcid = ((stream.pos < stream.limit) ? stream.chars[stream.pos++] : '\0') |
                               ((stream.pos < stream.limit) ? stream.chars[stream.pos++] : '\0') << 16;
                    if (lcid != 0)
                    {
                        text.ensureCapacity(1);
                        text.chars[text.length++] = '-';
                        text.appendHex(lcid);
                    }

                    weightChar = (table.closeBracket);
                    text.ensureCapacity(1);
                    text.chars[text.length++] = weightChar.ch;
                    continue;
                }

                default:
                    group.release(stream);
                    return;
            }

            // Date and time tokens: repeat the symbol for the stored width
            int bracketed = 0;
            char count = (stream.pos < stream.limit) ? stream.chars[stream.pos++] : '\0';
            CharCell symbol = null;

            switch (weight)
            {
                case 9:
                    symbol = (table.monthSymbol);
                    break;
                case 10:
                    symbol = (table.daySymbol);
                    break;
                case 11:
                    symbol = (table.yearSymbol);
                    break;
                case 12:
                    symbol = (table.hourSymbol);
                    stream.pos++;
                    break;
                case 27:
                    bracketed = 1;
                    // fall through
                case 13:
                    symbol = (table.minuteSymbol);
                    break;
                case 26:
                    bracketed = 1;
                    symbol = (table.hourSymbol);
                    break;
                case 29:
                    symbol = (table.eraSymbol);
                    break;
                case 30:
                    symbol = (table.eraSymbolShort);
                    break;
                case 31:
                    symbol = (table.eraSymbolLong);
                    break;
                default:
                    break;
            }

            if (bracketed != 0)
            {
                weightChar = (table.openBracket);
                text.ensureCapacity(1);
                text.chars[text.length++] = weightChar.ch;
            }

            int n = count;
            text.ensureCapacity(n);
            while (n-- > 0)
            {
                text.chars[text.length++] = symbol.ch;
            }

            if (bracketed != 0)
            {
                weightChar = (table.closeBracket);
                text.ensureCapacity(1);
                text.chars[text.length++] = weightChar.ch;
            }
        }
    }
}
