/*
 * Reads and writes a byte stream through a cursor, pos, which the sequential methods advance; the
 * At methods address an offset from pos without moving it. Integers are little-endian. Cell and
 * area references are packed in one of three layouts picked by version, with relative parts
 * shifted by colDelta and rowDelta and wrapped by colMask and rowMask. Strings and array constants
 * are length-prefixed, with an option byte only when wideStrings is set. A list of items records
 * two-byte slots reserved in the stream, which removeItem later fills with a distance.
 */
package com.quavivan.calc;

import com.f1j.math.MathUtil;
import com.f1j.spreadsheet.BookImpl;
import com.seldelor.util.ArrayConstant;
import com.seldelor.util.NumericValue;
import com.seldelor.util.TextBuffer;

public class FormulaBuffer extends Base {
	/**
	 * Set by writeArea when an adjusted reference falls outside the masks.
	 */
	boolean overflowed;
	byte data[];
	int pos;
	FormulaBuffer chained;
	BookImpl book;
	/**
	 * Parallel arrays, count entries long: the expression, the offset of its reserved slot and the
	 * length passed to addItem.
	 */
	Expr items[];
	int itemPos[];
	int itemLen[];
	int count;
	boolean wideStrings;
	boolean enabled;
	short version;
	/**
	 * When bit value 2 is clear, writeArea adds the deltas a second time after its range check.
	 */
	int flags;
	int colMask;
	int rowMask;
	int colSignBit;
	int rowSignBit;
	int colDelta;
	int rowDelta;
	int firstCol;
	int firstRow;
	int lastCol;
	int lastRow;
	boolean firstColRel;
	boolean firstRowRel;
	boolean lastColRel;
	boolean lastRowRel;

	/**
	 * Leaves data null, so a byte array must be in place before ensureCapacity or any read or
	 * write.
	 */
	FormulaBuffer() {
		wideStrings = true;
		enabled = true;
	}

	FormulaBuffer(byte abyte0[]) {
		wideStrings = true;
		enabled = true;
		data = abyte0;
	}

	void addItem(Expr expr, int i) {
		int j = count;
		// The three arrays grow together by ten slots when full.
		if (items == null || j == items.length) {
			Expr aexpr[] = new Expr[j + 10];
			int ai[] = new int[j + 10];
			int ai1[] = new int[j + 10];
			if (j > 0) {
				System.arraycopy(items, 0, aexpr, 0, j);
				System.arraycopy(itemPos, 0, ai, 0, j);
				System.arraycopy(itemLen, 0, ai1, 0, j);
			}
			items = aexpr;
			itemPos = ai;
			itemLen = ai1;
		}
		items[j] = expr;
		itemPos[j] = pos;
		itemLen[j] = i;
		count++;
		// Reserves two bytes at the recorded offset for removeItem to fill.
		pos += 2;
	}

	void removeItem(Expr expr) {
		int i;
		for (i = count; --i >= 0;)
			if (items[i] == expr) {
				// Fills the slot at itemPos with pos - itemPos + itemLen - 2; e.g. slot at 10,
				// length 4 and pos 30 store 22.
				writeShortAt(pos - itemPos[i] + itemLen[i] - 2, itemPos[i] - pos);
				// Every matching entry is patched and removed; scanning downward means the shift
				// only moves entries already checked.
				if (i < --count) {
					System.arraycopy(items, i + 1, items, i, count - i);
					System.arraycopy(itemPos, i + 1, itemPos, i, count - i);
					System.arraycopy(itemLen, i + 1, itemLen, i, count - i);
				}
			}

	}

	void ensureCapacity(int i) {
		int j = data.length;
		// Grows when the request would reach the end, to at least double the length; e.g. length
		// 16, pos 10 and a request of 6 give 32.
		if (pos + i >= j) {
			int k = pos + i;
			if (k < j * 2)
				k = j * 2;
			byte abyte0[] = new byte[k];
			System.arraycopy(data, 0, abyte0, 0, data.length);
			data = abyte0;
		}
	}

