/*
 * Groups child sheet objects, among them radio buttons (type 12), into one control whose value is
 * the checked button, given either as its position counted from the last button or as its text.
 * When updateMode is 1 or 2, commitToCell writes the selection to the cell at row/col and
 * applyInitialValue reads it back. Hit tests, presses and drags go to the child under the point,
 * formulas form one flat list over group and children, and records put each child after the
 * group's own record.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.HitTestContext;
import com.f1j.paint.Insets2;
import com.seldelor.util.CopyInfo;
import com.seldelor.util.F1Exception;
import com.seldelor.util.NumericValue;

import java.util.Vector;

public class RadioGroup extends BaseObject {
	
	/**
	 * Object id read from the record and returned by getNextNonGroupObjectID; the constructor sets
	 * -1.
	 */
	private int nextObjectId ;
	private Vector objects;
	/**
	 * Child found by the last hitTestBounds call; dispatchPress and dispatchDrag forward to it, so
	 * they rely on that call coming first.
	 */
	private GRObject hitObject;

	Insets2 groupBounds;
	Insets2 tempBounds;
	
	public RadioGroup(SheetImpl sheet) {
		super(sheet);
		objects = new Vector();
		groupBounds = new Insets2();
		tempBounds = new Insets2();
		nextObjectId = -1;
	}
	
	public void addObject(GRObject go) {
		// Sampled before the child is added, so the index reflects only the buttons already in the
		// group.
		int selected = readSelectedIndex();
		objects.addElement(go);
		go.setGroup(this);
		// type 12 is a radio button
		if (go.getType() == 12) {
			try {
				RadioButton rb = (RadioButton)go;
				int i = selected;
				if (i >= 0) {
					// Keep the existing selection; the added button starts deselected
					rb.setSelected(false);
				}
			} catch (F1Exception e) {}  
		}
		// The child is taken out of the sheet's object table when the table reports it.
		if (sheet.objectTable.contains(go) != null) {
			sheet.objectTable.remove(go);
		}
		
		// notify layout change
		recalcBounds();
		RadioGroup g = getGroup();
		if(g != null) {
			g.recalcBounds();
		}
		
		// link the preceding object to the added one
		if (objects.size() >= 2) {
			GRObject pureObject = (GRObject)getObject(objects.size()-2);
			pureObject.next = go;
	    }	    
	}


	/**
	 * True when at least one child is a radio button; commitToCell does nothing otherwise.
	 */
	public boolean canDoCellUpdate() {
		for(int i = 0; i < objects.size(); i++) {
			GRObject go = (GRObject)getObject(i);
			if (go.getType() == 12) {
				return true;
			}
		}		
		return false;
	}


	boolean hitTestBounds(ViewContext p, Insets2 bounds, int x, int y) {
		// The first child whose inclusive bounds contain the point wins, and later children are
		// not tested.
		for(int i = 0; i < objects.size(); i++) {
			GRObject go = (GRObject)getObject(i);
			this.posToBounds(p.view.getDrawContext(63), go.getPos(), tempBounds);
			if((x >= tempBounds.left) && (x <= tempBounds.right) && (y >= tempBounds.top) && (y <= tempBounds.bottom) ) {
				hitObject = go;
				return go.hitTestBounds(p, tempBounds, x, y);
			}
		}
		return false;
	}
	
	boolean dispatchPress(ViewContext p, int x, int y) {
		if (hitObject == null) { return false; }
		return hitObject.dispatchPress(p, x, y);
	}
	
	boolean dispatchDrag(ViewContext p, int x, int y) {
		if (hitObject == null) { return false; }
		return hitObject.dispatchDrag(p, x, y);
	}
	
	GRObject copy(SheetImpl sheet, CopyInfo ci) throws F1Exception {
		RadioGroup rg = new RadioGroup(sheet);
		rg.copyFrom(this, ci);
		return rg;
	}
	
	void copyFrom(GRObject obj, CopyInfo ci) throws F1Exception {
		super.copyFrom(obj, ci);
		RadioGroup other = (RadioGroup)obj;
		// Each child is copied into the target sheet and attached to this group; addObject's
		// bounds recalculation and next linking are not run here.
		for(int i = 0; i < other.objects.size(); i ++) {
			GRObject go = ((GRObject)other.getObject(i)).copy(this.sheet, ci);
			objects.addElement(go);
			go.setGroup(this);
		}
	}

	void printTo(DrawContext dc, ObjectLink link, int w, int h, Insets2 clip) {
		dc.toBounds(m_pos, groupBounds);
		
		// If any child lies outside the group bounds, rescale all children into them
		boolean changed = false;
		for (int i = 0; i < objects.size() && !changed; i++) {
			GRObject go = (GRObject)getObject(i);
			dc.toBounds(go.m_pos, tempBounds);
			if (tempBounds.left < groupBounds.left) {
				changed = true;
			}
			else if (tempBounds.right > groupBounds.right) {
				changed = true;
			}
			else if (tempBounds.top < groupBounds.top) {
				changed = true;
			}
			else if (tempBounds.bottom > groupBounds.bottom) {
				changed = true;
			}
		}
		// The children's union box is mapped linearly onto the group box: with the group spanning
		// 0 to 100 and the union 50 to 250, a child edge at 150 becomes 0 + (150-50)*100/200 + 0.5
		// = 50.5, truncated to 50.
		if (changed) {
			Insets2 bounds = new Insets2();
			dc.toBounds(((GRObject)getObject(0)).m_pos, bounds);
			for (int i = 1; i < objects.size(); i++) {
				GRObject go = (GRObject)getObject(i);
				dc.toBounds(go.m_pos, tempBounds);
				if (tempBounds.left < bounds.left) {
					bounds.left = tempBounds.left;
				}
				if (tempBounds.right > bounds.right) {
					bounds.right = tempBounds.right;
				}
				if (tempBounds.top < bounds.top) {
					bounds.top = tempBounds.top;
				}
				if (tempBounds.bottom > bounds.bottom) {
					bounds.bottom = tempBounds.bottom;
				}
			}
			int dw1 = groupBounds.right - groupBounds.left;
			int dh1 = groupBounds.bottom - groupBounds.top;
			int dw2 = bounds.right - bounds.left;
			int dh2 = bounds.bottom - bounds.top;
			for (int i = 0; i < objects.size(); i++) {
				GRObject go = (GRObject)getObject(i);
				dc.toBounds(go.m_pos, tempBounds);
				tempBounds.left = (int)(groupBounds.left + (double)((tempBounds.left - bounds.left) * dw1) / dw2 + 0.5);
				tempBounds.top = (int)(groupBounds.top + (double)((tempBounds.top - bounds.top) * dh1) / dh2 + 0.5);
				tempBounds.right = (int)(groupBounds.left + (double)((tempBounds.right - bounds.left) * dw1) / dw2 + 0.5);
				tempBounds.bottom = (int)(groupBounds.top + (double)((tempBounds.bottom - bounds.top) * dh1) / dh2 + 0.5);
				dc.fromBounds(go.m_pos, tempBounds);
				if (!dc.isPrinting()) {
					// On screen each of the child's layout links is moved to the rescaled box.
					for (ObjectLink linkIter = go.links; linkIter != null; linkIter = linkIter.nextLink) {
						linkIter.setBounds(tempBounds.left, tempBounds.top, tempBounds.right, tempBounds.bottom);
					}
				}
			}
		}

		// When printing, each child is drawn with graphics and clip shifted to its offset inside
		// the group, and both are shifted back before the next child.
		if (dc.isPrinting()) {
			posToBounds(dc, this.getPos(), groupBounds);
			for(int i = 0; i < objects.size(); i++) {
				GRObject go = (GRObject)getObject(i);
				posToBounds(dc, go.getPos(), tempBounds);
				tempBounds.offset(-groupBounds.left, -groupBounds.top);
				dc.graphics.translate(tempBounds.left, tempBounds.top);
				clip.offset(-tempBounds.left, -tempBounds.top);
				go.printTo(dc, link, tempBounds.right - tempBounds.left, tempBounds.bottom - tempBounds.top, clip);
				dc.graphics.translate(-tempBounds.left, -tempBounds.top);
				clip.offset(tempBounds.left, tempBounds.top);
			}
			return;
		}
		return;
	}

	/**
	 * Returns -79 for an empty or typeless cell, a value no selected index (at least -1) equals,
	 * so commitToCell in mode 1 rewrites such a cell; otherwise the cell number is truncated to
	 * int.
	 */
	private int readNumberValue() {
	    NumericValue v = null;
	    v = sheet.getCell(row, col);
	    if ((v == null) || (v.type == 0)) {
		return -79; // no usable cell value
	    }
	    return (int)sheet.getCellNumber(row, col, false);
	}
	
	private String readTextValue() {
		String s = null;
		try {
			NumericValue v = null;
		    v = sheet.getCell(row, col);
		    if ((v == null) || (v.type == 0)) {
		    	return "";
		    }
			s = sheet.getText(row, col);	
		} catch (Throwable e) {
			s = "";
		}
		return s;
	}

	/**
	 * The first child writes the format and each later child's object format is appended; an empty
	 * group writes nothing.
	 */
	protected void writeFormat(FormatWriter w) {
		if(objects.size() >0) {
				GRObject go = (GRObject)getObject(0) ;
				go.writeFormat(w);

				for(int i = 1; i < objects.size(); i++) {
					w.append((FormatWriter)getObject(i).getObjectFormat());
				}	
		}
	}

	/**
	 * The group's own cell link comes first; after it the index is flat across children. For
	 * example, with no link of its own, formula counts 2, 0, 3 and index 3, the running total
	 * first exceeds 3 at the third child (5), so that child's formula 3 - (5 - 3) = 1 is returned.
	 */
	public Formula getFormula(int index) {
		if (index < super.getFormulaCount()) { return super.getFormula(index); }
		index -= super.getFormulaCount();
		if(objects != null) {
			int accu = 0;
			int formulaCount;
			for(int i = 0; i < objects.size(); i++) {
				formulaCount = getObject(i).getFormulaCount();
				accu += formulaCount;
				if(accu > index) {
					return getObject(i).getFormula(index - (accu - formulaCount));
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * Splits the index as getFormula does, but returns the holding container, or null past the
	 * last child's formulas.
	 */
	public FormulaContainer getFormulaContainer(int index) {
		if (index < super.getFormulaCount()) { return super.getFormulaContainer(index); }
		index -= super.getFormulaCount();
		if(objects != null) {
			int accu = 0;
			int formulaCount;
			for(int i = 0; i < objects.size(); i++) {
				formulaCount = getObject(i).getFormulaCount();
				accu += formulaCount;
				if(accu > index) {
					return getObject(i).getFormulaContainer(index - (accu - formulaCount));
				}
			}
			return null;
		}
		return null;
	}
	
	public int getFormulaCount() {
		int formulaCount = super.getFormulaCount();
		
		if(objects == null) return formulaCount;
		
		for(int i = 0; i < objects.size(); i++) {
			formulaCount += getObject(i).getFormulaCount();
		}
		return formulaCount;
	}

	public int getNextNonGroupObjectID() {
		return nextObjectId;
	}
	
	public int getNumObjects() {
		return objects.size();
	}

	ObjectLink createLayoutObject(DrawContext dc, int x, int y, int w, int h) {
		return new GroupLayout(dc, this, x, y, w, h);
	}
	
	public GRObject getObject(int i) {
		return (GRObject)objects.elementAt(i);
	}
	
	// Index of the checked radio button, counted from the last one
	private int readSelectedIndex() {
		try {
			// Only radio buttons advance j: with children button A, a non-button, button B and
			// button C, and A checked, C gives 0, B 1 and A 2. With none checked, or on any
			// throwable, -1 is returned.
			int j = -1;
			for (int i = objects.size() - 1; i >= 0; i--) {
				GRObject go = (GRObject)getObject(i);
				if (go.getType() == 12) {
					j++;
					RadioButton rb = (RadioButton)getObject(i);
					if (rb.isChecked()) {
						return j;
					}
				}
			}
		} catch (Throwable e) {}
		return -1;
	}
	
	/**
	 * Scans from the first child and returns the text of the first checked button, or the empty
	 * string.
	 */
	private String readSelectedText() {
		try {
			for (int i = 0; i < objects.size(); i++) {
				GRObject go = (GRObject)getObject(i);
				if (go.getType() == 12) {
					RadioButton rb = (RadioButton)getObject(i);
					if (rb.isChecked()) {
						return rb.getText();
					}
				}
			}
		} catch (Throwable e) {}
		return "";
	}

	public String getText() throws F1Exception {
		return readSelectedText();
	}

	public short getType() {
		return 0;
	}

	public int getValue() throws F1Exception {
		return readSelectedIndex();
	}
	
	boolean hitTest( ViewContext view 
						, int w
						, int h	
						, int x
						, int y 
						, boolean groupMode
						, HitTestContext ht) {
		hitType = 8;

		if (groupMode) {
			if (super.hitTest(view, w, h, x, y, groupMode, ht)) {
				return true;
			}
		}
		
		if ((x < 0) || (x >= w) || (y < 0) || (y >= h))
			return false;

		DrawContext dc = view.view.getDrawContext(63);
		this.posToBounds(dc, this.getPos(), groupBounds);
		for(int i = 0; i < objects.size(); i++) {
			GRObject go = (GRObject)getObject(i);
			this.posToBounds(dc, go.getPos(), tempBounds);
			// Child boxes are made relative to the group's top-left corner to match x and y, which
			// are local to this group's w by h area.
			tempBounds.offset(-groupBounds.left, -groupBounds.top);
			
			if (x < tempBounds.left  || x > tempBounds.right ||
				y < tempBounds.top   || y > tempBounds.bottom ) {
				continue;
			}
			// The child gets its own size and coordinates local to its box; the first child
			// accepting the point ends the search.
			if (go.hitTest(view
							, tempBounds.right  - tempBounds.left 
							, tempBounds.bottom - tempBounds.top
							, x - tempBounds.left
							, y - tempBounds.top
							, groupMode
							, ht)) {
				return true;
			}
		}
		return false;
	}
	
	static void setPosFromCoords(DrawContext dc, GRObjectPos pos, int x1, int y1, int x2, int y2) {
		PosRect rect = new PosRect();
		dc.fillRect(rect, x1, y1, x2, y2);
		pos.set(rect.toPos());
	}
	
	static void posToBounds(DrawContext dc, GRObjectPos pos, Insets2 bounds) {
		PosRect rect = new PosRect();
		rect.set(pos.getX1(), pos.getY1(), pos.getX2(), pos.getY2());
		dc.toBounds(rect, bounds);
	}

	int readRecord(RecordReader r) throws Exception {
		int rc = super.readRecord(r);

		// After 4 skipped bytes comes the int that writeRecord fills with the following object's
		// id.
		r.skip(4);
		nextObjectId = r.readInt();
		
		// The check ensures 26 bytes for 16 skipped, a 2-byte update mode and two 4-byte ints for
		// row and col; shorter data leaves updateMode 0, so the group has no cell link.
		if((hasExtension(r)) && ((r.limit - r.offset) >= 26)) {
			r.skip(16);
		 	updateMode = (short)r.readUShort();
		 	row = r.readInt();
			col = r.readInt();
			readFormatInfo(r,false);
		}
		else {
			updateMode = 0;
		}
		
	    // The position is zeroed; recalcBounds, run by each addObject, rebuilds it from the
	    // children.
	    setPos(0.0, 0.0, 0.0, 0.0);
	    
	    return rc;
	}    
	
	void applyInitialValue() throws F1Exception {
		super.applyInitialValue();
		if (updateMode == 0) {
			return;
		}
		NumericValue val = sheet.getCell(row, col);
		if ((val == null) || (val.type == 0)) {
			return;
		}
		
		// Text mode selects the first button whose text equals the cell text; no match leaves the
		// selection alone.
		if (updateMode == 2) {
			String s = readTextValue();
			for (int i = 0; i < objects.size(); i++) {
				GRObject go = (GRObject)getObject(i);
				if (go.getType() == 12) {
					RadioButton rb = (RadioButton)getObject(i);
					if (s.equals(rb.getText())) {
						rb.setSelected(true);
						break;
					}
				}
			}
		}
		else {
			// Numeric mode counts buttons from the last, as readSelectedIndex does: with three
			// buttons 0 selects the last and 2 the first, while a negative or too large number
			// selects none.
			int n = readNumberValue();
			for (int i = objects.size() - 1; i >= 0; i--) {
				GRObject go = (GRObject)getObject(i);
				if (go.getType() == 12) {
					if (n == 0) {
						RadioButton rb = (RadioButton)getObject(i);
						rb.setSelected(true);
						break;
					}
					n--;
				}
			}
		}
	}
	
	/**
	 * Position becomes the union of the non-empty child positions, the first such child seeding
	 * it; an empty group gets a zero position and F1Exceptions are swallowed.
	 */
	void recalcBounds() {
		try {
			if (objects.isEmpty()) {
				setPos(0.0, 0.0, 0.0, 0.0);
				return;
			}
			
			GRObjectPos pos = new GRObjectPos(0.0, 0.0, 0.0, 0.0);
			for(int i = 0; i < objects.size(); i++) {
				GRObject go = (GRObject)getObject(i);
				GRObjectPos childPos = go.getPos();
				if (childPos.isEmpty()) {
					continue;
				}
				if (pos.isEmpty()) {
					pos.set(childPos);
				}
				else {
					pos.extend(childPos);
				}
			}
			setPos(pos.getX1(), pos.getY1(), pos.getX2(), pos.getY2());
		} catch (F1Exception ex) {}
	}

	
    /**
     * Each child is detached from the group, unlinked from its neighbours, unregistered from the
     * object table and reported to the listener; only when remove is true are the list emptied and
     * the group removed from the sheet.
     */
    public void removeAllObjects(ObjectListener changed, boolean remove) throws F1Exception {
		for(int i = objects.size() -1; i >=0; i--) {
			GRObject go = (GRObject)getObject(i);
			go.setGroup((RadioGroup)null);
			go.prev = null;
			go.next = null;
			sheet.objectTable.unregister(go);
			if (changed != null) {
				changed.objectRemoved(go);
			}
		}
		if (remove) {
			objects.removeAllElements();
			sheet.removeGRObject(this);
	        sheet.refresh();			
		}
    }
	

	void invalidateAll() {
		for (int i = 0; i < objects.size(); i++) {
			GRObject go = (GRObject)getObject(i);
			go.invalidate();
		}
	}
	
    protected void writeObjects(FormatWriter w) {
        for(int i = 0; i < objects.size(); i++) {
        	GRObject go = (GRObject)getObject(i);
        	go.writeObjects(w);
        }
    }
	
	/**
	 * Unchanged text returns at once and empty text unchecks every button; otherwise the first
	 * button with equal text is selected, and F1Exception code 2 is thrown when none matches.
	 */
	public void setText(String text) throws F1Exception {
		String s = readSelectedText();
		if (text.equals(s)) { return; }
		if (text.length() < 1) {
			for (int i = 0; i < objects.size(); i++) {
				if (getObject(i).getType() == 12) {
					RadioButton rb = (RadioButton)getObject(i);
					rb.setSelected(false);
				}
			}
			return;
		}
		
		for (int i = 0; i < objects.size(); i++) {
			if (getObject(i).getType() == 12) {
				RadioButton rb = (RadioButton)getObject(i);
				if (text.equals(rb.getText())) {
					rb.setSelected(true);
					return;
				}
			}
		}
		throw new F1Exception((short) 2);
	}
	

	/**
	 * Uses the same from-the-last numbering as readSelectedIndex; an index past the last button
	 * throws F1Exception code 2.
	 */
	public void setValue(int n) throws F1Exception {
		int i = readSelectedIndex();
		if (i == n) { return; }
		
		// a negative value clears the selection
		if (n < 0) {
			for (i = 0; i < objects.size(); i++) {
				if (getObject(i).getType() == 12) {
					RadioButton rb = (RadioButton)getObject(i);
					rb.setSelected(false);
				}
			}
			return;
		}
		
		for (i = objects.size() - 1; i >= 0; i--) {
			if (getObject(i).getType() == 12) {
				if (n == 0) {
					RadioButton rb = (RadioButton)getObject(i);
					rb.setSelected(true);
					return;
				}
				n--;
			}
		}
		throw new F1Exception((short) 2);
	}
	  
	
	/**
	 * Mode 1 writes the selected index as a number and mode 2 the selected text, each only when
	 * the cell differs; other modes write nothing and any throwable is swallowed.
	 */
	public void commitToCell() {
		if (!canDoCellUpdate()) { return; }

		beginUpdate(); try {
			switch (updateMode) {
				case 1:
				{
					int n = readSelectedIndex();
					if (readNumberValue() != n) {
						sheet.setNumber(row, col, n);
					}	
					break;
				}
				case 2:
				{
					String s = readSelectedText();
					if (!(readTextValue().equals(s))) {
						sheet.setText(row, col, s);
					}
					break;
				}
				default:
					break;
			}
		} catch (Throwable e) {} 
		finally {
			endUpdate();
		}
	}


	boolean shouldInvertOnDrag(ViewContext view) {
		if (dragDisabled) { return false; }
		return view.getSettings().isInvertOnDrag();
	}
	
	/**
	 * An extended writer skips the group's own record but still writes the children and then
	 * returns false; otherwise the layout mirrors readRecord, and a failing child write returns
	 * false at once.
	 */
	protected boolean writeRecord(RecordWriter w) throws Exception {
		boolean mustLegacy = isExtended(w);
		
		if(!mustLegacy) {
			if (!super.writeRecord(w)) {
				return false;
			}
		
			w.writeZeros(4);
			w.writeInt(next == null ? 0 : ((GRObject)next).id);
			w.writeZeros(16);
			
			if(hasExtension(w)) {
				w.writeShort(updateMode);
				w.writeInt(row);
				w.writeInt(col);
				writeFormatInfo(w, false);
			}
		
			w.flushRecord();        	
		}
				
		for(int i = 0; i < objects.size(); i++) {
			GRObject go = (GRObject)getObject(i);
			if(!go.writeObj(w)) return false;
		}


		
		return (mustLegacy ? false : true);    
		
	}
}
