/*
 * Keeps a set of cell formatting properties (font, alignment, fill pattern, border line and value
 * format), each named by a short property id, and tracks three bits per property in long masks:
 * used, defined and changed. Each setter checks its value, calls updateChanged to maintain the
 * changed bit, stores the value and marks it defined. The apply and copy methods instead merge a
 * second source: a property present on both sides stays defined only when the values agree, so one
 * format can describe several sources at once. The load, read and write methods move values
 * between these fields and the FontSpec, AlignmentSpec, CellValue and CellCursor carriers, and
 * palette lookups convert between RGB colors and color indexes. Subclasses supply the Group, which
 * gives locking and locale data for parsing and printing value formats, and the Palette.
 */
package com.seldelor.util;

import com.f1j.paint.AlignmentSpec;
import com.f1j.paint.CellCursor;
import com.f1j.paint.CellValue;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Palette;
import com.f1j.paint.TextRuns;

public abstract class CellFormat extends Obj implements Format {

    // property id held by each bit position of the masks
    private static short [] bitIndex = new short [] {
        0,
        1,
        2,
        3,
        4,
        5,
        6,
        7,
        8,
        19,
        13,
        18,
        38,
        14,
        15,
        37,
        34,
        35,
        36,
        16,
        17,
        9,
        10,
        11,
        12,
        39
    };

    /**
     * Each bit sits at the position bitNumber gives. The mutators keep defined within used:
     * setDefinedBit(true) also sets the used bit, and clearing a used bit clears its defined and
     * changed bits. A used but undefined property arises, for example, when two merged sources
     * disagree.
     */
    private long definedMask, usedMask, changedMask;
    private boolean undefinedAllowed;

    /**
     * Font size in twentieths of a point, as getFontSizeInPoints and setFontSizeInPoints convert
     * with the factor 20.
     */
    private int fontSize;
    private String fontName;
    private boolean fontBold, fontItalic, fontOutline, fontShadow, fontStrikeout, fontUnderline;
    /**
     * Each color holds both an RGB value and a palette index, and its IsRgb flag records which
     * form was set last. propertyEquals, assignProperty and values2Indexes read the flag to pick
     * the side that counts.
     */
    private int fontColor;
    private boolean fontColorIsRgb;
    private int fontColorIndex;
    private int rotation;


    private boolean lineAuto;
    private int lineColor;
    private boolean lineColorIsRgb;
    private int lineColorIndex;
    private short lineStyle;
    private int lineWeight;
    private boolean patternAuto;
    private short pattern;
    private int patternBG;
    private boolean patternBGIsRgb;
    private int patternBGIndex;
    private int patternFG;
    private boolean patternFGIsRgb;
    private int patternFGIndex;
    /**
     * Kept in step with pattern 89: setPatternURL sets the pattern to 89, and setPattern with any
     * other value drops property 18 from the used mask.
     */
    private String patternURL;
    private short horizontalAlignment, verticalAlignment, orientation;
    private boolean wordWrap;
    private short readingOrder;
    /**
     * Backs both property 16 and property 17, whose mask bits are updated together by
     * setValueFormat.
     */
    private ValueFormat valueFormat;
    /**
     * Only stored and returned; no mask bit tracks it.
     */
    private NumberValue valueFormatSample;

    /**
     * Compared by identity against the requester handle in canReuse and canReuseProperty.
     */
    private Object owner;

    /**
     * Merges every property listed in bitIndex from source, one at a time, through copyProperty.
     * Properties the source does not use are left untouched, so calling this for several sources
     * in turn builds the format they share.
     */
    public void copyFrom(CellFormat source) {
        for (int i = 0, count = propertyCount(); i < count; i++) {
            copyProperty(source, propertyAt(i));
        }
    }

    /**
     * When both sides use the property, it stays defined only if both are defined and
     * propertyEquals agrees. When only the source uses it, the property becomes used and takes the
     * source's value if the source has one. Example: this has bold true defined and source has
     * bold false defined, so bit 2 stays used but loses its defined bit.
     */
    private void copyProperty(CellFormat source, short property) {
        if (source.isPropertyUsed(property)) {
            if (isPropertyUsed(property)) {
                setDefinedBit(property, isDefined(property) && source.isDefined(property) && propertyEquals(source, property));
            }
            else {
                // Marking the property used before assignProperty matters: the setter's
                // updateChanged then sees a used, undefined property and sets the changed bit, so
                // a copied value counts as a change.
                setUsedBit(property, true);
                if (source.isDefined(property)) {
                    assignProperty(source, property);
                }
            }
        }
    }

    /**
     * Merges five alignment values the same way copyProperty does. A used property stays defined
     * only when its stored value matches, and an unused one is set through its validating setter.
     * The order is horizontal, vertical, orientation, word wrap, reading order. The first setter
     * to throw ends the sequence, the exception is swallowed, and the properties after it keep
     * their previous state.
     */
    public void setAlignments(short horizontalAlignment, short verticalAlignment, short orientation, boolean wordWrap, short readingOrder) {
        try {
            if (isPropertyUsed((short) 9)) {
                // Once cleared, the defined bit is never set back here. If horizontal alignment
                // was defined as 2 and 3 arrives, the bit stays used but undefined, even if a
                // later call passes 2 again.
                setDefinedBit((short) 9, isDefined((short) 9) && (this.horizontalAlignment == horizontalAlignment));
            }
            else {
                setHorizontalAlignment(horizontalAlignment);
            }
            if (isPropertyUsed((short) 10)) {
                setDefinedBit((short) 10, isDefined((short) 10) && (this.verticalAlignment == verticalAlignment));
            }
            else {
                setVerticalAlignment(verticalAlignment);
            }
            if (isPropertyUsed((short) 12)) {
                setDefinedBit((short) 12, isDefined((short) 12) && (this.orientation == orientation));
            }
            else {
                setOrientation(orientation);
            }
            if (isPropertyUsed((short) 11)) {
                setDefinedBit((short) 11, isDefined((short) 11) && (this.wordWrap == wordWrap));
            }
            else {
                setWordWrap(wordWrap);
            }
            if (isPropertyUsed((short) 39)) {
                setDefinedBit((short) 39, isDefined((short) 39) && (this.readingOrder == readingOrder));
            }
            else {
                setReadingOrder(readingOrder);
            }
        }
        catch (Throwable _x) {
        }
    }