	final double readDouble() {
		double d = MathUtil.getDouble(data, pos);
		pos += 8;
		return d;
	}

	/**
	 * Reads from offset i past pos without moving pos.
	 */
	final int readInt(int i) {
		int j = i + pos;
		return data[j] & 255 | (data[j + 1] & 255) << 8 | (data[j + 2] & 255) << 16 | (data[j + 3] & 255) << 24;
	}

	// Returns the number of bytes the reference occupies.
	int readAreaRef(int i, boolean isArea, boolean relative) {
		int k;
		int j1;
		int l1;
		int i2;
		int size;
		boolean col1Rel = false;
		boolean row1Rel = false;
		boolean col2Rel = false;
		boolean row2Rel = false;
		// Version 3 uses four-byte columns marked relative by the top bit and two-byte rows marked
		// by bit 15; no delta or mask is applied.
		if (version == 3) {
			k = j1 = readInt(i);
			if (isArea) {
				j1 = readInt(i + 4);
				l1 = readUShortAt(i + 8);
				i2 = readUShortAt(i + 10);
				size = 12;
			} else {
				l1 = i2 = readUShortAt(i + 4);
				size = 6;
			}
			col1Rel = (k & 0x80000000) != 0;
			row1Rel = (l1 & 32768) != 0;
			col2Rel = (j1 & 0x80000000) != 0;
			row2Rel = (i2 & 32768) != 0;
		} else {
			// Versions 2 and 5 keep both relative flags in bits 15 and 14 of the row word; other
			// versions keep them in the column word and store rows as single bytes.
			if (version == 2 || version == 5) {
				k = j1 = readUShortAt(i);
				if (isArea) {
					j1 = readUShortAt(i + 2);
					l1 = readUShortAt(i + 4);
					i2 = readUShortAt(i + 6);
					size = 8;
				} else {
					l1 = i2 = readUShortAt(i + 2);
					size = 4;
				}
				col1Rel = (l1 & 32768) != 0;
				row1Rel = (l1 & 16384) != 0;
				col2Rel = (i2 & 32768) != 0;
				row2Rel = (i2 & 16384) != 0;
			} else {
				k = j1 = readUShortAt(i);
				if (isArea) {
					j1 = readUShortAt(i + 2);
					l1 = data[i + 4 + pos] & 255;
					i2 = data[i + 5 + pos] & 255;
					size = 6;
				} else {
					l1 = i2 = data[i + 2 + pos] & 255;
					size = 3;
				}
				col1Rel = (k & 32768) != 0;
				row1Rel = (k & 16384) != 0;
				col2Rel = (j1 & 32768) != 0;
				row2Rel = (j1 & 16384) != 0;
			}
			// Relative parts get the delta, are wrapped by the mask, then lose the delta. Example:
			// colDelta 3 and relative column 5 give 8, then 8, then 5. With relative false the
			// same column gives 5 - 3 = 2.
			if (relative) {
				if (col1Rel)
					k += colDelta;
				if (row1Rel)
					l1 += rowDelta;
				if (col2Rel)
					j1 += colDelta;
				if (row2Rel)
					i2 += rowDelta;
			}
			k &= colMask;
			l1 &= rowMask;
			j1 &= colMask;
			i2 &= rowMask;
			if ((flags & 2) == 0) {
				if (col1Rel && (k & colSignBit) != 0)
					k |= colSignBit;
				if (col2Rel && (j1 & colSignBit) != 0)
					j1 |= colSignBit;
				if (row1Rel && (l1 & rowSignBit) != 0)
					l1 |= rowSignBit;
				if (row2Rel && (i2 & rowSignBit) != 0)
					i2 |= rowSignBit;
			}
			if (col1Rel)
				k -= colDelta;
			if (col2Rel)
				j1 -= colDelta;
			if (row1Rel)
				l1 -= rowDelta;
			if (row2Rel)
				i2 -= rowDelta;
		}
		// A span from 0 to the mask becomes the full internal range, 0x3fffffff for columns or
		// 32767 for rows, which writeArea maps back.
		if (k == 0 && j1 == colMask)
			j1 = 0x3fffffff;
		if (l1 == 0 && i2 == rowMask)
			i2 = 32767;
		firstCol = k & 0x3fffffff;
		firstRow = l1 & 32767;
		lastCol = j1 & 0x3fffffff;
		lastRow = i2 & 32767;
		firstColRel = col1Rel;
		firstRowRel = row1Rel;
		lastColRel = col2Rel;
		lastRowRel = row2Rel;
		return size;
	}

