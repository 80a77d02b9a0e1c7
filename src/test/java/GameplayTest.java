/*
 * Plays level scenes from a new game: it sets the player's position directly, drives it with keys
 * held for whole frames, and reads LevelScene's private fields to check movement, ladders,
 * platforms, checkpoints, hazards, level exits, shops, pause, the in-game menu, game over and the
 * ending. The methods run in name order on one shared game, so each starts where the previous one
 * stopped, and cb and cc sort between c and d. Positions written as n * 12 + 6 are the middle of
 * the nth 12-pixel column; for example 15 * 12 + 6 is 186.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Gameplay jobs on LevelScene as GameEngine builds it from the menu's new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameplayTest {
    /**
     * Set once in setup. The helpers read Emu.scene() on each call instead, so they follow the
     * current scene after level changes.
     */
    static LevelScene scene;

    @BeforeClass
    public static void newGame() throws Exception {
        Emu.start();
        // New game from item 1 leads to level -2, the intro; key 48 then leads on to level 0.
        MenuJobsTest.menuAt(1);
        Emu.key(-5);
        MenuJobsTest.level(-2);
        Emu.settled();
        Emu.key(48);
        scene = MenuJobsTest.level(0);
        Emu.settled();
    }

    /**
     * Throws if the current scene is not a LevelScene.
     */
    static Object get(String name) throws Exception {
        return Emu.field(LevelScene.class, Emu.scene(), name);
    }

    static Sprite player() throws Exception {
        return (Sprite) get("player");
    }

    static TileMap2 world() throws Exception {
        return (TileMap2) get("world");
    }

    /** Puts the player at pixel (x, y), feet on y. */
    static void moveTo(int x, int y) throws Exception {
        // setFixedPos takes pixels times 256, so x 100 becomes 25600; one frame lets the engine
        // apply it.
        player().setFixedPos(x << 8, y << 8);
        Emu.frames(1);
    }

    /**
     * Holds the key for about the given number of frames, unlike the short press in Emu.key, and
     * then lets one more frame run after release.
     */
    static void hold(int code, int frames) throws Exception {
        Emu.display.keyPressed(code);
        Emu.frames(frames);
        Emu.display.keyReleased(code);
        Emu.frames(1);
    }

    @Test
    public void a_level0StartsWithThePlayerOnTheFloorAndTheHud() throws Exception {
        Sprite player = player();
        assertEquals("first layer-2 placement", world().spriteLayers[2][0], player);
        // The floor puts the player's feet at y 132.
        assertTrue(Emu.waitFor(() -> player.y == 132, 2000));
        assertEquals(20, (byte) (Byte) get("health"));
        assertNotNull(get("hudSprite"));
        Emu.frames(1);
        // Maps the player's world position to a screen pixel, 10 pixels above the feet, where the
        // body is drawn.
        assertEquals("drawn in the view", 0x3080ff, Emu.screen().getRGB(world().getPixelX(player.x, 0), world().getPixelY(player.y - 10, 0)) & 0xFFFFFF);
    }

    @Test
    public void b_walkJumpAndCrouch() throws Exception {
        Sprite player = player();
        // Start position and the first layer's scroll, both compared after walking.
        int x = player.x;
        int camera = world().layers[0].scrollX;
        hold(-3, 6);
        assertTrue("walks left", player.x < x);
        hold(-4, 12);
        assertTrue("walks right", player.x > x);
        // Near the left edge the view may not scroll, so x below 64 also passes.
        assertTrue("camera follows", world().layers[0].scrollX != camera || player.x < 64);
        moveTo(100, 132);
        Emu.display.keyPressed(-1);
        // Rising above y 120 means at least 12 pixels off the floor at 132.
        assertTrue("jumps", Emu.waitFor(() -> player.y < 120, 1000));
        Emu.display.keyReleased(-1);
        assertTrue("lands", Emu.waitFor(() -> player.y == 132, 2000));
        Emu.display.keyPressed(-2);
        assertTrue("crouches", Emu.waitFor(() -> player.currentSequence == 3, 1000));
        Emu.display.keyReleased(-2);
        Emu.frames(4);
        // At x 66 holding up for 8 frames takes hold of the ladder, state 24; a short down returns
        // to state 1.
        moveTo(66, 132);
        hold(-1, 8);
        assertEquals("up at the ladder takes hold of it", 24, player.state);
        hold(-2, 2);
        assertEquals("down lets go", 1, player.state);
    }

    @Test
    public void ba_downTwiceOnThePlatformDropsThroughToTheFloor() throws Exception {
        Sprite player = player();
        // Column 15's middle, 186, with the feet at 84 on the platform.
        moveTo(15 * 12 + 6, 84);
        assertTrue("stands on the platform", Emu.waitFor(() -> player.state == 1 && player.y == 84, 2000));
        Emu.key(-2);
        assertTrue("crouches", Emu.waitFor(() -> player.state == 4, 1000));
        Emu.key(-2);
        assertTrue("falls to the floor", Emu.waitFor(() -> player.y == 132, 2000));
    }

    @Test
    public void c_checkpointSavesProgressAndHeals() throws Exception {
        // Level -2 in the saved record, so the checkpoint's write of level 0 shows in byte 2.
        GameEngine.saveData[2] = -2;
        GameEngine.saveSlot(1);
        java.lang.reflect.Field health = LevelScene.class.getDeclaredField("health");
        health.setAccessible(true);
        // Health lowered to 10 so that healing shows as a rise.
        health.setByte(Emu.scene(), (byte) 10);
        moveTo(20, 132);
        assertTrue("saved", Emu.waitFor(() -> GameUtils.loadRecord(1)[2] == 0, 2000));
        assertTrue("healed by the orbs", Emu.waitFor(() -> health.getByte(Emu.scene()) > 10, 3000));
    }

    @Test
    public void d_spikesHurt() throws Exception {
        // Column 12's middle, 150, dropped from y 120, 12 pixels above the floor.
        moveTo(12 * 12 + 6, 120);
        assertTrue("thrown back, hurt", Emu.waitFor(() -> player().state == 20, 2000));
        // Ten frames let the hurt state play out before the next test moves the player.
        Emu.frames(10);
    }

    @Test
    public void e_rightEdgeEntersLevel1AtItsSpawnAndBack() throws Exception {
        // 574 is two pixels short of 576, the end of column 47.
        moveTo(48 * 12 - 2, 132);
        // The shift binds tighter than &, so 128 >> 3 gives the mask 16, the fourth bit from the
        // top of the first byte.
        assertTrue("visited map cell 3 of level 0", Emu.waitFor(() -> (((byte[]) get("visitedBits"))[0] & 128 >> 3) != 0, 1000));
        MenuJobsTest.level(1);
        Emu.settled();
        // Level 1's spawn is column 3's middle, 42.
        assertEquals(3 * 12 + 6, player().x);
        assertEquals("facing right", 2, player().face);
        moveTo(2, 132);
        MenuJobsTest.level(0);
        Emu.settled();
        // Walking back in at level 1's left edge lands at column 46's middle, 558.
        assertEquals(46 * 12 + 6, player().x);
        assertEquals("facing left", 6, player().face);
    }

    @Test
    public void f_miniMapOpensWithKey7AndFireClosesIt() throws Exception {
        moveTo(100, 132);
        // Level 0 may still show the shop text (phase 7); up to five rounds wait for its box and
        // dismiss it with key 48.
        for (int i = 0; i < 5 && (Byte) get("phase") == 7; i++) {
            Emu.waitFor(() -> (Byte) get("transitionState") == 1, 3000);
            Emu.key(48);
        }
        assertTrue("shop text closed", Emu.waitFor(() -> (Byte) get("phase") == 0, 5000));
        // Key code 55, the 7 key, opens the mini-map, phase 8.
        Emu.key(55);
        assertTrue(Emu.waitFor(() -> (Byte) get("phase") == 8, 2000));
        assertNotNull(get("roomGrid"));
        Emu.key(-5);
        assertTrue(Emu.waitFor(() -> (Byte) get("phase") == 0, 2000));
    }

    @Test
    public void g_rightSoftPausesAndResumes() throws Exception {
        Emu.key(-7);
        assertTrue(GameUtils.paused);
        int x = player().x;
        // Left is held for five frames while paused.
        hold(-3, 5);
        assertEquals("no movement while paused", x, player().x);
        Emu.key(-7);
        assertTrue(!GameUtils.paused);
        // Called as the platform would call it when the canvas is hidden; the closing key press
        // toggles the pause off for later tests.
        GameEngine.instance.hideNotify();
        assertTrue("hiding the canvas pauses", GameUtils.paused);
        Emu.key(-7);
    }

    @Test
    public void h_inGameMenuResumesShowsPagesAndQuits() throws Exception {
        // Left soft opens the in-game menu: overlayState 1, with the menu on its item group.
        Emu.key(-6);
        assertEquals(1, (byte) (Byte) get("overlayState"));
        MenuScene menu = (MenuScene) get("menu");
        assertEquals(1, menu.group);
        Emu.key(-5);
        assertEquals("resume", 0, (byte) (Byte) get("overlayState"));
        Emu.key(-6);
        menu = (MenuScene) get("menu");
        // Four steps right and fire pick the help page, menu state 1.
        Emu.key(-4);
        Emu.key(-4);
        Emu.key(-4);
        Emu.key(-4);
        Emu.key(-5);
        Emu.settled();
        assertEquals("help page over the game", 1, menu.state);
        Emu.key(-7);
        Emu.settled();
        assertEquals(0, menu.state);
        // Two steps left from help and fire pick quit.
        Emu.key(-3);
        Emu.key(-3);
        Emu.key(-5);
        assertTrue("quit to the main menu", Emu.waitFor(() -> Emu.settled() instanceof MenuScene, 10000));
    }

    /**
     * Waits for transitionState 1 before each press of key 48, for at most five rounds.
     */
    static void closeShopText() throws Exception {
        for (int i = 0; i < 5 && (Byte) get("phase") == 7; i++) {
            Emu.waitFor(() -> (Byte) get("transitionState") == 1, 3000);
            Emu.key(48);
        }
    }

    @Test
    public void cb_shopItemsGiveTheAirJumpDashAndHook() throws Exception {
        Sprite player = player();
        // Column 39's middle, 474, is the shop whose text starts with Item 1.
        moveTo(39 * 12 + 6, 132);
        assertTrue("shop text", Emu.waitFor(() -> (Byte) get("phase") == 7
                && text((Menu) get("dialogBox")).startsWith("Item 1"), 3000));
        closeShopText();
        // itemBits is an Integer; the value 2 is the bit for kind 1.
        assertEquals("kind 1 sets its item bit", 2, (Integer) get("itemBits") & 2);
        // Column 40, 486, is the next shop.
        moveTo(40 * 12 + 6, 132);
        Emu.waitFor(() -> (Byte) get("phase") == 7, 3000);
        closeShopText();
        moveTo(100, 132);
        Emu.waitFor(() -> player.state == 1, 2000);
        // Two jumps two frames apart; the second, made in the air, sets bit value 2 in vars[0].
        Emu.key(-1);
        Emu.frames(2);
        Emu.key(-1);
        assertTrue("air jump used", Emu.waitFor(() -> (player.vars[0] & 2) != 0, 1000));
        assertTrue(Emu.waitFor(() -> player.state == 1, 3000));
        // Right is pressed and released twice, one frame apart and with no 40 ms hold; the double
        // tap starts the dash, state 12.
        Emu.display.keyPressed(-4);
        Emu.display.keyReleased(-4);
        Emu.frames(1);
        Emu.display.keyPressed(-4);
        Emu.display.keyReleased(-4);
        assertTrue("double tap dashes", Emu.waitFor(() -> player.state == 12, 1000));
        Emu.frames(6);
        // Column 41's shop, 498, then back onto the platform at column 14's middle, 174, for the
        // hook.
        moveTo(41 * 12 + 6, 132);
        Emu.waitFor(() -> (Byte) get("phase") == 7, 3000);
        closeShopText();
        moveTo(14 * 12 + 6, 84);
        Emu.waitFor(() -> player.state == 1 && player.y == 84, 2000);
        // A one-frame hold of right turns the player to face 2, facing right.
        if (player.face != 2) {
            hold(-4, 1);
        }
        Emu.key(-1);
        assertTrue("landed again, with the hook's flag", Emu.waitFor(() -> player.state == 1 && player.y == 84, 3000));
        // Key 48 fires the hook; the player must reach x 196 or more and rise above y 80.
        Emu.key(48);
        assertTrue("the hook pulls the player to the anchor", Emu.waitFor(() -> player.x >= 196 && player.y < 80, 2000));
        Emu.frames(15);
    }

    @Test
    public void cc_shopKind4GivesTheRollFromTheCrouch() throws Exception {
        Sprite player = player();
        // Column 42's middle, 510, is the shop for kind 4.
        moveTo(42 * 12 + 6, 132);
        Emu.waitFor(() -> (Byte) get("phase") == 7, 3000);
        closeShopText();
        moveTo(100, 132);
        Emu.waitFor(() -> player.state == 1, 2000);
        if (player.face != 2) {
            hold(-4, 1);
        }
        Emu.key(-2);
        assertTrue(Emu.waitFor(() -> player.state == 4, 1000));
        int x = player.x;
        Emu.display.keyPressed(-4);
        assertTrue("rolls", Emu.waitFor(() -> player.state == 29, 1000));
        Emu.display.keyReleased(-4);
        assertTrue("ends in the crouch", Emu.waitFor(() -> player.state == 4, 2000));
        // The roll must carry the player at least one 12-pixel column.
        assertTrue("carried forward: " + x + " to " + player.x, player.x >= x + 12);
    }

    static String text(Menu box) {
        return MenuJobsTest.text(box);
    }

    @Test
    public void i_reloadThenGameOverContinuesFromTheSaveOrQuits() throws Exception {
        // Continue from item 2 into level 0; in the in-game menu, one step right and fire reload
        // the level.
        MenuJobsTest.menuAt(2);
        Emu.key(-5);
        MenuJobsTest.level(0);
        Emu.settled();
        Emu.key(-6);
        Emu.key(-4);
        Emu.key(-5);
        MenuJobsTest.level(0);
        Emu.settled();
        assertEquals("reloaded", 0, (byte) (Byte) get("overlayState"));
        // At column 26's middle, 318, the player loses all health within 8 s.
        moveTo(26 * 12 + 6, 132);
        assertTrue("game over", Emu.waitFor(() -> (Byte) get("overlayState") == 2, 8000));
        // On the game-over overlay left soft continues from the save; the right soft below quits.
        Emu.key(-6);
        MenuJobsTest.level(0);
        Emu.settled();
        assertEquals("continued with full health", 20, (byte) (Byte) get("health"));
        moveTo(26 * 12 + 6, 132);
        assertTrue(Emu.waitFor(() -> (Byte) get("overlayState") == 2, 8000));
        Emu.key(-7);
        assertTrue("right soft quits", Emu.waitFor(() -> Emu.settled() instanceof MenuScene, 10000));
    }

    @Test
    public void j_endingTextSavesLevel0AndReturnsToTheMenu() throws Exception {
        // A saved level 1 makes continue enter level 1; its left edge leads back into level 0.
        GameEngine.setVar(2, 1);
        GameEngine.saveSlot(1);
        MenuJobsTest.menuAt(2);
        Emu.key(-5);
        MenuJobsTest.level(1);
        Emu.settled();
        moveTo(2, 132);
        MenuJobsTest.level(0);
        Emu.settled();
        // At x 1, level 0's left edge, the ending text opens as phase 3.
        moveTo(1, 132);
        assertTrue("text screen", Emu.waitFor(() -> (Byte) get("phase") == 3, 8000));
        assertTrue(text((Menu) get("dialogBox")).startsWith("Ending"));
        assertTrue("saved at level 0", Emu.waitFor(() -> GameUtils.loadRecord(1)[2] == 0, 2000));
        Emu.settled();
        Emu.key(48);
        assertTrue(Emu.waitFor(() -> Emu.settled() instanceof MenuScene, 10000));
    }
}
