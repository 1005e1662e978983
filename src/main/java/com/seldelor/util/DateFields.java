/*
 * Holds one calendar date and time of day both as separate fields and as a serial day number. The
 * serial's whole part counts days, with serial 1 being 1 January 1900 and 1900 treated as a leap
 * year, and its fraction is the time of day. computeSerial and setSerialFromTime, which isValid
 * calls in that order, turn the fields into a serial, while the computeFields family turns a
 * serial back into fields, weekday, quarter and an era year with names. parseFrom reads a date, a
 * time or both from a TokenCursor using the locale's ExtendedLocaleInfo: it tries a quick numeric
 * layout first, then a general tokenizer whose tokens are matched against locale tables by
 * matchTokenWeights and matchFormat. Those two matchers share the tokenIndex field as a running
 * count of matched items, so callers reset it before a search and read it afterwards.
 */
package com.seldelor.util;

import java.util.Date;

/**
 * The conversion and parsing methods overwrite the public fields, serial and the token scratch
 * state in place, so each call replaces the previous result on the same instance.
 */
public class DateFields extends Obj {
    /**
     * month is 1-based wherever it indexes daysPerMonth or cumulativeDays. computeSerial also
     * accepts values outside 1 to 12 and carries them into the year.
     */
    public short month;
    public short day;
    /**
     * computeFields sets weekday from 1 to 7: serial 1 gives 1, serial 7 gives 7 and serial 8
     * gives 1 again.
     */
    public short weekday;
    public short year;
    /**
     * computeFields derives quarter (1 to 4) from month; daysInQuarter and firstMonthOfQuarter
     * read it.
     */
    public short quarter;
    /**
     * This is the year counted within the era chosen by the locale. parseFrom uses -1 here to mean
     * that no era year was read.
     */
    public short eraYear;
    /**
     * Each token uses three chars. Slot 1 holds a number or token value, and slot 2 holds a
     * millisecond fraction. The 96 chars give room for 32 tokens, which matches the tokenizer's
     * limit.
     */
    private char[] tokenBuffer;
    /**
     * Number of tokens filled by the last tokenization in parseFrom; matchFormat never reads past
     * it.
     */
    private int tokenCount;
    public short hour;
    /**
     * This is the hour on a 12-hour clock: hour 0 gives 12, hour 13 gives 1 and hour 12 stays 12.
     * parseFrom sets it to 0 when the input has a time but no hour.
     */
    public short hour12;
    public short minute;
    public short second;
    /**
     * After computeFields this counts units of the chosen precision rather than always
     * milliseconds; with precision 1 it holds tenths of a second.
     */
    public short millisecond;
    /**
     * The whole part is the day number and the fraction is the time of day. Accepted values run
     * from 0 up to, but not including, 2958466.
     */
    public double serial;
    /**
     * computeFields fills these three names from the locale's era type; all three are empty
     * strings when the locale selects no era.
     */
    public String eraAbbrev;
    public String eraName;
    public String eraFullName;
    /**
     * A running count of matched tokens or weights that matchFormat and matchTokenWeights share.
     * It is not reset between candidate rows, so later rows in one search continue from the count
     * reached by earlier ones.
     */
    private int tokenIndex;