	final short readShort() {
		short word0 = (short) (data[pos] & 255 | (data[pos + 1] & 255) << 8);
		pos += 2;
		return word0;
	}

	final int readShortAt(int i) {
		int j = i + pos;
		return (short) (data[j] & 255 | (data[j + 1] & 255) << 8);
	}

	/**
	 * The length is one byte, plus a high byte when flag and wideStrings are both set. With
	 * wideStrings an option byte follows, and bit 0 selects two-byte characters appended to
	 * textbuffer. Otherwise textbuffer is cleared and filled from single bytes.
	 */
	void readString(TextBuffer textbuffer, boolean flag) {
		int i;
		i = data[pos++] & 255;
		if (flag && wideStrings)
			i |= (data[pos++] & 255) << 8;
		if (wideStrings && ((data[pos++] & 255) & 1) != 0) {
			for (; i-- > 0;) {
				char c = (char) readUShort();
				textbuffer.ensureCapacity(1);
				textbuffer.chars[textbuffer.length++] = c;
			}

		} else {
			byte abyte0[] = data;
			int j = pos;
			textbuffer.length = 0;
			textbuffer.appendBytes(abyte0, j, i);
			pos += i;
		}
	}

	final int recordSize(short word0) {
		// A table entry of -1 marks a token whose size depends on the bytes at pos, read without
		// moving pos.
		int i = Base.m_bSizes[word0];
		if (i == -1)
			if (word0 == 23) {
				// string token: length byte, option byte, then one or two bytes per character
				i = data[pos] & 255;
				if ((data[1 + pos] & 255 & 1) != 0)
					i *= 2;
				i += 2;
			} else {
				// Three bytes, plus (k+1)*2 when bit value 4 of the first byte is set; e.g. k = 2
				// gives 9.
				i = 3;
				int j = data[pos] & 255;
				int k = readUShortAt(1);
				if ((j & 4) != 0)
					i += (k + 1) * 2;
			}
		return i;
	}

	final int readUShort() {
		int i = data[pos] & 255 | (data[pos + 1] & 255) << 8;
		pos += 2;
		return i;
	}

	final int readUShortAt(int i) {
		int j = i + pos;
		return data[j] & 255 | (data[j + 1] & 255) << 8;
	}

	void writeValues(ArrayConstant arrayconstant) {
		int i = arrayconstant.rows();
		int j = arrayconstant.cols();
		ensureCapacity(3);
		// With wideStrings the column and row counts are stored minus one.
		if (wideStrings) {
			writeByte(j - 1);
			writeUShort(i - 1);
		} else {
			writeByte(j);
			writeUShort(i);
		}
		// Cells are written row by row; each non-string cell is a tag byte followed by eight
		// bytes.
		for (int k = 0; k < i; k++) {
			for (int l = 0; l < j; l++) {
				NumericValue numericvalue = arrayconstant.cell(k, l);
				switch (numericvalue.type) {
				// Type 1 and any unlisted type are written as doubles.
				default:
					ensureCapacity(9);
					writeByte(1);
					writeDouble(numericvalue.value);
					break;

				case 3:
					ensureCapacity(9);
					writeByte(4);
					writeByte(numericvalue.value != 0.0D ? 1 : 0);
					writePadding(7);
					break;

				case 4:
					ensureCapacity(9);
					writeByte(16);
					writeByte(NumericValue.toErrorByte((short) (int) numericvalue.value));
					writePadding(7);
					break;

				case 2:
					// String cells are tagged 2 and use writeString's form with the optional high
					// length byte.
					ensureCapacity(3 + ((TextBuffer) (numericvalue.text)).length * 2);
					writeByte(2);
					writeString(((TextBuffer) (numericvalue.text)).toString().toCharArray(), true);
					break;
				}
			}

		}

	}

