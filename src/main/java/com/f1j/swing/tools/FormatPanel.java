package com.f1j.swing.tools;

import com.f1j.awt.Adapter;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;

/**
 * A page of a format dialog: its controls, taken from a table by resource id, above a
 * preview pane that the page paints.
 */
public abstract class FormatPanel
  extends JPanel
  implements ActionListener, DocumentListener, ListSelectionListener {

  /** The adapter of the view whose format is edited. */
  protected Adapter adapter;
  /** The pane showing the current format. */
  protected PreviewPane previewPane;
  /** The controls of the page, by resource id. */
  protected Controls controls;
  /** The command sent to the listeners when a setting changes. */
  private String actionCommand;

  /**
   * Builds the control table and the preview pane. The title string names the page.
   */
  void initPanel(Adapter adapter, int titleId, int helpId, String actionCommand) {
    this.adapter = adapter;
    this.actionCommand = actionCommand;
    setLayout(new BorderLayout());
    JPanel pane = new JPanel();
    controls = new Controls(this, pane, adapter);
    previewPane = new PreviewPane(this);
    add(pane, BorderLayout.CENTER);
    add(previewPane, BorderLayout.SOUTH);
    setName(controls.getString(titleId));
  }

  /** Adds a listener told of each change by the action command of the page. */
  public void addActionListener(ActionListener l) {
    listenerList.add(ActionListener.class, l);
  }

  /** Sends the action command of the page to its listeners. */
  void notifyChanged() {
    ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
    ActionListener[] ls = listenerList.getListeners(ActionListener.class);
    for (int i = 0; i < ls.length; i++)
      ls[i].actionPerformed(ae);
  }

  /** Repaints the preview, which calls paintPreview. */
  protected void updatePreview() {
    previewPane.repaint();
  }

  /** Text fields have no attributes, so there is nothing to do. */
  public void changedUpdate(DocumentEvent documentEvent) {
  }

  /** Paints the current format into the preview pane. */
  protected abstract void paintPreview(Graphics graphics);
}
