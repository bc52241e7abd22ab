// Stand-in for the Nokia UI API's DirectGraphics (no registry serves that API),
// built on MIDP 2.0: draws an image turned by 0, 90, 180 or 270 degrees counter-clockwise.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {
  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
    int transform;
    switch (manipulation) {
      case 90:
        transform = Sprite.TRANS_ROT270;
        break;
      case 180:
        transform = Sprite.TRANS_ROT180;
        break;
      case 270:
        transform = Sprite.TRANS_ROT90;
        break;
      // Flip values, alone or added to a rotation, draw unturned here, whereas Nokia's
      // DirectGraphics mirrors the image.
      default:
        transform = Sprite.TRANS_NONE;
        break;
    }
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
  }
}
