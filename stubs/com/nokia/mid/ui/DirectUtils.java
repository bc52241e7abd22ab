// Stand-in for the Nokia UI API's DirectUtils (no registry serves that API), built on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {
  private DirectUtils() {
  }

  public static DirectGraphics getDirectGraphics(Graphics g) {
    return new DirectGraphics(g);
  }

  // An image of the given size filled with one ARGB colour, alpha kept.
  public static Image createImage(int width, int height, int argb) {
    int[] pixels = new int[width * height];
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = argb;
    }
    // Gives an immutable image, whereas Nokia's createImage returns a mutable one.
    return Image.createRGBImage(pixels, width, height, true);
  }
}
