package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.awt.AwtFactory;
import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.FontSpec;
import com.seldelor.util.Format;
import com.seldelor.util.CellFormat;
import com.seldelor.util.Locale;
import com.seldelor.util.TextBuffer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;

/**
 *      A panel that displays font format information.
 */
public class FontFormatPanel
  extends FormatPanel {

  /*
   *      The default font spec, describing the UI font. It supplies the
   *      values of undefined settings.
   */
  private FontSpec defaultFormat;
  /*
   *      The cached reference to a text buffer for rendering into the
   *      preview panel.
   */
  private TextBuffer previewText;
  /*
   *      The cached reference to a bounds sink for the preview panel.
   */
  private BoundsSink previewClip;

  /** The [undefined] button that resets all the controls to undefined. */
  private JButton undefinedButton;
  /** The combo box that contains font color. */
  private ColorCombo colorCombo;
  /** The font name field. */
  private JTextField fontNameField;
  /** The font name list. */
  private ListCombo fontNameCombo;
  /** The font size field. */
  private NumberField fontSizeField;
  /** The font size list. */
  private ListCombo fontSizeCombo;
  /** The BOLD check box. */
  private TriStateCheckBox boldBox;
  /** The ITALIC check box. */
  private TriStateCheckBox italicBox;
  /** The STRIKEOUT check box. */
  private TriStateCheckBox strikeoutBox;
  /** The UNDERLINE check box. */
  private TriStateCheckBox underlineBox;

  /**
   * This is a bit mask. Bits 1 and 2 hide the controls 471 and 473, bit 4 the font name controls,
   * and bit 8 the font size controls.
   */
  private int flags;
  /** A font name added to the list because it was missing. */
  private String fontName;
  private FontSpec previewFormat;
  /** A font size added to the list because it was missing. */
  private String fontSizeText;
  /** Cached text of the extra entry in the color combo. */
  private String uiFontName;

  /**
   * This is set while typed text selects list items, so that the resulting list events do not
   * write the selection back into the field.
   */
  private boolean updating = false;

  public FontFormatPanel(Adapter adapter, int flags) {
    initialize(adapter, flags);
  }

  /** Shows the values of a font spec in the controls. */
  public void applyFontSpec(FontSpec fs) {
    setFontName(fs.getFaceName());
    setFontSizeValue(fs.getSize());
    boldBox.setSelected(fs.bold);
    italicBox.setSelected(fs.italic);
    strikeoutBox.setSelected(fs.shadow);
    underlineBox.setSelected(fs.superscript);
    // This drops any extra color entry left by loadFormat.
    colorCombo.setExtraItemText((String)null);
    colorCombo.setExtraItemValue(-1);
    colorCombo.setValue(fs.getLevel());
    updatePreview();
  }

  /** 
   * Handle widget actions. The [undefined] button resets all the
   * controls to undefined.
   */
  public void actionPerformed(ActionEvent ae) {
    // Typing into a field drives list selection, which must not copy text back while updating is
    // set. The preview and the change notice still run.
    if(updating == false){
      Object source = ae.getSource();
      if (source == fontSizeCombo.getList())
        fontSizeField.setText(fontSizeCombo.getSelectedText());
      else if (source == fontNameCombo.getList())
        fontNameField.setText(fontNameCombo.getSelectedText());
      else if (source == undefinedButton) {
        setFontName(null);
        setFontSizeValue(-1);
        // State 2 is the undefined state of the tri-state boxes, the same state that loadFormat
        // sets.
        boldBox.setState(2);
        italicBox.setState(2);
        strikeoutBox.setState(2);
        underlineBox.setState(2);
        // 1979 marks the color as undefined throughout this panel, and loadFormat gives the extra
        // color entry that value.
        colorCombo.setValue(1979);
      }
    }
    updatePreview();
    notifyChanged();
  } // end sub

	void initFontLists() {
		fontNameCombo.addItems(AwtFactory.getInstance().getFontList2());
    int uiLocale = super.adapter.getGroup().getUILocaleId();
    String title = Locale.s_localeInfoFactory.getDocFontSerif(uiLocale);
    // add the document serif and sans serif fonts when missing
    for (int i = 0; i < 2; i++) {
      if (fontNameCombo.indexOf(title) < 0)
        fontNameCombo.addItem(title);
      uiLocale = super.adapter.getGroup().getUILocaleId();
      title = Locale.s_localeInfoFactory.getDocFontSansSerif(uiLocale);
    }
    // This gives 16 entries: 8 to 12, 14 to 28 in steps of 2, then 36, 48 and 72.
    Vector sizes = new Vector(16);
    for (int i = 8; i <= 12; i++)
      sizes.addElement(Integer.toString(i));
    for (int i = 14; i <= 28; i += 2)
      sizes.addElement(Integer.toString(i));
    sizes.addElement("36");
    sizes.addElement("48");
    sizes.addElement("72");
    fontSizeCombo.addItems(sizes);

  }

  /** Create a FontSpec from this panel */
  public FontSpec getFormat() throws Throwable {
    FontSpec fontSpec = new FontSpec();
    if (!fillFormat(fontSpec))
      throw new PanelException(this, 33);
    return fontSpec;
  }

  public boolean fillFormat(FontSpec fontSpec) throws Throwable
  { 
    // When a setting is missing, its value comes from defaultFormat and the result is reported as
    // not fully defined. fontSpec is still filled.
    boolean defined = true;
    // fontName
    String fontName = fontNameCombo.getSelectedText();
    if (fontName == null)
      fontName = fontNameField.getText();
    if ((fontName == null) || (fontName.length() < 1)) {
      defined = false;
      fontName = defaultFormat.getFaceName();
    }
    // fontSize
    String fontSize = fontSizeField.getText();
    int size = defaultFormat.getSize();
    if ((fontSize != null) && (fontSize.length() > 0))
      size = (int)((fontSizeField.getDoubleValue() * 20.0) + 0.5);
    else
      defined = false;
    // color
    int fontColorIndex = defaultFormat.getLevel();
    if (colorCombo.getValue() != 1979)
      fontColorIndex = colorCombo.getValue();
    else
      defined = false;
    // fontBold
    boolean b = defaultFormat.bold;
    if (boldBox.hasValue())
      b = boldBox.isSelected();
    else
      defined = false;
    // fontItalic
    boolean i = defaultFormat.italic;
    if (italicBox.hasValue())
      i = italicBox.isSelected();
    else
      defined = false;
    // fontStrikeout
    boolean s = defaultFormat.shadow;
    if (strikeoutBox.hasValue())
      s = strikeoutBox.isSelected();
    else
      defined = false;
    // fontUnderline
    boolean u = defaultFormat.superscript;
    if (underlineBox.hasValue())
      u = underlineBox.isSelected();
    else
      defined = false;
    // set it
    fontSpec.setAll(size, b, i, u, s, false, false, fontColorIndex, fontName);
    return defined;
  } // End of fillFormat(FontSpec fontSpec)

  /**
   * The undefined codes are 0 name, 1 size, 2 bold, 3 italic, 4 underline, 5 strikeout and 6
   * color, and loadFormat uses the same codes.
   */
  public void applyToFormat(Format fmt) throws Throwable
  { 
    // fontName
    String fontName = fontNameCombo.getSelectedText();
    if (fontName == null)
      fontName = fontNameField.getText();
    if ((fontName == null) || (fontName.length() < 1))
      fmt.setUndefined((short) 0, true);
    else
      fmt.setFontName(fontName);
    // fontSize
    String fontSize = fontSizeField.getText();
    if ((fontSize == null) || (fontSize.length() < 1))
      fmt.setUndefined((short) 1, true);
    else
      fmt.setFontSizeInPoints(fontSizeField.getDoubleValue());
    // color
    int fontColorIndex = colorCombo.getValue();
    if (fontColorIndex == 1979)
      fmt.setUndefined((short) 6, true);
    else
      fmt.setFontColorIndex(fontColorIndex);
    // fontBold
    if (boldBox.hasValue())
      fmt.setFontBold(boldBox.isSelected());
    else
      fmt.setUndefined((short) 2, true);
    // fontItalic
    if (italicBox.hasValue())
      fmt.setFontItalic(italicBox.isSelected());
    else
      fmt.setUndefined((short) 3, true);
    // fontStrikeout
    if (strikeoutBox.hasValue())
      fmt.setFontStrikeout(strikeoutBox.isSelected());
    else
      fmt.setUndefined((short) 5, true);
    // fontUnderline
    if (underlineBox.hasValue())
      fmt.setFontUnderline(underlineBox.isSelected());
    else
      fmt.setUndefined((short) 4, true);
  }

	/**
	  *	Initialize the dialog.
	**/
	void initialize(Adapter adapter, int flags) {
    super.initPanel(adapter, 631, 631, "fontChanged");
    this.flags = flags;
    //  the default is a font spec descibing the UI font
    int uiLocale = adapter.getUILocale();
    defaultFormat = new FontSpec(
      Locale.s_localeInfoFactory.getUIFont(uiLocale), 200, false, false);
    // the preview
    super.previewPane.setInitialSize(100, 80);
    previewText = new TextBuffer(super.controls.getString(632));
    previewClip = new BoundsSink();
    // the controls
    fontNameCombo = super.controls.getListCombo(654);
    fontNameCombo.setSorting(true, true, adapter.getGroup());
    fontSizeCombo = super.controls.getListCombo(656);
    colorCombo = super.controls.getColorCombo(474);
    fontNameField = super.controls.getTextField(653);
    // Only the text fields report edits through document listeners. List selections arrive through
    // valueChanged.
    fontNameField.getDocument().addDocumentListener(this);
    fontSizeField = (NumberField)super.controls.getEditField(655);
    fontSizeField.getDocument().addDocumentListener(this);
    fontSizeField.setColumns(6);
    boldBox = super.controls.getCheckBox(657);
    italicBox = super.controls.getCheckBox(658);
    underlineBox = super.controls.getCheckBox(660);
    strikeoutBox = super.controls.getCheckBox(659);
    undefinedButton = super.controls.getButton(481);
    // show or hide controls
    setVisibleControls(flags);
    // initialize the interface
    initFontLists();
    // This runs after the lists are filled, so a UI font name that is missing from them is added
    // and selected.
    applyFontSpec(defaultFormat);
	}

  /** Hide the controls whose flag bit is not set; bit 4 is the font name, bit 8 the font size */
  void setVisibleControls(int flags) {
    if ((flags & 1) == 0) {
      super.controls.getControl(471).setVisible(false);
      // With control 471 hidden, the lists show 8 rows.
      fontNameCombo.getList().setVisibleRowCount(8);
      fontSizeCombo.getList().setVisibleRowCount(8);
    }
    if ((flags & 2) == 0) {
      super.controls.getControl(473).setVisible(false);
    }
    if ((flags & 4) == 0) {
      fontNameCombo.setVisible(false);
      fontNameField.setVisible(false);
      super.controls.getControl(652).setVisible(false);
    }
    if ((flags & 8) == 0) {
      fontSizeCombo.setVisible(false);
      fontSizeField.setVisible(false);
      super.controls.getControl(96).setVisible(false);
    }
  }

  /** An edit in one of the document controls, update the editable list */
  public void insertUpdate(DocumentEvent documentEvent) {
    onDocumentChanged(documentEvent);
  }

  /** Paint the preview panel with the current format */
  protected void paintPreview(Graphics graphics) {
    try {
      if (previewFormat == null)
        previewFormat = new FontSpec();
      // The return value is ignored, so undefined settings are previewed with the UI font
      // defaults.
      fillFormat(previewFormat);
      DrawContext dc = super.adapter.getDC(super.previewPane, graphics,
        super.adapter, false);
      dc.setFont(previewFormat);
      dc.setTextColor(previewFormat.getLevel());
      Dimension size = super.previewPane.getSize();
      // The text is inset 5 pixels at the left, right and bottom and 15 at the top. The initial
      // 100x80 pane gives a 90x60 area.
      previewClip.setBounds(5, 15, size.width - 10, size.height - 20);
      dc.drawText(previewText, previewClip, 1186);
      super.adapter.release(dc);
    }
    catch (Throwable e) {}
  }

  /** An edit in one of the document controls, update the editable list */
  public void removeUpdate(DocumentEvent documentEvent) {
    onDocumentChanged(documentEvent);
  }

  /**
   *    This method displays the passed format values in the dialog.
   */
  public final void showFormat(FontSpec fontSpec) {
    undefinedButton.setVisible(false);
    applyFontSpec(fontSpec);
  }

	/** Set the font name in both the combo and the edit field */
	private void setFontName(String str) {
		// fontName is an entry that was added because it was missing. It is removed when another
		// name is shown, so at most one such entry exists at a time.
		if ((fontName != null) && ((str == null) || !fontName.equals(str))) {
			int x = fontNameCombo.indexOf(fontName);
			if (x >= 0)
				fontNameCombo.removeItemAt(x);
			fontName = null;
		}
		fontNameField.setText((str == null) ? "" : str);
		// The name is added and selected only when it is not already in the list.
		if (!fontNameCombo.selectItem(str) && (str != null)) {
			fontName = str;
			fontNameCombo.addItem(str);
			fontNameCombo.selectItem(str);
		}
	}

	private void setFontSizeValue(int size) {
		String fontSize = null;
		if (size != -1) {
			// size is in twentieths of a point. 240 shows as "12" and 210 as "10.5".
			double dsize = (double)size / 20.0;
			fontSize = ((size % 20) == 0) ? Integer.toString((int)dsize) : Double.toString(dsize);
		}
		if ((fontSizeText != null) && ((fontSize == null) || !fontSizeText.equals(fontSize))) {
			int x = fontSizeCombo.indexOf(fontSizeText);
			if (x >= 0)
				fontSizeCombo.removeItemAt(x);
			fontSizeText = null;
		}
		fontSizeField.setText((fontSize == null) ? "" : fontSize);
		if (!fontSizeCombo.selectItem(fontSize) && (fontSize != null)) {
			fontSizeText = fontSize;
			fontSizeCombo.addItem(fontSize);
			fontSizeCombo.selectItem(fontSize);
		}
	}

	/**
	 * This method displays the passed format information in the dialog.
	 *@param      format      A format object from which to draw information.
	 */
	public void loadFormat(Format format) {
		try {
			// When undefined is allowed, the undefined button and the tri-state third state are
			// available.
			boolean undef = format.isUndefinedAlwaysAllowed();
			undefinedButton.setVisible(undef);
			boldBox.setUndefinedAllowed(undef);
			italicBox.setUndefinedAllowed(undef);
			strikeoutBox.setUndefinedAllowed(undef);
			underlineBox.setUndefinedAllowed(undef);
			setFontName(format.isUndefined((short) 0) ? null : format.getFontName());
			setFontSizeValue(format.isUndefined((short) 1) ? -1 : format.getFontSize());
			if (format.isUndefined((short) 2))
				boldBox.setState(2);
			else
				boldBox.setSelected(format.isFontBold());
			if (format.isUndefined((short) 3))
				italicBox.setState(2);
			else
				italicBox.setSelected(format.isFontItalic());
			if (format.isUndefined((short) 5))
				strikeoutBox.setState(2);
			else
				strikeoutBox.setSelected(format.isFontStrikeout());
			if (format.isUndefined((short) 4))
				underlineBox.setState(2);
			else
				underlineBox.setSelected(format.isFontUnderline());
			// The extra color entry with value 1979 appears only when undefined is allowed or the
			// color is undefined.
			if (!undef && !format.isUndefined((short) 6)) {
				colorCombo.setExtraItemText((String)null);
				colorCombo.setExtraItemValue(-1);
			}
			else {
				if (uiFontName == null)
					uiFontName = super.controls.getString(633);
				colorCombo.setExtraItemText(uiFontName);
				colorCombo.setExtraItemValue(1979);
			}
			colorCombo.setValue(format.isUndefined((short) 6) ?
				1979 : format.getFontColorIndex());
      // format must be a CellFormat. Otherwise the catch skips setting which controls are enabled.
      CellFormat fmt = (CellFormat)format;
      boldBox.setEnabled(fmt.isUsed((short) 2));
      italicBox.setEnabled(fmt.isUsed((short) 3));
      strikeoutBox.setEnabled(fmt.isUsed((short) 5));
      underlineBox.setEnabled(fmt.isUsed((short) 4));
      fontNameCombo.setEnabled(fmt.isUsed((short) 0));
      fontNameField.setEnabled(fmt.isUsed((short) 0));
      fontSizeCombo.setEnabled(fmt.isUsed((short) 1));
      fontSizeField.setEnabled(fmt.isUsed((short) 1));
      colorCombo.setEnabled(fmt.isUsed((short) 6));

		}
		catch (Throwable e) {
		}
    // The preview is refreshed even when loading fails.
    updatePreview();
	}

	/**
	 *      This method selects the list items matching the text typed
	 *      in the edit fields.
	 */
	private void onDocumentChanged(DocumentEvent documentEvent) {
		if(updating == false){
			updating = true;
			if (documentEvent.getDocument() == fontNameField.getDocument())
				fontNameCombo.selectItem(fontNameField.getText());
			else if (documentEvent.getDocument() == fontSizeField.getDocument())
				fontSizeCombo.selectItem(fontSizeField.getText());
			// update the preview panel
			updatePreview();
			updating = false;
		}
	}

	public void valueChanged(ListSelectionEvent listSelectionEvent) {
		// Selections made while the panel is not showing are not passed on. 1001 is
		// ActionEvent.ACTION_PERFORMED.
		if(isShowing()) {
			actionPerformed(new ActionEvent(listSelectionEvent.getSource(), 1001, "fontChanged"));
		}
	}

}
