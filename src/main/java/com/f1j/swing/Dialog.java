package com.f1j.swing;

import com.seldelor.util.Group;
import com.seldelor.util.RscBase;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * A modal dialog over a component, with the string resources of its group's UI locale.
 */
public class Dialog extends JDialog {

	public static final long serialVersionUID = 1L;

	/** The strings and characters the dialog's controls show, by resource id. */
	public transient RscBase resources;

	public Dialog(Component owner, Group group) {
		super(owner == null ? null : owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner), ModalityType.APPLICATION_MODAL);
		resources = com.f1j.util.pvt.Resources.getResources(group, group.getUILocaleId());
	}
}
