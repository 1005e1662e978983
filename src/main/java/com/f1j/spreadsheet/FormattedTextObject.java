package com.f1j.spreadsheet;

import com.f1j.mvc.Adapter;
import com.f1j.mvc.HitTestContext;
import com.f1j.paint.AlignmentMap;
import com.f1j.paint.BoundsSink;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Insets2;
import com.f1j.paint.RichText;
import com.f1j.paint.TextRuns;
import com.f1j.paint.TextViewData;
import com.f1j.ui.ComponentHandle;
import com.f1j.ui.MultiFontTextArea;
import com.seldelor.util.CopyInfo;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Locale;
import com.seldelor.util.NumberValue;
import com.seldelor.util.TextBuffer;
import com.seldelor.util.TextConverter;

public class FormattedTextObject extends BaseObject {
   private RichText richText;
   private MultiFontTextArea editor;
   private View view;
   private boolean updating;

   public FormattedTextObject(SheetImpl impl) {
      super(impl);
      this.getPen().b(1);
      this.getPen().c(20);
      this.getPen().a(0);
      this.getBrush().b(1);
      this.getBrush().a(1);
      this.richText = new RichText();
      this.richText.c(true);
      this.richText.a(true);
      this.richText.b(true);
      int groupIndex = impl.getBook().getGroup().k();
      FontSpec defaultFont = new FontSpec(Locale.s_localeInfoFactory.getDocFontSansSerif(groupIndex), 200, false, false);
      defaultFont.level = 0;
      this.richText.a(defaultFont);
   }

   void attachEditor(PaintState state) {
      ((ViewContext)state.i.m.h()).a((GRObject)this);
   }

   GRObject createCopy(SheetImpl impl, CopyInfo info) throws F1Exception {
      FormattedTextObject copy = new FormattedTextObject(impl);
      copy.copyFrom(this, info);
      return copy;
   }

   void copyFrom(GRObject object, CopyInfo info) throws F1Exception {
      super.copyFrom(object, info);
      FormattedTextObject source = (FormattedTextObject)object;
      this.richText.copy(source.richText, info);
   }

   ComponentHandle createEditor(PaintState state) {
      if (this.editor == null) {
         BoundsSink bounds = state.b();
         if (bounds != null) {
            state.i.m.aq().clear();
            state.i.m.a2();
            this.editor = state.i.e().createMultiFontTextArea(!this.getBrush().e() && !this.getBrush().g() ? this.getBrush().a() : 1);
            this.editor.setWantsMouseEvents(false);
            ((ViewContext)state.i.m.h()).a(this);
            state.i.m.a(this.editor.f(), true, 3);
            this.editor.b(this.richText);
            // half the pen width converted from twips to pixels, at least one pixel
            int insetX = (int)((double)this.getPen().c() / 20.0 * 72.0 / 96.0 + 0.5) / 2;
            insetX = insetX < 1 ? 1 : insetX;
            int insetY = insetX;
            bounds.a += insetX;
            bounds.b += insetY;
            bounds.d -= insetX * 2;
            bounds.c -= insetY * 2;
            Insets2 margins = this.editor.d();
            bounds.a -= margins.b;
            bounds.b -= margins.d;
            bounds.d += margins.b + margins.c;
            bounds.c += margins.d + margins.a;
            this.editor.setBounds(bounds.a, bounds.b, this.pickHeight(bounds.d, bounds.c), this.pickWidth(bounds.d, bounds.c));
            this.editor.requestFocus();
            this.editor.select(0, ((TextBuffer)this.richText.b()).b);
            this.view = state.i.m;
         }
      }

      return this.editor;
   }

   ComponentHandle createView(Adapter adapter) {
      ComponentHandle handle = super.createView(adapter);
      TextViewData viewData = this.richText.a();
      viewData.b(20);
      handle.setViewData(viewData);
      return handle;
   }

   void paintContent(DrawContext context, PaintState state, int width, int height, Insets2 insets) {
      super.paintContent(context, state, width, height, insets);
      TextViewData viewData = null;
      if (state != null && state.h != null) {
         viewData = (TextViewData)state.h.getViewData();
      } else {
         viewData = this.richText.a();
         viewData.b(20);
      }

      int borderX = context.ae.g(this.getPen().c() / 2);
      int borderY = context.ae.h(this.getPen().c() / 2);
      borderX = borderX < 1 ? 1 : borderX;
      borderY = borderY < 1 ? 1 : borderY;
      viewData.a(context.ae, borderX, borderY, width - borderX * 2, height - borderY * 2);
   }

