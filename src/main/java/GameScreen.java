/*
 * Runs a fixed-rate game loop on a 128x128 canvas and holds the shared helpers its screens use:
 * key-state tracking, 8.8 fixed-point maths, drawing and text alignment, resource and record-store
 * I/O, and byte-array unpacking. The update method owns the loop, and the loop advances a small
 * state machine. A call to setState or requestState leaves a pending command. The loop turns that
 * command into a 16-frame square-grid transition and then either builds a new Screen or tells the
 * current one to change state. All state is static, so only the single instance set by the
 * constructor is in use.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Screen {

    /**
     * Lets init() do its load-or-reset of saved data only the first time it is called.
     */
    private static boolean firstInit = true;
    /**
     * Kept in record slot 1. loadSlot may replace it with whatever array is stored, so its length
     * is not guaranteed to stay 42.
     */
    public static byte[] progressData = new byte[42];
    /**
     * Kept in record slot 0. It is saved on its own when the loop exits.
     */
    public static byte[] settingsData = new byte[2];
    /**
     * Bits of keys held right now. keyPressed sets a bit and keyReleased clears it.
     */
    private static int keysDown = 0;
    /**
     * Press edges gathered since the last latchInput. A key pressed and released within one frame
     * still leaves its bit here.
     */
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    /**
     * Per-frame snapshot taken by latchInput, so every query during one update sees the same keys.
     */
    private static int keysDownLast = 0;
    private static int keysPressedLast = 0;
    public static GameScreen instance;
    private static Screen currentScreen = null;
    public static int frameCount = 0;
    public static boolean stateActive = false;
    public static boolean updateEnabled = true;
    /**
     * Target of the pending command: a scene id for a new screen, or a value passed to
     * setIndex.
     */
    private static int nextStateId;
    private static boolean transitioning = false;
    public static int transitionType = 0;
    /**
     * Current phase. 0 means the screen is live. 1 means fading out before a new screen is built.
     * 2 means fading out before setIndex is called on the same screen.
     */
    private static byte currentStateId = 1;
    /**
     * -1 means nothing is pending. Otherwise it is the phase to enter on the next frame. Its
     * default of 0 lets the first loop pass build a screen right away.
     */
    private static byte pendingCommand;
    private static boolean loading = false;
    /**
     * Sine of whole degrees 0..90 in 8.8 fixed point, where 256 means 1.0. sinFixed folds the
     * other quadrants onto it.
     */
    private static final short[] sineTable;
    /**
     * Ascending thresholds searched by binarySearchAngle. The very large last entry bounds the
     * search, so any quotient maps to at most index 90.
     */
    private static final int[] atanTable;
    public static MIDlet midlet;
    public static boolean exitRequested = false;
    public static boolean paused = false;

    /**
     * Only the first call does any work. It loads both slots or falls back to defaults, then
     * writes both slots back.
     */
    public final void init() {
        if (firstInit) {
            setLights(true);
            updateEnabled = false;
            if (!loadAllSlots()) {
                resetData();
            }
            saveAll();
            firstInit = false;
        }
    }

    public GameScreen() {
        instance = this;
        // currentScreen is still null here, so this sets pendingCommand to 0. Because
        // currentStateId starts at 1, the first loop pass creates the scene for id 1.
        setState(1);
    }

    private static void resetData() {
        // A fresh zeroed array also replaces any shorter array that was loaded.
        progressData = new byte[42];
        settingsData[0] = 2;
        settingsData[1] = 1;
        progressData[2] = -2;// 0xfe --> 1111 1110
        saveAll();
    }

    private static boolean loadAllSlots() {
        // Short-circuits: if slot 0 is missing, slot 1 is never read. If only slot 1 is missing,
        // the settings already loaded are overwritten by resetData.
        return loadSlot(0) && loadSlot(1);
    }

    /**
     * Returns false when the record is absent or the store fails, and leaves the current array
     * untouched in that case.
     */
    public static boolean loadSlot(int slot) {
        byte[] data;
        if ((data = readRecord(slot)) == null) {
            return false;
        } else {
            if (slot == 0) {
                settingsData = data;
            } else {
                progressData = data;
            }

            return true;
        }
    }

    public static void saveAll() {
        saveSlot(0);
        saveSlot(1);
    }

    public static void saveSlot(int slot) {
        if (slot == 0) {
            writeRecord(slot, settingsData);
        } else {
            writeRecord(slot, progressData);
        }
    }

    // Maps a device key code to its bit in the key state masks
    private static final int keyCodeToFlag(int keyCode) {
        switch (keyCode) {
            case -50:
                return 4194304;
            case -23:
            case 23:
                return 8388608;
            case -22:
            case -7:
            case 22:
                return 131072;
            case -21:
            case -6:
            case 21:
                return 65536;
            case -20:
            case -5:
            case 20:
                return 262144;
            case -12:
                return 16777216;
            case -11:
                return 1048576;
            case -10:
            case 10:
                return 524288;
            case -9:
                return 33554432;
            case -8:
                return 69206016;
            case -4:
            case 5:
                return 32768;
            case -3:
            case 2:
                return 16384;
            case -2:
            case 6:
                return 8192;
            case -1:
            case 1:
                return 4096;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return Integer.MIN_VALUE;
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        int flag = keyCodeToFlag(keyCode);
        // Both masks are updated, so a tap that is released before the next frame still registers
        // through keysPressed.
        keysPressed |= flag;
        keysDown |= flag;
    }

    public final void keyReleased(int keyCode) {
        int flag = keyCodeToFlag(keyCode);
        keysReleased |= flag;
        // Clears only the held bit. The release edge stays in keysReleased until the next latch.
        keysDown &= ~flag;
    }

    /**
     * Called once per non-transition frame before the screen updates. Press edges are consumed
     * here, but held keys carry over. It holds keyPressed's lock, so no press is lost between.
     */
    private final synchronized void latchInput() {
        keysPressedLast = keysPressed;
        keysDownLast = keysDown;
        keysPressed = 0;
        keysReleased = 0;
    }

    /**
     * Used during transitions and on showNotify, so keys held across a scene change or while
     * hidden do not leak into the next screen.
     */
    public static final void clearInput() {
        keysPressed = 0;
        keysDown = 0;
        keysReleased = 0;
        keysPressedLast = 0;
        keysDownLast = 0;
    }

    public static final boolean isPressed(int mask) {
        return (keysPressedLast & mask) != 0;
    }

    public static final boolean isHeldLast(int mask) {
        return (keysDownLast & mask) != 0;
    }

    /**
     * True for a key held at latch time or tapped since the previous latch.
     */
    public static final boolean isActive(int mask) {
        return ((keysPressedLast | keysDownLast) & mask) != 0;
    }

    /**
     * Assumes the fixed 128x128 display area.
     */
    public static final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
    }

    public static final void resetClip(Graphics g) {
        g.setClip(0, 0, 128, 128);
    }

    public final void setIndex(int stateId) {
    }

    public final void update() {
        // Runs on the caller's thread until exitRequested. Any exception ends the loop without a
        // trace.
        Display.getDisplay(midlet).setCurrent(this);

        try {
            while (!exitRequested) {
                long frameStart = System.currentTimeMillis();
                // A pending command is applied at the start of a frame, so one requested during an
                // update takes effect on the next frame.
                if (pendingCommand != (byte) -1) {
                    if (pendingCommand == 0) {
                        // Phase 1 ended its fade-out, so a new screen is built from nextStateId.
                        // Ids other than 1, 2 and 6 save the settings slot and leave the loop.
                        if (currentStateId == 1) {
                            currentScreen = null;
                            switch (nextStateId) {
                                case 1:
                                    currentScreen = new SplashScreen(); //初始化 第一个场景
                                    break;
                                case 2:
                                    showLoading();
                                    init();
                                    currentScreen = new MainMenu();
                                    break;
                                case 6:
                                    currentScreen = new LevelScene();
                                    break;
                                default:
                                    saveSlot(0);
                                    exitRequested = true;
                                    return;
                            }
                        } else {
                            // Phase 2 keeps the same screen: it is told the new id and restarted.
                            currentScreen.setIndex(nextStateId);
                            currentScreen.init();
                        }
                    }

                    // The command becomes the phase. Setting frameCount to 0 restarts the 16-frame
                    // transition timer that both render and the check below rely on.
                    currentStateId = pendingCommand;
                    pendingCommand = -1;
                    frameCount = 0;
                    transitioning = true;
                    // Only phase 0 lets the screen update and draw. Fade-out phases freeze it.
                    if (currentStateId == 0) {
                        updateEnabled = true;
                        stateActive = true;
                    } else {
                        updateEnabled = false;
                        stateActive = false;
                    }
                }

                if (transitioning) {
                    clearInput();
                } else {
                    latchInput();
                }

                if (updateEnabled) {
                    currentScreen.update();
                }

                // After 16 fade-out frames the loop queues command 0. At phase 1 or 2 that
                // triggers the build or state change on the next pass.
                if (currentStateId != 0 && frameCount >= 16) {
                    pendingCommand = 0;
                }

                this.repaint();
                this.serviceRepaints();
                ++frameCount;
                frameStart = System.currentTimeMillis() - frameStart;
                // Aims for one frame per 66 ms, so a 20 ms frame sleeps 46 ms. It sleeps at least
                // 1 ms even when a frame overruns.
                Thread.sleep(Math.max(66L - frameStart, 1L));
            }

        } catch (Exception e) {
        }
    }

    /**
     * With no screen, the request applies at once. Otherwise it first fades out through phase 1
     * and then builds the new screen.
     */
    public static final void setState(int stateId) {
        nextStateId = stateId;
        if (currentScreen == null) {
            pendingCommand = 0;
        } else {
            pendingCommand = 1;
        }

    }

    /**
     * Fades out through phase 2 and then calls setIndex on the current screen instead of
     * building a new one.
     */
    public static final void requestState(int stateId) {
        pendingCommand = 2;
        nextStateId = stateId;
    }

    /**
     * Only queues a repaint. The flag makes the next render draw the text instead of the scene.
     */
    public static void showLoading() {
        loading = true;
        instance.repaint();
    }

    public final void paint(Graphics g) {
        this.render(g);
    }

    public final void render(Graphics g) {//渲染
        resetClip(g);
        if (loading) {
            drawTextAligned(g, "加载中...", -1, 0, 0, 64, 128, 0, 0, 3);
            // Cleared after one draw, so later paints return to normal rendering.
            loading = false;
        } else {
            if (stateActive) {
                currentScreen.paint(g);
            }

            if (transitioning) {
                int size;
                if (transitionType == 0) {
                    // The size counts down while fading in at phase 0 and up while fading out. At
                    // frameCount 8 it gives 16 after doubling, so each square spans 8 pixels
                    // either side of a grid point.
                    size = currentStateId == 0 ? 16 - frameCount : frameCount;
                    size <<= 1;

                    // Grid points run from 128 down to 0 in steps of 16. At the full size of 32,
                    // adjacent squares overlap and cover the whole 128x128 area in opaque black.
                    for (int i = 128; i > -16; i -= 16) {
                        for (int j = 128; j > -16; j -= 16) {
                            fillRectColor(g, j - (size >> 1), i - (size >> 1), size, size, -16777216);
                        }
                    }
                } else {
                    // Any other transitionType skips the effect by ending the timer at once.
                    frameCount = 16;
                }

                if (frameCount >= 16) {
                    transitioning = false;
                }
            }

        }
    }

    public final void hideNotify() {
        // Only sets the flag. The shown loop never reads it.
        paused = true;
    }

    /**
     * Drops keys whose release may have been missed while the canvas was hidden.
     */
    public final void showNotify() {
        clearInput();
    }

    private static int roundUp256(int value) {
        // Adds half a unit and masks off the fraction, rounding 8.8 values half up. For example,
        // 384 (1.5) becomes 512 and -384 (-1.5) becomes -256.
        return value + 128 & -256;
    }

    public static final int roundToInt(int value) {
        return roundUp256(value) >> 8;
    }

    /**
     * The product of two 8.8 values carries 16 fraction bits, and the shift returns it to 8. For
     * example, 384*512 = 196608, and 196608>>8 = 768 (1.5*2 = 3.0).
     */
    public static final int fixedMul(int left, int right) {
        long product = (long) left * right;
        return (int) (product >> 8);
    }

    /**
     * Pre-shifting the dividend keeps 8 fraction bits in the quotient, computed in long so it
     * cannot overflow. Results are clamped to ±2147483647. A zero divisor throws.
     */
    public static final int fixedDiv(int dividend, int divisor) {
        long quotient = ((long) dividend << 8) / divisor;
        if (quotient > 2147483647L) {
            return Integer.MAX_VALUE;
        } else if (quotient < -2147483647L) {
            return -2147483647;
        } else {
            return (int) quotient;
        }
    }

    /**
     * Newton iteration on an 8.8 value, starting at (value+1.0)/2. For sqrt(4.0=1024), it goes 640
     * → 524 → 512, which is 2.0. Zero returns early so fixedDiv never divides by zero.
     */
    private static int fixedSqrtIter(int value, int iterations) {
        if (value == 0) {
            return 0;
        } else {
            int estimate = value + 256 >> 1;

            for (int step = 0; step < iterations; ++step) {
                estimate = estimate + fixedDiv(value, estimate) >> 1;
            }

            return estimate;
        }
    }

    public static final int fixedSqrt(int value) {
        return fixedSqrtIter(value, 16);
    }

    /**
     * Angles are degrees in 8.8, so 92160 is 360°. After wrapping into 0..360, each quadrant is
     * folded onto the table. For example, 210° (53760) reads sineTable[30] = 128 and negates it to
     * -0.5.
     */
    public static final int sinFixed(int angle) {
        if ((angle %= 92160) < 0) {
            angle += 92160;
        }

        if (angle <= 23040) {
            return sineTable[roundToInt(angle)];
        } else if (angle <= 46080) {
            return sineTable[180 - roundToInt(angle)];
        } else {
            return angle <= 69120 ? -sineTable[roundToInt(angle) - 180] : -sineTable[360 - roundToInt(angle)];
        }
    }

    /**
     * Uses cos(a) = sin(90° - a), with 23040 being 90° in 8.8.
     */
    public static final int cosFixed(int angle) {
        return sinFixed(23040 - angle);
    }

    /**
     * Searches on the magnitude and reapplies the sign. The loop keeps atanTable[low] <= value <
     * atanTable[high], so the result is the whole-degree index low, scaled to 8.8 and limited to
     * -90..90.
     */
    private static int binarySearchAngle(int value) {
        boolean negative;
        if (negative = value < 0) {
            value = -value;
        }

        int low = 0;
        int high = atanTable.length - 1;

        while (low + 1 != high) {
            int mid = low + high >> 1;
            if (value < atanTable[mid]) {
                high = mid;
            } else {
                low = mid;
            }
        }

        int angle = negative ? -low : low;
        angle <<= 8;
        return angle;
    }

    /**
     * Adding 180° (46080) for negative x puts the angle in the left half-plane, so results range
     * from about -90° to 270° rather than being wrapped. When x is 0, the result is straight up or
     * down, or 0 at the origin.
     */
    public static final int atan2Fixed(int y, int x) {
        if (x > 0) {
            return binarySearchAngle(fixedDiv(y, x));
        } else if (x < 0) {
            return 46080 + binarySearchAngle(fixedDiv(y, x));
        } else if (y == 0) {
            return 0;
        } else {
            return y > 0 ? 23040 : -23040;
        }
    }

    /**
     * Returns the vector from the second point to the first, for use with crossProduct.
     */
    public static final int[] offsetPoint(int x1, int y1, int x2, int y2) {
        return new int[]{x1 - x2, y1 - y2};
    }

    /**
     * The z part of the 2D cross product. Its sign tells which side of the first vector the second
     * one lies on.
     */
    public static final int crossProduct(int[] first, int[] second) {
        return first[0] * second[1] - first[1] * second[0];
    }

    /**
     * Any exception from the device call is swallowed, so a missing vibrator is silent.
     */
    public static final void vibrate(int duration) {
        try {
            DeviceControl.startVibra(100, duration);
        } catch (Exception e) {
        }

    }

    private static void setLights(boolean on) {
        try {
            if (on) {
                DeviceControl.setLights(0, 100);
            } else {
                DeviceControl.setLights(0, 0);
            }
        } catch (Exception e) {
        }

    }

    public static final void fillRectColor(Graphics g, int x, int y, int width, int height, int argb) {
        // Sets the colour through the direct graphics path so the alpha byte is honoured for later
        // fills.
        DirectUtils.getDirectGraphics(g).setARGBColor(argb);
        g.fillRect(x, y, width, height);
    }

    /**
     * The four strips meet like a pinwheel, so no corner pixel is painted twice. That matters when
     * the colour is translucent.
     */
    public static final void drawFrame(Graphics g, int x, int y, int width, int height, int thickness, int argb) {
        fillRectColor(g, x, y, width - thickness, thickness, argb);
        fillRectColor(g, x + width - thickness, y, thickness, height - thickness, argb);
        fillRectColor(g, x + thickness, y + height - thickness, width - thickness, thickness, argb);
        fillRectColor(g, x, y + thickness, thickness, height - thickness, argb);
    }

    public static final void drawImageClipped(Graphics g, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Narrows the current clip to the destination rectangle. Shifting the image by the source
        // offset lands pixel (srcX, srcY) at (destX, destY).
        g.clipRect(destX, destY, width, height);
        g.drawImage(image, destX - srcX, destY - srcY, 20);
        // Restores the caller's clip, which the narrowing above would otherwise leave in place.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Indexed by transform 1..7. Each value is passed to the direct graphics drawImage as its
     * manipulation argument.
     */
    private static final short[] blendTable = new short[]{0, 16384, 8192, 180, 16474, 270, 90, 8282};

    public static final void drawImageBlend(Graphics g, Image image, int x, int y, int transform) {
        if (transform == 0) {
            g.drawImage(image, x, y, 20);
        } else {
            DirectUtils.getDirectGraphics(g).drawImage(image, x, y, 20, blendTable[transform]);
        }
    }

    public static void drawImageAligned(Graphics g, Image image, int x, int y, int width, int height, int transform, int anchor) {
        int imageWidth;
        int imageHeight;
        // Transforms 4..7 swap the image's width and height for alignment, matching the swap in
        // computeSpriteRect.
        if (transform < 4) {
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        } else {
            imageWidth = image.getHeight();
            imageHeight = image.getWidth();
        }

        // Anchor bit 4 aligns left and bit 8 aligns right, otherwise the image is centred. Bit 16
        // aligns top and bit 32 aligns bottom. For example, a 20-pixel image centred in a width of
        // 128 lands at x + 54.
        drawImageBlend(g, image, (anchor & 4) != 0 ? x : ((anchor & 8) != 0 ? x + width - imageWidth : x + (width - imageWidth >> 1)), (anchor & 16) != 0 ? y : ((anchor & 32) != 0 ? y + height - imageHeight : y + (height - imageHeight >> 1)), transform);
    }

    public static Font font;
    public static int fontHeight;

    public static final int measureText(String text) {
        return font.stringWidth(text);
    }

    /**
     * outlineMask holds nine bits for the 3x3 block around (x, y), read row by row from the
     * top-left. Bit 0 is (x-1, y-1) and bit 8 is (x+1, y+1). The main text is always drawn last,
     * on top.
     */
    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int outlineMask) {
        g.setFont(font);
        if (outlineMask != 0) {
            g.setColor(outlineColor);

            for (int dy = y - 1; dy <= y + 1; ++dy) {
                for (int dx = x - 1; dx <= x + 1; ++dx) {
                    if ((outlineMask & 1) != 0) {
                        g.drawString(text, dx, dy, 20);
                    }

                    outlineMask >>= 1;
                }
            }
        }

        g.setColor(color);
        g.drawString(text, x, y, 20);
    }

    public static final void drawTextAligned(Graphics g, String text, int color, int outlineColor, int x, int y, int width, int height, int outlineMask, int anchor) {
        int textWidth = measureText(text);
        // Uses the same anchor bits as drawImageAligned, with measureText and fontHeight as the
        // size. Anchor 3 sets none of those bits, so the text is centred on both axes.
        drawOutlinedText(g, text, (anchor & 4) != 0 ? x : ((anchor & 8) != 0 ? x + width - textWidth : x + (width - textWidth >> 1)), (anchor & 16) != 0 ? y : ((anchor & 32) != 0 ? y + height - fontHeight : y + (height - fontHeight >> 1)), color, outlineColor, outlineMask);
    }

    private static void drawGlyphs(Graphics g, ImageList glyphs, char firstChar, int spacing, String text, int x, int y) {
        int cursorX = x;

        for (int i = 0; i < text.length(); ++i) {
            // Glyph frames are indexed from firstChar, so text can only use characters at or after
            // it.
            int glyph = text.charAt(i) - firstChar;
            glyphs.drawImage(g, glyph, cursorX, y);
            cursorX += glyphs.getWidth(glyph) + spacing;
        }

    }

    public static final void drawGlyphsAligned(Graphics g, ImageList glyphs, char firstChar, int spacing, String text, int x, int y, int width, int height, int anchor) {
        // Assumes every glyph is as wide as glyph 0. For example, a 6-pixel glyph with spacing 1
        // makes "123" measure 7*3 - 1 = 20.
        int textWidth = (glyphs.getWidth(0) + spacing) * text.length() - spacing;
        int glyphHeight = glyphs.getHeight(0);
        drawGlyphs(g, glyphs, firstChar, spacing, text, (anchor & 4) != 0 ? x : ((anchor & 8) != 0 ? x + width - textWidth : x + (width - textWidth >> 1)), (anchor & 16) != 0 ? y : ((anchor & 32) != 0 ? y + height - glyphHeight : y + (height - glyphHeight >> 1)));
    }

    /**
     * Tries the standard charset name first and then the alternate spelling that some runtimes
     * accept. Returns null when neither works.
     */
    public static final String decodeUtf8(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            try {
                return new String(bytes, "UTF8");
            } catch (Exception e2) {
                return null;
            }
        }
    }

    public static final String[] splitBytes(byte[] bytes, char separator) {
        return splitString(decodeUtf8(bytes), separator);
    }

    /**
     * Every separator makes a cut, so "a,,b" gives ["a", "", "b"] and "a," gives ["a", ""]. Empty
     * text gives an empty array.
     */
    private static String[] splitString(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end = 0;

        while (end < text.length()) {
            if ((end = text.indexOf(separator, start)) == -1) {
                end = text.length();
            }

            parts.addElement(text.substring(start, end));
            start = end + 1;
        }

        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static byte[][] resources;

    /**
     * The format is a big-endian short count, then count entries, each a short length followed by
     * that many bytes. An IOException returns whatever was assigned so far: null if the count was
     * never read, or partly filled otherwise.
     */
    public static final byte[][] loadResources(String path) {
        try {
            resources = null;
            InputStream in = midlet.getClass().getResourceAsStream(path);
            DataInputStream data = new DataInputStream(in);
            short count;
            //资源文件字节
            resources = new byte[count = data.readShort()][];
            // stored bytes are shifted by (2 * count + 1)
            int key = (count << 1) + 1;

            for (int index = 0; index < count; ++index) {
                short length = data.readShort();
                resources[index] = new byte[length];
                data.readFully(resources[index]);
                // Subtracts the key from each byte, wrapping within the byte. For example, with
                // count 3 the key is 7 and a stored 10 becomes 3.
                for (int pos = length - 1; pos >= 0; resources[index][pos--] -= key) {
                    ;
                }
            }

            in.close();
        } catch (IOException e) {
        }

        return resources;
    }

    public static void clearResources() {
        resources = null;
    }

    public static final Image getResourceImage(int index) {
        // The index refers to the arrays filled by the last loadResources call.
        return createImage(resources[index]);
    }

    private static Image createImage(byte[] bytes) {
        return DirectUtils.createImage(bytes, 0, bytes.length);
    }

    public static final byte[] copyResource(int index) {
        // An independent copy, so callers can change it without altering the shared resources
        // array.
        byte[] copy = new byte[resources[index].length];
        System.arraycopy(resources[index], 0, copy, 0, resources[index].length);
        return copy;
    }

    public static final byte[] getResource(int index) {
        // Returns the shared array itself, so changes made by the caller are seen by later users
        // of that index.
        return resources[index];
    }

    /**
     * Reads the same format as loadResources but keeps only one entry, skipping earlier ones by
     * their length prefixes. It uses the same key derived from the file's total count.
     */
    public static final byte[] loadResourceEntry(String path, int entry) {
        byte[] result = null;

        try {
            InputStream in = midlet.getClass().getResourceAsStream(path);
            DataInputStream data = new DataInputStream(in);
            short count = data.readShort();

            for (int index = 0; index < entry && index < count; ++index) {
                data.skipBytes(data.readShort());
            }

            short length;
            result = new byte[length = data.readShort()];
            data.readFully(result);
            int key = (count << 1) + 1;

            for (int pos = length - 1; pos >= 0; result[pos--] -= key) {
                ;
            }

            in.close();
            return result;
        } catch (Exception e) {
        }

        return result;
    }

    public static final byte[] unpackSingle(byte[] packed) {
        // The length comes from byte 1 and the data starts at byte 2. Byte 0 is not read. Lengths
        // are signed bytes, so they stay at 127 or less.
        byte[] result = new byte[packed[1]];
        System.arraycopy(packed, 2, result, 0, result.length);
        return result;
    }

    /**
     * The format is a count, then for each row a length byte followed by its bytes. For example,
     * {2,1,9,2,7,8} gives {{9},{7,8}}.
     */
    public static final byte[][] unpackBytes2D(byte[] packed) {
        byte[][] result = new byte[packed[0]][];
        int offset = 1;

        for (int i = 0; i < result.length; ++i) {
            result[i] = new byte[packed[offset++]];
            System.arraycopy(packed, offset, result[i], 0, result[i].length);
            offset += result[i].length;
        }

        return result;
    }

    /**
     * A count of blocks, each starting with its own row count and then rows in the unpackBytes2D
     * layout.
     */
    public static final byte[][][] unpackBytes3D(byte[] packed) {
        byte[][][] result = new byte[packed[0]][][];
        int offset = 1;

        for (int i = 0; i < result.length; ++i) {
            byte rowCount = packed[offset++];
            result[i] = new byte[rowCount][];

            for (int j = 0; j < rowCount; ++j) {
                result[i][j] = new byte[packed[offset++]];
                System.arraycopy(packed, offset, result[i][j], 0, result[i][j].length);
                offset += result[i][j].length;
            }
        }

        return result;
    }

    private static byte[] readRecord(int slot) {
        byte[] data = null;

        try {
            RecordStore store;
            // Record IDs start at 1, so slot n is stored as record n+1. A store with too few
            // records returns null.
            if ((store = RecordStore.openRecordStore("a", true)).getNumRecords() > slot) {
                data = store.getRecord(slot + 1);
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

        return data;
    }

    private static void writeRecord(int slot, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("a", true);
            // Zero-length rows fill any slots beyond the current record count, so writing slot 1
            // into an empty store also creates an empty slot 0.
            byte[][] records = new byte[Math.max(slot + 1, store.getNumRecords())][0];

            for (int recordId = store.getNumRecords(); recordId > 0; --recordId) {
                records[recordId - 1] = store.getRecord(recordId);
            }

            records[slot] = data;
            store.closeRecordStore();
            // Deleting and rebuilding the store keeps record IDs in order from 1 with no gaps,
            // which readRecord's slot-to-ID mapping depends on.
            RecordStore.deleteRecordStore("a");
            store = RecordStore.openRecordStore("a", true);

            for (int i = 0; i < records.length; ++i) {
                store.addRecord(records[i], 0, records[i].length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Maps a rectangle given relative to a pivot through one of the eight transforms and returns
     * its new top-left corner and possibly swapped size. With transform 2, x = 10, width = 20 and
     * pivot 0, the offset is 20, giving x = -30. That is the mirror image of the span 10..30.
     */
    public static final int[] computeSpriteRect(int x, int y, int width, int height, int pivotX, int pivotY, int transform) {
        // The offset of the rectangle's centre from the pivot, measured before any swap. Each case
        // then flips or rotates this offset.
        int offsetX = x + (width >> 1) - pivotX;
        int offsetY = y + (height >> 1) - pivotY;
        if (transform >= 4) {
            int swap = width;
            width = height;
            height = swap;
        }

        switch (transform) {
            case 1:
                y = pivotY - offsetY - (height >> 1);
                break;
            case 2:
                x = pivotX - offsetX - (width >> 1);
                break;
            case 3:
                x = pivotX - offsetX - (width >> 1);
                y = pivotY - offsetY - (height >> 1);
                break;
            case 4:
                x = pivotX + offsetY - (width >> 1);
                y = pivotY + offsetX - (height >> 1);
                break;
            case 5:
                x = pivotX - offsetY - (width >> 1);
                y = pivotY + offsetX - (height >> 1);
                break;
            case 6:
                x = pivotX + offsetY - (width >> 1);
                y = pivotY - offsetX - (height >> 1);
                break;
            case 7:
                x = pivotX - offsetY - (width >> 1);
                y = pivotY - offsetX - (height >> 1);
                break;
            default:
                break;
        }

        return new int[]{x, y, width, height};
    }

    /**
     * A positive delta opens a zero-filled gap at position. A non-positive delta removes -delta
     * bytes starting there. For example, {1,2,3,4} with position 1 and delta -2 becomes {1,4}, and
     * with delta 2 becomes {1,0,0,2,3,4}.
     */
    public static final byte[] resizeBytes(byte[] source, int position, int delta) {
        int length = source.length;
        byte[] original = source;
        source = new byte[length + delta];
        System.arraycopy(original, 0, source, 0, position);
        if (delta > 0) {
            System.arraycopy(original, position, source, position + delta, length - position);
        } else {
            System.arraycopy(original, position - delta, source, position, length + delta - position);
        }

        return source;
    }

    /**
     * The same insert-or-remove rule as resizeBytes, applied to an int array.
     */
    public static final int[] resizeInts(int[] source, int position, int delta) {
        int length = source.length;
        int[] original = source;
        source = new int[length + delta];
        System.arraycopy(original, 0, source, 0, position);
        if (delta > 0) {
            System.arraycopy(original, position, source, position + delta, length - position);
        } else {
            System.arraycopy(original, position - delta, source, position, length + delta - position);
        }

        return source;
    }

    public static final short readShortAt(byte[] bytes, int offset) {
        // Big-endian, with the high byte first. {0x01, 0x02} reads as 258. Masking stops the low
        // byte's sign from spreading into the high bits.
        return (short) (bytes[offset + 1] & 255 | bytes[offset] << 8 & 0xff00);
    }

    public static final void writeShortAt(byte[] bytes, int offset, short value) {
        bytes[offset] = (byte) (value >> 8 & 255);
        bytes[offset + 1] = (byte) (value & 255);
    }

    public static final int readIntAt(byte[] bytes, int offset) {
        // Big-endian across four bytes. Each byte is masked into its own position so sign
        // extension cannot corrupt the higher bytes.
        return bytes[offset + 3] & 255 | bytes[offset + 2] << 8 & 0xff00 | bytes[offset + 1] << 16 & 16711680 | bytes[offset] << 24 & -16777216;
    }

    public static boolean testBits(int value, int mask) {
        return (value & mask) != 0;
    }

    public static Random random = new Random();

    public static int randomInRange(int min, int max) {
        // The unsigned shift makes the value non-negative before the modulo, so the result lies in
        // min..max inclusive. For example, with 3 and 5 it reduces modulo 3 and adds 3.
        return (random.nextInt() >>> 1) % (max - min + 1) + min;
    }

    static {
        short[] sines = {
                0, 4, 8, 13, 17, 22, 26, 31, 35, 40,
                44, 48, 53, 57, 61, 66, 70, 74, 79, 83,
                87, 91, 95, 100, 104, 108, 112, 116, 120, 124,
                128, 131, 135, 139, 143, 146, 150, 154, 157, 161,
                164, 167, 171, 174, 177, 181, 184, 187, 190, 193,
                196, 198, 201, 204, 207, 209, 212, 214, 217, 219,
                221, 223, 226, 228, 230, 232, 233, 235, 237, 239,
                240, 242, 243, 244, 246, 247, 248, 249, 250, 251,
                252, 252, 253, 254, 254, 255, 255, 255, 255, 255, 256
        };
        sineTable = sines;
        int[] tangents = {
                0, 2, 6, 11, 15, 20, 24, 29, 33, 38, 42,
                47, 52, 56, 61, 66, 71, 75, 80, 85, 90,
                95, 100, 106, 111, 116, 122, 127, 133, 139, 144,
                150, 156, 163, 169, 175, 182, 189, 196, 203, 211,
                218, 226, 234, 242, 251, 260, 269, 279, 289, 299,
                310, 321, 333, 345, 358, 372, 386, 401, 417, 434,
                452, 471, 491, 513, 536, 561, 588, 618, 649, 684,
                722, 765, 811, 864, 923, 989, 1066, 1154, 1258, 1381,
                1529, 1712, 1944, 2246, 2658, 3252, 4185, 5863, 9776, 29334, 134217727
        };
        atanTable = tangents;
        // Face 0 and style 0 give the system plain font. Size 8 is the small size. fontHeight is
        // cached for vertical alignment.
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
        new Hashtable();
        new Hashtable();
        new Vector();
    }
}
