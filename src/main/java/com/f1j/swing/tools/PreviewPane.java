package com.f1j.swing.tools;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * The pane in which a format page paints its preview.
 */
public class PreviewPane
  extends JComponent {

  private FormatPanel panel;

  PreviewPane(FormatPanel panel) {
    this.panel = panel;
  }

  /** Sets the size the pane asks for. */
  public void setInitialSize(int width, int height) {
    setPreferredSize(new Dimension(width, height));
  }

  protected void paintComponent(Graphics g) {
    panel.paintPreview(g);
  }
}