   void bindSheetView(ViewContext context) {
      super.ag = context.aj();
   }

   int pickWidth(int first, int second) {
      int orientation = this.richText.e();
      return orientation != 3 && orientation != 2 ? second : first;
   }

   int pickHeight(int first, int second) {
      int orientation = this.richText.e();
      return orientation != 3 && orientation != 2 ? first : second;
   }

   MultiFontTextArea getEditor() {
      return this.editor;
   }

   // the single font of the text, or null when the text has several runs
   private FontSpec getCurrentFormat() {
      TextRuns runs = this.richText.g();
      if (runs == null) {
         return TextRuns.b;
      } else {
         switch(runs.b()) {
         case 0:
            return TextRuns.b;
         case 1:
            return runs.b(0);
         default:
            return null;
         }
      }
   }

   private FontSpec toFont(CellFormat format) {
      FontSpec font = new FontSpec();
      font.faceName = format.getFontName();
      font.size = format.getFontSize();
      font.level = format.getFontColorIndex();
      font.bold = format.isFontBold();
      font.italic = format.isFontItalic();
      font.underline = format.isFontUnderline();
      font.strikeout = format.isFontStrikeout();
      font.outline = format.isFontOutline();
      font.shadow = format.isFontShadow();
      font.rotation = format.f();
      return font;
   }

