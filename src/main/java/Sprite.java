/*
 * Builds a multi-part animated sprite from a packed byte description and keeps its drawing bounds
 * and hit shapes in step with the current animation frame and orientation. create runs loadFrames
 * and then parse, which fill per-part tables for orientation set 0 and prebuild the other
 * orientation sets named in a mask. Each call that changes frame or orientation refreshes the
 * shape and bounds through updateBounds, which reads those tables. Position is held in fixed
 * point, with the integer x and y derived on every move. copy makes a new instance that shares all
 * the loaded tables but has its own vars, marks and flags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
   public int stateTick = 0;
   public byte category;
   public byte sequenceCount;
   public ImageList frames;
   public byte actorType;
   /**
    * Inverted start values (min at the top of the byte range, max at the bottom) mark the bounds
    * as empty until updateBounds runs.
    */
   public byte minX = 127;
   public byte minY = 127;
   public byte maxX = -128;
   public byte maxY = -128;
   public byte shiftX = 0;
   public byte shiftY = 0;
   public short x = 0;
   public short y = 0;
   public byte mirror = 0;
   public boolean visible = true;
   public boolean active = true;
   public boolean enabled = true;
   public boolean inView = false;
   public byte groupId;
   public byte kind;
   public byte drawOrder;
   public byte linkExtra;
   /**
    * The four part tables and transformTable are indexed [orientation set][part]. Set 0 comes from
    * the data, and sets 1 to 7 exist only if buildSet ran for them.
    */
   public byte[][] partWidths = new byte[8][];
   public byte[][] partHeights = new byte[8][];
   public byte[][] partOffsetX = new byte[8][];
   public byte[][] partOffsetY = new byte[8][];
   public byte[] partImages;
   public byte[] currentTransforms;
   public byte[][] transformTable = new byte[8][];
   public HitShapes shape;
   /**
    * Indexed [orientation set][box index]. Sets that were never built stay zero-length arrays.
    */
   private HitShapes[][] boxTable = new HitShapes[8][0];
   /**
    * Each frame set is a list of part indices, and sequences holds lists of frame-set indices.
    */
   public byte[][] frameParts;
   private byte[] boxIndexTable;
   public byte[][] sequences = new byte[0][];
   public byte currentSequence = 0;
   public byte currentFrame = 0;
   public byte[] vars;
   public short[] marks;
   public int[] flags;
   public int velX;
   public int velY;
   public byte face = 2;
   /**
    * Fixed-point position. x and y are recomputed from these, so they must be changed through
    * move, applyVelocity or setFixedPos.
    */
   public int fixedX;
   public int fixedY;
   public Sprite owner;
   public byte state;
   public byte cooldown;
   // Composition table of the eight orientation transforms
   public static final byte[][] ROTATIONS = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 5, 4, 7, 6}, {2, 3, 0, 1, 6, 7, 4, 5}, {3, 2, 1, 0, 7, 6, 5, 4}, {4, 6, 5, 7, 0, 2, 1, 3}, {5, 7, 4, 6, 1, 3, 0, 2}, {6, 4, 7, 5, 2, 0, 3, 1}, {7, 5, 6, 4, 3, 1, 2, 0}};

   /**
    * data[1] gives the number of runs, and each run is a start byte (relative to base) and a
    * length. Runs (3,2),(0,1) with base 10 append images 13, 14 and then 10, so part image indices
    * refer to this concatenated list.
    */
   private void loadFrames(byte[] data, Image[] images, int base) {
      int count = data[1] & 255;
      this.frames = new ImageList();
      int pos = 2;

      while(count > 0) {
         int partIndex = base + (data[pos++] & 255);

         for(int partCount = data[pos++] & 255; partCount > 0; --partCount) {
            this.frames.add(images[partIndex++]);
         }

         --count;
      }

   }

   private void parse(byte[] data) {
      // Skips the two-byte header and the run pairs already read by loadFrames.
      int pos = 2 + ((data[1] & 255) << 1);
      int count = data[pos++] & 255;
      this.partImages = new byte[count];
      this.partOffsetX[0] = new byte[count];
      this.partOffsetY[0] = new byte[count];
      this.partWidths[0] = new byte[count];
      this.partHeights[0] = new byte[count];
      this.transformTable[0] = new byte[count];

      for(int idx = 0; idx < count; ++idx) {
         this.partImages[idx] = data[pos++];
         this.partOffsetX[0][idx] = data[pos++];
         this.partOffsetY[0][idx] = data[pos++];
         this.transformTable[0][idx] = data[pos++];
         // Values 4 and above swap width and height. A part stored as 10x20 with transform 5 gets
         // width 20 and height 10. Sizes are kept in bytes and read back with & 255, so they reach
         // 255.
         if (this.transformTable[0][idx] < 4) {
            this.partWidths[0][idx] = (byte)this.frames.getWidth(this.partImages[idx]);
            this.partHeights[0][idx] = (byte)this.frames.getHeight(this.partImages[idx]);
         } else {
            this.partWidths[0][idx] = (byte)this.frames.getHeight(this.partImages[idx]);
            this.partHeights[0][idx] = (byte)this.frames.getWidth(this.partImages[idx]);
         }
      }

      int setCount = data[pos++] & 255;
      this.frameParts = new byte[setCount][];
      this.boxIndexTable = new byte[setCount];

      byte partTotal;
      int s;
      for(s = 0; s < setCount; ++s) {
         // Each frame set is a length byte, that many part indices, then a box index. A negative
         // box index leaves the current shape unchanged in updateBounds.
         partTotal = data[pos++];
         this.frameParts[s] = new byte[partTotal];
         System.arraycopy(data, pos, this.frameParts[s], 0, partTotal);
         pos += partTotal;
         this.boxIndexTable[s] = data[pos++];
      }

      partTotal = data[pos++];
      this.sequences = new byte[partTotal][];

      for(s = 0; s < partTotal; ++s) {
         byte seqLen = data[pos++];
         this.sequences[s] = new byte[seqLen];
         System.arraycopy(data, pos, this.sequences[s], 0, seqLen);
         pos += seqLen;
      }

      byte boxSets = data[pos++];
      this.boxTable[0] = new HitShapes[boxSets];

      byte setMask;
      for(s = 0; s < boxSets; ++s) {
         setMask = data[pos++];
         this.boxTable[0][s] = new HitShapes();

         for(int b = 0; b < setMask; ++b) {
            // Java evaluates arguments left to right, so the first byte is the kind passed to add
            // and the next four fill the array in stream order.
            this.boxTable[0][s].add(0, data[pos++], new byte[]{data[pos++], data[pos++], data[pos++], data[pos++]});
         }
      }

      // Bits 1 to 7 choose which orientation sets to prebuild. Bit 0 is skipped because set 0 was
      // filled above.
      setMask = data[pos++];

      for(int i = 1; i < 8; ++i) {
         if (GameUtils.isFlagSet(setMask, 1 << i)) {
            // shiftX and shiftY are still 0 here, so the sets are built around the unshifted
            // origin.
            this.buildSet(i);
         }
      }

      this.currentTransforms = this.transformTable[0];
      // Needs sequences, frameParts and boxIndexTable already filled. mirror is still 0, so the
      // base set is used.
      this.updateBounds();
      // Low nibble and high nibble share one byte
      this.drawOrder = (byte)(data[pos] & 15);
      this.groupId = (byte)((data[pos++] & 255) >>> 4);
      this.actorType = (byte)(data[pos++] & 255);
      // The last three bytes only size the per-instance arrays, which start zeroed.
      this.vars = new byte[data[pos++]];
      this.marks = new short[data[pos++]];
      this.flags = new int[data[pos]];
   }

   /**
    * Derives set `set` from set 0. Each part's transform is composed with `set`, and its rectangle
    * is remapped through GameUtils.transformRect. Each hit shape is copied and then transformed,
    * so set 0 is never changed.
    */
   private void buildSet(int set) {
      int length = this.transformTable[0].length;
      this.transformTable[set] = new byte[length];
      this.partOffsetX[set] = new byte[length];
      this.partOffsetY[set] = new byte[length];
      this.partWidths[set] = new byte[length];
      this.partHeights[set] = new byte[length];

      int[] bounds;
      for(int idx = 0; idx < length; ++idx) {
         this.transformTable[set][idx] = combineTransforms(this.transformTable[0][idx], set);
         bounds = GameUtils.transformRect(this.partOffsetX[0][idx], this.partOffsetY[0][idx], this.partWidths[0][idx] & 255, this.partHeights[0][idx] & 255, this.shiftX, this.shiftY, set);
         this.partOffsetX[set][idx] = (byte)bounds[0];
         this.partOffsetY[set][idx] = (byte)bounds[1];
         this.partWidths[set][idx] = (byte)bounds[2];
         this.partHeights[set][idx] = (byte)bounds[3];
      }

      length = this.boxTable[0].length;
      this.boxTable[set] = new HitShapes[length];

      for(int idx = 0; idx < length; ++idx) {
         this.boxTable[set][idx] = this.boxTable[0][idx].copy();
         this.boxTable[set][idx].transform(set, this.shiftX, this.shiftY);
      }

   }

   public static final Sprite create(byte[] data, Image[] images, int base) {
      Sprite sprite = new Sprite();
      sprite.loadFrames(data, images, base);
      sprite.parse(data);
      return sprite;
   }

   /**
    * Grows or shrinks the array at index. With length 5, index 2 and shift 1, the result is [s0,
    * s1, null, s2, s3, s4]. With index 1 and shift -2 it is [s0, s3, s4].
    */
   public static final Sprite[] shiftArray(Sprite[] sprites, int index, int shift) {
      int length = sprites.length;
      Sprite[] source = sprites;
      Sprite[] result = new Sprite[length + shift];
      System.arraycopy(source, 0, result, 0, index);
      if (shift > 0) {
         System.arraycopy(source, index, result, index + shift, length - index);
      } else {
         System.arraycopy(source, index - shift, result, index, length + shift - index);
      }

      return result;
   }

   /**
    * Picking the sequence already playing keeps the current frame rather than restarting it.
    */
   public final void setAnim(int seq) {
      if (this.currentSequence != seq) {
         this.currentSequence = (byte)seq;
         this.currentFrame = 0;
         this.updateBounds();
      }
   }

   public final void setAnimFrame(int seq, int frame) {
      if (this.currentSequence != seq || this.currentFrame != frame) {
         this.currentSequence = (byte)seq;
         this.currentFrame = (byte)frame;
         this.updateBounds();
      }
   }

   /**
    * Returns true, without changing anything, when already at frame 0.
    */
   public final boolean stepBack() {
      if (this.currentFrame > 0) {
         --this.currentFrame;
         this.updateBounds();
         return false;
      } else {
         return true;
      }
   }

   /**
    * Moving back from frame 0 wraps to the last frame. A one-frame sequence is left as is and its
    * bounds are not recomputed.
    */
   public final void prevFrameWrap() {
      if (this.sequences[this.currentSequence].length > 1) {
         --this.currentFrame;
         if (this.currentFrame < 0) {
            this.currentFrame = (byte)(this.sequences[this.currentSequence].length - 1);
         }

         this.updateBounds();
      }
   }

   /**
    * Returns true once the last frame is reached and holds there. It does not loop.
    */
   public final boolean animDone() {
      if (this.currentFrame < this.sequences[this.currentSequence].length - 1) {
         ++this.currentFrame;
         this.updateBounds();
         return false;
      } else {
         return true;
      }
   }

   /**
    * Loops back to frame 0 after the last frame.
    */
   public final void step() {
      if (this.sequences[this.currentSequence].length > 1) {
         ++this.currentFrame;
         if (this.currentFrame >= this.sequences[this.currentSequence].length) {
            this.currentFrame = 0;
         }

         this.updateBounds();
      }
   }

   /**
    * Frame sets must hold at least one part, since part 0 seeds the bounds. The rest are merged
    * into a union of rectangles in the current orientation set, relative to x and y.
    */
   private final void updateBounds() {
      byte partX;
      byte boxIndex;
      // The current frame's byte is a frame-set index. Its box index picks a shape from the table
      // for the current orientation.
      if ((boxIndex = this.boxIndexTable[this.sequences[this.currentSequence][this.currentFrame] & 255]) >= 0) {
         this.shape = this.boxTable[this.mirror][boxIndex];
      }

      boxIndex = this.sequences[this.currentSequence][this.currentFrame];
      partX = this.frameParts[boxIndex & 255][0];
      this.minX = this.partOffsetX[this.mirror][partX & 255];
      this.maxX = (byte)(this.minX + (this.partWidths[this.mirror][partX & 255] & 255));
      this.minY = this.partOffsetY[this.mirror][partX & 255];
      this.maxY = (byte)(this.minY + (this.partHeights[this.mirror][partX & 255] & 255));

      for(int p = this.frameParts[boxIndex & 255].length - 1; p > 0; --p) {
         int part = this.frameParts[boxIndex & 255][p] & 255;
         byte left;
         byte right = (byte)((left = this.partOffsetX[this.mirror][part]) + (this.partWidths[this.mirror][part] & 255));
         byte top;
         byte bottom = (byte)((top = this.partOffsetY[this.mirror][part]) + (this.partHeights[this.mirror][part] & 255));
         if (left < this.minX) {
            this.minX = left;
         }

         if (right > this.maxX) {
            this.maxX = right;
         }

         if (top < this.minY) {
            this.minY = top;
         }

         if (bottom > this.maxY) {
            this.maxY = bottom;
         }
      }

   }

   /**
    * dx and dy are in the same fixed-point units as fixedX and fixedY.
    */
   public final void move(int dx, int dy) {
      this.fixedX += dx;
      this.fixedY += dy;
      this.x = (short)FixedMath.fixedToInt(this.fixedX);
      this.y = (short)FixedMath.fixedToInt(this.fixedY);
   }

   public final void applyVelocity() {
      this.fixedX += this.velX;
      this.fixedY += this.velY;
      this.x = (short)FixedMath.fixedToInt(this.fixedX);
      this.y = (short)FixedMath.fixedToInt(this.fixedY);
   }

   public final void setFixedPos(int x, int y) {
      this.fixedX = x;
      this.fixedY = y;
      this.x = (short)FixedMath.fixedToInt(this.fixedX);
      this.y = (short)FixedMath.fixedToInt(this.fixedY);
   }

   public final int getHeight() {
      return this.maxY - this.minY;
   }

   public final int getWidth() {
      return this.maxX - this.minX;
   }

   /**
    * `turns` is composed with the current orientation, so the resulting set must have been
    * prebuilt by parse, or its transform and box tables are missing.
    */
   public final void turn(int turns) {
      if (turns != 0) {
         this.mirror = combineTransforms(this.mirror, turns);
         this.currentTransforms = this.transformTable[this.mirror];
         byte boxIndex;
         if ((boxIndex = this.boxIndexTable[this.sequences[this.currentSequence][this.currentFrame] & 255]) >= 0) {
            this.shape = this.boxTable[this.mirror][boxIndex];
         }
         // A turn of 2 flips the facing to the opposite of eight directions. Face 2 becomes 6, and
         // 6 becomes 2.
         if (turns == 2) {
            this.face = (byte)((this.face + 4) % 8);
         }

         // Remaps the existing bounding box by `turns` instead of rebuilding it from the parts.
         int[] bounds = GameUtils.transformRect(this.minX, this.minY, this.getWidth(), this.getHeight(), this.shiftX, this.shiftY, turns);
         this.minX = (byte)bounds[0];
         this.minY = (byte)bounds[1];
         this.maxX = (byte)(this.minX + bounds[2]);
         this.maxY = (byte)(this.minY + bounds[3]);
      }
   }

   /**
    * Looks up the orientation reached by applying second after first. For example, (1,1) and (4,4)
    * both give 0, and (4,1) gives 6.
    */
   public static final byte combineTransforms(int first, int second) {
      return ROTATIONS[first][second];
   }

   public final void draw(Graphics graphics, int x, int y) {
      if (this.visible) {
         // Parts are drawn from last to first, so part 0 is painted last and covers the others.
         // The x and y arguments are added to the sprite's own position.
         for(int p = this.frameParts[this.sequences[this.currentSequence][this.currentFrame] & 255].length - 1; p >= 0; --p) {
            int part = this.frameParts[this.sequences[this.currentSequence][this.currentFrame] & 255][p] & 255;
            this.frames.drawTransformed(graphics, this.partImages[part] & 255, this.x + this.partOffsetX[this.mirror][part] + x, this.y + this.partOffsetY[this.mirror][part] + y, this.currentTransforms[part]);
         }

      }
   }

   /**
    * Moves the current shape's box at shapeIndex to the sprite's position, then tests it against
    * the given rectangle.
    */
   public static final boolean hitTestRect(Sprite sprite, int shapeIndex, int x, int y, int w, int h) {
      return HitShapes.rectsIntersect(sprite.shape.getMinX(shapeIndex) + sprite.x, sprite.shape.offsetY(shapeIndex) + sprite.y, sprite.shape.width(shapeIndex), sprite.shape.height(shapeIndex), x, y, w, h);
   }

   /**
    * Both sprites' current shapes are placed at their x and y. flag is passed on to
    * HitShapes.collides unchanged.
    */
   public static final boolean hitTest(Sprite sprite, int shapeIndex, Sprite other, int otherShapeIndex, boolean flag) {
      return HitShapes.collides(sprite.shape, shapeIndex, sprite.x, sprite.y, other.shape, otherShapeIndex, other.x, other.y, flag);
   }

   public static final boolean hitTestBox(Sprite sprite, int shapeIndex, HitShapes box, int boxShapeIndex, int boxX, int boxY, boolean flag) {
      return HitShapes.collides(sprite.shape, shapeIndex, sprite.x, sprite.y, box, boxShapeIndex, boxX, boxY, flag);
   }

   /**
    * Animation, image and hit-shape tables are shared by reference, so changing them affects both
    * sprites. Velocity, owner, state, cooldown, stateTick and inView are not copied and start at
    * their defaults.
    */
   public final Sprite copy() {
      Sprite sprite = new Sprite();
      sprite.frames = this.frames;
      sprite.actorType = this.actorType;
      sprite.groupId = this.groupId;
      sprite.drawOrder = this.drawOrder;
      sprite.x = this.x;
      sprite.y = this.y;
      sprite.fixedX = this.fixedX;
      sprite.fixedY = this.fixedY;
      sprite.minX = this.minX;
      sprite.maxY = this.maxY;
      sprite.minY = this.minY;
      sprite.maxX = this.maxX;
      sprite.mirror = this.mirror;
      sprite.shiftX = this.shiftX;
      sprite.shiftY = this.shiftY;
      sprite.visible = this.visible;
      sprite.active = this.active;
      sprite.enabled = this.enabled;
      sprite.partImages = this.partImages;
      sprite.transformTable = this.transformTable;
      sprite.partOffsetY = this.partOffsetY;
      sprite.partOffsetX = this.partOffsetX;
      sprite.partWidths = this.partWidths;
      sprite.partHeights = this.partHeights;
      sprite.currentTransforms = this.currentTransforms;
      sprite.boxTable = this.boxTable;
      sprite.shape = this.shape;
      sprite.frameParts = this.frameParts;
      sprite.boxIndexTable = this.boxIndexTable;
      sprite.sequences = this.sequences;
      sprite.currentSequence = this.currentSequence;
      sprite.currentFrame = this.currentFrame;
      // vars, marks and flags get new arrays, so per-instance values can change without touching
      // the source sprite.
      if (this.vars != null) {
         sprite.vars = new byte[this.vars.length];
         System.arraycopy(this.vars, 0, sprite.vars, 0, this.vars.length);
      }

      if (this.marks != null) {
         sprite.marks = new short[this.marks.length];
         System.arraycopy(this.marks, 0, sprite.marks, 0, this.marks.length);
      }

      if (this.flags != null) {
         sprite.flags = new int[this.flags.length];
         System.arraycopy(this.flags, 0, sprite.flags, 0, this.flags.length);
      }

      sprite.face = this.face;
      return sprite;
   }
}
