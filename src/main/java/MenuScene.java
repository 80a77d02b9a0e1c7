/*
 * Runs the title menu as a scene with three states. In state 0 an intro plays first: the hero
 * sprite moves, then black curtains open over a three-band scrolling background, and only then
 * does input move through a row of options. options[group] is the row shown. Activating an option
 * whose id is in targetIds opens that group, and going back returns to the option that opened it.
 * States 1 and 2 show scrolling text pages in a decorated frame, and setting changes live in
 * GameEngine.header and are saved when their group is left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScene implements Screen {
	
	// 0: option selector over the animated title, 1 and 2: scrolling text pages
	public byte state;
	/**
	 * Example: on a 320-pixel-high screen, (320 - 18 - 23 - 144) >> 1 = 67; 144 is the height of
	 * the three bands drawn in paint.
	 */
	public static final int clipY = (GameUtils.screenHeight - 18 - 23 - 144 >> 1); // center tilemap area
	private Image bgImage;
	private Sprite landSprite, cloudSprite, heroSprite, groundSprite;
	private ImageList arrowImages;
	private Image[] icons;
	private Menu textBox;
	private int cursorX, cursorY;
	
	// option that opens each group
	private byte[] targetIds = new byte[] { -1, 0, 5 };
	/**
	 * In full mode options[0] holds the single id 0, which targetIds names as the opener of group
	 * 1. Otherwise options[0] stays null, so loops over groups skip nulls. Option ids also index
	 * itemImages.
	 */
	private byte[][] options; // arow options, first dim - level of depth
	private ImageList itemImages, selectorImages; // selectorImages: '<', '>'
	private String[] labels;
	public byte group = 0, item = 0;
	private boolean dirty = false;
	
	private static final String[] arrows = { "<", ">" };
	
	public boolean fullMode;
	
	
	public MenuScene() {
		this(true);
	}
	
	
	public MenuScene(boolean fullMode) {
		textBox = new Menu(0, GameUtils.screenWidth - 12, GameUtils.screenHeight - 74, 0xff000000, 0xff000000, 0, 0);
		this.cursorX = GameUtils.cameraX + (GameUtils.screenWidth >> 1);
		this.cursorY = GameUtils.cameraY + GameUtils.screenHeight - 32;
		this.fullMode = fullMode;
		
		TileMap2 tm = new TileMap2(fullMode);
		if (fullMode) {
			tm.loadLevel(67);
			tm.addLayer();
			tm.layers[0].setViewSize(tm.mapW, tm.mapH);
			bgImage = tm.layers[0].buffer;
			landSprite = tm.sprites[43];
			landSprite.setFixedPos((GameUtils.screenWidth / 3) << 8, ((tm.cellH << 3) + 4) << 8);
			cloudSprite = tm.sprites[42];
			heroSprite = cloudSprite.copy();
			heroSprite.setAnim(1);
			// Positions here are 8.8 fixed point. The start lies 16 velY steps above mid-screen,
			// matching the 16 ticks in which update applies the velocity. Example: height 320
			// gives (160 + 40) >> 4 = 12 px per step and a start at 160 - 192 = -32 px.
			heroSprite.velY = ((GameUtils.screenHeight >> 1) + 40 >> 4) << 8;
			heroSprite.setFixedPos((GameUtils.screenWidth >> 1) << 8, ((GameUtils.screenHeight >> 1) << 8) - (heroSprite.velY << 4));
			groundSprite = cloudSprite.copy();
			groundSprite.setAnim(2);
			groundSprite.setFixedPos((GameUtils.screenWidth >> 1) << 8, (GameUtils.screenHeight) << 8);
		}
		
		// Every copyResourceBytes and getResourceImage call below reads this pack, so all of them
		// must come before releaseResources.
		GameUtils.loadResources("/menu.pak");
		this.labels = new String[] {
			GameUtils.decodeUtf8(GameUtils.copyResourceBytes(26)),
			GameUtils.decodeUtf8(GameUtils.copyResourceBytes(25))
		};
		tm.loadScript(null, null);
		tm.loadScriptById(16);
		tm.runScript();
		// Strings 14 to 28 of table 2 are always added, each after a blank line. String i is added
		// for i 0..7 when bit i of var 34 is set, and for i 8..12 when bit i - 5 of var 0 is set
		// (i = 10 tests 32).
		StringBuffer cb = new StringBuffer(tm.getString(2, 14));
		for (int i = 15; i <= 28; i ++) {
			cb.append("\n\n");
			cb.append(tm.getString(2, i));
		}
		for (int i = 0; i < 8; i ++) {
			if (GameUtils.isFlagSet(GameEngine.getVar(34), 1 << (0 + i))) {
				cb.append("\n\n");
				cb.append(tm.getString(2, i));
			}
		}
		for (int i = 8; i < 13; i ++) {
			if (GameUtils.isFlagSet(GameEngine.getVar(0), (1 << (3 + i - 8)))) {
				cb.append("\n\n");
				cb.append(tm.getString(2, i));
			}
		}
		labels[0] += cb.toString();
		selectorImages = new ImageList();
		selectorImages.add(GameUtils.getResourceImage(24));
		itemImages = new ImageList();
		for (int i = 0; i < 17; i ++) {
			itemImages.add(GameUtils.getResourceImage(i));
		}
		arrowImages = new ImageList();
		arrowImages.add(GameUtils.getResourceImage(20));
		arrowImages.add(GameUtils.getResourceImage(21));
		
		icons = new Image[5];
		icons[0] = GameUtils.getResourceImage(17);
		icons[1] = GameUtils.getResourceImage(18);
		icons[2] = GameUtils.getResourceImage(19);
		icons[3] = GameUtils.getResourceImage(22);
		icons[4] = GameUtils.getResourceImage(23);
		
		GameUtils.releaseResources();
		
		options = new byte[targetIds.length][];
		
		// No intro sprites exist in this mode, so the menu opens straight in group 1 with the
		// cursor at mid-height.
		if (!fullMode) {
			this.group = 1;
			this.cursorY = GameUtils.cameraY + (GameUtils.screenHeight >> 1);
		}
		buildOptions();
		init();
	}
	
	/**
	 * Group 2 shows the id of the action that comes next: 6 + header[0] for volume and 10 +
	 * header[1] for the other setting. In full mode, option 2 (load slot 1) leads group 1 only
	 * when var 2 is not negative.
	 */
	private void buildOptions() {
		if (fullMode) {
			options[0] = new byte[1];
			if ((GameEngine.getVar(2) >= 0)) {
				options[1] = new byte[] { 2, 1, 5, 3, 4, 13 };
			} else {
				options[1] = new byte[] { 1, 5, 3, 4, 13 };
			}
		} else {
			options[1] = new byte[] { 14, 16, 15, 5, 3, 4, 13 };
		}
		options[2] = new byte[] { (byte)(6 + GameEngine.header[0]), (byte)(10 + GameEngine.header[1]), 12 };
	}
	

	/**
	 * Only stores the state. init reads it, so this has to come first.
	 */
	public final void setIndex(int state) {
		this.state = (byte)state;
	}
	
	public final void init() {
		textBox.clearLines();
		switch (state) {
		
			case 0: {
				break;
			}
			
			case 1: {
				textBox.scrollMode = 0;
				textBox.setText(labels[0]);
				textBox.anchor = 6;
				break;
			}
			
			case 2: {
				textBox.scrollMode = 2;
				textBox.setText(labels[1]);
				textBox.anchor = 3;
				break;
			}
		
		}
	}
	
	/**
	 * Ticks 1 to 16 move the hero. After that the tick is held at 20, becoming 21 on the next
	 * call, until the animation is done. At tick 21 the velocity becomes one eighth of the
	 * fixed-point distance from the sprite corner (x + minX, y + minY) to 2 and is applied through
	 * tick 28. Keys are read from tick 29 on.
	 */
	public final void update() {
		switch (state) {
			case 0: {
				heroSprite.stateTick ++;
				if (heroSprite.stateTick <= 16) {
					heroSprite.applyVelocity();
				} else if (heroSprite.animDone()) {
					if (heroSprite.stateTick == 21) {
						heroSprite.velX = (2 - (heroSprite.x + heroSprite.minX) << 8) >> 3;
						heroSprite.velY = (2 - (heroSprite.y + heroSprite.minY) << 8) >> 3;
					}
					if (heroSprite.stateTick <= 28) {
						heroSprite.applyVelocity();
					} else {
						handleKeys();
					}
				} else {
					heroSprite.stateTick = 20;
				}
				landSprite.step();
				break;
			}
			
			default: {
				handleKeys();
				break;
			}
		}
	}
	
	/**
	 * Returns the id of the action run this call, or -1. The back branch is checked first: its key
	 * outside group 0, or activating option 12. Activation is a key or a tap in the 86 x 23 box
	 * centred on the cursor.
	 */
	public final int handleKeys() {
		int returned = -1;
		switch (state) {
			case 0: {
				if (group != 0 && GameEngine.wasPressed(131072) || options[group][item] == 12 && (GameEngine.wasPressed(327712) || GameEngine.isTapped(134217728, cursorX - 43, cursorY - 11, 86, 23))) {
					if (dirty) {
						GameEngine.saveSlot(0);
						dirty = false;
					}
					// go back to the option that opened the current group
					boolean found = false;
					// Looks up targetIds[group] to land back on the opening option. Example:
					// leaving group 2 finds 5 in group 1. In the other mode, group 1's opener 0 is
					// in no group, so the cursor stays put.
					for (byte i = 0; i < options.length; i ++) {
						if (options[i] == null) {
							continue;
						}
						for (byte j = 0; j < options[i].length; j ++) {
							if (options[i][j] == targetIds[group]) {
								this.group = i;
								this.item = j;
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
					}
				} else
				if (GameEngine.wasPressed(327712) || GameEngine.isTapped(134217728, cursorX - 43, cursorY - 11, 86, 23) || group == 0 && GameEngine.wasPressed(-1)) {
					returned = runAction(options[group][item]);
					for (byte i = 0; i < targetIds.length; i ++) {
						if (options[group][item] == targetIds[i] && options[i] != null) {
							this.group = i;
							this.item = 0;
							break;
						}
					}
				} else if (GameEngine.wasPressed(16400) || GameEngine.isTapped(134217728, cursorX - 80, cursorY - 11, 28, 23)) {
					this.item--;
					if (this.item < 0) {
						this.item = (byte) (options[group].length - 1);
					}
				} else if (GameEngine.wasPressed(32832) || GameEngine.isTapped(134217728, cursorX + 80 - 28, cursorY - 11, 28, 23)) {
					this.item++;
					if (this.item >= options[group].length) {
						this.item = 0;
					}
				}
				break;
			}
			
			case 1:
			case 2: {
				textBox.update();
				if (GameEngine.wasPressed(131072)) {
					GameEngine.reinitScene(0);
				}
				break;
			}
		}
		return returned;
	}
	
	
	/**
	 * Returns the id it was given. Ids 0, 5, 12 and 14 to 16 have no case here; 0, 5 and 12 open
	 * or close groups in handleKeys.
	 */
	private int runAction(int action) {
		switch (action) {
			case 1: {
				for (int i = 0; i < 42; i ++) {
					GameEngine.setVar(i, 0);
				}
				GameEngine.setVar(41, 2);
				GameEngine.setVar(1, 2);
				GameEngine.setVar(35, 0x40);
				GameEngine.setVar(2, -2);
				GameEngine.saveSettings();
				GameEngine.setScene(6);
				break;
			}
			case 2: {
				GameEngine.loadSlot(1);
				GameEngine.setScene(6);
				break;
			}
			case 3: {
				GameEngine.reinitScene(1);
				break;
			}
			case 4: {
				GameEngine.reinitScene(2);
				break;
			}
			case 13: {
				GameEngine.setScene(0);
				break;
			}
			
			// Choosing 6 sets level 1 (33), 7 sets 2 (66), 8 sets 3 (100) and 9 sets 0.
			// buildOptions then shows 6 + level, so 6 leads to 7, 7 to 8, 8 to 9 and 9 back to 6.
			case 6: {
				GameEngine.header[0] = 1;
				SoundPlayer.setVolume(33);
				dirty = true;
				buildOptions();
				break;
			}
			case 7: {
				GameEngine.header[0] = 2;
				SoundPlayer.setVolume(66);
				dirty = true;
				buildOptions();
				break;
			}
			case 8: {
				GameEngine.header[0] = 3;
				SoundPlayer.setVolume(100);
				dirty = true;
				buildOptions();
				break;
			}
			case 9: {
				GameEngine.header[0] = 0;
				SoundPlayer.setVolume(0);
				dirty = true;
				buildOptions();
				break;
			}
			case 10: case 11: {
				// Example: 10 stores 1, so 11 is shown next, and 11 stores 0, so 10 returns.
				GameEngine.header[1] = (byte)(11 - action);
				dirty = true;
				buildOptions();
				break;
			}
			
		}
		return action;
	}
	
	public final void hideNotify() {
	}
	public final void showNotify() {
	}
	
	public final void paint(Graphics g) {
		switch (state) {
		
			case 0: {
				GameEngine.fillScreen(g, 0xff000000);
				if (heroSprite.stateTick >= 21) {
					g.setClip(GameUtils.cameraX, GameUtils.cameraY + clipY, GameUtils.screenWidth, 144);
					// parallax scrolling: three background bands at different speeds
					int x = (GameEngine.getTick() << 1) % 288;
					GameUtils.drawImageRegion(g, bgImage, x, 0, 288 - x, 64, GameUtils.cameraX, GameUtils.cameraY + clipY);
					GameUtils.drawImageRegion(g, bgImage, 0, 0, x, 64, GameUtils.cameraX + 288 - x, GameUtils.cameraY + clipY);
					x = (GameEngine.getTick() << 2) % 288;
					GameUtils.drawImageRegion(g, bgImage, x, 64, 288 - x, 48, GameUtils.cameraX, GameUtils.cameraY + clipY + 64);
					GameUtils.drawImageRegion(g, bgImage, 0, 64, x, 48, GameUtils.cameraX + 288 - x, GameUtils.cameraY + clipY + 64);
					x = (GameEngine.getTick() << 3) % 288;
					GameUtils.drawImageRegion(g, bgImage, x, 112, 288 - x, 32, GameUtils.cameraX, GameUtils.cameraY + clipY + 112);
					GameUtils.drawImageRegion(g, bgImage, 0, 112, x, 32, GameUtils.cameraX + 288 - x, GameUtils.cameraY + clipY + 112);
					// tiled clouds moving with the lowest band
					for (int i = 72; i < 576; i += 144) {
						cloudSprite.draw(g, GameUtils.cameraX + (i - x < -72 ? i - x + 288 : i - x), GameUtils.cameraY + clipY + 128);
					}
					landSprite.draw(g, GameUtils.cameraX , GameUtils.cameraY + clipY);
					x = (GameEngine.getTick() << 4) % 576;
					for (int i = 144; i < 576; i += 288) {
						cloudSprite.draw(g, GameUtils.cameraX - (GameUtils.screenWidth >> 1) + (i - x < -144 ? i - x + 576 : i - x), GameUtils.cameraY + clipY + 144 + 4);
					}
					GameEngine.clipScreen(g);
					groundSprite.draw(g, GameUtils.cameraX, GameUtils.cameraY);
					paintOverlay(g);
					if (heroSprite.stateTick <= 28) {
						// paint curtains
						int hh = heroSprite.stateTick - 21;
						hh = ((GameUtils.screenHeight >> 1) * (8 - hh) >> 3);
						GameUtils.fillRectColor(g, GameUtils.cameraX, GameUtils.cameraY, GameUtils.screenWidth, hh, 0xff000000);
						GameUtils.fillRectColor(g, GameUtils.cameraX, GameUtils.cameraY + GameUtils.screenHeight - hh, GameUtils.screenWidth, hh, 0xff000000);
					}
				}
				// During the first 16 ticks the hero is drawn twice. The second copy is shifted by
				// twice the distance from its y to mid-screen, which mirrors it across the middle.
				if (heroSprite.stateTick <= 16) {
					heroSprite.setAnimFrame(1, 0);
					heroSprite.draw(g, GameUtils.cameraX, GameUtils.cameraY);
					heroSprite.setAnimFrame(1, 1);
					heroSprite.draw(g, GameUtils.cameraX, GameUtils.cameraY + ((GameUtils.screenHeight >> 1) - heroSprite.y << 1));
				} else {
					heroSprite.draw(g, GameUtils.cameraX, GameUtils.cameraY);
				}
				break;
			}
			
			default: {
				paintOverlay(g);
				break;
			}
		
		}
	}
	
	public final void paintOverlay(Graphics g) {
		switch (state) {
			case 0: {
				// In group 0 the item blinks, shown on 4 of every 6 ticks. Other groups draw it
				// steadily with arrow images around it.
				if (group != 0 || GameEngine.getTick() % 6 < 4) {
					if (group != 0) {
						arrowImages.drawAligned(g, 0, cursorX, cursorY, 0, 0, 0, 3);
						arrowImages.drawAligned(g, 1, cursorX - (arrowImages.getWidth(0) >> 1), cursorY, 0, 0, 0, 10);
						arrowImages.drawAligned(g, 1, cursorX + (arrowImages.getWidth(0) >> 1), cursorY, 0, 0, 0, 6);
					}
					itemImages.drawAligned(g, options[group][item], cursorX, cursorY, 0, 0, 0, 3);
				}
				if (options[group].length > 1) {
					// arrows pulse to show that the item can be changed
					int dx = (FixedMath.sinFixed((GameEngine.getTick() * 30) << 8) * 3) >> 8;
					dx = (83 - 6) - dx;
					selectorImages.drawAligned(g, 0, cursorX - dx, cursorY + 2, 0, 0, 0, 6); // '<'
					selectorImages.drawAligned(g, 0, cursorX + dx, cursorY + 2, 0, 0, 2, 10); // '>'
				}
				break;
			}
			case 1:
			case 2: {
				// Text pages tile icons[0] along the top and bottom, title the page with icons[3]
				// or icons[4] for state 1 or 2, and draw the text box at (6, 48).
				GameEngine.fillScreen(g, 0xffd8d3c1);
				GameUtils.drawImageTiled(g, icons[0], GameUtils.cameraX, GameUtils.cameraY, GameUtils.screenWidth, icons[0].getHeight(), 0);
				GameUtils.drawImageTiled(g, icons[0], GameUtils.cameraX, GameUtils.cameraY + GameUtils.screenHeight - icons[0].getHeight(), GameUtils.screenWidth, icons[0].getHeight(), 0);
				GameUtils.drawImageAligned(g, icons[2], GameUtils.cameraX + GameUtils.screenWidth, GameUtils.cameraY + GameUtils.screenHeight - icons[0].getHeight(), 0, 0, 0, 40);
				GameUtils.drawImageAligned(g, icons[1], GameUtils.cameraX, GameUtils.cameraY, 0, 0, 0, 20);
				GameUtils.drawImageAligned(g, icons[1], GameUtils.cameraX, GameUtils.cameraY, GameUtils.screenWidth, 0, 2, 24);
				GameUtils.drawImageAligned(g, icons[(state == 1 ? 3 : 4)], GameUtils.cameraX + (GameUtils.screenWidth >> 1), GameUtils.cameraY + 34, 0, 0, 0, 3);
				textBox.paint(g, GameUtils.cameraX + 6, GameUtils.cameraY + 48);
				int h = GameUtils.screenHeight - 2 + ((2 * FixedMath.sinFixed(GameEngine.getTick() << 8 << 4)) >> 8);
				selectorImages.drawAligned(g, 0, GameUtils.cameraX + 5, GameUtils.cameraY, GameUtils.screenWidth - 10, h, 6, 40);
				break;
			}
		}
	}
	
}
