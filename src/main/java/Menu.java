/*
 * Lays out and draws a scrollable text box with inline colour, highlight and style markup, driven
 * by GameEngine's per-frame input snapshot. setText must run first: it wraps text into lines
 * character by character, records every style change as a run, and derives contentHeight,
 * viewHeight and pageHeight from flags and maxHeight. paint then renders only the lines inside
 * the view, switching style at each run, and adds a scrollbar when layout overflowed. update
 * moves scrollOffset in one of three modes and returns true when the reader has reached the end.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu {
    /**
     * Key masks from GameEngine.mapKeyCode for line up, line down, page up and page forward. 4100
     * is 0x1000 | 0x4, the bits for codes -1/1 and 50. 134512736 is 0x8048060, which includes the
     * pointer bit 0x8000000, so a tap also counts as page forward.
     */
    public int[] keyCodes;
    /**
     * 0 is manual scrolling with a scrollbar, 1 is page by page, and 2 is continuous auto-scroll
     * that starts below the box and wraps around.
     */
    public int scrollMode;
    /**
     * Set when a mode-0 layout exceeded maxHeight and was redone 5 pixels narrower, leaving room
     * for the scrollbar.
     */
    private boolean truncated;
    public int contentWidth;
    public int viewHeight;
    private int baseWidth;
    private int maxHeight;
    public String[] lines;
    private int pageHeight;
    private int lineHeight;
    /**
     * Line count * lineHeight - 2, since the last line needs no 2-pixel gap below it.
     */
    private int contentHeight;
    public int wrapWidth;
    public int backColor;
    public int textColor;
    public int highlightColor;
    public int borderColor;
    public int thumbColor;
    /**
     * Value 1 fits the width to the widest line, 2 shrinks the view to short content, and 4 sizes
     * the view to all content with no truncation.
     */
    public int flags;
    public int fontStyle;
    public int anchor;
    public int scrollSpeed;
    /**
     * Frames a mode-0 key has been held; above 5, a held key repeats every frame.
     */
    private int holdFrames;
    /**
     * Pixels of content scrolled above the top of the view; negative only in mode 2 while text is
     * still entering from below.
     */
    private int scrollOffset;
    /**
     * Each entry is {line index, char offset in that line, style, colour, highlight}, in text
     * order; its values apply from that offset on.
     */
    private int[][] styleRuns;
    public int fontSize;
    
    // Constructor
    public Menu(int scrollMode, int baseWidth, int maxHeight, int textColor, int highlightColor, int backColor, int flags) {
        this.keyCodes = new int[4]; 
        this.keyCodes[0] = 4100;
        this.keyCodes[1] = 8448;
        this.keyCodes[2] = 16400;
        this.keyCodes[3] = 134512736;
        
        this.borderColor = -10066330;
        this.thumbColor = -5592406;
        this.fontStyle = 0;
        this.anchor = 6;
        this.scrollSpeed = 1;
        this.holdFrames = 0;
        this.fontSize = 8;
        this.scrollMode = scrollMode;
        this.baseWidth = baseWidth;
        this.maxHeight = maxHeight;
        this.textColor = textColor;
        this.highlightColor = highlightColor;
        this.backColor = backColor;
        this.flags = flags;
        styleRuns = new int[0][];
    }
    
    // Layout text into lines
    public final void setText(String text) {
        // The shared font size is switched for measuring and restored at the end, because
        // fontHeight and measureText depend on it.
        int size = GameUtils.font.getSize();
        GameUtils.setFontSize(fontSize);
        clearLines();
        // A fontHeight of 12 gives lineHeight 14, so five lines take 5 * 14 - 2 = 68 pixels.
        lineHeight = GameUtils.fontHeight + 2;
        Vector lineList = new Vector<>();
        wrapWidth = baseWidth;
        truncated = false;
        StringBuffer buffer = new StringBuffer();
        int style = fontStyle;
        int color = textColor;
        int highlight = highlightColor;
        int length = text.length();
        for (int pos = 0; pos < length; pos++) {
            // Both '\n' and '|' end the current line, even when it is empty.
            if (text.charAt(pos) == '\n' || text.charAt(pos) == '|') {
                lineList.addElement(buffer.toString());
                buffer.setLength(0);
            } else if (text.charAt(pos) == '`') {
                // A backtick starts a markup code. The array grows by one run, recorded at the
                // current line and column before the code is parsed, and the style values in force
                // (changed or not) are stored in it.
                int runCount = styleRuns.length;
                int[][] oldRuns = styleRuns;
                styleRuns = new int[runCount + 1][];
                System.arraycopy(oldRuns, 0, styleRuns, 0, runCount);
                styleRuns[runCount] = new int[5];
                styleRuns[runCount][0] = lineList.size();
                styleRuns[runCount][1] = buffer.length();
                char code;
                // A code letter other than c, s or b skips only the backtick, so the letter is
                // then read as ordinary text.
                switch (code = text.charAt(pos + 1)) {
                case 'c':
                    // Reads six hex digits and forces the top byte to 0xff, so `cFF0000 gives
                    // 0xFFFF0000. pos += 7 plus the loop increment skips the backtick, the letter
                    // and the six digits.
                    color = Integer.valueOf(text.substring(pos + 2, pos + 8), 16).intValue() | 0xff000000;
                    pos += 7;
                    break;
                case 's':
                    switch (text.charAt(pos + 2)) {
                    case 'N':
                        style = 0;
                        break;
                    case 'S':
                        style = 256;
                        break;
                    case 'C':
                        style = 170;
                        break;
                    case 'A':
                        style = 495;
                        break;
                    }
                    // Skips the backtick, the 's' and the style letter; an unlisted letter leaves
                    // the style unchanged.
                    pos += 2;
                    break;
                case 'b':
                    highlight = Integer.valueOf(text.substring(pos + 2, pos + 8), 16).intValue() | 0xff000000;
                    pos += 7;
                    break;
                }
                styleRuns[runCount][2] = style;
                styleRuns[runCount][3] = color;
                styleRuns[runCount][4] = highlight;
            } else {
                buffer.append(text.charAt(pos));
                int width;
                // Wrapping is per character: the character that overflows is removed, and pos is
                // stepped back so that character starts the next line.
                if ((width = GameUtils.measureText(buffer.toString())) > wrapWidth) {
                    buffer.setLength(buffer.length() - 1);
                    pos--;
                    lineList.addElement(buffer.toString());
                    buffer.setLength(0);
                }
            }
            // The last character flushes whatever is left, so text without a trailing break still
            // yields its final line.
            if (pos == length - 1) {
                lineList.addElement(buffer.toString());
            }
            int total;
            // In mode 0 without flag 4, once the lines overflow maxHeight (or exactly fill it with
            // text left over), layout restarts from the first character, since pos = -1 becomes 0
            // after the increment. wrapWidth is 5 pixels smaller for the scrollbar, and truncated
            // limits this restart to once. The line buffer, style runs and values start over too.
            if (scrollMode == 0 && !truncated && (flags & 4) == 0 && ((total = lineList.size() * lineHeight - 2) > maxHeight || total == maxHeight && pos < length - 1)) {
                truncated = true;
                pos = -1;
                wrapWidth = baseWidth - 5;
                lineList.removeAllElements();
                buffer.setLength(0);
                styleRuns = new int[0][];
                style = fontStyle;
                color = textColor;
                highlight = highlightColor;
            }
        }
        lines = new String[lineList.size()];
        lineList.copyInto(lines);
        contentHeight = lines.length * lineHeight - 2;
        // With flag 1, wrapWidth shrinks to the widest line, and contentWidth adds the 5-pixel
        // scrollbar column when truncated.
        if ((flags & 1) != 0) {
            wrapWidth = 0;
            for (int idx = 0; idx < lines.length; idx++) {
                int width;
                if ((width = GameUtils.measureText(lines[idx])) > wrapWidth) {
                    wrapWidth = width;
                }
            }
            contentWidth = wrapWidth;
            if (truncated) {
                contentWidth += 5;
            }
        } else {
            contentWidth = baseWidth;
        }
        if ((flags & 4) != 0) {
            viewHeight = contentHeight;
            pageHeight = contentHeight;
        } else {
            // Rounds the view down to whole lines, counting the 2 pixels the last line saves:
            // maxHeight 100 with lineHeight 14 gives 102 / 14 = 7 lines, so pageHeight is 98.
            pageHeight = (maxHeight + 2) / lineHeight * lineHeight;
            if ((flags & 2) != 0) {
                // Short content is fitted exactly; longer content gets whole lines minus the final
                // gap, 98 - 2 = 96 in the example above.
                viewHeight = contentHeight <= maxHeight ? contentHeight : pageHeight - 2;
            } else {
                viewHeight = maxHeight;
            }
        }
        // Mode 2 starts one view height down, so the first line enters from the bottom edge.
        scrollOffset = scrollMode == 2 ? -viewHeight : 0;
        GameUtils.setFontSize(size);
    }
    
    // Clear lines
    public final void clearLines() {
        // styleRuns is reset here because setText only appends to it.
        if (lines != null) {
            styleRuns = null;
            styleRuns = new int[0][];
            lines = null;
        }
    }
    
    // Draw text
    public final void paint(Graphics graphics, int x, int y) {
        GameUtils.fillRectColor(graphics, x, y, contentWidth, viewHeight, backColor);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // clipRect intersects the caller's clip, which is saved above and restored after drawing.
        graphics.clipRect(x, y, wrapWidth, viewHeight);
        int yOff;
        int firstLine;
        if (scrollMode == 2 && scrollOffset < 0) {
            yOff = -scrollOffset;
            firstLine = 0;
        } else {
            firstLine = scrollOffset / lineHeight;
            yOff = -scrollOffset % lineHeight;
        }
        // Mode 1 draws a full page; the clip still stops drawing at viewHeight.
        int limit = scrollMode == 1 ? pageHeight : viewHeight;
        int size = GameUtils.font.getSize();
        GameUtils.setFontSize(fontSize);
        int style = fontStyle;
        int color = textColor;
        int highlight = highlightColor;
        int run;
        // Finds the last run on a line before firstLine, to get the style in force at the top.
        // After the increment, run points past it, or to 0 when none is found, so only runs from
        // firstLine on are scanned below.
        for (run = styleRuns.length - 1; run >= 0; run--) {
            if (styleRuns[run][0] < firstLine) {
                style = styleRuns[run][2];
                color = styleRuns[run][3];
                highlight = styleRuns[run][4];
                break;
            }
        }
        run++;
        for (int line = firstLine; line < lines.length && yOff < limit; line++, yOff += lineHeight) {
            int start = 0;
            int drawX = x;
            for (int ri = run; ri < styleRuns.length; ri++) {
                if (styleRuns[ri][0] == line) {
                    // Text before the run's offset is drawn in the previous style; the run's
                    // values then apply to the rest of the line.
                    String segment = lines[line].substring(start, styleRuns[ri][1]);
                    start = styleRuns[ri][1];
                    run = ri;
                    GameUtils.drawTextAligned(graphics, segment, color, highlight, drawX, y + yOff, wrapWidth, GameUtils.fontHeight, style, anchor);
                    drawX += GameUtils.measureText(segment);
                    style = styleRuns[ri][2];
                    color = styleRuns[ri][3];
                    highlight = styleRuns[ri][4];
                }
            }
            // Draws the remainder of the line after the last run on it.
            GameUtils.drawTextAligned(graphics, lines[line].substring(start, lines[line].length()), color, highlight, drawX, y + yOff, wrapWidth, GameUtils.fontHeight, style, anchor);
        }
        GameUtils.setFontSize(size);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (truncated) {
            int scrollX = x + contentWidth - 5;
            int barTop = y + 5 - 1;
            int barLen = viewHeight - 8;
            GameUtils.drawFrame(graphics, scrollX, y, 5, 5, 1, borderColor);
            GameUtils.drawFrame(graphics, scrollX, y + viewHeight - 5, 5, 5, 1, borderColor);
            GameUtils.drawFrame(graphics, scrollX, barTop, 5, barLen, 1, borderColor);
            int thumbLen;
            // The thumb takes the visible share of the track, at least 1 pixel. viewHeight 96 and
            // contentHeight 194 give barLen 88 and thumbLen 86 * 96 / 194 = 42.
            if ((thumbLen = (barLen - 2) * viewHeight / contentHeight) < 1) {
                thumbLen = 1;
            }
            // Scales scrollOffset over its range: at the end (98 in the example), thumbY is (86 -
            // 42) * 98 / 98 + 1 = 45.
            int thumbY = (barLen - 2 - thumbLen) * scrollOffset / (contentHeight - viewHeight) + 1;
            // Each group of three pixels forms the up arrow in the top box and the down arrow in
            // the bottom box.
            GameUtils.fillRectColor(graphics, scrollX + 2, y + 1, 1, 1, thumbColor);
            GameUtils.fillRectColor(graphics, scrollX + 1, y + 2, 1, 1, thumbColor);
            GameUtils.fillRectColor(graphics, scrollX + 3, y + 2, 1, 1, thumbColor);
            GameUtils.fillRectColor(graphics, scrollX + 2, y + viewHeight - 2, 1, 1, thumbColor);
            GameUtils.fillRectColor(graphics, scrollX + 1, y + viewHeight - 3, 1, 1, thumbColor);
            GameUtils.fillRectColor(graphics, scrollX + 3, y + viewHeight - 3, 1, 1, thumbColor);
            GameUtils.fillRectColor(graphics, scrollX + 1, barTop + thumbY, 3, thumbLen, thumbColor);
        }
    }
    
    // Update scroll
    public final boolean update() {
        // With no lines there is nothing to scroll, so this reports finished.
        if (lines == null || lines.length == 0) {
            return true;
        }
        switch (scrollMode) {
        case 0:
            // Only the first matching action applies each frame, in the order up, down, page up,
            // page forward. Each fires on a press, or on every frame once the hold passes 5
            // frames.
            if (holdFrames > 5 && GameEngine.wasHeld(keyCodes[0]) || GameEngine.wasPressed(keyCodes[0])) {
                scrollOffset -= lineHeight;
            } else if (holdFrames > 5 && GameEngine.wasHeld(keyCodes[1]) || GameEngine.wasPressed(keyCodes[1])) {
                scrollOffset += lineHeight;
            } else if (holdFrames > 5 && GameEngine.wasHeld(keyCodes[2]) || GameEngine.wasPressed(keyCodes[2])) {
                scrollOffset -= pageHeight;
            } else if (holdFrames > 5 && GameEngine.wasHeld(keyCodes[3]) || GameEngine.wasPressed(keyCodes[3])) {
                // Page forward at the last position reports the end instead of moving.
                if (scrollOffset >= contentHeight - viewHeight) {
                    return true;
                }
                scrollOffset += pageHeight;
            }
            if (GameEngine.wasHeld(keyCodes[0] | keyCodes[1] | keyCodes[2] | keyCodes[3])) {
                holdFrames++;
            } else {
                holdFrames = 0;
            }
            // The upper clamp runs before the lower one, so content shorter than the view ends at
            // offset 0.
            if (scrollOffset + viewHeight > contentHeight) {
                scrollOffset = contentHeight - viewHeight;
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            break;
        case 1:
            if (GameEngine.wasPressed(keyCodes[3])) {
                // With contentHeight 194 and pageHeight 98, the first press moves to 98; the next
                // finds 196 not below 194 and returns true.
                if (scrollOffset + pageHeight < contentHeight) {
                    scrollOffset += pageHeight;
                } else {
                    return true;
                }
            }
            break;
        case 2:
            // Holding keyCodes[0] pauses the scroll; holding keyCodes[1] scrolls at four times
            // scrollSpeed pixels per frame.
            if (!GameEngine.wasHeld(keyCodes[0])) {
                if (GameEngine.wasHeld(keyCodes[1])) {
                    scrollOffset += scrollSpeed << 2;
                } else {
                    scrollOffset += scrollSpeed;
                }
            }
            // Once the last line has left the top, the text restarts from below and true signals
            // one full pass.
            if (scrollOffset >= contentHeight) {
                scrollOffset = -viewHeight;
                return true;
            }
            break;
        }
        return false;
    }
}
