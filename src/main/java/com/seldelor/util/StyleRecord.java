/*
 * Decodes style records packed as 16-bit chars in a record string, and looks up each record's text
 * by key in an index string, with an optional fallback string. parseHeader must run first: it
 * checks the strings, reads the header sizes from their first chars and places dataPos at the
 * first record. Each parseRecord call then decodes one record into the public fields, starting
 * from values set by applyDefaults, and advances dataPos. It returns false once no complete record
 * is left.
 */
package com.seldelor.util;

import java.awt.Insets;

public class StyleRecord implements Styled
{
  protected String recordData;
  protected String indexData;
  protected String fallbackData;
  /**
   * Char index in recordData of the next record's length char; each successful parseRecord moves
   * it past that record.
   */
  protected int dataPos;
  protected int dataLen;
  protected int indexLen;
  protected int fallbackLen;
  protected int padding;
  protected int marginTop;
  protected int marginRight;
  protected int marginBottom;
  public int code;
  public String label;
  public short styleType;
  public int keyId;
  public int flags;
  public int offsetX;
  public int offsetY;
  public int extentX;
  public int extentY;
  public int hasLeftBorder;
  public int hasRightBorder;
  public int extra;
  public Insets margins;
  public int extraTop;
  public int extraBottom;
  public int[] arguments;
  public String value;
  public char valueType;
  public String resolvedValue;
  public RscBase resources;

  public StyleRecord(RscBase resBase, String recData, String idxData, String fbData)
  {
    // Used by applyDefaults: marginTop is added to every style's top margin and taken from its
    // bottom, and marginBottom and marginRight widen some styles' base margins.
    marginTop = 3;
    marginRight = 1;
    marginBottom = 1;
    margins = new Insets(0, 0, 0, 0);
    resources = resBase;
    recordData = recData;
    indexData = idxData;
    fallbackData = fbData;
  }

  /**
   * Decodes a margin char: 0xFFFF keeps base, bit 0x8000 subtracts and bit 0x4000 adds the low
   * byte times 5, and otherwise the low byte times 5 is absolute. For example, 0x8002 on base 10
   * gives 0.
   */
  protected int relativeOffset(char code, int base)
  {
    if (code == '\uffff') return base;
    if ((code & 0x8000) != 0) return base - (code & 0xFF) * 5;
    if ((code & 0x4000) != 0) return base + (code & 0xFF) * 5;
    return (code & 0xFF) * 5;
  }

  public int getArgument(int index, int defaultValue)
  {
    if ((arguments == null) || (arguments.length <= index)) return defaultValue;
    return arguments[index];
  }

  protected int decodeValue(char value) {
    return (short)value;
  }

  /**
   * 0xFFFF keeps the default, so -1 cannot be stored explicitly; any other char is read as a
   * signed 16-bit value.
   */
  protected int decodeShortOr(char value, int defaultVal) {
    if (value == '\uffff') return defaultVal;
    return (short)value;
  }

  public boolean parseHeader() {
    if ((recordData == null) || (indexData == null)) return false;
    if ((dataLen = recordData.length()) < 1) return false;
    if ((indexLen = indexData.length()) < 1) return false;
    if ((fallbackData != null) && ((fallbackLen = fallbackData.length()) < 1)) {
      return false;
    }
    int recSize = recordData.charAt(0);
    int idxSize = indexData.charAt(0);
    // Both headers must fit in their strings, and the record header must hold at least the code
    // char.
    if ((dataLen < 1 + recSize) || (indexLen < 1 + idxSize) || (recSize < 1)) {
      return false;
    }
    code = recordData.charAt(1);
    dataPos = (1 + recSize);
    label = indexData.substring(1, 1 + idxSize);
    return true;
  }

