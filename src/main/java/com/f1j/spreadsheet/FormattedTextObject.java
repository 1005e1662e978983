/*
 * Represents a text box object on a sheet whose text is split into font runs. It paints the text
 * inside its border and lets the user edit it in a multi-font text area, opened by createEditor
 * and closed by endEdit. It reads and sets font and alignment over the whole text or a character
 * range, and reads and writes the object's binary record. Getters load a FormatAccessor from the
 * runs. Setters change that accessor and write it back through applyAttributes or
 * applyRangeAttributes, then call update(true), which runs syncToCell to copy the text and runs
 * into the sheet cell at row and col. Public accessors wrap their work in beginUpdate and
 * endUpdate.
 */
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
import com.seldelor.util.TextBuffer;
import com.seldelor.util.TextConverter;

import java.awt.Component;

/**
 * The richText field holds the text, its runs, alignment and orientation. The other fields exist
 * only while an edit session is open, apart from updating, which blocks re-entry into
 * applyInitialValue.
 */
public class FormattedTextObject extends BaseObject {
   /**
    * Owns the text, the font runs, the alignment and the orientation. Painting, editing, the
    * format accessors and record I/O all read or write this one object.
    */
   private RichText richText;
   /**
    * The open editor, or null when no edit is in progress. createEditor sets it and endEdit clears
    * it, so a non-null value means an edit session is active.
    */
   private MultiFontTextArea editor;
   /**
    * The view that hosts the editor. endEdit needs it to remove the editor and hand focus back; it
    * is null outside an edit session.
    */
   private View view;
   /**
    * True while applyInitialValue is pulling text from the cell, so a nested call to it returns
    * without doing anything.
    */
   private boolean updating;

   /**
    * Sets up the default look: pen mode 1 with pen width 20, brush kind 1 with brush row 1, and
    * text that wraps, spans several lines and is clipped. The default font is the document
    * sans-serif face for the book group's UI locale, at size 200 and level 0.
    */
   public FormattedTextObject(SheetImpl impl) {
      super(impl);
      this.getPen().setMode(1);
      this.getPen().setCol(20);
      this.getPen().setRow(0);
      this.getBrush().setKind(1);
      this.getBrush().setRow(1);
      this.richText = new RichText();
      this.richText.setWordWrap(true);
      this.richText.setMultiLine(true);
      this.richText.setClipped(true);
      int groupIndex = impl.getBook().getGroup().getUILocaleId();
      FontSpec defaultFont = new FontSpec(Locale.s_localeInfoFactory.getDocFontSansSerif(groupIndex), 200, false, false);
      defaultFont.level = 0;
      this.richText.setFont(defaultFont);
   }

   /**
    * Registers this object with the view's context as the object being edited, without creating an
    * editor component.
    */
   void attachEditor(ObjectLink state) {
      ((ViewContext)state.view.getViewContext()).editObject(this);
   }

   /**
    * Builds a fresh object on the target sheet and lets copyFrom copy the base state and the rich
    * text into it, so the copy has no editor or view of its own.
    */
   GRObject copy(SheetImpl impl, CopyInfo info) throws F1Exception {
      FormattedTextObject copy = new FormattedTextObject(impl);
      copy.copyFrom(this, info);
      return copy;
   }

   /**
    * Calls the base copy first, then copies the rich text with the same CopyInfo. The cast assumes
    * the source is a FormattedTextObject.
    */
   void copyFrom(GRObject object, CopyInfo info) throws F1Exception {
      super.copyFrom(object, info);
      FormattedTextObject source = (FormattedTextObject)object;
      this.richText.copy(source.richText, info);
   }

   /**
    * Opens an editor only when none exists and the link supplies bounds. If the bounds are null
    * and no editor exists, it returns null. The selection is cleared and repainted first so no
    * selection handles are drawn over the editor.
    */
   ComponentHandle createEditor(ObjectLink state) {
      if (this.editor == null) {
         BoundsSink bounds = state.getBounds();
         if (bounds != null) {
            state.view.getSelection().selectObject(null);
            state.view.repaintSelection();
            // The editor background uses the brush row when the brush is neither flagged nor
            // empty, and row 1 otherwise.
            this.editor = state.view.getAdapter().createMultiFontTextArea(!this.getBrush().isFlagged() && !this.getBrush().isEmpty() ? this.getBrush().getRow() : 1);
            this.editor.setWantsMouseEvents(false);
            ((ViewContext)state.view.getViewContext()).editObject(this);
            state.view.addEditor((Component)this.editor, true, 3);
            this.richText.showIn(this.editor);
            // half the pen width converted from twips to pixels, at least one pixel
            int insetX = (int)((double)this.getPen().getCol() / 20.0 * 96.0 / 72.0 + 0.5) / 2;
            insetX = insetX < 1 ? 1 : insetX;
            int insetY = insetX;
            bounds.x += insetX;
            bounds.y += insetY;
            bounds.width -= insetX * 2;
            bounds.height -= insetY * 2;
            // After the pen inset, the bounds are grown by the editor's own border margins, so the
            // editor's text area, not its outer edge, lines up with the box interior.
            Insets2 margins = this.editor.getBorderMargin();
            bounds.x -= margins.left;
            bounds.y -= margins.top;
            bounds.width += margins.left + margins.right;
            bounds.height += margins.top + margins.bottom;
            // The width argument is pickHeight(width, height) and the height argument is
            // pickWidth(width, height). For orientations 2 and 3 these return swapped values, so
            // the editor is laid out rotated; for every other orientation the bounds pass through
            // unchanged.
            this.editor.setBounds(bounds.x, bounds.y, this.pickHeight(bounds.width, bounds.height), this.pickWidth(bounds.width, bounds.height));
            this.editor.requestFocus();
            // Selects the whole text, from 0 to its length, so typing replaces it. The view is
            // saved last, once the editor is fully placed.
            this.editor.select(0, this.richText.length());
            this.view = state.view;
         }
      }

      return this.editor;
   }

   /**
    * Attaches the rich text's own view data, with margin 20, to the new component so the component
    * paints the same runs this object holds.
    */
   ComponentHandle createView(Adapter adapter) {
      ComponentHandle handle = super.createView(adapter);
      TextViewData viewData = this.richText.getViewData();
      viewData.setMargin(20);
      handle.setViewData(viewData);
      return handle;
   }

