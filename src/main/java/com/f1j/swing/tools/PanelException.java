package com.f1j.swing.tools;

import java.awt.Component;

/**
 * Thrown when a format page cannot give a complete format; the message is a resource id.
 */
public class PanelException
  extends Exception {

  /** The page that failed. */
  public Component panel;
  /** The resource id of the message. */
  public int messageId;

  public PanelException(Component panel, int messageId) {
    this.panel = panel;
    this.messageId = messageId;
  }
}
