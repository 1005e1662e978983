/*
 * Serializes a workbook into a stream of binary records written to an OutputChannel. Each record
 * is built in the inherited record buffer. beginRecord puts a two-byte code at offset 0 and sets
 * recordPos to 4. The write methods append little-endian values and split into code-60 overflow
 * records when the buffer fills. flushRecord fills in the length and sends the bytes, either in a
 * shortened header form, through a cipher, or through a Deflater. writeBof drives a whole save:
 * global records first, then one substream per sheet through writeSheet, then a seek-back pass
 * that patches sheet offsets. Values beyond the target format's limits are clamped and reported
 * through markDataLoss rather than failing.
 */
package com.f1j.spreadsheet;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.data.XSLTDocument;
import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.data.source.DOM;
import com.f1j.data.source.File;
import com.f1j.data.source.InputStream;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.io.BufferedChannel;
import com.f1j.io.EncryptedChannel;
import com.f1j.io.OutputChannel;
import com.f1j.math.MathUtil;
import com.f1j.paint.BorderSpec;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Insets2;
import com.f1j.paint.Palette;
import com.f1j.paint.TextRuns;
import com.f1j.se.BiffEncryptor;
import com.f1j.se.PasswordHasher;
import com.f1j.ss.CalcEngine;
import com.quavivan.calc.CalcValue;
import com.seldelor.util.BasicLocaleInfo;
import com.seldelor.util.ExtendedLocaleInfo;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Group;
import com.seldelor.util.Locale;
import com.seldelor.util.NumericValue;
import com.seldelor.util.Obj;
import com.seldelor.util.TextBuffer;
import com.seldelor.util.TextConverter;
import com.seldelor.util.ValueFormat;

import java.util.Hashtable;
import java.util.zip.Deflater;