   /**
    * Prefers the view data attached to the link. A null link, or a link without view data, falls
    * back to the rich text's view data with margin 20, the same setup createView uses.
    */
   void paintContent(DrawContext context, ObjectLink state, int width, int height, Insets2 insets) {
      super.paintContent(context, state, width, height, insets);
      TextViewData viewData = null;
      if (state != null && state.getViewData() != null) {
         viewData = (TextViewData)state.getViewData();
      } else {
         viewData = this.richText.getViewData();
         viewData.setMargin(20);
      }

      // The border is half the pen width converted to pixels on each axis, at least 1 pixel.
      // Example: a 100 by 40 pixel box with a 1-pixel border paints the text in a 98 by 38 area at
      // offset (1, 1).
      int borderX = context.graphics.toPixelsX(this.getPen().getCol() / 2);
      int borderY = context.graphics.toPixelsY(this.getPen().getCol() / 2);
      borderX = borderX < 1 ? 1 : borderX;
      borderY = borderY < 1 ? 1 : borderY;
      viewData.paint(context.graphics, borderX, borderY, width - borderX * 2, height - borderY * 2);
   }

   /**
    * Binds the object to the context's active view by storing it in the inherited boundView.
    */
   void bindSheetView(ViewContext context) {
      super.boundView = context.getActiveView();
   }

   /**
    * Returns first for orientations 2 and 3 and second otherwise. pickHeight does the opposite, so
    * together they swap a width and height pair for those two orientations.
    */
   int pickWidth(int first, int second) {
      int orientation = this.richText.getOrientation();
      return orientation != 3 && orientation != 2 ? second : first;
   }

   int pickHeight(int first, int second) {
      int orientation = this.richText.getOrientation();
      return orientation != 3 && orientation != 2 ? first : second;
   }

   MultiFontTextArea getEditor() {
      return this.editor;
   }

   // the single font of the text, or null when the text has several runs
   private FontSpec getCurrentFormat() {
      TextRuns runs = this.richText.getRuns();
      // A missing run table is treated the same as an empty one: the default font stands for the
      // whole text.
      if (runs == null) {
         return TextRuns.defaultFont;
      } else {
         switch(runs.count()) {
         case 0:
            return TextRuns.defaultFont;
         case 1:
            return runs.fontAt(0);
         default:
            return null;
         }
      }
   }

   /**
    * Builds a new FontSpec from a cell format's font settings and rotation. applyInitialValue uses
    * it to apply the cell's format, and syncToCell uses it to compare a single-run font with the
    * cell's format.
    */
   private FontSpec toFont(CellFormat format) {
      FontSpec font = new FontSpec();
      font.faceName = format.getFontName();
      font.size = format.getFontSize();
      font.level = format.getFontColorIndex();
      font.bold = format.isFontBold();
      font.italic = format.isFontItalic();
      font.superscript = format.isFontUnderline();
      font.shadow = format.isFontStrikeout();
      font.underline = format.isFontOutline();
      font.strikeout = format.isFontShadow();
      font.rotation = format.getRotation();
      return font;
   }

