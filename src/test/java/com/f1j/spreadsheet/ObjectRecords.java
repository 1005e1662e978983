/*
 * Writer collects records in memory. beginRecord opens one after a 4-byte header, the write
 * methods append little-endian data to the inherited record buffer, and flushRecord stamps the
 * length and copies the record to out, so only flushed records can be read back. read wraps those
 * bytes in a Reader on the first record; its read methods consume the current record, and
 * nextRecord steps to the next one by the stored length. stringBytes encodes a string and keeps
 * the bytes that writeStringChars then writes, so the two must be called in that order.
 */
package com.f1j.spreadsheet;

import com.seldelor.util.TextBuffer;
import com.seldelor.util.TextConverter;

import java.io.ByteArrayOutputStream;

/**
 * Records of objects written into bytes (code, length, data, in code page 1252 without Unicode
 * strings) and read back, as the workbook writer and a file reader do.
 */
class ObjectRecords
{
	static class Writer extends RecordWriter
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int charCount;

		Writer(BookImpl book)
		{
			super(book, false, true, false, 1252, null, null, 0);
		}

		public void beginRecord(short code)
		{
			record[0] = (byte) code;
			record[1] = (byte) (code >> 8);
			recordPos = 4;
		}

		public void flushRecord()
		{
			if (recordPos > 0)
			{
				// The length leaves out the 4-byte header: 6 data bytes end at recordPos 10 and
				// give length bytes 6 and 0.
				record[2] = (byte) (recordPos - 4);
				record[3] = (byte) ((recordPos - 4) >> 8);
				out.write(record, 0, recordPos);
				recordPos = 0;
			}
		}

		public void writeByte(byte b)
		{
			record[recordPos++] = b;
		}

		public void writeShort(short s)
		{
			writeByte((byte) s);
			writeByte((byte) (s >> 8));
		}

		public void writeInt(int i)
		{
			writeShort((short) i);
			writeShort((short) (i >> 16));
		}

		public void writeBytes(byte[] b, int offset, int length)
		{
			System.arraycopy(b, offset, record, recordPos, length);
			recordPos += length;
		}

		public void writeZeros(int nBytes)
		{
			writeBytes(new byte[nBytes], 0, nBytes);
		}

		public int stringBytes(String s)
		{
			return stringBytes(s, maxLength);
		}

		public int stringBytes(String s, int maxChars)
		{
			return stringBytes(new TextBuffer(s), maxChars);
		}

		public int stringBytes(TextBuffer s, int maxChars)
		{
			charBuffer = s;
			// The call with a null target only returns the byte count, which sizes the array the
			// second call fills.
			encodedChars = new byte[textConverter.fromUnicode(null, s, 0, s.length)];
			textConverter.fromUnicode(encodedChars, s, 0, s.length);
			// A 10-byte encoding with maxChars 8 gives 8, and writeStringChars then writes only
			// those 8 bytes.
			return charCount = Math.min(encodedChars.length, maxChars);
		}

		public void writeStringChars()
		{
			writeBytes(encodedChars, 0, charCount);
		}

		public void writeString(TextBuffer s)
		{
			writeShort((short) stringBytes(s, maxLength));
			writeStringChars();
		}

		public void writeString(String s)
		{
			writeString(new TextBuffer(s));
		}

		public int writeFormula(Formula formula, int row, int col, int flags)
		{
			return 0;
		}

		public void writeFormulaBytes()
		{
		}
	}

	static class Reader extends RecordReader
	{
		private byte[] data;
		private int next;
		private int start;
		private TextConverter converter = new TextConverter(1252);

		Reader(byte[] data)
		{
			this.data = data;
		}

		private int u8()
		{
			return data[start + offset++] & 0xFF;
		}

		public void nextRecord()
		{
			start = next + 4;
			limit = (data[next + 2] & 0xFF) | (data[next + 3] & 0xFF) << 8;
			offset = 0;
			next = start + limit;
		}

		public int readUShort()
		{
			return u8() | u8() << 8;
		}

		public int readInt()
		{
			// Both halves are unsigned, so the bytes FF FF FF FF that writeInt(-1) writes give
			// 0xFFFF | 0xFFFF << 16, which is -1 again.
			return readUShort() | readUShort() << 16;
		}

		public void readBytes(byte[] buffer, int count)
		{
			for (int i = 0; i < count; i++)
				buffer[i] = (byte) u8();
		}

		public void skip(int count)
		{
			offset += count;
		}

		public String readString(int count)
		{
			byte[] bytes = new byte[count];
			readBytes(bytes, count);
			TextBuffer text = new TextBuffer();
			converter.toUnicode(text, bytes, 0, count);
			return text.toString();
		}
	}

	/**
	* Return a reader at the start of the first record of what a writer wrote.
	*/
	static Reader read(Writer writer)
	{
		Reader reader = new Reader(writer.out.toByteArray());
		reader.nextRecord();
		return reader;
	}
}
