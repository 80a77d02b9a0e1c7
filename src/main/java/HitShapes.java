/**
 * Holds a growing list of collision shapes, one per frame index, in three parallel arrays plus a
 * count: a type byte, an int bitmask and four coordinate bytes. Type 0 is an axis-aligned
 * rectangle with signed x and y and unsigned width and height. Type 1 is a segment between two
 * signed endpoints. collides can first require the two bitmasks to share a bit, then dispatches on
 * the type pair to tests built on rectsIntersect and segmentsCross. transform rewrites the bytes
 * in place, so copy gives an independent set to transform.
 */
public final class HitShapes {
	
		public byte[] types = new byte[0];
		public int[] values = new int[0];
		public int count = 0;
		public byte[][] data = new byte[0][];
		
	/**
	 * Appends at index count. The shape array is kept by reference, not copied, so a later
	 * transform also changes the caller's array.
	 */
	public final void add(int type, int bitmask, byte[] shape) {
		types = GameUtils.resizeByteArray(types, count, 1);
		values = GameUtils.resizeIntArray(values, count, 1);
		
		// prepare for copying
		byte[][] old = data;
		data = new byte[count + 1][];
		
		System.arraycopy(old, 0, data, 0, count);
		
		types[count] = (byte)type;
		values[count] = bitmask;
		data[count] = shape;
		
		count ++;
	}
	
	/**
	 * For a rectangle this is its stored x, for a segment the smaller endpoint x, and for any
	 * other type 0. Example: segment (5,-3)-(-2,7) gives -2 here, -3 from offsetY, 7 from width
	 * and 10 from height.
	 */
	public final int getMinX(int frame) {
		switch (types[frame]) {
			case 0: {
				return data[frame][0];
			}
			case 1: {
				return Math.min(data[frame][0], data[frame][2]);
			}
			default: {
				return 0;
			}
		
		}
	}
	
	public final int offsetY(int frame) {
		switch (types[frame]) {
			case 0: {
				return data[frame][1];
			}
			case 1: {
				return Math.min(data[frame][1], data[frame][3]);
			}
			default: {
				return 0;
			}
		}
	}
	
	/**
	 * Rectangle sizes are read unsigned (& 255), so a stored -56 means 200. Segment width is the
	 * plain endpoint difference, without the +1 the collision tests add for inclusive pixel spans.
	 */
	public final int width(int frame) {
		switch (types[frame]) {
			case 0: {
				return data[frame][2] & 255;
			}
			case 1: {
				return Math.abs(data[frame][0] - data[frame][2]);
			}
			default: {
				return 0;
			}
		}
	}
	
	public final int height(int frame) {
		switch (types[frame]) {
			case 0: {
				return data[frame][3] & 255;
			}
			case 1: {
				return Math.abs(data[frame][1] - data[frame][3]);
			}
			default: {
				return 0;
			}
		}
	}
	
	/**
	 * Only the first count entries are copied, and each shape array is duplicated, so transforming
	 * the copy leaves this set unchanged.
	 */
	public final HitShapes copy() {
		HitShapes copy;
		(copy = new HitShapes()).types = new byte[count];
		System.arraycopy(types, 0, copy.types, 0, count);
		copy.values = new int[count];
		System.arraycopy(values, 0, copy.values, 0, count);
		copy.data = new byte[count][];
		for (int i = count - 1; i >= 0; i --) {
			copy.data[i] = new byte[data[i].length];
			System.arraycopy(data[i], 0, copy.data[i], 0, data[i].length);
		}
		copy.count = this.count;
		return copy;
	}
	
