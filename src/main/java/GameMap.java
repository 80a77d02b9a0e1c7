/*
 * Loads a tile map level and its sprite prototypes from packed resources, keeps placed sprites in
 * ten draw layers, and moves sprites through the map with pixel-level collision against tiles and
 * other sprites. The constructor reads the shared tile table and the resource section layout once.
 * loadLevel must then run before placeSprites, the tile queries or moveSprite, because it builds
 * the prototypes, tile frames, tile codes and grid that they read. Positions are fixed point with
 * 8 fractional bits, and tiles are 12 pixels square. render and the screen conversions go through
 * the MapView made by createView.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap {

    /**
     * Current view. render and getVisibleSprites do nothing useful while it is null, and
     * toScreenX/Y need it set.
     */
    public MapView view;
    /**
     * Slot 0 holds the tile table built by the constructor. Slots 1 to 3 are per-level copies made
     * by updateTileSets, and each cell picks one of the four with the top two bits of its tile
     * byte.
     */
    public TileSet[] tileSets;
    /**
     * Tile images in tile index order, built by loadLevel from frame triplets.
     */
    public FrameList tileFrames;
    /**
     * Grid indexed [x][y]. Each byte holds a tile index in its low six bits and a tile set number
     * in its top two bits.
     */
    public byte[][] tileData;
    /**
     * Collision code for each tile index, 0 to 15, unpacked from nibbles.
     */
    public byte[] tileCodes;

    /**
     * Size in tiles, read from single header bytes, so at most 255.
     */
    public short mapWidth;
    public short mapHeight;
    /**
     * Size in pixels, 12 per tile.
     */
    public int pixelWidth;
    public int pixelHeight;

    /**
     * Prototype sprites indexed by definition index. placeSprites places copies, never these
     * objects.
     */
    public Sprite[] sprites;
    /**
     * Ten layers, each an exact-length array that grows or shrinks by one per add or remove. Layer
     * 0 is always tested as an obstacle by moveSprite.
     */
    public Sprite[][] spriteLayers;

    /**
     * Prefix sums of the per-sheet image counts, giving the first cache slot of each sheet.
     */
    private short[] imageBaseIndex;
    /**
     * Resource index where each section of the "/c" archive starts. loadLevel reads entries 1 and
     * 3.
     */
    private short[] sectionOffsets;
    /**
     * Total cache slots across all sheets, which sizes the per-level image cache.
     */
    private int imageCount;

    /**
     * Returns the cropped image for rectangle index of sheet base and creates it only once per
     * slot. The rect table resources[base] holds four unsigned bytes per index: x, y, width,
     * height. A transparent image of that size is made and the sheet is drawn into it at (-x, -y)
     * with a top-left anchor, so only the rectangle remains. For example, index 3 reads bytes 12
     * to 15. The slot is imageBaseIndex[base] + index, so a frame used by both sprites and tiles
     * is cut only once.
     */
    private final Image getTileImage(Image baseImage, Image[] tileImages, int base, int index) {
        int slot = imageBaseIndex[base] + index;
        if (tileImages[slot] == null) {
            int src = index << 2;
            tileImages[slot] = DirectUtils.createImage(
                GameScreen.resources[base][src + 2] & 0xFF,
                GameScreen.resources[base][src + 3] & 0xFF,
                0
            );
            tileImages[slot].getGraphics().drawImage(baseImage,
                -(GameScreen.resources[base][src] & 0xFF),
                -(GameScreen.resources[base][src + 1] & 0xFF),
                20
            );
        }
        return tileImages[slot];
    }

    /**
     * Clears the old level and builds sprite prototypes and tile frames. It also unpacks the tile
     * codes and the grid for level resource id. It returns the byte block between the unsigned
     * offsets at header bytes 4 and 6, which callers can pass to placeSprites. The low five bits
     * of header byte 10 select the frame data in section 1.
     */
    public final byte[] loadLevel(int id) {
        releaseView();
        initSpriteLayers();
        resetMapData();
        sprites = null;

        GameScreen.loadResources("/c");
        // One prototype slot per resource from section 3 onward, matching spriteDefs below.
        sprites = new Sprite[GameScreen.resources.length - sectionOffsets[3]];

        byte[] header = GameScreen.getResource(id);
        int dataStart = GameScreen.readShortAt(header, 4) & 0xFFFF;
        int dataEnd = GameScreen.readShortAt(header, 6) & 0xFFFF;
        int entryOffset = GameScreen.readShortAt(header, 8) & 0xFFFF;
        byte tileDataIndex = (byte) (header[10] & 0x1F);

        clearLevelData();
        byte[] frameData = GameScreen.getResource(sectionOffsets[1] + tileDataIndex);
        // The definitions are copied out before clearResources, so they are still reachable after
        // "/i" is loaded.
        byte[][] spriteDefs = new byte[GameScreen.resources.length - sectionOffsets[3]][];
        System.arraycopy(GameScreen.resources, sectionOffsets[3], spriteDefs, 0, spriteDefs.length);
        GameScreen.clearResources();

        int pos = entryOffset;
        // The sprite list starts at entryOffset: a count, then one definition index per sprite.
        byte spriteCount = header[pos++];
        int lastBase = -1;
        Image baseImage = null;
        Image[] tileImages = new Image[imageCount];

        GameScreen.loadResources("/i");
        for (int s = 0; s < spriteCount; s++) {
            byte defIndex = header[pos++];
            // Definition layout: the sheet number, a count of rectangle runs, then (first rect,
            // run length) pairs starting at byte 2.
            byte base = spriteDefs[defIndex][0];
            int rectCount = spriteDefs[defIndex][1] & 0xFF;
            FrameList frames = new FrameList();

            // Only one sheet is kept at a time. When the sheet changes, the previous rect table
            // and its image at sheet + 5 are dropped, so definitions grouped by sheet load each
            // sheet once.
            if (lastBase != base) {
                if (lastBase >= 0) {
                    GameScreen.resources[lastBase] = null;
                    GameScreen.resources[lastBase + 5] = null;
                }
                baseImage = GameScreen.getResourceImage(base + 5);
                lastBase = base;
            }

            int k = 2;
            for (; rectCount > 0; rectCount--) {
                int col = spriteDefs[defIndex][k++] & 0xFF;
                int rows = spriteDefs[defIndex][k++] & 0xFF;
                // A run (col, rows) adds rectangles col through col + rows - 1. For example, (4,
                // 3) adds 4, 5 and 6.
                for (int r = 0; r < rows; r++) {
                    frames.add(getTileImage(baseImage, tileImages, base, col + r));
                }
            }

            sprites[defIndex] = new Sprite();
            sprites[defIndex].frames = frames;
            sprites[defIndex].loadDefinition(spriteDefs[defIndex]);
        }

        // Frame data layout: a count, then (sheet, first rect, run length) triplets until count
        // frames exist, then the packed tile codes. lastBase carries over from the sprite loop, so
        // a sheet that is still loaded is reused.
        int frameCount = frameData[0] & 0xFF;
        int cursor = 1;
        tileFrames = new FrameList();
        int tileIndex = 0;

        while (tileIndex < frameCount) {
            int set = frameData[cursor] & 0xFF;
            if (lastBase != set) {
                if (lastBase >= 0) {
                    GameScreen.resources[lastBase] = null;
                    GameScreen.resources[lastBase + 5] = null;
                }
                baseImage = GameScreen.getResourceImage(set + 5);
                lastBase = set;
            }
            int col = frameData[cursor + 1] & 0xFF;
            for (int r = 0; r < (frameData[cursor + 2] & 0xFF); r++) {
                tileFrames.add(getTileImage(baseImage, tileImages, set, col + r));
                tileIndex++;
            }
            cursor += 3;
        }

        // Tile codes are packed two per byte, high nibble first
        tileCodes = new byte[frameCount];
        for (int index = 0; index < frameCount; index++) {
            try {
                // Example: byte 0x5A gives index 0 code 5 and index 1 code 10. cursor advances
                // only after an odd index. If the data runs out, the exception is swallowed and
                // the remaining codes stay 0.
                tileCodes[index] = (byte) ((index & 1) == 0
                    ? (frameData[cursor] & 0xFF) >>> 4
                    : frameData[cursor++] & 0xF);
            } catch (Exception ex) {}
        }

        GameScreen.clearResources();
        // Grid bytes start at header offset 20. They are stored row by row in the file but held as
        // tileData[x][y].
        mapWidth = (short) (header[16] & 0xFF);
        mapHeight = (short) (header[17] & 0xFF);
        pixelWidth = mapWidth * 12;
        pixelHeight = mapHeight * 12;
        tileData = new byte[mapWidth][mapHeight];
        int cursor2 = 20;
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                tileData[x][y] = header[cursor2++];
            }
        }

        byte[] levelBytes = new byte[dataEnd - dataStart];
        System.arraycopy(header, dataStart, levelBytes, 0, levelBytes.length);
        // Bits 4 to 7 of header byte 10 form the mask. updateTileSets only tests bits 1 to 3 of
        // it.
        updateTileSets(header[10] >> 4);
        return levelBytes;
    }

    /**
     * Spawns copies of prototypes from a block. Byte 0 is the total count. Then come groups of
     * (prototype index, count), each followed by count three-byte entries of tile column, tile row
     * and flags. The group loop ends once the total is used up.
     */
    public final void placeSprites(byte[] data) {
        int pos = 0;
        int remaining = data[0] & 0xFF;
        pos++;

        while (remaining > 0) {
            int spriteIdx = data[pos++] & 0xFF;
            int count = data[pos++] & 0xFF;
            for (int k = 0; k < count; k++) {
                Sprite sprite = sprites[spriteIdx].copy();
                // X is the tile centre. Y puts the bottom of box 0 on the bottom edge of the tile
                // row. Both are shifted to fixed point. Example: column 3, row 2, box 0 at y -20
                // with height 20 gives x (36 + 6) << 8 = 10752 and y 36 << 8.
                sprite.setPosition(((data[pos++] & 0xFF) * 12 + 6 << 8),
                    (((data[pos++] & 0xFF) + 1) * 12 - (sprite.boxes.getY(0) + sprite.boxes.getHeight(0))) << 8);
                byte flags = data[pos++];
                sprite.state = 2;
                // Flags with both low bits set apply transform 2, and the remaining bits become
                // subtype. The copy goes into the layer named by its own layer field.
                if ((flags & 3) == 3) {
                    sprite.setTransform(2);
                }
                sprite.subtype = (byte) (flags >> 2);
                addSprite(sprite.layer, sprite);
            }
            remaining -= count;
        }
    }

    /**
     * For each of tile sets 1 to 3, a set mask bit keeps the set or creates it as a configured
     * copy of set 0. A clear bit drops it.
     */
    private void updateTileSets(int mask) {
        for (int index = 1; index < 4; index++) {
            if ((mask & (1 << index)) != 0) {
                if (tileSets[index] == null) {
                    tileSets[index] = tileSets[0].copy();
                    tileSets[index].configure(index, 1536, 1536);
                }
            } else {
                tileSets[index] = null;
            }
        }
    }

    public final MapView createView() {
        view = new MapView(this);
        return view;
    }

    public final void releaseView() {
        view = null;
    }

    /**
     * Rebuilds the view's sprite list on every call from layers 0 to 9 in order, so higher layers
     * are added later, then paints.
     */
    public final void render(Graphics graphics) {
        if (view != null) {
            view.clear();
            for (int layer = 0; layer < spriteLayers.length; layer++) {
                for (int index = 0; index < spriteLayers[layer].length; index++) {
                    view.addSprite(spriteLayers[layer][index]);
                }
            }
            view.paint(graphics);
        }
    }

    private void clearLevelData() {
        tileFrames = null;
        tileCodes = null;
    }

    private void resetMapData() {
        tileData = null;
        mapWidth = 0;
        mapHeight = 0;
        pixelWidth = 0;
        pixelHeight = 0;
    }

    /**
     * Example: byte 0x85 gives tile index 5 and flags 2, so tile set 2 is used for that cell.
     */
    public final int getTileIndex(int x, int y) {
        return (tileData[x][y] & 0x3F) >>> 0;
    }

    public final int getTileFlags(int x, int y) {
        return (tileData[x][y] & 0xC0) >>> 6;
    }

    /**
     * Maps the cell's tile index through tileCodes, which needs loadLevel to have run.
     */
    public final int getTileCode(int x, int y) {
        return tileCodes[(tileData[x][y] & 0x3F) >>> 0];
    }

    /**
     * Grows the layer by one and stores the sprite at the old length, which keeps insertion order.
     * Nothing stops the same sprite from being added twice.
     */
    public final void addSprite(int layer, Sprite sprite) {
        int length = spriteLayers[layer].length;
        spriteLayers[layer] = Sprite.resizeArray(spriteLayers[layer], length, 1);
        spriteLayers[layer][length] = sprite;
    }

    public final void removeSpriteAt(int layer, int index) {
        spriteLayers[layer] = Sprite.resizeArray(spriteLayers[layer], index, -1);
    }

    /**
     * Searches from the end and removes only the last identical reference. Does nothing if the
     * sprite is absent.
     */
    public final void removeSprite(int layer, Sprite sprite) {
        for (int i = spriteLayers[layer].length - 1; i >= 0; i--) {
            if (sprite == spriteLayers[layer][i]) {
                removeSpriteAt(layer, i);
                return;
            }
        }
    }

    private void initSpriteLayers() {
        spriteLayers = new Sprite[10][0];
    }

    /**
     * Converts a map pixel to a screen pixel by subtracting the view scroll. Requires a view.
     */
    public final int toScreenX(int x) {
        return 0 - view.scrollX + x;
    }

    public final int toScreenY(int y) {
        return 0 - view.scrollY + y;
    }

    /**
     * Returns a fresh empty array when there is no view.
     */
    public final Sprite[] getVisibleSprites() {
        if (view != null) {
            return view.visibleSprites;
        }
        return new Sprite[0];
    }

    // Result bits: 2 blocked below, 0x80 blocked above, 4/8 blocked left/right,
    // 0x10/0x20 snapped by box 2/3, 0x100 touched a sprite of the given layer
    public final int moveSprite(Sprite sprite, int speed, boolean stopOnHit) {
        // Moves the sprite by its velocity, tracing the path in steps so it cannot skip through
        // obstacles. speed names an extra layer whose sprites also block the sprite and set 0x100,
        // or is -1 for none. With stopOnHit the move ends at the first block, and velocityX is
        // cleared on landing.
        int result = 0;
        // Ground probe: when falling would cross a pixel, the code tests one pixel lower. Box 0 is
        // tested against mask-3 tiles and layer-0 sprites, and box 1 against mask-2 tiles and
        // layer-0 box 1. On contact, vertical velocity stops. y is restored afterwards.
        if (sprite.velocityY > 0 && GameScreen.roundToInt(sprite.fixedY + sprite.velocityY) > sprite.y) {
            sprite.y++;
            if (checkTileCollision(sprite, 0, 3, true)
                || collidesWithAny(sprite, 0, spriteLayers[0], 0, true)
                || checkTileCollision(sprite, 1, 2, true)
                || collidesWithAny(sprite, 1, spriteLayers[0], 1, true)) {
                result = 2;
                if (stopOnHit) {
                    sprite.velocityX = 0;
                }
                sprite.velocityY = 0;
            }
            sprite.y--;
        }

        // If rounding shows no pixel change, no new contact is possible, so velocity is applied
        // directly.
        if (GameScreen.roundToInt(sprite.fixedX + sprite.velocityX) == sprite.x
            && GameScreen.roundToInt(sprite.fixedY + sprite.velocityY) == sprite.y) {
            sprite.applyVelocity();
            return result;
        }

        int startX = sprite.fixedX;
        int startY = sprite.fixedY;
        int dx = sprite.velocityX;
        int dy = sprite.velocityY;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        // Steps are sized so that none moves farther than box 0's size, taken as at least 12
        // pixels. Example: dx of 30 pixels (7680) with width 10 gives 7680 / 12 = 640, rounded up
        // over 256 to 3 steps of 2560 (10 pixels).
        int steps = Math.max(Math.max(absDx / Math.max(sprite.boxes.getWidth(0), 12), absDy / Math.max(sprite.boxes.getHeight(0), 12)) + 256 - 1 >> 8, 1);
        int stepX = dx / steps;
        int stepY = dy / steps;
        // Sub-steps are about one pixel each. With stepX 2560, subSteps is 10 and subX is 256.
        int subSteps = Math.max(Math.abs(stepX), Math.abs(stepY)) + 256 - 1 >> 8;
        int subX = stepX / subSteps;
        int subY = stepY / subSteps;
        boolean hitFlag = false;

        // Whether boxes 2 and 3 touch mask-3 tiles before moving decides which snapping rule can
        // apply later.
        int box2Hit = checkTileCollision(sprite, 2, 3, true) ? 1 : 0;
        int box3Hit = checkTileCollision(sprite, 3, 3, true) ? 1 : 0;
        int step = steps - 1;

        while (step >= 0) {
            sprite.moveBy(stepX, stepY);

            // A whole step is tried first with loose tests. On any contact, the step is replayed
            // from its start in sub-steps to find where it stops.
            if (checkTileCollision(sprite, 0, -1, false)
                || collidesWithAny(sprite, 0, spriteLayers[0], 0, false)
                || speed != -1 && collidesWithAny(sprite, 0, spriteLayers[speed], 0, false)) {
                sprite.setPosition(startX, startY);
                int sub = 0;

                while (sub < subSteps) {
                    short prevX = sprite.x;
                    short prevY = sprite.y;
                    sprite.moveBy(subX, subY);
                    boolean movedX = sprite.x != prevX;
                    boolean movedY = sprite.y != prevY;

                    // Moving along an axis clears that axis's blocked bits, so only the last
                    // contact counts.
                    if (movedX || movedY) {
                        if (movedX) {
                            result &= ~12;
                        }
                        if (movedY) {
                            result &= ~130;
                        }
                        boolean hitLayer = speed != -1 && collidesWithAny(sprite, 0, spriteLayers[speed], 0, true);
                        if (hitLayer) {
                            result |= 256;
                        }
                        if (hitLayer || checkTileCollision(sprite, 0, 3, true)
                            || collidesWithAny(sprite, 0, spriteLayers[0], 0, true)
                            || sprite.y > prevY && (checkTileCollision(sprite, 1, 2, true)
                            || collidesWithAny(sprite, 1, spriteLayers[0], 1, true))) {
                            // Resolution order: first x is undone. If that frees the sprite, x is
                            // blocked (8 moving right, 4 moving left) and fixedX snaps to the last
                            // free pixel. Otherwise x is restored, y is undone and marked blocked
                            // (2 down, 0x80 up), and x is undone too if it still collides.
                            sprite.moveBy(-subX, 0);
                            if (movedX && (speed == -1 || !collidesWithAny(sprite, 0, spriteLayers[speed], 0, true))
                                && !checkTileCollision(sprite, 0, 3, true)
                                && !collidesWithAny(sprite, 0, spriteLayers[0], 0, true)
                                && (sprite.y <= prevY || !checkTileCollision(sprite, 1, 2, true)
                                && !collidesWithAny(sprite, 1, spriteLayers[0], 1, true))) {
                                if (dx > 0) {
                                    result |= 8;
                                } else {
                                    result |= 4;
                                }
                                sprite.fixedX = prevX << 8;
                            } else {
                                sprite.moveBy(subX, -subY);
                                sprite.fixedY = prevY << 8;
                                if (dy > 0) {
                                    result |= 2;
                                } else {
                                    result |= 128;
                                }
                                if (movedX && (speed != -1 && collidesWithAny(sprite, 0, spriteLayers[speed], 0, true)
                                    || checkTileCollision(sprite, 0, 3, true)
                                    || collidesWithAny(sprite, 0, spriteLayers[0], 0, true))) {
                                    sprite.moveBy(-subX, 0);
                                    if (dx > 0) {
                                        result |= 8;
                                    } else {
                                        result |= 4;
                                    }
                                    sprite.fixedX = prevX << 8;
                                }
                            }
                            hitFlag = stopOnHit;
                        }
                    }

                    // Velocity is zeroed on each blocked axis and otherwise reset to the requested
                    // value. The sub-step loop stops once both are zero or once stopOnHit has
                    // caught a hit.
                    if ((result & 12) != 0) {
                        sprite.velocityX = 0;
                    } else {
                        sprite.velocityX = dx;
                    }
                    if ((result & 130) != 0) {
                        sprite.velocityY = 0;
                    } else {
                        sprite.velocityY = dy;
                    }
                    if (sprite.velocityX == 0 && sprite.velocityY == 0) {
                        break;
                    }
                    if (hitFlag) {
                        break;
                    }
                    sub++;
                }
            }

            if (hitFlag) {
                break;
            }

            // limit is the pixel row where this step started. The snaps below never move past it
            // and restore y when they would.
            int limit = GameScreen.roundToInt(startY);
            // Applies when box 2 started on mask-3 tiles, rose during this step and lost contact.
            // The sprite is lowered until box 2 touches tiles with masks 4 and 1 together, left
            // one pixel above that point, marked 0x10 and stopped vertically. Then box 0 is pushed
            // out of mask-3 tiles one pixel at a time against dx.
            followBox2Down: {
                if (box2Hit != 0 && sprite.y < limit && !checkTileCollision(sprite, 2, 3, true)) {
                    int savedY = sprite.fixedY;
                    do {
                        sprite.y++;
                        if (sprite.y > limit) {
                            sprite.setPosition(sprite.fixedX, savedY);
                            break followBox2Down;
                        }
                    } while (!checkTileCollision(sprite, 2, 4, true)
                        || !checkTileCollision(sprite, 2, 1, true));
                    result |= 16;
                    sprite.y--;
                    sprite.fixedY = sprite.y << 8;
                    sprite.velocityY = 0;
                    while (checkTileCollision(sprite, 0, 3, true)) {
                        sprite.moveBy(dx > 0 ? -256 : 256, 0);
                    }
                }
            }

            // Applies when box 2 started clear, sank during this step and now overlaps both mask-4
            // and mask-1 tiles. The sprite is raised until box 2 leaves mask-3 tiles.
            followBox2Up: {
                if (box2Hit == 0 && sprite.y > limit
                    && checkTileCollision(sprite, 2, 4, true)
                    && checkTileCollision(sprite, 2, 1, true)) {
                    int savedY = sprite.fixedY;
                    do {
                        sprite.y--;
                        if (sprite.y < limit) {
                            sprite.setPosition(sprite.fixedX, savedY);
                            break followBox2Up;
                        }
                    } while (checkTileCollision(sprite, 2, 3, true));
                    result |= 16;
                    sprite.fixedY = sprite.y << 8;
                    sprite.velocityY = 0;
                    while (checkTileCollision(sprite, 0, 3, true)) {
                        sprite.moveBy(dx > 0 ? -256 : 256, 0);
                    }
                }
            }

            // Same as the box 2 lowering rule, but with box 3, mask 2 instead of 1, bit 0x20 and
            // no horizontal push.
            followBox3Down: {
                if (box3Hit != 0 && sprite.y < limit && !checkTileCollision(sprite, 3, 2, true)) {
                    int savedY = sprite.fixedY;
                    do {
                        sprite.y++;
                        if (sprite.y > limit) {
                            sprite.setPosition(sprite.fixedX, savedY);
                            break followBox3Down;
                        }
                    } while (!checkTileCollision(sprite, 3, 4, true)
                        || !checkTileCollision(sprite, 3, 2, true));
                    result |= 32;
                    sprite.y--;
                    sprite.fixedY = sprite.y << 8;
                    sprite.velocityY = 0;
                }
            }

            // Same as the box 2 raising rule, applied to box 3 and testing mask 2.
            followBox3Up: {
                if (box3Hit == 0 && sprite.y > limit
                    && checkTileCollision(sprite, 3, 4, true)
                    && checkTileCollision(sprite, 3, 2, true)) {
                    int savedY = sprite.fixedY;
                    do {
                        sprite.y--;
                        if (sprite.y < limit) {
                            sprite.setPosition(sprite.fixedX, savedY);
                            break followBox3Up;
                        }
                    } while (checkTileCollision(sprite, 3, 2, true));
                    result |= 32;
                    sprite.fixedY = sprite.y << 8;
                    sprite.velocityY = 0;
                }
            }

            // The next step's replay starts from where this step ended.
            startX = sprite.fixedX;
            startY = sprite.fixedY;
            --step;
        }

        return result;
    }

    /**
     * Returns false when either sprite lacks the requested box. Otherwise it defers to
     * Sprite.boxesOverlap.
     */
    public static boolean checkCollision(Sprite a, int aBoxIndex, Sprite b, int bBoxIndex, boolean strict) {
        return aBoxIndex < a.boxes.count && bBoxIndex < b.boxes.count ? Sprite.boxesOverlap(a, aBoxIndex, b, bBoxIndex, strict) : false;
    }

    public final boolean collidesWithAny(Sprite sprite, int boxIndex, Sprite[] spriteList, int threshold, boolean strict) {
        return findCollidingIndex(sprite, boxIndex, spriteList, threshold, strict) >= 0;
    }

    /**
     * Scans from the end, skips the sprite itself and returns the highest index whose box
     * overlaps; threshold is used as that sprite's box index. Returns -1 when nothing overlaps or
     * the moving sprite lacks the box.
     */
    private int findCollidingIndex(Sprite sprite, int boxIndex, Sprite[] spriteList, int threshold, boolean strict) {
        if (boxIndex < sprite.boxes.count) {
            for (int i = spriteList.length - 1; i >= 0; i--) {
                if (sprite != spriteList[i]
                    && checkCollision(sprite, boxIndex, spriteList[i], threshold, strict)) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * True when the box overlaps any tile whose set-0 flags share a bit with flagMask. Boxes with
     * zero boxFlags never collide. The pixel test uses the tile set named by the cell's top bits.
     */
    public final boolean checkTileCollision(Sprite sprite, int boxIndex, int flagMask, boolean strict) {
        if (boxIndex < sprite.boxes.count && sprite.boxes.boxFlags[boxIndex] != 0) {
            int left = sprite.x + sprite.boxes.getX(boxIndex);
            int top = sprite.y + sprite.boxes.getY(boxIndex);
            // Covered tile range example: left 25 with width 10 gives columns 2 to 2, since 34 /
            // 12 is 2. The range is clamped to the map, so area outside it never collides.
            int firstCol = left / 12;
            int firstRow = top / 12;
            int lastCol = (left + sprite.boxes.getWidth(boxIndex) - 1) / 12;
            int lastRow = (top + sprite.boxes.getHeight(boxIndex) - 1) / 12;

            if (firstCol < 0) {
                firstCol = 0;
            }
            if (lastCol >= mapWidth) {
                lastCol = mapWidth - 1;
            }
            if (firstRow < 0) {
                firstRow = 0;
            }
            if (lastRow >= mapHeight) {
                lastRow = mapHeight - 1;
            }

            int rowStartX = firstCol * 12;
            int tileTop = firstRow * 12;

            for (int row = firstRow; row <= lastRow; row++) {
                int tileLeft = rowStartX;
                for (int col = firstCol; col <= lastCol; col++) {
                    int code = getTileCode(col, row);
                    if ((tileSets[0].tileFlags[code] & flagMask) != 0
                        && Sprite.overlapsTile(sprite, boxIndex, tileSets[getTileFlags(col, row)], code, tileLeft, tileTop, strict)) {
                        return true;
                    }
                    tileLeft += 12;
                }
                tileTop += 12;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Reads resource entry 72 of "/c" once. It holds a tile count with nine-byte entries, then a
     * section-offset list, then per-sheet image counts.
     */
    public GameMap() {
        byte[] data;
        int count = (data = GameScreen.loadResourceEntry("/c", 72))[0] & 0xFF;
        tileSets = new TileSet[4];
        tileSets[0] = new TileSet();
        int cursor = 1;

        // Each tile entry: id byte, int value, four data bytes
        for (int idx = 0; idx < count; idx++) {
            tileSets[0].addTile(
                data[cursor],
                GameScreen.readIntAt(data, cursor + 1),
                new byte[] {
                    data[cursor + 5],
                    data[cursor + 6],
                    data[cursor + 7],
                    data[cursor + 8]
                }
            );
            cursor += 9;
        }

        int sectionCount = data[cursor++] & 0xFF;
        sectionOffsets = new short[sectionCount];
        for (int s = 0; s < sectionCount; s++) {
            sectionOffsets[s] = (short) (data[cursor++] & 0xFF);
        }

        int layerCount = data[cursor++] & 0xFF;
        imageBaseIndex = new short[layerCount];
        imageCount = 0;
        // Example: counts 4, 3, 5 give bases 0, 4, 7 and an imageCount of 12.
        for (int s = 0; s < layerCount; s++) {
            imageBaseIndex[s] = (short) imageCount;
            imageCount += data[cursor++] & 0xFF;
        }

        // Ten empty layers, so addSprite works before any level is loaded.
        initSpriteLayers();
    }
}