    /**
     * Merges the ten font properties of a FontSpec with the same field pairings that loadFont
     * reads and writeFontTo writes. superscript feeds the underline flag, shadow feeds strikeout,
     * underline feeds outline, strikeout feeds shadow, and level feeds the color index. Any
     * exception ends the sequence silently.
     */
    public void applyFont(FontSpec font) {
        try {
            if (isPropertyUsed((short) 0)) {
                // A null incoming face name never matches, so a used name becomes undefined. On an
                // unused name, setFontName(null) clears only the defined bit, so the name stays
                // unused.
                setDefinedBit((short) 0, isDefined((short) 0) && ((font.faceName != null) && this.fontName.equals(font.faceName)));
            }
            else {
                setFontName(font.faceName);
            }
            if (isPropertyUsed((short) 1)) {
                setDefinedBit((short) 1, isDefined((short) 1) && (this.fontSize == font.size));
            }
            else {
                // setFontSize throws for a negative size, and the catch below then skips every
                // later font property.
                setFontSize(font.size);
            }
            if (isPropertyUsed((short) 6)) {
                setDefinedBit((short) 6, isDefined((short) 6) && (this.fontColorIndex == font.level));
            }
            else {
                setFontColorIndex(font.level);
            }
            if (isPropertyUsed((short) 2)) {
                setDefinedBit((short) 2, isDefined((short) 2) && (this.fontBold == font.bold));
            }
            else {
                setFontBold(font.bold);
            }
            if (isPropertyUsed((short) 3)) {
                setDefinedBit((short) 3, isDefined((short) 3) && (this.fontItalic == font.italic));
            }
            else {
                setFontItalic(font.italic);
            }
            if (isPropertyUsed((short) 4)) {
                setDefinedBit((short) 4, isDefined((short) 4) && (this.fontUnderline == font.superscript));
            }
            else {
                setFontUnderline(font.superscript);
            }
            if (isPropertyUsed((short) 5)) {
                setDefinedBit((short) 5, isDefined((short) 5) && (this.fontStrikeout == font.shadow));
            }
            else {
                setFontStrikeout(font.shadow);
            }
            if (isPropertyUsed((short) 7)) {
                setDefinedBit((short) 7, isDefined((short) 7) && (this.fontOutline == font.underline));
            }
            else {
                setFontOutline(font.underline);
            }
            if (isPropertyUsed((short) 8)) {
                setDefinedBit((short) 8, isDefined((short) 8) && (this.fontShadow == font.strikeout));
            }
            else {
                setFontShadow(font.strikeout);
            }
            if (isPropertyUsed((short) 19)) {
                setDefinedBit((short) 19, isDefined((short) 19) && (this.rotation == font.rotation));
            }
            else {
                setRotation(font.rotation);
            }
        }
        catch (Throwable _x) {
        }
    }

    /**
     * Merges each text run's font in order and uses the separate font only when there are no runs.
     * Because every run goes through the merging applyFont, a property used before the call stays
     * defined only if the runs agree with its value.
     */
    public void applyFont(FontSpec font, TextRuns runs) {
        if ((runs != null) && (runs.count() >= 1)) {
            for (int i = 0; i < runs.count(); i++) {
                applyFont(runs.fontAt(i));
            }
        }
        else if (font != null) {
            applyFont(font);
        }
    }

    /**
     * Merges the pattern and its two colors as palette indexes. An unused color is set through the
     * index setter, which switches that color to index form.
     */
    public void applyPattern(short pattern, int foreColor, int backColor) {
        if (isPropertyUsed((short) 13)) {
            setDefinedBit((short) 13, isDefined((short) 13) && (this.pattern == pattern));
        }
        else {
            // setPattern drops the URL property from the used mask for any pattern other than 89.
            setPattern(pattern);
        }
        if (isPropertyUsed((short) 14)) {
            setDefinedBit((short) 14, isDefined((short) 14) && (this.patternFGIndex == foreColor));
        }
        else {
            setPatternFGIndex(foreColor);
        }
        if (isPropertyUsed((short) 15)) {
            setDefinedBit((short) 15, isDefined((short) 15) && (this.patternBGIndex == backColor));
        }
        else {
            setPatternBGIndex(backColor);
        }
    }

    /**
     * The comparison is by reference only, while propertyEquals also accepts formats whose compare
     * returns 0. The setter on the other branch updates the bits of both 16 and 17.
     */
    public void applyValueFormat(ValueFormat fmt) {
        if (isPropertyUsed((short) 16)) {
            setDefinedBit((short) 16, isDefined((short) 16) && (this.valueFormat == fmt));
        }
        else {
            setValueFormat(fmt);
        }
    }

    /**
     * Delegates to the subclass palette. values2Indexes passes mode 1 for the pattern foreground
     * and 0 for the other colors.
     */
    public int indexOfColor(int rgb, int mode) {
        return getPalette().indexOf(rgb, mode);
    }