public class BiffWriter
  extends RecordWriter
{
  /**
   * Stays null except in the compressed native layout, which writeBof creates for extendedFormat
   * with compactRecords. Once set, flushRecord passes every later record through it instead of
   * writing to out, and the end of writeBof drains and ends it.
   */
  Deflater deflater;
  /**
   * Output chunk of 512 bytes that receives deflated data before it is copied to out; it is
   * allocated together with deflater.
   */
  byte[] buffer;
  /**
   * Shared string lookup keyed by a cell's TextBuffer, created only for biff8 foreign formats.
   * writeBof fills it with one ChainNode per distinct string. writeSheet later reads each string
   * cell's index from it, so the cell text objects must be unchanged between the two passes.
   */
  Hashtable cache;
  /**
   * Stream position where the current logical record began. ensureSpace compares it with the
   * current position plus buffered bytes to decide when a record and its overflow parts have grown
   * too long.
   */
  int recordStart;
  /**
   * Comes from the constructor's encrypted argument and only feeds the flag records that writeBof
   * emits for foreign formats (codes 353 and 354).
   */
  boolean writeFlag;
  
  // Entry of the shared string table, chained in order of first use
  private final class ChainNode
  {
    /**
     * Text of the first cell seen with this content. Later duplicates reuse the node through
     * cache.
     */
    TextBuffer text;
    /**
     * Zero-based table position. The first node gets 0 and each new node gets the tail's index
     * plus one, so indexes follow first appearance across sheets, rows and columns in that order.
     */
    int index;
    /**
     * Next node in first-use order, or null at the tail. writeBof walks the chain from head to
     * write the table.
     */
    ChainNode next;
  }
  
  /**
   * Scratch words reused by several records. The view record fills all ten; each cell format
   * record clears and fills the first six or eight. Any entry a record emits must be set first,
   * because values from the previous record stay in place.
   */
  short[] gridFlags = new short[10];
  /**
   * True only while writeStringChars is emitting character data. In that window writeBytes writes
   * runFlag as the first byte of every overflow record it opens in biff8.
   */
  boolean writingRuns;
  /**
   * Character width flag of the string being written: 1 when the buffer is unicode, 0 otherwise.
   * It is set before the characters go out so overflow records can repeat it.
   */
  int runFlag;
  /**
   * writeSheet resets this to 0, and writeCount to 1, before a sheet's drawing objects are passed
   * this writer through writeObj.
   */
  int writeIndex;
  int writeCount;
  
  /**
   * Hands RecordWriter the code page of the book's UI locale and the passwords and encryption
   * option from params. encrypted is kept in writeFlag. Text output on a non-seekable stream is
   * wrapped in a BufferedChannel because writeBof later calls out.seek to patch sheet offsets.
   */
  BiffWriter(BookImpl book, OutputChannel stream, boolean binary, boolean inline, boolean compact, boolean encrypted, WriteParams params)
    throws Exception
  {
    super(book, binary, inline, compact, Locale.getCodePage(book.getGroup().getUILocaleId()), params.password, params.writePassword, params.encryptionOption);
    
    writeFlag = encrypted;
    
    // A password over 15 characters only raises the truncation flag here; both strings are passed
    // on as given.
    if (((password != null) && (password.length() > 15)) || ((writePassword != null) && (writePassword.length() > 15)))
    {
      markPasswordTruncated();
    }
    
    out = stream;
    
    // Binary output and seekable streams are used directly. Only the text form on a stream without
    // seek support gets the buffering wrapper.
    if ((!binary) && (!stream.isSeekable()))
    {
      out = new BufferedChannel(stream);
    }
  }
  
  /**
   * Caps a column index at 255 and reports data loss when it has to. For example, 300 becomes 255
   * with a loss flag, and 200 is returned unchanged. It is used when frozen panes are written in
   * the non-extended layout.
   */
  int clampCol(int n)
  {
    if (n > 255)
    {
      markDataLoss();
      n = 255;
    }
    return n;
  }
  
  /**
   * Caps a row index at 16383, but only when biff8 is set; in other formats any value is returned
   * as is. For example, 20000 becomes 16383 in biff8 and is flagged as data loss.
   */
  int clampRow(int n)
  {
    if ((biff8) && (n > 16383))
    {
      markDataLoss();
      n = 16383;
    }
    return n;
  }
  
  /**
   * Starts a fresh overflow record (code 60) when fewer than n2 bytes remain in the buffer, or
   * when the bytes since recordStart plus those buffered would pass n1. recordStart is reset here
   * because beginRecord leaves it untouched for code 60. The shared string table calls this with
   * n1 = 65535 - len and n2 = 16, so a string starts in a new part instead of being split near the
   * end.
   */
  public void ensureSpace(int n1, int n2)
    throws Exception
  {
    if ((maxRecordSize - recordPos < n2) || (currentPosition() + recordPos > recordStart + n1))
    {
      flushRecord();
      recordStart = currentPosition();
      beginRecord((short)60);
    }
  }
  
  /**
   * Optional engine override. When null, the book's own engine supplies the formula writer and
   * evaluates data range names.
   */
  CalcEngine calcEngine;
  /**
   * Created on first use by getFormulaWriter and reused for the rest of the save.
   */
  FormulaWriter formulaWriter;
  
  /**
   * Builds the formula writer once from calcEngine, or from the book's engine when calcEngine is
   * null. calcEngine must therefore be set before the first call, because a later change is not
   * seen.
   */
  final FormulaWriter getFormulaWriter()
  {
    if (formulaWriter != null)
    {
      return formulaWriter;
    }
    formulaWriter = (calcEngine != null ? calcEngine : book.getCalcEngine()).getWriter(book, getFormulaContext());
    
    return formulaWriter;
  }
  
  /**
   * Position of out as an int. After writeBof wraps out, this is the wrapping channel's position.
   */
  int currentPosition()
    throws Exception
  {
    return (int)out.position();
  }
  
  /**
   * Token bytes of the last formula parsed by writeFormula. writeFormulaBytes writes formulaLength
   * of them into the record.
   */
  byte[] formulaBytes;
  int formulaSize;
  
  /**
   * Parses the formula into the formula writer's buffer for the current fileType. It returns the
   * writer's end offset, which callers write as the length field, and stores the byte count in
   * formulaLength for writeFormulaBytes. A null formula returns 0 with formulaLength 0, so the
   * following writeFormulaBytes writes nothing. A parse result of 2 is reported as data loss.
   */
  public int writeFormula(Formula formula, int nRow, int nColumn, int flag)
  {
    formulaLength = 0;
    formulaSize = 0;
    if (formula != null)
    {
      FormulaWriter writer = getFormulaWriter();
      // The target format is passed as a single bit; for example, fileType 12 gives 1 << 12 =
      // 4096.
      int result = writer.parse(formula, nRow, nColumn, flag, 1 << fileType);
      if (result == 2)
      {
        markDataLoss();
      }
      formulaBytes = writer.getBuffer();
      formulaSize = writer.getEnd();
      formulaLength = writer.getSize();
    }
    return formulaSize;
  }
  
  /**
   * Characters prepared by the last stringBytes call. writeStringChars emits exactly this many,
   * which may be fewer than the text holds.
   */
  int charCount;
  
  /**
   * Uses the inherited maxLength as the cap; writeBof lowers it to 255 for non-biff8 output.
   */
  public int stringBytes(TextBuffer s)
  {
    return stringBytes(s, maxLength);
  }
  
  /**
   * Prepares s for writeStringChars by storing it in charBuffer, and returns the character count
   * capped at maxChars, with data loss when capped. biff8 uses the UTF-16 chars directly. Other
   * formats convert them to the code page into encodedChars. The next writeStringChars must follow
   * before any other stringBytes call, since both share charBuffer and charCount. For example, 300
   * characters with maxChars 255 returns 255.
   */
  public int stringBytes(TextBuffer s, int maxChars)
  {
    charBuffer = s;
    if (biff8)
    {
      charCount = s.length;
    }
    else
    {
      // A negative result means encodedChars is missing or too short.
      charCount = textConverter.fromUnicode(encodedChars, s, 0, s.length);
      if (charCount < 0)
      {
        // Converting with a null target only measures the needed byte count. The buffer is grown
        // to at least that size and the conversion is repeated.
        int count = textConverter.fromUnicode(null, s, 0, s.length);
        if ((encodedChars == null) || (encodedChars.length < count))
        {
          encodedChars = new byte[count];
        }
        charCount = textConverter.fromUnicode(encodedChars, s, 0, s.length);
      }
    }
    // For biff8 this compares characters; for other formats it compares converted bytes, so a
    // multi-byte code page can reach the cap with fewer characters.
    if (charCount > maxChars)
    {
      charCount = maxChars;
      markDataLoss();
    }
    return charCount;
  }
  
  /**
   * Goes through the shared textBuffer, so the prepared text is replaced by the next call that
   * also uses textBuffer, such as writeString(String).
   */
  public int stringBytes(String s)
  {
    textBuffer.setText(s);
    return stringBytes(textBuffer);
  }
  
  public int stringBytes(String s, int maxChars)
  {
    textBuffer.setText(s);
    return stringBytes(textBuffer, maxChars);
  }
  
  /**
   * Stores w little-endian at a fixed offset in record without advancing recordPos. flushRecord
   * uses it to fill the length slot.
   */
  void putShort(short w, int pos)
  {
    record[pos] = ((byte)w);
    record[(pos + 1)] = ((byte)(w >> 8));
  }
  
  /**
   * Starts a record in the buffer. The code goes in bytes 0-1, bytes 2-3 are left for flushRecord,
   * and recordPos is set to 4, so any unflushed bytes from an earlier record are dropped. Every
   * code except overflow code 60 also resets recordStart on seekable output, so ensureSpace
   * measures from the start of the whole logical record.
   */
  public void beginRecord(short code)
    throws Exception
  {
    if ((out.isSeekable()) && (code != 60))
    {
      recordStart = currentPosition();
    }
    record[0] = ((byte)code);
    record[1] = ((byte)(code >> 8));
    
    recordPos = 4;
  }
  
  /**
   * Returns 0 when the border style is 0; otherwise returns the colour passed through limitedInt
   * with default 64. For example, style 1 with colour 3 gives 64, style 1 with colour 10 gives 10,
   * and style 0 gives 0 whatever the colour.
   */
  short limitedShort(short flag, short val)
  {
    return flag != 0 ? (short)limitedInt(val, 64) : 0;
  }
  
  /**
   * Replaces n with n2 only when n is below 8 and n2 is above 63; otherwise n is returned. So
   * limitedInt(5, 64) is 64, limitedInt(5, 1) is 5, and limitedInt(20, 64) is 20.
   */
  int limitedInt(int n, int n2)
  {
    if ((n < 8) && (n2 > 63))
    {
      n = n2;
    }
    return n;
  }
  
  /**
   * Completes the buffered record and sends it; with recordPos 0 it does nothing, and afterwards
   * it leaves recordPos at 0. In compact mode the header is shortened. When encrypting, the
   * payload from offset 4 is encrypted in place. If a deflater exists, the bytes go through it;
   * otherwise they go straight to out.
   */
  public void flushRecord()
    throws Exception
  {
    if (recordPos > 0)
    {
      // Payload length excludes the 4-byte header. For example, a record holding one short has
      // recordPos 6 and length 2.
      putShort((short)(recordPos - 4), 2);
      
      int skipBytes = 0;
      
      short opcode = (short)((record[0] & 0xFF) | (record[1] & 0xFF) << 8);
      // Compact mode and per-record encryption are mutually exclusive here. The compressed layout
      // encrypts at channel level instead.
      if (compactRecords)
      {
        short dataLen = (short)((record[2] & 0xFF) | (record[3] & 0xFF) << 8);
        
        byte opcodeLo = (byte)opcode;
        // For fileType 12, three codes go out with a different low byte in compact form; for
        // example, 77 is written as 78.
        if (fileType == 12)
        {
          switch (opcode)
          {
          case 77: 
            opcodeLo = 78; break;
          case 169: 
            opcodeLo = -83; break;
          case 171: 
            opcodeLo = -84; break;
          }
        }
        // Only the low byte of the code indexes compactCodes, so codes that share a low byte share
        // an entry.
        int nIx = opcode & 0xFF;
        
        // Codes with a compactCodes entry below 255 keep just one code byte at index 3, and the
        // length is dropped. With skipBytes 3, a record of recordPos 6 goes out as 3 bytes.
        if (((opcodeMap.compactCodes[nIx] & 0xFF) < 255) || (0 != 0))
        {
          record[3] = ((byte)opcodeLo);
          skipBytes = 3;
        }
        else if (dataLen < 255)
        {
          // Other records shorter than 255 bytes keep a code byte and a one-byte length at indexes
          // 2-3. For example, length 40 goes out as 2 header bytes plus the payload.
          record[2] = ((byte)opcodeLo);
          record[3] = ((byte)dataLen);
          skipBytes = 2;
        }
        else
        {
          // Longer records keep all four header bytes, with -1 in byte 1 in place of the code's
          // high byte.
          record[0] = ((byte)opcodeLo);
          record[1] = -1;
        }
      }
      else if (encrypting)
      {
        // The cipher is told the stream position of the header and the payload size before any
        // bytes are processed.
        int startPos = currentPosition();
        int size = recordPos - 4;
        
        cipher.startRecord(startPos, size);
        
        // All three skipped codes are records that writeBof emits. Passing them to cipher.skip
        // lets the cipher count their bytes while their payload stays unencrypted.
        switch (opcode)
        {
        case 47: 
        case 225: 
        case 2057: 
          cipher.skip(size);
          break;
        
        default: 
          cipher.encrypt(record, 4, recordPos);
        }
      }
      // deflate is called until the Deflater asks for more input. Compressed data still held
      // inside it is drained by the finish loop at the end of writeBof.
      if (deflater != null)
      {
        deflater.setInput(record, skipBytes, recordPos - skipBytes);
        while (!deflater.needsInput())
        {
          int deflateReturn = deflater.deflate(buffer);
          if (deflateReturn > 0)
          {
            out.write(buffer, 0, deflateReturn);
          }
        }
      }
      else
      {
        out.write(record, skipBytes, recordPos - skipBytes);
      }
      // Resetting here makes a repeated flushRecord harmless and marks the buffer as empty for the
      // next beginRecord.
      recordPos = 0;
    }
  }
  
  /**
   * Goes through writeBytes, like the other scalar writers, so a value that does not fit splits
   * into an overflow record.
   */
  public void writeByte(byte b)
    throws Exception
  {
    scratch[0] = b;
    writeBytes(scratch, 0, 1);
  }
  
  /**
   * MathUtil.putDouble fills 8 bytes of scratch, which are copied through writeBytes.
   */
  public void writeDouble(double d)
    throws Exception
  {
    MathUtil.putDouble(d, scratch, 0);
    writeBytes(scratch, 0, 8);
  }
  
  /**
   * Little-endian: 0x12345678 is written as 78 56 34 12.
   */
  public void writeInt(int i)
    throws Exception
  {
    scratch[0] = ((byte)i);
    scratch[1] = ((byte)(i >> 8));
    scratch[2] = ((byte)(i >> 16));
    scratch[3] = ((byte)(i >> 24));
    writeBytes(scratch, 0, 4);
  }
  
  public void writeShort(short i)
    throws Exception
  {
    scratch[0] = ((byte)i);
    scratch[1] = ((byte)(i >> 8));
    writeBytes(scratch, 0, 2);
  }
  
  public void writeBytes(byte[] b, int nLen)
    throws Exception
  {
    writeBytes(b, 0, nLen);
  }
  
  /**
   * Copies data into record in pieces that fit before maxRecordSize. Each time the buffer fills,
   * the record is flushed and an overflow record with code 60 is started. For example, with 10
   * bytes free and 25 to write, 10 bytes finish the current record and 15 follow the new header. A
   * length of 0 copies nothing and does not flush.
   */
  public void writeBytes(byte[] b, int offset, int length)
    throws Exception
  {
    int counter = 0;
    for (;;)
    {
      int nWrite = length - counter;
      // Caps this piece at the space left in the buffer.
      if (nWrite > maxRecordSize - recordPos) {
        nWrite = maxRecordSize - recordPos;
      }
      System.arraycopy(b, offset, record, recordPos, nWrite);
      offset += nWrite;
      recordPos += nWrite;
      
      counter += nWrite;
      if (counter == length) {
        break;
      }
      // Only reached when bytes remain, so the final piece never flushes; the caller's flushRecord
      // ends the record.
      flushRecord();
      beginRecord((short)60);
      // Character data that continues into the new part gets the width flag again as its first
      // byte.
      if ((biff8) && (writingRuns)) {
        record[(recordPos++)] = ((byte)runFlag);
      }
    }
  }
  
  /**
   * Writes the first nLen entries of s. writeBof passes gridFlags with 10 for the view record or
   * with 6 or 8 for a cell format record.
   */
  public void writeShorts(short[] s, int nLen)
    throws Exception
  {
    for (int p = 0; p < nLen; p++) {
      writeShort(s[p]);
    }
  }
  
  /**
   * Only the sheet's first object is examined, and it is written only when its type is 5. writeBof
   * uses this instead of writeSheet for sheets whose substream marker is 32.
   */
  void writeGrObjects(SheetImpl sheet)
    throws Exception
  {
    GRObject obj = sheet.getFirstGRObject();
    if ((obj != null) && (obj.getType() == 5)) {
      obj.write(this);
    }
  }
  
  /**
   * Extended format writes the column as is. Otherwise a column past maxCol is capped, with data
   * loss unless it is 32767, which is capped silently. For example, with maxCol 255, 300 becomes
   * 255 with a loss flag, and 32767 becomes 255 without one.
   */
  void writeColumnLimit(int col)
    throws Exception
  {
    if (extendedFormat)
    {
      writeShort((short)col);
    }
    else
    {
      if (col > maxCol)
      {
        // 32767 is the open-ended column used by view limits and merges, so capping it loses
        // nothing.
        if (col != 32767)
        {
          markDataLoss();
        }
        col = maxCol;
      }
      writeShort((short)col);
    }
  }
  
  /**
   * Writes one query as record 32486 and, for database queries, one 32487 record per parameter.
   * Each parameter record repeats the query and source names, which ties it back to the query.
   * Only handler types 2 and 4 supply delimiter, position, format and column-name data; other
   * types write empty values and zero counts.
   */
  private void writeDataQuery(DataQuery query)
    throws Exception
  {
    // Bit 15 is set for every query. Refresh-on-open adds bit 4, consecutive delimiters add bit 5,
    // and stored procedures add bit 16.
    int nFlags = 32768;
    byte nRefreshEvery = (byte)query.getRefreshIndex();
    short nCodePage = (short)query.getDataHandler().getCodePage();
    int nFirstRowOfData = 0;
    String delimiters = null;
    int[] colPositions = null;
    int[] columnDataFormats = null;
    String[] columnNames = null;
    char textQualifier = '\000';
    int textFileType = query.getDataHandlerType();
    DatabaseQuery dbQuery = null;
    
    nFlags |= (query.isEnableRefreshOnFileOpen() ? 16 : 0);
    // The handler type is stored in bits 1-3. For example, type 2 adds 4 and type 4 adds 8, while
    // type 8 would add nothing because only bits 1-3 are kept.
    nFlags |= textFileType << 1 & 0xE;
    switch (textFileType)
    {
    case 2: 
      DelimitedText textHandler = (DelimitedText)query.getDataHandler();
      delimiters = textHandler.getDelimiters();
      nFirstRowOfData = textHandler.getStartRow();
      nFlags |= (textHandler.isTreatConsecutiveDelimitersAsOne() ? 32 : 0);
      textQualifier = textHandler.getTextQualifier();
      columnDataFormats = textHandler.getColumnDataFormats();
      columnNames = textHandler.getColumnNames();
      break;
    case 4: 
      PositionalText posTextHandler = (PositionalText)query.getDataHandler();
      colPositions = posTextHandler.getDataPositions();
      nFirstRowOfData = posTextHandler.getStartRow();
      columnDataFormats = posTextHandler.getColumnDataFormats();
      columnNames = posTextHandler.getColumnNames();
      break;
    }
    if ((query instanceof DatabaseQuery))
    {
      dbQuery = (DatabaseQuery)query;
      nFlags |= (dbQuery.isQueryStoredProcedure() ? 65536 : 0);
    }
    beginRecord((short)32486);
    writeInt(nFlags);
    writeByte(nRefreshEvery);
    writeInt(0);
    writeShort(nCodePage);
    writeInt(nFirstRowOfData);
    // The text qualifier is written as a 16-bit char, and is 0 when the handler sets none.
    writeShort((short)textQualifier);
    writeString(delimiters);
    // Each optional array is written as an int count followed by its elements; an absent array is
    // written as count 0.
    if (colPositions != null)
    {
      writeInt(colPositions.length);
      for (int i = 0; i < colPositions.length; i++) {
        writeInt(colPositions[i]);
      }
    }
    else
    {
      writeInt(0);
    }
    if (columnDataFormats != null)
    {
      writeInt(columnDataFormats.length);
      for (int i = 0; i < columnDataFormats.length; i++) {
        writeInt(columnDataFormats[i]);
      }
    }
    else
    {
      writeInt(0);
    }
    if (columnNames != null)
    {
      writeInt(columnNames.length);
      for (int i = 0; i < columnNames.length; i++) {
        writeString(columnNames[i]);
      }
    }
    else
    {
      writeInt(0);
    }
    // Query and data source are linked by name, so the source must already be written under the
    // same name.
    writeString(query.getName()); writeString(query.getDataSource().getName());
    if (dbQuery != null)
    {
      // Only database queries carry a fetch size and query text; other queries end after the two
      // names.
      writeShort(dbQuery.getFetchSize());writeString(dbQuery.getQuery());
    }
    flushRecord();
    
    if (dbQuery != null)
    {
      // Parameter records follow the query record's flush, so each gets its own record.
      DatabaseQueryParameter[] pa = dbQuery.getParameterCollection().get();
      if (pa != null)
      {
        for (int i = 0; i < pa.length; i++)
        {
          // Direction 1 is input and 2 is output, checked in that order; 0 means neither flag is
          // set.
          int paramDirection = 0;
          DatabaseQueryParameter dp = pa[i];
          if (dp.isInputParameter()) {
            paramDirection = 1;
          } else if (dp.isOutputParameter()) {
            paramDirection = 2;
          }
          beginRecord((short)32487);
          writeByte((byte)dp.getIndex());
          writeShort((short)paramDirection);
          writeInt(dp.getType());
          writeString(dp.getValue());
          writeString(dp.getName());
          writeString(query.getName());
          writeString(query.getDataSource().getName());
          flushRecord();
        }
      }
    }
  }
  
  /**
   * Looks up the defined name that matches the range's name on its sheet and evaluates that name's
   * formula to get the top-left row and column. It then writes record 32488 with flags, start cell
   * and the range, query and source names. An XSLT document that has content and a nonzero source
   * type adds a 32489 record.
   */
  private void writeDataRange(DataRange dr)
    throws Exception
  {
    SheetImpl sheet = (SheetImpl)dr.getSheet();
    NamedRange name = book.findDefinedName(dr.getName(), sheet);
    // A range without a matching name or name formula stops the save with F1Exception code 33.
    if ((name == null) || (name.formula == null)) {
      throw new F1Exception((short)33);
    }
    CalcEngine calcEngine = this.calcEngine != null ? this.calcEngine : book.getCalcEngine();
    // Evaluation is at row 0, column 0; only the first row and column of the result are stored.
    CalcValue ref = calcEngine.evaluate(name.formula, sheet, 0, 0, false);
    
    int nStartRow = ref.getRow1();
    int nStartColumn = ref.getCol1();
    
    int nFlags = 0;
    
    XSLTDocument xslt = dr.getXSLTDocument();
    // An XSLT document counts only when it has a document or a path and its source type is
    // nonzero.
    int hasXSLT = (xslt != null) && ((xslt.getDocument() != null) || (xslt.getDocumentPath() != null) || (0 != 0)) && (xslt.getSourceType() != 0) ? 1 : 0;
    
    String queryName = dr.getQuery() != null ? dr.getQuery().getName() : null;
    String dsName = dr.getQuery() != null ? dr.getQuery().getDataSource().getName() : null;
    
    nFlags |= (dr.isIncludeFieldNames() ? 1 : 0);
    nFlags |= (dr.isIncludeRowNumbers() ? 2 : 0);
    nFlags |= (dr.isFillDownFormulasAdjacentToRange() ? 4 : 0);
    nFlags |= (dr.isAdjustColWidth() ? 8 : 0);
    // Insert mode goes in bits 4-6 and cell formatting mode in bits 7-9. For example, insert mode
    // 2 adds 32 and formatting mode 1 adds 128.
    nFlags |= (dr.getInsertMode() << 4 & 0x70);
    nFlags |= (dr.getCellFormattingMode() << 7 & 0x380);
    
    beginRecord((short)32488);
    writeInt(nFlags);
    writeInt(nStartRow);
    writeInt(nStartColumn);
    writeString(dr.getName()); writeString(queryName); writeString(dsName);
    flushRecord();
    
    if (hasXSLT != 0)
    {
      beginRecord((short)32489);
      // When a path is present, the path is written and the type word is 0. Otherwise the
      // document's text is written and the word is 1, so a path wins when both exist.
      int fileFlag = xslt.getDocumentPath() == null ? 0 : 1;
      writeShort((short)(fileFlag != 0 ? 0 : 1));
      writeString(dr.getName());
      writeString(fileFlag != 0 ? xslt.getDocumentPath() : 
        xslt.getDocument().toString());
      flushRecord();
    }
  }
  
  /**
   * Ranges without a query are written. Ranges whose query source is marked for removal before
   * save, or is an InputStream or DOM source, are skipped, which matches the filter in
   * writeDataSources.
   */
  private void writeDataRanges(SheetImpl sheet)
    throws Exception
  {
    DataRangeCollection drc = sheet.getDataRangeCollection();
    if (drc == null) {
      return;
    }
    DataRange[] ranges = drc.get();
    if (ranges == null) {
      return;
    }
    for (int i = 0; i < ranges.length; i++)
    {
      DataRange dr = ranges[i];
      DataQuery dq = dr.getQuery();
      // The checks short-circuit, so getDataSource is only called when the range has a query.
      if ((dq == null) || (
        (!dq.getDataSource().isEnableSourceRemovalBeforeSave()) && (
        !(dq.getDataSource() instanceof InputStream)) && (!(dq.getDataSource() instanceof DOM)))) {
        writeDataRange(dr);
      }
    }
  }
  
  /**
   * Writes record 32484 for one source, then every query of that source through writeDataQuery.
   * Queries are therefore emitted right after their source, whose name they refer to.
   */
  private void writeSource(Source source)
    throws Exception
  {
    int nFlags = 0;
    short sourceType = DataSourceCollectionImpl.getSourceType(source);
    byte nRefreshEvery = (byte)source.getRefreshIndex();
    
    // The source type sits in the low three bits. JDBC sources (type 0) add their connection
    // optimization flag in bits 16-18.
    nFlags |= sourceType & 0x7;
    switch (sourceType)
    {
    case 0: 
      JDBC sourceJ = (JDBC)source;
      nFlags |= (sourceJ.getConnectionUseOptimizationFlag() & 0x7) << 16;
    }
    beginRecord((short)32484);
    writeInt(nFlags);
    writeByte(nRefreshEvery);
    writeString(source.getName());
    // Type 0 writes driver, database, user name and password strings; type 2 writes the file path;
    // every other type writes only the name.
    switch (sourceType)
    {
    case 0: 
      JDBC sourceJ = (JDBC)source;
      writeString(sourceJ.getDriverName()); writeString(sourceJ.getDatabase());
      writeString(sourceJ.getUserName()); writeString(sourceJ.getPassword());
      break;
    case 2: 
      File sourceF = (File)source;
      writeString(sourceF.getFilePath());
      break;
    }
    flushRecord();
    
    // Queries are written after the source record is flushed, so each query is a separate record.
    DataQuery[] queries = source.getDataQueryCollection().get();
    if (queries != null) {
      for (int i = 0; i < queries.length; i++) {
        writeDataQuery(queries[i]);
      }
    }
  }
  
  /**
   * Sources marked for removal before save, and InputStream and DOM sources, are left out. Their
   * ranges are skipped by writeDataRanges with the same test.
   */
  private void writeDataSources()
    throws Exception
  {
    Source[] sa = book.getDataSourceCollection().get();
    if (sa != null) {
      for (int i = 0; i < sa.length; i++)
      {
        Source s = sa[i];
        if ((!s.isEnableSourceRemovalBeforeSave()) && (
          (!(s instanceof InputStream)) && (!(s instanceof DOM)))) {
          writeSource(s);
        }
      }
    }
  }
  
  /**
   * Writes one record 24 per defined name. The layout is: flags, keyboard shortcut, name length
   * capped at 255, formula length or, in extended format, the formula's index, sheet information,
   * four zero bytes, the name characters, and the formula tokens when not extended. Nothing calls
   * stringBytes between here and writeStringChars, so the prepared name stays in charBuffer
   * through the formula steps.
   */
  void writeDefinedNames()
    throws Exception
  {
    for (int i = 0; i < book.getDefinedNameCount(); i++)
    {
      NamedRange name = book.getDefinedName(i);
      
      short flags = 0;
      flags = (short)(flags | (name.hidden ? 1 : 0));
      flags = (short)(flags | (name.function ? 2 : 0));
      flags = (short)(flags | (name.vbProcedure ? 4 : 0));
      flags = (short)(flags | (name.macro ? 8 : 0));
      flags = (short)(flags | (name.complex ? 16 : 0));
      flags = (short)(flags | (name.builtIn ? 32 : 0));
      // The function group starts at bit 6; for example, group 3 adds 192.
      flags = (short)(flags | name.functionGroup << 6);
      if ((nativeFormat) && (name.nativeOnly)) {
        flags = (short)(flags | 0x8000);
      }
      beginRecord((short)24);
      writeShort(flags);
      writeByte(name.keyboardShortcut);
      
      // The length is written as a single byte, so names are capped at 255 characters here
      // whatever maxLength is.
      writeByte((byte)stringBytes(name.getName(), 255));
      if (extendedFormat)
      {
        writeFormulaRef(name.formula);
      }
      else
      {
        writeShort((short)writeFormula(name.formula, 0, 0, 0));
      }
      // biff8 writes a zero word and then the one-based sheet number, or 0 for a book-level name.
      // Older formats write the formula writer's sheet index and 1, or four zero bytes when there
      // is no sheet or writer.
      if (biff8)
      {
        writeShort((short)0);
        writeShort((short)(name.sheet != null ? name.sheet.getSheetNumber() + 1 : 0));
      }
      else
      {
        FormulaWriter writer = getFormulaWriter();
        if ((name.sheet != null) && (writer != null))
        {
          writeShort((short)writer.getSheetIndex(name.sheet));
          writeShort((short)1);
        }
        else
        {
          writeInt(0);
        }
      }
      // Four zero bytes sit between the sheet fields and the name text.
      writeByte((byte)0);
      writeByte((byte)0);
      writeByte((byte)0);
      writeByte((byte)0);
      // Writes the name prepared by the stringBytes call above.
      writeStringChars();
      if (!extendedFormat)
      {
        writeFormulaBytes();
      }
      flushRecord();
    }
  }
  
  /**
   * Writes the whole workbook. It sets fileType and nativeFormat, prepares and compacts the book's
   * tables, and writes the global records, the sheet directory, shared strings, book formulas and
   * data sources. Then it writes each sheet's substream, patches the directory with stream
   * offsets, and finishes compression. Encryption is set up in the middle of this sequence: out
   * may be replaced by an EncryptedChannel, or encrypting may be switched on for the records that
   * follow.
   */
  void writeBof(short type)
    throws Exception
  {
    fileType = type;
    
    // Types 5, 12 and 13 are the native formats. Types 5 and 12 refuse to save, with F1Exception
    // 65, if any sheet is password protected.
    nativeFormat = ((type == 5) || (type == 12) || (type == 13));
    if ((type == 5) || (type == 12)) {
      for (int i = 0; i < book.getSheetCount(); i++) {
        if (book.getSheet(i).isPasswordProtected()) {
          throw new F1Exception((short)65);
        }
      }
    }
    Group group = book.getGroup();
    // Native and foreign output request different format locales. sharedInfo is later used to
    // render each number format's text.
    int formatLocale = nativeFormat ? 1073741824 : 1073741825;
    BasicLocaleInfo sharedInfo = Locale.s_localeInfoFactory.getBasicLocaleInfo(group, formatLocale, formatLocale);
    
    // sameFormat is true only for compact native output. In that mode the sheet directory carries
    // no offset field and the patch pass at the end is skipped.
    boolean sameFormat = (nativeFormat) && (compactRecords);
    
    BookWindow window = book.window;
    window.update();
    // Preparing and compacting before any record is written means every font, number format, style
    // and cell format index read below refers to the compacted tables.
    book.prepareForSave();
    book.cellFormats.compact();
    book.fontTable.compact();
    book.numberFormatTable.compact();
    book.styleTable.compact();
    
    beginRecord((short)2057);
    if (biff8)
    {
      // The header's first word is 1792 in extended format and 1536 otherwise; the fixed words
      // after it are left out when sameFormat is set.
      writeShort((short)(extendedFormat ? 1792 : 1536));
      writeShort((short)5);
      if (!sameFormat)
      {
        writeShort((short)6319);
        writeShort((short)1997);
        int optionFlags = 0;
        optionFlags |= (book.bofFlag3 ? 8 : 0);
        optionFlags |= (book.bofFlag4 ? 16 : 0);
        optionFlags |= (book.bofFlag5 ? 32 : 0);
        optionFlags |= (book.bofFlag8 ? 256 : 0);
        writeInt(optionFlags);
      }
      writeInt(6);
    }
    else
    {
      // Older formats limit strings to 255 units through maxLength, which every later stringBytes
      // call without an explicit cap uses.
      maxLength = 255;
      writeInt(328960);
      if (!sameFormat)
      {
        writeInt(130814571);
      }
    }
    flushRecord();
    if (nativeFormat)
    {
      beginRecord((short)32494);
      // formatVersion is 1793 for extended output, 1552 for biff8 native and 0 otherwise. The book
      // formula loop later uses it to decide whether to add a 32504 record.
      formatVersion = (extendedFormat ? 1793 : biff8 ? 1552 : 0);
      
      writeInt(formatVersion);
      if (extendedFormat)
      {
        int optionFlags = 0;
        optionFlags |= (book.bofFlag3 ? 8 : 0);
        optionFlags |= (book.bofFlag4 ? 16 : 0);
        optionFlags |= (book.bofFlag5 ? 32 : 0);
        optionFlags |= (book.bofFlag8 ? 256 : 0);
        
        // Bits 31 and 26 are always set in the extended option word; bits 27-30 and the low flags
        // come from the book.
        optionFlags |= 0x80000000;
        optionFlags |= (book.nativeFlag30 ? 1073741824 : 0);
        optionFlags |= (book.nativeFlag29 ? 536870912 : 0);
        optionFlags |= (book.nativeFlag28 ? 268435456 : 0);
        optionFlags |= (book.nativeFlag27 ? 134217728 : 0);
        optionFlags |= 67108864;
        writeInt(optionFlags);
      }
      flushRecord();
    }
    // Compressed native mode writes record 32506. With a password it holds the cipher header size
    // and header, and then out is wrapped so that everything after this record is encrypted at
    // channel level. Without a password it holds a zero word. The deflater is created after this,
    // so only later records are compressed.
    if ((extendedFormat) && (sameFormat))
    {
      beginRecord((short)32506);
      if ((password != null) && (password.length() > 0))
      {
        cipher = new BiffEncryptor(book.getGroup(), (short)2, encryptionOption, 0, password);
        
        writeShort((short)cipher.getHeaderSize());
        recordPos += cipher.writeHeader(record, recordPos);
        flushRecord();
        
        // Wrapping happens after the header record is flushed, so the header itself goes out
        // unencrypted.
        out = new EncryptedChannel(out, cipher);
        book.protection.password = password;
        book.protection.encryptionOption = encryptionOption;
      }
      else
      {
        writeShort((short)0);
        flushRecord();
      }
      // Creating the Deflater here is what switches flushRecord to compressed output for all later
      // records.
      deflater = new Deflater();
      buffer = new byte[512];
    }
    else if ((password != null) && (password.length() > 0))
    {
      // The cipher's start position is 4 bytes past the current position on seekable output, or 0
      // otherwise. The record type is 2 for biff8 and 1 otherwise.
      cipher = new BiffEncryptor(book.getGroup(), biff8 ? (short)2 : (short)1, encryptionOption, out.isSeekable() ? (int)(out.position() + 4L) : 0, password);
      beginRecord((short)47);
      recordPos += cipher.writeHeader(record, recordPos);
      flushRecord();
      // encrypting is switched on only after the header record 47 is flushed, so that record is
      // written in clear and every later record goes through the cipher.
      encrypting = true;
      book.protection.password = password;
      book.protection.encryptionOption = encryptionOption;
    }
    // Foreign formats add records 225, 193 and 226 in biff8, then record 92 with the user name
    // padded with spaces to a fixed size.
    if (!nativeFormat)
    {
      if (biff8)
      {
        beginRecord((short)225);
        writeShort((short)1200);
        flushRecord();
        
        beginRecord((short)193);
        writeByte((byte)0); writeByte((byte)0);
        flushRecord();
        
        beginRecord((short)226);
        flushRecord();
      }
      beginRecord((short)92);
      writeString(book.getGroup().getUserName());
      // A short name is padded to offset 114 and followed by two fixed bytes, so the record ends
      // at 116. A longer name is padded straight to 116. For example, a 3-character biff8 name
      // leaves recordPos at 10, so 104 spaces are added.
      if (recordPos <= 114)
      {
        while (recordPos < 114) {
          writeByte((byte)32);
        }
        writeByte((byte)70); writeByte((byte)49);
      }
      else
      {
        while (recordPos < 116) {
          writeByte((byte)32);
        }
      }
      flushRecord();
    }
    // With a write password, a stored hash is reused only when it is nonzero and matches;
    // otherwise it is recomputed. Without a password, the stored hash and user are cleared, so the
    // book keeps no stale write protection.
    if ((writePassword != null) && (writePassword.length() != 0))
    {
      // The hash is computed from the password converted to the UI locale's code page. The buffer
      // allows two bytes per character, and count bytes of it are hashed.
      if ((book.protection.writePasswordHash == 0) || (!book.protection.testSavePassword(writePassword)))
      {
        Group g = book.getGroup();
        TextConverter converter = Locale.s_localeInfoFactory.getTextConverter(Locale.getCodePage(g.getUILocaleId()));
        
        TextBuffer sb = new TextBuffer(writePassword);
        byte[] buf = new byte[writePassword.length() * 2];
        int count = converter.fromUnicode(buf, sb, 0, sb.length);
        book.protection.writePasswordHash = PasswordHasher.hash(buf, count, true);
        book.protection.writePasswordUser = book.getGroup().getUserName();
      }
      beginRecord((short)91);
      writeShort((short)0);
      writeShort(book.protection.writePasswordHash);
      writeString(book.protection.getSavePasswordUser());
      flushRecord();
    }
    else
    {
      // Clearing both fields keeps the book's protection state in line with what was just written.
      book.protection.writePasswordHash = 0;
      book.protection.writePasswordUser = null;
    }
    if (!nativeFormat)
    {
      // The code page record holds 1200 in biff8 and the writer's codePage otherwise. Then
      // writeFlag is written, as a word in biff8 or as the presence of an empty record 354 in
      // older formats.
      beginRecord((short)66);
      writeShort(biff8 ? (short)1200 : codePage);
      flushRecord();
      if (biff8)
      {
        beginRecord((short)353);
        writeShort((short)(writeFlag ? 1 : 0));
        flushRecord();
      }
      else if (writeFlag)
      {
        beginRecord((short)354);
        flushRecord();
      }
    }
    // Older formats write the formula writer's book-level part and the defined names here. biff8
    // writes them later, after the country record.
    FormulaWriter writer = getFormulaWriter();
    if ((!biff8) && (writer != null))
    {
      writer.write(null, this);
      writeDefinedNames();
    }
    // The native view record starts with entries 0-4 at 0 and 5-9 with all bits set. Bits in entry
    // 9 are then cleared for window options that are off, and bits in entry 4 are set for book
    // options.
    if (nativeFormat)
    {
      for (int i = 0; i < 10; i++) {
        gridFlags[i] = ((short)(i < 5 ? 0 : -1));
      }
      if (!window.viewFlag0) {
        gridFlags[9] &= 0xFFFFFFFE;
      }
      // The mask clears bits 1-3 and then restores the tab mode's bits. For example, tabsMode 2
      // keeps bit 2 and clears bits 1 and 3.
      gridFlags[9] &= window.tabsMode << 1 | 0xFFFFFFF1;
      if (!window.viewFlag4) {
        gridFlags[9] &= 0xFFFFFFEF;
      }
      if (!window.viewFlag5) {
        gridFlags[9] &= 0xFFFFFFDF;
      }
      if (!window.viewFlag6) {
        gridFlags[9] &= 0xFFFFFFBF;
      }
      if (book.isColWidthInTwips()) {
        gridFlags[4] = ((short)(gridFlags[4] | 0x1));
      }
      if (window.bookFlag1) {
        gridFlags[4] = ((short)(gridFlags[4] | 0x2));
      }
      if (window.bookFlag2) {
        gridFlags[4] = ((short)(gridFlags[4] | 0x4));
      }
      beginRecord((short)32495);
      writeShorts(gridFlags, 10);
      flushRecord();
    }
    else
    {
      beginRecord((short)25);
      writeShort((short)(0));
      flushRecord();
      
      beginRecord((short)19);
      writeShort((short)(0));
      flushRecord();
    }
    // The scroll bits are set if any sheet has a nonzero scroll mode; the loop visits all sheets
    // from last to first.
    short sheetFlags = 0;
    int sheetCount = book.getSheetCount();
    while (sheetCount-- > 0)
    {
      DisplaySettings sf = book.sheets[sheetCount].getDisplaySettings();
      if (sf.verticalScrollMode != 0) {
        sheetFlags = (short)(sheetFlags | 0x10);
      }
      if (sf.horizontalScrollMode != 0) {
        sheetFlags = (short)(sheetFlags | 0x8);
      }
    }
    if (window.hidden) {
      sheetFlags = (short)(sheetFlags | 0x1);
    }
    if (window.iconic) {
      sheetFlags = (short)(sheetFlags | 0x2);
    }
    if (window.tabsMode != 0) {
      sheetFlags = (short)(sheetFlags | 0x20);
    }
    beginRecord((short)61);
    // Width and height come from the window's Insets2 edges. A zero width or height replaces both
    // with 7200 by 4320.
    int w = ((Insets2)window).right - ((Insets2)window).left;
    int h = ((Insets2)window).bottom - ((Insets2)window).top;
    // Only the size is replaced; the left and top values are still written as stored.
    if ((w == 0) || (h == 0))
    {
      h = 4320;
      w = 7200;
    }
    writeShort((short)((Insets2)window).left);
    writeShort((short)((Insets2)window).top);
    writeShort((short)w);
    writeShort((short)h);
    writeShort(sheetFlags);
    writeShort((short)window.activeTab);
    writeShort((short)window.firstTab);
    writeShort((short)window.selectedTabs);
    writeShort((short)window.tabRatio);
    flushRecord();
    if (!nativeFormat)
    {
      beginRecord((short)34);
      writeShort((short)(0));
      flushRecord();
    }
    beginRecord((short)14);
    // Stores 1 when precisionAsDisplayed is false and 0 when it is true.
    writeShort((short)((book.precisionAsDisplayed ? 0 : 1) != 0 ? 1 : 0));
    flushRecord();
    for (int i = 0; i < book.getFontCount(); i++)
    {
      FontSpec font = book.getFont(i);
      // Font index 4 gets no record; every other font is written in index order.
      if (i != 4)
      {
        short attrs = 0;
        attrs = (short)(attrs | (font.italic ? 2 : 0));
        attrs = (short)(attrs | (font.shadow ? 8 : 0));
        attrs = (short)(attrs | (font.underline ? 16 : 0));
        attrs = (short)(attrs | (font.strikeout ? 32 : 0));
        beginRecord((short)49);
        writeShort((short)font.size);
        writeShort(attrs);
        // Levels below 8 are written as 32767; for example, 3 becomes 32767 and 10 stays 10.
        writeShort((short)limitedInt(font.level, 32767));
        writeShort((short)(font.bold ? 700 : 400));
        writeShort((short)0);
        writeByte((byte)(font.superscript ? 1 : 0));
        writeByte((byte)0); writeByte((byte)0); writeByte((byte)0);
        writeByte((byte)stringBytes(font.faceName, 255));
        writeStringChars();
        flushRecord();
      }
    }
    ExtendedLocaleInfo localeInfo = book.getGroup().getExtendedLocaleInfo();
    
    // The first loop writes the locale's listed formats whose book entry is not the default, under
    // their own index. The second loop writes book formats past the locale's table that are not
    // predefined.
    byte[] valueFormatsToWrite = localeInfo.m_valueFormatsToWrite;
    
    for (int formatIx = 0; formatIx < valueFormatsToWrite.length; formatIx++)
    {
      ValueFormat fmt = book.getNumberFormat(valueFormatsToWrite[formatIx]);
      if (!fmt.isDefault())
      {
        textBuffer.clear();
        fmt.format(group, sharedInfo, textBuffer);
        
        beginRecord((short)1054);
        writeShort((short)valueFormatsToWrite[formatIx]);
        writeString(textBuffer);
        flushRecord();
      }
    }
    int formatCount = book.getNumberFormatCount();
    // Custom formats start right after the locale's built-in formats, so their indexes begin at
    // m_valueFormats.length.
    for (int index = localeInfo.m_valueFormats.length; index < formatCount; index++)
    {
      ValueFormat format = book.getNumberFormat(index);
      if (!format.predefined) {
        textBuffer.clear();
        format.format(group, sharedInfo, textBuffer);
        beginRecord((short)1054);
        writeShort((short)index);
        writeString(textBuffer);
        flushRecord();
      }
    }
    // Writes one record 224 per cell format. biff8 packs it into eight words after the font and
    // number format indexes, older formats into six, and native output adds two more words.
    int xfCount = book.cellFormats.count;
    int xfps = biff8 ? 8 : 6;
    for (int i = 0; i < xfCount; i++)
    {
      CellAttributes xf = (CellAttributes)book.cellFormats.items[i];
      for (int ix = 0; ix < xfps; ix++) {
        gridFlags[ix] = 0;
      }
      if (xf.isLocked()) {
        gridFlags[0] = ((short)(gridFlags[0] | 0x1));
      }
      if (xf.hidden) {
        gridFlags[0] = ((short)(gridFlags[0] | 0x2));
      }
      if (xf.styleFormat) {
        gridFlags[0] = ((short)(gridFlags[0] | 0x4));
      }
      // The parent style index starts at bit 4, and 4095 is used when there is no parent. For
      // example, no parent adds 0xFFF0.
      gridFlags[0] = ((short)(gridFlags[0] | (xf.parentStyle != null ? xf.parentStyle.getIndex() : 4095) << 4));
      
      gridFlags[1] = xf.hAlign;
      if (xf.wrapText) {
        gridFlags[1] = ((short)(gridFlags[1] | 0x8));
      }
      gridFlags[1] = ((short)(gridFlags[1] | xf.vAlign << 4));
      // In biff8, 91 becomes 255, a negative angle r becomes 90 - r (for example, -45 gives 135),
      // and 0-90 stay as is. Older formats write -90 as 2, 90 as 3, and any other angle as 0.
      int rotation = xf.rotation;
      if (biff8)
      {
        if (rotation == 91)
        {
          rotation = 255;
        }
        else if (rotation < 0)
        {
          rotation = 90 - rotation;
        }
      }
      else if (rotation == -90) {
        rotation = 2;
      } else if (rotation == 90) {
        rotation = 3;
      } else {
        rotation = 0;
      }
      gridFlags[1] = ((short)(gridFlags[1] | rotation << 8));
      
      // The six used-attribute bits 10-15 go in word 2 for biff8 and in word 1 otherwise.
      int usedIx = biff8 ? 2 : 1;
      if (xf.usedNumberFormat) {
        gridFlags[usedIx] = ((short)(gridFlags[usedIx] | 0x400));
      }
      if (xf.usedFont) {
        gridFlags[usedIx] = ((short)(gridFlags[usedIx] | 0x800));
      }
      if (xf.usedAlignment) {
        gridFlags[usedIx] = ((short)(gridFlags[usedIx] | 0x1000));
      }
      if (xf.usedBorder) {
        gridFlags[usedIx] = ((short)(gridFlags[usedIx] | 0x2000));
      }
      if (xf.usedPattern) {
        gridFlags[usedIx] = ((short)(gridFlags[usedIx] | 0x4000));
      }
      if (xf.usedProtection) {
        gridFlags[usedIx] = ((short)(gridFlags[usedIx] | 0x8000));
      }
      // The default colour indexes are 65 for foreground and 64 for background. Foreign output
      // swaps them when the pattern is 0 or in the range 2-49. They only take effect through
      // limitedInt for stored colours below 8.
      int foreDefault = 65;
      int backDefault = 64;
      if (!nativeFormat) {
        if (xf.pattern != 0)
        {
          byte pattern = (byte)xf.pattern;
          if ((pattern >= 2) && (
            (pattern <= 49) || (0 != 0)))
          {
            foreDefault = 64;
            backDefault = 65;
          }
        }
        else
        {
          foreDefault = 64;
          backDefault = 65;
        }
      }
      byte foreColor = (byte)xf.patternColor;
      byte backColor = (byte)xf.backgroundColor;
      // Except for biff8 type 13, patterns 2-49 are written with foreground and background colours
      // swapped.
      if ((!biff8) || (fileType != 13))
      {
        byte pattern = (byte)xf.pattern;
        if ((pattern >= 2) && (
          (pattern <= 49) || (0 != 0)))
        {
          byte temp = foreColor;
          foreColor = backColor;backColor = temp;
        }
      }
      BorderSpec borders = xf.borders;
      // In biff8, the reading order goes in bits 6-7 of word 2 and the four border styles in 4-bit
      // fields of word 3. Word 4 holds the left and right colours, 7 bits each, plus the diagonal
      // bits.
      if (biff8)
      {
        gridFlags[2] = ((short)(gridFlags[2] | xf.readingOrder << 6 & 0xC0));
        
        gridFlags[3] = ((short)(borders.leftStyle | borders.rightStyle << 4 | borders.topStyle << 8 | borders.bottomStyle << 12));
        
        gridFlags[4] = ((short)(limitedShort((short)borders.leftStyle, (short)borders.leftColor) | limitedShort((short)borders.rightStyle, (short)borders.rightColor) << 7 | (borders.diagonalDown ? 16384 : 0) | (borders.diagonalUp ? 32768 : 0)));
        // This 32-bit value packs the top and bottom colours, the diagonal colour at bit 14, the
        // diagonal style at bit 21 and the pattern at bit 26. It is split into words 5 and 6; for
        // example, pattern 1 alone puts 1024 in word 6.
        int flags = limitedShort((short)borders.topStyle, (short)borders.topColor) | limitedShort((short)borders.bottomStyle, (short)borders.bottomColor) << 7 | limitedShort((short)borders.diagonalStyle, (short)borders.diagonalColor) << 14 | borders.diagonalStyle << 21 | xf.pattern << 26;
        
        gridFlags[5] = ((short)flags);
        gridFlags[6] = ((short)(flags >>> 16));
        
        gridFlags[7] = ((short)(limitedInt(foreColor, foreDefault) | limitedInt(backColor, backDefault) << 7));
      }
      else
      {
        // Older formats store reading order 1 as bit 7 of word 1 and order 2 as bit 15 of word 2;
        // the colours follow in word 2.
        switch (xf.readingOrder)
        {
        case 1: 
          gridFlags[1] = ((short)(gridFlags[1] | 0x80)); break;
        case 2: 
          gridFlags[2] = ((short)(gridFlags[2] | 0x8000)); break;
        }
        gridFlags[2] = ((short)(gridFlags[2] | limitedInt(foreColor, foreDefault)));
        gridFlags[2] = ((short)(gridFlags[2] | limitedInt(backColor, backDefault) << 7));
        // Older formats pack the pattern with the bottom style and colour in word 3, the top, left
        // and right styles with the top colour in word 4, and the left and right colours in word
        // 5.
        gridFlags[3] = ((short)(xf.pattern | borders.bottomStyle << 6 | limitedShort((short)borders.bottomStyle, (short)borders.bottomColor) << 9));
        gridFlags[4] = ((short)(borders.topStyle | borders.leftStyle << 3 | borders.rightStyle << 6 | limitedShort((short)borders.topStyle, (short)borders.topColor) << 9));
        gridFlags[5] = ((short)(limitedShort((short)borders.leftStyle, (short)borders.leftColor) | limitedShort((short)borders.rightStyle, (short)borders.rightColor) << 7));
      }
      // Font and number format indexes are written before the packed words, and native output
      // appends the extra format index and flags.
      beginRecord((short)224);
      writeShort((short)xf.font.getIndex());
      writeShort((short)xf.numberFormat.getIndex());
      writeShorts(gridFlags, xfps);
      if (nativeFormat)
      {
        writeShort((short)xf.extraFormat.getIndex());
        writeShort(xf.extraFlags);
      }
      flushRecord();
    }
    // Foreign output adds six fixed 659 records with constant contents.
    if (!nativeFormat)
    {
      beginRecord((short)659);
      writeShort((short)-32752);
      writeShort((short)-253);
      flushRecord();
      
      beginRecord((short)659);
      writeShort((short)-32751);
      writeShort((short)-250);
      flushRecord();
      
      beginRecord((short)659);
      writeShort((short)-32750);
      writeShort((short)-252);
      flushRecord();
      
      beginRecord((short)659);
      writeShort((short)-32749);
      writeShort((short)-249);
      flushRecord();
      
      beginRecord((short)659);
      writeShort((short)-32768);
      writeShort((short)-256);
      flushRecord();
      
      beginRecord((short)659);
      writeShort((short)-32748);
      writeShort((short)-251);
      flushRecord();
    }
    // A non-default palette writes a count of 56, then colours 8-63 as four bytes each. colorOf's
    // value is split into its high, middle and low bytes plus a zero, so 0x336699 gives 33 66 99
    // 00.
    Palette palette = book.getPalette();
    if (!palette.isDefault())
    {
      beginRecord((short)146);
      
      writeShort((short)56);
      for (int ix = 8; ix <= 63; ix++)
      {
        // Only indexes 8-63 are written.
        int color = palette.colorOf(ix);
        writeByte((byte)(color >> 16 & 0xFF));
        writeByte((byte)(color >> 8 & 0xFF));
        writeByte((byte)(color & 0xFF));
        writeByte((byte)(0));
      }
      flushRecord();
    }
    // Writes one directory record 133 per sheet. Unless sameFormat is set, it records the record's
    // stream position and leaves a zero int that the patch pass overwrites with the sheet's stream
    // offset.
    for (int index = 0; index < book.getSheetCount(); index++)
    {
      SheetImpl sheet = book.sheets[index];
      
      // The position is that of the record header; the patch pass adds 4 to reach the placeholder.
      if (!sameFormat) {
        sheet.boundSheetPosition = currentPosition();
      }
      beginRecord((short)133);
      if (!sameFormat) {
        writeInt(0);
      }
      writeByte((byte)sheet.hiddenState);
      int visible = 0;
      // Sheet type 1 is kept, as 2, only for fileTypes 4, 11 and 13, and is flagged as data loss
      // elsewhere. Type 2 is written as 1, and all other types as 0.
      switch (sheet.getSheetType())
      {
      case 1: 
        if ((fileType != 4) && (fileType != 11) && (fileType != 13)) {
          markDataLoss();
        } else {
          visible = 2; }
        break;
      case 2: 
        visible = 1; break;
      }
      writeByte((byte)visible);
      writeByte((byte)stringBytes(sheet.getName(), 255));
      writeStringChars();
      flushRecord();
    }
    // The lookup is only needed when string cells are written as shared-table indexes, which is
    // biff8 foreign output.
    if ((biff8) && (!nativeFormat)) {
      cache = new Hashtable();
    }
    ChainNode head = null;ChainNode tail = null;
    
    int sst = 0;
    // biff8 writes record 140 with the UI and format locale country codes, the formula writer's
    // external book records and, in extended format, external formulas, then the defined names.
    if (biff8)
    {
      beginRecord((short)140);
      writeShort((short)Locale.getCountryCode(book.getGroup().getUILocaleId()));
      writeShort((short)Locale.getCountryCode(book.getGroup().getFormatLocaleId()));
      flushRecord();
      if (writer != null)
      {
        getFormulaWriter().writeSupBooks(this);
        if (extendedFormat) {
          getFormulaWriter().writeExternFormulas(this);
        }
      }
      writeDefinedNames();
      // The table is built before any sheet is written, so writeSheet can find every string cell's
      // index in cache.
      if (!nativeFormat)
      {
        // collect the shared string table
        cache.clear();
        for (int sheetIx = 0; sheetIx < book.getSheetCount(); sheetIx++)
        {
          SheetImpl sheet = book.sheets[sheetIx];
          for (int rowIx = 0; rowIx < sheet.count; rowIx++)
          {
            SheetRow row = rowIx < sheet.count ? sheet.rows[rowIx] : null;
            if (row != null)
            {
              int colIx = row.getFirstIndex();
              int lastCol = row.cellCount - 1;
              if (colIx != -1) {
                for (; colIx <= lastCol; colIx++)
                {
                  SheetCell cell = colIx < row.cellCount ? row.cells[colIx] : null;
                  if ((rowIx <= maxRow) && (colIx <= maxCol))
                  {
                    // Only plain text cells count; formula cells (flag 0x2000) write their string
                    // results in their own record 519. sst counts every such cell, while nodes are
                    // added only for text not already in cache.
                    if ((cell != null) && ((cell.flags & 0x2000) == 0) && (((NumericValue)cell).type == 2))
                    {
                      sst++;
                      // A repeated text reuses the existing node, so its index stays the one from
                      // first use.
                      if (cache.get(((NumericValue)cell).text) == null)
                      {
                        ChainNode entry = new ChainNode();
                        entry.text = ((NumericValue)cell).text;
                        entry.next = null;
                        if (tail == null)
                        {
                          entry.index = 0;
                          tail = entry;
                          head = entry;
                        }
                        else
                        {
                          entry.index = (tail.index + 1);
                          tail.next = entry;
                          tail = entry;
                        }
                        cache.put(((NumericValue)cell).text, entry);
                      }
                    }
                  }
                  else
                  {
                    markDataLoss();
                  }
                }
              }
            }
          }
        }
        // Index pages: about 15 strings each, at most 127 pages, and at least 8 strings per page.
        // For example, 100 strings give 7 pages of 15. 3000 strings give 127 pages at first, then
        // a page size of 24 and 125 pages. An empty table keeps one page of size 8.
        int total = tail == null ? 0 : tail.index + 1;
        int nPagesShifts = total == 0 ? 1 : (total + 14) / 15;
        if (nPagesShifts > 127) {
          nPagesShifts = 127;
        }
        int pageSize = (total + nPagesShifts - 1) / nPagesShifts;
        if (pageSize < 8) {
          pageSize = 8;
        }
        if (total != 0) {
          nPagesShifts = (total + pageSize - 1) / pageSize;
        }
        int[] positions = new int[nPagesShifts];
        
        int[] offsets = new int[nPagesShifts];
        
        // The header holds the total number of string cells, including duplicates, then the number
        // of distinct strings.
        beginRecord((short)252);
        writeInt(sst);
        writeInt(total);
        
        ChainNode node = head;
        // Page 0 starts at the first string: its absolute stream position and its offset in the
        // record buffer.
        positions[0] = (currentPosition() + recordPos);
        offsets[0] = recordPos;
        while (node != null)
        {
          TextBuffer text = node.text;
          
          // This is a size estimate: two bytes per character plus a 3-byte header, plus 2 bytes
          // and 4 per formatting run when runs exist.
          int len = text.length * 2 + 3;
          
          TextRuns runs = text.getRuns();
          if ((runs != null) && (runs.count() != 0)) {
            len = len + (2 + runs.count() * 4);
          }
          // Asking for room before writing keeps a string's header from being split across
          // records. The page position is taken afterwards, so it points where the string actually
          // starts.
          ensureSpace(65535 - len, 16);
          // Every pageSize-th string starts a page. Its stream position and in-record offset are
          // stored for the index record below.
          if (node.index % pageSize == 0)
          {
            int page = node.index / pageSize;
            positions[page] = (currentPosition() + recordPos);
            offsets[page] = recordPos;
          }
          writeShort((short)stringBytes(node.text));
          writeStringChars();
          node = node.next;
        }
        flushRecord();
        
        // Record 255 holds the page size, then per page the 4-byte stream position, the 2-byte
        // in-record offset and a zero word.
        beginRecord((short)255);
        writeShort((short)pageSize);
        for (int p = 0; p < nPagesShifts; p++)
        {
          writeInt(positions[p]);
          writeShort((short)offsets[p]);
          writeShort((short)0);
        }
        flushRecord();
      }
    }
    // Native formats write each book formula as record 32493, preceded by record 32504 when
    // formatVersion is at least 1552 and not 1792. Foreign formats cannot hold them and flag data
    // loss for any that has a formula.
    int count = book.getBookFormulaCount();
    for (int i = 0; i < count; i++)
    {
      BookFormula ext = book.getBookFormula(i);
      if (nativeFormat)
      {
        // formatVersion 1792 is never assigned above, so in practice both 1552 and 1793 add this
        // record.
        if ((formatVersion >= 1552) && (formatVersion != 1792))
        {
          beginRecord((short)32504);
          writeString(ext.name);
          if (extendedFormat)
          {
            writeFormulaRef(ext.formula);
          }
          else
          {
            writeShort((short)writeFormula(ext.formula, 0, 0, 0));
            writeFormulaBytes();
          }
          flushRecord();
        }
        short len = (short)(ext.name != null ? ext.name.length() : 0);
        
        beginRecord((short)32493);
        writeShort(len);
        if (extendedFormat)
        {
          writeFormulaRef(ext.formula);
        }
        else
        {
          writeShort((short)writeFormula(ext.formula, 0, 0, 0));
        }
        // The name is written one byte per character, taken from the low byte of each char,
        // directly into the buffer, then ended with a zero byte.
        for (int ix = 0; ix < len; ix++) {
          record[(recordPos++)] = ((byte)ext.name.charAt(ix));
        }
        writeByte((byte)0);
        if (!extendedFormat) {
          writeFormulaBytes();
        }
        flushRecord();
      }
      else if (ext.formula != null)
      {
        // A book formula without a formula loses nothing, so only those with a formula are
        // flagged.
        markDataLoss();
      }
    }
    // Data sources are written only in extended format; any other format flags data loss if the
    // book has sources.
    if (extendedFormat) {
      writeDataSources();
    } else if (book.getDataSourceCollection().get() != null) {
      markDataLoss();
    }
    // The empty record 10 follows the global records and is written again after every sheet
    // substream.
    beginRecord((short)10);
    flushRecord();
    // Each sheet gets a 2057 header whose second word is 16, 32 or 64 from its type. Type 1 falls
    // back to 16 with data loss outside fileTypes 4, 11 and 13. The stream position is kept for
    // the patch pass unless sameFormat is set.
    for (int index = 0; index < book.getSheetCount(); index++)
    {
      SheetImpl sheet = book.sheets[index];
      
      if (!sameFormat) {
        sheet.streamPosition = currentPosition();
      }
      int visible = 16;
      switch (sheet.getSheetType())
      {
      case 1: 
        if ((fileType != 4) && (fileType != 11) && (fileType != 13)) {
          markDataLoss();
        } else {
          visible = 32; }
        break;
      case 2: 
        visible = 64; break;
      }
      beginRecord((short)2057);
      if (biff8)
      {
        writeShort((short)1536);
        writeShort((short)visible);
        if (!sameFormat)
        {
          writeInt(130814163);
          writeInt(0);
        }
        writeInt(6);
      }
      else
      {
        writeShort((short)1280);
        writeShort((short)visible);
        if (!sameFormat)
        {
          writeInt(130615660);
        }
      }
      flushRecord();
      // Sheets marked 32 only carry their first graphic object; all others get the full writeSheet
      // output.
      if (visible == 32)
      {
        writeGrObjects(sheet);
      }
      else
      {
        writeSheet(sheet, type, sameFormat);
      }
      beginRecord((short)10);
      flushRecord();
    }
    // The patch reuses the record buffer as scratch. recordPos is reset so writeInt fills bytes
    // 0-3, and those four bytes are written directly at the directory record's position plus 4,
    // bypassing flushRecord.
    if (!sameFormat)
    {
      // patch the stream offsets into the sheet directory records
      for (int index = 0; index < book.getSheetCount(); index++)
      {
        SheetImpl sheet = book.sheets[index];
        // This needs a seekable out, which the constructor provides for text output on a
        // non-seekable stream.
        out.seek(sheet.boundSheetPosition + 4);
        recordPos = 0;
        writeInt(sheet.streamPosition);
        out.write(record, 0, 4);
        recordPos = 0;
      }
    }
    // finish plus the loop drains all data still held by the Deflater; end in finally releases it
    // even if a write fails.
    if (deflater != null)
    {
      try
      {
        deflater.finish();
        while (!deflater.finished())
        {
          int deflateReturn = deflater.deflate(buffer);
          if (deflateReturn > 0)
          {
            out.write(buffer, 0, deflateReturn);
          }
        }
      }
      finally
      {
        deflater.end();
      }
    }
  }
  
  /**
   * Writes formulaLength token bytes from the last writeFormula call, or nothing when that call
   * had no formula.
   */
  public void writeFormulaBytes()
    throws Exception
  {
    if (formulaLength > 0) {
      writeBytes(formulaBytes, 0, formulaLength);
    }
  }
  
  /**
   * Extended format refers to a formula by index; a null formula is written as -1.
   */
  public void writeFormulaRef(Formula formula)
    throws Exception
  {
    writeInt(formula != null ? formula.getIndex() : -1);
  }
  
  /**
   * Writes a count and then one position per entry in a single record, and nothing for an empty
   * list. fileTypes 11 and 12 add a zero word and defaultChar per entry; writeSheet passes maxCol
   * for row breaks and maxRow for column breaks.
   */
  void writeStringBlock(PageBreakList sb, short code, int defaultChar)
    throws Exception
  {
    int count = sb.count;
    if (count != 0)
    {
      beginRecord(code);
      writeShort((short)count);
      for (int i = 0; i < count; i++)
      {
        writeShort((short)sb.positions[i]);
        if ((fileType == 11) || (fileType == 12))
        {
          writeShort((short)0);
          writeShort((short)defaultChar);
        }
      }
      flushRecord();
    }
  }
  
  /**
   * Extended format writes the row as an int. Otherwise a row past maxRow is capped to a short,
   * with data loss unless it is 1073741823, which is capped silently.
   */
  void writeRowLimit(int row)
    throws Exception
  {
    if (extendedFormat)
    {
      writeInt(row);
    }
    else
    {
      if (row > maxRow)
      {
        if (row != 1073741823)
        {
          markDataLoss();
        }
        row = maxRow;
      }
      writeShort((short)row);
    }
  }
  
  /**
   * Writes one sheet's substream in a fixed order. It starts with calculation and print settings,
   * protection, the used range and native view records. Then come row and column texts, column and
   * row information, and all cells. Drawing objects, window, pane, selection, zoom and column
   * widths follow, and it ends with merged ranges, conditional formats and, in extended format,
   * data ranges.
   */
  void writeSheet(SheetImpl sheet, int version, boolean sameFormat)
    throws Exception
  {
    PrintSettings ds = sheet.printSettings;
    DisplaySettings view = sheet.getDisplaySettings();
    
    beginRecord((short)13);
    writeShort((short)(book.isAutoRecalc() ? 1 : 0));
    flushRecord();
    
    beginRecord((short)12);
    writeShort((short)book.maxIterations);
    flushRecord();
    if (!nativeFormat)
    {
      beginRecord((short)15);
      writeShort((short)(1));
      flushRecord();
    }
    beginRecord((short)17);
    writeShort((short)(book.iterate ? 1 : 0));
    flushRecord();
    
    beginRecord((short)16);
    writeDouble(book.maxChange);
    flushRecord();
    
    beginRecord((short)95);
    writeShort((short)(book.recalcBeforeSave ? 1 : 0));
    flushRecord();
    
    beginRecord((short)42);
    writeShort((short)((ds.printRowHeadings) || (ds.printColHeadings) ? 1 : 0));
    flushRecord();
    
    beginRecord((short)43);
    writeShort((short)(ds.printGridlines ? 1 : 0));
    flushRecord();
    if (!extendedFormat)
    {
      // Each outline depth is raised by one and given a gutter of 4 + 13 per level. For example, 2
      // row levels are written as 3 levels with a gutter of 43.
      beginRecord((short)128);
      short rowGutter = 0;
      short colGutter = 0;
      short rowLevels = (short)sheet.rowInfo.outlineLevels;
      short colLevels = (short)sheet.colInfo.outlineLevels;
      if (rowLevels > 0) {
        rowLevels++;
        rowGutter = (short)(4 + rowLevels * 13);
      }
      if (colLevels > 0) {
        colLevels++;
        colGutter = (short)(4 + colLevels * 13);
      }
      writeShort(rowGutter);
      writeShort(colGutter);
      writeShort(rowLevels);
      writeShort(colLevels);
      flushRecord();
    }
    SpanList rows = sheet.rowInfo;
    int defaultHeight = rows.getDefaultSize();
    boolean defaultAuto = rows.autoSize;
    // Older formats use the height of the longest row span as the default. Spans are measured by
    // last - first, and the earliest of equal length wins.
    if (!extendedFormat)
    {
      int longest = 0;
      for (Span span = rows.head; span != null; span = span.next)
      {
        int len = span.last - span.first;
        if (len > longest)
        {
          longest = len;
          defaultHeight = span.size;
          defaultAuto = span.autoSize;
        }
      }
    }
    beginRecord((short)549);
    writeShort((short)(defaultAuto ? 0 : 1));
    writeShort((short)defaultHeight);
    flushRecord();
    if (!biff8)
    {
      beginRecord((short)140);
      writeShort((short)1);
      writeShort((short)1);
      flushRecord();
    }
    beginRecord((short)129);
    // Fit-to-page adds bit 8 (1281 = 1025 + 256). Summary rows and columns after the detail add
    // bits 6 and 7, and textAsZero adds bit 14.
    int wFlags = ds.fitToPage ? 1281 : 1025;
    if (!sheet.rowInfo.summaryBefore) {
      wFlags |= 0x40;
    }
    if (!sheet.colInfo.summaryBefore) {
      wFlags |= 0x80;
    }
    if (sheet.textAsZero) {
      wFlags |= 0x4000;
    }
    writeShort((short)wFlags);
    flushRecord();
    
    // Row breaks are bounded by maxCol and column breaks by maxRow, which are passed as the
    // default end for the two formats that store one.
    writeStringBlock(ds.rowBreaks, (short)27, maxCol);
    writeStringBlock(ds.colBreaks, (short)26, maxRow);
    
    beginRecord((short)20);
    // The record is written even when empty, so a sheet without a header still gets a 20 record
    // with no payload.
    if ((ds.header != null) && (ds.header.length() > 0)) {
      writeString(ds.header);
    }
    flushRecord();
    
    beginRecord((short)21);
    if ((ds.footer != null) && (ds.footer.length() > 0)) {
      writeString(ds.footer);
    }
    flushRecord();
    
    beginRecord((short)131);
    writeShort((short)(ds.centerHorizontally ? 1 : 0));
    flushRecord();
    
    beginRecord((short)132);
    writeShort((short)(ds.centerVertically ? 1 : 0));
    flushRecord();
    
    beginRecord((short)38);
    writeDouble(ds.leftMargin);
    flushRecord();
    
    beginRecord((short)39);
    writeDouble(ds.rightMargin);
    flushRecord();
    
    beginRecord((short)40);
    writeDouble(ds.topMargin);
    flushRecord();
    
    beginRecord((short)41);
    writeDouble(ds.bottomMargin);
    flushRecord();
    
    // Bit 1 is set for portrait (landscape false) and bit 7 when autoPageStart is false.
    short flags = 0;
    flags = (short)(flags | (ds.printOverThenDown ? 1 : 0));
    flags = (short)(flags | (ds.landscape ? 0 : 2));
    flags = (short)(flags | (ds.noPrinterSettings ? 4 : 0));
    flags = (short)(flags | (ds.blackAndWhite ? 8 : 0));
    flags = (short)(flags | (ds.autoPageStart ? 0 : 128));
    
    beginRecord((short)161);
    writeShort(ds.paperSize);
    writeShort(ds.scale);
    writeShort((short)ds.pageStart);
    writeShort((short)ds.fitWidth);
    writeShort((short)ds.fitHeight);
    writeShort(flags);
    writeShort(ds.horizontalResolution);
    writeShort(ds.verticalResolution);
    writeDouble(ds.headerMargin);
    writeDouble(ds.footerMargin);
    writeShort((short)ds.copies);
    flushRecord();
    if (!nativeFormat)
    {
      beginRecord((short)18);
      writeShort((short)(sheet.protectContents ? 1 : 0));
      flushRecord();
    }
    // Foreign formats always write the password record; native formats write it only when a hash
    // exists.
    if ((!nativeFormat) || (sheet.passwordHash != 0))
    {
      beginRecord((short)19);
      writeShort(sheet.passwordHash);
      flushRecord();
    }
    // Older formats let the formula writer add its per-sheet records here.
    if ((!biff8) && (getFormulaWriter() != null)) {
      getFormulaWriter().write(sheet, this);
    }
    if (!nativeFormat)
    {
      beginRecord((short)85);
      writeShort((short)(8));
      flushRecord();
    }
    // An empty sheet reports firstRow -1 and is written as starting at 0,0. Last row and column
    // are capped to the format limits and written as one past the end.
    RefRange bounds = new RefRange();
    sheet.getUsedRange(bounds);
    if (bounds.firstRow == -1)
    {
      bounds.firstRow = 0;
      bounds.firstCol = 0;
    }
    beginRecord((short)512);
    if (bounds.lastRow > maxRow)
    {
      markDataLoss();
      bounds.lastRow = maxRow;
    }
    if (bounds.lastCol > maxCol)
    {
      markDataLoss();
      bounds.lastCol = maxCol;
    }
    // biff8 writes rows as ints, and older formats as shorts.
    if (biff8)
    {
      writeInt(bounds.firstRow);
      writeInt(bounds.lastRow + 1);
    }
    else
    {
      writeShort((short)bounds.firstRow);
      writeShort((short)(bounds.lastRow + 1));
    }
    writeShort((short)bounds.firstCol);
    writeShort((short)(bounds.lastCol + 1));
    writeShort((short)(0));
    flushRecord();
    
    // The cursor mode fills the low bits, the horizontal scroll mode starts at bit 3 and the
    // vertical mode at bit 6.
    short numFlags = (short)(view.cursorMode | view.horizontalScrollMode << 3 | view.verticalScrollMode << 6);
    
    short boolFlags = (short)((view.viewFlag0 ? 1 : 0) | (view.viewFlag1 ? 1 : 0) << 1 | (view.viewFlag2 ? 1 : 0) << 2 | (view.viewFlag3 ? 1 : 0) << 3 | (view.viewFlag4 ? 1 : 0) << 4 | (view.viewFlag5 ? 1 : 0) << 5 | (view.showRowHeadings ? 1 : 0) << 6 | (view.showColHeadings ? 1 : 0) << 7 | (ds.printRowHeadings ? 1 : 0) << 8 | (ds.printColHeadings ? 1 : 0) << 9 | (view.viewFlag10 ? 1 : 0) << 10 | (view.viewFlag11 ? 1 : 0) << 11 | (view.viewFlag12 ? 1 : 0) << 12 | (sheet.protectContents ? 1 : 0) << 13 | (view.viewFlag14 ? 1 : 0) << 14 | (view.viewFlag15 ? 1 : 0) << 15);
    if (nativeFormat)
    {
      beginRecord((short)32503);
      writeShort(numFlags);
      writeShort(boolFlags);
      
      Palette palette = book.getPalette();
      writeInt(palette.colorOf(view.primaryColor));
      writeInt(palette.colorOf(view.secondaryColor));
      // The open-ended markers 32767 and 1073741823 are replaced by the format's maxCol and
      // maxRow.
      writeColumnLimit(view.lastCol == 32767 ? maxCol : view.lastCol);
      writeRowLimit(view.lastRow == 1073741823 ? maxRow : view.lastRow);
      if (extendedFormat)
      {
        writeColumnLimit(view.fixedCol);
        writeInt(view.fixedColCount);
        writeRowLimit(view.fixedRow);
        writeInt(view.fixedRowCount);
      }
      else
      {
        // The pane start is clamped, and the count is recomputed from the clamped last cell. For
        // example, in biff8 fixedRow 16380 with 10 rows gives start 16380 and count 4.
        int iC = clampCol(view.fixedCol);
        int iColCount = view.fixedColCount;
        if (iColCount > 0) {
          iColCount = clampCol(view.fixedCol + view.fixedColCount - 1) - iC + 1;
        }
        writeShort((short)iC);
        writeShort((short)iColCount);
        
        int iR = clampRow(view.fixedRow);
        int iRowCount = view.fixedRowCount;
        if (iRowCount > 0) {
          iRowCount = clampRow(view.fixedRow + view.fixedRowCount - 1) - iR + 1;
        }
        writeShort((short)iR);
        writeShort((short)iRowCount);
      }
      flushRecord();
      
      beginRecord((short)32498);
      writeColumnLimit(view.homeCol);
      writeRowLimit(view.homeRow);
      writeShort((short)(0));writeShort((short)(0));
      writeShort((short)(0));writeShort((short)(0));
      // Bit 15 is set and the two colours are packed at bits 8 and 0. With defaults 1 and 2,
      // limitedInt returns the colours unchanged.
      writeShort((short)(32768 | limitedInt(view.primaryColor, 1) << 8 | limitedInt(view.secondaryColor, 2)));
      
      // 65528 sets every bit but the low three, which carry the three display flags.
      writeShort((short)(65528 | (view.displayFlag0 ? 1 : 0) | (view.displayFlag1 ? 1 : 0) << 1 | (view.displayFlag2 ? 1 : 0) << 2));
      
      flushRecord();
      
      beginRecord((short)32502);
      writeShort((short)sheet.topLeftFormat.getIndex());
      writeShort((short)sheet.rowHeadingFormat.getIndex());
      writeShort((short)sheet.colHeadingFormat.getIndex());
      writeShort((short)sheet.getHeaderHeight());
      writeShort((short)sheet.getHeaderWidth());
      flushRecord();
    }
    String topLeftText = sheet.getTopLeftText();
    if (topLeftText != null) {
      if (nativeFormat)
      {
        beginRecord((short)32501);
        writeString(topLeftText);
        flushRecord();
      }
      else
      {
        markDataLoss();
      }
    }
    // Row texts are visited from the last row down. Native output writes record 32500 for rows
    // within maxRow, and any other text is flagged as data loss.
    int textRow = sheet.rowTexts.count;
    while (textRow-- > 0) {
      String rowText = sheet.getRowText(textRow);
      if (rowText != null) {
        if ((nativeFormat) && (textRow <= maxRow))
        {
          beginRecord((short)32500);
          writeRowLimit(textRow);
          writeString(rowText);
          flushRecord();
          // Skips the loss flag that follows, since this text was written.
          continue;
        }
        markDataLoss();
      }
    }
    int textCol = sheet.colTexts.count;
    while (textCol-- > 0) {
      String colText = sheet.getColText(textCol);
      if (colText != null) {
        if ((nativeFormat) && (textCol <= maxCol))
        {
          beginRecord((short)32499);
          writeColumnLimit(textCol);
          writeString(colText);
          flushRecord();
          continue;
        }
        markDataLoss();
      }
    }
    // colIx holds the first column of the current span, taken as the previous span's last plus
    // one. A span is written only when its size or format differs from the default or it has
    // flags, and spans starting past maxCol are flagged.
    int colIx = 0;
    for (Span colInfo = sheet.colInfo.head; colInfo != null; colInfo = colInfo.next)
    {
      short colFlags = (short)(colInfo.level << 8);
      int width = colInfo.size;
      if ((colInfo.hidden) || (colInfo.size == 0)) {
        colFlags = (short)(colFlags | 0x1);
      }
      if (colInfo.collapsed) {
        colFlags = (short)(colFlags | 0x1000);
      }
      // colFlags holds the outline level in bits 8-11, bit 0 for hidden or zero width, and bit 12
      // for collapsed.
      if ((!colInfo.defaultSize) || (colInfo.format != book.getDefaultFormat()) || (colFlags != 0))
      {
        // Twip widths are converted for foreign output only; native output stores the width as
        // held.
        if ((book.isColWidthInTwips()) && (!nativeFormat)) {
          width = new WidthConverter(sheet, sheet.getDisplaySettings(), sheet.getDisplaySettings(), false, sheet.getDisplaySettings().getZoom()).convert(width, false);
        }
        if (colIx <= maxCol)
        {
          beginRecord((short)125);
          writeColumnLimit(colIx);
          writeColumnLimit(colInfo.last);
          writeShort((short)width);
          writeShort((short)colInfo.format.getIndex());
          writeShort(colFlags);
          writeShort((short)(0));
          flushRecord();
        }
        else
        {
          markDataLoss();
        }
      }
      colIx = colInfo.last + 1;
    }
    // Older formats first write a 520 record for each row below sheet.count that has cells, a
    // non-default height or flags. Each record covers the cell range the row holds, clamped to 255
    // columns. height holds the row's format index, which is the book default unless the row has
    // its own format.
    int rowIndex = 0;
    if (!extendedFormat)
    {
      for (; rowIndex < sheet.count; rowIndex++)
      {
        Span rowInfo = rows.get(rowIndex);
        short rowFlags = (short)rowInfo.level;
        short height = (short)book.getDefaultFormat().getIndex();
        if (rowInfo.collapsed) {
          rowFlags = (short)(rowFlags | 0x10);
        }
        if ((rowInfo.hidden) || (rowInfo.size == 0)) {
          rowFlags = (short)(rowFlags | 0x20);
        }
        if ((rowInfo.format != book.getDefaultFormat()) && (sheet.hasFormat(rowInfo.format)))
        {
          height = (short)rowInfo.format.getIndex();
          rowFlags = (short)(rowFlags | 0x80);
        }
        int startX = 0;
        int endX = -1;
        SheetRow cells = rowIndex < sheet.count ? sheet.rows[rowIndex] : null;
        if (cells != null)
        {
          startX = cells.getFirstIndex();
          endX = cells.cellCount - 1;
          if (startX == -1) {
            startX = 0;
          }
        }
        // A row matches the default when it uses the default size, or has the same auto-size
        // setting and is either auto-sized or of the default height.
        boolean matchesDefault = (rowInfo.defaultSize) || ((rowInfo.autoSize == defaultAuto) && ((rowInfo.autoSize) || (rowInfo.size == defaultHeight)));
        if ((cells != null) || (!matchesDefault) || (rowFlags != 0))
        {
          if (!rowInfo.autoSize) {
            rowFlags = (short)(rowFlags | 0x40);
          }
          if (rowIndex <= maxRow)
          {
            beginRecord((short)520);
            writeRowLimit(rowIndex);
            writeShort((short)clampCol(startX));
            writeShort((short)(clampCol(endX) + 1));
            // Native output sets bit 15 of the size word for rows that match the default height.
            writeShort((short)(rowInfo.size | ((nativeFormat) && (matchesDefault) ? 32768 : 0)));
            writeShort((short)(0));
            writeShort((short)(0));
            writeShort((short)(0x100 | rowFlags));
            writeShort(height);
            flushRecord();
          }
          else
          {
            markDataLoss();
          }
        }
      }
    }
    // Extended format puts all row spans into one 520 record, each span by its last row, which is
    // flushed before the cell stream starts.
    if (extendedFormat) {
      beginRecord((short)520);
    }
    Span rowSpan;
    // The loop continues from where the previous one stopped (sheet.count in older formats, 0 in
    // extended) and jumps span by span to maxRow. rows.get must return the span that contains
    // rowIndex.
    for (; rowIndex <= maxRow; rowIndex = rowSpan.last + 1)
    {
      rowSpan = rows.get(rowIndex);
      short rowFlags = (short)rowSpan.level;
      short height = 15;
      if (rowSpan.collapsed) {
        rowFlags = (short)(rowFlags | 0x10);
      }
      if ((rowSpan.hidden) || (rowSpan.size == 0)) {
        rowFlags = (short)(rowFlags | 0x20);
      }
      if ((rowSpan.format != book.getDefaultFormat()) && (sheet.hasFormat(rowSpan.format)))
      {
        height = (short)rowSpan.format.getIndex();
        rowFlags = (short)(rowFlags | 0x80);
      }
      if (extendedFormat)
      {
        if (!rowSpan.autoSize) {
          rowFlags = (short)(rowFlags | 0x40);
        }
        writeRowLimit(rowSpan.last);
        writeShort((short)(rowSpan.size | (rowSpan.defaultSize ? 32768 : 0)));
        writeShort((short)(0x100 | rowFlags));
        writeShort((short)rowSpan.format.getIndex());
      }
      else
      {
        boolean matchesDefault = (rowSpan.defaultSize) || ((rowSpan.autoSize == defaultAuto) && ((rowSpan.autoSize) || (rowSpan.size == defaultHeight)));
        if ((!matchesDefault) || (rowFlags != 0))
        {
          if (!rowSpan.autoSize) {
            rowFlags = (short)(rowFlags | 0x40);
          }
          // In older formats each row of a non-default span gets its own record. The inner loop
          // leaves rowIndex at the span's end plus one, which is also what the outer step sets.
          for (; rowIndex <= rowSpan.last; rowIndex++) {
            if (rowIndex <= maxRow)
            {
              beginRecord((short)520);
              writeRowLimit(rowIndex);
              writeShort((short)(0));
              writeShort((short)(0));
              writeShort((short)(rowSpan.size | ((nativeFormat) && (matchesDefault) ? 32768 : 0)));
              writeShort((short)(0));
              writeShort((short)(0));
              writeShort((short)(0x100 | rowFlags));
              writeShort(height);
              flushRecord();
            }
            else
            {
              markDataLoss();
            }
          }
        }
      }
    }
    if (extendedFormat)
    {
      flushRecord();
      // cells are written as differences to the previous cell
      short lastType = 1;
      // Start state shared with the reader's decoder: type 1, format 15, number 0, empty text, no
      // formula, and row and column -1.
      int lastFormat = 15;
      double lastNumber = 0.0D;
      double number = 0.0D;
      TextBuffer lastText = Obj.emptyCharBuffer;
      int lastFormula = -1;
      int lastRow = -1;
      int lastCol = -1;
      beginRecord((short)32507);
      SheetRow[] rowArray = sheet.rows;
      int rowIx = sheet.count;
      // Rows and columns are visited from last to first, so a cell directly left of the previous
      // one needs no column field.
      while (rowIx-- > 0)
      {
        SheetRow row = rowArray[rowIx];
        if (row != null)
        {
          int first = row.getFirstIndex();
          int col = row.cellCount - 1;
          if (first != -1)
          {
            SheetCell[] cells = row.cells;
            for (; col >= first; col--)
            {
              SheetCell cell = cells[col];
              if (cell != null)
              {
                short cellType = (short)((NumericValue)cell).type;
                TextBuffer text = ((NumericValue)cell).type == 2 ? ((NumericValue)cell).text : Obj.emptyCharBuffer;
                int format = cell.format.getIndex();
                Formula formula = cell.getFormula();
                int formulaIx = formula != null ? formula.getIndex() : -1;
                int changes = 0;
                if (cellType != lastType) {
                  changes |= 1;
                }
                if (((NumericValue)cell).type != 0) {
                  if (((NumericValue)cell).type == 2)
                  {
                    if (!lastText.isEqualTo(text)) {
                      changes |= 4;
                    }
                  }
                  else if ((number = ((NumericValue)cell).value) != lastNumber) {
                    changes |= 2;
                  }
                }
                if (format != lastFormat) {
                  changes |= 8;
                }
                if (formulaIx != lastFormula) {
                  changes |= 0x10;
                }
                // Moving one row up sets bit 7 with no row field; any other row change sets bit 5
                // and writes the row.
                if (rowIx != lastRow) {
                  changes |= (rowIx == lastRow - 1 ? 128 : 32);
                }
                // The column is written when it is not one left of the previous cell. For example,
                // after a cell at column 3, a cell at column 2 carries no column field.
                if (col != lastCol - 1) {
                  changes |= 0x40;
                }
                writeByte((byte)changes);
                if ((changes & 1) != 0)
                {
                  lastType = cellType;
                  writeByte((byte)cellType);
                }
                if ((changes & 2) != 0)
                {
                  lastNumber = number;
                  writeDouble(number);
                }
                else if ((changes & 4) != 0)
                {
                  lastText = text;
                  writeString(text);
                }
                if ((changes & 8) != 0)
                {
                  lastFormat = format;
                  writeShort((short)format);
                }
                if ((changes & 0x10) != 0)
                {
                  lastFormula = formulaIx;
                  writeInt(formulaIx);
                }
                if ((changes & 0x20) != 0) {
                  writeRowLimit(rowIx);
                }
                if ((changes & 0x40) != 0) {
                  writeColumnLimit(col);
                }
                lastRow = rowIx;
                lastCol = col;
              }
            }
          }
        }
      }
      // Bits 5 and 7 are never both set and bits 1 and 2 exclude each other, so no cell mask
      // equals 0xFF, which ends the stream. For example, a first cell holding 3.0 at row 5, column
      // 2 has mask 98; the cell to its left with equal value and format has mask 0.
      writeByte((byte)-1);
      flushRecord();
    }
    else
    {
      // rk is a one-element out parameter filled by toRk. Older formats write each cell as its own
      // record, merging neighbouring numeric or blank cells into one record.
      int[] rk = new int[1];
      for (int rowIx = 0; rowIx < sheet.count; rowIx++)
      {
        SheetRow row = rowIx < sheet.count ? sheet.rows[rowIx] : null;
        if (row != null)
        {
          int col = row.getFirstIndex();
          int lastCol = row.cellCount - 1;
          if (col != -1) {
            for (; col <= lastCol; col++)
            {
              SheetCell cell = col < row.cellCount ? row.cells[col] : null;
              if ((rowIx <= maxRow) && (col <= maxCol))
              {
                if (cell != null) {
                  // Formula cells write record 6 with the cached value, flags, the formula tokens
                  // or an array marker, then an array record at the array's anchor and a 519
                  // record for a string result.
                  if ((cell.flags & 0x2000) != 0)
                  {
                    Formula formula = cell.getFormula();
                    short formulaFlags = 0;
                    if (formula.isAlwaysCalc()) {
                      formulaFlags = (short)(formulaFlags | 0x1);
                    }
                    beginRecord((short)6);
                    writeRowLimit(rowIx);
                    writeColumnLimit(col);
                    writeShort((short)cell.format.getIndex());
                    // writeValue fills the 8 value bytes directly in record, so recordPos is
                    // advanced by hand.
                    cell.writeValue(record, recordPos);
                    recordPos += 8;
                    writeShort(formulaFlags);
                    writeInt(0);
                    // Array cells hold a 5-byte marker pointing at the array's first cell instead
                    // of tokens.
                    boolean isArray = formula.isArray();
                    if (isArray)
                    {
                      writeShort((short)5);
                      writeByte((byte)1);
                      writeRowLimit(formula.getRow1());
                      writeColumnLimit(formula.getCol1());
                    }
                    else
                    {
                      writeShort((short)writeFormula(formula, rowIx, col, 2));
                      writeFormulaBytes();
                    }
                    flushRecord();
                    // Only the anchor cell writes record 545 with the full range and tokens; the
                    // other cells just point to it.
                    if ((isArray) && (rowIx == formula.getRow1()) && (col == formula.getCol1()))
                    {
                      beginRecord((short)545);
                      writeRowLimit(formula.getRow1());
                      writeRowLimit(formula.getRow2());
                      writeByte((byte)formula.getCol1());
                      writeByte((byte)formula.getCol2());
                      writeShort(formulaFlags);
                      writeInt(0);
                      writeShort((short)writeFormula(formula, rowIx, col, 2));
                      writeFormulaBytes();
                      flushRecord();
                    }
                    // A formula whose value is text follows with record 519 holding the string.
                    if (((NumericValue)cell).type == 2)
                    {
                      beginRecord((short)519);
                      writeShort((short)stringBytes(((NumericValue)cell).text));
                      writeStringChars();
                      flushRecord();
                    }
                  }
                  else if (((NumericValue)cell).type == 1)
                  {
                    // A numeric cell that toRk can encode starts a run. Two or more such
                    // neighbours form record 189, a single one forms record 638, and values toRk
                    // cannot encode are written as full doubles in 515.
                    if (cell.toRk(rk))
                    {
                      // Saved because the next toRk call overwrites rk[0].
                      int firstRk = rk[0];
                      SheetCell next;
                      if ((col < lastCol) && (col < maxCol))
                      {
                        int nextCol = col + 1;
                        next = nextCol < row.cellCount ? row.cells[nextCol] : null;
                      }
                      else
                      {
                        next = null;
                      }
                      if ((next != null) && ((next.flags & 0x2000) == 0) && (next.toRk(rk)))
                      {
                        beginRecord((short)189);
                        writeRowLimit(rowIx);
                        writeColumnLimit(col);
                        writeShort((short)cell.format.getIndex());
                        writeInt(firstRk);
                        writeShort((short)next.format.getIndex());
                        writeInt(rk[0]);
                        // col now points at the last cell already written. For example, RK cells
                        // at columns 2-4 give a record with col 2, three pairs and last column 4,
                        // and the outer loop resumes at 5.
                        col++;
                        for (; (col < lastCol) && (col < maxCol); col++)
                        {
                          int nextCol = col + 1;
                          SheetCell more;
                          if (((more = nextCol < row.cellCount ? row.cells[nextCol] : null) == null)
                            || ((more.flags & 0x2000) != 0) || (!more.toRk(rk))) {
                            break;
                          }
                          writeShort((short)more.format.getIndex());
                          writeInt(rk[0]);
                        }
                        // The last column of the run ends the record.
                        writeShort((short)col);
                      }
                      else
                      {
                        beginRecord((short)638);
                        writeRowLimit(rowIx);
                        writeColumnLimit(col);
                        writeShort((short)cell.format.getIndex());
                        writeInt(firstRk);
                      }
                    }
                    else
                    {
                      beginRecord((short)515);
                      writeRowLimit(rowIx);
                      writeColumnLimit(col);
                      writeShort((short)cell.format.getIndex());
                      writeDouble(((NumericValue)cell).value);
                    }
                    flushRecord();
                  }
                  else if (((NumericValue)cell).type == 2)
                  {
                    // biff8 foreign output writes a string cell as its cache index in record 253.
                    // Other formats write the text inline in record 516.
                    if ((biff8) && (!nativeFormat))
                    {
                      ChainNode node = (ChainNode)cache.get(((NumericValue)cell).text);
                      beginRecord((short)253);
                      writeRowLimit(rowIx);
                      writeColumnLimit(col);
                      writeShort((short)cell.format.getIndex());
                      writeInt(node.index);
                      flushRecord();
                    }
                    else
                    {
                      beginRecord((short)516);
                      writeRowLimit(rowIx);
                      writeColumnLimit(col);
                      writeShort((short)cell.format.getIndex());
                      writeShort((short)stringBytes(((NumericValue)cell).text));
                      writeStringChars();
                      flushRecord();
                    }
                  }
                  else if ((((NumericValue)cell).type != 3) && (((NumericValue)cell).type != 4))
                  {
                    // Cells of any other type are written with format only. Runs of type-0
                    // neighbours become record 190 with a list of format indexes and the last
                    // column; a lone cell becomes 513.
                    SheetCell next;
                    if ((col < lastCol) && (col < maxCol))
                    {
                      int nextCol = col + 1;
                      next = nextCol < row.cellCount ? row.cells[nextCol] : null;
                    }
                    else
                    {
                      next = null;
                    }
                    if ((next != null) && ((next.flags & 0x2000) == 0) && (((NumericValue)next).type == 0))
                    {
                      beginRecord((short)190);
                      writeRowLimit(rowIx);
                      writeColumnLimit(col);
                      writeShort((short)cell.format.getIndex());
                      writeShort((short)next.format.getIndex());
                      col++;
                      for (; (col < lastCol) && (col < maxCol); col++)
                      {
                        int nextCol = col + 1;
                        SheetCell more;
                        if (((more = nextCol < row.cellCount ? row.cells[nextCol] : null) == null) || ((more.flags & 0x2000) != 0)
                          || (((NumericValue)more).type != 0)) {
                          break;
                        }
                        writeShort((short)more.format.getIndex());
                      }
                      writeShort((short)col);
                    }
                    else
                    {
                      beginRecord((short)513);
                      writeRowLimit(rowIx);
                      writeColumnLimit(col);
                      writeShort((short)cell.format.getIndex());
                    }
                    flushRecord();
                  }
                  else
                  {
                    // Type 3 writes 1 for a nonzero value or 0, then a 0 marker. Type 4 writes its
                    // error byte, then a 1 marker. The code is 5 in native output and 517
                    // otherwise.
                    beginRecord(nativeFormat ? (short)5 : (short)517);
                    writeRowLimit(rowIx);
                    writeColumnLimit(col);
                    writeShort((short)cell.format.getIndex());
                    if (((NumericValue)cell).type == 3)
                    {
                      writeByte((byte)(((NumericValue)cell).value == 0.0D ? 0 : 1));
                      writeByte((byte)0);
                    }
                    else
                    {
                      writeByte((byte)NumericValue.toErrorByte(cell.errorCode()));
                      writeByte((byte)1);
                    }
                    flushRecord();
                  }
                }
              }
              else
              {
                markDataLoss();
              }
            }
          }
        }
      }
    }
    // Each object writes itself through this writer; a false return is flagged as data loss.
    GRObjectIterator objects = sheet.getObjectIterator();
    if (objects.first())
    {
      writeIndex = 0;
      writeCount = 1;
      do
      {
        if (!objects.current.writeObj(this)) {
          markDataLoss();
        }
      } while (objects.next());
    }
    // Frozen panes are written only for foreign output; native output keeps them in record 32503.
    int refs = (!nativeFormat) && ((view.fixedRowCount > 0) || (view.fixedColCount > 0)) ? 1 : 0;
    
    // Bits 3 and 8 both come from the frozen pane setting, and bit 9 is set when the book window
    // has this sheet selected.
    short ctrlFlags = (short)((view.showFormulas ? 1 : 0) | (view.showGridlines ? 1 : 0) << 1 | ((view.showRowHeadings) || (view.showColHeadings) ? 1 : 0) << 2 | (refs != 0 ? 1 : 0) << 3 | (view.showZeros ? 1 : 0) << 4 | (view.defaultGridColor ? 1 : 0) << 5 | (view.rightToLeft ? 1 : 0) << 6 | (view.showOutlineSymbols ? 1 : 0) << 7 | (refs != 0 ? 1 : 0) << 8 | (book.window.isSheetSelected(sheet.getSheetNumber()) ? 1 : 0) << 9);
    
    beginRecord((short)574);
    writeShort(ctrlFlags);
    // With frozen rows or columns, the fixed start is written as the first visible cell; otherwise
    // the scrolled top row or left column is used.
    writeRowLimit((refs != 0) && (view.fixedRowCount > 0) ? view.fixedRow : view.topRow);
    writeColumnLimit((refs != 0) && (view.fixedColCount > 0) ? view.fixedCol : view.leftCol);
    writeInt(0);
    // biff8 adds eight zero bytes except in compact mode.
    if ((biff8) && (!compactRecords)) {
      writeShort((short)(0)); writeShort((short)(0)); writeInt(0);
    }
    flushRecord();
    
    short activePane = getActivePane(view);
    if (refs != 0)
    {
      // The pane record holds the frozen counts (ints in extended format, shorts otherwise), the
      // top row and left column, and the active pane from getActivePane.
      beginRecord((short)65);
      if (extendedFormat)
      {
        writeInt(view.fixedColCount);writeInt(view.fixedRowCount);
      }
      else
      {
        writeShort((short)view.fixedColCount);
        writeShort((short)view.fixedRowCount);
      }
      writeRowLimit(view.topRow);writeColumnLimit(view.leftCol);
      writeShort(activePane);
      flushRecord();
    }
    // An empty selection is written as a single range at 0,0. Extended format puts all ranges in
    // one record.
    if (extendedFormat)
    {
      beginRecord((short)29);
      Selection selection = view.selection;
      // A new Selection is built for the write, so the sheet's own selection stays empty.
      if (selection.getCount() == 0)
      {
        selection = new Selection();
        selection.setSelection(0, 0, 0, 0, 0, 0, 0, 0);
      }
      writeByte((byte)activePane);
      writeRowLimit(selection.activeCell.row);
      writeColumnLimit(selection.activeCell.col);
      writeShort((short)selection.getActiveRangeIndex());
      
      short len = (short)selection.getCount();
      writeShort(len);
      for (int ix = 0; ix < len; ix++)
      {
        RefRange tmp = selection.getRange(ix);
        writeRowLimit(tmp.firstRow);writeRowLimit(tmp.lastRow);
        writeColumnLimit(tmp.firstCol);writeColumnLimit(tmp.lastCol);
      }
      flushRecord();
    }
    else
    {
      Selection selection = view.selection;
      if (selection.getCount() == 0)
      {
        selection = new Selection();
        selection.setSelection(0, 0, 0, 0, 0, 0, 0, 0);
      }
      int nEntries = selection.getCount();
      // 13 header bytes precede the 6-byte ranges, so each record holds (maxRecordSize - 13) / 6
      // ranges. For example, with maxRecordSize 1024, 400 ranges go out as 168, 168 and 64, each
      // part repeating the active cell.
      int max = (maxRecordSize - 13) / 6;
      int chunk;
      for (int extents = 0; extents < nEntries; extents += chunk)
      {
        beginRecord((short)29);
        writeByte((byte)activePane);
        writeRowLimit(selection.activeCell.row);
        writeColumnLimit(selection.activeCell.col);
        writeShort((short)selection.getActiveRangeIndex());
        
        chunk = nEntries - extents;
        if (chunk > max) {
          chunk = max;
        }
        writeShort((short)chunk);
        for (int iEntry = 0; iEntry < chunk; iEntry++)
        {
          RefRange entry = selection.getRange(extents + iEntry);
          
          writeShort((short)entry.firstRow);writeShort((short)entry.lastRow);
          // Columns are stored in one byte each, so only their low 8 bits are written.
          writeByte((byte)entry.firstCol);writeByte((byte)entry.lastCol);
        }
        flushRecord();
      }
    }
    // Zoom is written as a fraction over 100.
    beginRecord((short)160);
    writeShort((short)view.getZoom());
    writeShort((short)(100));
    flushRecord();
    // Foreign output writes a 32-byte bitmap, one bit per column 0-255, that starts all set. Bits
    // are cleared for columns covered by non-default, hidden or zero-width spans.
    if (!nativeFormat)
    {
      beginRecord((short)171);
      writeShort((short)(32));
      byte[] bits = record;
      int start = recordPos;
      
      for (int ix = 32; ix-- > 0;) {
        bits[(start + ix)] = -1;
      }
      int end = 0;
      
      for (Span colInfo = sheet.colInfo.head; colInfo != null; colInfo = colInfo.next)
      {
        if ((!colInfo.defaultSize) || (colInfo.hidden) || (colInfo.size == 0)) {
          // Each span clears bits from the previous span's end to its own last column. For
          // example, a span ending at 9 after one ending at 4 clears bits 5-7 of byte 0 and bits
          // 0-1 of byte 1.
          for (int indentVal = end; (indentVal <= colInfo.last) && (indentVal < 256); indentVal++) {
            record[(recordPos + indentVal / 8)] &= ~(1 << (indentVal & 0x7));
          }
        }
        end = colInfo.last + 1;
      }
      recordPos += 32;
      
      flushRecord();
    }
    beginRecord((short)153);
    // Default column width, converted from twips for foreign output as the column records are.
    int stdWidth = sheet.colInfo.getDefaultSize();
    if ((book.isColWidthInTwips()) && (!nativeFormat)) {
      stdWidth = new WidthConverter(sheet, sheet.getDisplaySettings(), sheet.getDisplaySettings(), false, sheet.getDisplaySettings().getZoom()).convert(stdWidth, false);
    }
    writeShort((short)stdWidth);
    flushRecord();
    
    // Merged ranges exist only in biff8. The count is an int in extended format; otherwise it is
    // capped at 32767 with data loss and only that many ranges are written.
    int mergeCount = sheet.getMergedRangeCount();
    if (mergeCount > 0)
    {
      if (biff8)
      {
        beginRecord((short)229);
        if (extendedFormat)
        {
          writeInt(mergeCount);
        }
        else
        {
          if (mergeCount > 32767)
          {
            mergeCount = 32767;
            markDataLoss();
          }
          writeShort((short)mergeCount);
        }
        for (int ix = 0; ix < mergeCount; ix++)
        {
          RefRange merged = sheet.getMergedRange(ix);
          writeRowLimit(merged.firstRow);writeRowLimit(merged.lastRow);
          writeColumnLimit(merged.firstCol);writeColumnLimit(merged.lastCol);
        }
        flushRecord();
      }
      else
      {
        markDataLoss();
      }
    }
    // Each conditional format group writes a 432 record with its format count, recalculate flag,
    // bounds and ranges, followed by one 433 record per format. Non-biff8 output flags data loss
    // instead.
    int groupCount = sheet.getConditionalFormatGroupCount();
    if (groupCount > 0)
    {
      if (biff8)
      {
        if ((!extendedFormat) && (groupCount > 32767))
        {
          groupCount = 32767;
          markDataLoss();
        }
        for (int groupIx = 0; groupIx < groupCount; groupIx++)
        {
          ConditionalFormatGroup cfGroup = sheet.getConditionalFormatGroup(groupIx);
          int formatCount = cfGroup.getFormatCount();
          
          beginRecord((short)432);
          writeShort((short)formatCount);writeShort((short)(cfGroup.recalculate ? 1 : 0));
          // Insets2 right and bottom are one past the end, so 1 is subtracted to write the last
          // row and column.
          writeRowLimit(((Insets2)cfGroup.bounds).top);writeRowLimit(((Insets2)cfGroup.bounds).bottom - 1);
          writeColumnLimit(((Insets2)cfGroup.bounds).left);writeColumnLimit(((Insets2)cfGroup.bounds).right - 1);
          int numRanges = cfGroup.ranges.size();
          if (extendedFormat)
          {
            writeInt(numRanges);
          }
          else
          {
            if (numRanges > 32767)
            {
              numRanges = 32767;
              markDataLoss();
            }
            writeShort((short)numRanges);
          }
          for (int rangeIx = 0; rangeIx < numRanges; rangeIx++)
          {
            Insets2 range = cfGroup.ranges.get(rangeIx);
            writeRowLimit(range.top);writeRowLimit(range.bottom - 1);
            writeColumnLimit(range.left);writeColumnLimit(range.right - 1);
          }
          flushRecord();
          
          for (int countIx = 0; countIx < formatCount; countIx++)
          {
            ConditionalFormat condFormat = cfGroup.getFormat(countIx);
            
            beginRecord((short)433);
            writeByte((byte)condFormat.type);writeByte((byte)condFormat.operator);
            
            // lenInfo marks where the formula lengths sit. Extended format writes two formula
            // indexes there. Older formats write four zero bytes that are patched below once the
            // token lengths are known.
            int lenInfo = recordPos;
            if (extendedFormat)
            {
              writeFormulaRef(condFormat.m_formula1);
              writeFormulaRef(condFormat.m_formula2);
            }
            else
            {
              writeInt(0);
            }
            writeByte((byte)-1);
            
            // Base 195, plus bits 2-5 for each border side that is not set.
            short borderFlags = 195;
            borderFlags = (short)(borderFlags | (condFormat.leftBorderSet ? 0 : 4));
            borderFlags = (short)(borderFlags | (condFormat.rightBorderSet ? 0 : 8));
            borderFlags = (short)(borderFlags | (condFormat.topBorderSet ? 0 : 16));
            borderFlags = (short)(borderFlags | (condFormat.bottomBorderSet ? 0 : 32));
            writeByte((byte)borderFlags);
            
            // Base 248, plus bit 0 when no pattern is set. Bits 1 and 2 are added when the
            // foreground or background is unset, or when a pattern is set with style 0.
            short patternFlags = 248;
            patternFlags = (short)(patternFlags | (condFormat.patternSet ? 0 : 1));
            if ((!condFormat.foregroundSet) || ((condFormat.patternSet) && (condFormat.patternStyle == 0))) {
              patternFlags = (short)(patternFlags | 2);
            }
            if ((!condFormat.backgroundSet) || ((condFormat.patternSet) && (condFormat.patternStyle == 0))) {
              patternFlags = (short)(patternFlags | 4);
            }
            writeByte((byte)patternFlags);
            
            // Block flags show which blocks follow: 4 for font, 16 for border, 32 for pattern.
            short blockFlags = (short)(condFormat.hasFont ? 4 : 0);
            blockFlags = (short)(blockFlags | (condFormat.hasBorder ? 16 : 0));
            blockFlags = (short)(blockFlags | (condFormat.hasPattern ? 32 : 0));
            writeByte((byte)blockFlags);
            
            writeShort((short)(2));
            // The font block is mostly fixed bytes; only italic, strikeout, weight, underline,
            // colour and the matching 'set' flags come from the format.
            if (condFormat.hasFont)
            {
              writeZeros(10);
              writeShort((short)16352);
              writeZeros(6);
              writeShort((short)16352);
              writeShort((short)(1));
              writeShort((short)(80));
              writeShort((short)(83));
              writeZeros(28);
              writeShort((short)(1025));
              writeInt(14418944);
              writeInt(1595080884);writeInt(-1);
              
              short fontFlags = 0;
              fontFlags = (short)(fontFlags | (condFormat.italic ? 2 : 0));
              fontFlags = (short)(fontFlags | (condFormat.strikeout ? 128 : 0));
              writeByte((byte)fontFlags);
              writeByte((byte)(0));
              writeShort((short)(0));
              writeShort((short)(condFormat.bold ? 700 : 400));
              writeShort((short)(0));
              writeByte((byte)condFormat.underlineStyle);
              writeZeros(3);
              // An unset colour is written as -1. With default 0, limitedInt returns the colour
              // unchanged.
              writeInt(condFormat.colorSet ? limitedInt(condFormat.color, 0) : -1);writeInt(0);
              
              short fontSetFlags = 24;
              fontSetFlags = (short)(fontSetFlags | (condFormat.italicSet ? 0 : 2));
              fontSetFlags = (short)(fontSetFlags | (condFormat.strikeoutSet ? 0 : 128));
              writeByte((byte)fontSetFlags);
              writeByte((byte)(0));
              writeShort((short)(0));
              writeInt(1);writeInt(condFormat.boldSet ? 0 : 1);
              writeInt(0);
              writeInt(1);writeInt(0);
              writeInt(Integer.MAX_VALUE);
              writeShort((short)(1));
            }
            if (condFormat.hasBorder)
            {
              BorderSpec borders = condFormat.borders;
              
              // The border block uses the same bit layout as biff8 cell format words 3-6, without
              // the pattern.
              short flags1 = (short)(borders.leftStyle | borders.rightStyle << 4 | borders.topStyle << 8 | borders.bottomStyle << 12);
              
              short flags2 = (short)(limitedShort((short)borders.leftStyle, (short)borders.leftColor) | limitedShort((short)borders.rightStyle, (short)borders.rightColor) << 7);
              
              if (borders.diagonalUp) {
                flags2 = (short)(flags2 | 32768);
              }
              if (borders.diagonalDown) {
                flags2 = (short)(flags2 | 16384);
              }
              int flags3 = limitedShort((short)borders.topStyle, (short)borders.topColor) | limitedShort((short)borders.bottomStyle, (short)borders.bottomColor) << 7 | limitedShort((short)borders.diagonalStyle, (short)borders.diagonalColor) << 14 | borders.diagonalStyle << 21;
              
              writeShort(flags1);
              writeShort(flags2);
              writeInt(flags3);
            }
            if (condFormat.hasPattern)
            {
              // Pattern style goes in bits 10-15, and the foreground and background colours in
              // 7-bit fields.
              writeShort((short)(condFormat.patternStyle << 10));
              writeShort((short)(limitedInt(condFormat.patternColor, 1) | limitedInt(condFormat.patternBackColor, 0) << 7));
            }
            if (!extendedFormat)
            {
              // patch the formula sizes written as placeholders above
              if (condFormat.m_formula1 != null)
              {
                // Each token length goes little-endian into its placeholder (formula1 at lenInfo,
                // formula2 two bytes later), and the tokens are appended after the blocks.
                int lenFormula = writeFormula(condFormat.m_formula1, 0, 0, 0);
                record[lenInfo] = ((byte)lenFormula);
                record[(lenInfo + 1)] = ((byte)(lenFormula >> 8));
                
                writeFormulaBytes();
              }
              if (condFormat.m_formula2 != null)
              {
                int lenFormula = writeFormula(condFormat.m_formula2, 0, 0, 0);
                record[(lenInfo + 2)] = ((byte)lenFormula);
                record[(lenInfo + 3)] = ((byte)(lenFormula >> 8));
                
                writeFormulaBytes();
              }
            }
            flushRecord();
          }
        }
      }
      else
      {
        markDataLoss();
      }
    }
    // Data ranges belong only to extended output. Other formats flag data loss when the sheet has
    // any.
    if (extendedFormat)
    {
      writeDataRanges(sheet);
      return;
    }
    if (sheet.getDataRangeCollection().get() != null)
    {
      markDataLoss();
    }
  }
  
  /**
   * Writes the text prepared by the last stringBytes call and clears charBuffer in finally, even
   * on failure. biff8 writes a flag byte (1 for unicode, plus 8 with runs), the run count,
   * charCount characters as shorts or bytes, then position and font pairs per run. Other formats
   * write charCount encoded bytes.
   */
  public void writeStringChars()
    throws Exception
  {
    try
    {
      if (biff8)
      {
        boolean unicode = charBuffer.isUnicode();
        TextRuns trb = charBuffer.getRuns();
        // runFlag is set before the characters so writeBytes can repeat it in any overflow record
        // opened during them.
        runFlag = (unicode ? 1 : 0);
        writeByte((byte)(runFlag | (trb == null ? 0 : 8)));
        int n = 0;
        if (trb != null) {
          writeShort((short)(n = trb.count()));
        }
        // The flag is on only around the characters; the flag byte and the run data after them get
        // no width byte in overflow records.
        writingRuns = true;
        if (unicode) {
          for (int p = 0; p < charCount; p++) {
            writeShort((short)charBuffer.chars[p]);
          }
        } else {
          for (int p = 0; p < charCount; p++) {
            writeByte((byte)charBuffer.chars[p]);
          }
        }
        writingRuns = false;
        if (trb != null) {
          for (int p = 0; p < n; p++)
          {
            writeShort((short)trb.getPosition(p));
            writeShort((short)trb.fontAt(p).getIndex());
          }
        }
      }
      else
      {
        // Writes the code page bytes produced by stringBytes, cut to charCount.
        writeBytes(encodedChars, 0, charCount);
      }
    }
    finally
    {
      // Dropping the reference makes a stray second call fail instead of silently repeating the
      // old text.
      charBuffer = null;
    }
  }
  
  /**
   * Writes the character count as one byte, or two little-endian bytes in biff8, then the
   * characters. For example, a 5-character non-unicode biff8 string gives 05 00, flag 00 and 5
   * bytes.
   */
  public void writeString(TextBuffer value)
    throws Exception
  {
    int nChars = stringBytes(value);
    writeByte((byte)nChars);
    if (biff8) {
      writeByte((byte)(nChars >> 8));
    }
    writeStringChars();
  }
  
  /**
   * Uses the shared textBuffer, so the call replaces any text a pending stringBytes(String)
   * prepared.
   */
  public void writeString(String str)
    throws Exception
  {
    textBuffer.setText(str);
    writeString(textBuffer);
  }
  
  /**
   * Clears the 8-byte scratch and writes it in 8-byte steps, then the remainder. For example, 28
   * zeros go out as 8, 8, 8 and 4.
   */
  public void writeZeros(int nBytes)
    throws Exception
  {
    byte[] b = scratch;
    byte c;
    for (int p = 8; p-- > 0; b[p] = c) {
      c = 0;
    }
    while (nBytes > 8)
    {
      writeBytes(scratch, 0, 8);
      nBytes -= 8;
    }
    if (nBytes > 0) {
      writeBytes(scratch, 0, nBytes);
    }
  }
}