   public int getFontBold() throws F1Exception {
      this.e();

      try {
         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.a() ? 1 : 0;
         }

         FormatAccessor accessor = this.createAccessor();
         return accessor.e((short)2) ? (accessor.isFontBold() ? 1 : 0) : -1;
      } finally {
         this.k();
      }
   }

   public int getFontBold(int start, int end) throws F1Exception {
      this.e();

      try {
         if (start < 0 || start >= ((TextBuffer)this.richText.b()).b) {
            throw new F1Exception((short)2);
         }

         if (end < 0 || end >= ((TextBuffer)this.richText.b()).b) {
            throw new F1Exception((short)2);
         }

         if (start > end) {
            throw new F1Exception((short)2);
         }

         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.a() ? 1 : 0;
         }

         FormatAccessor accessor = this.createRangeAccessor(start, end);
         return accessor.e((short)2) ? (accessor.isFontBold() ? 1 : 0) : -1;
      } finally {
         this.k();
      }
   }

   public int getFontColor() throws F1Exception {
      this.e();

      try {
         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return this.a(font.b());
         }

         FormatAccessor accessor = this.createAccessor();
         return accessor.e((short)6) ? accessor.getFontColor() : -1;
      } finally {
         this.k();
      }
   }

   public int getFontColor(int start, int end) throws F1Exception {
      this.e();

      try {
         if (start < 0 || start >= ((TextBuffer)this.richText.b()).b) {
            throw new F1Exception((short)2);
         }

         if (end < 0 || end >= ((TextBuffer)this.richText.b()).b) {
            throw new F1Exception((short)2);
         }

         if (start > end) {
            throw new F1Exception((short)2);
         }

         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return this.a(font.b());
         }

         FormatAccessor accessor = this.createRangeAccessor(start, end);
         return accessor.e((short)6) ? accessor.getFontColor() : -1;
      } finally {
         this.k();
      }
   }

   public int getFontItalic() throws F1Exception {
      this.e();

      try {
         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.d() ? 1 : 0;
         }

         FormatAccessor accessor = this.createAccessor();
         return accessor.e((short)3) ? (accessor.isFontItalic() ? 1 : 0) : -1;
      } finally {
         this.k();
      }
   }

   public int getFontItalic(int start, int end) throws F1Exception {
      this.e();

      try {
         if (start < 0 || start >= ((TextBuffer)this.richText.b()).b) {
            throw new F1Exception((short)2);
         }

         if (end < 0 || end >= ((TextBuffer)this.richText.b()).b) {
            throw new F1Exception((short)2);
         }

         if (start > end) {
            throw new F1Exception((short)2);
         }

         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.d() ? 1 : 0;
         }

         FormatAccessor accessor = this.createRangeAccessor(start, end);
         return accessor.e((short)3) ? (accessor.isFontItalic() ? 1 : 0) : -1;
      } finally {
         this.k();
      }
   }

   public String getFontName() throws F1Exception {
      this.e();

      try {
         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.e();
         }

         FormatAccessor accessor = this.createAccessor();
         return accessor.e((short)0) ? accessor.getFontName() : null;
      } finally {
         this.k();
      }
   }

   public String getFontName(int start, int end) throws F1Exception {
      this.e();

      try {
         if (start < 0 || start >= ((TextBuffer)this.richText.b()).b) {
            throw new F1Exception((short)2);
         }

         if (end < 0 || end >= ((TextBuffer)this.richText.b()).b) {
            throw new F1Exception((short)2);
         }

         if (start > end) {
            throw new F1Exception((short)2);
         }

         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.e();
         }

         FormatAccessor accessor = this.createRangeAccessor(start, end);
         return accessor.e((short)0) ? accessor.getFontName() : null;
      } finally {
         this.k();
      }
   }

   public int getFontSize() throws F1Exception {
      this.e();

      try {
         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.c();
         }

         FormatAccessor accessor = this.createAccessor();
         return accessor.e((short)1) ? accessor.getFontSize() : -1;
      } finally {
         this.k();
      }
   }

   public int getFontSize(int start, int end) throws F1Exception {
      this.e();

      try {
         if (start < 0 || start >= ((TextBuffer)this.richText.b()).b) {
            throw new F1Exception((short)2);
         }

         if (end < 0 || end >= ((TextBuffer)this.richText.b()).b) {
            throw new F1Exception((short)2);
         }

         if (start > end) {
            throw new F1Exception((short)2);
         }

         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.c();
         }

         FormatAccessor accessor = this.createRangeAccessor(start, end);
         return accessor.e((short)1) ? accessor.getFontSize() : -1;
      } finally {
         this.k();
      }
   }

   public int getFontUnderline() throws F1Exception {
      this.e();

      try {
         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.g() ? 1 : 0;
         }

         FormatAccessor accessor = this.createAccessor();
         return accessor.e((short)4) ? (accessor.isFontUnderline() ? 1 : 0) : -1;
      } finally {
         this.k();
      }
   }

   public int getFontUnderline(int start, int end) throws F1Exception {
      this.e();

      try {
         if (start < 0 || start >= ((TextBuffer)this.richText.b()).b) {
            throw new F1Exception((short)2);
         }

         if (end < 0 || end >= ((TextBuffer)this.richText.b()).b) {
            throw new F1Exception((short)2);
         }

         if (start > end) {
            throw new F1Exception((short)2);
         }

         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.g() ? 1 : 0;
         }

         FormatAccessor accessor = this.createRangeAccessor(start, end);
         return accessor.e((short)4) ? (accessor.isFontUnderline() ? 1 : 0) : -1;
      } finally {
         this.k();
      }
   }

   private FormatAccessor createAccessor() {
      FormatAccessor accessor = new FormatAccessor(this);
      this.loadAttributes(accessor);
      return accessor;
   }

   private FormatAccessor createRangeAccessor(int start, int end) {
      FormatAccessor accessor = new FormatAccessor(this);
      this.loadRange(accessor, start, end);
      return accessor;
   }

   protected void loadAttributes(FormatAccessor accessor) {
      super.loadAttributes(accessor);
      accessor.b(this.richText.h());
      accessor.b(TextRuns.b, this.richText.g());

      try {
         accessor.indexes2Values();
      } catch (Exception ignored) {
      }

   }

   private void loadRange(FormatAccessor accessor, int start, int end) {
      accessor.b(false);
      TextRuns runs = this.richText.g();
      switch(runs.b()) {
      case 0:
         accessor.c(TextRuns.b);
         break;
      case 1:
         accessor.c(runs.b(0));
         break;
      default:
         accessor.c(runs.b(runs.a(start)));
         int position = start + 1;

         while(position <= end) {
            accessor.a(runs.b(runs.a(position)));
            ++position;
         }
      }

      accessor.indexes2Values();
   }

   public int getHorizontalAlignment() throws F1Exception {
      this.e();

      try {
         return AlignmentMap.toHorizontal(this.richText.c());
      } finally {
         this.k();
      }
   }

   public String getText() throws F1Exception {
      this.e();

      try {
         return this.richText.i().toString();
      } finally {
         this.k();
      }
   }

   public short getType() {
      return 6;
   }

   public int getVerticalAlignment() throws F1Exception {
      this.e();

      try {
         return AlignmentMap.toVertical(this.richText.j());
      } finally {
         this.k();
      }
   }

   boolean hitTest(ViewContext context, int x1, int y1, int x2, int y2, boolean flag, HitTestContext hit) {
      return super.hitTest(context, x1, y1, x2, y2, flag, hit) ? true : (this.getBrush().g() ? super.a(x2, y2, x1, y1, false) : false);
   }

   private int measureText(RecordWriter writer, String text) {
      if (text != null && text.length() >= 1) {
         if (!((RecordStream)writer).p) {
            return writer.a(text);
         }

         boolean savedFlag = ((RecordStream)writer).p;
         TextConverter converter = this.a((RecordStream)writer);

         try {
            if (!this.c((RecordStream)writer)) {
               ((RecordStream)writer).p = false;
            }

            return writer.a(text);
         } finally {
            this.a(writer, converter);
            ((RecordStream)writer).p = savedFlag;
         }
      } else {
         return 0;
      }
   }

   protected int readRecord(RecordReader reader) throws Exception {
      int result = super.readRecord(reader);
      if (this.b((RecordStream)reader) && reader.c) {
         reader.j();
         reader.j();
         int options = reader.m();
         this.richText.e(AlignmentMap.fromHorizontal(options >> 1 & 7));
         this.richText.h(AlignmentMap.fromVertical(options >> 4 & 7));
         int orientation = reader.m();
         this.richText.f(orientation);
         reader.b(6);
         int textLength = reader.m();
         if (textLength > 0) {
            int runBytes = reader.m();
            int runCount = runBytes > 0 ? runBytes / 8 - 1 : 0;
            reader.b(4);
            reader.j();
            String text = reader.d(textLength);
            reader.j();
            if (runCount > 0) {
               this.readFormattedText(reader, text, runCount);
            }
         }
      } else {
         int textLength = reader.m();
         reader.b(2);
         int runBytes = reader.m();
         int fontIndex = reader.m();
         reader.b(2);
         int options = reader.m();
         this.richText.e(AlignmentMap.fromHorizontal(options >> 1 & 7));
         this.richText.h(AlignmentMap.fromVertical(options >> 4 & 7));
         int orientation = reader.m();
         this.richText.f(orientation);
         reader.b(12);
         this.g(reader);
         if (textLength > 0) {
            if (this.c((RecordStream)reader)) {
               this.readPlainText(reader, textLength, runBytes, fontIndex);
            } else {
               this.readRuns(reader, textLength, runBytes, fontIndex);
            }
         }

         this.a(reader, true);
      }

      return result;
   }

   private void readBytes(RecordReader reader, byte[] target, int offset, int length) throws Exception {
      byte[] chunk = new byte[length];
      reader.a(chunk, length);
      System.arraycopy(chunk, 0, target, offset, length);
   }

   private void readRuns(RecordReader reader, int textLength, int runBytes, int fontIndex) throws Exception {
      byte[] textBytes = new byte[textLength];
      FontSpec[] fonts = null;
      int[] offsets = null;
      int firstChunk = Math.min(((RecordStream)reader).j - ((RecordStream)reader).g - runBytes, textLength);
      reader.a(textBytes, firstChunk);
      int remaining = textLength - firstChunk;
      if (remaining <= 0 && ((RecordStream)reader).g % 2 != 0) {
         reader.b(1);
      }

      if (runBytes != 0) {
         fonts = new FontSpec[runBytes / 8 - 1];
         offsets = new int[fonts.length];

         for(int i = 0; i < fonts.length; ++i) {
            offsets[i] = reader.m();
            int runFont = reader.m();
            fonts[i] = this.sheet.e.o(runFont);
            reader.b(4);
         }

         reader.b(8);
      }

      if (remaining > 0) {
         this.readBytes(reader, textBytes, firstChunk, remaining);
         if (((RecordStream)reader).g % 2 != 0) {
            reader.b(1);
         }
      }

      short codePage = this.sheet.getBook().getGroup().e();
      TextConverter converter = Locale.s_localeInfoFactory.getTextConverter(codePage == 0 ? Locale.getCodePage(Locale.s_localeInfoFactory.getDefault()) : codePage);
      TextBuffer buffer = new TextBuffer();
      converter.toUnicode(buffer, textBytes, 0, textBytes.length);
      if (runBytes == 0) {
         this.richText.a(buffer.toString(), this.sheet.e.o(fontIndex));
      } else {
         this.richText.a(buffer.toString(), fonts, offsets);
      }

   }

   private void readPlainText(RecordReader reader, int textLength, int runBytes, int fontIndex) throws Exception {
      String text = reader.d(textLength);
      if (((RecordStream)reader).g % 2 != 0) {
         reader.b(1);
      }

      if (runBytes == 0) {
         this.richText.a(text, this.sheet.e.o(fontIndex));
      } else {
         this.readFormattedText(reader, text, runBytes / 8 - 1);
      }

   }

   private void readFormattedText(RecordReader reader, String text, int runCount) throws Exception {
      FontSpec[] fonts = new FontSpec[runCount];
      int[] offsets = new int[runCount];

      for(int i = 0; i < runCount; ++i) {
         offsets[i] = reader.m();
         int runFont = reader.m();
         fonts[i] = this.sheet.e.o(runFont);
         reader.b(4);
      }

      reader.b(8);
      this.richText.a(text, fonts, offsets);
   }

   void loadCell() throws F1Exception {
      if (this.updating) {
         return;
      }

      this.updating = true;
      if (this.f != 0) {
         super.loadCell();
         SheetCell cell = this.sheet.d(super.d, this.e);
         if (cell != null && ((NumberValue)cell).c != 0) {
            String text = this.sheet.getText(super.d, this.e);
            if (((NumberValue)cell).c == 2) {
               TextRuns runs = cell.k();
               if (runs == null) {
                  CellFormat format = this.sheet.e.getCellFormat(this.sheet.getSheetNumber(), super.d, this.e, this.sheet.getSheetNumber(), super.d, this.e);
                  if (text == null) {
                     this.setText((String)null);
                  } else if (format == null) {
                     this.setText(text);
                  } else {
                     this.setTextWithFormat(text, this.toFont(format));
                  }
               } else {
                  this.setTextWithRuns(text, runs);
               }
            } else {
               CellFormat format = this.sheet.e.getCellFormat(this.sheet.getSheetNumber(), super.d, this.e, this.sheet.getSheetNumber(), super.d, this.e);
               if (text == null) {
                  this.setText((String)null);
               } else if (format == null) {
                  this.setText(text);
               } else {
                  this.setTextWithFormat(text, this.toFont(format));
               }
            }
         } else {
            this.syncToCell();
         }
      }

      this.updating = false;
   }

   void endEdit(boolean commit) {
      if (this.editor != null) {
         if (commit) {
            this.editor.a(this.richText);
            TextRuns runs = this.richText.g();

            for(int i = 0; i < runs.b(); ++i) {
               runs.a(i, (FontSpec)this.sheet.e.ab.a(runs.b(i)));
            }

            this.syncToCell();
         }

         if (this.view != null) {
            this.view.b(this.editor.f(), true);
            this.view.requestFocus();
            this.view = null;
         }

         this.editor = null;
         this.update(true);
      }

   }

   public void setFontBold(boolean bold) throws F1Exception {
      this.e();

      try {
         FormatAccessor accessor = this.createAccessor();
         accessor.setFontBold(bold);
         this.applyAttributes(accessor);
         this.update();
      } finally {
         this.k();
      }

   }

   public void setFontBold(boolean bold, int start, int end) throws F1Exception {
      this.e();

      try {
         FormatAccessor accessor = this.createRangeAccessor(start, end);
         accessor.setFontBold(bold);
         this.applyRangeAttributes(accessor, start, end);
         this.update();
      } finally {
         this.k();
      }

   }

   public void setFontColor(int color) throws F1Exception {
      this.e();

      try {
         FormatAccessor accessor = this.createAccessor();
         accessor.setFontColor(color);
         this.applyAttributes(accessor);
         this.update();
      } finally {
         this.k();
      }

   }

   public void setFontColor(int color, int start, int end) throws F1Exception {
      this.e();

      try {
         if (start >= 0 && start < ((TextBuffer)this.richText.b()).b) {
            if (end < 0 || end >= ((TextBuffer)this.richText.b()).b) {
               throw new F1Exception((short)2);
            }

            if (start > end) {
               throw new F1Exception((short)2);
            }

            FormatAccessor accessor = this.createRangeAccessor(start, end);
            accessor.setFontColor(color);
            this.applyRangeAttributes(accessor, start, end);
            this.update();
         } else {
            throw new F1Exception((short)2);
         }
      } finally {
         this.k();
      }

   }

   public void setFontItalic(boolean italic) throws F1Exception {
      this.e();

      try {
         FormatAccessor accessor = this.createAccessor();
         accessor.setFontItalic(italic);
         this.applyAttributes(accessor);
         this.update();
      } finally {
         this.k();
      }

   }

   public void setFontItalic(boolean italic, int start, int end) throws F1Exception {
      this.e();

      try {
         FormatAccessor accessor = this.createRangeAccessor(start, end);
         accessor.setFontItalic(italic);
         this.applyRangeAttributes(accessor, start, end);
         this.update();
      } finally {
         this.k();
      }

   }

   public void setFontName(String name) throws F1Exception {
      this.e();

      try {
         FormatAccessor accessor = this.createAccessor();
         accessor.setFontName(name);
         this.applyAttributes(accessor);
         this.update();
      } finally {
         this.k();
      }

   }

   public void setFontName(String name, int start, int end) throws F1Exception {
      this.e();

      try {
         if (start >= 0 && start < ((TextBuffer)this.richText.b()).b) {
            if (end < 0 || end >= ((TextBuffer)this.richText.b()).b) {
               throw new F1Exception((short)2);
            }

            if (start > end) {
               throw new F1Exception((short)2);
            }

            FormatAccessor accessor = this.createRangeAccessor(start, end);
            accessor.setFontName(name);
            this.applyRangeAttributes(accessor, start, end);
            this.update();
         } else {
            throw new F1Exception((short)2);
         }
      } finally {
         this.k();
      }

   }

   public void setFontSize(int size) throws F1Exception {
      this.e();

      try {
         FormatAccessor accessor = this.createAccessor();
         accessor.setFontSize(size);
         this.applyAttributes(accessor);
         this.update();
      } finally {
         this.k();
      }

   }

   public void setFontSize(int size, int start, int end) throws F1Exception {
      this.e();

      try {
         if (start >= 0 && start < ((TextBuffer)this.richText.b()).b) {
            if (end < 0 || end >= ((TextBuffer)this.richText.b()).b) {
               throw new F1Exception((short)2);
            }

            if (start > end) {
               throw new F1Exception((short)2);
            }

            FormatAccessor accessor = this.createRangeAccessor(start, end);
            accessor.setFontSize(size);
            this.applyRangeAttributes(accessor, start, end);
            this.update();
         } else {
            throw new F1Exception((short)2);
         }
      } finally {
         this.k();
      }

   }

   public void setFontUnderline(boolean underline) throws F1Exception {
      this.e();

      try {
         FormatAccessor accessor = this.createAccessor();
         accessor.setFontUnderline(underline);
         this.applyAttributes(accessor);
         this.update();
      } finally {
         this.k();
      }

   }

   public void setFontUnderline(boolean underline, int start, int end) throws F1Exception {
      this.e();

      try {
         FormatAccessor accessor = this.createRangeAccessor(start, end);
         accessor.setFontUnderline(underline);
         this.applyRangeAttributes(accessor, start, end);
         this.update();
      } finally {
         this.k();
      }

   }

   void resetRuns() {
      if (this.richText != null) {
         TextRuns runs = this.richText.g();
         if (runs != null) {
            int runCount = runs.b();

            for(int i = 0; i < runCount; ++i) {
               runs.a(i, (FontSpec)this.sheet.e.ab.a(runs.b(i)));
               runs.b(i).v();
            }

         }
      }
   }

   protected void applyAttributes(FormatAccessor accessor) {
      if (this.b(accessor)) {
         this.e();

         try {
            this.update(true);
            super.applyAttributes(accessor);
            accessor.a(this.richText.h());
            if (accessor.p()) {
               TextRuns runs = this.richText.g();
               int runCount = runs.b();
               FontSpec font = new FontSpec();
               if (accessor.o() || runCount < 1) {
                  accessor.b(font);
                  this.richText.a((FontSpec)this.sheet.e.ab.a(font));
               } else {
                  for(int i = 0; i < runCount; ++i) {
                     font.a(runs.b(i));
                     accessor.b(font);
                     runs.a(i, (FontSpec)this.sheet.e.ab.a(font));
                  }

                  this.richText.d(32);
               }
            }

            this.update(true);
         } catch (Throwable ignored) {
         } finally {
            this.k();
         }

      }
   }

   private void applyRangeAttributes(FormatAccessor accessor, int start, int end) {
      if (this.b(accessor)) {
         try {
            accessor.values2Indexes();
         } catch (Exception ignored) {
         }

         TextRuns runs = this.richText.g();

         for(int position = start; position <= end; ++position) {
            FontSpec font = new FontSpec();
            font.a(runs.b(runs.a(position)));
            accessor.b(font);
            this.richText.a(font, position, 1);
         }

      }
   }

   public void setHorizontalAlignment(int alignment) throws F1Exception {
      this.e();

      try {
         if (alignment >= 1 && alignment <= 4) {
            this.richText.e(AlignmentMap.fromHorizontal(alignment));
            this.update();
         } else {
            throw new F1Exception((short)2);
         }
      } finally {
         this.k();
      }

   }

   private void writeRuns(TextRuns runs) {
      try {
         SheetCell cell = this.sheet.d(super.d, this.e);
         if (cell != null) {
            cell.a(runs);
         }

         this.sheet.a(super.d, true, true);
      } catch (Exception ignored) {
      }

   }

   public void setText(String text) throws F1Exception {
      this.e();

      try {
         this.richText.a(text);
         this.update();
      } finally {
         this.k();
      }

   }

   public void setTextWithFormat(String text, FontSpec font) throws F1Exception {
      this.e();

      try {
         this.richText.a(text, font);
         this.update();
      } finally {
         this.k();
      }

   }

   private void setTextWithRuns(String text, TextRuns runs) throws F1Exception {
      if (text == null) {
         this.setText((String)null);
      } else if (runs == null) {
         this.setText(text);
      } else if (runs.b() < 1) {
         this.setText(text);
      } else if (runs.b() == 1) {
         this.setTextWithFormat(text, runs.b(0));
      } else {
         FontSpec[] fonts = new FontSpec[runs.b()];
         int[] offsets = new int[runs.b()];

         for(int i = 0; i < runs.b(); ++i) {
            fonts[i] = runs.b(i);
            offsets[i] = runs.c(i);
         }

         this.setRuns(text, fonts, offsets);
      }

   }

   public void setRuns(String text, FontSpec[] fonts, int[] offsets) throws F1Exception {
      if (text == null && fonts == null && offsets == null) {
         this.setText((String)null);
      } else {
         if (text != null && fonts != null && offsets != null && fonts.length == offsets.length) {
            if (fonts.length == 0) {
               this.setTextWithFormat(text, (FontSpec)null);
            } else {
               // run offsets must be strictly increasing
               for(int i = 0; i < fonts.length - 1; ++i) {
                  if (offsets[i] >= offsets[i + 1]) {
                     throw new F1Exception((short)2);
                  }
               }

               int length = text.length();

               for(int i = 0; i < fonts.length; ++i) {
                  if (offsets[i] < 0 || offsets[i] >= length || fonts[i] == null) {
                     throw new F1Exception((short)2);
                  }
               }

               this.e();

               try {
                  this.richText.a(text, fonts, offsets);
                  this.update();
               } finally {
                  this.k();
               }

            }
         } else {
            throw new F1Exception((short)2);
         }
      }
   }

   public void setVerticalAlignment(int alignment) throws F1Exception {
      this.e();

      try {
         if (alignment >= 1 && alignment <= 4) {
            this.richText.h(AlignmentMap.fromVertical(alignment));
            this.update();
         } else {
            throw new F1Exception((short)2);
         }
      } finally {
         this.k();
      }

   }

   public void update(boolean flag) {
      super.update(flag);
      this.syncToCell();
   }

   private void syncToCell() {
      if (this.f != 0) {
         this.e();

         try {
            TextRuns runs = this.richText.g();
            String text = this.getText();
            SheetCell cell = this.sheet.d(super.d, this.e);
            if (cell != null && ((NumberValue)cell).c != 0) {
               if (!text.equals(this.sheet.getText(super.d, this.e))) {
                  this.sheet.setText(super.d, this.e, text);
                  this.writeRuns(runs);
               } else {
                  TextRuns cellRuns = cell.k();
                  if (cellRuns == null) {
                     if (runs.b() > 1) {
                        this.writeRuns(runs);
                     } else {
                        FontSpec font = runs.b(0);
                        if (!font.equals(this.toFont(this.sheet.e.getCellFormat(this.sheet.getSheetNumber(), super.d, this.e, this.sheet.getSheetNumber(), super.d, this.e)))) {
                           this.writeRuns(runs);
                        }
                     }
                  } else if (!runs.b(cellRuns)) {
                     this.writeRuns(runs);
                  }
               }
            } else {
               this.sheet.setText(super.d, this.e, text);
               this.writeRuns(runs);
            }
         } catch (Exception ignored) {
         } finally {
            this.k();
         }

      }
   }

   protected boolean writeRecord(RecordWriter writer) throws Exception {
      if (!super.writeRecord(writer)) {
         return false;
      } else {
         int savedLimit = writer.f;
         writer.f = 32767;

         try {
            String text = this.richText.i().toString();
            int textLength = this.measureText(writer, text);
            writer.l = null;
            writer.b((short)textLength);
            writer.b((short)0);
            int runBytes = (this.richText.d() + 1) * 8;
            writer.b((short)runBytes);
            writer.h(4);
            writer.b((short)(AlignmentMap.toHorizontal(this.richText.c()) << 1 | AlignmentMap.toVertical(this.richText.j()) << 4));
            writer.b((short)this.richText.e());
            writer.h(12);
            this.f(writer);
            if (textLength > 0) {
               this.writeTextRecord(writer, text, runBytes);
            } else {
               this.writeFormats(writer, textLength);
            }

            this.a(writer, true);
         } finally {
            writer.f = savedLimit;
         }

         return true;
      }
   }

   private void writeText(RecordWriter writer, int textLength, int runBytes) throws Exception {
      int terminatorOffset = textLength;
      int chunk = Math.min(writer.y - ((RecordStream)writer).g - runBytes, textLength);
      writer.a(writer.u, 0, chunk);
      int remaining = textLength - chunk;
      if (remaining <= 0 && ((RecordStream)writer).g % 2 != 0) {
         writer.a((byte)0);
      }

      this.writeFormats(writer, terminatorOffset);
      if (remaining > 0) {
         int offset = chunk;

         // the rest of the text goes into continuation records
         while(remaining > 0) {
            writer.t();
            writer.a((short)60);
            chunk = Math.min(writer.y - ((RecordStream)writer).g, remaining);
            writer.a(writer.u, offset, chunk);
            remaining -= chunk;
            offset += chunk;
         }

         if (((RecordStream)writer).g % 2 != 0) {
            writer.a((byte)0);
         }
      }

      writer.l = null;
   }

   // one eight-byte entry per run followed by a terminating entry
   private void writeFormats(RecordWriter writer, int endOffset) throws Exception {
      for(int i = 0; i < this.richText.d(); ++i) {
         writer.b((short)this.richText.c(i));
         writer.b((short)this.richText.b(i).n());
         writer.b((short)0);
         writer.b((short)0);
      }

      writer.b((short)endOffset);
      writer.b((short)0);
      writer.b((short)0);
      writer.b((short)0);
   }

   private void writeTextRecord(RecordWriter writer, String text, int runBytes) throws Exception {
      int textLength = this.measureText(writer, text);
      if (textLength > 0) {
         if (this.c((RecordStream)writer)) {
            writer.w();
            if (((RecordStream)writer).g % 2 != 0) {
               writer.a((byte)0);
            }

            this.writeFormats(writer, textLength);
         } else {
            this.writeText(writer, textLength, runBytes);
         }

      }
   }
}