    /**
     * Compares one property of this format with the same property of source. Strings compare false
     * when either side is null, so two null font names are not equal. Colors match only when both
     * sides are in the same form and the value in that form is equal. Unknown ids return false,
     * and so does property 17, which has no case.
     */
    protected boolean propertyEquals(CellFormat source, short property) {
        switch (property) {
            case 0: {
                return (this.fontName == null) || (source.fontName == null) ? false : this.fontName.equals(source.fontName);
            }
            case 1: {
                return this.fontSize == source.fontSize;
            }
            case 6: {
                if (this.fontColorIsRgb != source.fontColorIsRgb) {
                    return false;
                }
                return this.fontColorIsRgb ? (this.fontColor == source.fontColor) : (this.fontColorIndex == source.fontColorIndex);
            }
            case 19: {
                return this.rotation == source.rotation;
            }
            case 18: {
                return (this.patternURL == null) || (source.patternURL == null) ? false : this.patternURL.equals(source.patternURL);
            }
            case 2: {
                return this.fontBold == source.fontBold;
            }
            case 3: {
                return this.fontItalic == source.fontItalic;
            }
            case 4: {
                return this.fontUnderline == source.fontUnderline;
            }
            case 5: {
                return this.fontStrikeout == source.fontStrikeout;
            }
            case 7: {
                return this.fontOutline == source.fontOutline;
            }
            case 8: {
                return this.fontShadow == source.fontShadow;
            }
            case 9: {
                return this.horizontalAlignment == source.horizontalAlignment;
            }
            case 10: {
                return this.verticalAlignment == source.verticalAlignment;
            }
            case 12: {
                return this.orientation == source.orientation;
            }
            case 11: {
                return this.wordWrap == source.wordWrap;
            }
            case 39: {
                return this.readingOrder == source.readingOrder;
            }
            case 13: {
                return this.pattern == source.pattern;
            }
            case 14: {
                if (this.patternFGIsRgb != source.patternFGIsRgb) {
                    return false;
                }
                return this.patternFGIsRgb ? (this.patternFG == source.patternFG) : (this.patternFGIndex == source.patternFGIndex);
            }
            case 15: {
                if (this.patternBGIsRgb != source.patternBGIsRgb) {
                    return false;
                }
                return this.patternBGIsRgb ? (this.patternBG == source.patternBG) : (this.patternBGIndex == source.patternBGIndex);
            }
            case 34: {
                return this.lineStyle == source.lineStyle;
            }
            case 35: {
                if (this.lineColorIsRgb != source.lineColorIsRgb) {
                    return false;
                }
                return this.lineColorIsRgb ? (this.lineColor == source.lineColor) : (this.lineColorIndex == source.lineColorIndex);
            }
            case 36: {
                return this.lineWeight == source.lineWeight;
            }
            case 37: {
                return this.lineAuto == source.lineAuto;
            }
            case 38: {
                return this.patternAuto == source.patternAuto;
            }
            case 16: {
                // Reference equality short-cuts the call; otherwise compare decides, with 0
                // meaning equal.
                return (this.valueFormat == source.valueFormat) || (this.valueFormat.compare(source.valueFormat) == 0);
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Writes each defined pattern property into the CellValue: the pattern goes to kind, the
     * foreground index to row, the background index to col, the auto flag to flagged and the URL
     * to text. readPattern reads the same slots. Only index fields are written, so a color set as
     * RGB reaches the CellValue only after values2Indexes has converted it.
     */
    public void writePatternTo(CellValue value) {
        if (hasPatternUsed()) {
            if (isDefined((short) 13)) {
                value.setKind(this.pattern);
            }
            if (isDefined((short) 14)) {
                value.setRow(this.patternFGIndex);
            }
            if (isDefined((short) 15)) {
                value.setCol(this.patternBGIndex);
            }
            if (isDefined((short) 38)) {
                value.setFlagged(this.patternAuto);
            }
            if (isDefined((short) 18)) {
                value.setText(this.patternURL);
            }
        }
    }

    public void writeFontTo(FontSpec font) {
        writeFontTo(font, false);
    }

    /**
     * With onlyChanged false, every defined font property is copied. With true, a property must
     * also be changed, and nothing is written when no font property has changed. Undefined
     * properties leave the FontSpec field as it was, so the caller's earlier contents act as
     * defaults.
     */
    protected void writeFontTo(FontSpec font, boolean onlyChanged) {
        if (hasFontUsed()) {
            if ((!onlyChanged || hasFontChanged())) {
                if (isDefined((short) 0) && (!onlyChanged || isChanged((short) 0))) {
                    font.faceName = this.fontName;
                }
                if (isDefined((short) 1) && (!onlyChanged || isChanged((short) 1))) {
                    font.size = this.fontSize;
                }
                if (isDefined((short) 6) && (!onlyChanged || isChanged((short) 6))) {
                    // Only the color index reaches level, so an RGB-set font color appears here
                    // after values2Indexes has run.
                    font.level = this.fontColorIndex;
                }
                if (isDefined((short) 2) && (!onlyChanged || isChanged((short) 2))) {
                    font.bold = this.fontBold;
                }
                if (isDefined((short) 3) && (!onlyChanged || isChanged((short) 3))) {
                    font.italic = this.fontItalic;
                }
                if (isDefined((short) 4) && (!onlyChanged || isChanged((short) 4))) {
                    font.superscript = this.fontUnderline;
                }
                if (isDefined((short) 5) && (!onlyChanged || isChanged((short) 5))) {
                    font.shadow = this.fontStrikeout;
                }
                if (isDefined((short) 7) && (!onlyChanged || isChanged((short) 7))) {
                    font.underline = this.fontOutline;
                }
                if (isDefined((short) 8) && (!onlyChanged || isChanged((short) 8))) {
                    font.strikeout = this.fontShadow;
                }
                if (isDefined((short) 19) && (!onlyChanged || isChanged((short) 19))) {
                    font.rotation = this.rotation;
                }
            }
        }
    }

    public int getRotation() {
        return this.rotation;
    }

    public int getFontColor() {
        return this.fontColor;
    }

    public int getFontColorIndex() {
        return this.fontColorIndex;
    }

    public String getFontName() {
        return this.fontName;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    /**
     * Example: a stored size of 210 gives 10.5 points.
     */
    public double getFontSizeInPoints() {
        return (double)this.fontSize / 20.0;
    }

    public abstract Group getGroup();

    public short getHorizontalAlignment() {
        return this.horizontalAlignment;
    }

    public int getLineColor() {
        return this.lineColor;
    }

    public int getLineColorIndex() {
        return this.lineColorIndex;
    }

    public short getLineStyle() {
        return this.lineStyle;
    }

    public int getLineWeight() {
        return this.lineWeight;
    }

    /**
     * Returns 0 for an unknown id, and callers treat any mask below 1 as invalid. The largest bit
     * number bitNumber gives here is 25, so a valid mask is always positive.
     */
    private long maskOf(short property) {
        int bitNumber = bitNumber(property);
        return bitNumber  == -1 ? 0 : 1L << bitNumber;
    }

    /**
     * 26 entries; copyFrom pairs this count with propertyAt to walk every property.
     */
    protected int propertyCount() {
        return bitIndex.length;
    }

    public short getOrientation() {
        return this.orientation;
    }

    public abstract Palette getPalette();

    public short getPattern() {
        return this.pattern;
    }

    public int getPatternBG() {
        return this.patternBG;
    }

    public int getPatternBGIndex() {
        return this.patternBGIndex;
    }

    public int getPatternFG() {
        return this.patternFG;
    }

    public int getPatternFGIndex() {
        return this.patternFGIndex;
    }

    public String getPatternURL() {
        return this.patternURL;
    }

    /**
     * Packs the line properties into the cursor: style into mode, color index into row, weight
     * into col and the auto flag into flagged. readLine reads them back from the same slots.
     */
    public void writeLineTo(CellCursor cursor) {
        if (hasLineUsed()) {
            if (isDefined((short) 34)) {
                cursor.setMode(this.lineStyle);
            }
            if (isDefined((short) 35)) {
                cursor.setRow(this.lineColorIndex);
            }
            if (isDefined((short) 36)) {
                cursor.setCol(this.lineWeight);
            }
            if (isDefined((short) 37)) {
                cursor.setFlagged(this.lineAuto);
            }
        }
    }

    // bit position of a property in the masks, -1 for an unknown property
    protected int bitNumber(short property) {
        // Properties 16 and 17 get separate bits, 19 and 20, but share the valueFormat field. Ids
        // not listed, such as 20 through 33, return -1 and have no bit.
        switch (property) {
            case 0: { // font name
                return 0;
            }
            case 1: { // font size
                return 1;
            }
            case 2: { // bold
                return 2;
            }
            case 3: { // italic
                return 3;
            }
            case 4: { // underline
                return 4;
            }
            case 5: { // strikeout
                return 5;
            }
            case 6: { // font color
                return 6;
            }
            case 7: { // outline
                return 7;
            }
            case 8: { // shadow
                return 8;
            }
            case 19: { // rotation
                return 9;
            }
            case 13: { // pattern
                return 10;
            }
            case 14: { // pattern foreground
                return 13;
            }
            case 15: { // pattern background
                return 14;
            }
            case 16: { // value format
                return 19;
            }
            case 17: { // value format
                return 20;
            }
            case 18: { // pattern URL
                return 11;
            }
            case 9: { // horizontal alignment
                return 21;
            }
            case 10: { // vertical alignment
                return 22;
            }
            case 11: { // word wrap
                return 23;
            }
            case 12: { // orientation
                return 24;
            }
            case 38: { // pattern auto
                return 12;
            }
            case 37: { // line auto
                return 15;
            }
            case 34: { // line style
                return 16;
            }
            case 35: { // line color
                return 17;
            }
            case 36: { // line weight
                return 18;
            }
            case 39: { // reading order
                return 25;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * There is no bounds check: index must lie in 0 to propertyCount() - 1, or the array access
     * throws.
     */
    protected short propertyAt(int index) {
        return bitIndex[index];
    }

    public short getReadingOrder() {
        return this.readingOrder;
    }

    /**
     * Does nothing when no alignment property is used or when the target is null. Each defined
     * property is then written on its own.
     */
    public void writeAlignmentTo(AlignmentSpec alignment) {
        if ((hasAlignment() && (alignment != null))) {
            if (isDefined((short) 12)) {
                // orientation 91 (top to bottom) stands for stacked text
                if (this.orientation == 91) {
                    alignment.setStacked(true);
                }
                else {
                    alignment.setStacked(false);
                    // Any other orientation, which isValidOrientation limits to -90 through 90, is
                    // passed as a rotation with stacking switched off.
                    alignment.setRotation(this.orientation);
                }
            }
            if (isDefined((short) 9)) {
                alignment.setHorizontal(this.horizontalAlignment);
            }
            if (isDefined((short) 10)) {
                alignment.setVertical(this.verticalAlignment);
            }
            if (isDefined((short) 11)) {
                alignment.setWrap(this.wordWrap);
            }
            if (isDefined((short) 39)) {
                alignment.setReadingOrder(this.readingOrder);
            }
        }
    }

    /**
     * Prints the value format with the locale info the factory returns for these two fixed
     * arguments, while the group is locked. The unlock sits in finally, so it runs even if
     * formatting throws. getValueFormatLocal differs only in using the group's own locale info.
     */
    public String getValueFormat() {
        Group group = getGroup();
        group.getLock();
        try {
            final BasicLocaleInfo bli = Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912);
            final String val = this.formatValue(bli);
            return val;
        }
        finally {
            group.unlock();
        }
    }

    /**
     * Renders valueFormat into a fresh TextBuffer. valueFormat must be set, because format is
     * called on it without a null check.
     */
    public String formatValue(BasicLocaleInfo localeInfo) {
        TextBuffer value;
        ValueFormat format;
        value = new TextBuffer();
        format = this.valueFormat;
        format.format(this.getGroup(), localeInfo, value);
        return value.toString();
    }

    public String getValueFormatLocal() {
        Group g = getGroup();
        g.getLock();
        try {
            String valueFormatLocal = formatValue(g.getBasicLocaleInfo());
            return valueFormatLocal;
        }
        finally {
            g.unlock();
        }
    }

    public ValueFormat getValueFormatObject() {
        return this.valueFormat;
    }

    public NumberValue getValueFormatSampleValue() {
        return this.valueFormatSample;
    }

    public short getValueFormatType() {
        return this.valueFormat.getType();
    }

    public short getVerticalAlignment() {
        return this.verticalAlignment;
    }

    public int colorOfIndex(int colorIndex) {
        return getPalette().colorOf(colorIndex);
    }

    /**
     * Recomputes all four RGB fields from their palette indexes, whether or not each color was
     * last set as RGB. The IsRgb flags and the masks are left as they are, so nothing is marked
     * changed.
     */
    public void indexes2Values() {
        this.fontColor = colorOfIndex(this.fontColorIndex);
        this.patternFG = colorOfIndex(this.patternFGIndex);
        this.patternBG = colorOfIndex(this.patternBGIndex);
        this.lineColor = colorOfIndex(this.lineColorIndex);
    }

    /**
     * Clears every bit of all three masks. Field values stay in place but no longer count as used
     * or defined.
     */
    public void init() {
        setAllUsed(false);
        setAllChanged(false);
        setAllDefined(false);
    }

    public boolean hasAlignment() {
        return isPropertyUsed((short) 9) ||
                isPropertyUsed((short) 10) ||
                isPropertyUsed((short) 12) ||
                isPropertyUsed((short) 11) ||
                isPropertyUsed((short) 39);
    }

    public boolean isAnythingChanged() {
        return changedMask == 0 ? false : true;
    }

    /**
     * True only when some property is used and some is defined, and the requester is a different
     * object from owner or some property has changed. Example: owner A asking with handle A while
     * changedMask is 0 gets false; handle B gets true.
     */
    public boolean canReuse(Object requesterHandle) {
        return anyUsed() && anyDefined() && ((requesterHandle != owner) || isAnythingChanged());
    }

    public boolean anyDefined() {
        return definedMask == 0 ? false : true;
    }

    public boolean anyUsed() {
        return usedMask == 0 ? false : true;
    }

    public boolean hasPatternChanged() {
        return isChanged((short) 13) ||
                isChanged((short) 18) ||
                isChanged((short) 38) ||
                isChanged((short) 14) ||
                isChanged((short) 15);
    }

    public boolean hasPatternUsed() {
        return isPropertyUsed((short) 13) ||
                isPropertyUsed((short) 18) ||
                isPropertyUsed((short) 38) ||
                isPropertyUsed((short) 14) ||
                isPropertyUsed((short) 15);
    }

    /**
     * Unknown ids answer false here, while isChangedChecked throws F1Exception code 2 for them.
     */
    public boolean isChanged(short property) {
        long mask = maskOf(property);
        return (mask < 1) ? false : (changedMask & mask) == 0 ? false : true;
    }

    public boolean isChangedChecked(short property) throws F1Exception {
        long mask = maskOf(property);
        if (mask < 1) {
            throw new F1Exception((short) 2);
        }
        return (changedMask & mask) == 0 ? false : true;
    }

    /**
     * Per-property form of canReuse: the property must be used and defined, and the requester must
     * differ from owner or that property must be changed.
     */
    public boolean canReuseProperty(short property, Object requesterHandle) {
        return isPropertyUsed(property) && isDefined(property) && ((requesterHandle != owner) || isChanged(property));
    }

    public boolean isDefined(short property) {
        long mask = maskOf(property);
        return mask < 1 ? false : (definedMask & mask) == 0 ? false : true;
    }

    public boolean isDefinedChecked(short property) throws F1Exception {
        long mask = maskOf(property);
        if (mask < 1) {
            throw new F1Exception((short) 2);
        }
        return (definedMask & mask) == 0 ? false : true;
    }

    public boolean isFontBold() {
        return this.fontBold;
    }

    public boolean hasFontChanged() {
        return isChanged((short) 0) ||
                isChanged((short) 1) ||
                isChanged((short) 2) ||
                isChanged((short) 3) ||
                isChanged((short) 4) ||
                isChanged((short) 5) ||
                isChanged((short) 6) ||
                isChanged((short) 7) ||
                isChanged((short) 8) ||
                isChanged((short) 19);
    }

    /**
     * True when at least one font property is used and each used font property is also defined.
     */
    public boolean isFontConsistent() {
        return hasFontUsed() &&
                (!isPropertyUsed((short) 0) || isDefined((short) 0)) &&
                (!isPropertyUsed((short) 1) || isDefined((short) 1)) &&
                (!isPropertyUsed((short) 2) || isDefined((short) 2)) &&
                (!isPropertyUsed((short) 3) || isDefined((short) 3)) &&
                (!isPropertyUsed((short) 4) || isDefined((short) 4)) &&
                (!isPropertyUsed((short) 5) || isDefined((short) 5)) &&
                (!isPropertyUsed((short) 6) || isDefined((short) 6)) &&
                (!isPropertyUsed((short) 7) || isDefined((short) 7)) &&
                (!isPropertyUsed((short) 8) || isDefined((short) 8)) &&
                (!isPropertyUsed((short) 19) || isDefined((short) 19));
    }

    public boolean isFontItalic() {
        return this.fontItalic;
    }

    public boolean isFontOutline() {
        return this.fontOutline;
    }

    public boolean isFontShadow() {
        return this.fontShadow;
    }

    public boolean isFontStrikeout() {
        return this.fontStrikeout;
    }

    public boolean isFontUnderline() {
        return this.fontUnderline;
    }

    public boolean hasFontUsed() {
        return isPropertyUsed((short) 0) ||
                isPropertyUsed((short) 1) ||
                isPropertyUsed((short) 2) ||
                isPropertyUsed((short) 3) ||
                isPropertyUsed((short) 4) ||
                isPropertyUsed((short) 5) ||
                isPropertyUsed((short) 6) ||
                isPropertyUsed((short) 7) ||
                isPropertyUsed((short) 8) ||
                isPropertyUsed((short) 19);
    }

    public boolean isLineAuto() {
        return this.lineAuto;
    }

    public boolean isPatternAuto() {
        return this.patternAuto;
    }

    public boolean hasLineChanged() {
        return isChanged((short) 37) ||
                isChanged((short) 34) ||
                isChanged((short) 35) ||
                isChanged((short) 36);
    }

    public boolean hasLineUsed() {
        return isPropertyUsed((short) 37) ||
                isPropertyUsed((short) 34) ||
                isPropertyUsed((short) 35) ||
                isPropertyUsed((short) 36);
    }

    /**
     * Throws through isDefinedChecked for an id that has no bit.
     */
    public boolean isUndefined(short property) throws F1Exception {
        return !isDefinedChecked(property);
    }

    public boolean isUndefinedAlwaysAllowed() {
        return this.undefinedAllowed;
    }

    public boolean isPropertyUsed(short property) {
        long mask = maskOf(property);
        return (mask < 1) ? false : (usedMask & mask) == 0 ? false : true;
    }

    /**
     * Unlike isPropertyUsed, which answers false, this throws F1Exception code 2 for an unknown
     * id.
     */
    public boolean isUsed(short property) throws F1Exception {
        long mask = maskOf(property);
        if (mask < 1) {
            throw new F1Exception((short) 2);
        }
        return (usedMask & mask) == 0 ? false : true;
    }

    /**
     * Accepts 0 through 6 inclusive.
     */
    protected boolean isValidHorizontalAlignment(short alignment) {
        return (alignment < 0 || alignment > 6) ? false : true;
    }

    /**
     * Accepts -90 through 91, where 91 is the stacked-text value that writeAlignmentTo and
     * readAlignment translate.
     */
    protected boolean isValidOrientation(short orientation) {
        return (orientation < -90 || orientation > 91) ? false : true;
    }

    /**
     * Accepts 0, 1 and 2.
     */
    protected boolean isValidReadingOrder(short readingOrder) {
        return (readingOrder < 0) || (readingOrder > 2) ? false : true;
    }

    /**
     * Accepts 0 through 3 inclusive.
     */
    protected boolean isValidVerticalAlignment(short alignment) {
        return (alignment < 0 || alignment > 3) ? false : true;
    }

    /**
     * Either of the two value format bits counts, since both stand for the same field.
     */
    public boolean hasValueFormat() {
        return isPropertyUsed((short) 16) || isPropertyUsed((short) 17);
    }

    public boolean isWordWrap() {
        return this.wordWrap;
    }

    /**
     * Copies one property's value through the matching setter, so validation, change tracking and
     * the defined bit all apply. A source color set as RGB goes through the RGB setter and any
     * other through the index setter, which keeps the source's form. The try blocks make an
     * out-of-range source value leave the property as it was; called from copyProperty, it then
     * stays used but undefined. Property 17 has no case and assigns nothing.
     */
    protected void assignProperty(CellFormat source, short property) {
        switch (property) {
            case 0: {
                setFontName(source.fontName);
                break;
            }
            case 1: {
                try {
                    setFontSize(source.fontSize);
                    break;
                }
                catch (Throwable _x) {
                    break;
                }
            }
            case 6: {
                if (source.fontColorIsRgb) {
                    setFontColor(source.fontColor);
                    break;
                }
                setFontColorIndex(source.fontColorIndex);
                break;
            }
            case 19: {
                setRotation(source.rotation);
                break;
            }
            // copyFrom reaches property 13 (bit 10) before 18 (bit 11), so the pattern 89 that
            // setPatternURL sets for a copied URL overrides the pattern copied just before.
            case 18: {
                setPatternURL(source.patternURL);
                break;
            }
            case 2: {
                setFontBold(source.fontBold);
                break;
            }
            case 3: {
                setFontItalic(source.fontItalic);
                break;
            }
            case 4: {
                setFontUnderline(source.fontUnderline);
                break;
            }
            case 5: {
                setFontStrikeout(source.fontStrikeout);
                break;
            }
            case 7: {
                setFontOutline(source.fontOutline);
                break;
            }
            case 8: {
                setFontShadow(source.fontShadow);
                break;
            }
            case 9: {
                try {
                    setHorizontalAlignment(source.horizontalAlignment);
                    break;
                }
                catch (Throwable _x) {
                    break;
                }
            }
            case 10: {
                try {
                    setVerticalAlignment(source.verticalAlignment);
                    break;
                }
                catch (Throwable _x) {
                    break;
                }
            }
            case 12: {
                try {
                    setOrientation(source.orientation);
                    break;
                }
                catch (Throwable _x) {
                    break;
                }
            }
            case 11: {
                setWordWrap(source.wordWrap);
                break;
            }
            case 39: {
                try {
                    setReadingOrder(source.readingOrder);
                    break;
                }
                catch (Throwable _x) {
                    break;
                }
            }
            case 13: {
                setPattern(source.pattern);
                break;
            }
            case 14: {
                if (source.patternFGIsRgb) {
                    setPatternFG(source.patternFG);
                    break;
                }
                setPatternFGIndex(source.patternFGIndex);
                break;
            }
            case 15: {
                if (source.patternBGIsRgb) {
                    setPatternBG(source.patternBG);
                    break;
                }
                setPatternBGIndex(source.patternBGIndex);
                break;
            }
            case 38: {
                setPatternAuto(source.patternAuto);
                break;
            }
            case 34: {
                try {
                    setLineStyle(source.lineStyle);
                    break;
                }
                catch (Throwable _x) {
                    break;
                }
            }
            case 35: {
                if (source.lineColorIsRgb) {
                    setLineColor(source.lineColor);
                    break;
                }
                setLineColorIndex(source.lineColorIndex);
                break;
            }
            case 36: {
                try {
                    setLineWeight(source.lineWeight);
                    break;
                }
                catch (Throwable _x) {
                    break;
                }
            }
            case 37: {
                setLineAuto(source.lineAuto);
                break;
            }
            case 16: {
                setValueFormat(source.valueFormat);
                break;
            }
        }
    }

    /**
     * Sets all five values outright with no merge. A setter that rejects its value ends the
     * sequence silently, and the remaining properties are left as they were.
     */
    public void forceAlignments(short horizontalAlignment, short verticalAlignment, short orientation, boolean wordWrap, short readingOrder) {
        try {
            setHorizontalAlignment(horizontalAlignment);
            setVerticalAlignment(verticalAlignment);
            setOrientation(orientation);
            setWordWrap(wordWrap);
            setReadingOrder(readingOrder);
        }
        catch (Throwable _x) {
        }
    }

    /**
     * Passing false clears the defined and changed bits of the five alignment properties as well,
     * through setUsedBit.
     */
    public void setAlignmentUsed(boolean used) {
        setUsedBit((short) 9, used);
        setUsedBit((short) 10, used);
        setUsedBit((short) 12, used);
        setUsedBit((short) 11, used);
        setUsedBit((short) 39, used);
    }

    /**
     * Integer.MAX_VALUE widened to long sets bits 0 through 30, which covers all 26 bit numbers, 0
     * to 25, that bitNumber returns.
     */
    public void setAllChanged(boolean changed) {
        if (changed) {
            changedMask = Integer.MAX_VALUE;
        }
        else {
            changedMask = 0;
        }
    }

    /**
     * Passing true also marks every property used, which keeps defined within used. Passing false
     * clears only the defined bits.
     */
    public void setAllDefined(boolean defined) {
        if (defined) {
            usedMask = definedMask = Integer.MAX_VALUE;
        }
        else {
            definedMask = 0;
        }
    }

    /**
     * Passing false clears the defined bits too. Passing true leaves them alone, so properties
     * that were not defined become used but undefined.
     */
    public void setAllUsed(boolean used) {
        if (used) {
            usedMask = Integer.MAX_VALUE;
        }
        else {
            usedMask = definedMask = 0;
        }
    }

    /**
     * A text value is taken as a URL, and setPatternURL then sets the pattern to 89. Otherwise the
     * kind becomes the pattern, and any kind other than 89 drops the URL from the used mask.
     * Colors are always read in index form.
     */
    public void readPattern(CellValue value) {
        if (value.isText()) {
            setPatternURL(value.getText());
        }
        else {
            setPattern((short)value.getKind());
        }
        setPatternFGIndex(value.getRow());
        setPatternBGIndex(value.getCol());
        setPatternAuto(value.isFlagged());
    }

    /**
     * Returns false and changes nothing for an unknown id; setChanged turns that result into
     * F1Exception code 2.
     */
    protected boolean setChangedBit(short property, boolean changed) {
        long mask = maskOf(property);
        if (mask < 1) {
            return false;
        }
        if (changed) {
            changedMask |= mask;
        }
        else {
            changedMask &= ~mask;
        }
        return true;
    }

    public void setChanged(short property, boolean changed) throws F1Exception {
        if (!setChangedBit(property, changed)) {
            throw new F1Exception((short) 2);
        }
    }

    /**
     * Each setter calls this before storing its value. For an unused property the changed bit is
     * cleared, so the first assignment on a fresh format is not a change. For a used property a
     * set changed bit stays set; otherwise it is set if the property was undefined or the value
     * differs. Example after init: setFontBold(true) finds bit 2 unused and leaves it unchanged,
     * and a later setFontBold(false) finds it used, defined and different, so it sets the bit.
     */
    protected void updateChanged(short property, boolean changed) {
        if (isPropertyUsed(property)) {
            if (!isChanged(property)) {
                setChangedBit(property, (!isDefined(property) || changed));
            }
        }
        else {
            setChangedBit(property, false);
        }
    }

    /**
     * Setting defined also sets used, but clearing defined leaves used alone. An unknown id
     * returns false.
     */
    public boolean setDefinedBit(short property, boolean defined) {
        long mask = maskOf(property);
        if (mask < 1) {
            return false;
        }
        if (defined) {
            usedMask |= mask;
            definedMask |= mask;
        }
        else {
            definedMask &= ~mask;
        }
        return true;
    }

    public void setDefined(short property, boolean defined) throws F1Exception {
        if (!setDefinedBit(property, defined)) {
            throw new F1Exception((short) 2);
        }
    }

    /**
     * Sets all ten font properties outright with no merge, using the same FontSpec field pairings
     * as applyFont. A negative size makes setFontSize throw, and the swallowed exception skips the
     * color and every property after it.
     */
    public void loadFont(FontSpec font) {
        try {
            setFontName(font.faceName);
            setFontSize(font.size);
            setFontColorIndex(font.level);
            setFontBold(font.bold);
            setFontItalic(font.italic);
            setFontUnderline(font.superscript);
            setFontStrikeout(font.shadow);
            setFontOutline(font.underline);
            setFontShadow(font.strikeout);
            setRotation(font.rotation);
        }
        catch (Throwable _x) {
        }
    }

    /**
     * Loads the first run's font outright, then merges the later runs through applyFont. A
     * property on which a later run differs ends up used but undefined; for example, runs that are
     * bold, plain, bold leave bit 2 used but undefined.
     */
    public void loadFont(FontSpec font, TextRuns runs) {
        if ((runs != null) && (runs.count() >= 1)) {
            loadFont(runs.fontAt(0));
            for (int i = 1; i < runs.count(); i++) {
                applyFont(runs.fontAt(i));
            }
        }
        else if (font != null) {
            loadFont(font);
        }
    }

    /**
     * With several runs, the run at position begin is loaded and those at positions begin+1
     * through end, inclusive, are merged; runs.indexAt maps each position to a run. Example: begin
     * 3 and end 5 load indexAt(3) and merge indexAt(4) and indexAt(5). A single run is loaded
     * whatever the range, and without runs the plain font is loaded.
     */
    public void applyFontRange(FontSpec font, TextRuns runs, int begin, int end) {
        if ((runs != null) && (runs.count() >= 1)) {
            if (runs.count() == 1) {
                loadFont(runs.fontAt(0));
            }
            else {
                loadFont(runs.fontAt(runs.indexAt(begin)));
                for (int i = begin + 1; i <= end; i++) {
                    applyFont(runs.fontAt(runs.indexAt(i)));
                }
            }
        }
        else if (font != null) {
            loadFont(font);
        }
    }

    public void setFontBold(boolean bold) {
        // updateChanged runs before the assignment because it compares against the old value;
        // every setter below follows this order.
        updateChanged((short) 2, (this.fontBold != bold));
        this.fontBold = bold;
        setDefinedBit((short) 2, true);
    }

    public void setRotation(int rotation) {
        updateChanged((short) 19, (this.rotation != rotation));
        this.rotation = rotation;
        setDefinedBit((short) 19, true);
    }

    public void setFontColor(int fontColor) {
        // The change test looks at fontColor alone, and the form flag is switched to RGB either
        // way.
        updateChanged((short) 6, (this.fontColor != fontColor));
        this.fontColor = fontColor;
        this.fontColorIsRgb = true;
        setDefinedBit((short) 6, true);
    }

    public void setFontColorIndex(int fontColorIndex) {
        updateChanged((short) 6, (this.fontColorIndex != fontColorIndex));
        this.fontColorIndex = fontColorIndex;
        this.fontColorIsRgb = false;
        setDefinedBit((short) 6, true);
    }

    public void setFontItalic(boolean fontItalic) {
        updateChanged((short) 3, (this.fontItalic != fontItalic));
        this.fontItalic = fontItalic;
        setDefinedBit((short) 3, true);
    }

    /**
     * Moving from null to a name, or between different names, counts as a change, and so does
     * moving from a name to null, since equals(null) is false. A null name clears the defined bit
     * without touching used.
     */
    public void setFontName(String fontName) {
        updateChanged((short) 0, (((this.fontName == null) && (fontName != null)) || ((this.fontName != null) && !this.fontName.equals(fontName))));
        this.fontName = fontName;
        setDefinedBit((short) 0, (fontName != null));
    }

    public void setFontOutline(boolean outline) {
        updateChanged((short) 7, (this.fontOutline != outline));
        this.fontOutline = outline;
        setDefinedBit((short) 7, true);
    }

    public void setFontShadow(boolean fontShadow) {
        updateChanged((short) 8, (this.fontShadow != fontShadow));
        this.fontShadow = fontShadow;
        setDefinedBit((short) 8, true);
    }

    /**
     * A negative size throws F1Exception code 2 before any state changes; zero is accepted.
     */
    public void setFontSize(int fontSize) throws F1Exception {
        if (fontSize < 0) {
            throw new F1Exception((short) 2);
        }
        updateChanged((short) 1, (this.fontSize != fontSize));
        this.fontSize = fontSize;
        setDefinedBit((short) 1, true);
    }

    /**
     * Converts to twentieths and rounds by adding 0.5 before truncating: 10.53 points gives 210.6
     * + 0.5 = 211.1, stored as 211. Small negatives round to 0, since -0.02 gives -0.4 + 0.5 = 0.1
     * and is stored as 0. The value -1 gives -19.5, cast to -19, which is rejected.
     */
    public void setFontSizeInPoints(double fontSizeInPoints) throws F1Exception {
        setFontSize((int)((fontSizeInPoints * 20.0) + 0.5));
    }

    public void setFontStrikeout(boolean fontStrikeout) {
        updateChanged((short) 5, (this.fontStrikeout != fontStrikeout));
        this.fontStrikeout = fontStrikeout;
        setDefinedBit((short) 5, true);
    }

    public void setFontUnderline(boolean fontUnderline) {
        updateChanged((short) 4, (this.fontUnderline != fontUnderline));
        this.fontUnderline = fontUnderline;
        setDefinedBit((short) 4, true);
    }

    public void setHorizontalAlignment(short horizontalAlignment) throws F1Exception {
        if (!isValidHorizontalAlignment(horizontalAlignment)) {
            throw new F1Exception((short) 2);
        }
        updateChanged((short) 9, (this.horizontalAlignment != horizontalAlignment));
        this.horizontalAlignment = horizontalAlignment;
        setDefinedBit((short) 9, true);
    }

    public void setLineAuto(boolean lineAuto) {
        updateChanged((short) 37, (this.lineAuto != lineAuto));
        this.lineAuto = lineAuto;
        setDefinedBit((short) 37, true);
    }

    public void setLineColor(int lineColor) {
        updateChanged((short) 35, (this.lineColor != lineColor));
        this.lineColor = lineColor;
        this.lineColorIsRgb = true;
        setDefinedBit((short) 35, true);
    }

    public void setLineColorIndex(int lineColorIndex) {
        updateChanged((short) 35, (this.lineColorIndex != lineColorIndex));
        this.lineColorIndex = lineColorIndex;
        this.lineColorIsRgb = false;
        setDefinedBit((short) 35, true);
    }

    /**
     * Accepts 0 through 9 and the single extra value 255; anything else throws code 2 before any
     * state changes.
     */
    public void setLineStyle(short lineStyle) throws F1Exception {
        if (((lineStyle < 0) || (lineStyle > 9)) && (lineStyle != 255)) {
            throw new F1Exception((short) 2);
        }
        updateChanged((short) 34, (this.lineStyle != lineStyle));
        this.lineStyle = lineStyle;
        setDefinedBit((short) 34, true);
    }

    /**
     * Negative weights throw code 2; zero is accepted.
     */
    public void setLineWeight(int lineWeight) throws F1Exception {
        if (lineWeight < 0) {
            throw new F1Exception((short) 2);
        }
        updateChanged((short) 36, (this.lineWeight != lineWeight));
        this.lineWeight = lineWeight;
        setDefinedBit((short) 36, true);
    }

    public void setOwner(Object ownerHandle) {
        owner = ownerHandle;
    }

    public void setOrientation(short orientation) throws F1Exception {
        if (!isValidOrientation(orientation)) {
            throw new F1Exception((short) 2);
        }
        updateChanged((short) 12, (this.orientation != orientation));
        this.orientation = orientation;
        setDefinedBit((short) 12, true);
    }

    public void setPattern(short pattern) {
        updateChanged((short) 13, (this.pattern != pattern));
        this.pattern = pattern;
        setDefinedBit((short) 13, true);
        // pattern 89 is the URL pattern
        if (pattern != 89) {
            // Clearing the URL's used bit also clears its defined and changed bits.
            setUsedBit((short) 18, false);
        }
    }

    /**
     * Sets the pattern and both colors outright in index form, unlike applyPattern, which merges.
     */
    public void setPatternColors(short pattern, int foreColor, int backColor) {
        setPattern(pattern);
        setPatternFGIndex(foreColor);
        setPatternBGIndex(backColor);
    }

    public void setPatternAuto(boolean patternAuto) {
        updateChanged((short) 38, (this.patternAuto != patternAuto));
        this.patternAuto = patternAuto;
        setDefinedBit((short) 38, true);
    }

    public void setPatternBG(int patternBG) {
        updateChanged((short) 15, this.patternBG != patternBG);
        this.patternBG = patternBG;
        this.patternBGIsRgb = true;
        setDefinedBit((short) 15, true);
    }

    public void setPatternBGIndex(int patternBGIndex) {
        updateChanged((short) 15, (this.patternBGIndex !=  patternBGIndex));
        this.patternBGIndex = patternBGIndex;
        this.patternBGIsRgb = false;
        setDefinedBit((short) 15, true);
    }

    public void setPatternFG(int patternFG) {
        updateChanged((short) 14, (this.patternFG != patternFG));
        this.patternFG = patternFG;
        this.patternFGIsRgb = true;
        setDefinedBit((short) 14, true);
    }

    public void setPatternFGIndex(int patternFGIndex) {
        updateChanged((short) 14, (this.patternFGIndex != patternFGIndex));
        this.patternFGIndex = patternFGIndex;
        this.patternFGIsRgb = false;
        setDefinedBit((short) 14, true);
    }

    /**
     * The URL's change bit is updated first. A null URL then resets the pattern to 0, which drops
     * the URL from the used mask. A non-null URL sets pattern 89, which keeps property 18's bits,
     * and setDefinedBit then marks the URL used and defined.
     */
    public void setPatternURL(String patternURL) {
        updateChanged((short) 18, (((this.patternURL == null) && (patternURL != null)) || ((this.patternURL != null) && !this.patternURL.equals(patternURL))));
        this.patternURL = patternURL;
        if (patternURL == null) {
            setPattern((short) 0);
        }
        else {
            setPattern((short) 89);
            setDefinedBit((short) 18, true);
        }
    }

    /**
     * Reads style, color index, weight and auto flag from the slots that writeLineTo fills. A
     * style outside 0 to 9 and 255, or a negative weight, throws, and the swallowed exception
     * skips the properties after it.
     */
    public void readLine(CellCursor cursor) {
        try {
            setLineStyle((short) cursor.getMode());
            setLineColorIndex(cursor.getRow());
            setLineWeight(cursor.getCol());
            setLineAuto(cursor.isFlagged());
        }
        catch (Throwable _x) {
        }
    }

    public void setReadingOrder(short readingOrder) throws F1Exception {
        if (!isValidReadingOrder(readingOrder)) {
            throw new F1Exception((short) 2);
        }
        updateChanged((short) 39, (this.readingOrder != readingOrder));
        this.readingOrder = readingOrder;
        setDefinedBit((short) 39, true);
    }

    /**
     * Stacked text becomes orientation 91; otherwise the rotation is used. An invalid value ends
     * the sequence silently, as in forceAlignments.
     */
    public void readAlignment(AlignmentSpec alignment) {
        try {
            setHorizontalAlignment((short)alignment.getHorizontal());
            setVerticalAlignment((short)alignment.getVertical());
            setOrientation((short) (alignment.isStacked() ? 91 : alignment.getRotation()));
            setWordWrap(alignment.isWrap());
            setReadingOrder((short) alignment.getReadingOrder());
        }
        catch (Throwable _x) {
        }
    }

    /**
     * Inverse wrapper of setDefined; an unknown id throws code 2.
     */
    public void setUndefined(short property, boolean undefined) throws F1Exception {
        setDefined(property, !undefined);
    }

    /**
     * Only stored here, and read within this class only by isUndefinedAlwaysAllowed.
     */
    public void setUndefinedAllowed(boolean allowed) {
        undefinedAllowed = allowed;
    }

    /**
     * Clearing used also clears defined and changed, so an unused property carries no leftover
     * state. Setting used leaves the other two bits alone.
     */
    protected boolean setUsedBit(short property, boolean used) {
        long mask = maskOf(property);
        if (mask < 1) {
            return false;
        }
        if (used) {
            usedMask |= mask;
        }
        else {
            usedMask &= (~mask);
            definedMask &= (~mask);
            changedMask &= (~mask);
        }
        return true;
    }

    public void setUsed(short property, boolean used) throws F1Exception {
        if (!setUsedBit(property, used)) {
            throw new F1Exception((short) 2);
        }
    }

    /**
     * Properties 16 and 17 share the valueFormat field, so both bits get the same update. The same
     * reference counts as unchanged; otherwise equals decides. A null format clears both defined
     * bits without clearing used.
     */
    public void setValueFormat(ValueFormat valueFormat) {
        updateChanged((short) 16, (((this.valueFormat == null) && (valueFormat != null)) || ((this.valueFormat != valueFormat) && !this.valueFormat.equals(valueFormat))));
        updateChanged((short) 17, (((this.valueFormat == null) && (valueFormat != null)) || ((this.valueFormat != valueFormat) && !this.valueFormat.equals(valueFormat))));
        this.valueFormat = valueFormat;
        setDefinedBit((short) 16, (valueFormat != null));
        setDefinedBit((short) 17, (valueFormat != null));
    }

    /**
     * Parses the text under the group's lock, with the same factory locale info that
     * getValueFormat prints with. setValueFormatLocal uses the group's own locale info instead.
     */
    public void setValueFormat(String valueFormat) throws F1Exception {
        Group g = getGroup();
        g.getLock();
        try {
            BasicLocaleInfo bli = Locale.s_localeInfoFactory.getBasicLocaleInfo(g, 536870912, 536870912);
            parseValueFormat(valueFormat, bli);
        }
        finally {
            g.unlock();
        }
    }

    /**
     * Parses into a new ValueFormat, using tokens the group allocates from the text. The tokens
     * are released on both branches, before the result is stored or F1Exception code 16 is thrown,
     * so a failed parse leaves the current format unchanged.
     */
    public void parseValueFormat(String valueFormat, BasicLocaleInfo localeInfo) throws F1Exception {
        ValueFormat fmt = new ValueFormat(0, false);
        Group g = getGroup();
        TokenCursor tokensOfFormat = g.allocateFromString(valueFormat);
        if (fmt.parse(g, tokensOfFormat, null, localeInfo)) {
            g.release(tokensOfFormat);
            setValueFormat(fmt);
        }
        else {
            g.release(tokensOfFormat);
            throw new F1Exception((short) 16);
        }
    }

    public void setValueFormatLocal(String valueFormatLocal) throws F1Exception {
        Group g = getGroup();
        g.getLock();
        try {
            parseValueFormat(valueFormatLocal, g.getBasicLocaleInfo());
        }
        finally {
            g.unlock();
        }
    }

    /**
     * Stores the format without touching any mask, so neither the changed nor the defined bit
     * reflects it.
     */
    public void setValueFormatRaw(ValueFormat valueFormatRaw) {
        this.valueFormat = valueFormatRaw;
    }

    public void setValueFormatSample(NumberValue valueFormatSample) {
        this.valueFormatSample = valueFormatSample;
    }

    public void setVerticalAlignment(short verticalAlignment) throws F1Exception {
        if (!isValidVerticalAlignment(verticalAlignment)) {
            throw new F1Exception((short) 2);
        }
        updateChanged((short) 10, (this.verticalAlignment!= verticalAlignment));
        this.verticalAlignment = verticalAlignment;
        setDefinedBit((short) 10, true);
    }

    public void setWordWrap(boolean wordWrap) {
        updateChanged((short) 11, (this.wordWrap != wordWrap));
        this.wordWrap = wordWrap;
        setDefinedBit((short) 11, true);
    }

    public String toString() {
        return super.toString();
    }

    /**
     * Marks every property used without defining any, as setAllUsed(true) does.
     */
    public void useAllFormats() {
        setAllUsed(true);
    }

    /**
     * Converts each color last set as RGB into a palette index with the palette's indexOf, using
     * mode 1 for the pattern foreground and 0 for the others. Colors set as indexes are left
     * alone, and the RGB fields, IsRgb flags and masks are not modified.
     */
    public void values2Indexes() throws F1Exception {
        if (this.fontColorIsRgb) {
            this.fontColorIndex = indexOfColor(this.fontColor, 0);
        }
        if (this.patternFGIsRgb) {
            this.patternFGIndex = indexOfColor(this.patternFG, 1);
        }
        if (this.patternBGIsRgb) {
            this.patternBGIndex = indexOfColor(this.patternBG, 0);
        }
        if (this.lineColorIsRgb) {
            this.lineColorIndex = indexOfColor(this.lineColor, 0);
        }
    }

}
