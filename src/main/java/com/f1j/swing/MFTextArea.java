package com.f1j.swing;

import com.f1j.awt.AwtFactory;
import com.f1j.mvc.Adapter;
import com.f1j.paint.Insets2;
import com.f1j.paint.TextRuns;
import com.f1j.paint.DrawContext;
import com.f1j.paint.FontSpec;
import com.f1j.paint.BoundsSink;
import com.f1j.ui.TextChangeListener;
import com.f1j.ui.MultiFontTextArea;
import com.f1j.ui.TextInput;
import com.seldelor.util.Locale;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JTextPane;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * This class serves as a peer and is intended to be used only internally.
 */
public class MFTextArea extends JTextPane implements MultiFontTextArea,
		DocumentListener, CaretListener {

	/**
	 * Fields here are transient, so a deserialized instance has none of its adapter, fonts, cached
	 * sizes or listeners.
	 */
	public static final long serialVersionUID = 1L;

	private transient boolean focused;
	private transient Dimension preferredSize;
	private transient Rectangle clipBounds = new Rectangle();
	private transient SheetAdapter adapter;

	private transient FontSpec defaultFont;

	/**
	 * 100 means unscaled. toPixels, fromAttributes and getPreferredSize all read this value.
	 */
	private transient int scalePercent = 100;
	/**
	 * -1 means the screen resolution has not been fetched yet. getScreenResolution fills it on
	 * first use and then reuses it.
	 */
	private transient int screenResolution = -1;

	private transient FontSpec baseFont;

	/**
	 * This is shared by every instance. It is computed once, from the etched border insets of the
	 * first instance built.
	 */
	private static transient Insets2 borderMargin = null;
	private transient FontSpec inputFont;

	/**
	 * -79 means "not set". applyAlignment turns it into a space-above of 0.
	 */
	private transient int topMargin = -79;
	/**
	 * -79 means "not set". applyAlignment turns it into left alignment, and getHorzAlign reports
	 * any negative value as 1.
	 */
	private transient int horzAlign = -79;

	private transient boolean wantsMouse = true;
	private transient Object viewData;

	private transient Vector listeners;

	/**
	 * public ctor
	 */
	public MFTextArea(Adapter adapter, int bkgColorIdx) {

		Border border = BorderFactory.createEtchedBorder();
		setBorder(border);

		this.adapter = (SheetAdapter) adapter;
		this.adapter.initColors();

		if (borderMargin == null) {
			borderMargin = new Insets2();
			Insets borderInsets = border.getBorderInsets(this);
			// the border takes up some of the space
			borderMargin.set(borderInsets.left, borderInsets.top,
					borderInsets.right, borderInsets.bottom);
		}

		int uiLocaleId = adapter.getUILocale();
		String serifFontName = Locale.s_localeInfoFactory
				.getDocFontSansSerif(uiLocaleId);

		// Font sizes are in twentieths of a point, so 200 is 10 pt; at 96 dpi this becomes 200 *
		// 96 / 1440 = 13 pixels.
		baseFont = new FontSpec(serifFontName, 200, false,
				false);
		baseFont.level = 0;
		// With no text yet, this sets the input attributes, so the first typed characters get the
		// base font.
		setCharacterAttributes(toAttributes(baseFont), true);
		setFont(toFont(baseFont));
		setBackground(this.adapter.getColor(bkgColorIdx));
	}

	/**
	 * Adds a listener of text input events.
	 * 
	 * @param listener
	 *            the listener to add.
	 */
	public void addListener(TextChangeListener listener) {
		// Duplicates are ignored. Listeners are matched by identity, not equals.
		if (indexOfListener(listener) < 0) {
			// Document and caret events are only subscribed while at least one listener exists.
			// removeListener and removeAllListeners undo this.
			if (listeners == null) {
				getDocument().addDocumentListener(this);
				addCaretListener(this);
				listeners = new Vector();
			}
			listeners.addElement(listener);
		}
	}

	/**
	 * Adds text to the end of the text box.
	 * 
	 * @param s
	 *            the string to add.
	 * @param f
	 *            the font to format the string with.
	 * @return true if no errors.
	 */
	public boolean addTxt(String s, FontSpec f) {
		return appendStyled(s, toAttributes(f));
	}

	/**
	 * Appends the UNICODE string to the text in the text box using styles.
	 * 
	 * @param s
	 *            the string to add.
	 * @param as
	 *            the attribute to apply to the string.
	 * @return true if no errors.
	 */
	private boolean appendStyled(String s, AttributeSet as) {
		boolean ret = true;
		try {
			Document doc = getStyledDocument();
			doc.insertString(doc.getLength(), s, as);
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Notifies all the listeners of a text change.
	 * 
	 * @param eventCode
	 *            the code for the event.
	 * @param offset
	 *            index of the text change.
	 * @param len
	 *            the length of the text that has changed.
	 */
	private void notifyListeners(int eventCode, int offset, int len) {
		if (listeners != null) {
			// Listeners run while the adapter lock is held. The finally block releases it even if
			// a listener throws.
			adapter.getLock();

			try {
				for (int i = 0; i < listeners.size(); i++) {
					((TextChangeListener) listeners.elementAt(i)).textChanged(this,
							eventCode, offset, len);
				}
			} finally {
				adapter.releaseLock();
			}
		}
	}

	/**
	 * Called when the caret position is changed in the text box.
	 * 
	 * @param e
	 *            the caret event.
	 */
	public void caretUpdate(CaretEvent e) {
		// Only caret moves made while this box has focus are reported. The length is mark minus
		// dot, so it is negative when the selection extends backwards: dot 5, mark 2 gives -3.
		if (isFocus()) {
			// Report the caret position and the selection length.
			notifyListeners(4, e.getDot(), e.getMark()
					- e.getDot());
		}
	}

	/**
	 * Called when the document is changed.
	 * 
	 * @param e
	 *            the event object that is passed as a result of the change.
	 */
	public void changedUpdate(DocumentEvent e) {
		// Event code 1 is an attribute change; insertUpdate sends 2 and removeUpdate sends 3.
		notifyListeners(1, e.getOffset(), e.getLength());
	}

	/**
	 * Returns the UNICODE character at the specified index. Index begins with
	 * zero.
	 * 
	 * @param index
	 *            the index into the text to get the character at.
	 * @return the character at the index.
	 */
	public char charAt(int index) {
		char c = 0;
		try {
			// An out-of-range index leaves c as the char 0 instead of throwing.
			c = getDocument().getText(index, 1).charAt(0);
		} catch (BadLocationException e) {
		}
		return c;
	}

	/**
	 * Font fallback order is f, then defaultFont, then baseFont. Superscript is stored as
	 * underline and shadow as strikethrough. fromAttributes reverses both mappings, so a round
	 * trip keeps them. The font level is used as a palette color index.
	 */
	private AttributeSet toAttributes(FontSpec f) {
		if (f == null) {
			f = defaultFont;
		}

		if (f == null) {
			f = baseFont;
		}

		MutableAttributeSet as = new SimpleAttributeSet();
		StyleConstants.setFontFamily(as, f.getFaceName());
		StyleConstants.setFontSize(as, toPixels(f.getSize()));
		StyleConstants.setBold(as, f.isBold());

		StyleConstants.setItalic(as, f.isItalic());
		StyleConstants.setUnderline(as, f.isSuperscript());
		StyleConstants.setStrikeThrough(as, f.isShadow());
		StyleConstants.setForeground(as, adapter.getColor(f.getLevel()));
		return as;
	}

	/**
	 * Called before the text box is destroyed. Remove all listeners.
	 */
	public void destroy() {
		// Cleanup all listeners
		removeAllListeners();
	}

	/**
	 * Returns the position by identity, or -1 when absent or when no listener was ever added.
	 */
	private int indexOfListener(TextChangeListener l) {
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				if (l == listeners.elementAt(i)) {
					return i;
				}
			}
		} else {
			return -1;
		}
		return -1;
	}

	/**
	 * Unlike toAttributes, a null font skips defaultFont and goes straight to baseFont. Underline
	 * and strikethrough cannot be carried by an AWT Font.
	 */
	private Font toFont(FontSpec f) {
		// The font stored in DocView is based on 1/20 of a point
		// The font we create needs to be based on a pixel
		if (f == null) {
			f = baseFont;
		}
		int jstyle = Font.PLAIN;
		if (f.isBold()) {
			jstyle = jstyle | Font.BOLD;
		}
		if (f.isItalic()) {
			jstyle = jstyle | Font.ITALIC;
		}
		return new Font(f.getFaceName(), jstyle, toPixels(f.getSize()));
	}

	/**
	 * Returns length of font in pixels.
	 * 
	 * @param ptsTwips
	 *            font size in 20ths of points.
	 * @return the font size in pixels.
	 */
	private int toPixels(int ptsTwips) {
		// Converts twips to pixels as twips * dpi / 1440, rounded half up. For example, 240 (12
		// pt) at 96 dpi gives 16; at 150 % it gives 240 * 96 * 150 / 144000 = 24.
		int pixelSize;
		if (scalePercent == 100) {
			pixelSize = (int) ((double) ptsTwips * getScreenResolution() / 1440f + .5);
		} else {
			pixelSize = (int) ((double) ptsTwips * getScreenResolution()
					* scalePercent / 144000f + .5);
		}
		return pixelSize;
	}

	/**
	 * 
	 * @return the spacing around the edges of the text box.
	 */
	public Insets2 getBorderMargin() {
		return borderMargin;
	}

	public void getBounds(BoundsSink b) {
		Rectangle r = super.getBounds();
		b.setBounds(r.x, r.y, r.width, r.height);
	}

	/**
	 * 
	 * @return the device context for text measurements.
	 */
	public DrawContext getDC() {
		DrawContext dc = adapter.getDC(this, getGraphics(), true);
		dc.setScale(scalePercent);
		return dc;
	}

	/**
	 * Inverse of toAttributes. The face name is replaced by the installed font name that matches
	 * it ignoring case, so the stored name has the system spelling.
	 */
	private FontSpec fromAttributes(AttributeSet as) {
		FontSpec f = new FontSpec();
		String faceName = StyleConstants.getFontFamily(as);
		String[] fontNames = AwtFactory.getInstance().getFontList2();
		for (int i = 0; i < fontNames.length; i++) {
			if (faceName.equalsIgnoreCase(fontNames[i])) {
				faceName = fontNames[i]; // match the case
				break;
			}
		}
		f.setFaceName(faceName);

		// Pixels are rounded to whole points before multiplying by 20, so fractional point sizes
		// are lost. At 96 dpi, 16 px gives 12 pt, which gives 240. At 150 %, 24 px gives 360, and
		// 360 * 100 / 150 = 240 again.
		int fontSize = (int) (StyleConstants.getFontSize(as) * 72
				/ (double) getScreenResolution() + .5) * 20;
		if (scalePercent != 100) {
			fontSize = (int) ((double) 100 * fontSize / scalePercent + .5);
		}
		f.setSize((short) fontSize);
		f.bold = StyleConstants.isBold(as);
		f.italic = StyleConstants.isItalic(as);
		f.shadow = StyleConstants.isStrikeThrough(as);
		f.superscript = StyleConstants.isUnderline(as);
		f.level = adapter.getPalette().indexOf(
				StyleConstants.getForeground(as).getRGB(), -1);
		return f;
	}

	/**
	 * 
	 * @return the horizontal alignment of the text.
	 */
	public int getHorzAlign() {
		// An unset (negative) alignment reports 1, which applyAlignment treats as left.
		if (horzAlign < 0) {
			return 1;
		} else {
			return horzAlign;
		}
	}

	/**
	 * 
	 * @return the font used by the next input character.
	 */
	public FontSpec getInputFont() {
		// When the input attributes carry no font family, the font cached by replaceSelection is
		// returned; it may still be null.
		if (getInputAttributes().getAttribute(StyleConstants.FontFamily) == null) {
			return inputFont;
		} else {
			return fromAttributes(getInputAttributes());
		}
	}

	public Dimension getPreferredSize() {
		// The scaled size is cached, and only setScale clears it. For example, 200 x 100 at 150 %
		// is stored as 300 x 150.
		if (preferredSize == null) {
			preferredSize = new Dimension(super.getPreferredSize());
			preferredSize.setSize(
					(int) ((double) preferredSize.width * scalePercent / 100 + .5),
					(int) ((double) preferredSize.height * scalePercent / 100 + .5));
		}
		return preferredSize;
	}

	/**
	 * Return TextRuns for style information.
	 * 
	 * @return the TextRuns object with the style information.
	 */

	public TextRuns getRuns() {
		// Builds one run per change of font. The first run starts at the first character that is
		// not CR or LF. An empty document yields a single run using defaultFont or baseFont; text
		// made only of line breaks yields a single run using defaultFont.
		AttributeSet as;
		FontSpec f;
		int i = 0;

		StyledDocument doc = getStyledDocument();
		int len = doc.getLength();
		TextRuns tr = new TextRuns();
		if (len == 0) {
			tr.addRun(defaultFont != null ? defaultFont : baseFont, 0);
			return tr;
		}
		String s = getTxt();
		// find the first char that can have a format
		// if the first char is a cr or lf then the format is the next
		// char
		while (i < len && (s.charAt(i) == 0xa || s.charAt(i) == 0xd)) {
			i++;
		}

		if (i >= len) {
			f = defaultFont;
			tr.addRun(f, 0);
			return tr;
		}

		as = doc.getCharacterElement(i).getAttributes();
		f = fromAttributes(as);
		tr.addRun(f, i);
		for (; i < len; i++) {
			char c = s.charAt(i);
			// Line breaks never start a run, so a trailing return cannot add an extra format.
			if (c == 0xa || c == 0xd) {
				// if the end of the run is an ending return or new
				continue;
			}
			AttributeSet as1 = doc.getCharacterElement(i).getAttributes();
			// When the attribute set is identical or equal, the costlier FontSpec conversion is
			// skipped.
			if (as1 == as || as1.isEqual(as)) {
				continue;
			}
			FontSpec hf = fromAttributes(as1);
			// Different attribute sets can map to the same FontSpec, because attributes FontSpec
			// does not carry are ignored. Such a change does not start a new run.
			if (f.compare(hf) != 0) { // check if format is different
				as = as1;
				f = hf;
				tr.addRun(f, i); // register new format
			}
		}
		return tr;
	}

	private int getScreenResolution() {
		if (screenResolution == -1) {
			screenResolution = getToolkit().getScreenResolution();
		}
		return screenResolution;
	}

	/**
	 * 
	 * @return the spacing above the text inside the box.
	 */
	public int getTopMargin() {
		return topMargin == -79 ? 0 : topMargin;
	}

	/**
	 * 
	 * @return the text in the text box.
	 */
	public String getTxt() {
		// Returns null, not an exception, if the document cannot be read.
		try {
			return getStyledDocument().getText(0,
					getStyledDocument().getLength());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 
	 * @return the associated data object
	 */
	public Object getViewData() {
		return viewData;
	}

	/**
	 * Finds the first occurrence of "c" and returns its index.
	 * 
	 * @param c
	 *            the character to look for.
	 * @return the index of the first occurrence of the character or -1.
	 */
	public int indexOf(char c) {
		String txt = getText();
		return txt.indexOf(c);
	}

	/**
	 * Inserts text at the specified index with the input style.
	 * 
	 * @param index
	 *            the index into the text to insert the string.
	 * @param s
	 *            the string to insert.
	 */
	public void insert(int index, String s) {
		// Null or empty strings are ignored. A bad index is swallowed silently.
		if (s != null && s.length() > 0) {
			try {
				getStyledDocument().insertString(index, s, getInputAttributes());
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Inserts text at the specified position and formats it according to the
	 * font argument f.
	 * 
	 * @param s
	 *            the string to insert.
	 * @param len
	 *            the position to insert the text.
	 * @param f
	 *            the font to use for the text.
	 * @return true if no errors.
	 */
	public boolean insertTxt(String s, int len, FontSpec f) {
		return insertStyled(s, toAttributes(f), len);
	}

	/**
	 * Inserts the UNICODE string to the text in the text box using styles.
	 * 
	 * @param s
	 *            the string to insert.
	 * @param as
	 *            the attribute to apply to the string.
	 * @param len
	 *            the position to insert the string.
	 * @return true if no errors.
	 */
	private boolean insertStyled(String s, AttributeSet as, int len) {
		// Null or empty strings return false without touching the document.
		if (s == null || s.length() < 1) {
			return false;
		}
		boolean ret = true;
		try {
			getStyledDocument().insertString(len, s, as);
		} catch (Exception ex) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Called when text is inserted in the text box.
	 * 
	 * @param e
	 *            the event object that is passed as a result of the change.
	 */
	public void insertUpdate(DocumentEvent e) {
		notifyListeners(2, e.getOffset(), e.getLength());
	}

	/**
	 * 
	 * @return true if the TextInput item has the focus
	 */
	public boolean isFocus() {
		return focused;
	}

	/**
	 * 
	 * @return true
	 */
	public boolean isManagingFocus() {
		return true;
	}

	/**
	 * Paints the display of the TextArea peer.
	 * 
	 * @param g
	 *            the graphics context.
	 */
	public void paint(Graphics g) {
		Shape currentClip = null;
		// Clipping is applied only when a non-empty clip rectangle covers part, but not all, of
		// this box. The clip is in parent coordinates and is shifted into component coordinates.
		// For example, bounds at (100,50) and clip (120,50,30,20) give setClip(20,0,30,20).
		if (clipBounds.width != 0 && clipBounds.height != 0) {
			Rectangle r = getBounds();
			if (r.intersects(clipBounds)) {
				Rectangle sect = r.intersection(clipBounds);
				if (!sect.equals(r)) {
					currentClip = g.getClip();
					g.setClip(clipBounds.x - r.x, clipBounds.y - r.y,
							clipBounds.width, clipBounds.height);
				}
			}
		}
		super.paint(g);
		// Restores the caller's clip so painting done after this component is not cut off.
		if (currentClip != null) {
			g.setClip(currentClip);
		}
	}

	/**
	 * Tracks focus gained and lost events.
	 * 
	 * @param e
	 *            (AWTEvent)
	 */
	protected void processEvent(AWTEvent e) {
		switch (e.getID()) {
		// The flag changes before super.processEvent, so focus listeners and caret updates fired
		// during that call already see the new state.
		case FocusEvent.FOCUS_GAINED:
			focused = true;
			break;
		case FocusEvent.FOCUS_LOST:
			focused = false;
			break;
		}
		super.processEvent(e);
	}

	/**
	 * Removes the text at the specified positions.
	 * 
	 * @param offset
	 *            the index of which the string for removal begins (inclusive).
	 * @param len
	 *            the number of characters to remove.
	 */
	public void remove(int offset, int len) {
		try {
			getStyledDocument().remove(offset, len);
		} catch (Exception e) {
		}
	}

	/**
	 * Removes all listeners in the vector.
	 */
	public void removeAllListeners() {

		if (listeners != null) {
			while (listeners.size() > 0) {
				listeners.removeElementAt(0);
			}
			// After the vector is emptied, this box also stops listening to its document and
			// caret. addListener will subscribe again.
			getDocument().removeDocumentListener(this);
			removeCaretListener(this);
			listeners = null;
		}
	}

	/**
	 * Removes a listener of text input events.
	 * 
	 * @param listener
	 *            the listener to remove.
	 */
	public void removeListener(TextChangeListener listener) {
		if (indexOfListener(listener) >= 0) {
			listeners.removeElement(listener);
			// When the last listener leaves, the document and caret subscriptions are dropped,
			// matching addListener.
			if (listeners.size() < 1) {
				getDocument().removeDocumentListener(this);
				removeCaretListener(this);
				listeners = null;
			}
		}
	}

	/**
	 * Called when text is removed in the text box.
	 * 
	 * @param e
	 *            the event object that is passed as a result of the change.
	 */
	public void removeUpdate(DocumentEvent e) {
		notifyListeners(3, e.getOffset(), e.getLength());

		// If ALL text is removed, set input font defaults.
		if (e.getOffset() == 0) {
			String txt = getTxt();
			if (txt == null || txt.length() == 0) {
				setCaretPosition(0);
				setCharacterAttributes(toAttributes((FontSpec) null), true);
			}
		}
	}

	public void replaceSelection(String s) {
		// If the input attributes lost their font family, the cached input font is restored before
		// typing. Otherwise the current input font is cached for later.
		if (getInputAttributes().getAttribute(StyleConstants.FontFamily) == null) {
			setCharacterAttributes(toAttributes(inputFont), true);
		} else {
			inputFont = fromAttributes(getInputAttributes());
		}
		super.replaceSelection(s);
		// Moves the caret to the end of the inserted text, which collapses any selection.
		setCaretPosition(getSelectionEnd());
	}

	/**
	 * Selects the text in the text box.
	 * 
	 * @param start
	 *            the start index of the selection.
	 * @param end
	 *            the end index of the selection, exclusive.
	 */
	public void select(int start, int end) {
		// Reversed bounds are swapped. Both are then clamped to the length.
		if (start > end) {
			int tmp = end;
			end = start;
			start = tmp;
		}
		if (start >= getStyledDocument().getLength()) {
			start = getStyledDocument().getLength();
		}
		if (end >= getStyledDocument().getLength()) {
			end = getStyledDocument().getLength();
		}
		super.select(start, end);
	}

	/**
	 * Sets the bounds of the text box and the clip rectangle used when
	 * painting.
	 * 
	 * @param x
	 *            the X position of the upper-left corner of the text box.
	 * @param y
	 *            the Y position of the upper-left corner of the text box.
	 * @param width
	 *            the width of the text box.
	 * @param height
	 *            the height of the text box.
	 * @param clipX
	 *            the X position of the upper-left corner of the clip rect.
	 * @param clipY
	 *            the Y position of the upper-left corner of the clip rect.
	 * @param clipWidth
	 *            the width of the clip rect of the text box.
	 * @param clipHeight
	 *            the height of the clip rect of the text box.
	 */
	public void setBoundsWithClip(int x, int y, int width, int height,
			int clipX, int clipY, int clipWidth, int clipHeight) {
		// The clip is stored before setBounds, so any paint triggered by the move already uses it.
		clipBounds.setBounds(clipX, clipY, clipWidth, clipHeight);
		setBounds(x, y, width, height);
	}

	/**
	 * Sets the text only if it differs from the current text.
	 * 
	 * @param s
	 *            the new text.
	 */
	public void setCheckedText(String s) {
		// Skipping identical text avoids a remove/insert pair of listener events and a reset of
		// formatting to defaultFont.
		if (s.equals(getText()) == false) {
			setText(s);
		}
	}

	/**
	 * Formats the text in specified range with the supplied font.
	 * 
	 * @param f
	 *            the font to use for the text.
	 * @param start
	 *            the index of which the text format begins.
	 * @param length
	 *            the range of the text to format with the font.
	 * @return true if no errors.
	 */
	public boolean setFnt(FontSpec f, int start, int length) {
		boolean ret = true;
		try {
			// Formatting from position 0 also makes f the default font, the input font and the
			// component font.
			if (start == 0) {
				defaultFont = f;
				setCharacterAttributes(toAttributes(f), true);
				setFont(toFont(f));
			}
			StyledDocument doc = getStyledDocument();
			// -1 means "to the end of the document".
			if (length == -1) {
				length = doc.getLength();
			}
			doc.setCharacterAttributes(start, length, toAttributes(f), true);
		} catch (Exception ex) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Sets font boldness of the selection or of the next input.
	 * 
	 * @param bold
	 *            the boldness of the font.
	 */
	public void setFontBold(boolean bold) {
		MutableAttributeSet mas = new SimpleAttributeSet();
		StyleConstants.setBold(mas, bold);
		// Passing false merges only bold into the existing attributes. JTextPane applies it to the
		// selection, or to the input attributes when nothing is selected.
		setCharacterAttributes(mas, false);
	}

	/**
	 * Sets font color of the selection or of the next input.
	 * 
	 * @param color
	 *            the color of the font.
	 */
	public void setFontColor(int color) {
		MutableAttributeSet mas = new SimpleAttributeSet();
		StyleConstants.setForeground(mas, adapter.getColor(color));
		setCharacterAttributes(mas, false);
	}

	/**
	 * Sets font italics of the selection or of the next input.
	 * 
	 * @param italic
	 *            the italics of the font.
	 */
	public void setFontItalic(boolean italic) {
		MutableAttributeSet mas = new SimpleAttributeSet();
		StyleConstants.setItalic(mas, italic);
		setCharacterAttributes(mas, false);
	}

	/**
	 * Sets font name of the selection or of the next input.
	 * 
	 * @param name
	 *            the name of the font.
	 */
	public void setFontName(String name) {
		if (name == null) {
			// A null name falls back to the base font face.
			name = baseFont.getFaceName();
		}
		MutableAttributeSet mas = new SimpleAttributeSet();
		StyleConstants.setFontFamily(mas, name);
		setCharacterAttributes(mas, false);
	}

	/**
	 * Sets font size of the selection or of the next input.
	 * 
	 * @param size
	 *            the size of the font in the twentieths of a point.
	 */
	public void setFontSize(int size) {
		MutableAttributeSet mas = new SimpleAttributeSet();
		// The size is converted with the current scale, so it matches sizes set through
		// toAttributes.
		StyleConstants.setFontSize(mas, toPixels(size));
		setCharacterAttributes(mas, false);
	}

	/**
	 * Sets font strikeout of the selection or of the next input.
	 * 
	 * @param strikeout
	 *            the strikeout status of the font.
	 */
	public void setFontStrikeout(boolean strikeout) {
		MutableAttributeSet mas = new SimpleAttributeSet();
		StyleConstants.setStrikeThrough(mas, strikeout);
		setCharacterAttributes(mas, false);
	}

	/**
	 * Sets font underline of the selection or of the next input.
	 * 
	 * @param underline
	 *            the underline status of the font.
	 */
	public void setFontUnderline(boolean underline) {
		MutableAttributeSet mas = new SimpleAttributeSet();
		StyleConstants.setUnderline(mas, underline);
		setCharacterAttributes(mas, false);
	}

	/**
	 * 
	 * @param align
	 *            The new horizontal alignment of the text.
	 * @return true if alignment succeeded.
	 */
	public boolean setHorzAlign(int align) {
		// An unchanged value returns false without reapplying, so false here does not mean an
		// error.
		if (align != horzAlign) {
			horzAlign = align;
			return applyAlignment();
		} else {
			return false;
		}
	}

	/**
	 * Sets the font used for the next input character.
	 * 
	 * @param f
	 *            the font to use.
	 */
	public void setInputFont(FontSpec f) {
		setCharacterAttributes(toAttributes(f), true);
	}

	/**
	 * Sets the horizontal alignment of the paragraph.
	 */
	private boolean applyAlignment() {
		boolean ret = true;
		try {
			// Replaces the paragraph attributes of the whole document with only space-above and
			// alignment.
			MutableAttributeSet asParent = new SimpleAttributeSet();
			StyleConstants.setSpaceAbove(asParent, topMargin == -79 ? 0
					: topMargin);
			if (horzAlign == -79) {
				StyleConstants.setAlignment(asParent, StyleConstants.ALIGN_LEFT);
			} else {
				// Codes 1, 2, 3 and 5 map to left, center, right and justified. Any other code
				// returns false without touching the document, but horzAlign keeps the new value.
				switch (horzAlign) {
				case 1:
					StyleConstants.setAlignment(asParent,
							StyleConstants.ALIGN_LEFT);
					break;
				case 2:
					StyleConstants.setAlignment(asParent,
							StyleConstants.ALIGN_CENTER);
					break;
				case 3:
					StyleConstants.setAlignment(asParent,
							StyleConstants.ALIGN_RIGHT);
					break;
				case 5:
					StyleConstants.setAlignment(asParent,
							StyleConstants.ALIGN_JUSTIFIED);
					break;
				default:
					return false;
				}
			}
			StyledDocument doc = getStyledDocument();
			doc.setParagraphAttributes(0, doc.getLength(), asParent, true);
		} catch (Exception ex) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Sets the scaling percentage.
	 * 
	 * @param percent
	 *            Scale percentage.
	 */
	public void setScale(int percent) {
		if (percent != scalePercent) {
			// Only the cached preferred size is dropped; text already in the document keeps its
			// pixel sizes.
			scalePercent = percent;
			preferredSize = null;
		}
	}

	/**
	 * Sets the text of the text box with the default formatting. Gets rid of
	 * old text.
	 * 
	 * @param s
	 *            the string to place in the text box.
	 */
	public void setText(String s) {
		setTxt(s, defaultFont);
	}

	/**
	 * 
	 * @param y
	 *            the new spacing above the text inside the text box.
	 * @return true setting the top margin succeeded.
	 */
	public boolean setTopMargin(int y) {
		// An unchanged value returns false without reapplying.
		if (y != topMargin) {
			topMargin = y;
			return applyAlignment();
		} else {
			return false;
		}
	}

	/**
	 * Sets the text in the text box to the text supplied in the argument "s"
	 * using the font supplied in the FontSpec object "f".
	 * 
	 * @param s
	 *            the text to set the text box to.
	 * @param f
	 *            the font to set the text.
	 * @return true if no errors.
	 */
	public boolean setTxt(String s, FontSpec f) {
		boolean ret = true;
		try {
			// Attributes are resolved before defaultFont changes, so a null f formats the text
			// with the previous default and then clears it.
			AttributeSet as = toAttributes(f);
			StyledDocument doc = getStyledDocument();
			int len = doc.getLength();
			// Clearing fires a removeUpdate (code 3) and the insert fires an insertUpdate (code
			// 2), so listeners see both.
			if (len > 0) {
				doc.remove(0, len);
			}
			doc.insertString(0, s, as);
			setCharacterAttributes(as, true);
			defaultFont = f;
			setFont(toFont(f));
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Associates an object with the TextInput item.
	 * 
	 * @param o
	 *            (Object)
	 */
	public void setViewData(Object o) {
		viewData = o;
	}

	/**
	 * Determines whether MouseEvents are sent to this item from the native
	 * widget.
	 * 
	 * @param wants
	 *            true if mouse events are wanted.
	 */
	public void setWantsMouseEvents(boolean wants) {
		wantsMouse = wants;
	}

	/**
	 * Determines whether MouseEvents are sent to this item from the native
	 * widget.
	 * 
	 * @return true if wants Mouse events.
	 */
	public boolean wantsMouseEvents() {
		return wantsMouse;
	}
}
