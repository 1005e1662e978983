/*
 * Radio-button control: it builds its UI component and printed form from its label and selected
 * flag, reads both from a binary record, and keeps a single selection within its RadioGroup.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.Adapter;
import com.f1j.paint.Insets2;
import com.f1j.ui.ComponentHandle;
import com.f1j.ui.RadioComponent;
import com.seldelor.util.CopyInfo;
import com.seldelor.util.F1Exception;

public class RadioButton extends BaseControl {

	public RadioButton(SheetImpl sheet) {
		super(sheet);
	}
	
	GRObject copy(SheetImpl sheet, CopyInfo ci) throws F1Exception {
		GRObject rb = new RadioButton(sheet);
		rb.copyFrom(this, ci);
		return rb;
	}

	ComponentHandle createControl(Adapter a) {
		RadioComponent rc = a.createRadioButton();
		rc.setLabel(label);
		rc.setSelected(selected);
		return rc;
	}
	
	void printTo(DrawContext dc, ObjectLink link, int w, int h, Insets2 clip) {
		dc.printer().printRadioButton(dc.graphics, w, h, label, selected);
	}
 
 	public short getType() {
		return 12;
	}
	
	int readRecord(RecordReader r) throws Exception {
		int rc;
	    // Extended records in compact mode return 0 unread; otherwise 44 bytes, a header and two
	    // fields follow the base record before the label and a nonzero-means-selected short.
	    if( (isExtended(r)) && (r.compactRecords) ) {
	    	return 0;
	    }
	    if( isLegacy(r) ) {
	    	return readLegacy(r);
	    }
	    
	    rc = super.readRecord(r);
        
	    r.skip(44);
	    skipHeader(r);
	    skipField(r);
	    skipField(r);
	    label = readLabel(r);
	    selected = (r.readUShort()!= 0);
	    
	    return rc;	    
	}

	public void setSelected(boolean flag) throws F1Exception {
		// Other type-12 buttons are cleared first so only this one ends selected; the group commit
		// comes last so its cell gets the final state.
		this.beginUpdate(); try {
			RadioGroup g = this.getGroup();
			if (flag && g!= null) {
				for (int i = 0; i < g.getNumObjects(); i++) {
					GRObject go = g.getObject(i);
					if (go.getType() == 12 && go != this) {
						RadioButton rb = (RadioButton)go;
						rb.setSelected(false);
					}
				}
			}
			super.setSelected(flag);
			if (g!= null) { g.commitToCell(); }	
		} finally {
			this.endUpdate();
		}	    
	}

}
