/*
 * Drives a menu screen with three states: 0 browses groups of item ids, 1 shows a manually
 * scrolled text and 2 shows a marquee text, both through one ScrollText. In state 0, groups[g]
 * lists the item ids shown in group g, labels is indexed by item id, and groupOpeners[g] holds the item
 * id that opens group g. Confirming runs runAction on the item and then moves into the group that
 * item opens, and going back selects the item that opened the current group. setState only records
 * the state, so applyState must follow it to load the matching text into the scroller.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu implements Screen {
   public byte state;
   public boolean withLogo;
   private Image logo;
   /**
    * Mode 0 (scrollable), 116 by 86 pixels, no flags, so its box height stays 86.
    */
   private ScrollText scroller = new ScrollText(0, 116, 86, -16777216, 0);
   private int centerX = 64;
   private int centerY = 98;
   /**
    * Entry g is the item that opens group g: item 0 opens group 1 and item 5 opens group 2. Group
    * 0 has -1, which no item uses.
    */
   private byte[] groupOpeners = new byte[]{-1, 0, 5};
   private byte[][] groups;
   private String[] labels;
   private String[] texts;
   public byte group = 0;
   public byte index = 0;
   /**
    * Set when a settings item changes the value; leaving the group then calls saveSlot(0) once.
    */
   private boolean settingsChanged = false;

   /**
    * Without the logo, groups[0] stays null and the menu starts in group 1. A new byte[1] holds
    * the single item 0, the one that opens group 1.
    */
   private void buildGroups() {
      if (this.withLogo) {
         this.groups[0] = new byte[1];
         // Item 2 appears only when progressData[2] is not negative; runAction case 1 stores -2
         // there.
         if (GameScreen.progressData[2] >= 0) {
            this.groups[1] = new byte[]{2, 1, 5, 3, 4, 9};
         } else {
            this.groups[1] = new byte[]{1, 5, 3, 4, 9};
         }
      } else {
         this.groups[1] = new byte[]{10, 12, 11, 5, 3, 4, 9};
      }

      // Shows item 6 when the setting is 0 and item 7 when it is 1, so one slot shows the current
      // choice.
      this.groups[2] = new byte[]{(byte)(6 + GameScreen.settingsData[1]), 8};
   }

   private int runAction(int action) {
      switch (action) {
         case 1:
            for(int i = 0; i < 42; ++i) {
               GameScreen.progressData[i] = 0;
            }

            // Clears all 42 progress entries first, then sets these four before saving and
            // switching state.
            GameScreen.progressData[41] = 2;
            GameScreen.progressData[1] = 2;
            GameScreen.progressData[35] = 0;
            GameScreen.progressData[2] = -2;
            GameScreen.saveAll();
            GameScreen.setState(6);
            break;
         case 2:
            GameScreen.loadSlot(1);
            GameScreen.setState(6);
            break;
         case 3:
            GameScreen.requestState(1);
            break;
         case 4:
            GameScreen.requestState(2);
            break;
         case 6:
         case 7:
            // items 6 and 7 toggle the setting between 1 and 0
            GameScreen.settingsData[1] = (byte)(7 - action);
            // Groups are rebuilt at once so the slot shows the other label on the next frame.
            this.settingsChanged = true;
            this.buildGroups();
            break;
         case 9:
            GameScreen.setState(0);
            break;
         default:
            break;
      }

      return action;
   }

   public MainMenu(boolean withLogo) {
      this.groups = new byte[this.groupOpeners.length][];
      this.withLogo = withLogo;
      // All getResource calls must come before clearResources.
      GameScreen.loadResources("/m");
      if (this.withLogo) {
         this.logo = GameScreen.getResourceImage(0);
      }

      this.texts = new String[]{GameScreen.decodeUtf8(GameScreen.getResource(2)), GameScreen.decodeUtf8(GameScreen.getResource(1))};
      this.labels = GameScreen.splitBytes(GameScreen.getResource(3), '\n');
      GameScreen.clearResources();
      String[] cutscenes = GameScreen.splitBytes(GameScreen.loadResourceEntry("/s", 4), '\n');
      // Entries 11 to 25 are always added, separated by blank lines; the ones that follow depend
      // on progress bits.
      StringBuffer sb = new StringBuffer(cutscenes[11]);

      int i;
      for(i = 12; i <= 25; ++i) {
         sb.append("\n\n").append(cutscenes[i]);
      }

      for(i = 0; i < 8; ++i) {
         // Entry i is added when bit i of progressData[34] is set.
         if (GameScreen.testBits(GameScreen.progressData[34], 1 << i)) {
            sb.append("\n\n").append(cutscenes[i]);
         }
      }

      for(i = 8; i <= 10; ++i) {
         // The shift binds after the arithmetic, so entries 8 to 10 test bits 3 to 5 of
         // progressData[0].
         if (GameScreen.testBits(GameScreen.progressData[0], 1 << i - 8 + 3)) {
            sb.append("\n\n").append(cutscenes[i]);
         }
      }

      this.texts[0] = this.texts[0] + sb.toString();
      if (!this.withLogo) {
         this.group = 1;
         this.centerY = 64;
      }

      this.buildGroups();
      this.init();
   }

   public MainMenu() {
      this(true);
   }

   public final void setIndex(int newState) {
      this.state = (byte)newState;
   }

   /**
    * The type is set before setText because setText reads it for the line width and the starting
    * offset. The anchor is only read by paint.
    */
   public final void init() {
      this.scroller.clear();
      switch (this.state) {
         case 1:
            this.scroller.type = 0;
            this.scroller.setText(this.texts[0]);
            this.scroller.anchor = 6;
            break;
         case 2:
            this.scroller.type = 2;
            this.scroller.setText(this.texts[1]);
            this.scroller.anchor = 3;
            break;
      }

   }

   public final void update() {
      this.handleInput();
   }

   public final int handleInput() {
      int result = -1;
      switch (this.state) {
         case 0:
            // Back is the key 131072 in any group except 0, or the confirm keys on item 8. The
            // break keeps the same press from also running the item.
            if (this.group != 0 && GameScreen.isPressed(131072) || this.groups[this.group][this.index] == 8 && GameScreen.isPressed(327712)) {
               if (this.settingsChanged) {
                  GameScreen.saveSlot(0);
                  this.settingsChanged = false;
               }

               // go back to the group containing the item that opened this one
               search:
               for(int i = 0; i < this.groups.length; ++i) {
                  if (this.groups[i] != null) {
                     for(int j = 0; j < this.groups[i].length; ++j) {
                        if (this.groups[i][j] == this.groupOpeners[this.group]) {
                           this.group = (byte)i;
                           this.index = (byte)j;
                           break search;
                        }
                     }
                  }
               }
               break;
            }

            // In group 0 the mask -1 has every bit set, so any key counts as confirm.
            if (GameScreen.isPressed(327712) || this.group == 0 && GameScreen.isPressed(-1)) {
               result = this.runAction(this.groups[this.group][this.index]);

               // This runs after runAction, so it reads groups already rebuilt by a settings item.
               // Only items named in groupOpeners move into a group, and each group opens on its first
               // entry.
               for(int i = 0; i < this.groupOpeners.length; ++i) {
                  if (this.groups[this.group][this.index] == this.groupOpeners[i] && this.groups[i] != null) {
                     this.group = (byte)i;
                     this.index = 0;
                     break;
                  }
               }
            } else if (GameScreen.isPressed(16400)) {
               --this.index;
               // Index wraps both ways: moving back from 0 selects the last item, and moving
               // forward from the last selects 0.
               if (this.index < 0) {
                  this.index = (byte)(this.groups[this.group].length - 1);
               }
            } else if (GameScreen.isPressed(32832)) {
               ++this.index;
               if (this.index >= this.groups[this.group].length) {
                  this.index = 0;
               }
            }
            break;
         case 1:
         case 2:
            // The scroller's done flag is ignored here; only the back key leaves these states.
            this.scroller.update();
            if (GameScreen.isPressed(131072)) {
               GameScreen.requestState(0);
            }
      }

      return result;
   }

   public final void paint(Graphics g) {
      switch (this.state) {
         case 0:
            GameScreen.fillScreen(g, -16777216);
            GameScreen.drawImageAligned(g, this.logo, 0, 10, 128, 0, 0, 17);
            GameScreen.drawTextAligned(g, this.texts[1].substring(0, 3), -1, 0, 0, 128, 128, 0, 0, 33);
      }

      this.paintItems(g);
   }

   public final void paintItems(Graphics g) {
      switch (this.state) {
         case 0:
            // In group 0 the single label shows on 4 of every 6 frames, so it blinks.
            if (this.group != 0 || GameScreen.frameCount % 6 < 4) {
               if (this.group != 0) {
                  GameScreen.drawFrame(g, this.centerX - 32, this.centerY - 8, 64, 17, 1, -11189191);
                  GameScreen.drawFrame(g, this.centerX - 32 - 4, this.centerY - 8, 5, 17, 1, -11189191);
                  GameScreen.drawFrame(g, this.centerX - 32 + 64 - 1, this.centerY - 8, 5, 17, 1, -11189191);
                  GameScreen.fillRectColor(g, this.centerX - 31, this.centerY - 7, 62, 15, -3094074);
                  GameScreen.fillRectColor(g, this.centerX - 32 - 3, this.centerY - 7, 3, 15, -6515534);
                  GameScreen.fillRectColor(g, this.centerX - 32 + 64, this.centerY - 7, 3, 15, -6515534);
                  GameScreen.fillRectColor(g, this.centerX - 32 - 3, this.centerY - 10, 3, 2, -11785193);
                  GameScreen.fillRectColor(g, this.centerX - 32 - 3, this.centerY - 8 + 17, 3, 2, -11785193);
                  GameScreen.fillRectColor(g, this.centerX - 32 + 64, this.centerY - 10, 3, 2, -11785193);
                  GameScreen.fillRectColor(g, this.centerX - 32 + 64, this.centerY - 8 + 17, 3, 2, -11785193);
                  GameScreen.drawTextAligned(g, this.labels[this.groups[this.group][this.index]], -16777216, -5263441, this.centerX, this.centerY, 0, 0, 256, 3);
               } else {
                  GameScreen.drawTextAligned(g, this.labels[this.groups[this.group][this.index]], -1, 0, this.centerX, this.centerY, 0, 0, 0, 3);
               }
            }

            if (this.groups[this.group].length > 1) {
               // The arrows sit 57 pixels either side of centre, moved by sinFixed of the frame
               // count times 3 divided by 256. They appear only when the group has more than one
               // item.
               int selectorHalfSpread = 57 - (GameScreen.sinFixed(GameScreen.frameCount * 30 << 8) * 3 >> 8);
               GameScreen.drawTextAligned(g, "<", -3094074, -11189191, this.centerX - selectorHalfSpread, this.centerY + 2, 0, 0, 170, 6);
               GameScreen.drawTextAligned(g, ">", -3094074, -11189191, this.centerX + selectorHalfSpread, this.centerY + 2, 0, 0, 170, 10);
            }
            break;
         case 1:
         case 2:
            GameScreen.fillScreen(g, -2567231);
            LevelScene.drawFrame(g, 1, 1, 126, 126, 2);
            GameScreen.drawTextAligned(g, this.state == 1 ? this.labels[3] : this.labels[4], -16777216, 0, 64, 12, 0, 0, 0, 3);
            // The scroller's 116-pixel width at x 6 ends at 122, inside the 126-pixel frame drawn
            // at x 1.
            this.scroller.paint(g, 6, 24);
            GameScreen.drawTextAligned(g, "v", -3094074, -11189191, 5, 0, 118, 126 + (2 * GameScreen.sinFixed(GameScreen.frameCount << 8 << 4) >> 8), 170, 40);
      }

   }

   public final void hideNotify() {}
   public final void showNotify() {}
}