	/**
	 * x and y are the pivot in 8.8 fixed point. Rectangles get the whole-pixel pivot (x >> 8, y >>
	 * 8), while segments use the fixed values, and mirror 0 leaves segments as they are. Results
	 * are cast back to byte, so coordinates outside -128..127 wrap.
	 */
	public final void transform(int mirror, int x, int y) {
		for (int i = 0; i < count; i ++) {
			switch (types[i]) {
			
				case 0: {
					int[] res = GameUtils.transformRect(data[i][0], data[i][1], data[i][2] & 255, data[i][3] & 255, x >> 8, y >> 8, mirror);
					
					data[i][0] = (byte) res[0];
					data[i][1] = (byte) res[1];
					data[i][2] = (byte) res[2];
					data[i][3] = (byte) res[3];
					break;
				}
				
				case 1: {
					int x1 = data[i][0];
					int y1 = data[i][1];
					int x2 = data[i][2];
					int y2 = data[i][3];
					switch (mirror) {
					
						// Each endpoint is taken to its pixel centre (<< 8, + 0x80), reflected
						// around the pivot and truncated back to pixels. Example: y = 10 << 8 and
						// y1 = 3 give (5120 - 896) >> 8 = 16.
						case 1: { // FH
							// Y'=y!-y = 2*y - y -> y*0x100+0x80
							y1 = ((y << 1) - ((y1 << 8) + 0x80) >> 8);
							y2 = ((y << 1) - ((y2 << 8) + 0x80) >> 8);
							break;
						}
						case 2: { // FV
							x1 = ((x << 1) - ((x1 << 8) + 0x80) >> 8);
							x2 = ((x << 1) - ((x2 << 8) + 0x80) >> 8);
							break;
						}
						case 3: { // MIRROR
							x1 = ((x << 1) - ((x1 << 8) + 0x80) >> 8);
							x2 = ((x << 1) - ((x2 << 8) + 0x80) >> 8);
							y1 = ((y << 1) - ((y1 << 8) + 0x80) >> 8);
							y2 = ((y << 1) - ((y2 << 8) + 0x80) >> 8);
							break;
						}
						
						// Cases 4 to 7 swap axes: the new x comes from the old y and the new y
						// from the old x. The old x is read from data[i][0] and data[i][2] because
						// x1 and x2 are already overwritten. Example: x = 10 << 8, y = 4 << 8 and
						// y1 = 3 give x1 = (2560 - 1024 + 768) >> 8 = 9.
						case 4: { // shift by -y(M0xFF) [-y], then mirror by FH [y-x  -0x80], flip by FH [x]
							x1 = (x - y + ((y1 << 8) + 0x80) - 0x80 >> 8);
							y1 = (y - x + ((data[i][0] << 8) + 0x80) - 0x80 >> 8);
							x2 = (x - y + ((y2 << 8) + 0x80) - 0x80 >> 8);
							y2 = (y - x + ((data[i][2] << 8) + 0x80) - 0x80 >> 8);
							break;
						}
						case 5: { //          y             y-x      x
							x1 = (x + y - ((y1 << 8) + 0x80) - 0x80 >> 8);
							y1 = (y - x + ((data[i][0] << 8) + 0x80) - 0x80 >> 8);
							x2 = (x + y - ((y2 << 8) + 0x80) - 0x80 >> 8);
							y2 = (y - x + ((data[i][2] << 8) + 0x80) - 0x80 >> 8);
							break;
						}
						
						case 6: { //          y           x-y       -y
							x1 = (x - y + ((y1 << 8) + 0x80) - 0x80 >> 8);
							y1 = (x + y - ((data[i][0] << 8) + 0x80) - 0x80 >> 8);
							x2 = (x - y + ((y2 << 8) + 0x80) - 0x80 >> 8);
							y2 = (x + y - ((data[i][2] << 8) + 0x80) - 0x80 >> 8);
							break;
						}
						
						case 7: { // shift by -y(x0xFF) [-y], then mirror by FV [x+y], flip by -90 [-x]
							//                              x+y - x
							x1 = (x + y - ((y1 << 8) + 0x80) - 0x80 >> 8);
							y1 = (x + y - ((data[i][0] << 8) + 0x80) - 0x80 >> 8);
							x2 = (x + y - ((y2 << 8) + 0x80) - 0x80 >> 8);
							y2 = (x + y - ((data[i][2] << 8) + 0x80) - 0x80 >> 8);
							break;
						}
					
					}
					data[i][0] = (byte) x1;
					data[i][1] = (byte) y1;
					data[i][2] = (byte) x2;
					data[i][3] = (byte) y2;
					break;
				}
			
			}
		}
	}
	
	/**
	 * Offsets are added to the byte coordinates as whole pixels. A rectangle paired with a segment
	 * always reaches collidesRectRotated with the rectangle first, with the arguments swapped when
	 * needed.
	 */
	public static boolean collides(HitShapes hsA, int frA, int x1, int y1, HitShapes hsB, int frB, int x2, int y2, boolean checkAttack) {
		// check bitmasks
		if (checkAttack && !((hsA.values[frA] & hsB.values[frB]) != 0)) {
			return false;
		}
		if (hsA.types[frA] == 0 && hsB.types[frB] == 0) {
			return collidesRects(hsA, frA, x1, y1, hsB, frB, x2, y2);
		} else if (hsA.types[frA] == 1 && hsB.types[frB] == 1) {
			return collidesRotated(hsA, frA, x1, y1, hsB, frB, x2, y2);
		} else if (hsA.types[frA] == 0) {
			return collidesRectRotated(hsA, frA, x1, y1, hsB, frB, x2, y2);
		} else if (hsB.types[frB] == 0) {
			return collidesRectRotated(hsB, frB, x2, y2, hsA, frA, x1, y1);
		} else {
			// other type combinations never collide
			return false;
		}		
	}
	private static boolean collidesRects(HitShapes hsA, int frA, int x1, int y1, HitShapes hsB, int frB, int x2, int y2) {
		return rectsIntersect(
			hsA.data[frA][0] + x1,
			hsA.data[frA][1] + y1,
			hsA.data[frA][2] & 255,
			hsA.data[frA][3] & 255,
			hsB.data[frB][0] + x2,
			hsB.data[frB][1] + y2,
			hsB.data[frB][2] & 255,
			hsB.data[frB][3] & 255
		);
	}
	
