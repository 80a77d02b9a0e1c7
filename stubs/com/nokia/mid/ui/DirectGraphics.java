/*
 * Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): the two calls the
 * game makes, done with plain MIDP Graphics by DirectUtils.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    void setARGBColor(int argb);

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