	public void writeByte(int i) {
		data[pos++] = (byte) i;
	}

	void writeByteAt(int i, int j) {
		data[j + pos] = (byte) i;
	}

	void writeBytes(byte abyte0[], int i) {
		System.arraycopy(abyte0, 0, data, pos, i);
		pos += i;
	}

	/**
	 * Keeps only the low byte of each char.
	 */
	void writeLatin1Chars(char ac[], int i, int j) {
		for (int k = 0; k < j; k++)
			data[pos++] = (byte) ac[i++];

	}

	void writeWideChars(char ac[], int i, int j) {
		for (int k = 0; k < j; k++)
			writeUShort(ac[i++]);

	}

	public void writeDouble(double d) {
		MathUtil.putDouble(d, data, pos);
		pos += 8;
	}

	void writeInt(int i) {
		data[pos] = (byte) i;
		data[pos + 1] = (byte) (i >> 8);
		data[pos + 2] = (byte) (i >> 16);
		data[pos + 3] = (byte) (i >> 24);
		pos += 4;
	}

	public void writeOctet(int i) {
		data[pos++] = (byte) i;
	}

	/**
	 * Stores the corners and relative flags, then writes them as an area; i1 and word0 pass
	 * through to writeArea's overflow patch.
	 */
	void setRefArea(int i, int j, int k, int l, boolean flag, boolean flag1, boolean flag2, boolean flag3, int i1, short word0) {
		firstCol = i;
		firstRow = j;
		lastCol = k;
		lastRow = l;
		firstColRel = flag;
		firstRowRel = flag1;
		lastColRel = flag2;
		lastRowRel = flag3;
		writeArea(true, i1, word0);
	}

	void setAreaFlags(int i, int j, boolean flag, boolean flag1, int k, short word0) {
		firstCol = i;
		firstRow = j;
		firstColRel = flag;
		firstRowRel = flag1;
		writeArea(false, k, word0);
	}

