/**
 * Holds shared static state and helpers for a MIDP game: screen and camera fields, the MIDlet
 * reference, the current font, a decoded resource table and a random generator. Drawing helpers
 * place images, sprite-glyph text and outlined text inside a box by Graphics alignment flags and
 * fill rectangles with opaque or translucent ARGB colours. Resources come from a packed file of
 * length-prefixed, byte-shifted entries; midlet must be set before loadResources, and the
 * index-based getters read the array it fills. Further helpers persist byte records in a record
 * store, unpack length-prefixed byte arrays, read and write big-endian integers, resize arrays
 * around an index and edit bit fields.
 */
public final class GameUtils {
    private static final int COLOR_OPAQUE = 0xff000000;
    private static final int COLOR_ALPHA_MASK = 0xff000000;
    /**
     * Used by buildCrcTable as the polynomial xored in when a 1 bit is shifted out of the
     * reflected CRC.
     */
    private static final int CRC_POLYNOMIAL = -306674912;

    public static int framePeriod = 66;

    public static boolean exitRequested = false;

    public static boolean paused = false;

    public static int screenWidth = 176;

    public static int screenHeight = 116;

    public static int cameraX = 0;

    public static int cameraY = 0;

    /**
     * Must be set before vibrate or any resource read, since those get the display and the
     * resource streams through it.
     */
    public static javax.microedition.midlet.MIDlet midlet;

    public static int canvasWidth = 0;

    public static int canvasHeight = 0;

    public static int loadTarget = 0;

    public static javax.microedition.lcdui.Font font;

    public static int fontHeight;

    /**
     * Filled by loadResources and cleared by releaseResources; until it is filled again, the
     * index-based getters have no array to read.
     */
    public static byte[][] resources;

    /**
     * Created in the static initializer; randomInt draws from it.
     */
    public static java.util.Random random;

    static {
        // transform codes built at startup but never read
        short[] transformCodes = new short[8];
        transformCodes[1] = 16384;
        transformCodes[2] = 8192;
        transformCodes[3] = 180;
        transformCodes[4] = 16474;
        transformCodes[5] = 270;
        transformCodes[6] = 90;
        transformCodes[7] = 8282;
        // Loads the default font and its height at class load, since measureText and
        // drawTextAligned dereference font and fontHeight without checking.
        setFontSize(8);
        new java.util.Hashtable();
        new java.util.Hashtable();
        new java.util.Vector();
        random = new java.util.Random();
        buildCrcTable();
    }

    public final static void vibrate(int duration) {
        try {
            // Any exception from getting the display or vibrating is swallowed, so the call
            // becomes a no-op.
            javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(midlet);
            display.vibrate(duration);
        } catch (java.lang.Exception ex) {
        }
    }