	// todo: here rotated rect may be directed in four directions by rotation and mirroring.
	// It may be sufficient to store just vector, to compute all rect data when necessary
	private static boolean collidesRotated(HitShapes hsA, int frA, int x1, int y1, HitShapes hsB, int frB, int x2, int y2) {
		// test segments
		int xA  = hsA.data[frA][0] + x1, yA  = hsA.data[frA][1] + y1;
		int xA2 = hsA.data[frA][2] + x1, yA2 = hsA.data[frA][3] + y1;
		int xB  = hsB.data[frB][0] + x2, yB  = hsB.data[frB][1] + y2;
		int xB2 = hsB.data[frB][2] + x2, yB2 = hsB.data[frB][3] + y2;
		// first compute possible intersection area
		if (rectsIntersect(
				Math.min(xA, xA2),
				Math.min(yA, yA2),
				Math.abs(xA - xA2) + 1,
				Math.abs(yA - yA2) + 1,
				Math.min(xB, xB2),
				Math.min(yB, yB2),
				Math.abs(xB - xB2) + 1,
				Math.abs(yB - yB2) + 1
			)) {
			// if segments intersect, rectangles are intersected
			return segmentsCross(xA, yA, xA2, yA2, xB, yB, xB2, yB2);
		}
		return false;
	}
	
	private static boolean collidesRectRotated(HitShapes hsRecA, int frA, int x1, int y1, HitShapes hsSegB, int frB, int x2, int y2) {
		return segmentHitsRect(
				hsRecA.data[frA][0] + x1,
				hsRecA.data[frA][1] + y1,
				hsRecA.data[frA][2] & 255,
				hsRecA.data[frA][3] & 255,
				hsSegB.data[frB][0] + x2,
				hsSegB.data[frB][1] + y2,
				hsSegB.data[frB][2] + x2,
				hsSegB.data[frB][3] + y2
			);
	}
	
	/**
	 * The rectangle spans rectX to rectX + rectW - 1, and the same on y. After a bounding-box
	 * check, one endpoint inside is enough, which also covers a segment lying wholly inside.
	 * Otherwise the segment must cross one of the four edges, placed on the last inside row and
	 * column.
	 */
	public static final boolean segmentHitsRect(int rectX, int rectY, int rectW, int rectH, int segAx, int segAy, int segBx, int segBy) {
		if (
			rectsIntersect(
				rectX, rectY, rectW, rectH,
				Math.min(segAx, segBx),
				Math.min(segAy, segBy),
				Math.abs(segAx - segBx) + 1,
				Math.abs(segAy - segBy) + 1
			)
		) {
			// test enpoints in rect
			if (
				(segAx >= rectX && segAx < (rectX + rectW) && segAy >= rectY && segAy < (rectY + rectH)) ||
				(segBx >= rectX && segBx < (rectX + rectW) && segBy >= rectY && segBy < (rectY + rectH))
				
			) {
				return true;
			} else {
				return (
					segmentsCross(rectX              , rectY              , rectX + rectW - 1, rectY              , segAx, segAy, segBx, segBy) ||
					segmentsCross(rectX              , rectY              , rectX            , rectY + rectH - 1, segAx, segAy, segBx, segBy) ||
					segmentsCross(rectX + rectW - 1  , rectY              , rectX + rectW - 1, rectY + rectH - 1, segAx, segAy, segBx, segBy) ||
					segmentsCross(rectX              , rectY + rectH - 1  , rectX + rectW - 1, rectY + rectH - 1, segAx, segAy, segBx, segBy)
				);
			}
		}
		return false;
	}
	
	/**
	 * v1 and v2 are the directions of the second and first segment. The second cross product of
	 * each pair takes its operands in reverse order, so a non-negative product means both
	 * endpoints lie on opposite sides of the other line, or on it. Touching therefore counts as
	 * crossing, and collinear segments give zero and pass.
	 */
	private static boolean segmentsCross(int x1, int y1, int x1_2, int y1_2, int x2, int y2, int x2_2, int y2_2) {
		int[] v1 = FixedMath.subtractVectors(x2_2, y2_2, x2, y2);
		int[] v2 = FixedMath.subtractVectors(x1_2, y1_2, x1, y1);
		
		if (
			FixedMath.crossProduct(v1, FixedMath.subtractVectors(x1, y1, x2, y2)) * FixedMath.crossProduct(FixedMath.subtractVectors(x1_2, y1_2, x2, y2), v1) >= 0 &&
			FixedMath.crossProduct(v2, FixedMath.subtractVectors(x2, y2, x1, y1)) * FixedMath.crossProduct(FixedMath.subtractVectors(x2_2, y2_2, x1, y1), v2) >= 0
		) {
			return true;
		}
		return false;
	}
	
	/**
	 * Compares doubled centres to avoid halving. Example: A at x 0 width 4 and B at x 4 width 2
	 * give |4 - 10| = 6, not below 6, so boxes that only touch do not intersect. With B at x 3, |4
	 * - 8| = 4 < 6, so they intersect.
	 */
	public static final boolean rectsIntersect(int xA, int yA, int wA, int hA, int xB, int yB, int wB, int hB) {
		if ( 
			Math.abs((xA << 1) + wA - ((xB << 1) + wB)) < (wA + wB) &&
			Math.abs((yA << 1) + hA - ((yB << 1) + hB)) < (hA + hB)
		) {
			return true;
		}
		return false;
	}
}