  public boolean parseRecord()
  {
    if (dataPos >= dataLen) return false;
    char recSize = recordData.charAt(dataPos);
    // Six chars are fixed (type, key, flags, two offsets and the argument count), so shorter
    // records are rejected; the record must also end before the string does.
    if ((dataPos + recSize >= dataLen) || (recSize < '\006')) return false;

    int ptr = dataPos;
    styleType = (short)recordData.charAt(++ptr);
    keyId = recordData.charAt(++ptr);
    flags = recordData.charAt(++ptr);
    // Defaults depend on styleType and flags, so they are set after those are read and before the
    // optional fields that may override them.
    applyDefaults();

    offsetX = decodeValue(recordData.charAt(++ptr));
    offsetY = decodeValue(recordData.charAt(++ptr));
    char nextVal = recordData.charAt(++ptr);
    if (nextVal != 0) {
      arguments = new int[nextVal];
      for (int i = 0; i < nextVal; i++) {
        arguments[i] = decodeValue(recordData.charAt(++ptr));
      }
    }
    else {
      arguments = null;
    }
    // Trailing fields are optional, and the chars left after the arguments decide which are
    // present: 7 adds extra, 9 the extents, 11 the borders, 15 the four margins, 17 extraTop and
    // extraBottom.
    int remaining = recSize - nextVal;
    if (remaining >= 7) {
      extra = decodeShortOr(recordData.charAt(++ptr), extra);
      if (remaining >= 9) {
        extentX = decodeShortOr(recordData.charAt(++ptr), extentX);
        extentY = decodeShortOr(recordData.charAt(++ptr), extentY);
        if (remaining >= 11) {
          hasLeftBorder = decodeShortOr(recordData.charAt(++ptr), hasLeftBorder);
          hasRightBorder = decodeShortOr(recordData.charAt(++ptr), hasRightBorder);
          if (remaining >= 15) {
            margins.top = relativeOffset(recordData.charAt(++ptr), margins.top);
            margins.left = relativeOffset(recordData.charAt(++ptr), margins.left);
            margins.bottom = relativeOffset(recordData.charAt(++ptr), margins.bottom);
            margins.right = relativeOffset(recordData.charAt(++ptr), margins.right);
            if (remaining >= 17) {
              extraTop = decodeShortOr(recordData.charAt(++ptr), extraTop);
              extraBottom = decodeShortOr(recordData.charAt(++ptr), extraBottom);
            }
          }
        }
      }
    }
    dataPos += 1 + recSize;
    String dataStr = indexData;
    int dataLen = indexLen;
    // Searches indexData and then fallbackData when it is given. Each entry after the header is an
    // id char, a type char, a length char and that many value chars; a length running past the end
    // fails the record.
    for (int attempt = 0; (attempt < 2) && (dataStr != null); attempt++) {
      int idx = dataStr.charAt(0) + 1;

      while (idx + 3 <= dataLen) {
        char id = dataStr.charAt(idx++);
        valueType = dataStr.charAt(idx++);
        char len = dataStr.charAt(idx++);
        if (idx + len > dataLen) return false;

        if (id == keyId) {
          value = dataStr.substring(idx, idx + len);
          resolvedValue = RscBase.resolveValue(value, valueType);
          return true;
        }
        idx += len;
      }

      dataStr = fallbackData;
      dataLen = fallbackLen;
    }
    // A key found in neither string still returns true, with an empty value and type 0.
    resolvedValue = (this.value = "");
    valueType = 0;
    return true;
  }

  private void applyDefaults() {
    extentX = (extentY = 1);
    extraBottom = (extraTop = 0);
    extra = -1;
    hasLeftBorder = ((flags & 0x4) != 0 ? 1 : 0);
    hasRightBorder = ((flags & 0x20) != 0 ? 1 : 0);
    // Cases 5 and 14 set extraTop and then fall into default; default sits above case 16, so 16
    // does not reach it. With the constructor margins and padding 0, default ends as top 8, left
    // 5, bottom 3, right 6.
    switch (styleType)
    {
    case 7:
      // Left ends as 4, not 0, because the next assignment overwrites it.
      margins.left = (margins.top = 0);
      margins.bottom = marginBottom;
      margins.right = (margins.left = 4);
      break;
    case 3:
    case 8:
    case 12:
      margins.left = (margins.top = margins.bottom = margins.right = 5);
      break;
    case 15:
      margins.left = (margins.top = margins.right = 5);
      margins.bottom = -5;
      break;
    case 5:
    case 14:
      extraTop = 5;
    default:
      margins.left = (margins.top = 5);
      margins.bottom = (5 + marginBottom);
      margins.right = (5 + marginRight);
      break;
    case 16:
      margins.right = (margins.bottom = margins.left = margins.top = 0);
    }

    // Flags 0x200 and 0x400 each pull one edge in by 5 before the shared shifts below.
    if ((flags & 0x200) != 0) margins.bottom -= 5;
    if ((flags & 0x400) != 0) margins.top -= 5;

    margins.top += marginTop;
    margins.left += padding;
    margins.bottom -= marginTop;
    margins.right -= padding;
  }
}
