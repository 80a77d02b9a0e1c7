/*
 * Wraps a string into display lines and shows them in a fixed-height box in one of three modes: a
 * manually scrolled view with a scroll bar, a page-by-page view, or a marquee that creeps upward
 * on its own. The caller sets the mode, then calls setText, which builds the lines and all derived
 * heights. After that, update is called once per frame to react to keys and move scrollOffset, and
 * paint draws from that offset. update returns true when the text is done: it is empty, the last
 * page has been passed, or the marquee has completed a pass.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollText {
    /**
     * In scrollable mode, holding a key for more than this many update calls makes it repeat on
     * every later call.
     */
    private static final int AUTO_REPEAT_DELAY = 5;

    private static final byte MODE_SCROLLABLE = 0;
    private static final byte MODE_PAGED = 1;
    private static final byte MODE_MARQUEE = 2;

    // key masks for: line up, line down, page up, page down
    public int[] keyCodes = { 4100, 8448, 16400, 134512736 };
    public int type;
    public int areaWidth;
    public int visibleHeight;
    /**
     * The height asked for in the constructor; visibleHeight is derived from it in setText.
     */
    private int height;
    public String[] lines;
    /**
     * The largest whole number of lines that fit in height plus the 2-pixel gap, in pixels; paged
     * mode moves by this amount.
     */
    private int pageHeight;
    private int lineHeight;
    private int contentHeight;
    public int clipWidth;
    public int textColor;
    public int flags;
    public int anchor;
    private int holdCount = 0;
    /**
     * Pixel distance from the top of the text to the top of the box; negative only in marquee
     * mode, before the text reaches the top.
     */
    private int scrollOffset;

    public ScrollText(int mode, int width, int height, int color, int flags) {
        this.anchor = 6;
        this.type = mode;
        this.areaWidth = width;
        this.height = height;
        this.textColor = color;
        this.flags = flags;
    }

    public final void setText(String str) {
        clear();
        // Every row gets a 2-pixel gap below the font.
        lineHeight = GameScreen.fontHeight + 2;

        Vector lines = new Vector();
        // Scrollable mode keeps the right 5 pixels for the scroll bar.
        clipWidth = (type == MODE_SCROLLABLE) ? (areaWidth - 5) : areaWidth;

        int start = 0;
        int len = str.length();
        for (int i = 0; i < len; i++) {
            if (str.charAt(i) == '\n' || str.charAt(i) == '|') {
                lines.addElement(str.substring(start, i));
                start = i + 1;
            } else {
                // Measures the text from the start of the current line through this character;
                // once it is too wide, the line ends before this character.
                if (GameScreen.measureText(str.substring(start, i + 1)) > clipWidth) {
                    lines.addElement(str.substring(start, i));
                    start = i;
                    // Steps back so the character that did not fit is tested again as the first
                    // character of the next line.
                    i--;
                }
            }
            // Emits the tail on the last character; an empty string gives no lines, and a trailing
            // delimiter adds an empty last line.
            if (i == len - 1) {
                lines.addElement(str.substring(start, len));
            }
        }

        this.lines = new String[lines.size()];
        lines.copyInto(this.lines);

        // Drops the gap after the last line: with lineHeight 12 and 5 lines this gives 58.
        contentHeight = this.lines.length * lineHeight - 2;
        // With height 86 and lineHeight 12: 88 / 12 = 7 lines, so 84.
        pageHeight = ((height + 2) / lineHeight) * lineHeight;

        // With VCENTER, short text shrinks the box to fit it, and long text uses whole lines only
        // (pageHeight minus the trailing gap).
        if ((flags & Graphics.VCENTER) != 0) {
            visibleHeight = (contentHeight <= height) ? contentHeight : (pageHeight - 2);
        } else {
            visibleHeight = height;
        }

        // The marquee starts one box height below the top, so the text enters from the bottom.
        scrollOffset = (type == MODE_MARQUEE) ? (-visibleHeight) : 0;
    }

    public final void clear() {
        lines = null;
    }

    public final void paint(Graphics g, int x, int y) {
        GameScreen.fillRectColor(g, x, y, areaWidth, visibleHeight, 0);
        g.clipRect(x, y, clipWidth, visibleHeight);

        int startLine;
        int drawY;
        if (type != MODE_MARQUEE || scrollOffset >= 0) {
            startLine = scrollOffset / lineHeight;
            drawY = (-scrollOffset) % lineHeight;
        } else {
            startLine = 0;
            drawY = -scrollOffset;
        }

        // Paged mode stops at the page boundary so the next page's first line is not shown early.
        int visibleRange = (type == MODE_PAGED) ? pageHeight : visibleHeight;
        for (int i = startLine; i < lines.length && drawY < visibleRange; i++) {
            GameScreen.drawTextAligned(g, lines[i], textColor, 0, x, y + drawY, clipWidth, GameScreen.fontHeight, 0, anchor);
            drawY += lineHeight;
        }

        GameScreen.resetClip(g);
        if (type == MODE_SCROLLABLE) {
            int scrollBarX = (x + areaWidth) - 5;
            GameScreen.drawFrame(g, scrollBarX, y, 5, visibleHeight, 1, 0xFF666666);

            // The bar is as long, relative to the track, as the box is relative to the text: with
            // visibleHeight 86 and contentHeight 200 that gives 84 * 86 / 200 = 36.
            int barHeight = (visibleHeight - 2) * visibleHeight / contentHeight;
            barHeight = Math.max(barHeight, 1);
            // The bar moves over the track in proportion to scrollOffset over its maximum; in the
            // example, 48 * 57 / 114 puts it 24 pixels down. Text that fits has no range to move in.
            int track = visibleHeight - 2 - barHeight;
            int range = contentHeight - visibleHeight;
            int barY = y + 1 + (range > 0 ? track * scrollOffset / range : 0);

            GameScreen.fillRectColor(g, scrollBarX + 1, barY, 3, barHeight, 0xFFAAAAAA);
        }
    }

    public final boolean update() {
        if (lines == null || lines.length == 0) {
            return true;
        }

        switch (type) {
            case MODE_SCROLLABLE:
                // Only one direction is handled per call, in the order line up, line down, page
                // up, page down.
                if ((holdCount > AUTO_REPEAT_DELAY && GameScreen.isHeldLast(keyCodes[0])) || GameScreen.isPressed(keyCodes[0])) {
                    scrollOffset -= lineHeight;
                } else if ((holdCount > AUTO_REPEAT_DELAY && GameScreen.isHeldLast(keyCodes[1])) || GameScreen.isPressed(keyCodes[1])) {
                    scrollOffset += lineHeight;
                } else if ((holdCount > AUTO_REPEAT_DELAY && GameScreen.isHeldLast(keyCodes[2])) || GameScreen.isPressed(keyCodes[2])) {
                    scrollOffset -= pageHeight;
                } else if ((holdCount > AUTO_REPEAT_DELAY && GameScreen.isHeldLast(keyCodes[3])) || GameScreen.isPressed(keyCodes[3])) {
                    // Page down at the end of the text returns true, letting the caller treat it
                    // as closing the text.
                    if (scrollOffset < contentHeight - visibleHeight) {
                        scrollOffset += pageHeight;
                    } else {
                        return true;
                    }
                }

                // The counter keeps rising while any of the four keys is held and is zeroed once
                // none are, so the repeat delay starts over with each new press.
                if (GameScreen.isHeldLast(keyCodes[0] | keyCodes[1] | keyCodes[2] | keyCodes[3])) {
                    holdCount++;
                } else {
                    holdCount = 0;
                }

                if (scrollOffset + visibleHeight > contentHeight) {
                    scrollOffset = contentHeight - visibleHeight;
                }
                // The clamp to 0 comes last, so text shorter than the box stays at offset 0 rather
                // than the negative maximum.
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                break;

            case MODE_PAGED:
                if (GameScreen.isPressed(keyCodes[3])) {
                    if (scrollOffset + pageHeight < contentHeight) {
                        scrollOffset += pageHeight;
                    } else {
                        return true;
                    }
                }
                break;

            case MODE_MARQUEE:
                // holding the first key pauses the marquee, the second speeds it up
                if (!GameScreen.isHeldLast(keyCodes[0])) {
                    if (GameScreen.isHeldLast(keyCodes[1])) {
                        scrollOffset += 4;
                    } else {
                        scrollOffset++;
                    }
                }

                // After the last line has scrolled out of the top, the marquee restarts below the
                // box and reports one finished pass.
                if (scrollOffset >= contentHeight) {
                    scrollOffset = -visibleHeight;
                    return true;
                }
                break;
        }

        return false;
    }
}