    /**
     * Index 0 is padding so that a 1-based month can index the table directly. February is 28
     * here, and callers add the leap day themselves.
     */
    private static final byte[] daysPerMonth = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * Entry m is the number of days before month m + 1 in a common year. The closing 365 lets the
     * month search in computeFields read index 12 safely.
     */
    private static final short[] cumulativeDays = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365};
    /**
     * These start serials are in descending order and run in parallel with the three arrays below.
     * The era search stops at the first entry not above the serial, and the final 0.0 stops it for
     * any non-negative serial.
     */
    private static final double[] eraStartSerials = {27638.0, 4596.0, 367.0, 0.0};
    /**
     * The Gregorian year that counts as year 1 of each era. computeFields uses year - base + 1,
     * and parseFrom reverses that.
     */
    private static final short[] eraBaseYears = {1989, 1926, 1912, 1868};
    private static final String[] eraShortNames = {"H", "S", "T", "M"};
    private static final String[] eraNames = {"\u5e73", "\u662d", "\u5927", "\u660e"};
    private static final String[] eraFullNames = {"\u5e73\u6210", "\u662d\u548c", "\u5927\u6b63", "\u660e\u6cbb"};

    public DateFields() {
        // The buffer is sized for 32 tokens of three slots each, and parseFrom fails before a 33rd
        // token would be written.
        tokenBuffer = new char[96];
    }

    // Returns 0 when the format matches the tokens at tokenOffset, 1 when no further format can match, 2 otherwise.
    private short matchFormat(ExtendedLocaleInfo ext, int tokenOffset, int formatIndex) {
        // A format row holds fmt[0], compared with the count already matched, then fmt[1] as the
        // format id, then fmt[2] onward as the expected token types, ending with 0. Suppose a
        // row's type at the first unmatched position has a larger high byte than the input token:
        // the search ends with 1. If it has a smaller high byte, the row is skipped with 2.
        if (formatIndex < ext.m_inputFormats.length) {
            char[] fmt = ext.m_inputFormats[formatIndex];
            // Rows whose fmt[0] is below the count matched so far fall through to the final return
            // 1.
            if (fmt[0] >= tokenIndex) {
                int diff;
                int ch;

                if (tokenIndex + tokenOffset < tokenCount) {
                    // Only the high byte of a type is compared here. A plain number token (256)
                    // therefore lines up with any specific number type such as 257 or 259, and the
                    // validation loop below checks the low byte.
                    ch = (tokenBuffer[(tokenIndex + tokenOffset) * 3] & 0xff00) & 0xffff;
                    int fch2 = (fmt[tokenIndex + 2] & 0xff00) & 0xffff;
                    diff = fch2 - ch;

                    if (diff < 0) {
                        return 2;
                    }

                    if (diff > 0) {
                        return 1;
                    }

                    // The extended tokenIndex stays in the field, so rows tried later in the same
                    // search start comparing after this shared prefix.
                    tokenIndex++;

                    while (tokenIndex + tokenOffset < tokenCount) {
                        ch = (tokenBuffer[(tokenIndex + tokenOffset) * 3] & 0xff00) & 0xffff;
                        int fch = (fmt[tokenIndex + 2] & 0xff00) & 0xffff;

                        if (fch != ch) {
                            break;
                        }

                        tokenIndex++;
                    }
                }

                // The row must end exactly where the matched run of tokens ends; a row expecting
                // more tokens is rejected with 2.
                if (fmt[tokenIndex + 2] != 0) {
                    return 2;
                }

                boolean matching = true;

                int i = tokenIndex;
                // Validate the matched tokens from last to first. A token fits when its low byte
                // is zero (a plain number) or when it equals the row's type exactly; its value
                // must then lie in that type's range.
                while (i-- > 0) {
                    matching = true;

                    char ch2;

                    short bVal;
                    int ival;
                    ch2 = tokenBuffer[(i + tokenOffset) * 3];
                    if ((ch2 & ~0xff00) == 0 || ch2 == fmt[i + 2]) {
                        switch (fmt[i + 2]) {
                            // parseFrom stores type 257 into day, so this accepts 1 to 31 without
                            // regard to the month.
                            case 257: {
                                bVal = (short) tokenBuffer[(i + tokenOffset) * 3 + 1];
                                if (bVal < 1 || bVal > 31) {
                                    matching = false;
                                }
                                break;
                            }
                            case 258: {
                                bVal = (short) tokenBuffer[(i + tokenOffset) * 3 + 1];
                                if (bVal < 1 || bVal > 12) {
                                    matching = false;
                                }
                                break;
                            }
                            // Values up to 99 pass as two-digit years, and larger ones must be
                            // 1900 to 9999: 150 fails and 2024 passes.
                            case 259: {
                                bVal = (short) tokenBuffer[(i + tokenOffset) * 3 + 1];
                                if (bVal > 99 && (bVal < 1900 || bVal > 9999)) {
                                    matching = false;
                                }
                                break;
                            }
                            case 260: {
                                ival = tokenBuffer[(i + tokenOffset) * 3 + 1];
                                if (ival < 1) {
                                    matching = false;
                                }
                                break;
                            }
                            // A value above 59 or a fraction above 999 rejects the row.
                            case 263: {
                                ival = tokenBuffer[(i + tokenOffset) * 3 + 1];
                                char b2 = tokenBuffer[(i + tokenOffset) * 3 + 2];
                                if (ival > 59 || b2 > 999) {
                                    matching = false;
                                }
                                break;
                            }
                        }

                        if (!matching) {
                            break;
                        }
                    } else {
                        // A token that carries its own specific type must equal the row's type
                        // exactly, or the row is rejected.
                        return 2;
                    }
                }

                if (!matching) {
                    return 2;
                }

                return 0;
            }
        }

        return 1;
    }

    private short matchTokenWeights(
                                     ExtendedLocaleInfo ext, TokenCursor tokens, int weightOffset, int tokenIndex
    ) {
        // This works like matchFormat but against the token table. The tokenIndex parameter
        // selects a row of m_inputTokenData and m_inputTokenWeights, while this.tokenIndex is the
        // shared count of weights matched. The row's weights are compared with tokens.weights
        // starting at weightOffset.
        if (tokenIndex < ext.m_inputTokenData.length) {
            char[] fmt = ext.m_inputTokenData[tokenIndex];
            short[] tokenWeights = ext.m_inputTokenWeights[tokenIndex];

            if (fmt[0] >= this.tokenIndex) {
                // Limits the comparison to whichever is shorter, the input left after weightOffset
                // or the row's weights, so reading never passes tokens.limit.
                int firstWeight = tokens.limit - weightOffset;

                if (tokenWeights.length < firstWeight) {
                    firstWeight = tokenWeights.length;
                }

                if (this.tokenIndex < firstWeight) {
                    // The first unmatched weight decides the order. A row weight below the input's
                    // skips the row with 2, and one above it ends the search with 1.
                    int diff = tokenWeights[this.tokenIndex] - tokens.weights[this.tokenIndex + weightOffset];

                    if (diff < 0) {
                        return 2;
                    }

                    if (diff > 0) {
                        return 1;
                    }

                    this.tokenIndex++;

                    while (this.tokenIndex < firstWeight) {
                        if (tokenWeights[this.tokenIndex] != tokens.weights[this.tokenIndex + weightOffset]) {
                            return 2;
                        }

                        this.tokenIndex++;
                    }
                }

                // Only a row whose every weight matched counts as found. A row longer than the
                // remaining input returns 2.
                if (this.tokenIndex == tokenWeights.length) {
                    return 0;
                }

                return 2;
            }
        }

        return 1;
    }

    /**
     * All-zero month, day and year mean a time with no date, and then only the time fraction
     * becomes the serial. Otherwise computeSerial builds the day number first and
     * setSerialFromTime adds the time to it. If either step fails, the result is false.
     */
    public boolean isValid() {
        boolean b = true;
        boolean timeOnly = true;

        if (month != 0 || day != 0 || year != 0) {
            timeOnly = false;
        }

        if (!timeOnly) {
            b = computeSerial();
        }

        return (b && setSerialFromTime(timeOnly));
    }

    /**
     * Turns year, month and day into serial and normalises them in place. Years 0 to 99 become
     * 1900 to 1999, and months outside 1 to 12 carry into the year, so month 13 of 1999 becomes
     * January 2000. Returns false when the year leaves 1900 to 9999 or the serial leaves
     * isSerialValid's range.
     */
    public boolean computeSerial() {
        byte result = 0;
        int y = this.year;

        if (y >= 0 && y <= 99) {
            y += 1900;
            this.year += 1900;
        }

        if (this.year < 1900 || this.year > 9999) {
            return false;
        }

        while (month > 12) {
            if (++this.year > 9999) {
                return false;
            }

            month -= 12;
        }

        while (month < 1) {
            if (--this.year < 1900) {
                return false;
            }

            month += 12;
        }

        // Computes the days before 1 January of the year: 365 per year since 1900, plus one leap
        // day per four years counting 1900, so (year - 1897) / 4 gives 1 for 1904 and 2 for 1905.
        // It then removes the non-leap centuries after 2000, so 2101 removes one for 2100, and
        // adds the days before the month.
        int v = (this.year - 1900) * 365 + (this.year - 1897) / 4 - ((this.year > 2001) ? ((this.year - 2001) / 100 - (this.year - 2001) / 400) : 0) +
            DateFields.cumulativeDays[month - 1];

        // The leap day is added only from March on. For 1 March 2000 this gives 36525 + 59 + 1 + 1
        // = 36586.
        if ((this.year & 3) == 0 && (this.year % 100 != 0 || this.year % 400 == 0 || this.year == 1900 || result != 0) && month > 2) {
            result = 1;
        } else {
            result = 0;
        }

        // day is added without a month-length check, so 32 January 2000 gets the same serial as 1
        // February 2000, namely 36557.
        serial = v + result + day;

        return isSerialValid();
    }

    /**
     * Same effect as refreshNow: both only delegate to fillNow.
     */
    public void setNow(Group group) {
        fillNow(group);
    }

    /**
     * Reads the current local wall-clock time through the shared Date in group.timestamp, which it
     * overwrites, and fills the date and time fields. serial, weekday, quarter and the era fields
     * keep their old values.
     */
    public void fillNow(Group group) {
        Date d = group.timestamp;

        long v = System.currentTimeMillis();
        d.setTime(v);

        month = (short) (d.getMonth() + 1);
        day = (short) d.getDate();
        year = (short) (d.getYear() + 1900);
        hour = (short) d.getHours();

        // Converts to a 12-hour clock: hour 0 gives 12, 15 gives 3, and 12 stays 12.
        hour12 = (short) ((int) ((hour != 0) ? ((hour > 12) ? (hour - 12) : hour) : 12));

        minute = (short) d.getMinutes();
        second = (short) d.getSeconds();
        // Milliseconds come from the same epoch count that was set on d, so they belong to the
        // same instant as the other fields.
        millisecond = (short) (int) (v % 1000L);
    }

    /**
     * Returns the 1-based day of the year from the month and day fields, under the same leap rule
     * as monthLength. For 1 March 2000 this gives 59 + 1 + 1 = 61.
     */
    public int dayOfYear() {
        int v = cumulativeDays[month - 1] + day;
        boolean b = false;

        if (month > 2) {
            if ((year & 3) == 0 && (year % 100 != 0 || year % 400 == 0 || year == 1900 || b)) {
                v += 1;
            }
        }

        return v;
    }

    public short daysInMonth() {
        return monthLength(month, year);
    }

    // 1900 counts as a leap year here.
    public static short monthLength(int month, int year) {
        // For example, February of 1900 and of 2000 gives 29, while February of 2100 gives 28.
        // month must be 1 to 12 to index daysPerMonth.
        return ((month == 2) && ((year & 3) == 0 && ((year % 100) != 0 || (year % 400) == 0 || year == 1900))) ? 29 : (short) DateFields.daysPerMonth[month];
    }

    public short daysInQuarter() {
        return quarterDays(quarter, year);
    }

    /**
     * Sums the three months of quarter 1 to 4: quarter 1 of 2001 gives 31 + 28 + 31 = 90.
     */
    public static short quarterDays(int quarter, int year) {
        short sum = 0;
        short first = (short) ((quarter - 1) * 3 + 1);
        int i = first;

        while (i <= first + 2) {
            sum += monthLength(i, year);
            i++;
        }

        return sum;
    }

    public short daysInYear() {
        // Uses the same leap rule as monthLength, so 1900 gives 366.
        return (year & 3) == 0 && (year % 100 != 0 || year % 400 == 0 || year == 1900) ? (short) 366 : 365;
    }

    public int daysInYears(int years) {
        return sumYearDays(year, years);
    }

    /**
     * Counts the days in yearCount consecutive years starting at startYear. A count of zero or
     * less gives 0, and sumYearDays(1999, 2) gives 365 + 366 = 731.
     */
    public static int sumYearDays(int startYear, int yearCount) {
        int sum = 0;
        int i = 0;

        while (i < yearCount) {
            int y = startYear + i;
            sum += (y & 3) == 0 && (y % 100 != 0 || y % 400 == 0 || y == 1900) ? 366 : 365;
            i++;
        }

        return sum;
    }

    public short firstMonthOfQuarter() {
        // Quarter 3 gives 7, and quarter 1 gives 1.
        return (short) ((quarter - 1) * 3 + 1);
    }

    public void refreshNow(Group group) {
        fillNow(group);
    }

    /**
     * Truncates serial to whole days and adds the hour field rather than the serial's fraction.
     * For serial 2.75 with hour 18 this gives 2 * 24 + 18 = 66.
     */
    public int totalHours() {
        return (int) serial * 24 + hour;
    }

    public int totalMinutes() {
        return totalHours() * 60 + minute;
    }

    public double totalSeconds() {
        // Multiplying by 60.0 moves the arithmetic into double before second is added.
        return totalMinutes() * 60.0 + second;
    }

    public boolean isSerialValid() {
        // Accepts serials from 0 up to, but not including, 2958466.
        return (serial >= 0.0 && serial < 2958466.0);
    }

    public boolean isSerialInBounds() {
        // Same range as isSerialValid; computeFields applies this test when time fields are
        // requested.
        return serial >= 0.0 && serial < 2958466.0;
    }

    private boolean computeFields(
                                   BasicLocaleInfo locale, boolean includeDate, boolean includeTime, int precision
    ) {
        // Both checks test the same range, so a serial that fails one also fails the other.
        if (includeDate && !isSerialValid()) {
            return false;
        }

        if (includeTime && !isSerialInBounds()) {
            return false;
        }

        // precision sets how much of the second is kept: 1 keeps tenths, 2 hundredths and 3
        // milliseconds. Any other value leaves scale at 1000, which rounds to whole seconds, so
        // 500 ms carries into the next second.
        int scale = 1000;

        switch (precision) {
            case 1: {
                scale = 100;
                break;
            }
            case 2: {
                scale = 10;
                break;
            }
            case 3: {
                scale = 1;
                break;
            }
        }

        int wholeDays = (int) serial;
        // Gives the time of day in milliseconds; the added 0.5 makes the int cast round to the
        // nearest millisecond. A fraction of 0.5 gives 43,200,000.
        double fractionalSeconds = (serial - wholeDays) * 24.0 * 60.0 * 60.0 * 1000.0 + 0.5;
        int totalMillis = (int) fractionalSeconds;
        int secondsPart = totalMillis % 1000;
        int secondsWhole = totalMillis - secondsPart;
        // Splits the time into whole seconds (kept in milliseconds) and the leftover milliseconds,
        // then rounds the leftover to the precision unit. With precision 1, 960 ms gives (960 +
        // 50) / 100 = 10.
        int roundedSeconds = (secondsPart + scale / 2) / scale;

        // A leftover that rounds up to a full second carries into secondsWhole. The 10 above
        // becomes 0 with one more second.
        if (roundedSeconds >= 1000 / scale) {
            secondsWhole += 1000;
            roundedSeconds -= 1000 / scale;
        }

        // Rounding can reach 24:00. That case moves to the next day before the date is derived, so
        // 23:59:59.96 at precision 1 becomes 00:00:00.0 of the following date.
        if (secondsWhole >= 86400000) {
            wholeDays++;
            secondsWhole -= 86400000;
        }

        if (includeDate) {
            // Maps the day number onto 1 to 7. Serial 0 gives (-1 % 7) + 1 = 0, which the check
            // below turns into 7.
            weekday = (short) ((wholeDays - 1) % 7);
            weekday = (short) (weekday + 1);

            if (weekday <= 0) {
                weekday = (short) (7 - weekday);
            }

            int century = 19;
            int daysSinceEpoch;
            int cycle;

            daysSinceEpoch = wholeDays;

            // Day numbers after 36525 fall in century 20 or later: serial 36526 gives century 20.
            if (daysSinceEpoch > 36525) {
                century = 20 + (daysSinceEpoch - 36526) * 4 / 146097;
            }

            if (century > 19) {
                // Rebases the count to days within the found century; for serial 36526 the count
                // becomes 1.
                daysSinceEpoch -= 36525 + (century - 20) * 36524 + (century - 17) / 4;
            }

            cycle = daysSinceEpoch;

            // The century's first year counts as leap when the century is divisible by four and
            // also for 1900, matching the leap rule used elsewhere.
            boolean leap = (century % 4 == 0) || century == 19;

            cycle -= leap ? 1 : 0;
            // Removing that leap day lets spans of 1461 days give the year offset. Serial 367
            // gives cycle 366, (366 * 4) / 1461 = 1, and so year 1901.
            int fullCycles = (cycle * 4) / 1461;
            year = (short) (century * 100 + fullCycles);

            if (fullCycles > 0) {
                // Removes the days of the years before the found one: the first year's 365 plus
                // its leap day, then 365 a year plus one per four. For serial 367 this subtracts
                // 366 and leaves day 1 of 1901.
                int excess = (fullCycles - 1) * 365 + (fullCycles - 1) / 4;
                boolean isLeap = (century % 4 == 0) || (century == 19);

                excess += 365 + (isLeap ? 1 : 0);
                daysSinceEpoch -= excess;
            }

            month = 1;

            int previousCumulative = 0;

            boolean isLeapYear = (year & 3) == 0 && (year % 100 != 0 || year % 400 == 0 || year == 1900);

            // Finds the first month whose cumulative end reaches the day of the year, adding the
            // leap day from February's end on. Serial 60 is day 60 of 1900 and stops at February,
            // where 31 + 28 + 1 = 60, which gives 29 February.
            while (true) {
                int cumulative = DateFields.cumulativeDays[month];

                if (month >= 2 && isLeapYear) {
                    cumulative++;
                }

                if (daysSinceEpoch <= cumulative) {
                    break;
                }

                month++;
                previousCumulative = cumulative;
            }

            // The day is the count left after the previous month's end. Serial 36586 gives day 61
            // of 2000, which lands in March as day 61 - 60 = 1.
            day = (short) (daysSinceEpoch - previousCumulative);
            quarter = (short) (((month - 1) / 3) + 1);

            // A null locale selects the default branch, which copies the year and empties the era
            // names.
            int eraType = (locale == null) ? (short) 0 : locale.m_eDateTimeType;

            switch (eraType) {
                case 6: {
                    // Years before 1912 count backwards from 1912, and later years count from
                    // 1911: 1900 gives 12 and 2000 gives 89.
                    if (year < 1912) {
                        eraYear = (short) (1912 - year);
                        eraAbbrev = "\u6c11\u570b\u524d";
                        eraName = eraAbbrev;
                        eraFullName = "\u4e2d\u83ef\u6c11\u570b\u524d";
                        break;
                    }

                    eraYear = (short) (year - 1911);
                    eraAbbrev = "\u6c11\u570b";
                    eraName = eraAbbrev;
                    eraFullName = "\u4e2d\u83ef\u6c11\u570b";
                    break;
                }
                case 8: {
                    int eraIndex = 0;

                    // The search compares the whole serial, fraction included, against the
                    // descending start serials.
                    while (DateFields.eraStartSerials[eraIndex] > serial) {
                        eraIndex++;
                    }

                    // Year 1 of an era is its base year, so year 1990 in the first era gives 2.
                    eraYear = (short) (year - DateFields.eraBaseYears[eraIndex] + 1);
                    eraName = DateFields.eraShortNames[eraIndex];
                    eraAbbrev = DateFields.eraNames[eraIndex];
                    eraFullName = DateFields.eraFullNames[eraIndex];
                    break;
                }
                default: {
                    eraYear = year;
                    eraFullName = "";
                    eraName = "";
                    eraAbbrev = "";
                    break;
                }
            }
        }

        if (includeTime) {
            // Stores the rounded leftover in units of the precision, not always milliseconds.
            millisecond = (short) roundedSeconds;
            // Hours, minutes and seconds come from the whole-second milliseconds: 45,296,000 gives
            // 12:34:56.
            hour = (short) (secondsWhole / (60 * 60 * 1000));
            hour12 = (short) ((int) ((hour != 0) ? ((hour > 12) ? (hour - 12) : hour) : 12));
            minute = (short) (secondsWhole / (60 * 1000) % 60);
            second = (short) (secondsWhole / 1000 % 60);
        }

        return true;
    }

    /**
     * Sets serial and derives only the date fields, passing no locale so that eraYear equals year.
     */
    public boolean setSerialDate(double serial, int precision) {
        this.serial = serial;
        return computeDate(null, precision);
    }

    public boolean setSerialDateWithInfo(BasicLocaleInfo info, double serial, int precision) {
        this.serial = serial;
        return computeDate(info, precision);
    }

    /**
     * Derives date fields only; the time fields keep their values.
     */
    public boolean computeDate(BasicLocaleInfo locale, int precision) {
        return computeFields(locale, true, false, precision);
    }

    public boolean setSerialTime(double serial, int precision) {
        this.serial = serial;
        return computeTime(null, precision);
    }

    public boolean setSerialTimeWithInfo(BasicLocaleInfo info, double serial, int precision) {
        this.serial = serial;
        return computeTime(info, precision);
    }

    /**
     * Derives the date fields as well as the time fields, so the serial must pass both range
     * checks.
     */
    public boolean computeTime(BasicLocaleInfo locale, int precision) {
        return computeFields(locale, true, true, precision);
    }

    public boolean setSerialTimeOnly(double serial, int precision) {
        this.serial = serial;
        return computeTimeOnly(precision);
    }

    /**
     * Derives only the time fields, and the date fields keep their values.
     */
    public boolean computeTimeOnly(int precision) {
        return computeFields(null, false, true, precision);
    }

    /**
     * Values are narrowed to short without range checks; computeSerial validates them when isValid
     * runs.
     */
    public void setDate(int month, int day, int year) {
        this.month = (short) month;
        this.day = (short) day;
        this.year = (short) year;
    }

    public void setTime(int hour, int minute, int second, int millisecond) {
        this.hour = (short) hour;
        this.minute = (short) minute;
        this.second = (short) second;
        this.millisecond = (short) millisecond;
    }

    /**
     * Parses a date, a time or both from tokens starting at tokens.pos. On success it leaves the
     * fields set, tokens.pos at the end of the input, and a format id in element 0 of outFormatId
     * when that array is given. On failure it returns false and restores tokens.pos, though the
     * fields may already be overwritten.
     */
    public boolean parseFrom(
                              Group group, TokenCursor tokens, short[] outFormatId
    ) {
        ExtendedLocaleInfo ext = group.getExtendedLocaleInfo();
        WeightTableBase table = tokens.table;

        int startPos = tokens.pos;
        tokens.skipSpaces();

        // Input that is empty or only spaces fails without consuming anything.
        if (tokens.pos >= tokens.limit) {
            tokens.pos = startPos;
            return false;
        }

        int contentStart = tokens.pos;

        boolean parsedDate = false;
        boolean parsedTime = false;
        boolean parsedSeconds = false;
        boolean parsedAmPm = false;
        boolean isPm = false;

        short firstWeight = tokens.weights[tokens.pos];
        // Weights 48 to 57 are treated as digits, here and in the tokenizer below.
        boolean startsWithDigit = firstWeight <= 57 && firstWeight >= 48;

        // Fast path: numeric date and/or time in the locale's standard layout.
        if (startsWithDigit || ext.m_bLeftAMPM) {
            short firstValue;

            // A negative result from readShortNumber is treated as no number, which ends the quick
            // date attempt.
            if (startsWithDigit && (firstValue = tokens.readShortNumber()) >= 0) {
                CharCell dateSep = ext.m_ctDateSeparator;

                if (tokens.weights[tokens.pos] == dateSep.weight) {
                    tokens.pos++;
                    short secondValue;

                    if ((secondValue = tokens.readShortNumber()) >= 0) {
                        CharCell dateSep2 = ext.m_ctDateSeparator;

                        if (tokens.weights[tokens.pos] == dateSep2.weight) {
                            tokens.pos++;
                            short thirdValue;

                            if ((thirdValue = tokens.readShortNumber()) >= 0) {
                                // m_eDateOrder picks the field order: 0 gives month-day-year, 1
                                // gives day-month-year and 2 gives year-month-day.
                                switch (ext.m_eDateOrder) {
                                    case 0: {
                                        month = firstValue;
                                        day = secondValue;
                                        year = thirdValue;
                                        break;
                                    }
                                    case 1: {
                                        day = firstValue;
                                        month = secondValue;
                                        year = thirdValue;
                                        break;
                                    }
                                    case 2: {
                                        year = firstValue;
                                        month = secondValue;
                                        day = thirdValue;
                                        break;
                                    }
                                }

                                // Two-digit years pivot at 30: 30 to 99 become 1930 to 1999, and 0
                                // to 29 become 2000 to 2029. So 45 gives 1945 and 12 gives 2012.
                                if (year <= 99) {
                                    if (year >= 30) {
                                        year += 1900;
                                    } else {
                                        year += 2000;
                                    }
                                }

                                boolean validDate;

                                // day may exceed the month's length only for 29 February of a leap
                                // year, 1900 included; 30 February and 31 April fail.
                                if (year >= 1900 && year <= 9999 && month >= 1 && month <= 12 && day >= 1) {
                                    if (day > DateFields.daysPerMonth[month]) {
                                        validDate = day == 29 && (year & 3) == 0
                                            && (year % 100 != 0 || year % 400 == 0 || year == 1900);
                                    } else {
                                        validDate = true;
                                    }
                                } else {
                                    validDate = false;
                                }

                                parsedDate = validDate;
                            }
                        }
                    }
                }
            }

            // A date that fails is rolled back so the same text can still be read as a time.
            if (parsedDate) {
                tokens.skipSpaces();
            } else {
                tokens.pos = contentStart;
                day = 0;
                month = 0;
                year = 0;
            }

            // Locales that put the AM/PM marker before the time look for it here; the others check
            // after the time.
            if (ext.m_bLeftAMPM) {
                if (tokens.matchWeights(ext.m_stAM.weights)) {
                    tokens.skipSpaces();
                    parsedAmPm = true;
                } else if (tokens.matchWeights(ext.m_stPM.weights)) {
                    tokens.skipSpaces();
                    isPm = true;
                    parsedAmPm = true;
                }
            }

            // A time needs an hour of 0 to 23 and a minute of 0 to 59, joined by the locale's time
            // separator.
            if ((hour = tokens.readShortNumber()) >= 0) {
                boolean validTime;

                if (hour <= 23) {
                    CharCell timeSep = ext.m_ctTimeSeparator;

                    if (tokens.weights[tokens.pos] == timeSep.weight) {
                        tokens.pos++;
                        validTime = (minute = tokens.readShortNumber()) >= 0 && minute <= 59;
                    } else {
                        validTime = false;
                    }
                } else {
                    validTime = false;
                }

                parsedTime = validTime;

                if (validTime) {
                    second = 0;

                    CharCell timeSep = ext.m_ctTimeSeparator;

                    // Seconds are optional, but a separator followed by an invalid value fails the
                    // whole time.
                    if (tokens.weights[tokens.pos] == timeSep.weight) {
                        tokens.pos++;
                        parsedSeconds = (second = tokens.readShortNumber()) >= 0 && second <= 59;
                        parsedTime = parsedSeconds;
                    }

                    if (parsedTime) {
                        millisecond = 0;

                        tokens.skipSpaces();

                        if (!ext.m_bLeftAMPM) {
                            if (tokens.matchWeights(ext.m_stAM.weights)) {
                                tokens.skipSpaces();
                                parsedAmPm = true;
                            } else if (tokens.matchWeights(ext.m_stPM.weights)) {
                                tokens.skipSpaces();
                                isPm = true;
                                parsedAmPm = true;
                            }
                        }

                        // With AM or PM the hour must be 1 to 12. 12 AM becomes 0, 3 PM becomes 15
                        // and 12 PM stays 12, while hour12 keeps the hour as written.
                        if (parsedAmPm) {
                            parsedTime = hour >= 1 && hour <= 12;

                            if (isPm) {
                                hour12 = hour;

                                if (hour12 != 12) {
                                    hour += 12;
                                }
                            } else {
                                hour12 = hour;

                                if (hour12 == 12) {
                                    hour = 0;
                                }
                            }
                        } else {
                            // Without a marker, hour12 shows 0 as 12 and 15 as 3.
                            hour12 = hour == 0 ? (short) 12 : hour > 12 ? (short) (hour - 12) : hour;
                        }
                    }
                }

                // A number that does not complete a valid time also discards any date, which sends
                // the input on to the general parser.
                if (!parsedTime) {
                    parsedDate = false;
                }
            }

            if (!parsedTime) {
                millisecond = 0;
                second = 0;
                minute = 0;
                hour = 0;
            }

            // The quick path succeeds only when it used all of the input. outFormatId gets 22 for
            // date and time and 14 for a date alone. For a time alone it gets 18 or 19 with an
            // AM/PM marker and 20 or 21 without, taking the higher value when seconds were read.
            if ((parsedDate || parsedTime) && tokens.pos >= tokens.limit) {
                if (outFormatId != null) {
                    short val;
                    if (parsedDate) {
                        if (parsedTime) {
                            val = 22;
                        } else {
                            val = 14;
                        }

                        outFormatId[0] = val;
                    } else {
                        if (parsedAmPm) {
                            if (parsedSeconds) {
                                val = 19;
                            } else {
                                val = 18;
                            }

                            outFormatId[0] = val;
                        } else {
                            if (parsedSeconds) {
                                val = 21;
                            } else {
                                val = 20;
                            }

                            outFormatId[0] = val;
                        }
                    }
                }

                return true;
            }

            // Partial matches restart the tokenizer from the first non-space position.
            tokens.pos = contentStart;
        }

        // Split the input into typed tokens: slot 0 holds the type, slots 1 and 2 the values.
        tokenCount = 0;
        char tokenType = 0;

        while (tokens.pos < tokens.limit) {
            // Input that needs more than 32 tokens fails, since tokenBuffer holds only 32.
            if (tokenCount >= 32) {
                tokens.pos = startPos;
                return false;
            }

            short v = tokens.weights[tokens.pos];

            if (v <= 57 && v >= 48) {
                short number = tokens.readShortNumber();

                if (number < 0) {
                    tokens.pos = startPos;
                    return false;
                }

                tokenBuffer[tokenCount * 3 + 1] = (char) number;

                // A number right after an era name is the era year; after a time separator it may carry a fraction.
                if (tokenType == 768) {
                    tokenType = 260;
                } else if (tokenType == 2816 && tokens.pos + 1 < tokens.limit
                    && tokens.weights[tokens.pos] == ext.m_ctDecimalSeparator.weight) {
                    short next = tokens.weights[tokens.pos + 1];

                    // A fraction needs a digit right after the decimal separator; otherwise the
                    // number stays a plain number token.
                    if (next <= 57 && next >= 48) {
                        int fractionStart = ++tokens.pos;
                        short fraction = tokens.readShortNumber();

                        // One to three fraction digits are scaled to milliseconds: .5 gives 500,
                        // .25 gives 250 and .123 stays 123. A fourth digit fails the parse.
                        if (fraction < 0 || tokens.pos - fractionStart > 3) {
                            tokens.pos = startPos;
                            return false;
                        }

                        switch (tokens.pos - fractionStart) {
                            case 1: {
                                fraction *= 100;
                                break;
                            }
                            case 2: {
                                fraction *= 10;
                                break;
                            }
                        }

                        tokenBuffer[tokenCount * 3 + 2] = (char) fraction;
                        tokenType = 263;
                    } else {
                        tokenType = 256;
                    }
                } else {
                    tokenType = 256;
                }
            } else if (v != ext.m_ctDateSeparator.weight && v != 45 && v != 47) {
                if (v != ext.m_ctTimeSeparator.weight && v != 58) {
                    if (v == 44) {
                        tokenType = 2048;
                        tokens.pos++;
                    } else if (v != 46) {
                        short current = tokens.weights[tokens.pos];
                        // m_inputTokenIndexLatin1 gives the first candidate row for the current
                        // weight, and every weight of 256 or above shares slot 256. A negative
                        // entry means no row can start with that weight.
                        int matchedIndex = ext.m_inputTokenIndexLatin1[current < 256 ? current : (short) 256];
                        tokenIndex = 0;

                        // The post-decrement lets the pre-increment in the loop below start at
                        // exactly that row.
                        if (matchedIndex-- < 0) {
                            tokens.pos = startPos;
                            return false;
                        }

                        short result;

                        // Rows are tried in order until one matches completely; a 1 from
                        // matchTokenWeights means the text matches no row.
                        do {
                            if ((result = matchTokenWeights(ext, tokens, tokens.pos, ++matchedIndex)) == 1) {
                                tokens.pos = startPos;
                                return false;
                            }
                        } while (result != 0);

                        int firstLength = tokenIndex;
                        int candidate = matchedIndex;
                        short candidateResult;

                        // Later rows replace the first match only when tokenIndex then exceeds the
                        // length of the first match.
                        while ((candidateResult = matchTokenWeights(ext, tokens, tokens.pos, ++candidate)) != 1) {
                            if (candidateResult == 0 && tokenIndex > firstLength) {
                                matchedIndex = candidate;
                            }
                        }

                        // Advances past the matched text, then stores the row's value in slot 1
                        // and keeps its type.
                        tokens.pos += tokenIndex;
                        tokenBuffer[tokenCount * 3 + 1] = ext.m_inputTokenData[matchedIndex][2];
                        tokenType = ext.m_inputTokenData[matchedIndex][1];
                    } else {
                        tokenType = 2304;
                        tokens.pos++;
                    }
                } else {
                    tokenType = 2816;
                    tokens.pos++;
                }
            } else {
                tokenType = 1792;
                tokens.pos++;
            }

            // The type also stays in tokenType, so the next number can see what came before it.
            tokenBuffer[tokenCount++ * 3] = tokenType;

            tokens.skipSpaces();
        }

        // Match the token sequence against the locale's input formats.
        boolean hasTime = false;
        boolean hasDate = false;
        isPm = false;
        parsedAmPm = false;

        // Sets the defaults for the format-matching pass: day and month are 1. A value of -1 in
        // year, eraYear, hour or eraIndex means the input did not supply it.
        day = 1;
        month = 1;
        eraYear = -1;
        year = -1;
        short eraIndex = -1;
        hour = -1;
        millisecond = 0;
        second = 0;
        minute = 0;
        hour12 = 0;

        int formatIndex = 0;
        int tok = 0;

        // Each pass picks the format that matches at token tok, copies its values into the fields
        // and moves tok past the tokens it covered.
        while (true) {
            if (tok >= tokenCount) {
                boolean valid = true;

                if (hasDate) {
                    if (eraIndex >= 0) {
                        // An era year converts back through the era's base year: era year 2 of the
                        // first era gives 1990. The result must lie in 1900 to 9999.
                        year = (short) (eraYear + DateFields.eraBaseYears[eraIndex] - 1);
                        valid &= year >= 1900 && year <= 9999;
                    } else if (year <= 99) {
                        // With no year in the input, the current local year is taken from
                        // group.timestamp, which is overwritten.
                        if (year == -1) {
                            Date currentDate = group.timestamp;
                            currentDate.setTime(System.currentTimeMillis());
                            year = (short) (currentDate.getYear() + 1900);
                        } else if (year >= 30) {
                            year += 1900;
                        } else {
                            year += 2000;
                        }
                    }
                } else {
                    // Without a date format the date fields are zeroed, which is the form isValid
                    // treats as a time only.
                    year = 0;
                    day = 0;
                    month = 0;
                }

                if (valid && hasTime) {
                    if (parsedAmPm) {
                        // The same AM/PM rule as the quick path: the hour must be 1 to 12, 12 AM
                        // becomes 0 and PM adds 12 except to 12.
                        valid &= hour >= 1 && hour <= 12;

                        if (valid) {
                            hour12 = hour;

                            if (isPm) {
                                if (hour != 12) {
                                    hour += 12;
                                }
                            } else if (hour == 12) {
                                hour = 0;
                            }
                        }
                    } else {
                        // Without AM/PM, a date plus a time needs an hour. hour12 is hour modulo
                        // 12 with 0 shown as 12, so 0 gives 12 and 15 gives 3.
                        if (hasDate) {
                            valid &= hour >= 0;
                        }

                        if ((hour12 = (short) (hour % 12)) == 0) {
                            hour12 = 12;
                        }
                    }

                    // When a time format supplied no hour, hour and hour12 stay at 0.
                    if (hour < 0) {
                        hour = 0;
                        hour12 = 0;
                    } else {
                        valid &= minute <= 59;
                    }
                } else {
                    millisecond = 0;
                    second = 0;
                    minute = 0;
                    hour = 0;
                    hour12 = 0;
                }

                if (valid) {
                    if (outFormatId != null) {
                        if (hasDate && hasTime) {
                            outFormatId[0] = 22;
                        } else {
                            // For a single format, the id is the last matched format's id with the
                            // date flag bit cleared.
                            outFormatId[0] = (short) (ext.m_inputFormats[formatIndex][1] & 0x7fff);
                        }
                    }

                    // The final day check indexes daysPerMonth by month. Day 29 passes in a leap
                    // year, 1900 included, or when year is below zero.
                    if (day <= DateFields.daysPerMonth[month]) {
                        return true;
                    }

                    if (day == 29) {
                        if (year < 0) {
                            return true;
                        }

                        if ((year & 3) == 0 && (year % 100 != 0 || year % 400 == 0 || year == 1900)) {
                            return true;
                        }
                    }
                }

                // Every failure restores tokens.pos to where the call started.
                tokens.pos = startPos;
                return false;
            }

            // Any tokens left after both a date and a time were matched end the parse as a
            // failure.
            if (hasDate && hasTime) {
                tokens.pos = startPos;
                return false;
            }

            // tokenIndex is reset so that matchFormat counts tokens from tok.
            tokenIndex = 0;
            formatIndex = -1;
            short result;

            do {
                formatIndex++;

                if ((result = matchFormat(ext, tok, formatIndex)) == 1) {
                    tokens.pos = startPos;
                    return false;
                }
            } while (result != 0);

            // As in the tokenizer, later formats replace the first only when tokenIndex then
            // exceeds the first match's length.
            int firstLength = tokenIndex;
            int candidate = formatIndex;
            short candidateResult;

            while ((candidateResult = matchFormat(ext, tok, ++candidate)) != 1) {
                if (candidateResult == 0 && tokenIndex > firstLength) {
                    formatIndex = candidate;
                }
            }

            char[] fmt = ext.m_inputFormats[formatIndex];
            int scanPos = tokenIndex;

            // Copies values over the matched tokens from last to first. The format's type at each
            // position decides which field gets slot 1, plus slot 2 for the millisecond fraction;
            // types not listed are skipped.
            while (scanPos-- > 0) {
                int slot = (scanPos + tok) * 3;

                switch (fmt[scanPos + 2]) {
                    case 257:
                        day = (short) tokenBuffer[slot + 1];
                        break;
                    case 258:
                    case 512:
                        month = (short) tokenBuffer[slot + 1];
                        break;
                    case 259:
                        year = (short) tokenBuffer[slot + 1];
                        break;
                    case 260:
                        eraYear = (short) tokenBuffer[slot + 1];
                        break;
                    case 261:
                        hour = (short) tokenBuffer[slot + 1];
                        break;
                    case 262:
                        minute = (short) tokenBuffer[slot + 1];
                        break;
                    case 263:
                        second = (short) tokenBuffer[slot + 1];
                        millisecond = (short) tokenBuffer[slot + 2];
                        break;
                    case 768:
                        eraIndex = (short) tokenBuffer[slot + 1];
                        break;
                    case 2560:
                        parsedAmPm = true;
                        // Slot 1 of an AM/PM token is nonzero for PM.
                        isPm = tokenBuffer[slot + 1] != 0;
                        break;
                    default:
                        break;
                }
            }

            // The high bit of the format id marks a date format.
            if ((fmt[1] & 0x8000) != 0) {
                hasDate = true;
            } else {
                hasTime = true;
            }

            // Moves on to the first token that this format did not cover.
            tok += tokenIndex;
        }
    }

    /**
     * Turns the time fields into a fraction of a day: 12:00:00.000 gives 0.5 and 06:00 gives 0.25.
     * Any negative field fails.
     */
    public boolean setSerialFromTime(boolean isTimeOnly) {
        if (hour < 0 || minute < 0 || second < 0 || millisecond < 0) {
            return false;
        }

        double v = (((hour * 60.0 + minute) * 60.0 + second) * 1000.0 + millisecond) / 8.64E7;

        // For a date the fraction is added to serial; for a time only it replaces serial.
        if (!isTimeOnly) {
            v = v + serial;
        }

        // The result must stay in the range isSerialValid accepts; otherwise serial is left
        // unchanged.
        if (v < 0.0 || v >= 2958466.0) {
            return false;
        }

        serial = v;
        return true;
    }
}
