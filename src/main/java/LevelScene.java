/*
 * Runs one level of play: input, the scene's phases, every sprite's behaviour, the camera, and all
 * drawing. Each tick first lets handleOverlayInput consume keys for the menu, pause or game-over
 * prompt. Otherwise it applies a queued phase change and runs that phase's logic, then updates
 * every sprite through the updateSprites dispatcher, then moves the fade bars and the camera.
 * Sprites, the scene phase and the bar animation share one pattern: a value is queued in
 * `category`, `nextPhase` or `nextTransition`, then applied on the next update, which copies it
 * into the live state and resets the tick counter. Progress lives in fields and is copied to and
 * from GameEngine.saveData by saveProgress and loadProgress. enterLevel must run before the
 * play phase touches player, gridSize or world.layers[0]; phase 0 makes sure of that by entering
 * whenever targetLevel is -2 or more.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelScene implements Screen {
   /**
    * 0 means no overlay, 1 the pause menu and 2 the game-over prompt. The mini map sets 3 and sets
    * -1 when it closes. handleOverlayInput only treats values above 0 as overlays, so 3 and -1 let
    * the normal phase code run.
    */
   private byte overlayState = 0;
   private String[] labels;
   private byte[][] zoneRects;
   private byte[] gridSize;
   /**
    * One bit per map cell over all levels, most significant bit first within each byte, so the 31
    * bytes hold 248 cells. saveProgress copies it into saveData[3..33].
    */
   private byte[] visitedBits = new byte[31];
   /**
    * Index of the current level's first cell in visitedBits. It is the sum of width*height over
    * all earlier levels' grids.
    */
   private short cellOffset;
   private byte cellX;
   private byte cellY;
   /**
    * Row from resource 8 whose element 0 equals the current level. Elements 1-4 give a rectangle
    * in 12-pixel tiles. Element 5 is both the bit tested in saveData[35] and the resource
    * entry the cutscene lines come from. It is null when there is no exit or the bit is already
    * set.
    */
   private byte[] exitZone;
   private String[] dialogLines;
   private byte dialogIndex;
   /**
    * spawnX and spawnRow stay -1 when the player should keep the position the level data gives. A
    * zone row with spawn data sets them to a tile column and row.
    */
   private byte spawnX = -1;
   private byte spawnRow = -1;
   private byte spawnFacing;
   private byte targetLevel;
   /**
    * A negative value selects a text screen in enterLevel instead of a map; 0 and up index the
    * level grids.
    */
   private byte currentLevel = -1;
   /**
    * Percentage threshold from 40 to 80, set in enterLevel from explored cells. updateEnemy
    * compares a random roll against it to decide whether an enemy counters.
    */
   private byte aggression;
   private byte phase;
   /**
    * -1 means no change is queued. The starting 0 makes the first tick run the phase-0 entry, and
    * phase 0 then loads the level.
    */
   private byte nextPhase = 0;
   private byte phaseTick;
   /**
    * Alert level 0, 1 or 2. raiseAlert can only raise it; updateAlert lowers it by one step after
    * 51 frames at a level.
    */
   public byte alertLevel = 0;
   /**
    * Queued value for alertLevel, applied by updateAlert; -1 means nothing is queued.
    * loadProgress sets 0 so the alert level resets on the next tick.
    */
   public byte nextAlertLevel = 0;
   public int alertTicks;
   private short coinCount;
   private byte gemCount;
   private byte heartCount;
   /**
    * Bits 15-17 record bought unlocks for shop kinds 8-10. Bits 16, 18 and 19 gate the stronger
    * takedowns in findInteraction. Only bits 12-19 survive saving, as saveData[0].
    */
   private int abilityBits = -1015809;
   /**
    * Gates the player's flag bits: setFlags and addFlags AND the player's flags with it. After
    * loadProgress the upper 24 bits are all set, so only flag bits 0-7 depend on the saved byte of
    * collected items.
    */
   private int itemBits;
   /**
    * Rows 3-5, column 0, are the coin prices of shop kinds 8-10, indexed as kind-8+3; kind 9 costs
    * 100. Column 1 is the coin pickup count dropLoot reads at row enemy.vars[0]-12.
    */
   private byte[][] unlockCosts = new byte[][]{{0, 1}, {0, 2}, {0, 1}, {80, 3}, {100, 4}, {120, 5}};
   /**
    * effectKind and effectTicks pick the backdrop paint draws behind the takedown in phase 1.
    * updateEffect counts effectTicks down and resets effectKind to 0 once it reaches 0.
    */
   public byte effectKind = 0;
   public byte effectTicks;
   /**
    * 0 idle, 1 bars fully closed, 2 opening, 3 closing. updateBars applies the value queued in
    * nextTransition and moves fadeAmount by 3 per tick between 0 and 27.
    */
   private byte transitionState;
   private byte nextTransition = 0;
   private byte transitionTick;
   private byte fadeAmount;
   /**
    * 0 draws the bars at the top and bottom of the screen; any other value draws them at the left
    * and right. A takedown started with the player at y 80 or less picks the side bars, and the
    * bars reset it to 0 once fully open.
    */
   private byte wipeDirection = 0;
   /**
    * -1 when idle. Otherwise update counts it from 0 to 5, so the outline around HUD slot flashX
    * expands for six frames.
    */
   private byte flashTimer = -1;
   private byte flashX;
   private Sprite player;
   private byte health;
   /**
    * Result of findInteraction (12, 13, 14, 16, 18 or 19). It is used both as the player's
    * animation index and as the script choice in updateTakedown.
    */
   private byte interactType;
   /**
    * Mirrors player flag bit 8192 each update, and is forced on or off during some takedowns.
    * While true, update lays down afterimage copies of the player in layer 6.
    */
   private boolean showTrail;
   /**
    * Collision bits returned by the player's last moveSprite. Later checks test groups such as 66,
    * 114 and 16/32 to react to landing and wall contact.
    */
   private int groundFlags;
   /**
    * 0 when idle. Otherwise its sign is the direction of a first press, and it doubles every tick,
    * so the second press must come while its size is still 16 or less.
    */
   private int doubleTapTimer = 0;
   private Sprite target;
   private Sprite hook;
   private Sprite hudSprite;
   private byte hudIconFlags;
   private byte dialogSide;
   /**
    * Scratch sprite whose first rectangle probeCollides overwrites, so findInteraction can test
    * arbitrary boxes against the map.
    */
   private Sprite probe;
   private TileMap2 world;
   private short savedCameraX;
   private short savedCameraY;
   /**
    * True when the next enterLevel should reload slot 1 through loadProgress. A new scene, the
    * menu's reload choice and game over all set it.
    */
   private boolean reloadSave = false;
   private Menu dialogBox;
   /**
    * routes, roomGrid and roomIds are loaded only while the mini map is open and cleared when it
    * closes. totalCells is counted once and kept.
    */
   public byte[][][] routes;
   public byte[][] roomGrid;
   public byte[] roomIds;
   public short totalCells = 0;
   public MenuScene menu;

   public LevelScene() {
      // The constructor resets pause, builds an empty map, and sets targetLevel to the saved
      // level. Phase 0's targetLevel check then enters that level on the first tick.
      GameUtils.paused = false;
      this.world = new TileMap2();
      this.targetLevel = GameEngine.saveData[2];
      this.probe = new Sprite();
      // The probe needs a shape with rectangles before probeCollides can overwrite rectangle 0.
      // The two add calls give it placeholder rectangles.
      this.probe.shape = new HitShapes();
      this.probe.shape.add(0, 1, new byte[]{0, 0, 1, 1});
      this.probe.shape.add(0, 2, new byte[]{0, 0, 1, 1});
      this.labels = GameScreen.splitBytes(GameUtils.readResourceEntry("/s", 5), '\n');
      this.reloadSave = true;
   }

   /**
    * Key events only matter to the pause menu; without an open menu they are dropped.
    */
   public final void setIndex(int direction) {
      if (this.menu != null) {
         this.menu.setIndex(direction);
      }

   }

   /**
    * Layout written here: bytes 39-40 hold the coin short, 41 hearts, 1 gems, 2 the level, 34 the
    * low byte of itemBits, 0 abilityBits bits 12-19, and 3-33 the visited cells. With persist
    * false only the in-memory buffer changes, which lets the pause menu reload from it.
    */
   private void saveProgress(boolean persist) {
      GameUtils.writeShortAt(GameEngine.saveData, 39, this.coinCount);
      GameEngine.saveData[41] = this.heartCount;
      GameEngine.saveData[1] = this.gemCount;
      GameEngine.saveData[2] = this.currentLevel;
      GameEngine.saveData[34] = (byte)this.itemBits;
      // abilityBits >>> 12 then the byte cast keeps bits 12-19. For example, bit 15 set lands in
      // bit 3 of saveData[0].
      GameEngine.saveData[0] = (byte)(this.abilityBits >>> 12);
      System.arraycopy(this.visitedBits, 0, GameEngine.saveData, 3, 31);
      if(persist) {
         GameEngine.saveSlot(1);
      }

   }

   /**
    * Mirror of saveProgress. It reads slot 1 into saveData and then fills the fields, always
    * restoring health to 20 and clearing any queued alert change.
    */
   private void loadProgress() {
      GameEngine.loadSlot(1);
      this.coinCount = GameUtils.readShortAt(GameEngine.saveData, 39);
      this.heartCount = GameEngine.saveData[41];
      this.gemCount = GameEngine.saveData[1];
      this.abilityBits = GameEngine.saveData[0] << 12;
      // & binds tighter than |, so the saved byte is masked to 0..255 before the upper 24 bits are
      // forced on. Without the mask a byte with its top bit set would sign-extend.
      this.itemBits = 0xffffff00 | GameEngine.saveData[34] & 255;
      this.nextAlertLevel = 0;
      this.health = 20;
      System.arraycopy(GameEngine.saveData, 3, this.visitedBits, 0, 31);
      // Clearing reloadSave keeps the next enterLevel from reloading and undoing progress made in
      // between.
      this.reloadSave = false;
   }

   public final void init() {
      if(this.menu != null) {
         this.menu.init();
      }

   }

   private final void resetLevelRefs() {
      // The camera position is saved before the view is released, so centerCamera can restore it
      // for the next map or the closing mini map.
      this.saveCameraPos();
      this.hudSprite = null;
      this.player = null;
      this.hook = null;
      this.showTrail = false;
      this.fadeAmount = 0;
      this.transitionState = 0;
   }

   private final boolean checkZoneEntry() {
      // While the player carries bit 2097152, the bit set when health runs out, zones are ignored
      // so a dying player cannot leave.
      if(GameUtils.isFlagSet(this.player.flags[0], 2097152)) {
         return false;
      } else {
         // Each zone row holds x, y, width, height in 12-pixel tiles, then the target level, then
         // an optional spawn column, row and facing. The loop runs from the last row down, so
         // later rows win where zones overlap. For example, row {2,0,1,3,5} covers pixels x 24..35
         // and y 0..35 and leads to level 5.
         for(int i = this.zoneRects.length - 1; i >= 0; --i) {
            if(Sprite.hitTestRect(this.player, 0, this.zoneRects[i][0] * 12, this.zoneRects[i][1] * 12, this.zoneRects[i][2] * 12, this.zoneRects[i][3] * 12)) {
               this.targetLevel = this.zoneRects[i][4];
               if(this.zoneRects[i].length > 5) {
                  this.spawnX = this.zoneRects[i][5];
                  this.spawnRow = this.zoneRects[i][6];
                  this.spawnFacing = this.zoneRects[i][7];
               } else {
                  this.spawnRow = -1;
                  this.spawnX = -1;
               }

               // Setting targetLevel to -2 or more is what makes phase 0 call enterLevel on a
               // later tick; reinitScene handles the screen change in between.
               GameEngine.setTransitionStyle(-1);
               GameEngine.reinitScene(0);
               return true;
            }
         }

         return false;
      }
   }

   private final void centerCamera() {
      // A new view of 128 by 107 pixels is put back at the saved camera position. This depends on
      // saveCameraPos having stored it first.
      this.world.addLayer();
      this.world.layers[0].setViewSize(128, 107);
      this.world.layers[0].scrollTo(this.savedCameraX, this.savedCameraY);
   }

   private final void saveCameraPos() {
      // Only acts while a view exists, so calling it twice in a row keeps the first saved
      // position.
      if(this.world.layers.length > 0) {
         this.savedCameraX = this.world.layers[0].scrollX;
         this.savedCameraY = this.world.layers[0].scrollY;
         this.world.clearLayers();
      }

   }

   private final void enterLevel() {
      // Loads the level in targetLevel into the map and wires the scene's sprite references to it.
      // Negative levels set up a text screen instead of a map.
      GameEngine.startLoading();
      this.resetLevelRefs();
      this.currentLevel = this.targetLevel;
      // -10 is below the -2 threshold phase 0 checks, so this load is not repeated.
      this.targetLevel = -10;
      GameUtils.loadResources("/s");
      // Negative levels are text screens: resource currentLevel+4 is decoded and shown in phase 3.
      // Level -1 reads resource 3 and then becomes level 0 and is saved, so a reload starts on the
      // first map.
      if(this.currentLevel < 0) {
         this.dialogBox = new Menu(2, 108, 118, -1, 0, 0, 0);
         this.dialogBox.setText(GameUtils.decodeUtf8(GameUtils.copyResourceBytes(this.currentLevel + 4)));
         this.phase = 3;
         if(this.currentLevel == -1) {
            this.currentLevel = 0;
            this.saveProgress(true);
         }
         GameEngine.setLoadTarget(100);

      } else {
         // Zone rows of this level, in the format checkZoneEntry reads. The same resource 6,
         // unpacked whole, serves the mini map as routes.
         this.zoneRects = GameUtils.unpackByteArrays3D(GameUtils.getResourceBytes(6))[this.currentLevel];
         byte[][] levelGrids = GameUtils.unpackByteArrays(GameUtils.getResourceBytes(7));
         byte[][] exitZones = GameUtils.unpackByteArrays(GameUtils.getResourceBytes(8));
         // Only the first two rows of resource 8 are compared with the level, so at most two
         // levels can have an exit zone.
         this.exitZone = exitZones[0][0] == this.currentLevel?exitZones[0]:(exitZones[1][0] == this.currentLevel?exitZones[1]:null);
         // An exit whose bit in saveData[35] is set has already played its cutscene, and
         // dropping it here keeps the cutscene from playing again.
         if(this.exitZone != null && GameUtils.isFlagSet(GameEngine.saveData[35], 1 << this.exitZone[5])) {
            this.exitZone = null;
         }

         // The unpacked arrays are kept after the raw resources are released, so gridSize and
         // zoneRects stay valid.
         GameUtils.releaseResources();
         this.gridSize = levelGrids[this.currentLevel];
         this.cellOffset = 0;

         // Each grid is {x, y, width, height} in cells. For example, with grids of 3x2 and 4x1 for
         // levels 0 and 1, level 2 gets cellOffset 6+4 = 10.
         for(int level = 0; level < this.currentLevel; ++level) {
            this.cellOffset = (short)(this.cellOffset + levelGrids[level][2] * levelGrids[level][3]);
         }

         int totalCellCount = this.cellOffset;

         // Counts the cells of this and all later levels on top of the offset, giving the total
         // over the whole world.
         for(int level = this.currentLevel; level < levelGrids.length; ++level) {
            totalCellCount += levelGrids[level][2] * levelGrids[level][3];
         }

         int visitedCount = 0;

         for(int cell = 0; cell < totalCellCount; ++cell) {
            if(GameUtils.isFlagSet(this.visitedBits[cell >>> 3], 128 >> (cell & 7))) {
               ++visitedCount;
            }
         }

         // enemies grow bolder the more of the world has been explored
         this.aggression = (byte)(40 + visitedCount * 40 / totalCellCount);
         // loadLevel builds the level data and applyEvents fills world.spriteLayers and
         // world.sprites. Everything below reads those arrays.
         this.world.applyEvents(this.world.loadLevel(this.currentLevel));
         // Layer 9 holds the cutscene actors; emptying it when no exit remains keeps them from
         // appearing.
         if(this.exitZone == null) {
            this.world.spriteLayers[9] = new Sprite[0];
         }

         // The player is taken as the first sprite of layer 2; the null check guards levels
         // without one.
         this.player = this.world.spriteLayers[2][0];
         if(this.player != null) {
            this.player.category = 0;
            if(this.spawnX >= 0) {
               // The x centres the player in the spawn tile; the y puts the bottom of shape rect 0
               // on the bottom of the spawn row. For example, column 4 and row 2 with a shape
               // offset of -20 and height 20 give x 54 and y 36, both shifted into 8-bit fixed
               // point.
               this.player.setFixedPos(this.spawnX * 12 + 6 << 8, (this.spawnRow + 1) * 12 - (this.player.shape.offsetY(0) + this.player.shape.height(0)) << 8);
               // Face 2 counts as the positive x direction, as forward() shows. The player turns
               // only when its facing disagrees with the sign of spawnFacing.
               if(this.player.face == 2?this.spawnFacing < 0:this.spawnFacing > 0) {
                  this.player.turn(2);
               }
            }

            // On a fresh load into any level but 0 the player is turned around once.
            if(this.reloadSave && this.currentLevel != 0) {
               this.player.turn(2);
            }
         }

         if(this.reloadSave) {
            // Progress is reloaded only after the level is placed, so the saved health and item
            // bits apply to this level's player.
            this.loadProgress();
         }

         this.hudSprite = this.world.sprites[11];
         if(this.hudSprite != null) {
            // 16384 and 32768 are 64 and 128 pixels in 8-bit fixed point, the anchor the HUD draws
            // from; updateBars shifts it while bars move.
            this.hudSprite.setFixedPos(16384, 32768);
         }

         // sprites[8] is the grapple hook handled by updateHook. It starts hidden in state 0
         // and is put in layer 4, so the dispatcher updates it through actorType 8.
         this.hook = this.world.sprites[8];
         if(this.hook != null) {
            this.hook.visible = false;
            this.hook.state = 0;
            this.world.addSprite(4, this.hook);
         }

         this.centerCamera();
         // The camera starts 32 pixels ahead of the player's facing and 12 above, the same offset
         // update uses for normal play.
         this.world.layers[0].centerOnPos(this.player.x + (this.player.face == 2?32:-32), this.player.y - 12);
         // The first sprite update runs here so all entry states apply before the first render.
         this.updateSprites();
      }
   }

   /**
    * Returns true when this frame's input went to an overlay or pause; update then skips all
    * gameplay for the frame.
    */
   private final boolean handleOverlayInput() {
      if(this.overlayState > 0) {
         GameUtils.paused = false;
         switch(this.overlayState) {
         case 1:
            int choice = -1;
            // Key 131072 closes the menu only at its top level (group 1, state 0); otherwise the
            // menu handles input itself and returns a choice code.
            if(GameEngine.wasPressed(131072) && this.menu.group == 1 && this.menu.state == 0) {
               this.overlayState = 0;
               this.menu = null;
            } else {
               choice = this.menu.handleKeys();
            }

            if(choice == 14) {
               this.overlayState = 0;
               this.menu = null;
            } else if(choice == 15) {
               this.overlayState = 0;
               GameEngine.setScene(2);
            } else if(choice == 16) {
               GameEngine.reinitScene(0);
               this.overlayState = 0;
               this.menu = null;
               GameEngine.loadSlot(1);
               this.targetLevel = GameEngine.saveData[2];
               this.nextPhase = 0;
               this.reloadSave = true;
               this.spawnX = -1;
            }

            return true;
         case 2:
            // The prompt accepts keys only once the bars are fully closed (state 1), the moment
            // paint starts showing its text.
            if(this.transitionState == 1) {
               if(GameEngine.wasPressed(65536)) {
                  this.overlayState = 0;
                  GameEngine.loadSlot(1);
                  this.targetLevel = GameEngine.saveData[2];
                  GameEngine.reinitScene(0);
                  this.reloadSave = true;
                  this.spawnX = -1;
               } else if(GameEngine.wasPressed(131072)) {
                  GameEngine.setScene(2);
               }
            }

            return true;
         default:
            break;
         }
      } else {
         // While paused only key 131072 is read, and it unpauses. Everything else is swallowed by
         // returning true.
         if(GameUtils.paused) {
            if(GameEngine.wasPressed(131072)) {
               GameUtils.paused = false;
            }

            return true;
         }

         if(GameEngine.wasPressed(131072)) {
            GameUtils.paused = true;
            return true;
         }

         // Opening the menu first copies progress into saveData without writing the slot, so
         // the menu reads current values.
         if(GameEngine.wasPressed(65536)) {
            this.overlayState = 1;
            this.saveProgress(false);
            this.menu = new MenuScene(false);
            GameEngine.setTransitionStyle(0);
            return true;
         }
      }

      return false;
   }

   public final void update() {
      if(!this.handleOverlayInput()) {
         // afterimage trail while the player is dashing
         if(this.showTrail) {
            // Each copy gets actorType -1 so the dispatcher skips it, and a drawOrder one below the
            // player's. Layer 6 holds at most four copies, dropping the oldest first.
            Sprite trail = this.player.copy();
            trail.actorType = -1;
            trail.drawOrder = (byte)(this.player.drawOrder - 1);
            if(this.world.spriteLayers[6].length >= 4) {
               this.world.removeSprite(6, 0);
            }

            this.world.addSprite(6, trail);
         } else if(this.world.spriteLayers[6].length > 0) {
            this.world.removeSprite(6, 0);
         }

         for(int i = this.world.spriteLayers[6].length - 1; i >= 0; --i) {
            // Copies are hidden by parity of their distance from the end of the layer. For
            // example, with four copies while the trail shows, indices 3 and 1 are hidden and 2 and 0
            // shown; index 0 always shows.
            if(i != 0 && (GameUtils.isFlagSet(this.world.spriteLayers[6].length - i, 1)?this.showTrail:!this.showTrail)) {
               this.world.spriteLayers[6][i].visible = false;
            } else {
               this.world.spriteLayers[6][i].visible = true;
            }
         }

         this.updateEffect();
         if(this.flashTimer >= 0) {
            ++this.flashTimer;
            if(this.flashTimer > 5) {
               this.flashTimer = -1;
            }
         }

         // Entry actions for a phase run once, on the first tick after nextPhase was set.
         // phaseTick restarts at 0 here for phase-1 scripts and the cutscene.
         if(this.nextPhase != -1) {
            this.phase = this.nextPhase;
            this.nextPhase = -1;
            this.phaseTick = 0;
            switch(this.phase) {
            case 0:
               this.dialogBox = null;
               break;
            case 1:
               // The takedown locks the player onto the target's position and plays animation
               // interactType. State -1 keeps updatePlayer's state logic from touching the player.
               this.showTrail = false;
               this.player.drawOrder = 4;
               this.player.velX = 0;
               this.player.velY = 0;
               this.player.setFixedPos(this.target.fixedX, this.target.fixedY);
               this.player.setAnimFrame(this.interactType, 0);
               this.player.state = -1;
               this.player.cooldown = 0;
               this.target.velX = 0;
               this.target.velY = 0;
               // clearFlags with -513 clears every bit except 512, the mark dropLoot checks. Bit
               // 256 is then added, the bit findInteraction and alertEnemies use to skip a sprite.
               clearFlags(this.target, -513);
               this.addFlags(this.target, 256);
               break;
            case 7: {
               this.nextTransition = 3;
               this.dialogBox = new Menu(1, 108, Math.max(GameUtils.fontHeight, 21), -1, 0, 0, 2);
               this.dialogBox.keyCodes[3] = -1;
               String[] texts = GameScreen.splitBytes(GameUtils.readResourceEntry("/s", 4), '\n');
               byte kind;
               // The item's kind picks its description. Kinds 8-10 get text 26 or 27 appended,
               // depending on whether coinCount reaches that kind's price in unlockCosts.
               if((kind = this.player.owner.kind) >= 8 && kind < 11) {
                  this.dialogBox.setText((new StringBuffer(String.valueOf(texts[kind]))).append(this.coinCount >= this.unlockCosts[kind - 8 + 3][0]?texts[26]:texts[27]).toString());
               } else {
                  this.dialogBox.setText(texts[kind]);
               }

               // A dialogSide above 5 makes paint skip the speaker box.
               this.dialogSide = 6;
               break;
            }
            case 8:
               // Opening the map releases the game view, so centerCamera must run before play
               // resumes; phase 8's exit branch does that.
               this.overlayState = 3;
               this.saveCameraPos();
               GameUtils.loadResources("/s");
               this.routes = GameUtils.unpackByteArrays3D(GameUtils.getResourceBytes(6));
               this.roomGrid = GameUtils.unpackByteArrays(GameUtils.getResourceBytes(7));
               this.roomIds = GameUtils.unpackSegment(GameUtils.getResourceBytes(9));
               GameUtils.releaseResources();
               // The total is summed once and kept in totalCells across later openings.
               if(this.totalCells == 0) {
                  for(int room = 0; room < this.roomGrid.length; ++room) {
                     this.totalCells = (short)(this.totalCells + this.roomGrid[room][2] * this.roomGrid[room][3]);
                  }
               }

               (new StringBuffer("mini map grid count: ")).append(this.totalCells).toString();
               this.world.sprites[9].setAnim(4);
               // sprites[9] becomes the map marker. It sits at the player's cell in map pixels: 6
               // per cell plus 3 to centre. For example, cell (1,0) in a room at (2,3) is drawn at
               // (21,21).
               this.world.sprites[9].setFixedPos((this.cellX + this.roomGrid[this.currentLevel][0]) * 6 + 3 << 8, (this.cellY + this.roomGrid[this.currentLevel][1]) * 6 + 3 << 8);
               break;
            default:
               break;
            }
         }

         switch(this.phase) {
         case 0:
            this.target = null;
            // Key 128 opens the mini map; the return skips the rest of the frame so the map starts
            // cleanly.
            if(GameEngine.wasPressed(128)) {
               this.nextPhase = 8;
               return;
            }

            if(this.targetLevel >= -2) {
               this.enterLevel();
               return;
            }

            if(this.checkZoneEntry()) {
               return;
            }

            // Takedowns need interaction key 262176, an alert level below 2, and a valid target
            // from findInteraction, which also sets target.
            if(this.alertLevel != 2 && GameEngine.wasPressed(262176) && (this.interactType = this.findInteraction()) != -1) {
               this.nextPhase = 1;
               this.nextTransition = 3;
               // A player near the top of the screen gets side bars, so the bars do not hide the
               // scene.
               if(this.player.y <= 80) {
                  this.wipeDirection = 1;
               }

               // Bit 512 marks the victim for dropLoot, and vars[0] holds the takedown type, which
               // dropLoot uses to pick a coin count.
               this.addFlags(this.target, 512);
               this.target.vars[0] = this.interactType;
               return;
            }
            break;
         case 1:
            for(int i = this.world.spriteLayers[7].length - 1; i >= 0; --i) {
               this.updateEffectSprite(this.world.spriteLayers[7][i]);
            }

            // updateTakedown sets player.cooldown at key frames; the phase ends only when it runs out
            // after the first tick and the animation has finished. The target then goes to
            // category 5, its death state.
            if(--this.player.cooldown <= 0 && this.phaseTick > 0 && this.player.animDone()) {
               this.player.category = 27;
               this.nextPhase = 0;
               this.nextTransition = 2;
               this.target.category = 5;
            }

            this.updateTakedown();
            // The hook keeps updating during takedowns, because the sprite dispatcher does not run
            // in phase 1.
            this.updateHook(this.hook);
            break;
         case 3:
            // Either the text finishing or key 1 ends the text screen. Level -2 then starts level
            // 0; other text screens leave through setScene(2).
            if(this.dialogBox.update() || GameEngine.wasPressed(1)) {
               GameEngine.setTransitionStyle(0);
               if(this.currentLevel == -2) {
                  GameEngine.reinitScene(0);
                  this.targetLevel = 0;
                  this.nextPhase = 0;
               } else {
                  GameEngine.setScene(2);
               }
            }
            break;
         case 7:
            // The shop waits for the closed bars and the end of the text. Kinds below 8 are free
            // and set their bit in itemBits. Kinds 8-10 are bought only with enough coins and a
            // press of 262176 on that same frame, which sets abilityBits bit kind+7.
            if(this.transitionState == 1 && this.dialogBox.update()) {
               byte kind;
               if((kind = this.player.owner.kind) < 8) {
                  this.itemBits |= 1 << kind;
               } else if(kind <= 10 && this.coinCount >= this.unlockCosts[kind - 8 + 3][0] && GameEngine.wasPressed(262176)) {
                  this.coinCount -= this.unlockCosts[kind - 8 + 3][0];
                  this.abilityBits |= 1 << kind - 8 + 12 + 3;
               }

               this.nextTransition = 2;
               this.nextPhase = 0;
               // Clearing owner lets updateShopItem reset the item once the player walks away.
               this.player.owner = null;
            }

            // Input is cleared every frame here so dialog keys cannot leak into play when the
            // phase ends.
            GameEngine.clearInput();
            break;
         case 8:
            this.world.sprites[9].step();
            // Any key in the 134676640 mask closes the map, frees its data, restores the camera,
            // and marks overlayState -1.
            if(GameEngine.wasPressed(134676640)) {
               this.routes = null;
               this.roomGrid = null;
               this.roomIds = null;
               this.centerCamera();
               this.phase = 0;
               this.overlayState = -1;
            }

            return;
         default:
            break;
         }

         // Sprites, alert decay and HUD icons update in every phase but the takedown and the text
         // screen, both of which run their own logic above.
         if(this.phase != 1 && this.phase != 3) {
            this.updateSprites();
            this.updateAlert();
            this.updateHudIcons();
         }

         this.updateBars();
         ++this.phaseTick;
         if(this.player != null) {
            if(this.phase == 1) {
               // The camera follows the player 38 px above during takedowns, halfway to the first
               // cutscene actor during state 32, and centred during state 8. In state 26 the
               // player scrolls it by hand through updateLookMode.
               this.world.layers[0].easeTo(this.player.x, this.player.y - 38);
            } else if(this.player.state == 32) {
               this.world.layers[0].easeTo(this.player.x + this.world.spriteLayers[9][0].x >> 1, this.player.y);
            } else if(this.player.state == 8) {
               this.world.layers[0].easeTo(this.player.x, this.player.y - 12);
            } else if(this.player.state != 26) {
               this.world.layers[0].easeTo(this.player.x + (this.player.face == 2?32:-32), this.player.y - 12);
            }
         }

      }
   }

   public final void hideNotify() {}

   public final void showNotify() {}

   public final void paint(Graphics graphics) {
      GameEngine.fillScreen(graphics, -16777216);
      switch(this.phase) {
      case 1: {
         TileMap view = this.world.layers[0];
         // With no effect the takedown draws the normal world. Otherwise the layers are swapped
         // for a copy holding only the target, layer 2 and the effects in layer 7, drawn over a
         // filled backdrop without map tiles.
         if(this.effectKind == 0) {
            this.world.render(graphics);
            break;
         }

         // draw only the player, the target and effects over a flash background
         Sprite[][] savedLayers = this.world.spriteLayers;
         this.world.spriteLayers = new Sprite[10][0];
         this.world.spriteLayers[1] = new Sprite[]{this.target};
         this.world.spriteLayers[2] = new Sprite[savedLayers[2].length];
         this.world.spriteLayers[7] = new Sprite[savedLayers[7].length];
         System.arraycopy(savedLayers[2], 0, this.world.spriteLayers[2], 0, savedLayers[2].length);
         System.arraycopy(savedLayers[7], 0, this.world.spriteLayers[7], 0, savedLayers[7].length);
         // The second colour is used for kind 2, for kind 3 only while effectTicks is 2, and for
         // kind 4 on even ticks. startEffect(3,2) therefore flashes it for exactly one frame.
         GameUtils.fillRectColor(graphics, 0, 0, view.viewWidth, view.viewHeight, this.effectKind != 2 && (this.effectKind != 3 || this.effectTicks != 2) && (this.effectKind != 4 || this.effectTicks % 2 != 0)?-16777216:-1);
         this.world.layers[0].tilesVisible = false;
         this.world.render(graphics);
         this.world.layers[0].tilesVisible = true;
         // The real layers must be put back, or the scene would lose every sprite after this
         // frame.
         this.world.spriteLayers = savedLayers;
         break;
      }
      case 3:
         this.dialogBox.paint(graphics, 10, 5);
         break;
      case 8: {
         // mini map of visited cells
         int cell = 0;
         graphics.translate(6, 6);
         int visited = 0;

         for(int room = 0; room < this.roomGrid.length; ++room) {
            boolean collected = false;

            // Items 0-7 are checked in itemBits and the rest in abilityBits at bit item+7. When
            // several entries name the room, the last one decides.
            for(int item = 0; item < this.roomIds.length; ++item) {
               if(this.roomIds[item] == room) {
                  collected = item < 8?GameUtils.isFlagSet(this.itemBits, 1 << item):GameUtils.isFlagSet(this.abilityBits, 1 << item - 8 + 15);
               }
            }

            byte[] doors = new byte[0];

            // Route points in tiles are turned into cells by dividing by 12. A point outside the
            // room's bounds becomes a 6-byte door record: cell column, cell row, then x, y, width
            // and height of a notch that cuts through the yellow edge on that side.
            for(int route = this.routes[room].length - 1; route >= 0; --route) {
               int length = doors.length;
               if(this.routes[room][route][0] < 0) {
                  doors = GameUtils.resizeByteArray(doors, length, 6);
                  byte[] door = new byte[]{this.roomGrid[room][0], (byte)(this.roomGrid[room][1] + this.routes[room][route][1] / 12), (byte)0, (byte)2, (byte)1, (byte)3};
                  System.arraycopy(door, 0, doors, length, 6);
               } else if(this.routes[room][route][0] / 12 >= this.roomGrid[room][2]) {
                  doors = GameUtils.resizeByteArray(doors, length, 6);
                  System.arraycopy(new byte[]{(byte)(this.roomGrid[room][0] + this.roomGrid[room][2] - 1), (byte)(this.roomGrid[room][1] + this.routes[room][route][1] / 12), (byte)6, (byte)2, (byte)1, (byte)3}, 0, doors, length, 6);
               } else if(this.routes[room][route][1] < 0) {
                  doors = GameUtils.resizeByteArray(doors, length, 6);
                  byte[] door = new byte[]{(byte)(this.roomGrid[room][0] + this.routes[room][route][0] / 12), this.roomGrid[room][1], (byte)2, (byte)0, (byte)3, (byte)1};
                  System.arraycopy(door, 0, doors, length, 6);
               } else if(this.routes[room][route][1] / 12 >= this.roomGrid[room][3]) {
                  doors = GameUtils.resizeByteArray(doors, length, 6);
                  System.arraycopy(new byte[]{(byte)(this.roomGrid[room][0] + this.routes[room][route][0] / 12), (byte)(this.roomGrid[room][1] + this.roomGrid[room][3] - 1), (byte)2, (byte)6, (byte)3, (byte)1}, 0, doors, length, 6);
               }
            }

            for(int row = this.roomGrid[room][1]; row < this.roomGrid[room][1] + this.roomGrid[room][3]; ++row) {
               for(int col = this.roomGrid[room][0]; col < this.roomGrid[room][0] + this.roomGrid[room][2]; ++col) {
                  if(GameUtils.isFlagSet(this.visitedBits[cell >> 3], 128 >> (cell & 7))) {
                     ++visited;
                     // Cells are 7 px squares on a 6 px pitch, so neighbours share a one-pixel
                     // edge. Rooms with a fifth grid byte and an item not yet collected are
                     // coloured by that byte.
                     GameUtils.fillRectColor(graphics, col * 6, row * 6, 7, 7, this.roomGrid[room].length > 4 && !collected?(this.roomGrid[room][4] == 0?-65536:(this.roomGrid[room][4] == 1?-16711936:-33024)):-16776961);
                     // Edges are outlined only on the room's outer cells, so inner cells of a room
                     // merge into one block.
                     if(col == this.roomGrid[room][0]) {
                        GameUtils.fillRectColor(graphics, col * 6, row * 6, 1, 7, -256);
                     }

                     if(col == this.roomGrid[room][0] + this.roomGrid[room][2] - 1) {
                        GameUtils.fillRectColor(graphics, (col + 1) * 6, row * 6, 1, 7, -256);
                     }

                     if(row == this.roomGrid[room][1]) {
                        GameUtils.fillRectColor(graphics, col * 6, row * 6, 7, 1, -256);
                     }

                     if(row == this.roomGrid[room][1] + this.roomGrid[room][3] - 1) {
                        GameUtils.fillRectColor(graphics, col * 6, (row + 1) * 6, 7, 1, -256);
                     }

                     for(int door = 0; door < doors.length; door += 6) {
                        if(col == doors[door] && row == doors[door + 1]) {
                           GameUtils.fillRectColor(graphics, col * 6 + doors[door + 2], row * 6 + doors[door + 3], doors[door + 4], doors[door + 5], -16776961);
                        }
                     }
                  }

                  ++cell;
               }
            }
         }

         // Shows explored cells as a whole percentage of totalCells; for example, 31 of 124 cells
         // shows 25.
         GameUtils.drawSpriteTextAligned(graphics, this.world.sprites[9].frames, '0', 1, (new StringBuffer(String.valueOf(visited * 100 / this.totalCells))).append(":").toString(), 1, 0, 115, 115, 36);
         graphics.translate(-6, -6);
         this.world.sprites[9].draw(graphics, 6, 6);
         break;
      }
      default:
         this.world.render(graphics);
         break;
      }

      // In look mode a small cross marks the centre of the view.
      if(this.player != null && this.player.state == 26 && this.world.layers.length > 0) {
         int centerX = this.world.layers[0].viewWidth >> 1;
         int centerY = this.world.layers[0].viewHeight >> 1;
         GameUtils.fillRectColor(graphics, centerX - 3, centerY, 7, 1, -16711936);
         GameUtils.fillRectColor(graphics, centerX, centerY - 3, 1, 7, -16711936);
      }

      // rope between the hook and the player
      if(this.phase != 8 && this.world.sprites != null && this.hook != null && this.hook.visible) {
         // The rope runs from the hook to a point 2 px above the top of the player's shape.
         // atan2Fixed(dx, dy) feeds sin into the x step and cos into the y step. A dot is drawn
         // every 1024 fixed units, or 4 pixels.
         int screenX = this.world.getPixelX(this.hook.x, 0);
         int screenY = this.world.getPixelY(this.hook.y, 0);
         int distance = FixedMath.sqrtFixed(FixedMath.fixedMultiply(this.player.fixedX - this.hook.fixedX, this.player.fixedX - this.hook.fixedX) + FixedMath.fixedMultiply(this.player.fixedY - this.hook.fixedY + (this.player.shape.offsetY(0) - 2 << 8), this.player.fixedY - this.hook.fixedY + (this.player.shape.offsetY(0) - 2 << 8)));
         int angle;
         int stepX = FixedMath.sinFixed(angle = FixedMath.atan2Fixed(this.player.fixedX - this.hook.fixedX, this.player.fixedY - this.hook.fixedY + (this.player.shape.offsetY(0) - 2 << 8)));
         int stepY = FixedMath.cosFixed(angle);

         for(int along = 0; along < distance; along += 1024) {
            int pointX = screenX + FixedMath.fixedToInt(FixedMath.fixedMultiply(along, stepX)) - 1;
            int pointY = screenY + FixedMath.fixedToInt(FixedMath.fixedMultiply(along, stepY)) - 1;
            this.hook.frames.drawImage(graphics, 1, pointX, pointY);
         }
      }

      // The bars are fadeAmount pixels thick on a 128-pixel screen, so at the full 27 they leave
      // 74 pixels between them.
      if(this.wipeDirection == 0) {
         GameUtils.fillRectColor(graphics, 0, 0, 128, this.fadeAmount, -16777216);
         GameUtils.fillRectColor(graphics, 0, 128 - this.fadeAmount, 128, this.fadeAmount, -16777216);
      } else {
         GameUtils.fillRectColor(graphics, 0, 0, this.fadeAmount, 128, -16777216);
         GameUtils.fillRectColor(graphics, 128 - this.fadeAmount, 0, this.fadeAmount, 128, -16777216);
      }

      // Dialog shows only once the bars are closed, and only during the exit cutscene (state 32)
      // or the shop phase.
      if(this.transitionState == 1 && (this.player != null && this.player.state == 32 || this.phase == 7) && this.dialogBox.lines != null) {
         drawFrame(graphics, 1, 102, 126, 25, 1);
         this.dialogBox.paint(graphics, 10, 128 - (27 + this.dialogBox.viewHeight >> 1));
         // Sides 0-5 name the speaker, taken from the last three dialog lines at index length-3 +
         // side/2. Odd sides put the name box at the right edge. For example, side 3 uses line
         // length-2 on the right.
         if(this.dialogSide <= 5) {
            String speaker;
            int boxWidth = GameUtils.measureText(speaker = this.dialogLines[this.dialogLines.length - 3 + (this.dialogSide >> 1)]) + 6;
            int boxHeight = GameUtils.fontHeight + 6;
            int boxX = GameUtils.isFlagSet(this.dialogSide, 1)?128 - boxWidth:0;
            int boxY = 101 - boxHeight;
            GameUtils.fillRectColor(graphics, boxX, boxY, boxWidth, boxHeight, -16777216);
            drawFrame(graphics, boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2, 1);
            GameUtils.drawTextAligned(graphics, speaker, -1, 0, boxX + 3, boxY + 3, 0, 0, 0, 20);
         }
      }

      if(this.hudSprite != null && this.phase != 8) {
         this.hudSprite.setAnim(0);
         this.hudSprite.draw(graphics, 0, 0);
         this.hudSprite.setAnimFrame(1, this.alertLevel);
         this.hudSprite.draw(graphics, 0, 0);
         // The coin count uses the marker sprite's frames as digit glyphs.
         GameUtils.drawSpriteTextAligned(graphics, this.world.sprites[9].frames, '0', 1, (new StringBuffer()).append(this.coinCount).toString(), this.hudSprite.x + 21, this.hudSprite.y - 10, 1, 1, 20);
         if(this.health > 0) {
            this.hudSprite.setAnim(2);
            byte frame = this.hudSprite.partImages[this.hudSprite.frameParts[this.hudSprite.sequences[2][0] & 255][0]];
            // The health bar fills from the bottom up: for example, health 10 on a 16-pixel sprite
            // draws the lower 8 pixels.
            int fill = this.health * this.hudSprite.getHeight() / 20;
            GameUtils.drawImageRegion(graphics, this.hudSprite.frames.getImage(frame), 0, this.hudSprite.getHeight() - fill, this.hudSprite.getWidth(), fill, this.hudSprite.x + this.hudSprite.minX, this.hudSprite.y + this.hudSprite.minY + this.hudSprite.getHeight() - fill);
         }

         if(this.hudIconFlags > 0) {
            // hudIconFlags comes from updateHudIcons; its value minus 1 picks the frame of animation
            // 3.
            this.hudSprite.setAnimFrame(3, this.hudIconFlags - 1);
            this.hudSprite.draw(graphics, 0, 0);
         }

         // Hearts and gems print a number only above 1; a single one shows just its icon.
         if(this.heartCount > 1) {
            GameUtils.drawSpriteTextAligned(graphics, this.world.sprites[9].frames, '0', 1, (new StringBuffer()).append(this.heartCount).toString(), this.hudSprite.x - 17, this.hudSprite.y - 5, 1, 1, 40);
         }

         if(this.gemCount > 1) {
            GameUtils.drawSpriteTextAligned(graphics, this.world.sprites[9].frames, '0', 1, (new StringBuffer()).append(this.gemCount).toString(), this.hudSprite.x + 3, this.hudSprite.y - 5, 1, 1, 40);
         }

         if(this.flashTimer >= 0) {
            // The outline grows one pixel per side each frame around the slot at x offset
            // flashX*10.
            GameUtils.drawFrame(graphics, this.hudSprite.x - 25 + this.flashX * 10 - this.flashTimer, this.hudSprite.y - 13 - this.flashTimer, 9 + (this.flashTimer << 1), 9 + (this.flashTimer << 1), 1, -256);
         }
      }

      if(GameUtils.paused) {
         GameUtils.drawTextAligned(graphics, this.labels[1], -1, -16777216, 1, 0, 126, 127, 495, 40);
      } else if(this.overlayState > 0) {
         switch(this.overlayState) {
         case 1:
            this.menu.paintOverlay(graphics);
            break;
         case 2:
            if(this.transitionState == 1) {
               GameUtils.drawTextAligned(graphics, this.labels[1], -1, -16777216, 1, 0, 126, 127, 495, 36);
               GameUtils.drawTextAligned(graphics, this.labels[0], -1, -16777216, 1, 0, 126, 127, 495, 40);
            }
            break;
         default:
            break;
         }
      }

   }

   private final void updatePlayer() {
      // A cooldown freezes the player for that many frames; enemies and bosses set it to 2 on
      // hits, which pauses everything in the method.
      if(this.player.cooldown > 0) {
         --this.player.cooldown;
         return;
      }

      // A queued category becomes the state here with stateTick reset. setFlags then gives the new
      // state its flag set, masked by itemBits, which the checks after the state switch read.
      if(this.player.category != -1) {
         this.player.state = this.player.category;
         this.player.category = -1;
         this.player.stateTick = 0;
         switch(this.player.state) {
         case 0:
            // The first state drops the player onto the ground with a large downward speed, then
            // queues state 27.
            this.player.velX = 0;
            this.player.velY = 4096;
            this.world.moveSprite(this.player, -1, true);
            this.player.category = 27;
            break;
         case 1:
            this.player.vars[0] &= ~1;
            this.player.velX = 0;
            this.player.setAnim(0);
            this.setFlags(this.player, 4822796);
            break;
         case 2:
            this.player.setAnim(1);
            // -2529 is the upward launch speed; flag bits from 20751 let the air checks below run.
            this.player.velY = -2529;
            this.setFlags(this.player, 20751);
            break;
         case 3:
            // Reaching the exit stops the player and the trail. State 3 then falls until it lands
            // and queues cutscene state 32.
            this.showTrail = false;
            this.setFlags(this.player, 0);
            this.player.velX = 0;
            this.player.velY = 0;
            this.player.setAnim(2);
            break;
         case 4:
            this.player.setAnim(3);
            this.player.velX = 0;
            this.setFlags(this.player, 529424);
            break;
         case 5:
            this.player.vars[0] &= ~2;
            this.player.setAnimFrame(5, 0);
            this.player.velX = 0;
            this.player.velY = 0;
            this.setFlags(this.player, 4352);
            break;
         case 6:
            this.setFlags(this.player, 5376);
            this.player.setAnimFrame(5, 0);
            break;
         case 7:
            this.player.vars[0] &= ~2;
            this.player.setAnim(6);
            this.setFlags(this.player, 5377);
            break;
         case 8:
            this.player.vars[0] &= ~2;
            this.setFlags(this.player, 4096);
            this.player.setAnim(10);
            break;
         case 11:
            this.player.vars[0] &= ~2;
            this.player.setAnimFrame(9, 0);
            this.player.velY = 0;
            this.setFlags(this.player, 18432);
            break;
         case 12:
            this.player.drawOrder = 4;
            this.player.setAnim(23);
            this.setFlags(this.player, 8192);
            this.player.vars[0] &= ~1;
            // The dash moves the player 3072 fixed units, 12 pixels, per frame forward, and state
            // 12 ends after three frames.
            this.player.velX = this.forward(3072);
            this.player.velY = 0;
            break;
         case 14:
            this.player.setAnim(20);
            this.setFlags(this.player, 0);
            break;
         case 15:
            this.setFlags(this.player, 4195584);
            this.player.velX = this.forward(-3072);
            break;
         case 16:
            this.setFlags(this.player, 0);
            this.player.velX = 0;
            this.player.setAnimFrame(29, 0);
            break;
         case 17:
            this.setFlags(this.player, 2228480);
            this.player.setAnim(11);
            this.player.velX = this.forward(-1024);
            this.player.velY = -2048;
            // Death closes the bars; state 17 below waits for them to close before showing the
            // game-over prompt.
            this.nextTransition = 3;
            vibrate(1000);
            break;
         case 18:
            this.setFlags(this.player, 64);
            this.player.velX = 0;
            this.player.setAnimFrame(30, 0);
            break;
         case 20:
            this.player.vars[0] &= ~2;
            this.setFlags(this.player, 4325632);
            this.player.drawOrder = 4;
            this.player.setAnim(11);
            // The hit animation and the direction of the spark depend on the collides check;
            // knockback speed comes from whoever queued state 20.
            if(this.world.checkTileCollision(this.player, 0, 1, true)) {
               this.player.setAnim(3);
               this.spawnEffectDefault(5, this.player.fixedX, this.player.fixedY - 3584, Sprite.combineTransforms(this.player.mirror, 2));
            } else {
               this.spawnEffectDefault(5, this.player.fixedX, this.player.fixedY - 5120, this.player.mirror);
            }

            vibrate(100);
            --this.health;
            // Health 0 becomes -1 and adds bit 2097152, which stops seeing, zone entry and
            // pickups. The early return skips this frame's movement and tick counting.
            if(this.health <= 0) {
               this.health = -1;
               this.addFlags(this.player, 2097152);
               this.player.category = 17;
               return;
            }
            break;
         case 21:
            this.player.drawOrder = 4;
            this.player.setAnim(21);
            this.setFlags(this.player, 4757260);
            break;
         case 22:
            this.player.setAnim(22);
            this.setFlags(this.player, 0);
            break;
         case 23:
            this.setFlags(this.player, 4326656);
            this.player.velX = this.forward(-3072);
            this.player.setAnim(24);
            vibrate(10);
            this.spawnEffectDefault(9, this.player.fixedX + this.forward(1280), this.player.fixedY - 6400, this.player.mirror);
            break;
         case 24:
            this.setFlags(this.player, 266240);
            this.player.setAnim(25);
            this.player.velX = 0;
            break;
         case 25:
            this.setFlags(this.player, 2304);
            if(GameUtils.isFlagSet(this.groundFlags, 114)) {
               this.player.velX = 0;
               this.player.setAnim(26);
               break;
            }

            this.player.setAnim(10);
            break;
         case 26:
            this.setFlags(this.player, 0);
            this.player.velX = 0;
            if(this.player.currentSequence != 3 && this.player.currentSequence != 4) {
               this.player.setAnim(0);
               break;
            }

            this.player.setAnim(3);
            break;
         case 27:
            this.player.setAnim(2);
            this.setFlags(this.player, 22799);
            break;
         case 28:
            this.setFlags(this.player, 0);
            this.player.velX = 0;
            this.player.velY = 0;
            break;
         case 29:
            this.setFlags(this.player, 132352);
            this.player.setAnim(28);
            this.player.velX = this.forward(768);
            break;
         case 30:
            clearFlags(this.player, -131073);
            this.addFlags(this.player, 1408);
            this.player.velX = 0;
            this.player.setAnimFrame(31, 0);
            break;
         case 31:
            this.showTrail = true;
            this.setFlags(this.player, 9472);
            this.player.velX = 0;
            this.player.setAnimFrame(30, 0);
            break;
         case 32:
            this.nextTransition = 3;
            this.phaseTick = 0;
            this.dialogBox = new Menu(1, 108, Math.max(GameUtils.fontHeight, 21), -1, 0, 0, 2);
            this.dialogBox.keyCodes[3] = 134479904;
            this.dialogIndex = 0;
            // The cutscene's lines come from the resource entry named by exitZone[5]; each line
            // starts with a digit for dialogSide.
            this.dialogLines = GameScreen.splitBytes(GameUtils.readResourceEntry("/s", this.exitZone[5]), '\n');
            break;
         default:
            break;
         }
      }

      switch(this.player.state) {
      case 1:
         this.player.step();
         // From idle, holding 49232 queues the run state and key 8448 queues state 4.
         if(GameEngine.wasHeld(49232)) {
            this.player.category = 21;
         } else if(GameEngine.wasPressed(8448)) {
            this.player.category = 4;
         }

         this.handleWalkInput(0);
         break;
      case 2:
         if(this.player.animDone() && this.player.velY >= 0) {
            this.player.category = 27;
         }

         // A wall jump needs key 262176, flag bit 1 and contact of type 4 beside the player; bit
         // 256 is cleared so gravity does not pull during the kick.
         if(GameEngine.wasPressed(262176) && GameUtils.isFlagSet(this.player.flags[0], 1) && this.world.checkTileCollision(this.player, 4, 1, false)) {
            this.player.category = 11;
            clearFlags(this.player, 256);
         } else {
            this.handleWalkInput(768);
         }

         // vars[0] bit 1 is forward momentum: while set, the player drifts forward at 768 and
         // switches to animation 27 once rising slows.
         if(GameUtils.isFlagSet(this.player.vars[0], 1)) {
            if(this.player.velY >= -1536) {
               this.player.setAnim(27);
            }

            this.player.velX = this.forward(768);
         }
         break;
      case 3:
         this.player.velY += 384;
         this.world.moveSprite(this.player, -1, false);
         if(this.player.velY == 0) {
            this.player.setAnim(0);
            this.player.category = 32;
         }

         // The return skips everything after the switch, so movement here comes only from this
         // moveSprite.
         return;
      case 4:
         if(GameEngine.wasHeld(this.player.face == 2?32832:16400) && GameUtils.isFlagSet(this.player.flags[0], 16)) {
            this.player.category = 29;
         } else if(GameEngine.wasPressed(4100)) {
            // Standing up is tested by swapping to animation 0's shape for the collision check,
            // then restoring animation 3.
            this.player.setAnim(0);
            if(!this.world.checkTileCollision(this.player, 0, 3, true)) {
               this.player.category = 1;
            }

            this.player.setAnim(3);
         } else if(GameEngine.wasPressed(8448)) {
            // Key 8448 drops through a platform: the player moves one pixel down, and if no type-1
            // collision is found there it stays down and falls. Otherwise it moves back.
            ++this.player.y;
            if(this.world.checkTileCollision(this.player, 1, 1, false)) {
               --this.player.y;
            } else {
               this.player.fixedY += 256;
               this.player.category = 27;
            }
         }

         this.handleWalkInput(0);
         break;
      case 5:
         this.handleWalkInput(0);
         if(GameEngine.wasHeld(49232)) {
            this.player.category = 6;
         }

         if(GameEngine.wasPressed(8448)) {
            this.player.move(0, 256);
            this.player.category = 27;
            break;
         }

         if(GameEngine.wasPressed(4110)) {
            this.player.category = 2;
         }
         break;
      case 6:
         // Movement happens only on frames 6 and 9 of every 12, at 768 (3 px), so this state
         // advances 6 px per 12 frames.
         if(this.player.stateTick % 12 == 0) {
            this.handleWalkInput(0);
            this.player.step();
         } else if(this.player.stateTick % 12 == 3) {
            this.player.step();
         } else if(this.player.stateTick % 12 == 6) {
            this.handleWalkInput(768);
            this.player.step();
         } else if(this.player.stateTick % 12 == 9) {
            this.handleWalkInput(768);
            this.player.step();
         } else {
            this.handleWalkInput(0);
         }

         if(!GameEngine.wasHeld(49232)) {
            this.player.category = 5;
         }
         break;
      case 7:
         if(GameEngine.wasPressed(0x2100 | (this.player.face == 2?16402:32840))) {
            this.player.move(0, 256);
            this.player.category = 27;
         } else if(GameEngine.wasPressed(4110)) {
            // The player is moved up and forward by its own size to test the space above the
            // ledge, then moved back. The climb (state 14) is queued only if that spot is free of
            // the map and layer-0 sprites.
            this.player.move(this.forward(this.player.shape.width(0) << 8), -this.player.shape.height(0) << 8);
            if(!this.world.checkTileCollision(this.player, 0, 1, true) && !this.world.checkCollision(this.player, 0, this.world.spriteLayers[0], 0, true)) {
               this.player.category = 14;
            }

            this.player.move(-this.forward(this.player.shape.width(0) << 8), this.player.shape.height(0) << 8);
         } else if(GameEngine.wasPressed(262176) && GameUtils.isFlagSet(this.player.flags[0], 1)) {
            this.player.category = 11;
            clearFlags(this.player, 256);
         }

         this.handleWalkInput(0);
         break;
      case 11:
         // The kick is split over two frames: frame 1 pushes away from the wall (6720 back, 2304
         // up) and turns, frame 2 adds forward drift.
         if(this.player.stateTick == 1) {
            this.player.velX = this.forward(-6720);
            this.player.velY = -2304;
            this.addFlags(this.player, 256);
            this.player.turn(2);
            this.player.animDone();
         } else if(this.player.stateTick == 2) {
            this.player.velX = this.forward(1152);
            this.addFlags(this.player, 8);
         }

         // After the kick, falling starts momentum; touching another wall stops the climb, and
         // tapping 262176 after the animation chains another wall jump.
         if(this.player.stateTick > 2) {
            if(this.player.velY > 0) {
               this.player.category = 27;
               this.player.vars[0] |= 1;
               setForwardSpeed(this.player, 768);
               break;
            }

            if(this.world.checkTileCollision(this.player, 4, 1, false)) {
               clearFlags(this.player, 256);
               this.player.velY = 0;
               if(this.player.animDone()) {
                  if(GameEngine.wasActive(262176)) {
                     this.player.category = 11;
                     break;
                  }

                  this.player.category = 27;
               }
            }
         }
         break;
      case 12:
         if(this.player.stateTick >= 3) {
            this.player.category = 27;
         }
         break;
      case 14:
         if(this.player.animDone()) {
            this.player.setAnim(2);
            this.player.category = 27;
         }

         if(this.player.stateTick == 2) {
            this.player.move(this.forward(this.player.shape.width(0) << 8), -this.player.shape.height(0) << 8);
         }
         break;
      case 15:
         // Knockback halves until 768 or less, then stops: 3072 takes 1536, 768, then 0 and idle.
         if(Math.abs(this.player.velX) > 768) {
            this.player.velX >>= 1;
            break;
         }

         this.player.velX = 0;
         this.player.category = 1;
         break;
      case 16:
         if(this.player.stateTick > 0 && this.player.animDone()) {
            this.player.category = 1;
            break;
         }

         if(this.player.stateTick > 3 && GameEngine.wasActive(8448)) {
            this.player.category = 18;
         }
         break;
      case 17:
         if(this.player.stateTick > 0) {
            // Game over opens once the bars are closed, either after falling 100 px below the map
            // or after landing and at least 12 frames in this state.
            if(this.player.y >= this.world.mapH + 100 && this.transitionState == 1) {
               this.overlayState = 2;
               this.player.state = -1;
               break;
            }

            if(this.player.stateTick == 3) {
               this.player.animDone();
               break;
            }

            if(this.player.stateTick > 1) {
               if(this.player.velY > 0) {
                  this.player.setAnimFrame(11, 2);
                  break;
               }

               if((this.groundFlags & 0x42) != 0) {
                  this.player.velX = 0;
                  if(this.player.animDone() && this.player.stateTick >= 12 && this.transitionState == 1) {
                     this.overlayState = 2;
                     this.player.state = -1;
                  }
               }
            }
         }
         break;
      case 18:
         if(this.player.stateTick > 0 && this.player.animDone()) {
            this.player.category = 1;
            break;
         }

         // After three frames, taps can chain into state 30 or 31 when flag bit 64 allows, or into
         // state 16 with 262176.
         if(this.player.stateTick > 3) {
            if(GameEngine.wasActive(4100) && GameUtils.isFlagSet(this.player.flags[0], 64)) {
               this.player.category = 30;
               break;
            }

            if(GameEngine.wasActive(this.player.face == 2?32832:16400) && GameUtils.isFlagSet(this.player.flags[0], 64)) {
               this.player.category = 31;
               break;
            }

            if(GameEngine.wasActive(262176)) {
               this.player.category = 16;
            }
         }
         break;
      case 20:
         if(this.player.stateTick > 4) {
            if(this.player.currentSequence == 3) {
               this.player.category = 4;
               break;
            }

            this.player.category = 27;
         }
         break;
      case 21:
         this.player.step();
         if(this.handleWalkInput(768) == 0) {
            this.player.category = 1;
         }
         break;
      case 22:
         if(this.player.animDone()) {
            this.player.move(0, -this.player.shape.height(0) << 8);
            this.player.setAnim(2);
            this.player.category = 27;
         }
         break;
      case 23:
         if(Math.abs(this.player.velX) > 768) {
            this.player.velX >>= 1;
         } else {
            this.player.velX = 0;
         }

         if(this.player.stateTick > 3) {
            this.player.category = 1;
         }
         break;
      case 24:
         if(this.player.stateTick == 1) {
            this.player.drawOrder = 0;
         }

         if(GameEngine.wasPressed(8448)) {
            this.player.drawOrder = 4;
            this.player.category = 1;
         }

         this.handleWalkInput(0);
         break;
      case 26:
         this.updateLookMode();
         break;
      case 27:
         if(this.player.stateTick > 0) {
            this.player.animDone();
         }

         if(GameEngine.wasPressed(262176) && GameUtils.isFlagSet(this.player.flags[0], 1) && this.world.checkTileCollision(this.player, 4, 1, false)) {
            this.player.category = 11;
            clearFlags(this.player, 256);
            break;
         }

         this.handleWalkInput(768);
         break;
      case 29:
         if(this.player.animDone()) {
            this.player.velX = 0;
            this.player.setAnim(3);
            this.player.category = 4;
         }
         break;
      case 30:
         if(this.player.stateTick > 0 && this.player.animDone()) {
            this.player.category = 1;
         } else if(this.player.stateTick > 6) {
            if(GameEngine.wasActive(this.player.face == 2?32832:16400) && GameUtils.isFlagSet(this.player.flags[0], 128)) {
               this.player.category = 31;
            } else if(GameEngine.wasActive(262176)) {
               this.player.category = 16;
            }
         }

         // Frames 3 to 5 step the player forward at 768; the rest of the state holds still.
         if(this.player.stateTick > 2 && this.player.stateTick < 6) {
            this.player.velX = this.forward(768);
            break;
         }

         this.player.velX = 0;
         break;
      case 31:
         if(this.player.stateTick > 0 && this.player.animDone()) {
            this.player.category = 1;
         }

         // Frame 5 clears bit 8192, which ends the afterimage trail.
         if(this.player.stateTick == 5) {
            clearFlags(this.player, 8192);
         }

         if(this.player.stateTick == 2) {
            this.player.velX = this.forward(3072);
            break;
         }

         if(this.player.stateTick > 2) {
            this.player.velX = this.player.velX >> 1;
         }
         break;
      case 32:
         // The script only advances with the bars fully closed; the return skips normal physics
         // for the whole cutscene.
         if(this.transitionState == 1) {
            this.playCutscene();
         }

         return;
      default:
         break;
      }

      // double tap towards one side starts a dash
      if(GameUtils.isFlagSet(this.player.flags[0], 4)) {
         // The counter starts at -1 or 1 and doubles each frame: 2, 4, 8, 16, then 32 resets it,
         // so the second press must come within four frames. -16401 and -32833 are the complements
         // of the two direction masks, so any other key cancels.
         if(this.doubleTapTimer == 0) {
            if(GameEngine.wasPressed(16400)) {
               this.doubleTapTimer = -1;
            } else if(GameEngine.wasPressed(32832)) {
               this.doubleTapTimer = 1;
            }
         } else {
            this.doubleTapTimer += this.doubleTapTimer;
            if(Math.abs(this.doubleTapTimer) > 16 || GameEngine.wasPressed(this.doubleTapTimer < 0?-16401:-32833)) {
               this.doubleTapTimer = 0;
            } else if(GameEngine.wasPressed(this.doubleTapTimer < 0?16400:32832)) {
               this.player.category = 12;
               this.doubleTapTimer = 0;
            }
         }
      } else {
         this.doubleTapTimer = 0;
      }

      // A jump is allowed with flag bit 512, or once more in the air through bit 2 while vars[0]
      // bit 2 is clear. Pressing 10 or holding run gives it forward momentum, and the extra air
      // jump sets bit 2 so it cannot repeat.
      if((GameUtils.isFlagSet(this.player.flags[0], 512) || GameUtils.isFlagSet(this.player.flags[0], 2) && !GameUtils.isFlagSet(this.player.vars[0], 2)) && GameEngine.wasPressed(4110)) {
         if(!GameEngine.wasPressed(10) && !GameEngine.wasHeld(49232)) {
            this.player.vars[0] &= ~1;
         } else {
            this.player.vars[0] |= 1;
         }

         if(!GameUtils.isFlagSet(this.player.flags[0], 512) && !GameUtils.isFlagSet(this.player.vars[0], 2)) {
            this.player.vars[0] |= 2;
            this.player.setAnimFrame(2, 0);
         }

         this.handleWalkInput(Math.abs(this.player.velX));
         this.player.category = 2;
      }

      if(GameUtils.isFlagSet(this.player.flags[0], 32768) && GameEngine.wasPressed(262176)) {
         this.player.category = 16;
      }

      // Using a gem spends one, flashes HUD slot 2, and enters state 30 with bit 131072. Hazards
      // and projectile hits skip a player with that bit; the cooldown holds the player for four
      // frames.
      if(GameUtils.isFlagSet(this.player.flags[0], 4194304) && this.gemCount > 0 && GameEngine.wasPressed(1024)) {
         --this.gemCount;
         this.flashSlot(2);
         this.player.category = 30;
         this.addFlags(this.player, 131072);
         this.spawnEffectDefault(0, this.player.fixedX, this.player.fixedY - 3840, 0);
         this.spawnEffectDefault(0, this.player.fixedX, this.player.fixedY - 3840, 2);
         this.player.cooldown = 4;
      }

      if(GameUtils.isFlagSet(this.player.flags[0], 524288) && GameEngine.wasPressed(512) && this.alertLevel != 2) {
         this.player.category = 26;
      }

      // A heart can only be used standing idle below full health. It spawns three kind-3 pickups
      // that fly back to the player.
      if(this.player.state == 1 && this.health < 20 && this.heartCount > 0 && GameEngine.wasPressed(2048)) {
         --this.heartCount;
         this.flashSlot(0);
         this.spawnPickups(3, 3, this.player.fixedX, this.player.y - (this.player.shape.height(0) >> 1) << 8);
      }

      if(GameUtils.isFlagSet(this.player.flags[0], 256)) {
         // Gravity adds 384 per frame up to 3072, so a fall reaches top speed in eight frames.
         this.player.velY += 384;
         if(this.player.velY > 3072) {
            this.player.velY = 3072;
         }
      }

      this.showTrail = GameUtils.isFlagSet(this.player.flags[0], 8192);
      this.groundFlags = this.world.moveSprite(this.player, -1, false);
      // A cell is 12 by 12 tiles of 12 px, so x 300 is tile 25 and cell 2. The clamp keeps the
      // last partial cell inside the grid.
      this.cellX = (byte)(this.player.x / 12 / 12);
      this.cellY = (byte)(this.player.y / 12 / 12);
      if(this.cellX >= this.gridSize[2]) {
         this.cellX = (byte)(this.gridSize[2] - 1);
      }

      if(this.cellY >= this.gridSize[3]) {
         this.cellY = (byte)(this.gridSize[3] - 1);
      }

      // mark the current map cell as visited
      int cell = this.cellOffset + this.cellY * this.gridSize[2] + this.cellX;
      this.visitedBits[cell >> 3] |= 128 >> (cell & 7);
      // Touching collision type 8 without bit 131072 throws the player back and up into the hurt
      // state; the return skips the rest of the frame.
      if(!GameUtils.isFlagSet(this.player.flags[0], 131072) && this.world.checkTileCollision(this.player, 0, 8, true)) {
         this.player.velX = this.forward(-768);
         this.player.velY = -2529;
         this.player.category = 20;
         this.player.vars[0] |= 1;
         clearFlags(this.player, 8);
         return;
      }

      if(this.player.x < 0) {
         this.player.setFixedPos(0, this.player.fixedY);
      } else if(this.player.x >= this.world.mapW) {
         this.player.setFixedPos(this.world.mapW - 1 << 8, this.player.fixedY);
      }

      if(this.exitZone != null && Sprite.hitTestRect(this.player, 0, this.exitZone[1] * 12, this.exitZone[2] * 12, this.exitZone[3] * 12, this.exitZone[4] * 12)) {
         this.player.category = 3;
         return;
      }

      // Falling 100 px past the bottom sets state 17 directly, skipping its entry. Health is
      // forced to -1 and the bars start closing.
      if(this.player.y > this.world.mapH + 100) {
         this.player.velX = 0;
         this.player.velY = 0;
         clearFlags(this.player, 256);
         this.player.state = 17;
         this.player.setFixedPos(this.player.fixedX, this.world.mapH + 100 << 8);
         this.health = -1;
         this.nextTransition = 3;
      }

      // While falling with flag bit 1024 and no ground contact, a test 13 px lower looks for type
      // 7. If there is none, the player switches to the falling state.
      if(GameUtils.isFlagSet(this.player.flags[0], 1024) && this.player.velY > 0 && !GameUtils.isFlagSet(this.groundFlags, 114)) {
         this.player.y += 13;
         if(!this.world.checkTileCollision(this.player, 0, 7, false)) {
            this.player.category = 27;
         }

         this.player.y -= 13;
      }

      // Landing clears both momentum bits and picks idle, run or state 25's anim 26, depending on
      // keys and state.
      if(GameUtils.isFlagSet(this.player.flags[0], 2048) && GameUtils.isFlagSet(this.groundFlags, 66)) {
         this.player.vars[0] &= ~1;
         if(this.player.state == 25) {
            this.player.velX = 0;
            this.player.setAnim(26);
         } else if(GameEngine.wasHeld(49232)) {
            this.player.category = 21;
            this.player.setAnim(21);
         } else {
            this.player.category = 1;
            this.player.setAnim(0);
         }

         this.player.vars[0] &= ~2;
      }

      // With flag bit 16384, wall contact bits choose between state 7 and state 5 and end forward
      // momentum.
      if(GameUtils.isFlagSet(this.player.flags[0], 16384)) {
         if(GameUtils.isFlagSet(this.groundFlags, 16)) {
            this.player.category = 7;
            this.player.vars[0] &= ~1;
         } else if(GameUtils.isFlagSet(this.groundFlags, 32)) {
            this.player.category = 5;
            this.player.vars[0] &= ~1;
         }
      }

      ++this.player.stateTick;
   }

   private final void updateEnemy(Sprite enemy) {
      // Enemies use the same queue-and-apply pattern as the player: cooldown pauses them, and
      // category becomes state with stateTick reset.
      if(enemy.cooldown > 0) {
         --enemy.cooldown;
         return;
      }

      if(enemy.category != -1) {
         enemy.state = enemy.category;
         enemy.category = -1;
         enemy.stateTick = 0;
         switch(enemy.state) {
         case 0:
            // The first state keeps the low six bits of kind and stores the spawn x in marks[0] as
            // the patrol home. Kind bit 32 then selects state 12, bit 4 the patrol, and anything
            // else the waiting state.
            enemy.kind &= 0x3f;
            enemy.marks[0] = enemy.x;
            this.dropToGround(enemy);
            if(GameUtils.isFlagSet(enemy.kind, 32)) {
               enemy.category = 12;
               return;
            }

            if(GameUtils.isFlagSet(enemy.kind, 4)) {
               enemy.category = 1;
               return;
            }

            enemy.category = 11;
            return;
         case 1:
            enemy.kind &= 0x1f;
            this.setFlags(enemy, 88);
            setForwardSpeed(enemy, 256);
            enemy.setAnim(5);
            break;
         case 2:
            this.setFlags(enemy, 100);
            enemy.setAnim(6);
            break;
         case 3:
            // The attack state first faces the player; if the player is out of shape 4's reach the
            // enemy chases instead.
            if(enemy.face == 2?enemy.x > this.player.x:enemy.x < this.player.x) {
               enemy.turn(2);
            }

            if(!TileMap2.checkPairCollision(enemy, 4, this.player, 0, false)) {
               enemy.category = 2;
               return;
            }

            this.setFlags(enemy, 228);
            enemy.setAnimFrame(1, 0);
            enemy.velX = 0;
            break;
         case 4:
            this.setFlags(enemy, 164);
            enemy.setAnimFrame(1, 0);
            enemy.velX = enemy.face == 2?-3072:3072;
            vibrate(10);
            // Both sparks appear midway between enemy and player, one per mirror value, for a
            // clash.
            this.spawnEffectDefault(9, enemy.fixedX + this.player.fixedX >> 1, enemy.fixedY - 5120, 0);
            this.spawnEffectDefault(9, enemy.fixedX + this.player.fixedX >> 1, enemy.fixedY - 5120, 2);
            break;
         case 5:
            // Death keeps only bit 512 (the takedown mark) and adds 256, so findInteraction and
            // alertEnemies skip the body.
            clearFlags(enemy, -513);
            this.addFlags(enemy, 256);
            enemy.setAnim(2);
            break;
         case 6:
            this.setFlags(enemy, 96);
            enemy.setAnimFrame(1, 0);
            enemy.velX = 0;
            this.raiseAlert(1);
            this.spawnEffectDefault(10, enemy.fixedX, enemy.fixedY, 0);
            break;
         case 7:
            if(enemy.face == this.player.face) {
               enemy.turn(2);
            }

            this.spawnEffect(5, enemy.fixedX, enemy.fixedY - 5376, enemy.mirror, 3);
            // Each hit lowers vars[0]; the enemy dies once it is below -9, so from 0 it takes ten
            // hits.
            if(--enemy.vars[0] < -9) {
               enemy.category = 5;
               return;
            }

            enemy.velX = enemy.face == 2?-640:640;
            this.setFlags(enemy, 164);
            enemy.setAnim(3);
            this.world.moveSprite(enemy, -1, false);
            break;
         case 8:
            enemy.velX = enemy.face == 2?-3072:3072;
            this.setFlags(enemy, 228);
            enemy.setAnim(7);
            vibrate(10);
            this.spawnEffectDefault(9, enemy.fixedX, enemy.fixedY - 5120, enemy.mirror);
            break;
         case 11:
            this.setFlags(enemy, 80);
            enemy.velX = 0;
            if(enemy.kind == 0) {
               enemy.category = 11;
            }

            enemy.setAnim(0);
            break;
         case 12:
            enemy.setAnim(0);
            break;
         case 13:
            this.setFlags(enemy, 80);
            enemy.velX = 0;
            break;
         case 14:
            this.setFlags(enemy, 228);
            enemy.setAnimFrame(1, 0);
            break;
         case 15:
            this.setFlags(enemy, 164);
            enemy.setAnim(8);
            enemy.velX = 0;
            enemy.velY = 0;
            // After a fall a new patrol home is set on the side it moved toward. Kind bits 16 or 8
            // add 48 or 24 px to the right; bits 1 or 2 take 48 or 24 px to the left.
            if(enemy.x > enemy.marks[0]) {
               if(GameUtils.isFlagSet(enemy.kind, 16)) {
                  enemy.marks[0] = (short)(enemy.x + 48);
                  break;
               }

               if(GameUtils.isFlagSet(enemy.kind, 8)) {
                  enemy.marks[0] = (short)(enemy.x + 24);
                  break;
               }

               enemy.marks[0] = enemy.x;
               break;
            }

            if(GameUtils.isFlagSet(enemy.kind, 1)) {
               enemy.marks[0] = (short)(enemy.x - 48);
               break;
            }

            if(GameUtils.isFlagSet(enemy.kind, 2)) {
               enemy.marks[0] = (short)(enemy.x - 24);
               break;
            }

            enemy.marks[0] = enemy.x;
            break;
         default:
            break;
         }
      }

      switch(enemy.state) {
      case 1:
         // If the collision test in front comes back false the enemy stops and waits, which then
         // turns it around.
         if(!this.world.checkTileCollision(enemy, 3, 7, true)) {
            enemy.velX = 0;
            enemy.category = 11;
            break;
         }

         this.world.moveSprite(enemy, -1, false);
         if(enemy.velX == 0) {
            enemy.category = 11;
         } else {
            // patrol slot relative to the starting position
            int slot = (enemy.x - enemy.marks[0] + 72) / 24 - 3;
            // Kind's low bits, shifted by the slot, decide whether the enemy turns back here
            // (state 11) or pauses to look around (state 13). vars[1] remembers the slot so each
            // pause happens once.
            if(enemy.face == 2?slot >= -4 && !GameUtils.isFlagSet(enemy.kind, 63 >> 6 - (2 - slot)):slot <= 2 && !GameUtils.isFlagSet(enemy.kind, 63 << 2 - slot - 1 + 1)) {
               enemy.category = 11;
               enemy.velX = 0;
               enemy.vars[1] = (byte)(enemy.face == 2?slot - 1:slot + 1);
            } else if(slot != enemy.vars[1] && (enemy.face == 2?slot >= -1 && GameUtils.isFlagSet(enemy.kind, 1 << 2 - slot):slot <= 0 && GameUtils.isFlagSet(enemy.kind, 1 << 2 - slot - 1))) {
               enemy.category = 13;
               enemy.vars[1] = (byte)slot;
            }
         }

         if(enemy.inView && enemy.stateTick % 3 == 0) {
            enemy.step();
         }
         break;
      case 2:
         // The chase keeps raising the alert while the player is seen, and ends back in patrol
         // once the alert drops to 1.
         if(this.canSeePlayer(enemy, false)) {
            this.raiseAlert(2);
         }

         if(enemy.face == 2?enemy.x > this.player.x:enemy.x < this.player.x) {
            enemy.turn(2);
         }

         if(this.alertLevel == 1) {
            enemy.category = 1;
            break;
         }

         if(TileMap2.checkPairCollision(enemy, 4, this.player, 0, false)) {
            enemy.category = 3;
            break;
         }

         // When the player is above and the ground ahead ends, or is within 2 px horizontally, the
         // enemy stops and watches (state 14).
         if(this.player.y <= enemy.y && !this.world.checkTileCollision(enemy, 3, 7, true) || Math.abs(enemy.x - this.player.x) <= 2) {
            enemy.category = 14;
            break;
         }

         setForwardSpeed(enemy, 576);
         if(enemy.inView && enemy.stateTick % 2 == 0) {
            enemy.step();
         }

         this.world.moveSprite(enemy, -1, false);
         if(enemy.velX == 0) {
            enemy.category = 14;
         }
         break;
      case 3:
         this.raiseAlert(2);
         // Frame 10 clears bit 64, the bit the counter roll tests. Frame 14 checks for a clash;
         // from frame 14 on, contact hurts the player unless it carries bit 131072.
         if(enemy.stateTick == 10) {
            clearFlags(enemy, 64);
         } else if(enemy.stateTick >= 14 && !GameUtils.isFlagSet(this.player.flags[0], 131072)) {
            if(enemy.stateTick == 14 && TileMap2.checkPairCollision(enemy, 4, this.player, 5, true)) {
               enemy.category = 4;
               this.player.stepBack();
               this.player.category = 15;
               return;
            }

            if(TileMap2.checkPairCollision(enemy, 4, this.player, 0, true)) {
               // A player facing the enemy with flag bit 65536 blocks (state 23); otherwise takes
               // a hit.
               if(this.player.face != enemy.face && GameUtils.isFlagSet(this.player.flags[0], 65536)) {
                  this.player.category = 23;
                  this.player.setAnim(24);
               } else {
                  this.player.velX = 0;
                  this.player.category = 20;
               }
            }
         }

         // The animation advances only on frames 10, 13 and 14; at 16 the attack loops.
         if(enemy.stateTick != 10 && enemy.stateTick != 13 && enemy.stateTick != 14) {
            if(enemy.stateTick >= 16) {
               enemy.category = 3;
            }
            break;
         }

         enemy.animDone();
         break;
      case 4:
         if(Math.abs(enemy.velX) > 768) {
            enemy.velX >>= 1;
         } else {
            enemy.velX = 0;
         }

         this.world.moveSprite(enemy, -1, true);
         if(enemy.stateTick > 3) {
            enemy.category = 3;
         }
         break;
      case 5:
         if(enemy.stateTick > 0 && enemy.animDone()) {
            enemy.category = 10;
            this.dropLoot(enemy);
         }

         ++enemy.stateTick;
         return;
      case 6:
         if(this.alertLevel == 0) {
            enemy.category = 1;
            break;
         }

         if(this.alertLevel == 2) {
            enemy.category = 2;
            break;
         }

         // Frames not seen subtract 2 against the +1 at the end, so the count drops by one each
         // frame unseen. Seven frames seen in a row trigger the chase.
         if(this.canSeePlayer(enemy, true)) {
            this.raiseAlert(1);
         } else if(enemy.stateTick > 0) {
            enemy.stateTick -= 2;
         }

         if(enemy.stateTick > 6) {
            enemy.category = 2;
            this.spawnEffectDefault(11, enemy.fixedX, enemy.fixedY, 0);
         }
         break;
      case 7:
         this.raiseAlert(2);
         if(enemy.stateTick == 1) {
            enemy.velX = 0;
         }

         if(enemy.stateTick > 6) {
            enemy.category = 3;
         }
         break;
      case 8:
         if(Math.abs(enemy.velX) > 768) {
            enemy.velX >>= 1;
         } else {
            enemy.velX = 0;
         }

         this.world.moveSprite(enemy, -1, true);
         if(enemy.stateTick > 3) {
            enemy.category = 3;
         }
         break;
      case 10:
         return;
      case 11:
         if(enemy.stateTick >= 20) {
            enemy.turn(2);
            enemy.category = 1;
         }
         break;
      case 12:
         // Stationary enemies of state 12 emit effect 12 or 13, depending on mirror, every 15
         // frames.
         if(enemy.stateTick % 15 == 0) {
            this.spawnEffectDefault(enemy.mirror == 0?12:13, enemy.fixedX, enemy.fixedY, 0);
         }
         break;
      case 13:
         if(enemy.stateTick == 5) {
            enemy.turn(2);
            break;
         }

         if(enemy.stateTick == 30) {
            enemy.turn(2);
            enemy.category = 1;
         }
         break;
      case 14:
         if(enemy.face == 2?enemy.x > this.player.x:enemy.x < this.player.x) {
            enemy.turn(2);
         }

         if(this.canSeePlayer(enemy, false)) {
            this.raiseAlert(2);
            if(TileMap2.checkPairCollision(enemy, 4, this.player, 0, false)) {
               enemy.category = 3;
               break;
            }

            if(Math.abs(enemy.x - this.player.x) > 2 && (this.player.y > enemy.y || this.world.checkTileCollision(enemy, 3, 7, true))) {
               // The enemy steps one pixel forward to test for floor, then steps back; it chases
               // only if the step would be supported.
               enemy.move(enemy.face == 2?256:-256, 0);
               boolean blocked = this.world.checkTileCollision(enemy, 0, 7, true);
               enemy.move(enemy.face == 2?-256:256, 0);
               if(!blocked) {
                  enemy.category = 2;
               }
            }
            break;
         }

         if(this.alertLevel == 1) {
            enemy.category = 1;
         }
         break;
      case 15:
         enemy.velY += 384;
         this.world.moveSprite(enemy, -1, true);
         if(enemy.velY == 0) {
            enemy.setAnim(1);
            enemy.category = 2;
         }
         break;
      default:
         break;
      }

      // Enemies with flag bit 4 check for type-1 ground one pixel below. With none, both state and
      // category are set to 15 so the entry runs next frame.
      if(enemy.state != 15 && GameUtils.isFlagSet(enemy.flags[0], 4)) {
         ++enemy.y;
         if(!this.world.checkTileCollision(enemy, 1, 7, false)) {
            enemy.category = 15;
            enemy.state = 15;
         }

         --enemy.y;
      }

      if(enemy.inView && enemy.state != 15) {
         // Contact with the player's shape 5 either counters, when flag 64 is set, they face each
         // other and a 0-100 roll is at or below aggression, or takes a hit. Both pause two
         // frames, and the player's pause is never extended.
         if(TileMap2.checkPairCollision(enemy, 0, this.player, 5, true)) {
            if(GameUtils.isFlagSet(enemy.flags[0], 64) && enemy.face != this.player.face && GameUtils.randomInt(0, 100) <= this.aggression) {
               enemy.category = 8;
               enemy.setAnim(7);
               enemy.cooldown = 2;
               if(this.player.cooldown == 0) {
                  this.player.cooldown = 2;
               }
            } else {
               enemy.category = 7;
               enemy.cooldown = 2;
               if(this.player.cooldown == 0) {
                  this.player.cooldown = 2;
               }

               this.spawnEffectDefault(6, enemy.x + GameUtils.randomInt(-2, 2) << 8, enemy.y - 12 + GameUtils.randomInt(-2, 2) << 8, enemy.mirror);
            }
         }

         // Flag bit 16 lets the enemy notice a visible player: it chases at full alert, otherwise
         // it turns suspicious.
         if(GameUtils.isFlagSet(enemy.flags[0], 16) && this.canSeePlayer(enemy, true)) {
            if(this.alertLevel == 2) {
               enemy.category = 2;
            } else {
               enemy.category = 6;
            }
         }
      }

      // Falling past the map leaves only bit 256 and the inert state 10.
      if(enemy.y + enemy.minY > this.world.mapH) {
         this.setFlags(enemy, 256);
         enemy.category = 10;
      }

      ++enemy.stateTick;
   }

   private final boolean canSeePlayer(Sprite watcher, boolean needsLight) {
      // Bit 2097152 hides the player always; bit 262144 hides it only from checks that need light.
      if(needsLight && GameUtils.isFlagSet(this.player.flags[0], 262144) || GameUtils.isFlagSet(this.player.flags[0], 2097152)) {
         return false;
      }

      // The player must be ahead of the watcher's facing and within 75 px (5625 is 75 squared) of
      // an eye 26 px above the watcher. For example, dx 60 and dy -45 give exactly 5625, still
      // inside.
      if(watcher.face == 2?watcher.x <= this.player.x:watcher.x >= this.player.x) {
         int dx = this.player.x - watcher.x;
         int dy = this.player.y + this.player.shape.offsetY(0) + (this.player.shape.height(0) >> 1) - (watcher.y - 26);
         if(dx * dx + dy * dy <= 5625) {
            int angle = dx == 0 && dy == 0?0:(FixedMath.atan2Fixed(-dy << 8, dx << 8) >> 8) + 360;
            // The angle plus 360 must fall within 30 of 360 for face 2 or within 30 of 540
            // otherwise, unless shape 2 already overlaps the player; then a clear line is
            // required.
            if(TileMap2.checkPairCollision(watcher, 2, this.player, 0, false) || (watcher.face == 2?angle >= 330 && angle <= 390:angle >= 510 && angle <= 570)) {
               if(this.lineBlocked(watcher.x, watcher.y - 26, this.player.x, this.player.y + this.player.shape.offsetY(0) + (this.player.shape.height(0) >> 1))) {
                  return false;
               }

               return true;
            }
         }
      }

      return false;
   }

   private final void raiseAlert(int level) {
      // The level only rises or stays. Level 2 also wakes idle enemies, and nextAlertLevel -1 cancels
      // any queued decay.
      if(!GameUtils.isFlagSet(this.player.flags[0], 2097152) && level >= this.alertLevel) {
         if(level == 2) {
            this.alertEnemies();
         }

         this.alertLevel = (byte)level;
         this.alertTicks = 0;
         this.nextAlertLevel = -1;
      }

   }

   private final void updateAlert() {
      // A queued level is applied first, so raiseAlert's alertTicks reset and updateAlert's decay
      // never apply in the same tick.
      if(this.nextAlertLevel != -1) {
         this.alertLevel = this.nextAlertLevel;
         this.nextAlertLevel = -1;
         this.alertTicks = 0;
      }

      switch(this.alertLevel) {
      case 1:
         // After 51 frames at a level one step down is queued: 2 drops to 1, and 1 to 0.
         if(this.alertTicks > 50) {
            this.nextAlertLevel = 0;
         }
         break;
      case 2:
         if(this.alertTicks > 50) {
            this.nextAlertLevel = 1;
         }
         break;
      default:
         break;
      }

      ++this.alertTicks;
   }

   private final void updateHudIcons() {
      if(this.hudSprite != null) {
         // Icon bits: 4 for any hearts, 1 for any gems, 2 for item bit 3. Render shows frame
         // value-1, so hearts and gems together show frame 4.
         this.hudIconFlags = (byte)(this.heartCount > 0?4:0);
         if(this.gemCount > 0) {
            this.hudIconFlags |= 1;
         }

         if(GameUtils.isFlagSet(this.itemBits, 8)) {
            this.hudIconFlags |= 2;
         }
      }

   }

   private final int handleWalkInput(int speed) {
      // With momentum set the speed is kept, and only the opposite direction reverses it and ends
      // momentum. Otherwise the held key sets -speed or speed, or 0 when none is held.
      if(GameUtils.isFlagSet(this.player.vars[0], 1) && this.player.velX != 0) {
         if(GameEngine.wasHeld(this.player.velX > 0?16402:32840)) {
            this.player.vars[0] &= ~1;
            this.player.velX = -this.player.velX;
         }
      } else if(GameEngine.wasHeld(16402)) {
         this.player.velX = -speed;
      } else if(GameEngine.wasHeld(32840)) {
         this.player.velX = speed;
      } else {
         this.player.velX = 0;
      }

      // Taps turn the sprite to match; holding alone changes speed but not facing.
      if(GameEngine.wasActive(16402)) {
         if(this.player.mirror == 0) {
            this.player.turn(2);
         }
      } else if(GameEngine.wasActive(32840) && this.player.mirror == 2) {
         this.player.turn(2);
      }

      // Returns the new velX; the run state goes idle when it is 0.
      return this.player.velX;
   }

   private final void updateEffect() {
      if(this.effectTicks > 0) {
         --this.effectTicks;
         return;
      }

      this.effectKind = 0;
   }

   private final void startEffect(int kind, int ticks) {
      this.effectKind = (byte)kind;
      this.effectTicks = (byte)ticks;
   }

   private final byte findInteraction() {
      // The first enemy in array order that qualifies becomes target, and its return value names
      // the takedown.
      Sprite[] sprites = this.world.getSprites(0);

      for(int i = 0; i < sprites.length; ++i) {
         if(sprites[i].actorType == 1 && !GameUtils.isFlagSet(sprites[i].flags[0], 256)) {
            int distX = Math.abs(sprites[i].x - this.player.x);
            int distY = sprites[i].y - this.player.y;
            // Same facing, within 15 px across and 3 px in height, with the player behind it: 12,
            // or 19 when closer than 8 px with ability bit 524288.
            if(sprites[i].face == this.player.face && Math.abs(distY) < 3 && distX < 15 && (this.player.face == 2?this.player.x <= sprites[i].x:this.player.x >= sprites[i].x)) {
               this.target = sprites[i];
               if(distX < 8 && GameUtils.isFlagSet(this.abilityBits, 524288)) {
                  return 19;
               }

               return 12;
            }

            if(sprites[i].face != this.player.face && Math.abs(distY) < 3 && distX < 15 && (this.player.face == 2?this.player.x <= sprites[i].x:this.player.x >= sprites[i].x)) {
               this.target = sprites[i];
               // Facing each other: 18 needs ability bit 262144, closeness, a 45 px box around the
               // player clear of the map, and solid footing 22 px behind; otherwise 13.
               if(distX < 8 && GameUtils.isFlagSet(this.abilityBits, 262144) && !this.probeCollides(this.player, -22, this.player.shape.offsetY(0), 45, this.player.shape.height(0)) && this.probeCollides(this.player, -22, this.player.shape.offsetY(0) + this.player.shape.height(0), 1, 1) && this.probeCollides(this.player, -22, this.player.shape.offsetY(0) + this.player.shape.height(0), 1, 1)) {
                  return 18;
               }

               return 13;
            }

            // Enemies 20 to 49 px below and within 11 px across give 14, or 16 when within 4 px
            // with ability bit 65536.
            if(distX < 11 && distY >= 20 && distY < 50) {
               this.target = sprites[i];
               if(distX < 4 && GameUtils.isFlagSet(this.abilityBits, 65536)) {
                  return 16;
               }

               return 14;
            }
         }
      }

      this.target = null;
      return -1;
   }

   private final boolean probeCollides(Sprite origin, int x, int y, int width, int height) {
      // Rect 0 of the probe is rewritten with the box relative to origin's position, so one probe
      // serves every call.
      this.probe.shape.values[0] = 3;
      this.probe.shape.data[0][0] = (byte)x;
      this.probe.shape.data[0][1] = (byte)y;
      this.probe.shape.data[0][2] = (byte)width;
      this.probe.shape.data[0][3] = (byte)height;
      this.probe.setFixedPos(origin.fixedX, origin.fixedY);
      return this.world.checkTileCollision(this.probe, 0, 3, true);
   }

   private final boolean lineBlocked(int x1, int y1, int x2, int y2) {
      // Wall sprites in layer 0 block through rect 0 always, and through rect 1 only when the line
      // runs downward.
      for(int i = this.world.spriteLayers[0].length - 1; i >= 0; --i) {
         Sprite wall = this.world.spriteLayers[0][i];
         if(HitShapes.segmentHitsRect(wall.shape.getMinX(0) + wall.x, wall.shape.offsetY(0) + wall.y, wall.shape.width(0), wall.shape.height(0), x1, y1, x2, y2)) {
            return true;
         }

         if(wall.shape.count > 1 && HitShapes.segmentHitsRect(wall.shape.getMinX(1) + wall.x, wall.shape.offsetY(1) + wall.y, wall.shape.width(1), wall.shape.height(1), x1, y1, x2, y2) && y1 < y2) {
            return true;
         }
      }

      // Only tiles inside the segment's bounding box are tested, clamped to the map. For example,
      // x from 30 to 100 checks columns 2 to 8.
      int minCol;
      int maxCol;
      if(x1 < x2) {
         minCol = x1 / 12;
         maxCol = x2 / 12;
      } else {
         minCol = x2 / 12;
         maxCol = x1 / 12;
      }

      int minRow;
      int maxRow;
      if(y1 < y2) {
         minRow = y1 / 12;
         maxRow = y2 / 12;
      } else {
         minRow = y2 / 12;
         maxRow = y1 / 12;
      }

      if(minCol < 0) {
         minCol = 0;
      }

      if(maxCol >= this.world.cols) {
         maxCol = this.world.cols - 1;
      }

      if(minRow < 0) {
         minRow = 0;
      }

      if(maxRow >= this.world.rows) {
         maxRow = this.world.rows - 1;
      }

      int startX = minCol * 12;
      int tileY = minRow * 12;

      for(int row = minRow; row <= maxRow; ++row) {
         int tileX = startX;

         for(int col = minCol; col <= maxCol; ++col) {
            int tile = this.world.getFrame(col, row);
            // Solidity is read from tileSets[0] for every tile, while the tile's rectangle comes
            // from the set tileSetAt picks.
            if((this.world.groups[0].values[tile] & 3) != 0) {
               int set = this.world.getType(col, row);
               // solid tiles always block, one-way tiles only when looking down
               if(HitShapes.segmentHitsRect(this.world.groups[set].getMinX(tile) + tileX, this.world.groups[set].offsetY(tile) + tileY, this.world.groups[set].width(tile), this.world.groups[set].height(tile), x1, y1, x2, y2) && ((this.world.groups[0].values[tile] & 1) != 0 || (this.world.groups[0].values[tile] & 2) != 0 && y1 < y2)) {
                  return true;
               }
            }

            tileX += 12;
         }

         tileY += 12;
      }

      return false;
   }

   /**
    * Player flags are masked by itemBits, so flag bits tied to uncollected items stay off; other
    * sprites take flags as given.
    */
   private final void setFlags(Sprite sprite, int flags) {
      if(sprite == this.player) {
         flags &= this.itemBits;
      }

      sprite.flags[0] = flags;
   }

   private final void addFlags(Sprite sprite, int flags) {
      if(sprite == this.player) {
         flags &= this.itemBits;
      }

      sprite.flags[0] |= flags;
   }

   /**
    * Clears the given bits. With a negative mask such as -513 it clears all but the complement,
    * here bit 512.
    */
   private static void clearFlags(Sprite sprite, int flags) {
      sprite.flags[0] &= ~flags;
   }

   private final int forward(int value) {
      return forwardOf(this.player, value);
   }

   /**
    * Face 2 is the positive x direction: forward(768) is 768 facing face 2 and -768 otherwise.
    */
   private static int forwardOf(Sprite sprite, int value) {
      if(sprite.face == 2) {
         return value;
      }

      return -value;
   }

   private static void setForwardSpeed(Sprite sprite, int speed) {
      sprite.velX = sprite.face == 2?speed:-speed;
   }

   private final void spawnEffect(int anim, int fixedX, int fixedY, int mirror, int drawOrder) {
      // Effects are copies of the template in sprites[15]. A drawOrder of 0 or less keeps the
      // template's drawOrder.
      Sprite effect = this.world.sprites[15].copy();
      effect.setAnim(anim);
      effect.setFixedPos(fixedX, fixedY);
      effect.turn(mirror);
      if(drawOrder > 0) {
         effect.drawOrder = (byte)drawOrder;
      }

      this.world.addSprite(7, effect);
   }

   private final void spawnEffectDefault(int anim, int fixedX, int fixedY, int mirror) {
      this.spawnEffect(anim, fixedX, fixedY, mirror, -1);
   }

   private final void spawnPickups(int kind, int count, int fixedX, int fixedY) {
      // Flying kinds (above 1) spread evenly over 40 to 140 in angle units: with five pickups the
      // spread is 20 and pickup 2 gets 80 to 100, shifted by 8 bits.
      int spread = 100 / count;

      for(int i = 0; i < count; ++i) {
         Sprite pickup = this.world.sprites[9].copy();
         pickup.setAnim(kind);
         if(kind > 1) {
            pickup.drawOrder = 10;
            int angle = GameUtils.randomInt(0, spread) + i * spread + 40 << 8;
            int speed = GameUtils.randomInt(10, 20);
            pickup.velX = speed * FixedMath.cosFixed(angle);
            pickup.velY = -speed * FixedMath.sinFixed(angle);
            pickup.setFixedPos(fixedX, fixedY);
         } else {
            // Kinds 0 and 1 are placed up to 12 px to either side, retrying until clear of the
            // player and of solid ground.
            do {
               pickup.setFixedPos(fixedX + (GameUtils.randomInt(-12, 12) << 8), fixedY);
            } while(TileMap2.checkPairCollision(this.player, 0, pickup, 0, false) || this.world.checkTileCollision(pickup, 0, 1, false));
         }

         this.world.addSprite(5, pickup);
      }

   }

   private final void dropLoot(Sprite enemy) {
      // A takedown victim drops coins, the count from column 1 of unlockCosts at row vars[0]-12;
      // for example, 13 gives row 1 and 2 coins.
      if(GameUtils.isFlagSet(enemy.flags[0], 512)) {
         this.spawnPickups(2, this.unlockCosts[enemy.vars[0] - 12][1], enemy.fixedX, enemy.y - 7 << 8);
      }

      // A kind-0 pickup and a kind-1 pickup each drop on a separate 0-100 roll below 5.
      if(GameUtils.randomInt(0, 100) < 5) {
         this.spawnPickups(0, 1, enemy.fixedX, enemy.y - 7 << 8);
      }

      if(GameUtils.randomInt(0, 100) < 5) {
         this.spawnPickups(1, 1, enemy.fixedX, enemy.y - 7 << 8);
      }

   }

   private final void flashSlot(int slot) {
      this.flashX = (byte)slot;
      this.flashTimer = 0;
   }

   private void alertEnemies() {
      Sprite[] sprites = this.world.getSprites(0);

      for(int i = sprites.length - 1; i >= 0; --i) {
         // Only enemies in idle states (12, 1, 11, 13) without bit 256 are sent straight to
         // attack; enemies already chasing keep their state.
         if(sprites[i].actorType == 1 && !GameUtils.isFlagSet(sprites[i].flags[0], 256) && (sprites[i].state == 12 || sprites[i].state == 1 || sprites[i].state == 11 || sprites[i].state == 13)) {
            sprites[i].category = 3;
         }
      }

   }

   private final void updateBars() {
      // A queued transition restarts its counter. Closing (3) adds 3 per frame up to 27, so it
      // takes nine frames and then holds at 1; opening (2) undoes it and ends at 0.
      if(this.nextTransition != -1) {
         this.transitionState = this.nextTransition;
         this.transitionTick = 0;
         this.nextTransition = -1;
      }

      switch(this.transitionState) {
      case 2:
         if(this.fadeAmount > 0) {
            this.fadeAmount -= 3;
            if(this.hudSprite != null) {
               // The HUD slides 4 px (1024 fixed) per step, so nine steps move it 36 px off and
               // back with the bars.
               this.hudSprite.move(0, -1024);
            }
         }

         if(this.fadeAmount <= 0) {
            this.nextTransition = 0;
            this.wipeDirection = 0;
         }
         break;
      case 3:
         if(this.fadeAmount < 27) {
            this.fadeAmount += 3;
            if(this.hudSprite != null) {
               this.hudSprite.move(0, 1024);
            }
         }

         if(this.fadeAmount >= 27) {
            this.nextTransition = 1;
         }
         break;
      default:
         break;
      }

      ++this.transitionTick;
   }

   private final void dropToGround(Sprite sprite) {
      // A single moveSprite with downward speed 4096 snaps the sprite onto the ground below.
      sprite.velY = 4096;
      this.world.moveSprite(sprite, -1, true);
   }

   private final void updateSprites() {
      // Runs every sprite's update by actorType, from layer 9 down and from each layer's end.
      // actorType 0 always updates this.player, and -1 marks trail copies that are skipped.
      for(int layer = 9; layer >= 0; --layer) {
         Sprite[] sprites = this.world.spriteLayers[layer];

         for(int index = sprites.length - 1; index >= 0; --index) {
            Sprite sprite = sprites[index];
            switch(sprite.actorType) {
            case -1:
               break;
            case 0:
               this.updatePlayer();
               break;
            case 1:
               this.updateEnemy(sprite);
               break;
            case 2:
               this.updateBoss(sprite);
               break;
            case 3:
               this.updateProjectile(sprite);
               break;
            case 4:
               this.updateCharger(sprite);
               break;
            case 7:
               this.updateShopItem(sprite);
               break;
            case 8:
               this.updateHook(sprite);
               break;
            case 9:
               this.updatePickup(sprite);
               break;
            case 12:
               this.updateCheckpoint(sprite);
               break;
            case 15:
               this.updateEffectSprite(sprite);
               break;
            case 17:
               updateElevator(sprite);
               break;
            case 18:
               this.updateClimbable(sprite);
               break;
            default:
               sprite.step();
               break;
            }
         }
      }

   }

   private final void updateProjectile(Sprite shot) {
      // A hit gives the shot a two-frame cooldown so it cannot hit again at once; bit 131072 on
      // the player prevents the hit.
      if(shot.cooldown > 0) {
         --shot.cooldown;
         return;
      }

      if(!GameUtils.isFlagSet(this.player.flags[0], 131072) && TileMap2.checkPairCollision(shot, 0, this.player, 0, false)) {
         shot.cooldown = 2;
         this.player.velX = -this.forward(768);
         this.player.velY = -1265;
         this.player.category = 20;
      }

      shot.step();
      switch(shot.state) {
      // stateTick counts down from the value the boss set. The shot flies until it reaches 0,
      // hovers until -60, then flies back reversed for the same number of frames.
      case 0:
         shot.applyVelocity();
         if(shot.stateTick == 0) {
            shot.state = 1;
         }
         break;
      case 1:
         if(shot.stateTick < -60) {
            shot.state = 2;
            shot.stateTick = shot.vars[0];
            shot.velX = -shot.velX;
            shot.velY = -shot.velY;
            return;
         }
         break;
      case 2:
         shot.applyVelocity();
         // On return the shot is removed and its owner sent back to state 1, unless the owner is
         // in state 4, its defeat state.
         if(shot.stateTick == 0 && shot.owner.state != 4) {
            this.world.removeSprite(3, shot);
            shot.owner.category = 1;
         }

         // Shots more than 20 px outside the map are also removed.
         if(shot.x >= -20 && shot.y >= -20 && shot.x <= this.world.mapW + 20 && shot.y <= this.world.mapH + 20) {
            break;
         }

         this.world.removeSprite(3, shot);
         break;
      default:
         break;
      }

      --shot.stateTick;
   }

   private final void updateBoss(Sprite boss) {
      if(boss.cooldown > 0) {
         --boss.cooldown;
         return;
      }

      if(boss.category != -1) {
         boss.state = boss.category;
         boss.category = -1;
         boss.stateTick = 0;
         switch(boss.state) {
         case 0:
            // A boss already beaten, marked by its kind's bit in saveData[35], is removed at
            // once, and the first two layer-0 sprites are sent up through updateElevator.
            if(GameUtils.isFlagSet(GameEngine.saveData[35], 1 << boss.kind)) {
               this.world.removeSprite(8, boss);
               this.world.spriteLayers[0][0].category = 4;
               this.world.spriteLayers[0][1].category = 4;
               return;
            }

            this.dropToGround(boss);
            boss.category = 3;
            return;
         case 1:
            // vars[1] picks the next spot: 0 or 1 while vars[0] is above -6, then 0 to 3. 0 means
            // x 84, 1 means 204, 2 and 3 mean 144.
            boss.vars[1] = boss.vars[0] > -6?(byte)GameUtils.randomInt(0, 1):(byte)GameUtils.randomInt(0, 3);
            boss.marks[0] = (short)(boss.vars[1] > 1?144:(boss.vars[1] == 0?84:204));
            boss.setAnim(3);
            if(boss.face == 2?boss.x > boss.marks[0]:boss.x < boss.marks[0]) {
               boss.turn(2);
            }

            setForwardSpeed(boss, 1152);
            break;
         case 2:
            setForwardSpeed(boss, -3072);
            boss.velY = 0;
            boss.setAnim(4);
            vibrate(10);
            this.spawnEffectDefault(9, boss.fixedX, boss.fixedY - 5120, boss.mirror);
            break;
         case 3:
            boss.setAnim(0);
            break;
         case 4:
            boss.setAnim(2);
            GameEngine.saveData[35] |= 1 << boss.kind;
            this.world.spriteLayers[0][0].category = 4;
            this.world.spriteLayers[0][1].category = 4;
            this.spawnPickups(2, 5, boss.fixedX, boss.y - 7 << 8);
            this.spawnPickups(0, 1, boss.fixedX, boss.y - 7 << 8);
            this.spawnPickups(1, 1, boss.fixedX, boss.y - 7 << 8);
            break;
         case 5:
            boss.velX = 0;
            // Middle spots (2 and 3) jump higher (-4224) than side spots (-3456).
            boss.velY = boss.vars[1] > 1?-4224:-3456;
            if(boss.face == 2?boss.vars[1] == 0 || boss.vars[1] == 2:boss.vars[1] == 1 || boss.vars[1] == 3) {
               boss.turn(2);
            }

            boss.setAnim(5);
            break;
         case 6:
            boss.velX = 0;
            boss.setAnim(5);
            break;
         case 7:
            boss.setAnimFrame(1, 0);
            break;
         default:
            break;
         }
      }

      switch(boss.state) {
      case 1:
         boss.step();
         boss.move(0, 256);
         boolean onGround = this.world.checkTileCollision(boss, 1, 3, false);
         boss.move(0, -256);
         if(!onGround) {
            boss.category = 6;
            break;
         }

         // Within 6 px of the chosen x the boss jumps; losing the ground under it makes it fall
         // (state 6).
         if(Math.abs(boss.x - boss.marks[0]) < 6) {
            boss.category = 5;
            break;
         }

         this.world.moveSprite(boss, -1, false);
         break;
      case 2:
         if(Math.abs(boss.velX) > 768) {
            boss.velX >>= 1;
         } else {
            boss.velX = 0;
         }

         this.world.moveSprite(boss, -1, false);
         if(boss.stateTick > 3) {
            boss.category = 6;
         }
         break;
      case 3:
         if(this.canSeePlayer(boss, true)) {
            boss.category = 1;
         }
         break;
      case 4:
         if(boss.currentFrame < 8) {
            boss.animDone();
            ++boss.stateTick;
         }

         return;
      case 5:
         boss.velY += 384;
         // Landing (collision bit 2) leads to shooting. Above 84 or 60 px, depending on the spot,
         // the boss drifts forward at 1152.
         if(GameUtils.isFlagSet(this.world.moveSprite(boss, -1, true), 2)) {
            boss.category = 7;
         }

         if(boss.vars[1] < 2?boss.y <= 84:boss.y <= 60) {
            setForwardSpeed(boss, 1152);
         }
         break;
      case 6:
         boss.velY += 384;
         this.world.moveSprite(boss, -1, true);
         if(boss.velY == 0) {
            boss.category = 1;
         }
         break;
      case 7:
         if(boss.stateTick < 10) {
            if(boss.face == 2?boss.x > this.player.x:boss.x < this.player.x) {
               boss.turn(2);
            }
            break;
         }

         if(boss.stateTick == 10) {
            // fire a projectile aimed at the player
            boss.animDone();
            // The shot leaves 15 px ahead and 14 up, aimed 15 px above the player's feet. Its
            // speed is seven times the sin and cos, and its flight time is the distance divided by
            // 2560 in fixed units.
            int dy = this.player.y - 15 - (boss.y - 14) << 8;
            int dx = this.player.x - (boss.x + forwardOf(boss, 15)) << 8;
            int angle = FixedMath.atan2Fixed(dy, dx);
            Sprite shot = this.world.sprites[3];
            shot.owner = boss;
            shot.state = 0;
            shot.turn(boss.mirror);
            shot.setFixedPos(boss.x + forwardOf(boss, 15) << 8, boss.y - 14 << 8);
            shot.velX = 7 * FixedMath.cosFixed(angle);
            shot.velY = 7 * FixedMath.sinFixed(angle);
            shot.vars[0] = (byte)FixedMath.fixedToInt(FixedMath.fixedDivide(FixedMath.sqrtFixed(FixedMath.fixedMultiply(dy, dy) + FixedMath.fixedMultiply(dx, dx)), 2560));
            shot.stateTick = shot.vars[0];
            this.world.addSprite(3, shot);
         }

         if(TileMap2.checkPairCollision(boss, 0, this.player, 5, true)) {
            this.spawnEffect(5, boss.fixedX, boss.fixedY - 5376, Sprite.combineTransforms(boss.mirror, 2), 3);
            this.spawnEffectDefault(6, boss.x + GameUtils.randomInt(-2, 2) << 8, boss.y - 12 + GameUtils.randomInt(-2, 2) << 8, boss.mirror);
            // Each hit from the player's shape 5 lowers vars[0]; below -11 the boss is defeated,
            // so from 0 it takes twelve hits.
            if(--boss.vars[0] < -11) {
               boss.category = 4;
               return;
            }

            boss.cooldown = 2;
            if(this.player.cooldown == 0) {
               this.player.cooldown = 2;
            }

            ++boss.stateTick;
            return;
         }
         break;
      default:
         break;
      }

      // Touching the boss outside the hit cases above staggers it backward (state 2) and pauses
      // both for two frames.
      if(TileMap2.checkPairCollision(boss, 0, this.player, 5, true)) {
         boss.category = 2;
         if(boss.face == this.player.face) {
            boss.turn(2);
         }

         boss.setAnim(4);
         boss.cooldown = 2;
         if(this.player.cooldown == 0) {
            this.player.cooldown = 2;
         }
      }

      ++boss.stateTick;
   }

   private final void updateCharger(Sprite boss) {
      if(boss.cooldown > 0) {
         --boss.cooldown;
         return;
      }

      if(boss.category != -1) {
         boss.state = boss.category;
         boss.category = -1;
         boss.stateTick = 0;
         switch(boss.state) {
         case 0:
            if(GameUtils.isFlagSet(GameEngine.saveData[35], 1 << boss.kind)) {
               this.world.removeSprite(8, boss);
               this.world.spriteLayers[0][0].category = 4;
               this.world.spriteLayers[0][1].category = 4;
               return;
            }

            this.dropToGround(boss);
            boss.category = 3;
            return;
         case 1:
            boss.setAnim(1);
            if(boss.face == 2?boss.x > this.player.x:boss.x < this.player.x) {
               boss.turn(2);
            }

            setForwardSpeed(boss, 1152);
            break;
         case 2:
            setForwardSpeed(boss, -3072);
            boss.setAnim(2);
            vibrate(10);
            this.spawnEffectDefault(9, boss.fixedX, boss.fixedY - 5120, boss.mirror);
            break;
         case 3:
            boss.setAnim(0);
            break;
         case 4:
            boss.setAnim(4);
            this.world.spriteLayers[0][0].category = 4;
            this.world.spriteLayers[0][1].category = 4;
            GameEngine.saveData[35] |= 1 << boss.kind;
            this.spawnPickups(2, 5, boss.fixedX, boss.y - 7 << 8);
            this.spawnPickups(0, 1, boss.fixedX, boss.y - 7 << 8);
            this.spawnPickups(1, 1, boss.fixedX, boss.y - 7 << 8);
            break;
         case 5:
            boss.setAnim(3);
            break;
         default:
            break;
         }
      }

      switch(boss.state) {
      case 1:
         boss.step();
         this.world.moveSprite(boss, -1, false);
         // The charge lasts over 25 frames and ends on animation frame 0. Contact through shape 2
         // throws the player with the boss's own speed and ends the charge.
         if(boss.stateTick > 25 && boss.currentFrame == 0) {
            boss.category = 5;
         }

         if(!GameUtils.isFlagSet(this.player.flags[0], 131072) && TileMap2.checkPairCollision(boss, 2, this.player, 0, false)) {
            boss.cooldown = 1;
            this.player.velX = boss.velX;
            this.player.velY = -1265;
            this.player.category = 20;
            boss.category = 5;
         }
         break;
      case 2:
         if(Math.abs(boss.velX) > 768) {
            boss.velX >>= 1;
         } else {
            boss.velX = 0;
         }

         this.world.moveSprite(boss, -1, false);
         if(boss.stateTick > 3) {
            boss.category = 1;
         }
         break;
      case 3:
         if(this.canSeePlayer(boss, true)) {
            boss.category = 1;
         }
         break;
      case 4:
         if(boss.currentFrame < 8) {
            boss.animDone();
            ++boss.stateTick;
         }

         return;
      case 5:
         // During the rest, velX is divided by 320 in fixed point every frame, so the boss slides
         // to a stop.
         boss.velX = FixedMath.fixedDivide(boss.velX, 320);
         this.world.moveSprite(boss, -1, false);
         if(boss.stateTick > 15) {
            boss.setAnim(0);
         }

         if(TileMap2.checkPairCollision(boss, 0, this.player, 5, true)) {
            this.spawnEffect(5, boss.fixedX, boss.fixedY - 5376, Sprite.combineTransforms(boss.mirror, 2), 3);
            this.spawnEffectDefault(6, boss.x + GameUtils.randomInt(-2, 2) << 8, boss.y - 12 + GameUtils.randomInt(-2, 2) << 8, boss.mirror);
            if(--boss.vars[0] < -11) {
               boss.category = 4;
               return;
            }

            boss.cooldown = 2;
            if(this.player.cooldown == 0) {
               this.player.cooldown = 2;
            }

            ++boss.stateTick;
            return;
         }

         // The rest shortens as hits add up: 40 frames from 0, 35 after five hits.
         if(boss.stateTick > 40 + boss.vars[0]) {
            boss.category = 1;
         }
         break;
      default:
         break;
      }

      if(TileMap2.checkPairCollision(boss, 0, this.player, 5, true)) {
         boss.category = 2;
         if(boss.face == this.player.face) {
            boss.turn(2);
         }

         boss.setAnim(2);
         boss.cooldown = 2;
         if(this.player.cooldown == 0) {
            this.player.cooldown = 2;
         }
      }

      ++boss.stateTick;
   }

   private static void updateElevator(Sprite platform) {
      // Gates use category as a mode rather than a queued state, and y as a pixel offset from the
      // fixed home in fixedY. 4 raises the gate 3 px per frame until 36 px above home, then 2; 3
      // lowers it back, then 1.
      switch(platform.category) {
      case 3:
         if(platform.y << 8 < platform.fixedY) {
            platform.y += 3;
            return;
         }

         platform.category = 1;
         return;
      case 4:
         if(platform.y + 36 << 8 > platform.fixedY) {
            platform.y -= 3;
            return;
         }

         platform.category = 2;
         break;
      default:
         break;
      }

   }

   private final void updateShopItem(Sprite item) {
      // Items already owned are removed; kinds 8-10 check abilityBits bit kind+7 and kinds up to 7
      // check itemBits.
      if(item.kind > 7 && item.kind < 11 && GameUtils.isFlagSet(this.abilityBits, 1 << item.kind - 8 + 12 + 3) || item.kind <= 7 && GameUtils.isFlagSet(this.itemBits, 1 << item.kind)) {
         this.world.removeSprite(5, item);
         return;
      }

      // bob up and down
      item.y = (short)(item.fixedY + 2 * FixedMath.sinFixed(GameEngine.getTick() + (item.currentFrame << 3) << 8 << 4) >> 8);
      switch(item.state) {
      case 0:
         if(item.kind == 3) {
            item.setAnimFrame(0, 1);
         }

         // Touching the item starts the shop phase with the item as the player's owner. State 1
         // blocks a repeat until the player walks away in phase 0.
         if(TileMap2.checkPairCollision(this.player, 0, item, 1, false)) {
            this.player.owner = item;
            this.nextPhase = 7;
            item.state = 1;
            return;
         }
         break;
      case 1:
         if(this.phase == 0 && !TileMap2.checkPairCollision(this.player, 0, item, 1, false)) {
            this.player.owner = null;
            item.state = 0;
         }
         break;
      default:
         break;
      }

   }

   private final void updateHomingPickup(Sprite orb) {
      // Each frame leaves a trail copy, animation 4 in layer 5, removed by updatePickup once its
      // animation ends.
      Sprite trail = this.world.sprites[9].copy();
      trail.setFixedPos(orb.fixedX, orb.fixedY);
      trail.setAnim(4);
      this.world.addSprite(5, trail);
      switch(orb.state) {
      case 0:
         orb.applyVelocity();
         if(orb.stateTick > 1) {
            orb.state = 1;
         }
         break;
      case 1: {
         // turn towards the player by a limited angle each frame
         int heading;
         if((heading = FixedMath.atan2Fixed(orb.velY, orb.velX)) < 0) {
            heading += 92160;
         }

         int wanted;
         if((wanted = FixedMath.atan2Fixed(this.player.y - 20 - orb.y << 8, this.player.fixedX - orb.fixedX)) < 0) {
            wanted += 92160;
         }

         int turn;
         if((turn = wanted - heading) > 46080) {
            turn -= 92160;
         } else if(turn < -46080) {
            turn += 92160;
         }

         if(turn > 7680) {
            wanted = heading + 7680;
         } else if(turn < -7680) {
            wanted = heading - 7680;
         }

         orb.velX = 10 * FixedMath.cosFixed(wanted);
         orb.velY = 10 * FixedMath.sinFixed(wanted);
         orb.applyVelocity();
         // Within 10 px of the point 20 px above the player's feet the orb is collected next
         // frame.
         if(Math.abs(orb.x - this.player.x) < 10 && Math.abs(orb.y - this.player.y + 20) < 10) {
            orb.state = 2;
         }
         break;
      }
      case 2:
         // Collection heals 4 for sequence 3, capped at 20, or adds one coin up to 999; nothing is
         // gained while bit 2097152 is set.
         if(!GameUtils.isFlagSet(this.player.flags[0], 2097152)) {
            if(orb.currentSequence == 3) {
               this.health += 4;
               if(this.health > 20) {
                  this.health = 20;
               }
            } else if(this.coinCount < 999) {
               ++this.coinCount;
            }
         }

         this.world.removeSprite(5, orb);
         break;
      default:
         break;
      }

      ++orb.stateTick;
   }

   private final void updatePickup(Sprite pickup) {
      // Pickups with kind above 0 ride their owner 6 px below until its animation returns to frame
      // 0, then fall to 18 px above the map bottom. There kinds below 3 become plain pickups and
      // higher kinds burst into 1-5 pickups of kind-1.
      if(pickup.kind > 0) {
         switch(pickup.state) {
         case 0:
            pickup.setAnim(pickup.kind - 1);
            return;
         case 1:
            pickup.setFixedPos(pickup.owner.fixedX, pickup.owner.y + 6 << 8);
            if(pickup.owner.currentFrame == 0) {
               pickup.state = 2;
               return;
            }
            break;
         case 2:
            pickup.velY += 384;
            pickup.applyVelocity();
            if(pickup.y >= this.world.mapH - 12 - 6) {
               pickup.setFixedPos(pickup.fixedX, this.world.mapH - 12 - 6 << 8);
               pickup.state = 3;
               return;
            }
            break;
         case 3:
            if(pickup.kind < 3) {
               pickup.kind = 0;
               return;
            }

            this.spawnPickups(pickup.kind - 1, GameUtils.randomInt(1, 5), pickup.fixedX, pickup.fixedY);
            this.world.removeSprite(5, pickup);
            break;
         default:
            break;
         }

         return;
      }

      // Variants 0 and 1 bob and are collected on touch, as a gem or a heart, each capped at 9.
      // Variants 2 and 3 home in. Anything else is removed when its animation ends.
      switch(pickup.currentSequence) {
      case 0:
      case 1:
         pickup.y = (short)(pickup.fixedY + 2 * FixedMath.sinFixed(GameEngine.getTick() + (pickup.currentFrame << 3) << 8 << 4) >> 8);
         if(TileMap2.checkPairCollision(this.player, 0, pickup, 0, false)) {
            if(pickup.currentSequence == 0) {
               if(this.gemCount < 9) {
                  ++this.gemCount;
               }
            } else if(this.heartCount < 9) {
               ++this.heartCount;
            }

            this.world.removeSprite(5, pickup);
            return;
         }
         break;
      case 2:
      case 3:
         this.updateHomingPickup(pickup);
         return;
      default:
         if(pickup.animDone()) {
            this.world.removeSprite(5, pickup);
         }
         break;
      }

   }

   private final void updateLookMode() {
      // Each tap scrolls the view 6 px; look mode ends on key 512 or full alert, returning to the
      // state that matches the player's current sequence.
      if(GameEngine.wasActive(16400)) {
         this.world.layers[0].scrollTo(this.world.layers[0].scrollX + -6, this.world.layers[0].scrollY + 0);
      } else if(GameEngine.wasActive(32832)) {
         this.world.layers[0].scrollTo(this.world.layers[0].scrollX + 6, this.world.layers[0].scrollY + 0);
      }

      if(GameEngine.wasActive(4100)) {
         this.world.layers[0].scrollTo(this.world.layers[0].scrollX + 0, this.world.layers[0].scrollY + -6);
      } else if(GameEngine.wasActive(8448)) {
         this.world.layers[0].scrollTo(this.world.layers[0].scrollX + 0, this.world.layers[0].scrollY + 6);
      }

      if(GameEngine.wasPressed(512) || this.alertLevel == 2) {
         if(this.player.currentSequence != 3 && this.player.currentSequence != 4) {
            this.player.category = 1;
         } else {
            this.player.category = 4;
         }

         GameEngine.clearInput();
      }

   }

   private final void updateHook(Sprite hook) {
      if(hook.category != -1) {
         hook.state = hook.category;
         hook.category = -1;
         hook.stateTick = 0;
         switch(hook.state) {
         case 1: {
            hook.visible = true;
            // The hook leaves from 2 px above the top of the player's shape, the same point the
            // rope is drawn to.
            hook.setFixedPos(this.player.fixedX, this.player.y + this.player.shape.offsetY(0) - 2 << 8);
            // aim at the nearest anchor in front of the player
            Sprite anchor = null;
            int bestDistance = 3600;

            for(int i = this.world.spriteLayers[4].length - 1; i >= 0; --i) {
               Sprite candidate;
               int distance;
               // Anchors are actorType 14 in layer 4: in front of the player, within 60 px across,
               // less than 16 px below and at most 60 above, nearest by squared distance under
               // 3600.
               if((candidate = this.world.spriteLayers[4][i]).actorType == 14 && Math.abs(hook.x - candidate.x) <= 60 && (this.player.face == 2?hook.x <= candidate.x:hook.x >= candidate.x) && hook.y + 16 > candidate.y && hook.y - candidate.y <= 60 && (distance = (hook.x - candidate.x) * (hook.x - candidate.x) + (hook.y - candidate.y) * (hook.y - candidate.y)) < bestDistance) {
                  anchor = candidate;
                  bestDistance = distance;
               }
            }

            if(anchor != null) {
               // Half the offset as speed reaches the anchor in two frames; vars[0] -1 marks it as
               // hooked.
               hook.velX = anchor.fixedX - hook.fixedX >> 1;
               hook.velY = anchor.fixedY - hook.fixedY + 512 >> 1;
               hook.vars[0] = -1;
               break;
            }

            // With no anchor the hook shoots straight up at 7680, 30 px per frame, and retracts.
            hook.velX = 0;
            hook.velY = -7680;
            hook.vars[0] = 0;
            break;
         }
         case 3:
            // Retracting puts the hook at the midpoint between itself and the player.
            hook.setFixedPos(hook.fixedX + this.player.fixedX >> 1, hook.y + this.player.y + this.player.shape.offsetY(0) - 2 << 8 >> 1);
            break;
         case 4:
            if(this.player.face == 2?this.player.x > hook.x:this.player.x < hook.x) {
               this.player.turn(2);
            }
            // The rope starts at the player's distance and angle from the hook; the pull shortens it.
            hook.flags[0] = FixedMath.sqrtFixed(FixedMath.fixedMultiply(this.player.fixedX - hook.fixedX, this.player.fixedX - hook.fixedX) + FixedMath.fixedMultiply(this.player.fixedY - hook.fixedY + (this.player.shape.offsetY(0) - 2 << 8), this.player.fixedY - hook.fixedY + (this.player.shape.offsetY(0) - 2 << 8)));
            hook.flags[1] = FixedMath.atan2Fixed(this.player.fixedX - hook.fixedX, this.player.fixedY - hook.fixedY + (this.player.shape.offsetY(0) - 2 << 8));
            break;
         default:
            break;
         }
      }

      switch(hook.state) {
      case 0:
         if(GameEngine.wasPressed(1) && GameUtils.isFlagSet(this.player.flags[0], 8)) {
            hook.category = 1;
            this.player.category = 25;
         }
         break;
      case 1:
         if(this.world.moveSprite(hook, -1, true) != 0) {
            hook.vars[0] = 0;
            hook.category = 3;
            break;
         }

         if(hook.stateTick == 1) {
            // fixedMul of two fixed values gives a squared distance shifted by 8, so 921600 is 60
            // px squared. A hooked anchor within 60 px pulls the player (state 8); otherwise the
            // hook retracts.
            if(hook.vars[0] == -1 && FixedMath.fixedMultiply(this.player.fixedX - hook.fixedX, this.player.fixedX - hook.fixedX) + FixedMath.fixedMultiply(this.player.fixedY - hook.fixedY + (this.player.shape.offsetY(0) - 2 << 8), this.player.fixedY - hook.fixedY + (this.player.shape.offsetY(0) - 2 << 8)) <= 921600) {
               hook.category = 4;
               this.player.category = 8;
               break;
            }

            hook.vars[0] = 0;
            hook.category = 3;
         }
         break;
      case 3:
         if(hook.stateTick == 1) {
            hook.category = 0;
            hook.visible = false;
            // When the hook returns, the player falls, or jumps if vars[0] was still -1, which
            // happens when a pull finishes; dying or script-held states are left alone.
            if(this.player.state != 20 && this.player.state != 17 && this.player.state != -1) {
               this.player.setAnim(2);
               if(hook.vars[0] == 0) {
                  this.player.category = 27;
               } else if(!GameUtils.isFlagSet(this.player.flags[0], 2097152)) {
                  this.player.category = 2;
               }
            }

            hook.vars[0] = 0;
         }
         break;
      case 4:
         // reel the player in towards the hook
         if(hook.flags[0] >= 7680) {
            hook.flags[0] -= 7680;
         } else {
            hook.flags[0] = 0;
            hook.state = 3;
            hook.stateTick = 0;
            hook.visible = false;
            setForwardSpeed(this.player, 768);
            this.player.vars[0] |= 1;
         }

         // Any ground contact ends the pull with a small hop, capping forward speed at 768.
         if(this.groundFlags != 0) {
            hook.category = 3;
            hook.visible = false;
            if(Math.abs(this.player.velX) > 768) {
               setForwardSpeed(this.player, 768);
            }

            this.player.velY = -2048;
            break;
         }

         this.player.velX = hook.fixedX + FixedMath.fixedMultiply(hook.flags[0], FixedMath.sinFixed(hook.flags[1])) - this.player.fixedX;
         this.player.velY = hook.fixedY + FixedMath.fixedMultiply(hook.flags[0], FixedMath.cosFixed(hook.flags[1])) - (this.player.fixedY + (this.player.shape.offsetY(0) - 2 << 8));
         break;
      default:
         break;
      }

      ++hook.stateTick;
   }

   private final void updateCheckpoint(Sprite checkpoint) {
      switch(checkpoint.state) {
      case 0:
         this.dropToGround(checkpoint);
         checkpoint.state = 1;
         return;
      case 1:
         // Touching the checkpoint saves progress to slot 1 and switches it to animation 1 for
         // good.
         if(TileMap2.checkPairCollision(checkpoint, 0, this.player, 0, false)) {
            checkpoint.setAnim(1);
            checkpoint.state = 2;
            this.saveProgress(true);
            return;
         }

         checkpoint.step();
         return;
      case 2:
         // For five frames it emits one kind-3 pickup from its centre, so touching it also heals.
         if(checkpoint.stateTick < 5) {
            this.spawnPickups(3, 1, checkpoint.x + checkpoint.shape.getMinX(0) + (checkpoint.shape.width(0) >> 1) << 8, checkpoint.y - 7 << 8);
            ++checkpoint.stateTick;
         }
         break;
      default:
         break;
      }

   }

   private final void updateClimbable(Sprite climbable) {
      climbable.step();
      if(climbable.state == 0) {
         this.dropToGround(climbable);
         climbable.state = 1;
      }

      // Tapping 4100 while overlapping shape 1 with flag bit 512 enters state 24; bit 512 is
      // cleared at once so the same tap does not also jump.
      if(climbable.inView && GameEngine.wasActive(4100) && GameUtils.isFlagSet(this.player.flags[0], 512) && TileMap2.checkPairCollision(this.player, 0, climbable, 1, false)) {
         clearFlags(this.player, 512);
         this.player.category = 24;
      }

   }

   private final void updateEffectSprite(Sprite effect) {
      if(effect.animDone()) {
         this.world.removeSprite(7, effect);
      }

   }

   private static void vibrate(int duration) {
      if(GameEngine.header[1] == 1) {
         GameUtils.vibrate(duration);
      }

   }

   private final void playCutscene() {
      // Two scripts are chosen by exitZone[5]. player.stateTick is the script step, advanced only
      // here, because state 32 returns before updatePlayer's own increment.
      if(this.exitZone[5] == 0) {
         switch(this.player.stateTick) {
         case 0:
         case 2:
         case 3:
         case 4:
            if(this.dialogBox.lines == null) {
               // The first character of each line is a digit for dialogSide; the rest is the text.
               this.dialogSide = Byte.parseByte(this.dialogLines[this.dialogIndex].substring(0, 1));
               this.dialogBox.setText(this.dialogLines[this.dialogIndex++].substring(1));
            }

            if(this.dialogBox.update()) {
               this.dialogBox.clearLines();
               ++this.player.stateTick;
            }

            return;
         case 1:
            this.player.setAnim(21);
            this.player.velX = 1536;
            this.player.step();
            this.player.step();
            this.player.applyVelocity();
            // The walk runs at 1536 (6 px) per frame, stepping the animation twice, until x is
            // 372. It then snaps to 95232, which is 372 << 8.
            if(this.player.x >= 372) {
               this.player.setFixedPos(95232, this.player.fixedY);
               this.player.turn(2);
               this.player.setAnimFrame(12, 1);
               ++this.player.stateTick;
            }

            return;
         case 5:
            this.world.spriteLayers[9][0].setAnim(1);
            break;
         default:
            break;
         }
      } else {
         // From step 16 on, the second actor slides left 12 px (3072) every frame.
         if(this.player.stateTick >= 16) {
            this.world.spriteLayers[9][1].move(-3072, 0);
         }

         switch(this.player.stateTick) {
         case 0:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 10:
         case 11:
         case 12:
         case 13:
         case 15:
         case 17:
         case 18:
            if(this.dialogBox.lines == null) {
               this.dialogSide = Byte.parseByte(this.dialogLines[this.dialogIndex].substring(0, 1));
               this.dialogBox.setText(this.dialogLines[this.dialogIndex++].substring(1));
            }

            if(this.dialogBox.update()) {
               this.dialogBox.clearLines();
               ++this.player.stateTick;
            }

            return;
         case 1:
            this.world.spriteLayers[9][0].turn(2);
            this.world.spriteLayers[9][1].turn(2);
            this.player.setAnim(21);
            this.player.velX = -1536;
            ++this.player.stateTick;
            return;
         case 2:
            this.player.step();
            this.player.step();
            this.player.applyVelocity();
            if(this.player.x <= 72) {
               this.player.setAnimFrame(30, 0);
               ++this.player.stateTick;
            }

            return;
         case 9:
            if(this.player.animDone()) {
               this.world.spriteLayers[9][0].setAnim(1);
               this.player.setAnim(3);
               ++this.player.stateTick;
            }

            // On the player's animation frame 2 the first actor is pushed 24 px (6144) and sparks
            // fly.
            if(this.player.currentFrame == 2) {
               this.world.spriteLayers[9][0].move(6144, 0);
               this.spawnEffect(5, this.world.spriteLayers[9][0].fixedX, this.world.spriteLayers[9][0].fixedY - 5376, this.world.spriteLayers[9][0].mirror, 3);
            }

            return;
         case 14:
            this.player.setAnim(0);
            ++this.player.stateTick;
            return;
         case 16:
            this.world.spriteLayers[9][1].turn(2);
            this.player.setAnim(3);
            ++this.player.stateTick;
            return;
         default:
            break;
         }
      }

      // Finishing marks the cutscene bit so enterLevel drops this exit from now on. It also clears
      // the script data, returns the player to idle and opens the bars.
      GameEngine.saveData[35] |= 1 << this.exitZone[5];
      this.exitZone = null;
      this.dialogLines = null;
      this.dialogBox = null;
      this.player.category = 1;
      this.nextTransition = 2;
   }

   private final void updateTakedown() {
      // Each takedown type runs a script keyed by phaseTick. The cooldowns set here decide when
      // update's phase-1 branch ends, since it waits for the cooldown to reach zero after the
      // animation.
      switch(this.interactType) {
      case 12:
      case 13:
         switch(this.phaseTick) {
         case 0:
            this.player.velX = this.forward(-1536);
            this.world.moveSprite(this.player, -1, false);
            return;
         case 1:
            this.player.cooldown = 12;
            this.spawnEffectDefault(0, this.player.fixedX, this.player.fixedY - 3840, 0);
            this.spawnEffectDefault(0, this.player.fixedX, this.player.fixedY - 3840, 2);
            if(this.interactType == 12) {
               this.target.setAnimFrame(3, 0);
               return;
            }

            return;
         case 5:
            this.spawnEffectDefault(1, this.player.fixedX, this.player.fixedY - 3840, 0);
            return;
         case 13:
            // startEffect(3, 2) flashes the second backdrop colour for one frame as the blow
            // lands.
            this.startEffect(3, 2);
            this.player.cooldown = 10;
            this.spawnEffectDefault(3, this.target.fixedX, this.target.fixedY + (this.interactType == 12?-5888:-3840), this.target.mirror);
            if(this.interactType == 13) {
               this.target.setAnimFrame(3, 0);
            }

            this.spawnEffect(5, this.target.fixedX, this.target.fixedY - 5376, this.player.mirror, 3);
            break;
         default:
            break;
         }

         return;
      case 14:
         switch(this.phaseTick) {
         case 0:
            this.player.cooldown = 12;
            this.player.move(0, -4096);
            this.target.setAnim(0);
            this.spawnEffectDefault(0, this.player.fixedX, this.player.fixedY - 3840, 0);
            this.spawnEffectDefault(0, this.player.fixedX, this.player.fixedY - 3840, 2);
            break;
         case 4:
            this.spawnEffectDefault(1, this.player.fixedX, this.player.fixedY - 3840, 0);
            break;
         case 12:
            this.startEffect(3, 2);
            this.player.cooldown = 10;
            this.spawnEffectDefault(3, this.player.fixedX, this.player.fixedY - 1792, this.player.mirror);
            this.spawnEffect(5, this.target.fixedX, this.target.fixedY - 5376, this.player.mirror, 3);
            break;
         case 22:
            this.player.cooldown = 5;
            break;
         case 26:
            this.player.move(0, 256);
            break;
         default:
            break;
         }

         // Frames 22-25 apply gravity by hand, since updatePlayer does not run during phase 1.
         if(this.phaseTick >= 22 && this.phaseTick < 26) {
            this.player.velY += 384;
            this.player.applyVelocity();
            return;
         }
         break;
      case 16:
         switch(this.phaseTick) {
         case 0:
            this.player.cooldown = 12;
            this.player.move(0, -5376);
            this.spawnEffectDefault(0, this.player.fixedX, this.player.fixedY - 3840, 0);
            this.spawnEffectDefault(0, this.player.fixedX, this.player.fixedY - 3840, 2);
            break;
         case 4:
            this.spawnEffectDefault(1, this.player.fixedX, this.player.fixedY - 3840, 0);
            break;
         case 26:
            this.player.cooldown = 2;
            break;
         default:
            break;
         }

         // From frame 12 to 24, every second frame lands a hit and moves the player 3 px down,
         // seven hits in all.
         if(this.phaseTick >= 12 && this.phaseTick < 26 && (this.phaseTick - 12) % 2 == 0) {
            this.startEffect(3, 2);
            this.player.cooldown = 2;
            this.spawnEffectDefault(GameUtils.randomInt(0, 2) == 0?2:3, this.player.fixedX, this.player.fixedY - 3840 + 768, GameUtils.randomInt(0, 1) << 1);
            this.spawnEffect(6, this.player.x + GameUtils.randomInt(-5, 5) << 8, this.player.y - 12 + GameUtils.randomInt(-5, 5) << 8, 0, 5);
            this.spawnEffect(5, this.player.fixedX, this.player.fixedY - 5376, 0, 3);
            this.spawnEffect(5, this.player.fixedX, this.player.fixedY - 5376, 2, 3);
            this.player.move(0, 768);
            return;
         }
         break;
      case 18:
         switch(this.phaseTick) {
         case 0:
            this.player.move(this.forward(-2816), 0);
            break;
         case 1:
            this.player.cooldown = 12;
            this.spawnEffectDefault(0, this.player.fixedX, this.player.fixedY - 3840, 0);
            this.spawnEffectDefault(0, this.player.fixedX, this.player.fixedY - 3840, 2);
            break;
         case 5:
            this.spawnEffectDefault(1, this.player.fixedX, this.player.fixedY - 3840, 0);
            break;
         case 13:
            this.showTrail = true;
            this.player.cooldown = 31;
            this.target.setAnimFrame(3, 0);
            break;
         case 44:
            this.showTrail = false;
            this.player.cooldown = 7;
            this.spawnEffectDefault(0, this.player.fixedX, this.player.fixedY - 3840, 0);
            this.spawnEffectDefault(0, this.player.fixedX, this.player.fixedY - 3840, 2);
            break;
         case 51:
            this.spawnEffectDefault(2, this.target.fixedX, this.target.fixedY - 3840, 0);
            this.startEffect(3, 2);
            break;
         case 53:
            this.startEffect(1, 13);
            break;
         case 54:
            this.player.cooldown = 10;
            break;
         case 55:
            setForwardSpeed(this.player, 512);
            break;
         default:
            break;
         }

         if(this.phaseTick >= 51 && this.phaseTick <= 52) {
            this.player.move(this.forward(2304), 0);
         }

         if(this.phaseTick >= 53 && this.phaseTick <= 54) {
            this.player.move(this.forward(512), 0);
         }

         // Frames 13-43 carry the player forward 11 px per frame (2816). On each 4-frame cycle the
         // target turns, takes a hit with sparks, and the player turns.
         if(this.phaseTick >= 13 && this.phaseTick < 44) {
            this.player.move(this.forward(2816), 0);
            int step;
            if((step = (this.phaseTick - 13 + 1) % 4) == 0) {
               this.target.turn(2);
            } else if(step == 1) {
               this.spawnEffectDefault(GameUtils.randomInt(0, 2) == 0?2:3, this.target.fixedX, this.target.fixedY - 3840, GameUtils.randomInt(0, 1) << 1);
               this.spawnEffect(6, this.target.x + GameUtils.randomInt(-5, 5) << 8, this.target.y - 12 + GameUtils.randomInt(-10, 10) << 8, 0, 3);
               this.startEffect(3, 2);
            } else if(step == 3) {
               this.player.turn(2);
            }
         }

         if(this.phaseTick >= 55 && this.phaseTick <= 59) {
            this.world.moveSprite(this.player, -1, false);
            return;
         }
         break;
      case 19:
         switch(this.phaseTick) {
         case 0:
            this.player.cooldown = 12;
            this.player.velX = this.forward(-1536);
            this.world.moveSprite(this.player, -1, false);
            this.spawnEffectDefault(0, this.player.fixedX, this.player.fixedY - 3840, 0);
            this.spawnEffectDefault(0, this.player.fixedX, this.player.fixedY - 3840, 2);
            return;
         case 4:
            this.spawnEffectDefault(1, this.player.fixedX, this.player.fixedY - 3840, 0);
            return;
         case 13:
         // Six blows land at frames 13, 16, 22, 25, 31 and 34, each holding the player for three
         // frames.
         case 16:
         case 22:
         case 25:
         case 31:
         case 34:
            this.startEffect(3, 2);
            this.player.cooldown = 3;
            this.spawnEffectDefault(3, this.target.fixedX, this.target.fixedY - 3840, Sprite.combineTransforms(this.target.mirror, 2));
            this.spawnEffect(6, this.target.x + GameUtils.randomInt(-5, 5) << 8, this.target.y - 12 + GameUtils.randomInt(-10, 10) << 8, 0, 5);
            this.spawnEffect(5, this.player.fixedX, this.player.fixedY - 5376, this.target.mirror, 3);
            return;
         default:
            return;
         }
      default:
         break;
      }

   }

   public static final void drawFrame(Graphics graphics, int x, int y, int width, int height, int thickness) {
      // The frame is an outline plus a square of 3*thickness in each corner; the -1 keeps the
      // corner squares inside the outer edge.
      int corner = 3 * thickness;
      GameUtils.drawFrame(graphics, x, y, width, height, thickness, -15497089);
      GameUtils.drawFrame(graphics, x, y, corner, corner, thickness, -15497089);
      GameUtils.drawFrame(graphics, x, y + height - corner - 1, corner, corner, thickness, -15497089);
      GameUtils.drawFrame(graphics, x + width - corner - 1, y, corner, corner, thickness, -15497089);
      GameUtils.drawFrame(graphics, x + width - corner - 1, y + height - corner - 1, corner, corner, thickness, -15497089);
   }
}