    public final static void fillRectColor(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, int color) {
        // The top byte is alpha: 0xff uses plain fillRect, 0 draws nothing, and any other value
        // builds a width * height ARGB buffer drawn by drawRGB with alpha processing on.
        if ((color & COLOR_ALPHA_MASK) == COLOR_OPAQUE) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        } else if ((color & COLOR_ALPHA_MASK) != 0x00000000) {
            int[] trancolor = new int[width * height];
            trancolor[0] = color;
            // fill the buffer by doubling the already filled part each pass
            for (int i = 1; i < trancolor.length; i += i) {
                // The copy length is capped so the last pass fills only the remaining tail; e.g.
                // for 10 pixels the passes copy 1, 2, 4 and then 2 elements.
                java.lang.System.arraycopy(trancolor, 0, trancolor, i, i + i > trancolor.length ? trancolor.length - i : i);
            }
            g.drawRGB(trancolor, 0, width, x, y, width, height, true);
        }
    }

    public final static void drawFrame(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, int borderWidth, int color) {
        // Draws four borderWidth-thick strips clockwise from the top, each shortened by
        // borderWidth at one end so every corner is covered exactly once and a translucent colour
        // is not blended twice there.
        fillRectColor(g, x, y, width - borderWidth, borderWidth, color);
        fillRectColor(g, x + width - borderWidth, y, borderWidth, height - borderWidth, color);
        fillRectColor(g, x + borderWidth, y + height - borderWidth, width - borderWidth, borderWidth, color);
        fillRectColor(g, x, y + borderWidth, borderWidth, height - borderWidth, color);
    }

    public final static void drawImageRegion(javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image image, int x, int y, int width, int height, int screenX, int screenY) {
        g.drawRegion(image, x, y, width, height, javax.microedition.lcdui.game.Sprite.TRANS_NONE, screenX, screenY, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
    }

    public final static void drawImageTransformed(javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image image, int screenX, int screenY, int transType) {
        // TRANS_NONE uses drawImage directly; other transforms draw the whole image through
        // drawRegion, which applies the transform and anchors the transformed bounds at the
        // top-left.
        if (transType == javax.microedition.lcdui.game.Sprite.TRANS_NONE) {
            g.drawImage(image, screenX, screenY, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
        } else {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transType, screenX, screenY, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
        }
    }

    public static void drawImageAligned(javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image image, int x, int y, int width, int height, int transType, int alignment) {
        int w;
        int h;
        // Sprite transforms below TRANS_MIRROR_ROT270 keep the orientation; that constant and
        // those above it rotate by 90 or 270 degrees, so width and height swap.
        if (transType < javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270) {
            w = image.getWidth();
            h = image.getHeight();
        } else {
            w = image.getHeight();
            h = image.getWidth();
        }
        // LEFT wins over RIGHT, and neither flag means centring; e.g. a 20-wide image in a
        // 100-wide box at x = 0 lands at (100 - 20) >> 1 = 40.
        int _x = ((alignment & javax.microedition.lcdui.Graphics.LEFT) != 0) ? x : (((alignment & javax.microedition.lcdui.Graphics.RIGHT) != 0) ? (x + width - w) : (x + ((width - w) >> 1)));
        // TOP wins over BOTTOM; any other vertical flag, such as VCENTER, centres the image in the
        // box.
        int _y = ((alignment & javax.microedition.lcdui.Graphics.TOP) != 0) ? y : (((alignment & javax.microedition.lcdui.Graphics.BOTTOM) != 0) ? (y + height - h) : (y + ((height - h) >> 1)));
        drawImageTransformed(g, image, _x, _y, transType);
    }

    public static void drawImageTiled(javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image image, int x, int y, int width, int height, int transType) {
        int dy = y;
        int w;
        int h;
        if (transType < javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270) {
            w = image.getWidth();
            h = image.getHeight();
        } else {
            w = image.getHeight();
            h = image.getWidth();
        }
        // Tile counts round up so a partial last row or column is drawn and then cut off by the
        // clip; e.g. width 50 with 16-pixel tiles gives 4 columns.
        int cols = (width + w - 1) / w;
        int rows = (height + h - 1) / h;
        // Saves the caller's clip because clipRect narrows it to the box, and restores it
        // afterwards.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, height);
        for (int i = 0; i < rows; i++) {
            int dx = x;
            for (int j = 0; j < cols; j++) {
                drawImageTransformed(g, image, dx, dy, transType);
                dx += w;
            }
            dy += h;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static final int[] buildCrcTable() {
        // Each entry is its index shifted right eight times, xoring the polynomial whenever a 1
        // bit drops out, giving a table for byte-at-a-time reflected CRC.
        int[] crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ CRC_POLYNOMIAL;
                } else {
                    crc = crc >>> 1;
                }
            }
            crcTable[i] = crc;
        }
        return crcTable;
    }

    public final static void setFontSize(int size) {
        // Reloads only when no font exists or the size differs, refreshing fontHeight along with
        // it; size is a Font size constant, and the initializer's 8 is Font.SIZE_SMALL.
        if ((font == null) || (font.getSize() != size)) {
            font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN, size);
            fontHeight = font.getHeight();
        }
    }

    public final static int measureText(String text) {
        return font.stringWidth(text);
    }

    // each bit of outlineFlags selects one cell of the 3x3 neighbourhood to draw the outline at
    private static void drawTextOutlined(javax.microedition.lcdui.Graphics g, String text, int x, int y, int color, int outlineColor, int outlineFlags) {
        // Sets the font on the Graphics each call, because the width used for alignment came from
        // the static font, not from whatever font the Graphics last had.
        g.setFont(font);
        if (outlineFlags != 0) {
            g.setColor(outlineColor);
        // Flags are consumed row by row from the top-left: bit 0 is (x-1, y-1), bit 2 is (x+1,
        // y-1), bit 4 is the centre and bit 8 is (x+1, y+1); e.g. 0x1EF outlines on all eight
        // neighbours.
        for (int _y = y - 1; _y <= y + 1; _y++) {
                for (int _x = x - 1; _x <= x + 1; _x++) {
                if ((outlineFlags & 1) != 0) {
                    g.drawString(text, _x, _y, javax.microedition.lcdui.Graphics.LEFT
                        | javax.microedition.lcdui.Graphics.TOP);
                        }
                outlineFlags >>= 1;
                    }
                }
            }
        // Main text is drawn last so it lies on top of the outline copies.
        g.setColor(color);
        g.drawString(text, x, y, javax.microedition.lcdui.Graphics.LEFT
            | javax.microedition.lcdui.Graphics.TOP);
        }

    public final static void drawTextAligned(javax.microedition.lcdui.Graphics g, String text, int color, int outlineColor, int x, int y, int width, int height, int outlineFlags, int alignment) {
        int textWidth = measureText(text);
        // Aligns by measured string width and fontHeight, with the same LEFT over RIGHT and TOP
        // over BOTTOM precedence as drawImageAligned.
        int _x = ((alignment & javax.microedition.lcdui.Graphics.LEFT) != 0) ? x : (((alignment & javax.microedition.lcdui.Graphics.RIGHT) != 0) ? (x + width - textWidth) : (x + ((width - textWidth) >> 1)));
        int _y = ((alignment & javax.microedition.lcdui.Graphics.TOP) != 0) ? y : (((alignment & javax.microedition.lcdui.Graphics.BOTTOM) != 0) ? (y + height - fontHeight) : (y + ((height - fontHeight) >> 1)));
        drawTextOutlined(g, text, _x, _y, color, outlineColor, outlineFlags);
    }

    private static void drawSpriteGlyphs(javax.microedition.lcdui.Graphics g, ImageList spriteList, char firstChar, int spacing, String text, int x, int y) {
        int _x = x;
        for (int i = 0; i < text.length(); i++) {
            // Each glyph index is the character's offset from firstChar, so text may only use
            // characters the list covers in that order; each glyph advances by its own width plus
            // spacing.
            int index = text.charAt(i) - firstChar;
            spriteList.drawImage(g, index, _x, y);
            _x += spriteList.getWidth(index) + spacing;
        }
    }

    public final static void drawSpriteTextAligned(javax.microedition.lcdui.Graphics g, ImageList spriteList, char firstChar, int spacing, String text, int x, int y, int width, int height, int alignment) {
        // Width is estimated from glyph 0 for every character, so alignment matches the drawn text
        // only for equal-width glyphs; e.g. 3 glyphs of 8 px with spacing 1 give 3 * 9 - 1 = 26.
        int textWidth = ((spriteList.getWidth(0) + spacing) * text.length()) - spacing;
        int textHeight = spriteList.getHeight(0);
        int _x = ((alignment & javax.microedition.lcdui.Graphics.LEFT) != 0) ? x : (((alignment & javax.microedition.lcdui.Graphics.RIGHT) != 0) ? (x + width - textWidth) : (x + ((width - textWidth) >> 1)));
        int _y = ((alignment & javax.microedition.lcdui.Graphics.TOP) != 0) ? y : (((alignment & javax.microedition.lcdui.Graphics.BOTTOM) != 0) ? (y + height - textHeight) : (y + ((height - textHeight) >> 1)));
        drawSpriteGlyphs(g, spriteList, firstChar, spacing, text, _x, _y);
    }

    public final static String decodeUtf8(byte[] bytes) {
        // Tries the "UTF-8" charset name first, then "UTF8"; returns null if both throw.
        try {
            return new String(bytes, "UTF-8");
        } catch (java.lang.Exception ex) {
        }
        try {
            return new String(bytes, "UTF8");
        } catch (java.lang.Exception ex) {
        }
        return null;
    }

    public final static String[] createStringArray(int size) {
        // Fills with empty strings so callers get no null entries.
        String[] array = new String[size];
        for (int i = 0; i < array.length; i++) {
            array[i] = "";
        }
        return array;
    }

    public final static javax.microedition.lcdui.Image createImage(int width, int height) {
        return javax.microedition.lcdui.Image.createImage(width, height);
    }

    // entries are stored with every byte shifted by (entryCount * 2 + 1)
    public final static byte[][] loadResources(String resourcePath) {
        java.io.InputStream inputStream = null;
        try {
            resources = null;
            inputStream = midlet.getClass().getResourceAsStream(resourcePath);
            java.io.DataInputStream dataInputStream = new java.io.DataInputStream(inputStream);
            // Format: a big-endian short entry count, then for each entry a short length followed
            // by that many bytes.
            resources = new byte[dataInputStream.readShort()][];
            // e.g. 3 entries give key 7, so a stored byte 0x47 decodes to 0x40; the subtraction
            // wraps within the byte.
            int key = (resources.length << 1) + 1;
            for (int i = 0; i < resources.length; i++) {
                short len = dataInputStream.readShort();
                resources[i] = new byte[len];
                dataInputStream.readFully(resources[i]);
                for (int j = len - 1; j >= 0; j--) {
                    resources[i][j] -= key;
                }
            }
            inputStream.close();
        } catch (java.io.IOException ex) {
            try {
                inputStream.close();
            } catch (java.io.IOException closeFailed) {
            }
        }
        return resources;
    }

    public static void releaseResources() {
        resources = null;
    }

    public final static javax.microedition.lcdui.Image getResourceImage(int index) {
        // Requires loadResources to have run; the entry bytes are handed to Image.createImage as
        // encoded image data.
        return createImageFromBytes(resources[index]);
    }

    private static javax.microedition.lcdui.Image createImageFromBytes(byte[] data) {
        return javax.microedition.lcdui.Image.createImage(data, 0, data.length);
    }

    public final static byte[] readResourceBytes(String resourcePath) {
        byte[] result = null;
        java.io.InputStream inputStream = null;
        try {
            int length = 0;
            inputStream = midlet.getClass().getResourceAsStream(resourcePath);
            // Counts the length in a first pass, then reopens the resource and reads it into an
            // exactly sized array; on any exception the result is null if not yet allocated,
            // otherwise the array as far as it was filled.
            while (inputStream.read() != -1) {
                length++;
            }
            inputStream.close();
            result = new byte[length];
            inputStream = midlet.getClass().getResourceAsStream(resourcePath);
            java.io.DataInputStream dataInputStream = new java.io.DataInputStream(inputStream);
            dataInputStream.readFully(result);
            inputStream.close();
        } catch (java.lang.Exception ex) {
            try {
                inputStream.close();
            } catch (java.lang.Exception closeFailed) {
            }
        }
        return result;
    }

    public final static byte[] copyResourceBytes(int index) {
        // Returns a copy, unlike getResourceBytes which hands out the stored array, so changes by
        // the caller do not reach resources.
        byte[] result = new byte[resources[index].length];
        java.lang.System.arraycopy(resources[index], 0, result, 0, resources[index].length);
        return result;
    }

    public final static byte[] getResourceBytes(int index) {
        return resources[index];
    }

    public final static byte[] readResourceEntry(String resourcePath, int targetIndex) {
        byte[] result = null;
        java.io.InputStream inputStream = null;
        try {
            inputStream = midlet.getClass().getResourceAsStream(resourcePath);
            java.io.DataInputStream dataInputStream = new java.io.DataInputStream(inputStream);
            int totalEntries = dataInputStream.readShort();
            // Skips each earlier entry by its length prefix; an index past the last entry makes
            // the next read fail, and the method returns null.
            for (int i = 0; (i < targetIndex) && (i < totalEntries); i++) {
                dataInputStream.skipBytes(dataInputStream.readShort());
            }
            short len = dataInputStream.readShort();
            result = new byte[len];
            dataInputStream.readFully(result);
            // Derived from the total entry count, not the index, so the decoded bytes match what
            // loadResources produces for the same entry.
            int key = (totalEntries << 1) + 1;
            for (int i = len - 1; i >= 0; i--) {
                result[i] -= key;
            }
            inputStream.close();
        } catch (java.lang.Exception ex) {
            try {
                inputStream.close();
            } catch (java.lang.Exception closeFailed) {
            }
        }
        return result;
    }

    public final static byte[] unpackSegment(byte[] data) {
        // data[0] is not read, data[1] is the payload length as a signed byte (at most 127), and
        // the payload starts at index 2.
        byte len = data[1];
        byte[] result = new byte[len];
        java.lang.System.arraycopy(data, 2, result, 0, result.length);
        return result;
    }

    public final static byte[][] unpackByteArrays(byte[] data) {
        int offset = 0;
        // Layout: a count byte, then for each array a length byte and that many bytes; e.g. {2, 1,
        // 9, 2, 5, 6} gives {{9}, {5, 6}}.
        byte count = data[offset++];
        byte[][] result = new byte[count][];
        for (int i = 0; i < count; i++) {
            byte len = data[offset++];
            result[i] = new byte[len];
            java.lang.System.arraycopy(data, offset, result[i], 0, result[i].length);
            offset += result[i].length;
        }
        return result;
    }

    public final static byte[][][] unpackByteArrays3D(byte[] data) {
        int offset = 0;
        // Same scheme nested once: a count byte, then per group a sub-count byte followed by
        // length-prefixed arrays as in unpackByteArrays.
        byte count = data[offset++];
        byte[][][] result = new byte[count][][];
        for (int i = 0; i < count; i++) {
            byte subCount = data[offset++];
            result[i] = new byte[subCount][];
            for (int j = 0; j < subCount; j++) {
                byte len = data[offset++];
                result[i][j] = new byte[len];
                java.lang.System.arraycopy(data, offset, result[i][j], 0, result[i][j].length);
                offset += result[i][j].length;
            }
        }
        return result;
    }

    public final static byte[] loadRecord(int index) {
        byte[] result = null;
        try {
            javax.microedition.rms.RecordStore recordStore = javax.microedition.rms.RecordStore.openRecordStore("Assassin-T", true);
            // Record ids start at 1, so index maps to id index + 1; a missing record or any
            // exception yields null.
            if (recordStore.getNumRecords() > index) {
                result = recordStore.getRecord(index + 1);
            }
            recordStore.closeRecordStore();
        } catch (java.lang.Exception e) {
        }
        return result;
    }

    // writes the record in place, adding empty records before it so that record ids stay contiguous;
    // a failed write leaves the other records as they were
    public final static void saveRecord(int index, byte[] data) {
        javax.microedition.rms.RecordStore recordStore = null;
        try {
            recordStore = javax.microedition.rms.RecordStore.openRecordStore("Assassin-T", true);
            // Appends zero-length records until the store holds index + 1 records, so id index + 1
            // exists for setRecord as long as ids were assigned 1, 2, 3 without deletions.
            for (int i = recordStore.getNumRecords(); i <= index; i++) {
            recordStore.addRecord(null, 0, 0);
            }
            recordStore.setRecord(index + 1, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (java.lang.Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (java.lang.Exception closeFailed) {
            }
        }
    }

    public final static int[] transformRect(int x, int y, int width, int height, int centerX, int centerY, int transform) {
        // Works from the rectangle's centre relative to the pivot: the centre is mirrored or
        // rotated and the top-left recomputed from the possibly swapped size, while TRANS_NONE
        // matches no case and passes through unchanged. e.g. TRANS_MIRROR of x = 10, width 4 about
        // centerX 0: relX = 12, new x = -14, spanning -14..-10.
        int relX = x + (width >> 1) - centerX;
        int relY = y + (height >> 1) - centerY;
        if (transform >= javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270) {
            int temp = width;
            width = height;
            height = temp;
        }
        switch (transform) {
            case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR:
                x = centerX - relX - (width >> 1);
            break;
            case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180:
                y = centerY - relY - (height >> 1);
            break;
            case javax.microedition.lcdui.game.Sprite.TRANS_ROT180:
                x = centerX - relX - (width >> 1);
                y = centerY - relY - (height >> 1);
            break;
            case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270:
                x = centerX + relY - (width >> 1);
                y = centerY + relX - (height >> 1);
            break;
            case javax.microedition.lcdui.game.Sprite.TRANS_ROT90:
                x = centerX - relY - (width >> 1);
                y = centerY + relX - (height >> 1);
            break;
            case javax.microedition.lcdui.game.Sprite.TRANS_ROT270:
                x = centerX + relY - (width >> 1);
                y = centerY - relX - (height >> 1);
            break;
            case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90:
                x = centerX - relY - (width >> 1);
                y = centerY - relX - (height >> 1);
        }
        return new int[]{x, y, width, height};
    }

    public final static byte[] resizeByteArray(byte[] oldArray, int index, int delta) {
        // Opens (positive delta) or removes (negative delta) that many slots at index; earlier
        // elements stay and later ones shift, opened slots are zero; e.g. {1, 2, 3} at index 1
        // gives {1, 0, 2, 3} with delta 1 and {1, 3} with delta -1.
        int len = oldArray.length;
        byte[] newArray = new byte[len + delta];
        java.lang.System.arraycopy(oldArray, 0, newArray, 0, index);
        if (delta > 0) {
            java.lang.System.arraycopy(oldArray, index, newArray, index + delta, len - index);
        } else {
            java.lang.System.arraycopy(oldArray, index - delta, newArray, index, (len + delta) - index);
        }
        return newArray;
    }

    public final static short[] resizeShortArray(short[] oldArray, int index, int delta) {
        // Same insert or remove at index as resizeByteArray, for shorts.
        int len = oldArray.length;
        short[] newArray = new short[len + delta];
        java.lang.System.arraycopy(oldArray, 0, newArray, 0, index);
        if (delta > 0) {
            java.lang.System.arraycopy(oldArray, index, newArray, index + delta, len - index);
        } else {
            java.lang.System.arraycopy(oldArray, index - delta, newArray, index, (len + delta) - index);
        }
        return newArray;
    }

    public final static int[] resizeIntArray(int[] oldArray, int index, int delta) {
        // Same insert or remove at index as resizeByteArray, for ints.
        int len = oldArray.length;
        int[] newArray = new int[len + delta];
        java.lang.System.arraycopy(oldArray, 0, newArray, 0, index);
        if (delta > 0) {
            java.lang.System.arraycopy(oldArray, index, newArray, index + delta, len - index);
        } else {
            java.lang.System.arraycopy(oldArray, index - delta, newArray, index, (len + delta) - index);
        }
        return newArray;
    }

    public final static short readShortAt(byte[] data, int offset) {
        // Big-endian, with data[offset] as the high byte; masking the low byte stops sign
        // extension, e.g. {0x01, 0xff} gives 511.
        return (short) (((data[offset + 1] & 0x000000ff)) | ((data[offset] << 8) & 0x0000ff00));
    }

    public final static void writeShortAt(byte[] data, int offset, short value) {
        data[offset] = (byte) ((value >> 8) & 0x000000ff);
        data[offset + 1] = (byte) (value & 0x000000ff);
    }

    public final static int readIntAt(byte[] data, int offset) {
        // Big-endian 32-bit read with each byte masked into its lane; COLOR_ALPHA_MASK serves here
        // as the top-byte mask 0xff000000.
        return ((data[offset + 3] & 0x000000ff)) | ((data[offset + 2] << 8) & 0x0000ff00) | ((data[offset + 1] << 16) & 0x00ff0000) | ((data[offset] << 24) & COLOR_ALPHA_MASK);
    }

    public final static void writeIntAt(byte[] data, int offset, int value) {
        data[offset] = (byte) ((value >> 24) & 0x000000ff);
        data[offset + 1] = (byte) ((value >> 16) & 0x000000ff);
        data[offset + 2] = (byte) ((value >> 8) & 0x000000ff);
        data[offset + 3] = (byte) (value & 0x000000ff);
    }

    public static boolean isFlagSet(int flags, int mask) {
        return (flags & mask) != 0;
    }

    public static int setFlag(int flags, boolean condition, int mask) {
        // Sets the mask bits when condition is true, otherwise clears them.
        return condition ? (flags | mask) : (flags & ~mask);
    }

    public static int replaceBits(int value, int newBits, int mask, int shift) {
        // Clears the mask bits and puts newBits shifted by shift there, dropping bits outside the
        // mask; e.g. replaceBits(0xff, 2, 0x30, 4) = 0xcf | 0x20 = 0xef.
        return (value & (~mask)) | ((newBits << shift) & mask);
    }

    public static int randomInt(int min, int max) {
        // The unsigned shift drops the sign bit so the remainder is non-negative, giving min..max
        // inclusive; e.g. randomInt(3, 5) takes a value mod 3 and adds 3.
        return (((random.nextInt() >>> 1) % ((max - min) + 1)) + min);
    }
}
