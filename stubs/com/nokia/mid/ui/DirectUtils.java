/*
 * Stand-in for the Nokia UI API's DirectUtils (not served by any registry), on plain MIDP: the
 * colour keeps its RGB (MIDP fills are opaque) and a manipulation (flips, 90-degree turns) becomes
 * the matching drawRegion transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                g.setColor(argb & 0xFFFFFF);
            }

            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                boolean flipH = (manipulation & 8192) != 0;
                boolean flipV = (manipulation & 16384) != 0;
                int turn = (manipulation & 0xFFF) / 90 % 4;
                if (flipV) {
                    flipH = !flipH;
                    turn = (turn + 2) % 4;
                }
                int[] plain = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
                int[] mirrored = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), flipH ? mirrored[turn] : plain[turn], x, y, anchor);
            }
        };
    }
}