	/**
	 * No capacity check is made here, so callers must ensure room first.
	 */
	void writeArea(boolean flag, int i, short word0) {
		int j = firstCol;
		int k = lastCol;
		int l = firstRow;
		int i1 = lastRow;
		// Version 3 writes the fields unshifted, with relative flags in the top bits.
		if (version == 3) {
			if (firstColRel)
				j |= 0x80000000;
			if (firstRowRel)
				l |= 32768;
			writeInt(j);
			if (flag) {
				if (lastColRel)
					k |= 0x80000000;
				writeInt(k);
				writeUShort(l);
				if (lastRowRel)
					i1 |= 32768;
				writeUShort(i1);
			} else {
				writeUShort(l);
			}
			return;
		}
		if (firstColRel)
			j += colDelta;
		if (lastColRel)
			k += colDelta;
		if (firstRowRel)
			l += rowDelta;
		if (lastRowRel)
			i1 += rowDelta;
		// Values are cut to 30-bit columns and 15-bit rows, the internal widths readAreaRef
		// produces.
		int j1 = j & 0x3fffffff;
		int k1 = k & 0x3fffffff;
		int l1 = l & 32767;
		int i2 = i1 & 32767;
		// The full internal span maps back to 0..mask. Otherwise a relative value whose bits above
		// the mask are all ones is folded into range; e.g. colMask 255 turns 0x3fffffff into 255.
		if (j1 == 0 && k1 == 0x3fffffff) {
			k1 = colMask;
		} else {
			if (j1 > colMask && firstColRel && (j1 & ~colMask) == (0x3fffffff & ~colMask))
				j1 &= colMask;
			if (k1 > colMask && lastColRel && (k1 & ~colMask) == (0x3fffffff & ~colMask))
				k1 &= colMask;
		}
		if (l1 == 0 && i2 == 32767) {
			i2 = rowMask;
		} else {
			if (l1 > rowMask && firstRowRel && (l1 & ~rowMask) == (32767 & ~rowMask))
				l1 &= rowMask;
			if (i2 > rowMask && lastRowRel && (i2 & ~rowMask) == (32767 & ~rowMask))
				i2 &= rowMask;
		}
		// Out of range, the byte word0 is written at offset i from pos, patching an earlier byte,
		// and overflowed is set; writing continues.
		if (j1 < 0 || j1 > colMask || l1 < 0 || l1 > rowMask || flag && (k1 < 0 || k1 > colMask || i2 < 0 || i2 > rowMask)) {
			writeByteAt(word0, i);
			overflowed = true;
		}
		if ((flags & 2) == 0) {
			if (firstColRel)
				j1 += colDelta;
			if (firstRowRel)
				l1 += rowDelta;
			if (lastColRel)
				k1 += colDelta;
			if (lastRowRel)
				i2 += rowDelta;
		}
		j1 &= colMask;
		l1 &= rowMask;
		k1 &= colMask;
		i2 &= rowMask;
		// These are the same two layouts readAreaRef decodes.
		if (version == 2 || version == 5) {
			if (firstColRel)
				l1 |= 32768;
			if (lastColRel)
				i2 |= 32768;
			if (firstRowRel)
				l1 |= 16384;
			if (lastRowRel)
				i2 |= 16384;
			writeUShort(j1);
			if (flag) {
				writeUShort(k1);
				writeUShort(l1);
				writeUShort(i2);
			} else {
				writeUShort(l1);
			}
		} else {
			if (firstColRel)
				j1 |= 32768;
			if (lastColRel)
				k1 |= 32768;
			if (firstRowRel)
				j1 |= 16384;
			if (lastRowRel)
				k1 |= 16384;
			writeUShort(j1);
			if (flag) {
				writeUShort(k1);
				writeByte(l1);
				writeByte(i2);
			} else {
				writeByte(l1);
			}
		}
	}

	void writeShort(int i) {
		data[pos] = (byte) i;
		data[pos + 1] = (byte) (i >> 8);
		pos += 2;
	}

	/**
	 * Writes a length byte (low 8 bits), then a high byte when wideStrings and flag are set. With
	 * wideStrings an option byte follows: 1 if any char exceeds 0xFF, which selects two bytes per
	 * char.
	 */
	public void writeString(char ac[], boolean flag) {
		int i = ac.length;
		ensureCapacity(i * 2 + 3);
		writeByte(i);
		boolean flag1 = false;
		if (wideStrings) {
			if (flag)
				writeByte(i >> 8);
			for (int j = 0; j < i; j++)
				if (ac[j] > '\377') {
					flag1 = true;
					break;
				}

			writeByte(flag1 ? 1 : 0);
		}
		if (flag1)
			writeWideChars(ac, 0, i);
		else
			writeLatin1Chars(ac, 0, i);
	}

	public void writeRawByte(int i) {
		data[pos++] = (byte) i;
	}

	void writeShortAsByte(short word0) {
		data[pos++] = (byte) word0;
	}

	public void writeUShort(int i) {
		data[pos] = (byte) i;
		data[pos + 1] = (byte) (i >> 8);
		pos += 2;
	}

	/**
	 * Writes value i at offset j from pos without moving pos.
	 */
	void writeShortAt(int i, int j) {
		int k = j + pos;
		data[k] = (byte) i;
		data[k + 1] = (byte) (i >> 8);
	}

	void writePadding(int i) {
		for (; i-- > 0;)
			data[pos++] = 0;

	}
}
