/*
 * Describes a font by face name, size, style flags, a level and a rotation, held in public fields
 * that callers may also set directly. setBasics and setAll both pass through assign, which
 * overwrites every field except locked, so both reset rotation to 0. copyFrom and clone carry the
 * attributes that compare checks, but not rotation or locked.
 */
package com.f1j.paint;

import com.seldelor.util.ComparableObj;
import com.seldelor.util.CopyInfo;
import com.seldelor.util.Obj;

import java.io.Serializable;

/**
    Holds a font face name, a size and style attributes.
*/
public class FontSpec extends ComparableObj implements Serializable {
    /**
     * When locked is true on the receiver, compare reports a mismatch even against an identical
     * spec.
     */
    public boolean bold, italic, shadow, superscript, locked, underline, strikeout;
    public int size, rotation;
    public String faceName;
    public int level;

    public FontSpec() {
        // Level 4 holds only for specs built by this constructor alone, because setBasics writes
        // level 0.
        level = 4;
    }

    public FontSpec(String fName, int fSize, boolean fBold, boolean fItalic) {
        this();
        // this() sets level 4 first, but setBasics then passes level 0 and rotation 0 through
        // assign, so the result has level 0.
        setBasics(fSize, fName, fBold, fItalic);
    }

    /**
     * The info argument is not used; the copy keeps rotation 0 and locked false because copyFrom
     * does not copy those fields.
     */
    public Obj clone(CopyInfo info) {
        FontSpec fs = new FontSpec();
        fs.copyFrom(this);
        return fs;
    }

    /**
     * Returns 0 for a match and 1 otherwise, never a negative value, so it tells equality but
     * gives no ordering. Rotation is not compared. Face names compare ignoring case, and
     * this.faceName must be non-null or equalsIgnoreCase throws NullPointerException.
     */
    public int compare(Obj o) {
        // A non-FontSpec argument throws ClassCastException here.
        FontSpec fs = (FontSpec)o;
        int ret = 1;
        if (this.size == fs.size &&
                this.bold == fs.bold &&
                this.italic == fs.italic &&
                this.superscript == fs.superscript &&
                this.shadow == fs.shadow &&
                this.underline == fs.underline &&
                this.strikeout == fs.strikeout &&
                this.level == fs.level &&
                this.faceName.equalsIgnoreCase(fs.faceName) &&
                !locked) {
            ret = 0;
        }
        return ret;
    }

    /**
        Duplicate second font specification to first.
    */
    public void copyFrom(Obj src) {
        FontSpec fs = (FontSpec)src;

        this.size = fs.size;
        this.bold = fs.bold;
        this.italic = fs.italic;
        this.superscript = fs.superscript;
        this.shadow = fs.shadow;
        this.underline = fs.underline;
        this.strikeout = fs.strikeout;
        this.level = fs.level;
        this.faceName = fs.faceName;
    }

    public boolean isBold() {
        return bold;
    }

    public int getLevel() {
        return level;
    }

    public int getSize() {
        return size;
    }

    public boolean isItalic() {
        return italic;
    }

    public String getFaceName() {
        return faceName;
    }

    /**
        Returns the size scaled by the given factor over 2000, rounded.
    */
    public int toPoints(int numer) {
        // Adding 1000, half the divisor, rounds halves up for non-negative products: size 250 with
        // numer 100 gives (25000 + 1000) / 2000 = 13.
        return (size * numer + 1000) / 2000;
    }

    public boolean isShadow() {
        return shadow;
    }

    public boolean isSuperscript() {
        return superscript;
    }

    public void setRotation(int i) {
        rotation = i;
    }

    /**
        Change the size, name, bold and italic settings, and reset
        the other attributes.
    */
    public void setBasics(int fontSize, String fontName, boolean fBold, boolean fItalic) {
        assign(fontSize, fBold, fItalic, false, false, false, false, 0, fontName, 0);
    }

    /**
        Change the font specification.
    */
    public void setAll(int fontSize, boolean fBold, boolean fItalic, boolean fscript, boolean fShadow,
                       boolean fUnderline, boolean fStrikeout, int fLevel, String fName) {
        assign(fontSize, fBold, fItalic, fscript, fShadow, fUnderline, fStrikeout, fLevel, fName, 0);
    }

    /**
        Change the font specification.
    */
    public void assign(int fontSize, boolean fBold, boolean fItalic, boolean fscript, boolean fShadow,
                       boolean fUnderline, boolean fStrikeout, int fLevel, String fName, int rotat_180_45_90) {
        // Every field but locked is overwritten, and rotation takes the last argument.
        size = fontSize;
        bold = fBold;
        italic = fItalic;
        superscript = fscript;
        shadow = fShadow;
        underline = fUnderline;
        strikeout = fStrikeout;
        level = fLevel;
        faceName = fName;
        rotation = rotat_180_45_90;
    }

    public void setFaceName(String faceName) {
        this.faceName = faceName;
    }

    public void setSize(short size) {
        this.size = size;
    }

    public String toString() {
        return super.toString();
    }
}
