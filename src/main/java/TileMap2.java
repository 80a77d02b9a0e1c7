/*
 * Holds one tile map level: its packed cell grid, the tile images it uses, animated tile overlays,
 * ten sprite groups, a list of TileMap views and a small bytecode interpreter. loadLevel parses
 * one entry of /config.pak into the grid, loads only the tile images the level names, and returns
 * a byte block that applyEvents turns into placed sprite copies. moveSprite and checkTileCollision
 * resolve motion against per-cell collision shapes in groups and against sprite group 0. runScript
 * steps the loaded script on each call, reading operands through readValue and readString and
 * keeping its program counter, wait counter and compare result in variables[0]. The constructor
 * must run with true before a level loads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap2 {
	/**
	 * Packed per cell: bits 0-6 tile, bits 7 and 8 the flags loaded from the level, bits 9-12 the
	 * palette frame or, when bit 15 marks an animation origin, the animation index, and bits 13-14
	 * the collision shape variant, copied from bits 7 and 8 at load.
	 */
	public short[][] cells;
	/**
	 * Frame value per tile number, taken from the layer data; loadLevel ORs it into bits 9-12 and
	 * applyTileAnim restores it from here.
	 */
	public byte[] cellPalette;
	/**
	 * Bytecode of the loaded script; its last three bytes hold its id, local variable count and
	 * local string count.
	 */
	public byte[] script;

	/**
	 * Ids of the tile layer and animation set last built; loadLevel rebuilds imageSet, cellPalette
	 * and animInfo only when a level names a different id, and -1 forces the first build.
	 */
	private byte loadedLayerId = -1;
	private byte loadedSetId = -1;

	/**
	 * Three scopes: 0 is the interpreter state followed by dialog slots, 1 the array given to
	 * loadScript, 2 the current script's locals.
	 */
	public short[][] variables = new short[3][];
	public String[][] strings = new String[3][];
	/**
	 * Destination scope and index set by readOperand; callers use them right after it, before
	 * another readOperand call overwrites them.
	 */
	private int scriptType;
	private int scriptIndex;
	/**
	 * Base indices into /config.pak: entry 1 starts the layer data, 2 the animation sets, 3 the
	 * object data that becomes sprite prototypes.
	 */
	private short[] groupOffsets;
	/**
	 * First global image index of each /imgN.pak pack, so pack group g and offset o map to
	 * tileImages[tileStarts[g] + o].
	 */
	private short[] tileStarts;
	private Image[] tileImages;
	public ImageList imageSet;

	/**
	 * Level layout: five 16-bit offsets in bytes 0-9 (cell flags, animation events, returned block
	 * start and end, object list), byte 10 with the layer id in its low five bits and the
	 * shape-variant mask above, byte 11 the animation set id or -1, overhang nibbles in 12-13,
	 * cols, rows, cell width and height in 16-19, then one byte per cell, row by row.
	 */
	public final byte[] loadLevel(int index) {
		clearLayers();
		initSprites();
		resetMap();
		sprites = null;
		// each stage of loading raises the loading bar's target
		GameUtils.loadTarget = 5;
		byte[][] resources = GameUtils.loadResources("/config.pak");
		GameUtils.releaseResources();
		GameUtils.loadTarget = 20;
		// One prototype slot per object entry after groupOffsets[3]; only ids listed by the level
		// are filled.
		sprites = new Sprite[resources.length - groupOffsets[3]];
		byte[] data = resources[index];
		int flagsOffset = GameUtils.readShortAt(data, 0) & 0xFFFF;
		int eventsOffset = GameUtils.readShortAt(data, 2) & 0xFFFF;
		int dataStart = GameUtils.readShortAt(data, 4) & 0xFFFF;
		int dataEnd = GameUtils.readShortAt(data, 6) & 0xFFFF;
		int scriptOffset = GameUtils.readShortAt(data, 8) & 0xFFFF;
		byte layerId = (byte) (data[10] & 0x1F);
		if (loadedLayerId != layerId)
			clearTileSet();
		byte[] layerData = resources[groupOffsets[2 - 1] + layerId];
		byte setId = data[11];
		if (loadedSetId != setId)
			clearAnim();
		byte[] setData;
		if (setId != -1)
			setData = resources[groupOffsets[3 - 1] + setId];
		else
			setData = null;
		// Object entries re-indexed from zero so the level's object ids index them directly.
		byte[][] localResources = new byte[resources.length - groupOffsets[3]][];
		System.arraycopy(resources, groupOffsets[3], localResources, 0, localResources.length);
		// mark every tile image the level needs so unused ones can be released
		boolean[] usedTiles = new boolean[tileImages.length];
		// Layer data is a count byte, then triples of pack group, first offset and run length; i
		// counts tiles across runs. E.g. triple (1, 4, 3) with tileStarts[1] = 10 marks images 14,
		// 15 and 16.
		for (int i = 0, src = 1, count = layerData[0] & 0xFF; i < count;) {
			for (int j = 0; j < (layerData[src + 2] & 0xFF); j++) {
				usedTiles[tileStarts[layerData[src]] + (layerData[src + 1] & 0xFF) + j] = true;
				i++;
			}
			src += 3;
		}
		if (setData != null)
			for (int i = 0, count = setData[0] & 0xFF, k = 1; i < count; i++) {
				// Each animation entry is a packed int; bits 27-30 give its pack group and bits
				// 19-26 its image offset.
				int v = GameUtils.readIntAt(setData, k);
				usedTiles[tileStarts[(v & 0x78000000) >>> 27] + ((v & 0x7F80000) >>> 19)] = true;
				k += 4;
			}
		int ptr = scriptOffset;
		// Object list: a count byte, then object ids; each object starts with its pack group and a
		// run count, followed by offset and length pairs.
		for (int i = 0, count = data[ptr++] & 0xFF; i < count; i++) {
			byte[] obj = localResources[data[ptr++]];
			for (int j = obj[1] & 0xFF, k = 2; j > 0; j--) {
				int offset = obj[k++] & 0xFF;
				int size = obj[k++] & 0xFF;
				for (int l = 0; l < size; l++)
					usedTiles[tileStarts[obj[0]] + offset + l] = true;
			}
		}
		// Images kept from the previous level but not needed now are dropped; images still present
		// are not reloaded below.
		for (int i = 0; i < tileImages.length; i++)
			if (tileImages[i] != null && !usedTiles[i])
				tileImages[i] = null;
		// Opens each pack in turn and decodes only needed, missing images; progress runs between
		// 20 and 70 by global index, e.g. index 50 of 100 images sets 45.
		for (int i = 0, max = tileImages.length; i < tileStarts.length; i++) {
			GameUtils.loadResources("/img" + i + ".pak");
			for (int j = 0; j < GameUtils.resources.length; j++) {
				int index2 = j + tileStarts[i];
				if (usedTiles[index2] && tileImages[index2] == null) {
					tileImages[index2] = GameUtils.getResourceImage(j);
					GameUtils.loadTarget = 20 + 50 * index2 / max;
					Thread.yield();
				}
				GameUtils.resources[j] = null;
			}
			GameUtils.releaseResources();
		}
		ptr = scriptOffset;
		for (int i = 0, count = data[ptr++]; i < count; i++) {
			int id = data[ptr++];
			// Each prototype gets the shared image table and its pack's base index so its frame
			// offsets resolve to global images.
			sprites[id] = Sprite.create(localResources[id], tileImages, tileStarts[localResources[id][0]]);
		}
		GameUtils.loadTarget = 90;
		if (loadedLayerId != layerId) {
			int count = layerData[0] & 0xFF;
			int src = 1;
			imageSet = new ImageList();
			// Appends the layer's images in run order, the same order and count as cellPalette.
			for (int i = 0; i < count;) {
				for (int j = 0; j < (layerData[src + 2] & 0xFF); j++) {
					imageSet.add(tileImages[tileStarts[layerData[src] & 0xFF] + (layerData[src + 1] & 0xFF) + j]);
					i++;
				}
				src += 3;
			}
			// palette entries are packed two per byte, high nibble first
			cellPalette = new byte[count];
			for (int j = 0; j < count; j++) {
				try {
					// E.g. byte 0x3A gives entries 3 then 10; src advances only after the odd
					// entry.
					cellPalette[j] = (byte) ((j & 0x1) != 0 ? layerData[src++] & 0xF : (layerData[src] & 0xFF) >>> 4);
				} catch (Exception exception) {
				}
			}
			loadedLayerId = layerId;
		}
		if (setData != null) {
			if (loadedSetId != setId) {
				// Unpacks each entry: [0] pack group, [1] image offset, [2] width and [3] height
				// in cells, [4] pixel lift, [5] index into animFlags, [6] frame written to covered
				// cells; [7] and [8] are filled after the grid.
				int animCount = setData[0];
				allocAnim(animCount);
				animImages = new ImageList();
				for (int j = 0, k = 1; j < animCount; j++) {
					int v = GameUtils.readIntAt(setData, k);
					animInfo[j][0] = (byte) ((v & 0x78000000) >>> 27);
					animInfo[j][1] = (byte) ((v & 0x7F80000) >>> 19);
					animInfo[j][2] = (byte) ((v & 0x70000) >>> 16);
					animInfo[j][3] = (byte) ((v & 0xE000) >>> 13);
					animInfo[j][4] = (byte) ((v & 0x1F80) >>> 7);
					animInfo[j][5] = (byte) ((v & 0x60) >>> 5);
					animInfo[j][6] = (byte) ((v & 0x1F) >>> 0);
					animImages.add(tileImages[tileStarts[animInfo[j][0]] + (animInfo[j][1] & 0xFF)]);
					k += 4;
				}
			}
			// Reset per level; animate sets the entry named by field [5] of each animation it
			// places.
			animFlags = new boolean[3];
		}
		loadedSetId = setId;
		overhangTop = (byte) ((data[12] & 0xF0) >>> 4);
		overhangBottom = (byte) ((data[12] & 0xF) >>> 0);
		overhangLeft = (byte) ((data[13] & 0xF0) >>> 4);
		overhangRight = (byte) ((data[13] & 0xF) >>> 0);
		cols = (short) (data[16] & 0xFF);
		rows = (short) (data[17] & 0xFF);
		cellW = data[18];
		cellH = data[19];
		mapW = cols * cellW;
		mapH = rows * cellH;
		cells = new short[cols][rows];
		int k = 20;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				// A cell byte's low seven bits are the tile; its high bit sets bits 8 and 14, and
				// the tile's palette frame goes to bits 9-12. E.g. byte 0x85 with cellPalette[5] =
				// 2 gives 0x4100 | 0x400 | 5 = 0x4505.
				cells[x][y] = (short) (data[k] & 0x7F);
				if ((data[k++] & 0x80) != 0)
					cells[x][y] |= 0x4100;
				cells[x][y] |= cellPalette[(cells[x][y] & 0x7F) >>> 0] << 9;
			}
		}
		int off = flagsOffset;
		// Flag list: a 16-bit count, then column and row byte pairs; each named cell gets bits 7
		// and 13.
		short count = GameUtils.readShortAt(data, off);
		off += 2;
		for (int i = 0; i < count; i++) {
			cells[data[off] & 0xFF][data[off + 1] & 0xFF] |= 0x2080;
			off += 2;
		}
		off = eventsOffset;
		// Event record: flags byte, optional repeat counts across (bit 7) and down (bit 6), then
		// column and row; bits 5 and 4 go to bits 14 and 13 of covered cells and the low nibble is
		// the animation index. count totals placed copies, so flags 0xC2 with counts 3 and 2
		// places animation 2 six times, stepped by its width and height.
		count = GameUtils.readShortAt(data, off);
		off += 2;
		int i = 0;
		while (i < count) {
			int flags = data[off++];
			int k1;
			if ((flags & 0x80) == 0) {
				k1 = 1;
			} else {
				k1 = data[off++] & 0xFF;
			}
			int k2;
			if ((flags & 0x40) == 0) {
				k2 = 1;
			} else {
				k2 = data[off++] & 0xFF;
			}
			int x = data[off++] & 0xFF;
			int y = data[off++] & 0xFF;
			boolean a = (flags & 0x20) != 0, b = (flags & 0x10) != 0;
			byte dx = animInfo[flags & 0xF][2];
			byte dy = animInfo[flags & 0xF][3];
			for (int h = 0; h < k2; h++) {
				int sx = x;
				for (int w = 0; w < k1; w++) {
					animate(flags & 0xF, sx, y, a, b);
					sx += dx;
					i++;
				}
				y += dy;
			}
		}
		// Bytes from dataStart to dataEnd are returned for applyEvents; the animation nibble table
		// starts at dataEnd.
		byte[] result = new byte[dataEnd - dataStart];
		System.arraycopy(data, dataStart, result, 0, result.length);
		if (animInfo != null) {
			int t = dataEnd;
			for (int i3 = 0; i3 < animInfo.length; i3++) {
				// One byte per animation: high nibble to [7], low nibble to [8].
				animInfo[i3][7] = (byte) (data[t] >> 4 & 0xF);
				animInfo[i3][8] = (byte) (data[t] & 0xF);
				t += 1;
			}
		}
		// The high bits of byte 10 choose which collision shape variants exist.
		updateLayers(data[10] >> 4);
		GameUtils.loadTarget = 100;
		return result;
	}

	/**
	 * Block layout: total sprite count, then groups of prototype id, copy count and that many
	 * records of column, row and flags. Each copy is centered on its column with its shape's
	 * bottom on the bottom of its row; e.g. column 3 with cellW 16 gives x 56. Flags with both low
	 * bits set turn the sprite, the rest of the byte becomes kind, and the copy joins the group
	 * named by its own groupId.
	 */
	public final void applyEvents(byte[] data) {
		int ptr = 0;
		int count;
		// the first byte holds the total number of sprites over all groups
		for (int remaining = data[ptr++] & 0xFF; remaining > 0; remaining -= count) {
			int id = data[ptr++] & 0xFF;
			count = data[ptr++] & 0xFF;
			for (int j = 0; j < count; j++) {
				Sprite s = sprites[id].copy();
				int x = (data[ptr++] & 0xFF) * cellW + (cellW >> 1);
				int y = (data[ptr++] & 0xFF) + 1;
				y *= cellH;
				y -= s.shape.offsetY(0) + s.shape.height(0);
				s.setFixedPos(x << 8, y << 8);
				byte flags = data[ptr++];
				s.face = 2;
				if ((flags & 0x3) == 3)
					s.turn(2);
				flags >>= 2;
				s.kind = (byte) flags;
				addSprite(s.groupId, s);
			}
		}
	}

	public short cols;
	public short rows;
	public byte cellW;
	public byte cellH;
	public int mapW;
	public int mapH;
	public HitShapes[] groups;
	public boolean[] animFlags;
	public ImageList animImages;
	public byte[][] animInfo;

	/**
	 * Bit i (1 to 3) keeps or creates groups[i], a copy of groups[0] transformed by i about the
	 * half-cell point in 8.8 fixed point; a clear bit drops that variant. getType values 1-3
	 * select these.
	 */
	private void updateLayers(int mask) {
		for (int i = 1; i < 4; i++) {
			if ((mask & 1 << i) != 0) {
				if (groups[i] == null) {
					groups[i] = groups[0].copy();
					groups[i].transform(i, cellW << 8 >> 1, cellH << 8 >> 1);
				}
			} else {
				groups[i] = null;
			}
		}
	}

	public byte overhangTop;
	public byte overhangBottom;
	public byte overhangLeft;
	public byte overhangRight;
	public TileMap[] layers = new TileMap[0];

	/**
	 * Grows layers by one and returns the new view bound to this map; runScript opcode 62 stores
	 * its index in the compare slot.
	 */
	public final TileMap addLayer() {
		TileMap[] newLayers = new TileMap[layers.length + 1];
		System.arraycopy(layers, 0, newLayers, 0, layers.length);
		layers = newLayers;
		layers[layers.length - 1] = new TileMap(this);
		return layers[layers.length - 1];
	}

	/**
	 * Resets the view, then closes the gap so later layers move down one index.
	 */
	private void removeLayer(int index) {
		layers[index].reset();
		TileMap[] newLayers = new TileMap[layers.length - 1];
		System.arraycopy(layers, 0, newLayers, 0, index);
		System.arraycopy(layers, index + 1, newLayers, index, newLayers.length - index);
		layers = newLayers;
	}

	public final void clearLayers() {
		for (int i = layers.length - 1; i >= 0; i--)
			layers[i].reset();
		layers = new TileMap[0];
	}

	/**
	 * Every layer's sprite list is rebuilt from all sprite groups, in group order, before it
	 * paints.
	 */
	public final void render(Graphics g) {
		for (int i = 0; i < layers.length; i++) {
			layers[i].clearSprites();
			for (int j = 0; j < spriteLayers.length; j++)
				for (int k = 0; k < spriteLayers[j].length; k++)
					layers[i].addSprite(spriteLayers[j][k]);
			layers[i].paintMap(g);
		}
	}

	private void clearTileSet() {
		imageSet = null;
		cellPalette = null;
	}

	private void resetMap() {
		cells = null;
		overhangTop = 0;
		overhangBottom = 0;
		overhangLeft = 0;
		overhangRight = 0;
		animFlags = null;
		cols = 0;
		rows = 0;
		cellW = 0;
		cellH = 0;
		mapW = 0;
		mapH = 0;
	}

	public final int getTile(int x, int y) {
		return (cells[x][y] & 0x7F) >>> 0;
	}

	/**
	 * Returns load-time flag bits 7 and 8 as a value 0-3.
	 */
	public final int getFlags(int x, int y) {
		return (cells[x][y] & 0x180) >>> 7;
	}

	private boolean hasTopFlag(int x, int y) {
		if ((cells[x][y] & 0x100) != 0)
			return true;
		else
			return false;
	}

	private boolean hasBottomFlag(int x, int y) {
		if ((cells[x][y] & 0x80) != 0)
			return true;
		else
			return false;
	}

	/**
	 * An animation origin keeps its animation index in bits 9-12, so its frame comes from that
	 * animation's field [6]; other cells keep their frame in those bits.
	 */
	public final int getFrame(int x, int y) {
		if ((cells[x][y] & 0x8000) == 0) {
			return (cells[x][y] & 0x1E00) >>> 9;
		}
		return animInfo[getAnimIndex(x, y)][6];
	}

	/**
	 * 7680 is 0x1E00, the bits 9-12 field.
	 */
	private void setTile(int v, int x, int y) {
		cells[x][y] = (short) GameUtils.replaceBits(cells[x][y], v, 7680, 9);
	}

	public final boolean isAnimated(int x, int y) {
		if ((cells[x][y] & 0x8000) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Bits 13-14 pick the collision shape variant in groups, 0 being the base set.
	 */
	public final int getType(int x, int y) {
		return (cells[x][y] & 0x6000) >>> 13;
	}

	private void setFlagA(boolean f, int x, int y) {
		cells[x][y] = (short) GameUtils.setFlag(cells[x][y], f, 16384);
	}

	private void setFlagB(boolean f, int x, int y) {
		cells[x][y] = (short) GameUtils.setFlag(cells[x][y], f, 8192);
	}

	private int getAnimIndex(int x, int y) {
		return (cells[x][y] & 0x1E00) >>> 9;
	}

	// a negative index removes the animation placed at (x, y)
	private void animate(int index, int x, int y, boolean a, boolean b) {
		int width;
		int height;
		// Placing sets bit 15 and the index on the origin cell, then over the covered block,
		// clipped to the map, writes a and b into bits 14 and 13 and the animation frame into
		// every other cell.
		if (index >= 0) {
			animFlags[animInfo[index][5]] = true;
			byte w = animInfo[index][2];
			byte h = animInfo[index][3];
			int right = Math.min(x + w, cols) - 1;
			int bottom = Math.min(y + h, rows) - 1;
			cells[x][y] = (short) GameUtils.setFlag(cells[x][y], true, 32768);
			cells[x][y] = (short) GameUtils.replaceBits(cells[x][y], index, 7680, 9);
			for (int yy = bottom; yy >= y; yy--) {
				for (int xx = right; xx >= x; xx--) {
					setFlagA(a, xx, yy);
					setFlagB(b, xx, yy);
					if (xx != x || yy != y)
						setTile(animInfo[index][6], xx, yy);
				}
			}
		} else {
			// Removal reads the index back from the origin, restores each covered cell's bits 14
			// and 13 from bits 8 and 7, and puts back its palette frame.
			index = getAnimIndex(x, y);
			byte w = animInfo[index][2];
			byte h = animInfo[index][3];
			int right = Math.min(x + w, cols) - 1;
			int bottom = Math.min(y + h, rows) - 1;
			cells[x][y] = (short) GameUtils.setFlag(cells[x][y], false, 32768);
			for (int yy = bottom; yy >= y; yy--) {
				for (int xx = right; xx >= x; xx--) {
					setFlagA(hasTopFlag(xx, yy), xx, yy);
					setFlagB(hasBottomFlag(xx, yy), xx, yy);
					applyTileAnim(xx, yy);
				}
			}
		}
		// Redraws the cells under the image, centered across its width in cells with its bottom on
		// the block bottom, raised by field [4]. E.g. x 2, width 2 cells of 16 and a 24-pixel
		// image give sx = 32 + 4 = 36, so columns 2 to 3.
		width = animImages.getWidth(index);
		height = animImages.getHeight(index);
		int sx = x * cellW + (animInfo[index][2] * cellW - width >> 1);
		int sy = (y + animInfo[index][3]) * cellH - height - animInfo[index][4];
		int left = Math.max(sx / cellW, 0);
		int top = Math.max(sy / cellH, 0);
		int right = Math.min((sx + width - 1) / cellW, cols - 1);
		int bottom = Math.min((sy + height - 1) / cellH, rows - 1);
		for (int i = layers.length - 1; i >= 0; i--)
			layers[i].redrawArea(left, top, right, bottom);
	}

	private void applyTileAnim(int x, int y) {
		setTile(cellPalette[getTile(x, y)], x, y);
	}

	private void clearAnim() {
		animImages = null;
		allocAnim(0);
	}

	private void allocAnim(int n) {
		animInfo = new byte[n][9];
	}

	public Sprite[] sprites;
	/**
	 * Ten sprite groups; moveSprite tests group 0 as solid, and scripts address one sprite by the
	 * handle (group << 8) | index.
	 */
	public Sprite[][] spriteLayers;

	/**
	 * Appends s after the last element of group i through Sprite.shiftArray.
	 */
	public final void addSprite(int i, Sprite s) {
		int n = spriteLayers[i].length;
		spriteLayers[i] = Sprite.shiftArray(spriteLayers[i], n, 1);
		spriteLayers[i][n] = s;
	}

	public final void removeSprite(int i, int j) {
		spriteLayers[i] = Sprite.shiftArray(spriteLayers[i], j, -1);
	}

	/**
	 * Searches from the end, so only the last occurrence of the sprite is removed.
	 */
	public final void removeSprite(int k, Sprite sprite) {
		for (int i = spriteLayers[k].length - 1; i >= 0; i--) {
			if (sprite == spriteLayers[k][i]) {
				removeSprite(k, i);
				break;
			}
		}
	}

	private void initSprites() {
		spriteLayers = new Sprite[10][0];
	}

	/**
	 * Converts a map pixel to layer k's screen position: its screen origin and offset added, its
	 * scroll subtracted.
	 */
	public final int getPixelX(int x, int k) {
		return layers[k].screenX - layers[k].scrollX + layers[k].offsetX + x;
	}

	public final int getPixelY(int y, int k) {
		return layers[k].screenY - layers[k].scrollY + layers[k].offsetY + y;
	}

	/**
	 * An index past the layer count yields an empty array.
	 */
	public final Sprite[] getSprites(int k) {
		if (k < layers.length)
			return layers[k].sprites;
		else
			return new Sprite[0];
	}

	// moves the sprite by its step, resolving tile and sprite collisions; returns the blocked-direction flags
	public final int moveSprite(Sprite c, int z, boolean f) {
		// Result bits: 2 blocked moving down, 128 moving up, 4 left, 8 right, 0x10 and 0x20 left
		// and right foot height adjusted, 0x100 touched group z. Positions are 8.8 fixed point; x
		// and y are their whole pixels.
		int v = 0;
		// While falling into a new pixel row, probes one pixel lower with hitbox 0 against solids
		// and hitbox 1 against flag 2; a hit lands the sprite, zeroing velY, and velX too when f.
		if (c.velY > 0 && FixedMath.fixedToInt(c.fixedY + c.velY) > c.y) {
			c.y++;
			if (checkTileCollision(c, 0, 3, true) || checkCollision(c, 0, spriteLayers[0], 0, true) || checkTileCollision(c, 1, 2, true) || checkCollision(c, 1, spriteLayers[0], 1, true)) {
				v = 2;
				if (f)
					c.velX = 0;
				c.velY = 0;
			}
			c.y--;
		}
		// A move that stays within the same whole pixel needs no collision work.
		if (FixedMath.fixedToInt(c.fixedX + c.velX) == c.x && FixedMath.fixedToInt(c.fixedY + c.velY) == c.y) {
			c.applyVelocity();
			return v;
		}
		int x = c.fixedX;
		int y = c.fixedY;
		int dx = c.velX;
		int dy = c.velY;
		int adx = Math.abs(dx);
		int ady = Math.abs(dy);
		// Splits the move into n substeps of about the larger of shape and cell size, then each
		// into m microsteps under one pixel. E.g. velX 10240 (40 px) with width and cellW 16 gives
		// n = 3, step 3413, m = 14, microstep 243.
		int n = Math.max(Math.max(adx / Math.max(c.shape.width(0), cellW), ady / Math.max(c.shape.height(0), cellH)) + 256 - 1 >> 8, 1);
		int stepDx = dx / n;
		int stepDy = dy / n;
		int m = Math.max(Math.abs(stepDx), Math.abs(stepDy));
		m = m + 256 - 1 >> 8;
		adx = stepDx / m;
		ady = stepDy / m;
		boolean hit = false;
		// Whether each foot hitbox touches ground before moving decides which slope passes below
		// apply.
		boolean left = checkTileCollision(c, 2, 3, true);
		boolean right = checkTileCollision(c, 3, 3, true);
		loop: for (int i = n - 1; i >= 0; i--) {
			int oldx, oldy;
			c.move(stepDx, stepDy);
			// flags -1 matches any shape bit. On overlap the substep restarts from its start and
			// advances one microstep at a time.
			if (checkTileCollision(c, 0, -1, false) || checkCollision(c, 0, spriteLayers[0], 0, false) || z != -1 && checkCollision(c, 0, spriteLayers[z], 0, false)) {
				c.setFixedPos(x, y);
				for (int j = 0; j < m; j++) {
					oldx = c.x;
					oldy = c.y;
					c.move(adx, ady);
					boolean mx = c.x != oldx;
					boolean my = c.y != oldy;
					// Only a whole-pixel change needs checking; an axis that moved clears its
					// earlier blocked bits.
					if (mx || my) {
						if (mx)
							v &= ~0xC;
						if (my)
							v &= ~0x82;
						boolean b2 = z != -1 && checkCollision(c, 0, spriteLayers[z], 0, true);
						if (b2)
							v |= 0x100;
						if (b2 || checkTileCollision(c, 0, 3, true) || checkCollision(c, 0, spriteLayers[0], 0, true) || c.y > oldy && (checkTileCollision(c, 1, 2, true) || checkCollision(c, 1, spriteLayers[0], 1, true))) {
							// x is undone first: if that clears the overlap, only x is blocked and
							// snapped back; otherwise x is restored, y undone and marked, and x
							// undone too if still overlapping.
							c.move(-adx, 0);
							if (mx && (z == -1 || !checkCollision(c, 0, spriteLayers[z], 0, true)) && !checkTileCollision(c, 0, 3, true) && !checkCollision(c, 0, spriteLayers[0], 0, true) && (c.y <= oldy || !checkTileCollision(c, 1, 2, true) && !checkCollision(c, 1, spriteLayers[0], 1, true))) {
								if (dx > 0)
									v |= 8;
								else
									v |= 4;
								c.fixedX = oldx << 8;
							} else {
								c.move(adx, -ady);
								c.fixedY = oldy << 8;
								if (dy > 0)
									v |= 2;
								else
									v |= 128;
								if (mx && (z != -1 && checkCollision(c, 0, spriteLayers[z], 0, true) || checkTileCollision(c, 0, 3, true) || checkCollision(c, 0, spriteLayers[0], 0, true))) {
									c.move(-adx, 0);
									if (dx > 0)
										v |= 8;
									else
										v |= 4;
									c.fixedX = oldx << 8;
								}
							}
							// hit is set only when f, ending all substeps; otherwise microsteps go
							// on along the free axis.
							hit = f;
						}
					}
					// A blocked axis loses its velocity, and microsteps stop once both axes are
					// blocked.
					if ((v & 0xC) != 0)
						c.velX = 0;
					else
						c.velX = dx;
					if ((v & 0x82) != 0)
						c.velY = 0;
					else
						c.velY = dy;
					if (c.velX == 0 && c.velY == 0)
						break;
					if (hit)
						break loop;
				}
			}
			if (hit)
				break;
			// ty is the whole-pixel y at the start of this substep; the four passes below keep
			// hitboxes 2 and 3 on the ground without passing ty.
			int ty = FixedMath.fixedToInt(y);
			climbLeft: do {
				// Foot was grounded but rose: lower it a pixel at a time until it touches both
				// flag 4 and flag 1 shapes, step back one, zero velY and push hitbox 0 out of
				// solids against dx by whole pixels. Reaching ty restores the old y.
				if (!left || c.y >= ty)
					break;
				if (checkTileCollision(c, 2, 3, true))
					break;
				int keep = c.fixedY;
				do {
					c.y++;
					if (c.y > ty) {
						c.setFixedPos(c.fixedX, keep);
						break climbLeft;
					}
				} while (!checkTileCollision(c, 2, 4, true) || !checkTileCollision(c, 2, 1, true));
				v |= 0x10;
				c.y--;
				c.fixedY = c.y << 8;
				c.velY = 0;
				while (checkTileCollision(c, 0, 3, true)) {
					c.move(dx > 0 ? -256 : 256, 0);
				}
			} while (false);
			dropLeft: do {
				// Foot was airborne but dropped into a flag 4 and 1 shape: raise it until it
				// clears flag 3 shapes, bounded by ty.
				if (left || c.y <= ty)
					break;
				if (!checkTileCollision(c, 2, 4, true) || !checkTileCollision(c, 2, 1, true))
					break;
				int keep = c.fixedY;
				do {
					c.y--;
					if (c.y < ty) {
						c.setFixedPos(c.fixedX, keep);
						break dropLeft;
					}
				} while (checkTileCollision(c, 2, 3, true));
				v |= 0x10;
				c.fixedY = c.y << 8;
				c.velY = 0;
				while (checkTileCollision(c, 0, 3, true)) {
					c.move(dx > 0 ? -256 : 256, 0);
				}
			} while (false);
			climbRight: do {
				// The same two passes for hitbox 3, using flag 2 and without the sideways push.
				if (!right || c.y >= ty)
					break;
				if (checkTileCollision(c, 3, 2, true))
					break;
				int keep = c.fixedY;
				do {
					c.y++;
					if (c.y > ty) {
						c.setFixedPos(c.fixedX, keep);
						break climbRight;
					}
				} while (!checkTileCollision(c, 3, 4, true) || !checkTileCollision(c, 3, 2, true));
				v |= 0x20;
				c.y--;
				c.fixedY = c.y << 8;
				c.velY = 0;
			} while (false);
			dropRight: do {
				if (right || c.y <= ty)
					break;
				if (!checkTileCollision(c, 3, 4, true) || !checkTileCollision(c, 3, 2, true))
					break;
				int keep = c.fixedY;
				do {
					c.y--;
					if (c.y < ty) {
						c.setFixedPos(c.fixedX, keep);
						break dropRight;
					}
				} while (checkTileCollision(c, 3, 2, true));
				v |= 0x20;
				c.fixedY = c.y << 8;
				c.velY = 0;
			} while (false);
			// The next substep starts where this one ended.
			x = c.fixedX;
			y = c.fixedY;
		}
		return v;
	}

	public static boolean checkPairCollision(Sprite s1, int hitbox1, Sprite s2, int hitbox2, boolean accurateCorner) {
		// Both sprites must be active and have the requested hitbox.
		if (s1.active && s2.active && hitbox1 < s1.shape.count && hitbox2 < s2.shape.count) {
			return Sprite.hitTest(s1, hitbox1, s2, hitbox2, accurateCorner);
		} else {
			return false;
		}
	}

	public final boolean checkCollision(Sprite s1, int hitbox1, Sprite[] s2, int hitbox2, boolean accurateCorner) {
		if (findCollider(s1, hitbox1, s2, hitbox2, accurateCorner) >= 0)
			return true;
		else
			return false;
	}

	/**
	 * Scans from the end, skipping s1 itself, returning the first colliding index or -1.
	 */
	public final int findCollider(Sprite s1, int hitbox1, Sprite[] s2, int hitbox2, boolean corner) {
		if (hitbox1 < s1.shape.count && s1.active) {
			for (int i = s2.length - 1; i >= 0; i--) {
				if (s1 == s2[i])
					continue;
				if (checkPairCollision(s1, hitbox1, s2[i], hitbox2, corner))
					return i;
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Tests the hitbox's box against each overlapped cell, clipped to the map, whose frame's
	 * groups[0] value shares a bit with flags, using that cell's getType variant placed at the
	 * cell's pixel origin. E.g. hitbox x 20 to 35 with cellW 16 covers columns 1 and 2. A disabled
	 * sprite or zero shape value never collides.
	 */
	public final boolean checkTileCollision(Sprite s1, int hitbox, int flags, boolean corner) {
		if (hitbox < s1.shape.count && s1.enabled && s1.shape.values[hitbox] != 0) {
			int x = s1.x + s1.shape.getMinX(hitbox);
			int y = s1.y + s1.shape.offsetY(hitbox);
			int x1 = x / cellW;
			int y1 = y / cellH;
			int x2 = (x + s1.shape.width(hitbox) - 1) / cellW;
			int y2 = (y + s1.shape.height(hitbox) - 1) / cellH;
			if (x1 < 0)
				x1 = 0;
			if (x2 >= cols)
				x2 = cols - 1;
			if (y1 < 0)
				y1 = 0;
			if (y2 >= rows)
				y2 = rows - 1;
			x = x1 * cellW;
			y = y1 * cellH;
			for (int j = y1; j <= y2; j++) {
				int mx = x;
				for (int i = x1; i <= x2; i++) {
					int frame = getFrame(i, j);
					if ((groups[0].values[frame] & flags) != 0) {
						if (Sprite.hitTestBox(s1, hitbox, groups[getType(i, j)], frame, mx, y, corner)) {
							return true;
						}
					}
					mx += cellW;
				}
				y += cellH;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Reads a variable, not a string.
	 */
	public final int getString2(int scope, int i) {
		return variables[scope][i];
	}

	public final String getString(int scope, int i) {
		return strings[scope][i];
	}

	public final void setVar(int scope, int i, int value) {
		variables[scope][i] = (short) value;
	}

	/**
	 * Rebuilds the state scope with twelve slots, [0] at -1 and [4] at -3, installs the caller's
	 * arrays as scope 1, then unloads, so runScript idles until loadScriptById.
	 */
	public final void loadScript(short[] v, String[] s) {
		variables[0] = null;
		variables[0] = new short[12];
		variables[0][4] = -3;
		variables[0][0] = -1;
		strings[0] = GameUtils.createStringArray(1);
		variables[1] = v;
		strings[1] = s;
		unloadScript();
	}

	public final void loadScriptById(int scriptId) {
		// Requesting the id already loaded changes nothing.
		if (script != null && script[script.length - 3] == scriptId)
			return;
		script = GameUtils.readResourceEntry("/scripts.pak", scriptId);
		variables[2] = new short[script[script.length - 2]];
		strings[2] = GameUtils.createStringArray(script[script.length - 1]);
		// Zeroing slots 6-11 clears the handle, program counter, counters and compare result, so
		// the new script starts at byte 0.
		for (int i = 6; i <= 11; i++)
			variables[0][i] = 0;
	}

	public final void unloadScript() {
		variables[0][2] = 0;
		variables[2] = null;
		strings[2] = null;
		script = null;
	}

	// operand: top two bits pick a variable scope (0-2) or an inline constant (3)
	private int readValue(short[] state) {
		// Reads one operand at the pc and advances past it. Scopes 0-2 index a variable by the low
		// six bits, so 0x45 reads variables[1][5]; scope 3 reads an inline byte, short or int by
		// bits 4-5, and size code 3 yields 0.
		short pc = state[7];
		int result = 0;
		int flags = (script[pc++] >> 6) & 0x3;
		switch (flags) {
		case 0:
		case 1:
		case 2:
			result = variables[flags][script[pc - 1] & 0x3F];
			break;
		case 3:
			switch ((script[pc - 1] >> 4) & 0x3) {
			case 0:
				result = script[pc++];
				state[7] = pc;
				return result;
			case 1:
				result = GameUtils.readShortAt(script, pc);
				pc += 2;
				state[7] = pc;
				return result;
			case 2:
				result = GameUtils.readIntAt(script, pc);
				pc += 4;
				state[7] = pc;
				return result;
			}
		}
		state[7] = pc;
		return result;
	}

	private String readString(short[] state) {
		// An inline string has a 14-bit length from the low six bits and the next byte, then that
		// many UTF-8 bytes; e.g. 0xC0 0x05 is followed by five bytes.
		int pc = state[7], flags = (script[pc++] >> 6) & 0x3;
		String result = "";
		switch (flags) {
		case 0:
		case 1:
		case 2:
			result = strings[flags][script[pc - 1] & 0x3F];
			break;
		case 3:
			byte[] bytes = new byte[((script[pc - 1] & 0x3F) << 8) | (script[pc] & 0xFF)];
			pc += 1;
			System.arraycopy(script, pc, bytes, 0, bytes.length);
			pc += bytes.length;
			result = GameUtils.decodeUtf8(bytes);
			break;
		}
		state[7] = (short) pc;
		return result;
	}

	/**
	 * Decodes a destination reference without reading its value.
	 */
	private void readOperand(short[] scope) {
		int pc = scope[7];
		scriptType = (script[pc] >> 6) & 0x3;
		scriptIndex = script[pc] & 0x3F;
		scope[7] = (short) (pc + 1);
	}

	private Sprite getSprite(int i) {
		return spriteLayers[(i >> 8) & 0xFF][i & 0xFF];
	}

	/**
	 * Replaces the state array with 12 + varSize slots, keeping the first twelve and setting [2]
	 * to vars, and strings[0] with 1 + strSize entries keeping entry 0. Callers must re-read
	 * variables[0] afterwards.
	 */
	private void resizeScript(int vars, int varSize, int strSize) {
		short[] arr = new short[12 + varSize];
		System.arraycopy(variables[0], 0, arr, 0, 12);
		arr[2] = (short) vars;
		variables[0] = arr;
		String[] arr2 = new String[1 + strSize];
		System.arraycopy(strings[0], 0, arr2, 0, 1);
		strings[0] = arr2;
	}

	// state[7] is the program counter, state[9] the wait counter and state[11] the compare result
	public final int runScript() {
		// Runs only while a script is loaded; a zero wait counter runs instructions until one
		// stops, a positive one counts down once per call, a negative one unloads the script.
		if (variables[2] != null) {
			short[] state = variables[0];
			if (state[9] == 0) {
				for (boolean stop = false; !stop;) {
					int opcode = script[state[7]];
					state[7]++;
					// Opcode ranges fix the operand shape: under 4 a destination, under 9
					// destination and value, under 19 destination and two values, under 28 none,
					// under 53 one value, under 68 two values, under 78 string forms. Unhandled
					// opcodes in a range still consume its operands.
					if (opcode < 4) {
						readOperand(state);
						short[] args = variables[scriptType];
						switch (opcode) {
						case 1:
							args[scriptIndex]--;
							break;
						case 2:
							args[scriptIndex] = (short) (-args[scriptIndex]);
							break;
						}
					} else if (opcode < 9) {
						readOperand(state);
						short[] args = variables[scriptType];
						int a0 = readValue(state);
						switch (opcode) {
						case 5:
							args[scriptIndex] = (short) a0;
							break;
						}
					} else if (opcode < 19) {
						readOperand(state);
						short[] args = variables[scriptType];
						int a0 = readValue(state);
						int a1 = readValue(state);
						switch (opcode) {
						case 14:
							args[scriptIndex] = (short) (a0 & a1);
							break;
						case 17:
							args[scriptIndex] = (short) GameUtils.setFlag(args[scriptIndex], a0 != 0, a1);
							break;
						}
					} else if (opcode < 28) {
						switch (opcode) {
						case 21:
							// A negative wait makes the next call unload the script.
							state[9] = -1;
							stop = true;
							break;
						case 23:
							// Opcodes 23 to 27 act on the sprite handle or layer index in
							// state[6].
							removeSprite(state[6] >> 8 & 0xFF, state[6] & 0xFF);
							break;
						case 24:
							removeLayer(state[6]);
							break;
						case 25:
							resizeScript(0, 0, 0);
							state = variables[0];
							break;
						case 26:
							getSprite(state[6]).step();
							break;
						case 27:
							layers[state[6]].clearMarkers();
							break;
						}
					} else if (opcode < 53) {
						int a0 = readValue(state);
						switch (opcode) {
						case 29:
							state[7] = (short) a0;
							break;
						// Conditional jumps test the compare result left by opcode 55, a0 - a1: 30
						// on equal, 31 not equal, 33 less or equal, 35 greater or equal. E.g.
						// comparing 3 with 5 stores -2, so 33 jumps.
						case 30:
							if (state[11] == 0)
								state[7] = (short) a0;
							break;
						case 31:
							if (state[11] != 0)
								state[7] = (short) a0;
							break;
						case 33:
							if (state[11] <= 0)
								state[7] = (short) a0;
							break;
						case 35:
							if (state[11] >= 0)
								state[7] = (short) a0;
							break;
						case 36:
							// 36 waits a0 calls, 37 jumps and yields, 39 switches script and
							// yields.
							state[9] = (short) a0;
							stop = true;
							break;
						case 37:
							state[7] = (short) a0;
							stop = true;
							break;
						case 39:
							loadScriptById(a0);
							stop = true;
							break;
						case 40:
							// Loads the level and places its sprites, records it in [0] and sets
							// [5] to -1.
							applyEvents(loadLevel(a0));
							variables[0][0] = (short) a0;
							variables[0][5] = -1;
							break;
						case 42:
							variables[0][4] = (short) a0;
							break;
						case 43:
							variables[0][5] = (short) a0;
							break;
						case 44:
							getSprite(state[6]).turn(a0);
							break;
						case 45:
							getSprite(state[6]).category = (byte) a0;
							break;
						case 46:
							getSprite(state[6]).kind = (byte) a0;
							break;
						case 47:
							Sprite sprite = getSprite(state[6]);
							// Column in the high byte, row in the low byte; placement matches
							// applyEvents.
							int x = (a0 >>> 8) * cellW + (cellW >> 1);
							int y = (a0 & 0xFF) + 1;
							y *= cellH;
							y -= sprite.shape.offsetY(0) + sprite.shape.height(0);
							sprite.setFixedPos(x << 8, y << 8);
							break;
						case 48:
							getSprite(state[6]).setAnimFrame(a0 >>> 8, a0 & 0xFF);
							break;
						case 49:
							SoundPlayer.play(a0);
							break;
						case 50:
							layers[state[6]].addMarker(a0 >>> 8, a0 & 0xFF);
							break;
						case 51:
							layers[state[6]].removeMarker(a0);
							break;
						case 52:
							removeSprite(a0 >>> 8, a0 & 0xFF);
							break;
						}
					} else if (opcode < 68) {
						int a0 = readValue(state);
						int a1 = readValue(state);
						switch (opcode) {
						case 55:
							state[11] = (short) (a0 - a1);
							break;
						case 58:
							// Copies prototype a0 into group a1 and leaves its handle in the
							// compare slot, e.g. the fourth sprite of group 2 gives 0x203.
							addSprite(a1, sprites[a0].copy());
							state[11] = (short) ((a1 << 8) | (spriteLayers[a1].length - 1));
							break;
						case 61:
							// Stores 0 when hitbox 0 of the current sprite meets the rectangle in
							// cells (signed x and y bytes in a0, width and height bytes in a1), -1
							// otherwise, so opcode 30 branches on contact.
							state[11] = (short) (Sprite.hitTestRect(getSprite(state[6]), 0, (byte) (a0 >> 8) * cellW, (byte) a0 * cellH, (a1 >> 8 & 0xFF) * cellW, (a1 & 0xFF) * cellH) ? 0 : -1);
							break;
						case 62:
							TileMap layer = addLayer();
							// Non-positive sizes count back from the screen size, e.g. -20 gives
							// screenWidth - 20.
							layer.setViewSize(a0 <= 0 ? GameUtils.screenWidth + a0 : a0, a1 <= 0 ? GameUtils.screenHeight + a1 : a1);
							layer.setScreenPos(GameUtils.cameraX, GameUtils.cameraY);
							state[11] = (short) (layers.length - 1);
							break;
						case 66:
							layers[state[6]].centerOnPos(spriteLayers[a0][a1].x, spriteLayers[a0][a1].y - 16);
							break;
						case 67:
							// Whole pixels shifted to 8.8 fixed point.
							getSprite(state[6]).move(a0 << 8, a1 << 8);
							break;
						}
					} else if (opcode < 78) {
						switch (opcode) {
						case 69:
							readOperand(state);
							strings[scriptType][scriptIndex] = readString(state);
							break;
						case 71:
							readOperand(state);
							strings[scriptType][scriptIndex] += readString(state);
							break;
						case 74:
							// Two-string form: state[2] becomes 1 and strings[0][1] and [2] are
							// filled.
							resizeScript(1, 0, 2);
							state = variables[0];
							strings[0][1] = readString(state);
							strings[0][2] = readString(state);
							break;
						case 75:
							// Option list: count n in state[12], then per option two values at 13
							// + 2i and 14 + 2i and a string at 1 + i; e.g. n = 2 makes a 17-slot
							// state.
							short optionCount = (short) readValue(state);
							resizeScript(2, optionCount * 2 + 1, optionCount);
							state = variables[0];
							state[12] = optionCount;
							for (int i = 0; i < optionCount; i++) {
								state[13 + i * 2] = (short) readValue(state);
								state[14 + i * 2] = (short) readValue(state);
								strings[0][1 + i] = readString(state);
							}
							break;
						case 77:
							readOperand(state);
							strings[scriptType][scriptIndex] = getString(readValue(state), readValue(state));
							break;
						}
					}
					// Counts executed instructions.
					state[8]++;
				}
				return 0;
			}
			if (state[9] < 0)
				unloadScript();
			else
				state[9]--;
		}
		return 0;
	}

	public TileMap2(boolean loadData) {
		// With false nothing is loaded and all tables stay null.
		if (!loadData)
			return;
		// /gameconfig holds a count and 9-byte shape records for groups[0], then the config.pak
		// base indices, then the image count per pack. tileStarts are prefix sums: counts 10, 4
		// and 7 give 0, 10, 14 and 21 image slots.
		byte[] bytes = GameUtils.readResourceBytes("/gameconfig");
		int count = bytes[0] & 0xFF;
		groups = new HitShapes[4];
		groups[0] = new HitShapes();
		int src = 1;
		for (int i = 0; i < count; i++) {
			groups[0].add(bytes[src], GameUtils.readIntAt(bytes, src + 1), new byte[] { bytes[src + 5], bytes[src + 6], bytes[src + 7], bytes[src + 8] });
			src += 9;
		}
		count = bytes[src++] & 0xFF;
		groupOffsets = new short[count];
		for (int i = 0; i < count; i++)
			groupOffsets[i] = (short) (bytes[src++] & 0xFF);
		count = bytes[src++] & 0xFF;
		tileStarts = new short[count];
		int sum = 0;
		for (int i = 0; i < count; i++) {
			tileStarts[i] = (short) sum;
			sum += bytes[src++] & 0xFF;
		}
		GameUtils.releaseResources();
		tileImages = new Image[sum];
		initSprites();
	}

	public TileMap2() {
		this(true);
	}
}
