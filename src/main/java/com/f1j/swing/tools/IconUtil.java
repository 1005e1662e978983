package com.f1j.swing.tools;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Makes the greyed icons of tool bar buttons.
 */
public class IconUtil {

  /** Returns a greyed copy of the button's icon, or null when it has none */
  public static Icon createDisabledIcon(AbstractButton b) {
    return createGrayIcon(b, b.getIcon());
  }

  /** Returns a greyed copy of the button's selected icon, or of its icon when none is set */
  public static Icon createDisabledSelectedIcon(AbstractButton b) {
    Icon icon = b.getSelectedIcon();
    if(icon == null) icon = b.getIcon();
    return createGrayIcon(b, icon);
  }

  private static Icon createGrayIcon(AbstractButton b, Icon icon) {
    if(icon == null) return null;
    Image img;
    if(icon instanceof ImageIcon) img = ((ImageIcon)icon).getImage();
    else{
      BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
      java.awt.Graphics g = bi.getGraphics();
      icon.paintIcon(b, g, 0, 0);
      g.dispose();
      img = bi;
    }
    return new ImageIcon(GrayFilter.createDisabledImage(img));
  }
}