   /**
    * Returns 1 or 0 straight from the single font when the text has one run or none. With several
    * runs it loads an accessor over all runs and returns -1 when attribute 2 is not defined across
    * them.
    */
   public int getFontBold() throws F1Exception {
      this.beginUpdate();

      try {
         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.isBold() ? 1 : 0;
         }

         FormatAccessor accessor = this.createAccessor();
         return accessor.isDefined((short)2) ? (accessor.isFontBold() ? 1 : 0) : -1;
      } finally {
         this.endUpdate();
      }
   }

   /**
    * The range is checked first, and a bad range throws error 2. With zero or one run the range
    * does not matter and the single font answers. With several runs, only the characters from
    * start to end inclusive are merged.
    */
   public int getFontBold(int start, int end) throws F1Exception {
      this.beginUpdate();

      try {
         if (start < 0 || start >= this.richText.length()) {
            throw new F1Exception((short)2);
         }

         if (end < 0 || end >= this.richText.length()) {
            throw new F1Exception((short)2);
         }

         if (start > end) {
            throw new F1Exception((short)2);
         }

         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.isBold() ? 1 : 0;
         }

         FormatAccessor accessor = this.createRangeAccessor(start, end);
         return accessor.isDefined((short)2) ? (accessor.isFontBold() ? 1 : 0) : -1;
      } finally {
         this.endUpdate();
      }
   }

   /**
    * The single font's level is turned into a color through colorOfIndex. With several runs the
    * accessor's color is used, or -1 when attribute 6 is not defined.
    */
   public int getFontColor() throws F1Exception {
      this.beginUpdate();

      try {
         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return this.colorOfIndex(font.getLevel());
         }

         FormatAccessor accessor = this.createAccessor();
         return accessor.isDefined((short)6) ? accessor.getFontColor() : -1;
      } finally {
         this.endUpdate();
      }
   }

   /**
    * Same range rules as getFontBold(int, int). For a five-character text, (0, 4) is accepted and
    * (0, 5) throws error 2.
    */
   public int getFontColor(int start, int end) throws F1Exception {
      this.beginUpdate();

      try {
         if (start < 0 || start >= this.richText.length()) {
            throw new F1Exception((short)2);
         }

         if (end < 0 || end >= this.richText.length()) {
            throw new F1Exception((short)2);
         }

         if (start > end) {
            throw new F1Exception((short)2);
         }

         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return this.colorOfIndex(font.getLevel());
         }

         FormatAccessor accessor = this.createRangeAccessor(start, end);
         return accessor.isDefined((short)6) ? accessor.getFontColor() : -1;
      } finally {
         this.endUpdate();
      }
   }

   /**
    * Same pattern as getFontBold, using the italic flag and attribute 3.
    */
   public int getFontItalic() throws F1Exception {
      this.beginUpdate();

      try {
         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.isItalic() ? 1 : 0;
         }

         FormatAccessor accessor = this.createAccessor();
         return accessor.isDefined((short)3) ? (accessor.isFontItalic() ? 1 : 0) : -1;
      } finally {
         this.endUpdate();
      }
   }

   /**
    * Same as getFontItalic, limited to the characters start through end after the range check.
    */
   public int getFontItalic(int start, int end) throws F1Exception {
      this.beginUpdate();

      try {
         if (start < 0 || start >= this.richText.length()) {
            throw new F1Exception((short)2);
         }

         if (end < 0 || end >= this.richText.length()) {
            throw new F1Exception((short)2);
         }

         if (start > end) {
            throw new F1Exception((short)2);
         }

         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.isItalic() ? 1 : 0;
         }

         FormatAccessor accessor = this.createRangeAccessor(start, end);
         return accessor.isDefined((short)3) ? (accessor.isFontItalic() ? 1 : 0) : -1;
      } finally {
         this.endUpdate();
      }
   }

   /**
    * Unlike the int getters, this one returns null rather than -1 when mixed runs leave the font
    * name (attribute 0) undefined.
    */
   public String getFontName() throws F1Exception {
      this.beginUpdate();

      try {
         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.getFaceName();
         }

         FormatAccessor accessor = this.createAccessor();
         return accessor.isDefined((short)0) ? accessor.getFontName() : null;
      } finally {
         this.endUpdate();
      }
   }

   /**
    * Range version of getFontName: throws error 2 for a bad range, and returns null when the name
    * differs within the range.
    */
   public String getFontName(int start, int end) throws F1Exception {
      this.beginUpdate();

      try {
         if (start < 0 || start >= this.richText.length()) {
            throw new F1Exception((short)2);
         }

         if (end < 0 || end >= this.richText.length()) {
            throw new F1Exception((short)2);
         }

         if (start > end) {
            throw new F1Exception((short)2);
         }

         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.getFaceName();
         }

         FormatAccessor accessor = this.createRangeAccessor(start, end);
         return accessor.isDefined((short)0) ? accessor.getFontName() : null;
      } finally {
         this.endUpdate();
      }
   }

   /**
    * Returns the single font's size, or the accessor's size (attribute 1) with several runs, or -1
    * when the runs disagree.
    */
   public int getFontSize() throws F1Exception {
      this.beginUpdate();

      try {
         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.getSize();
         }

         FormatAccessor accessor = this.createAccessor();
         return accessor.isDefined((short)1) ? accessor.getFontSize() : -1;
      } finally {
         this.endUpdate();
      }
   }

   /**
    * Range version of getFontSize, with the same checks and the same -1 result for a mixed range.
    */
   public int getFontSize(int start, int end) throws F1Exception {
      this.beginUpdate();

      try {
         if (start < 0 || start >= this.richText.length()) {
            throw new F1Exception((short)2);
         }

         if (end < 0 || end >= this.richText.length()) {
            throw new F1Exception((short)2);
         }

         if (start > end) {
            throw new F1Exception((short)2);
         }

         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.getSize();
         }

         FormatAccessor accessor = this.createRangeAccessor(start, end);
         return accessor.isDefined((short)1) ? accessor.getFontSize() : -1;
      } finally {
         this.endUpdate();
      }
   }

   /**
    * In the single-font case the result comes from the font's isSuperscript flag. With several
    * runs it comes from the accessor's underline value for attribute 4, or -1 when that attribute
    * is undefined.
    */
   public int getFontUnderline() throws F1Exception {
      this.beginUpdate();

      try {
         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.isSuperscript() ? 1 : 0;
         }

         FormatAccessor accessor = this.createAccessor();
         return accessor.isDefined((short)4) ? (accessor.isFontUnderline() ? 1 : 0) : -1;
      } finally {
         this.endUpdate();
      }
   }

   /**
    * Range version of getFontUnderline, with the same single-font shortcut and range checks.
    */
   public int getFontUnderline(int start, int end) throws F1Exception {
      this.beginUpdate();

      try {
         if (start < 0 || start >= this.richText.length()) {
            throw new F1Exception((short)2);
         }

         if (end < 0 || end >= this.richText.length()) {
            throw new F1Exception((short)2);
         }

         if (start > end) {
            throw new F1Exception((short)2);
         }

         FontSpec font = this.getCurrentFormat();
         if (font != null) {
            return font.isSuperscript() ? 1 : 0;
         }

         FormatAccessor accessor = this.createRangeAccessor(start, end);
         return accessor.isDefined((short)4) ? (accessor.isFontUnderline() ? 1 : 0) : -1;
      } finally {
         this.endUpdate();
      }
   }

   /**
    * The accessor is bound to this object and filled by loadAttributes, so it reflects the whole
    * text: base attributes, alignment and every run's font.
    */
   private FormatAccessor createAccessor() {
      FormatAccessor accessor = new FormatAccessor(this);
      this.loadAttributes(accessor);
      return accessor;
   }

   /**
    * Refuses (error 2) a range that does not lie within the text or ends before it starts.
    */
   private void checkRange(int start, int end) throws F1Exception {
      // Example for a five-character text: (4, 4) passes, while (2, 5), (-1, 0) and (3, 2) all
      // throw error 2. An empty text refuses every range.
      if (start < 0 || start >= this.richText.length() || end < 0 || end >= this.richText.length() || start > end) {
         throw new F1Exception((short)2);
      }
   }

   /**
    * Like createAccessor, but only the fonts of the characters from start to end are merged,
    * through loadRange.
    */
   private FormatAccessor createRangeAccessor(int start, int end) {
      FormatAccessor accessor = new FormatAccessor(this);
      this.loadRange(accessor, start, end);
      return accessor;
   }

   /**
    * Adds the text alignment and the merged fonts of all runs, with the default font as fallback,
    * to the base attributes. Errors while converting the loaded indexes to values are swallowed,
    * so the accessor keeps whatever it had when indexes2Values failed.
    */
   protected void loadAttributes(FormatAccessor accessor) {
      super.loadAttributes(accessor);
      accessor.readAlignment(this.richText.getAlignment());
      accessor.loadFont(TextRuns.defaultFont, this.richText.getRuns());

      try {
         accessor.indexes2Values();
      } catch (Exception ignored) {
      }

   }

   /**
    * Undefined values are disallowed before loading. With two or more runs, the first character's
    * run font is loaded and each later character's run font is folded in with applyFont. Example:
    * start 2 and end 4 load the font at 2, then apply the fonts at 3 and 4. Unlike loadAttributes,
    * an exception from indexes2Values propagates here.
    */
   private void loadRange(FormatAccessor accessor, int start, int end) {
      accessor.setUndefinedAllowed(false);
      TextRuns runs = this.richText.getRuns();
      switch(runs.count()) {
      case 0:
         accessor.loadFont(TextRuns.defaultFont);
         break;
      case 1:
         accessor.loadFont(runs.fontAt(0));
         break;
      default:
         accessor.loadFont(runs.fontAt(runs.indexAt(start)));
         int position = start + 1;

         while(position <= end) {
            accessor.applyFont(runs.fontAt(runs.indexAt(position)));
            ++position;
         }
      }

      accessor.indexes2Values();
   }

   /**
    * Converts the rich text's internal horizontal alignment to the public code through
    * AlignmentMap; setHorizontalAlignment uses the reverse mapping.
    */
   public int getHorizontalAlignment() throws F1Exception {
      this.beginUpdate();

      try {
         return AlignmentMap.toHorizontal(this.richText.getHorizontalAlignment());
      } finally {
         this.endUpdate();
      }
   }

   public String getText() throws F1Exception {
      this.beginUpdate();

      try {
         return this.richText.getText();
      } finally {
         this.endUpdate();
      }
   }

   /**
    * Fixed type code that identifies this kind of drawn object.
    */
   public short getType() {
      return 6;
   }

   /**
    * Vertical counterpart of getHorizontalAlignment, using AlignmentMap.toVertical.
    */
   public int getVerticalAlignment() throws F1Exception {
      this.beginUpdate();

      try {
         return AlignmentMap.toVertical(this.richText.getVerticalAlignment());
      } finally {
         this.endUpdate();
      }
   }

   /**
    * The base hit test decides first. If it misses and the brush is empty, the object still counts
    * as hit when hitTestBox accepts the point, passed here as (x2, y2, x1, y1) with false. A box
    * with a non-empty brush relies on the base test alone.
    */
   boolean hitTest(ViewContext context, int x1, int y1, int x2, int y2, boolean flag, HitTestContext hit) {
      return super.hitTest(context, x1, y1, x2, y2, flag, hit) ? true : (this.getBrush().isEmpty() ? super.hitTestBox(x2, y2, x1, y1, false) : false);
   }

   /**
    * Returns 0 for null or empty text. When biff8 is off, the writer measures directly. Otherwise
    * a converter is installed and biff8 is turned off for non-extended objects while measuring.
    * The finally block restores both the converter and the flag, so the writer leaves unchanged
    * even if stringBytes throws.
    */
   private int measureText(RecordWriter writer, String text) {
      if (text != null && text.length() >= 1) {
         if (!writer.biff8) {
            return writer.stringBytes(text);
         }

         boolean savedFlag = writer.biff8;
         TextConverter converter = this.installConverter(writer);

         try {
            if (!this.isExtended(writer)) {
               writer.biff8 = false;
            }

            return writer.stringBytes(text);
         } finally {
            this.restoreConverter(writer, converter);
            writer.biff8 = savedFlag;
         }
      } else {
         return 0;
      }
   }

   /**
    * Two layouts are read. For extended objects with compactRecords, the reader moves forward two
    * records and reads options, orientation, text length and run-table size. The text then comes
    * from the next record and the runs from the one after. Otherwise a fixed header is followed by
    * the cell link, the text and runs, and the format info.
    */
   protected int readRecord(RecordReader reader) throws Exception {
      int result = super.readRecord(reader);
      if (this.isExtended(reader) && reader.compactRecords) {
         reader.nextRecord();
         reader.nextRecord();
         int options = reader.readUShort();
         // Bits 1 to 3 of options hold the horizontal alignment and bits 4 to 6 the vertical one.
         // Example: options 36 (binary 100100) gives (36 >> 1) & 7 = 2 and (36 >> 4) & 7 = 2.
         this.richText.setHorizontalAlignment(AlignmentMap.fromHorizontal(options >> 1 & 7));
         this.richText.setVerticalAlignment(AlignmentMap.fromVertical(options >> 4 & 7));
         int orientation = reader.readUShort();
         this.richText.setOrientation(orientation);
         reader.skip(6);
         int textLength = reader.readUShort();
         if (textLength > 0) {
            int runBytes = reader.readUShort();
            // The run table has one 8-byte entry per run plus a terminating entry. So 24 bytes
            // give 2 runs, and 8 bytes give 0 runs, which leaves the text with no runs applied.
            int runCount = runBytes > 0 ? runBytes / 8 - 1 : 0;
            reader.skip(4);
            reader.nextRecord();
            String text = reader.readString(textLength);
            reader.nextRecord();
            if (runCount > 0) {
               this.readFormattedText(reader, text, runCount);
            }
         }
      } else {
         // The fields are text length, 2 skipped bytes, run-table size, default font index, 2
         // skipped bytes, options and orientation, then 12 skipped bytes. writeRecord writes the
         // same layout.
         int textLength = reader.readUShort();
         reader.skip(2);
         int runBytes = reader.readUShort();
         int fontIndex = reader.readUShort();
         reader.skip(2);
         int options = reader.readUShort();
         this.richText.setHorizontalAlignment(AlignmentMap.fromHorizontal(options >> 1 & 7));
         this.richText.setVerticalAlignment(AlignmentMap.fromVertical(options >> 4 & 7));
         int orientation = reader.readUShort();
         this.richText.setOrientation(orientation);
         reader.skip(12);
         this.readCellLink(reader);
         if (textLength > 0) {
            // Extended objects store the text as a string read by readString. Other objects store
            // raw code-page bytes, which readRuns decodes.
            if (this.isExtended(reader)) {
               this.readPlainText(reader, textLength, runBytes, fontIndex);
            } else {
               this.readRuns(reader, textLength, runBytes, fontIndex);
            }
         } else {
            // an empty text still has its run table written
            reader.skip(runBytes);
         }

         // Format info follows the text and runs in every non-compact record, so the reader must
         // be positioned just past the run table here.
         this.readFormatInfo(reader, true);
      }

      return result;
   }

   /**
    * reader.readBytes is called with only an array and a length, so the bytes are read into a new
    * array and then copied to the requested offset in the target.
    */
   private void readBytes(RecordReader reader, byte[] target, int offset, int length) throws Exception {
      byte[] chunk = new byte[length];
      reader.readBytes(chunk, length);
      System.arraycopy(chunk, 0, target, offset, length);
   }

   /**
    * Reads byte-encoded text whose run table may sit between two parts of the text.
    */
   private void readRuns(RecordReader reader, int textLength, int runBytes, int fontIndex) throws Exception {
      byte[] textBytes = new byte[textLength];
      FontSpec[] fonts = null;
      int[] offsets = null;
      // The first part is whatever fits between reader.offset and reader.limit once the run
      // table's bytes are left out, capped at the text length. Example: 50 bytes of room, 24 run
      // bytes and 40 text bytes give a first chunk of 26 and leave 14.
      int firstChunk = Math.min(reader.limit - reader.offset - runBytes, textLength);
      reader.readBytes(textBytes, firstChunk);
      int remaining = textLength - firstChunk;
      // When the whole text was read in the first part, a pad byte keeps the run table at an even
      // offset.
      if (remaining <= 0 && reader.offset % 2 != 0) {
         reader.skip(1);
      }

      // Each run entry holds a character offset and a font index resolved through the book,
      // followed by 4 skipped bytes. The 8-byte terminating entry is skipped after the loop.
      if (runBytes != 0) {
         fonts = new FontSpec[runBytes / 8 - 1];
         offsets = new int[fonts.length];

         for(int i = 0; i < fonts.length; ++i) {
            offsets[i] = reader.readUShort();
            int runFont = reader.readUShort();
            fonts[i] = this.sheet.book.getFont(runFont);
            reader.skip(4);
         }

         reader.skip(8);
      }

      // The rest of the text is read after the run table and padded to an even offset. writeText
      // writes the parts in this same order.
      if (remaining > 0) {
         this.readBytes(reader, textBytes, firstChunk, remaining);
         if (reader.offset % 2 != 0) {
            reader.skip(1);
         }
      }

      // A code page of 0 in the book group falls back to the code page of the default locale. The
      // bytes are then decoded to Unicode in one pass, once both parts are in textBytes.
      short codePage = this.sheet.getBook().getGroup().getCodePage();
      TextConverter converter = Locale.s_localeInfoFactory.getTextConverter(codePage == 0 ? Locale.getCodePage(Locale.s_localeInfoFactory.getDefault()) : codePage);
      TextBuffer buffer = new TextBuffer();
      converter.toUnicode(buffer, textBytes, 0, textBytes.length);
      if (runBytes == 0) {
         // Without a run table the whole text takes the font named by the header's font index.
         // Otherwise the offsets and fonts from the table define the runs.
         this.richText.setText(buffer.toString(), this.sheet.book.getFont(fontIndex));
      } else {
         this.richText.setText(buffer.toString(), fonts, offsets);
      }

   }

   /**
    * The string is followed by a pad byte when it ends on an odd offset. A run-table size of 0
    * means the header's font index applies to the whole text.
    */
   private void readPlainText(RecordReader reader, int textLength, int runBytes, int fontIndex) throws Exception {
      String text = reader.readString(textLength);
      if (reader.offset % 2 != 0) {
         reader.skip(1);
      }

      if (runBytes == 0) {
         this.richText.setText(text, this.sheet.book.getFont(fontIndex));
      } else {
         this.readFormattedText(reader, text, runBytes / 8 - 1);
      }

   }

   /**
    * Parses runCount run entries, each with an offset, a font index looked up in the book, and 4
    * skipped bytes. It then skips the 8-byte terminating entry and installs the runs on the text.
    */
   private void readFormattedText(RecordReader reader, String text, int runCount) throws Exception {
      FontSpec[] fonts = new FontSpec[runCount];
      int[] offsets = new int[runCount];

      for(int i = 0; i < runCount; ++i) {
         offsets[i] = reader.readUShort();
         int runFont = reader.readUShort();
         fonts[i] = this.sheet.book.getFont(runFont);
         reader.skip(4);
      }

      reader.skip(8);
      this.richText.setText(text, fonts, offsets);
   }

   /**
    * Does nothing when updateMode is 0. If the linked cell exists and is not of type 0, its text
    * is pulled into this object. Otherwise this object's text is pushed into the cell through
    * syncToCell.
    */
   void applyInitialValue() throws F1Exception {
      if (this.updating) {
         return;
      }

      this.updating = true;
      if (this.updateMode != 0) {
         super.applyInitialValue();
         SheetCell cell = this.sheet.getCell(this.row, this.col);
         if (cell != null && cell.type != 0) {
            String text = this.sheet.getText(this.row, this.col);
            // A type 2 cell that carries its own runs is copied run by run. Any other cell with
            // text takes the font built from the cell's format, or the default font when the book
            // returns no format.
            if (cell.type == 2) {
               TextRuns runs = cell.getRuns();
               if (runs == null) {
                  CellFormat format = this.sheet.book.getCellFormat(this.sheet.getSheetNumber(), this.row, this.col, this.sheet.getSheetNumber(), this.row, this.col);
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
               CellFormat format = this.sheet.book.getCellFormat(this.sheet.getSheetNumber(), this.row, this.col, this.sheet.getSheetNumber(), this.row, this.col);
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

   /**
    * Does nothing when no editor is open. On commit, the editor's content replaces the rich text.
    * Each run font is then swapped for the matching entry in the book's font table and marked used
    * before the cell is synchronized.
    */
   void endEdit(boolean commit) {
      if (this.editor != null) {
         if (commit) {
            this.richText.readFrom(this.editor);
            TextRuns runs = this.richText.getRuns();

            for(int i = 0; i < runs.count(); ++i) {
               runs.setFontAt(i, (FontSpec)this.sheet.book.fontTable.resolve(runs.fontAt(i)));
               runs.fontAt(i).markUsed();
            }

            this.syncToCell();
         }

         // Teardown runs whether or not the edit was committed: the editor is removed, focus goes
         // back to the view, the editor and view are cleared, and update(true) refreshes the
         // object.
         if (this.view != null) {
            this.view.removeEditor((Component)this.editor, true);
            this.view.requestFocus();
            this.view = null;
         }

         this.editor = null;
         this.update(true);
      }

   }

   /**
    * Loads an accessor over the whole text, changes the bold flag and writes it back.
    * applyAttributes decides between one font for the whole text and a per-run rewrite.
    */
   public void setFontBold(boolean bold) throws F1Exception {
      this.beginUpdate();

      try {
         FormatAccessor accessor = this.createAccessor();
         accessor.setFontBold(bold);
         this.applyAttributes(accessor);
         this.update(true);
      } finally {
         this.endUpdate();
      }

   }

   /**
    * A bad range throws error 2 before anything changes. Otherwise only the characters from start
    * to end inclusive get the new bold flag.
    */
   public void setFontBold(boolean bold, int start, int end) throws F1Exception {
      this.beginUpdate();

      try {
         this.checkRange(start, end);
         FormatAccessor accessor = this.createRangeAccessor(start, end);
         accessor.setFontBold(bold);
         this.applyRangeAttributes(accessor, start, end);
         this.update(true);
      } finally {
         this.endUpdate();
      }

   }

   /**
    * Whole-text color change, following the same accessor round trip as setFontBold.
    */
   public void setFontColor(int color) throws F1Exception {
      this.beginUpdate();

      try {
         FormatAccessor accessor = this.createAccessor();
         accessor.setFontColor(color);
         this.applyAttributes(accessor);
         this.update(true);
      } finally {
         this.endUpdate();
      }

   }

   /**
    * Range color change. The checks inline the same rules as checkRange, so a range outside the
    * text or ending before its start throws error 2 inside the try block.
    */
   public void setFontColor(int color, int start, int end) throws F1Exception {
      this.beginUpdate();

      try {
         if (start >= 0 && start < this.richText.length()) {
            if (end < 0 || end >= this.richText.length()) {
               throw new F1Exception((short)2);
            }

            if (start > end) {
               throw new F1Exception((short)2);
            }

            FormatAccessor accessor = this.createRangeAccessor(start, end);
            accessor.setFontColor(color);
            this.applyRangeAttributes(accessor, start, end);
            this.update(true);
         } else {
            throw new F1Exception((short)2);
         }
      } finally {
         this.endUpdate();
      }

   }

   /**
    * Whole-text italic change through the accessor round trip.
    */
   public void setFontItalic(boolean italic) throws F1Exception {
      this.beginUpdate();

      try {
         FormatAccessor accessor = this.createAccessor();
         accessor.setFontItalic(italic);
         this.applyAttributes(accessor);
         this.update(true);
      } finally {
         this.endUpdate();
      }

   }

   /**
    * Range italic change for characters start through end inclusive, after checkRange.
    */
   public void setFontItalic(boolean italic, int start, int end) throws F1Exception {
      this.beginUpdate();

      try {
         this.checkRange(start, end);
         FormatAccessor accessor = this.createRangeAccessor(start, end);
         accessor.setFontItalic(italic);
         this.applyRangeAttributes(accessor, start, end);
         this.update(true);
      } finally {
         this.endUpdate();
      }

   }

   /**
    * Whole-text font name change through the accessor round trip.
    */
   public void setFontName(String name) throws F1Exception {
      this.beginUpdate();

      try {
         FormatAccessor accessor = this.createAccessor();
         accessor.setFontName(name);
         this.applyAttributes(accessor);
         this.update(true);
      } finally {
         this.endUpdate();
      }

   }

   /**
    * Range font name change, with the same inline range checks as setFontColor(int, int, int).
    */
   public void setFontName(String name, int start, int end) throws F1Exception {
      this.beginUpdate();

      try {
         if (start >= 0 && start < this.richText.length()) {
            if (end < 0 || end >= this.richText.length()) {
               throw new F1Exception((short)2);
            }

            if (start > end) {
               throw new F1Exception((short)2);
            }

            FormatAccessor accessor = this.createRangeAccessor(start, end);
            accessor.setFontName(name);
            this.applyRangeAttributes(accessor, start, end);
            this.update(true);
         } else {
            throw new F1Exception((short)2);
         }
      } finally {
         this.endUpdate();
      }

   }

   /**
    * Whole-text size change through the accessor round trip.
    */
   public void setFontSize(int size) throws F1Exception {
      this.beginUpdate();

      try {
         FormatAccessor accessor = this.createAccessor();
         accessor.setFontSize(size);
         this.applyAttributes(accessor);
         this.update(true);
      } finally {
         this.endUpdate();
      }

   }

   /**
    * Range size change for characters start through end inclusive, after the same range checks.
    */
   public void setFontSize(int size, int start, int end) throws F1Exception {
      this.beginUpdate();

      try {
         if (start >= 0 && start < this.richText.length()) {
            if (end < 0 || end >= this.richText.length()) {
               throw new F1Exception((short)2);
            }

            if (start > end) {
               throw new F1Exception((short)2);
            }

            FormatAccessor accessor = this.createRangeAccessor(start, end);
            accessor.setFontSize(size);
            this.applyRangeAttributes(accessor, start, end);
            this.update(true);
         } else {
            throw new F1Exception((short)2);
         }
      } finally {
         this.endUpdate();
      }

   }

   /**
    * Whole-text underline change through the accessor round trip.
    */
   public void setFontUnderline(boolean underline) throws F1Exception {
      this.beginUpdate();

      try {
         FormatAccessor accessor = this.createAccessor();
         accessor.setFontUnderline(underline);
         this.applyAttributes(accessor);
         this.update(true);
      } finally {
         this.endUpdate();
      }

   }

   /**
    * Range underline change for characters start through end inclusive, after checkRange.
    */
   public void setFontUnderline(boolean underline, int start, int end) throws F1Exception {
      this.beginUpdate();

      try {
         this.checkRange(start, end);
         FormatAccessor accessor = this.createRangeAccessor(start, end);
         accessor.setFontUnderline(underline);
         this.applyRangeAttributes(accessor, start, end);
         this.update(true);
      } finally {
         this.endUpdate();
      }

   }

   /**
    * Replaces every run font with the matching entry from the book's font table. It does nothing
    * when there is no rich text or no run table.
    */
   void resetRuns() {
      if (this.richText != null) {
         TextRuns runs = this.richText.getRuns();
         if (runs != null) {
            int runCount = runs.count();

            for(int i = 0; i < runCount; ++i) {
               runs.setFontAt(i, (FontSpec)this.sheet.book.fontTable.resolve(runs.fontAt(i)));
            }

         }
      }
   }

   /**
    * Returns at once when the accessor reports no change. Otherwise it applies the base attributes
    * and alignment, and then any font change.
    */
   protected void applyAttributes(FormatAccessor accessor) {
      if (accessor.isAnythingChanged()) {
         this.beginUpdate();

         try {
            this.update(true);
            super.applyAttributes(accessor);
            accessor.writeAlignmentTo(this.richText.getAlignment());
            if (accessor.hasFontChanged()) {
               TextRuns runs = this.richText.getRuns();
               int runCount = runs.count();
               FontSpec font = new FontSpec();
               // When the changed font is the same across the text, or there are no runs, one font
               // built from the accessor and resolved in the book's font table replaces the font
               // of the whole text.
               if (accessor.isFontConsistent() || runCount < 1) {
                  accessor.writeFontTo(font);
                  this.richText.setFont((FontSpec)this.sheet.book.fontTable.resolve(font));
               } else {
                  // Otherwise each run's own font is copied, the accessor's values are written
                  // over it, and the result is resolved in the font table. runsChanged then
                  // signals that the runs changed.
                  for(int i = 0; i < runCount; ++i) {
                     font.copyFrom(runs.fontAt(i));
                     accessor.writeFontTo(font);
                     runs.setFontAt(i, (FontSpec)this.sheet.book.fontTable.resolve(font));
                  }

                  this.richText.runsChanged();
               }
            }

            this.update(true);
         } finally {
            this.endUpdate();
         }

      }
   }

   /**
    * Writes the accessor's font values into each character from start to end, inclusive, one
    * character at a time. Example: start 2 and end 4 make three setFont calls, at positions 2, 3
    * and 4, each with length 1. A failure in values2Indexes is ignored.
    */
   private void applyRangeAttributes(FormatAccessor accessor, int start, int end) {
      if (accessor.isAnythingChanged()) {
         try {
            accessor.values2Indexes();
         } catch (Exception ignored) {
         }

         TextRuns runs = this.richText.getRuns();

         for(int position = start; position <= end; ++position) {
            FontSpec font = new FontSpec();
            // Each character starts from its current run font, so attributes the accessor did not
            // set stay as they were.
            font.copyFrom(runs.fontAt(runs.indexAt(position)));
            accessor.writeFontTo(font);
            this.richText.setFont(font, position, 1);
         }

      }
   }

   /**
    * Only codes 1 through 4 are accepted. Any other code throws error 2 and leaves the text
    * unchanged.
    */
   public void setHorizontalAlignment(int alignment) throws F1Exception {
      this.beginUpdate();

      try {
         if (alignment >= 1 && alignment <= 4) {
            this.richText.setHorizontalAlignment(AlignmentMap.fromHorizontal(alignment));
            this.update(true);
         } else {
            throw new F1Exception((short)2);
         }
      } finally {
         this.endUpdate();
      }

   }

   /**
    * Stores the runs on the linked cell when the cell exists. Any exception is swallowed, so a
    * failed write leaves the object's own text unchanged.
    */
   private void writeRuns(TextRuns runs) {
      try {
         SheetCell cell = this.sheet.getCell(this.row, this.col);
         if (cell != null) {
            cell.setRuns(runs);
         }

      } catch (Exception ignored) {
      }

   }

   /**
    * Replaces the whole text. update(true) then pushes it to the linked cell through syncToCell.
    */
   public void setText(String text) throws F1Exception {
      this.beginUpdate();

      try {
         this.richText.setText(text);
         this.update(true);
      } finally {
         this.endUpdate();
      }

   }

   /**
    * Replaces the whole text and gives all of it the one font passed in.
    */
   public void setTextWithFormat(String text, FontSpec font) throws F1Exception {
      this.beginUpdate();

      try {
         this.richText.setText(text, font);
         this.update(true);
      } finally {
         this.endUpdate();
      }

   }

   /**
    * Chooses the cheapest setter: null text clears the object, and zero runs or a null run table
    * use plain text. One run becomes a single font, and several runs are copied into arrays of
    * fonts and start positions for setRuns.
    */
   private void setTextWithRuns(String text, TextRuns runs) throws F1Exception {
      if (text == null) {
         this.setText((String)null);
      } else if (runs == null) {
         this.setText(text);
      } else if (runs.count() < 1) {
         this.setText(text);
      } else if (runs.count() == 1) {
         this.setTextWithFormat(text, runs.fontAt(0));
      } else {
         FontSpec[] fonts = new FontSpec[runs.count()];
         int[] offsets = new int[runs.count()];

         for(int i = 0; i < runs.count(); ++i) {
            fonts[i] = runs.fontAt(i);
            offsets[i] = runs.getPosition(i);
         }

         this.setRuns(text, fonts, offsets);
      }

   }

   /**
    * All-null arguments clear the text. Any other null or a difference in array length throws
    * error 2. Empty arrays set the text with a null font.
    */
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
                  // Example for "Hello" (length 5): offsets {0, 3} pass, {3, 3} and {3, 1} fail
                  // here, and {0, 5} fails in the next loop. The first offset does not have to be
                  // 0.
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

               this.beginUpdate();

               try {
                  this.richText.setText(text, fonts, offsets);
                  this.update(true);
               } finally {
                  this.endUpdate();
               }

            }
         } else {
            throw new F1Exception((short)2);
         }
      }
   }

   /**
    * Only codes 1 through 4 are accepted, the same range as setHorizontalAlignment; any other code
    * throws error 2.
    */
   public void setVerticalAlignment(int alignment) throws F1Exception {
      this.beginUpdate();

      try {
         if (alignment >= 1 && alignment <= 4) {
            this.richText.setVerticalAlignment(AlignmentMap.fromVertical(alignment));
            this.update(true);
         } else {
            throw new F1Exception((short)2);
         }
      } finally {
         this.endUpdate();
      }

   }

   /**
    * After the base update, the current text and runs are copied into the linked cell, so every
    * setter that calls update(true) also updates the sheet.
    */
   public void update(boolean flag) {
      super.update(flag);
      this.syncToCell();
   }

   /**
    * Skipped when updateMode is 0. A missing or type-0 cell gets both the text and the runs. When
    * the text differs from the cell's, both are rewritten.
    */
   private void syncToCell() {
      if (this.updateMode != 0) {
         this.beginUpdate();

         try {
            TextRuns runs = this.richText.getRuns();
            String text = this.getText();
            SheetCell cell = this.sheet.getCell(this.row, this.col);
            if (cell != null && cell.type != 0) {
               if (!text.equals(this.sheet.getText(this.row, this.col))) {
                  this.sheet.setText(this.row, this.col, text);
                  this.writeRuns(runs);
               } else {
                  // When the text matches but the cell has no runs, the runs are written if there
                  // are several, or if the single run's font differs from the font built from the
                  // cell's format. When the cell does have runs, they are rewritten only if they
                  // differ.
                  TextRuns cellRuns = cell.getRuns();
                  if (cellRuns == null) {
                     if (runs.count() > 1) {
                        this.writeRuns(runs);
                     } else {
                        FontSpec font = runs.fontAt(0);
                        if (!font.equals(this.toFont(this.sheet.book.getCellFormat(this.sheet.getSheetNumber(), this.row, this.col, this.sheet.getSheetNumber(), this.row, this.col)))) {
                           this.writeRuns(runs);
                        }
                     }
                  } else if (!runs.sameAs(cellRuns)) {
                     this.writeRuns(runs);
                  }
               }
            } else {
               this.sheet.setText(this.row, this.col, text);
               this.writeRuns(runs);
            }
         } catch (Exception ignored) {
         } finally {
            this.endUpdate();
         }

      }
   }

   /**
    * Writes nothing more when the base record is refused. maxLength is raised to 32767 for the
    * text and restored in the finally block, even when writing fails.
    */
   protected boolean writeRecord(RecordWriter writer) throws Exception {
      if (!super.writeRecord(writer)) {
         return false;
      } else {
         int savedLimit = writer.maxLength;
         writer.maxLength = 32767;

         try {
            String text = this.richText.getText();
            int textLength = this.measureText(writer, text);
            writer.charBuffer = null;
            writer.writeShort((short)textLength);
            writer.writeShort((short)0);
            // One 8-byte entry per run plus a terminating entry. Example: 2 runs give (2 + 1) * 8
            // = 24 bytes, which readRecord turns back into 2 runs.
            int runBytes = (this.richText.getRuns().count() + 1) * 8;
            writer.writeShort((short)runBytes);
            // The 4 zero bytes take the place of the font index and the 2-byte field that
            // readRecord skips, so the header always names font index 0.
            writer.writeZeros(4);
            // Packs the horizontal code into bits 1 to 3 and the vertical code into bits 4 to 6,
            // the inverse of the shifts in readRecord.
            writer.writeShort((short)(AlignmentMap.toHorizontal(this.richText.getHorizontalAlignment()) << 1 | AlignmentMap.toVertical(this.richText.getVerticalAlignment()) << 4));
            writer.writeShort((short)this.richText.getOrientation());
            writer.writeZeros(12);
            this.writeCellLink(writer);
            // An empty text still gets a run table, with its terminating entry at offset 0,
            // matching the reader's skip of the run bytes.
            if (textLength > 0) {
               this.writeTextRecord(writer, text, runBytes);
            } else {
               this.writeFormats(writer, textLength);
            }

            this.writeFormatInfo(writer, true);
         } finally {
            writer.maxLength = savedLimit;
         }

         return true;
      }
   }

   /**
    * The first record takes as much of the encoded text as fits in front of the run table.
    * Example: 100 bytes free, 24 run bytes and 120 text bytes give a first chunk of 76 and leave
    * 44.
    */
   private void writeText(RecordWriter writer, int textLength, int runBytes) throws Exception {
      int terminatorOffset = textLength;
      int chunk = Math.min(writer.maxRecordSize - writer.recordPos - runBytes, textLength);
      writer.writeBytes(writer.encodedChars, 0, chunk);
      int remaining = textLength - chunk;
      // When the text fit entirely, a pad byte brings the run table to an even position, as
      // readRuns expects.
      if (remaining <= 0 && writer.recordPos % 2 != 0) {
         writer.writeByte((byte)0);
      }

      // The run table goes right after the first chunk, with its terminating entry at the text
      // length, and before any remaining text. readRuns depends on this order.
      this.writeFormats(writer, terminatorOffset);
      if (remaining > 0) {
         int offset = chunk;

         // the rest of the text goes into continuation records
         while(remaining > 0) {
            writer.flushRecord();
            writer.beginRecord((short)60);
            chunk = Math.min(writer.maxRecordSize - writer.recordPos, remaining);
            writer.writeBytes(writer.encodedChars, offset, chunk);
            remaining -= chunk;
            offset += chunk;
         }

         // The last record is padded to an even length, matching the skip in readRuns.
         if (writer.recordPos % 2 != 0) {
            writer.writeByte((byte)0);
         }
      }

      writer.charBuffer = null;
   }

   // one eight-byte entry per run followed by a terminating entry
   private void writeFormats(RecordWriter writer, int endOffset) throws Exception {
      // Run positions and font indexes are truncated to shorts, and the last four bytes of each
      // entry are written as zeros.
      for(int i = 0; i < this.richText.getRuns().count(); ++i) {
         writer.writeShort((short)this.richText.getRuns().getPosition(i));
         writer.writeShort((short)this.richText.getRuns().fontAt(i).getIndex());
         writer.writeShort((short)0);
         writer.writeShort((short)0);
      }

      writer.writeShort((short)endOffset);
      writer.writeShort((short)0);
      writer.writeShort((short)0);
      writer.writeShort((short)0);
   }

   /**
    * Re-measures the text before writing. Extended objects write the encoded characters in one
    * piece, pad to an even position and follow with the run table. Other objects go through
    * writeText, which may split the text over records of type 60.
    */
   private void writeTextRecord(RecordWriter writer, String text, int runBytes) throws Exception {
      int textLength = this.measureText(writer, text);
      if (textLength > 0) {
         if (this.isExtended(writer)) {
            writer.writeStringChars();
            if (writer.recordPos % 2 != 0) {
               writer.writeByte((byte)0);
            }

            this.writeFormats(writer, textLength);
         } else {
            this.writeText(writer, textLength, runBytes);
         }

      }
   }
}
