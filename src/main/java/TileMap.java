/*
 * Draws a scrolling window onto a tile map through an off-screen buffer that holds whole tiles and
 * wraps around in both directions, so scrolling redraws only the tiles that come into view.
 * setViewSize sizes the buffer and the scroll limits. scrollTo moves the wrap point and redraws
 * the strips that crossed a tile edge. paintMap copies the buffer to the screen in four pieces,
 * then draws the sprites gathered by addSprite, drawing flagged layer-2 animated tiles again over
 * each one. Until setViewSize runs, the scroll limits are zero, so scrollTo stays at the origin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	private TileMap2 map;
	public boolean tilesVisible = true;
	public short screenX, screenY;
	public Image buffer;
	private Graphics bufferGraphics;
	private short bufferWidth, bufferHeight;
	private byte tilesAcross, tilesDown;
	public short viewWidth, viewHeight;
	public short drawWidth, drawHeight;
	/**
	 * Map pixel at the view's left and top edge, clamped by scrollTo to 0..maxScrollX and
	 * 0..maxScrollY.
	 */
	public short scrollX, scrollY;
	/**
	 * Margin that centres the map when it is smaller than the view; zero otherwise.
	 */
	public short offsetX, offsetY;
	private short tileX, tileY;
	private short maxScrollX, maxScrollY;
	/**
	 * Where scrollX and scrollY fall inside the wrapping buffer, in pixels here and in tiles in
	 * tileOff; tileX and tileY are the matching map tile.
	 */
	private short pixelOffY, pixelOffX;
	private byte tileOffY, tileOffX;
	/**
	 * Holds only sprites inside the drawn area, sorted by drawOrder.
	 */
	public Sprite[] sprites;
	/**
	 * Each marker packs a sprite layer in the high byte and an index within that layer in the low
	 * byte.
	 */
	public short[] markers = new short[0];
	
	public final void clearSprites() {
		sprites = new Sprite[0];
	}
	
	/**
	 * A sprite whose box lies wholly outside the drawn area is left out, with inView false.
	 * Otherwise it goes before the first sprite with a greater drawOrder, so equal orders keep the
	 * order they were added in: orders 1 and 3 plus a new 2 give 1, 2, 3.
	 */
	public final void addSprite(Sprite sprite) {
		sprite.inView = false;
		
		if(sprite.x + sprite.minX >= scrollX + drawWidth || sprite.x + sprite.minX + sprite.getWidth() <= scrollX
		|| sprite.y + sprite.minY >= scrollY + drawHeight || sprite.y + sprite.minY + sprite.getHeight() <= scrollY)
			return;
		
		int next = sprites.length;
		
		for(int i = 0; i < sprites.length; i++)
			if(sprite.drawOrder < sprites[i].drawOrder) {
				next = i;
				break;
			}
		
		sprites = Sprite.shiftArray(sprites, next, 1);
		sprites[next] = sprite;
		
		sprite.inView = true;
	}

	public TileMap(TileMap2 m) {
		map = m;
		reset();
	}

	private void releaseBuffer() {
		bufferGraphics = null;
		buffer = null;
	}

	private void createBuffer(int w, int h) {
		buffer = GameUtils.createImage(w, h);
		bufferGraphics = buffer.getGraphics();
		bufferWidth = (short)w;
		bufferHeight = (short)h;
	}

	public final void reset() {
		releaseBuffer();
		clearSprites();
		
		tilesAcross = 0;
		tilesDown = 0;
		viewWidth = 0;
		viewHeight = 0;
		drawWidth = 0;
		drawHeight = 0;
		scrollX = 0;
		scrollY = 0;
		tileX = 0;
		tileY = 0;
		maxScrollX = 0;
		offsetX = 0;
		maxScrollY = 0;
		offsetY = 0;
		pixelOffX = 0;
		pixelOffY = 0;
		tileOffX = 0;
		tileOffY = 0;
	}

	public final void setScreenPos(int x, int y) {
		screenX = (short)x;
		screenY = (short)y;
	}

	public final void setViewSize(int w, int h) {
		releaseBuffer();
		clearSprites();

		viewWidth = (short)w;
		viewHeight = (short)h;

		// The buffer gets one tile more than the view needs, so a view lying between tile edges is
		// still covered; if the view nearly spans the map, it gets the whole map. A view of 176
		// with 16-pixel cells gives (176 + 15) / 16 + 1 = 12 tiles and a 192-pixel buffer.
		tilesAcross = (byte)(w >= map.mapW - map.cellW ? map.cols : (w + map.cellW + -1) / map.cellW + 1);
		tilesDown = (byte)(h >= map.mapH - map.cellH ? map.rows : (h + map.cellH + -1) / map.cellH + 1);

		createBuffer(tilesAcross * map.cellW, tilesDown * map.cellH);

		drawWidth = (short)Math.min(viewWidth, map.mapW);
		drawHeight = (short)Math.min(viewHeight, map.mapH);

		// A map narrower than the view cannot scroll and is centred instead: a map of 160 in a
		// view of 176 gives maxScrollX -16, so offsetX is 8 and maxScrollX is 0.
		maxScrollX = (short)(map.mapW - w);
		
		if(maxScrollX < 0) {
			offsetX = (short)(-maxScrollX >> 1);
			maxScrollX = 0;
		}
		else
			offsetX = 0;

		maxScrollY = (short)(map.mapH - h);
		
		if(maxScrollY < 0) {
			offsetY = (short)(-maxScrollY >> 1);
			maxScrollY = 0;
		}
		else
			offsetY = 0;

		redrawAll();
	}

	public final void scrollTo(int px, int py) {
		int newPixelX, newPixelY;

		if(px < 0)
			newPixelX = 0;
		else if(px > maxScrollX)
			newPixelX = maxScrollX;
		else
			newPixelX = px;

		if(py < 0)
			newPixelY = 0;
		else if(py > maxScrollY)
			newPixelY = maxScrollY;
		else
			newPixelY = py;

		if(newPixelX == scrollX && newPixelY == scrollY)
			return;

		int dx = newPixelX - scrollX;
		int dy = newPixelY - scrollY;
		scrollX = (short)newPixelX;
		scrollY = (short)newPixelY;
		tileX = (short)(scrollX / map.cellW);
		tileY = (short)(scrollY / map.cellH);
		byte oldStartX = tileOffX;
		byte oldStartY = tileOffY;
		pixelOffX += dx;

		// pixelOffX may step outside the buffer for a moment, and the division is a floor for
		// negative values too: with 16-pixel cells, -1 and -16 give tile -1, while -17 gives -2.
		if(pixelOffX >= 0)
			tileOffX = (byte)(pixelOffX / map.cellW);
		else
			tileOffX = (byte)((pixelOffX + 1) / map.cellW - 1);

		pixelOffY += dy;

		if(pixelOffY >= 0)
			tileOffY = (byte)(pixelOffY / map.cellH);
		else
			tileOffY = (byte)((pixelOffY + 1) / map.cellH - 1);

		// Number of tile edges crossed since the last call; zero on both axes means the buffer
		// already holds every visible tile.
		int columnsToDraw = tileOffX - oldStartX;
		int rowsToDraw = tileOffY - oldStartY;

		if(columnsToDraw == 0 && rowsToDraw == 0)
			return;

		// A jump of a whole buffer or more leaves no tiles to reuse, so everything is drawn again.
		if(Math.abs(columnsToDraw) >= tilesAcross || Math.abs(rowsToDraw) >= tilesDown) {
			redrawAll();
			return;
		}

		// Ranges are in buffer tile columns and rows, and a start of -1 means none. The left
		// ranges are columns newly in view, drawn over their full height. The right ranges are the
		// other columns, where only the newly exposed top rows are drawn. Two of each are needed
		// because a range can wrap past the buffer's end.
		byte left1StartX = -1;
		int left1EndX = -1;
		byte left2StartX = -1;
		int left2EndX = -1;
		byte right2StartX = -1;
		int right2EndX = -1;
		byte right1StartX;
		int right1EndX;
		byte top1StartY = -1;
		int top1EndY = -1;
		byte top2StartY = -1;
		int top2EndY = -1;

		if(columnsToDraw > 0) {
			left1StartX = oldStartX;
			
			// Moving past the last buffer column wraps the offset back by one buffer width. With
			// 12 columns, an old start of 11 and a new start of 12, the start becomes 0: column 11
			// is new and columns 0 to 10 stay.
			if(tileOffX >= tilesAcross) {
				pixelOffX -= bufferWidth;
				tileOffX -= tilesAcross;
				left1EndX = tilesAcross - 1;
				left2StartX = 0;
				left2EndX = tileOffX - 1;
				right1StartX = tileOffX;
				right1EndX = oldStartX - 1;
			}
			else {
				left1EndX = tileOffX - 1;
				right1StartX = 0;
				right1EndX = oldStartX - 1;
				right2StartX = tileOffX;
				right2EndX = tilesAcross - 1;
			}
		}
		else if(columnsToDraw < 0) {
			left2EndX = oldStartX - 1;
			
			// Scrolling left past buffer column 0 wraps the offset forward by one buffer width,
			// mirroring the case above.
			if(tileOffX < 0) {
				pixelOffX += bufferWidth;
				tileOffX += tilesAcross;
				left2StartX = 0;
				left1EndX = tilesAcross - 1;
				left1StartX = tileOffX;
				right1StartX = oldStartX;
				right1EndX = tileOffX - 1;
			}
			else {
				left2StartX = tileOffX;
				right1StartX = 0;
				right1EndX = tileOffX - 1;
				right2StartX = oldStartX;
				right2EndX = tilesAcross - 1;
			}
		}
		else {
			// With no column change every column keeps its tiles, split at tileOffX so each range
			// stays on one side of the wrap point.
			right1StartX = 0;
			right1EndX = tileOffX - 1;
			right2StartX = tileOffX;
			right2EndX = tilesAcross - 1;
		}

		if(rowsToDraw > 0) {
			top1StartY = oldStartY;
			
			if(tileOffY >= tilesDown) {
				pixelOffY -= bufferHeight;
				tileOffY -= tilesDown;
				top1EndY = tilesDown - 1;
				top2StartY = 0;
				top2EndY = tileOffY - 1;
			}
			else
				top1EndY = tileOffY - 1;
		}
		else if(rowsToDraw < 0) {
			top2EndY = oldStartY - 1;
			
			if(tileOffY < 0) {
				pixelOffY += bufferHeight;
				tileOffY += tilesDown;
				top2StartY = 0;
				top1EndY = tilesDown - 1;
				top1StartY = tileOffY;
			}
			else
				top2StartY = tileOffY;
		}

		// drawRegion picks its buffer-to-map mapping from a range's start alone, so each new
		// column strip is split at tileOffY to keep both halves on one side of the wrap.
		if(left1StartX >= 0) {
			drawRegion(left1StartX, 0, left1EndX, tileOffY - 1);
			drawRegion(left1StartX, tileOffY, left1EndX, tilesDown - 1);
		}

		if(left2StartX >= 0) {
			drawRegion(left2StartX, 0, left2EndX, tileOffY - 1);
			drawRegion(left2StartX, tileOffY, left2EndX, tilesDown - 1);
		}

		if(top1StartY >= 0) {
			if(right1StartX >= 0)
				drawRegion(right1StartX, top1StartY, right1EndX, top1EndY);
			if(right2StartX >= 0)
				drawRegion(right2StartX, top1StartY, right2EndX, top1EndY);
		}

		if(top2StartY >= 0) {
			if(right1StartX >= 0)
				drawRegion(right1StartX, top2StartY, right1EndX, top2EndY);
			if(right2StartX >= 0)
				drawRegion(right2StartX, top2StartY, right2EndX, top2EndY);
		}
	}

	public final void centerOnPos(int mapX, int mapY) {
		scrollTo(mapX - (viewWidth >> 1) + offsetX, mapY - (viewHeight >> 1) + offsetY);
	}

	/**
	 * Moves a step toward centring on the point, with the target kept inside the map. It covers a
	 * quarter of the remaining distance across and a third down, with at least one pixel: 40
	 * pixels away moves 10, and 3 away moves 1.
	 */
	public final void easeTo(int mapX, int mapY) {
		int xr, yr;
		xr = mapX - (viewWidth >> 1);
		yr = mapY - (viewHeight >> 1);

		int targetX;

		if(xr < 0)
			targetX = 0;
		else if(xr + viewWidth > map.mapW)
			targetX = map.mapW - viewWidth;
		else
			targetX = xr;
			
		int targetY;

		if(yr < 0)
			targetY = 0;
		else if(yr + viewHeight > map.mapH)
			targetY = map.mapH - viewHeight;
		else
			targetY = yr;

		int newX = scrollX;
		int newY = scrollY;

		if(targetX != scrollX)
			if(Math.abs(targetX - scrollX) < 4)
				newX = (scrollX < targetX) ? scrollX + 1 : scrollX + -1;
			else
				newX += (targetX - scrollX) / 4;

		if(targetY != scrollY)
			if(Math.abs(targetY - scrollY) < 3)
				newY = (scrollY < targetY) ? scrollY + 1 : scrollY + -1;
			else
				newY += (targetY - scrollY) / 3;

		scrollTo(newX, newY);
	}

	public final void addMarker(int layer, int index) {
		markers = GameUtils.resizeShortArray(markers, markers.length, 1);
		// Layer 1 with index 5 packs to 261; centerOnMarkers unpacks it with >>> 8 and & 0xff.
		markers[markers.length - 1] = (short)(layer << 8 | index);
	}

	public final void removeMarker(int imarker) {
		markers = GameUtils.resizeShortArray(markers, imarker, -1);
	}

	public final void clearMarkers() {
		markers = null;
		markers = new short[0];
	}

	/**
	 * Averages the positions of the marked sprites by integer division, so sprites at x 10 and 31
	 * give 20, then eases toward that point.
	 */
	public final void centerOnMarkers() {
		int centerX = 0, centerY = 0, count = 0;
		
		for(int i = markers.length - 1; i >= 0; i--) {
			int layer = markers[i] >>> 8;
			int index;
			
			// A marker whose index is past its layer's end, or whose slot is null, is skipped and
			// not counted.
			if((index = markers[i] & 0xff) < map.spriteLayers[layer].length && map.spriteLayers[layer][index] != null) {
				centerX += map.spriteLayers[layer][index].x;
				centerY += map.spriteLayers[layer][index].y;
				count++;
			}
		}
		
		// With no marked sprite there is nothing to centre on, so the view stays.
		if(count == 0)
			return;
		centerX /= count;
		centerY /= count;
		easeTo(centerX, centerY);
	}

	// The buffer wraps around at the tile offset, so it is redrawn as four quadrants.
	private void redrawAll() {
		// The wrap point follows from the scroll alone: scrollX 200 in a 192-pixel buffer with
		// 16-pixel cells gives pixelOffX 8 and tileOffX 0.
		pixelOffX = (short)(scrollX % bufferWidth);
		pixelOffY = (short)(scrollY % bufferHeight);
		tileOffX = (byte)(pixelOffX / map.cellW);
		tileOffY = (byte)(pixelOffY / map.cellH);
		drawRegion(0, 0, tileOffX - 1, tileOffY - 1);
		drawRegion(tileOffX, 0, tilesAcross - 1, tileOffY - 1);
		drawRegion(0, tileOffY, tileOffX - 1, tilesDown - 1);
		drawRegion(tileOffX, tileOffY, tilesAcross - 1, tilesDown - 1);
	}

	/**
	 * Fills an inclusive rectangle of buffer tiles from the map tiles they now show. Buffer
	 * columns at or after tileOffX hold map columns from tileX on, and those before it hold
	 * columns one buffer width further on. With tileX 20, tileOffX 4 and 12 columns, buffer column
	 * 4 shows map column 20 and buffer column 0 shows map column 28. The last row and column are
	 * cut at the map's edge.
	 */
	private void drawRegion(int startX, int startY, int endX, int endY) {
		if(startX > endX || startY > endY)
			return;
		
		int mapY = startY * map.cellH;
		int minRow, maxRow;
		
		if(startY >= tileOffY) {
			minRow = startY + tileY - tileOffY;
			maxRow = endY + (tileY - tileOffY);
		}
		else {
			minRow = startY + tileY - tileOffY + tilesDown;
			maxRow = endY + (tileY - tileOffY + tilesDown);
		}
		
		if(maxRow >= map.rows)
			maxRow = map.rows - 1;
		
		int mapX = startX * map.cellW;
		int minColumn, maxColumn;
		
		if(startX >= tileOffX) {
			minColumn = startX + tileX - tileOffX;
			maxColumn = endX + (tileX - tileOffX);
		}
		else {
			minColumn = startX + tileX - tileOffX + tilesAcross;
			maxColumn = endX + (tileX - tileOffX + tilesAcross);
		}
		
		if(maxColumn >= map.cols)
			maxColumn = map.cols - 1;
		
		int yd = mapY;
		
		for(int i = minRow; i <= maxRow; i++) {
			int xd = mapX;
			
			for(int j = minColumn; j <= maxColumn; j++) {
				map.imageSet.drawTransformed(bufferGraphics, map.getTile(j, i), xd, yd, map.getFlags(j, i));
				xd += map.cellW;
			}
			
			yd += map.cellH;
		}
		
		// Animated tiles are drawn after the plain ones, clipped to the region. The scan is
		// widened by the overhang rows and columns, since an image anchored in a nearby cell can
		// reach into the region.
		if(map.animFlags != null) {
			int x1 = minColumn;
			int y1 = minRow;
			int x2 = maxColumn;
			int y2 = maxRow;
			bufferGraphics.setClip(mapX, mapY, (x2 - x1 + 1) * map.cellW, (y2 - y1 + 1) * map.cellH);
			int startRow = minRow - map.overhangTop;
			int rowY = mapY - map.overhangTop * map.cellH;
			
			// An overhang above row 0 starts at row 0 instead, with the pixel row moved down to
			// match.
			if(startRow < 0) {
				rowY += -startRow * map.cellH;
				startRow = 0;
			}
			
			int endRow;
			
			if((endRow = maxRow + map.overhangBottom) >= map.rows)
				endRow = map.rows - 1;
			
			int startColumn = minColumn - map.overhangLeft;
			int columnX = mapX - map.overhangLeft * map.cellW;
			
			if(startColumn < 0) {
				columnX += -startColumn * map.cellW;
				startColumn = 0;
			}
			
			int endColumn;
			
			if((endColumn = maxColumn + map.overhangRight) >= map.cols)
				endColumn = map.cols - 1;
			
			// Layers go from 0 to 2, so a later layer covers an earlier one.
			for(int layer = 0; layer < 3; layer++) {
				if(!map.animFlags[layer])
					continue;
				
				int rowY0 = rowY;
				
				for(int row = startRow; row <= endRow; row++) {
					int columnX0 = columnX;
					
					for(int column = startColumn; column <= endColumn; column++) {
						// Bit 15 of a cell marks an animated tile, and bits 9 to 12 pick its
						// animInfo row. In that row, b[5] is the layer, and b[2], b[3], b[7] and
						// b[8] bound the test that keeps only images overlapping tiles x1..x2 and
						// y1..y2.
						if((map.cells[column][row] & 128 << 8) != 0) {
							int flags = (map.cells[column][row] & 15 << 9) >>> 9;
							byte[] b = map.animInfo[flags];
							
							if(layer == b[5] && column - b[8] <= x2 && column + b[2] + b[8] > x1 && row - b[7] <= y2 && row + b[3] > y1)
								map.animImages.drawAligned(bufferGraphics, flags, columnX0, rowY0, map.cellW * b[2], map.cellH * b[3] - b[4], map.getType(column, row), 33);
						}
						
						columnX0 += map.cellW;
					}
					
					rowY0 += map.cellH;
				}
			}
			
			bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
		}
	}

	/**
	 * Takes an inclusive range of map tiles, keeps the part the buffer holds and redraws it.
	 * Positions are found by adding tileOffX and wrapping, and a wrapped range is split in two, or
	 * in four if both axes wrap. With 12 columns and tileOffX 10, map columns tileX + 1 to tileX +
	 * 3 become buffer column 11 and buffer columns 0 to 1.
	 */
	public final void redrawArea(int x1, int y1, int x2, int y2) {
		int startX = x1 - tileX;
		int startY = y1 - tileY;
		int endX = x2 - tileX;
		int endY = y2 - tileY;

		if(startX < 0)
			startX = 0;

		if(endX >= tilesAcross)
			endX = tilesAcross - 1;

		if(startY < 0)
			startY = 0;

		if(endY >= tilesDown)
			endY = tilesDown - 1;

		if(startX > endX || startY > endY)
			return;

		int bufferX = startX + tileOffX;
		int bufferEndX;

		if((bufferEndX = endX + tileOffX) >= tilesAcross) {
			bufferEndX -= tilesAcross;
			
			// If both ends wrapped, the range is contiguous again and needs no split.
			if(bufferX >= tilesAcross)
				bufferX -= tilesAcross;
		}

		int bufferY = startY + tileOffY;
		int bufferEndY;
		
		if((bufferEndY = endY + tileOffY) >= tilesDown) {
			bufferEndY -= tilesDown;
			
			if(bufferY >= tilesDown)
				bufferY -= tilesDown;
		}

		if(bufferX > bufferEndX) {
			if(bufferY > bufferEndY) {
				drawRegion(0, 0, bufferEndX, bufferEndY);
				drawRegion(bufferX, 0, tilesAcross - 1, bufferEndY);
				drawRegion(0, bufferY, bufferEndX, tilesDown - 1);
				drawRegion(bufferX, bufferY, tilesAcross - 1, tilesDown - 1);
				return;
			}
			drawRegion(0, bufferY, bufferEndX, bufferEndY);
			drawRegion(bufferX, bufferY, tilesAcross - 1, bufferEndY);
			return;
		}

		if(bufferY > bufferEndY) {
			drawRegion(bufferX, 0, bufferEndX, bufferEndY);
			drawRegion(bufferX, bufferY, bufferEndX, tilesDown - 1);
			return;
		}

		drawRegion(bufferX, bufferY, bufferEndX, bufferEndY);
	}

	/**
	 * Clips to the map's area on screen, shifted by the centring offset. Then it draws the buffer,
	 * the sprites with their layer-2 overlays, and the black margins, in that order.
	 */
	public final void paintMap(Graphics g) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		int sx = screenX + offsetX;
		int sy = screenY + offsetY;
		g.clipRect(sx, sy, drawWidth, drawHeight);

		if(tilesVisible) {
			// The four blits undo the wrap. With a 192-pixel buffer and pixelOffX 40, buffer x 40
			// to 191 goes at the left and 0 to 39 follows 152 pixels to the right; rows split the
			// same way.
			GameUtils.drawImageRegion(g, buffer, pixelOffX, pixelOffY, bufferWidth - pixelOffX, bufferHeight - pixelOffY, sx, sy);
			GameUtils.drawImageRegion(g, buffer, pixelOffX, 0, bufferWidth - pixelOffX, pixelOffY, sx, sy + bufferHeight - pixelOffY);
			GameUtils.drawImageRegion(g, buffer, 0, 0, pixelOffX, pixelOffY, sx + bufferWidth - pixelOffX, sy + bufferHeight - pixelOffY);
			GameUtils.drawImageRegion(g, buffer, 0, pixelOffY, pixelOffX, bufferHeight - pixelOffY, sx + bufferWidth - pixelOffX, sy);
		}

		int x = sx - scrollX;
		int y = sy - scrollY;
		boolean drawOverlay = false;

		if(map.animFlags != null)
			drawOverlay = map.animFlags[2];

		for(int i = 0; i < sprites.length; i++) {
			sprites[i].draw(g, x, y);
			
			if(drawOverlay) {
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				// Layer-2 animated tiles are drawn again, clipped to each sprite's box, so they
				// appear in front of it. A sprite starting at x 30, 20 pixels wide, with 16-pixel
				// cells spans columns 1 to 3.
				g.clipRect(sprites[i].x + sprites[i].minX + x, sprites[i].y + sprites[i].minY + y,
				           sprites[i].getWidth(), sprites[i].getHeight());
				drawOverlay(g, x, y, (sprites[i].x + sprites[i].minX) / map.cellW, (sprites[i].y + sprites[i].minY) / map.cellH,
				            (sprites[i].x + sprites[i].minX + sprites[i].getWidth() - 1) / map.cellW,
				            (sprites[i].y + sprites[i].minY + sprites[i].getHeight() - 1) / map.cellH);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}

		// The caller's clip is restored first, because the margins lie outside the map's clip.
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		
		if(drawWidth < viewWidth) {
			g.setColor(0);
			g.fillRect(screenX, screenY + offsetY, offsetX, viewHeight - offsetY);
			g.fillRect(screenX + offsetX + drawWidth, screenY, viewWidth - offsetX - drawWidth, offsetY + drawHeight);
		}
		
		if(drawHeight < viewHeight) {
			g.setColor(0);
			g.fillRect(screenX, screenY, offsetX + drawWidth, offsetY);
			g.fillRect(screenX + offsetX, screenY + offsetY + drawHeight, viewWidth - offsetX, viewHeight - offsetY - drawHeight);
		}
	}

	/**
	 * Draws only layer-2 animated tiles, straight to the screen at origin x, y rather than into
	 * the buffer, over the given tiles widened by the overhangs and cut at the map's edge.
	 */
	private void drawOverlay(Graphics g, int x, int y, int startColumn, int startRow, int endColumn, int endRow) {
		if(!tilesVisible)
			return;
		
		int x1 = startColumn;
		int x2 = endColumn;
		int y1 = startRow;
		int y2 = endRow;
		
		int startY;
		
		if((startY = startRow - map.overhangTop) < 0)
			startY = 0;
		
		int rowY = y + startY * map.cellH;
		int endY;
		
		if((endY = endRow + map.overhangBottom) >= map.rows)
			endY = map.rows - 1;
		
		int startX;
		
		if((startX = startColumn - map.overhangLeft) < 0)
			startX = 0;
		
		int columnX = x + startX * map.cellW;
		int endX;
		
		if((endX = endColumn + map.overhangRight) >= map.cols)
			endX = map.cols - 1;
		
		for(int row = startY; row <= endY; row++) {
			int columnX0 = columnX;
			
			for(int column = startX; column <= endX; column++) {
				if((map.cells[column][row] & 128 << 8) != 0) {
					int flags = (map.cells[column][row] & 15 << 9) >>> 9;
					byte[] b = map.animInfo[flags];
					
					if(b[5] == 2 && column - b[8] <= x2 && column + b[2] + b[8] > x1 && row - b[7] <= y2 && row + b[3] > y1)
						map.animImages.drawAligned(g, flags, columnX0, rowY, map.cellW * b[2], map.cellH * b[3] - b[4], map.getType(column, row), 33);
				}
				
				columnX0 += map.cellW;
			}
			
			rowY += map.cellH;
		}
	}
}
