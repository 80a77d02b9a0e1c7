/*
 * Checks GameEngine's input queries, tap rectangle and save records, and GameUtils' pack loader,
 * calling them directly from the test thread. Setup stops the game loop first, so snapshots and
 * paints come only from these tests and do not race a running loop. Input tests call the engine's
 * key and pointer handlers, then its private saveInputState through reflection, and query the
 * result. The record test clears every store and reruns init as at a first start. The transition
 * test forces transition state by reflection and paints into an off-screen image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameEngine's input snapshot, pointer rectangle and records, and the pack loader, with the loop ended. */
public class EngineRulesTest {
    /**
     * Waiting for exitRequested confirms that scene 0 took effect before any test runs.
     */
    @BeforeClass
    public static void startAndQuit() throws Exception {
        Emu.start();
        GameEngine.setScene(0);
        assertTrue("scene 0 ends the loop", Emu.waitFor(() -> GameUtils.exitRequested, 5000));
    }

    /**
     * Runs the engine's private per-frame input step; the wasPressed, wasHeld, wasActive and
     * isTapped queries read its result.
     */
    private static void snapshot() throws Exception {
        Emu.call(GameEngine.class, GameEngine.instance, "saveInputState");
    }

    @Test
    public void snapshotKeepsPressesForOneFrameAndHeldKeysUntilRelease() throws Exception {
        GameEngine engine = GameEngine.instance;
        // One key is pressed and released before the snapshot, and a second key stays down across
        // it.
        engine.keyPressed(-5);
        engine.keyReleased(-5);
        engine.keyPressed(-3);
        snapshot();
        assertTrue("press and release inside a frame still counts", GameEngine.wasPressed(0x40000));
        assertFalse(GameEngine.wasHeld(0x40000));
        assertTrue(GameEngine.wasHeld(0x4000));
        snapshot();
        assertFalse("a press lasts one frame", GameEngine.wasPressed(0x4000));
        assertTrue("held until released", GameEngine.wasActive(0x4000));
        engine.keyReleased(-3);
        snapshot();
        assertFalse(GameEngine.wasActive(0x4000));
        // clearInput between a press and the snapshot drops the press. The mask -1 has every bit
        // set, so no key at all may remain active.
        engine.keyPressed(-6);
        GameEngine.clearInput();
        snapshot();
        assertFalse(GameEngine.wasActive(-1));
    }

    @Test
    public void tapCountsOnlyInsideTheHalfOpenRectangle() throws Exception {
        // Worked edges: the rectangle from x 5 with width 5 spans 5 to 9, so a tap at x 10 misses
        // it. Likewise y from 15 with height 5 spans 15 to 19, so y 20 misses.
        GameEngine.instance.pointerPressed(10, 20);
        snapshot();
        assertTrue(GameEngine.isTapped(0x8000000, 10, 20, 5, 5));
        assertFalse("right edge excluded", GameEngine.isTapped(0x8000000, 5, 20, 5, 5));
        assertFalse("bottom edge excluded", GameEngine.isTapped(0x8000000, 10, 15, 5, 5));
        assertFalse("other key bit", GameEngine.isTapped(0x40000, 10, 20, 5, 5));
    }

    @Test
    public void missingRecordsGetDefaultsAndSlotsRoundTrip() throws Exception {
        // Clears every store, so record 0 is missing as on a first start.
        for (String name : RecordStore.listRecordStores()) {
            RecordStore.deleteRecordStore(name);
        }
        assertNull(GameUtils.loadRecord(0));
        // A value that init is expected to reset, read back below as getVar(7).
        GameEngine.saveData[7] = 9;
        // Setting firstInit back to true sends init down its first-start path again.
        java.lang.reflect.Field once = GameEngine.class.getDeclaredField("firstInit");
        once.setAccessible(true);
        once.setBoolean(null, true);
        SoundPlayer.sounds = new Object[0][]; // as at a first start: the loop's end released them
        // With no records, init writes defaults: two setting bytes in record 0 and a 42-byte
        // progress record in record 1.
        GameEngine.instance.init();
        assertArrayEquals("volume 2, vibration on", new byte[] {2, 1}, GameUtils.loadRecord(0));
        assertEquals("no saved level", -2, GameEngine.getVar(2));
        assertEquals(0, GameEngine.getVar(7));
        assertEquals(42, GameUtils.loadRecord(1).length);
        // 200 does not fit a signed byte, so it comes back as 200 - 256 = -56.
        GameEngine.setVar(5, 200);
        GameEngine.saveSlot(1);
        GameEngine.setVar(5, 0);
        assertTrue(GameEngine.loadSlot(1));
        assertEquals("stored as a signed byte", -56, GameEngine.getVar(5));
        // A 3-byte record is shorter than the 42 bytes written above.
        GameUtils.saveRecord(1, new byte[3]);
        assertFalse("a short progress record fails to load", GameEngine.loadSlot(1));
        // Record 3 is written and then record 1 is rewritten; the later write must leave record 3
        // in place.
        GameUtils.saveRecord(3, new byte[] {8});
        GameUtils.saveRecord(1, new byte[3]);
        assertArrayEquals("a save past an empty record keeps it", new byte[] {8}, GameUtils.loadRecord(3));
        // A null payload makes the save fail; records 0 and 1 must be unchanged afterwards.
        GameUtils.saveRecord(0, null);
        assertArrayEquals("a failed save keeps the records", new byte[] {2, 1}, GameUtils.loadRecord(0));
        assertArrayEquals(new byte[3], GameUtils.loadRecord(1));
    }

    @Test
    public void loaderReadsGeneratedPacks() throws Exception {
        // menu.pak holds 27 entries: entry 24 is an image 8 pixels wide and entry 25 is UTF-8 text
        // starting with About.
        GameUtils.loadResources("/menu.pak");
        assertEquals(27, GameUtils.resources.length);
        assertEquals(8, GameUtils.getResourceImage(24).getWidth());
        assertTrue(GameUtils.decodeUtf8(GameUtils.copyResourceBytes(25)).startsWith("About"));
        // Released before the next call, which takes a pack path and an index and returns that
        // entry's bytes, or null for an index past the end, as 40 shows.
        GameUtils.releaseResources();
        byte[] script = GameUtils.readResourceEntry("/scripts.pak", 16);
        assertArrayEquals("script 16 trailer", new byte[] {16, 0, 29}, java.util.Arrays.copyOfRange(script, script.length - 3, script.length));
        assertNull("no such entry", GameUtils.readResourceEntry("/scripts.pak", 40));
    }

    @Test
    public void eachOfTheSevenTransitionsHasStartedCoveringAfterFourFrames() throws Exception {
        // Private statics set by reflection to put the engine four frames into a running
        // transition for each style.
        java.lang.reflect.Field state = GameEngine.class.getDeclaredField("currentState");
        java.lang.reflect.Field count = GameEngine.class.getDeclaredField("frameCount");
        java.lang.reflect.Field running = GameEngine.class.getDeclaredField("transitioning");
        for (java.lang.reflect.Field f : new java.lang.reflect.Field[] {state, count, running}) {
            f.setAccessible(true);
        }
        GameEngine.sceneVisible = false;
        for (int style = 0; style < 7; style++) {
            GameEngine.setTransitionStyle(style);
            state.setByte(null, (byte) 1);
            count.setInt(null, 4);
            running.setBoolean(null, true);
            // A fresh mutable image is white, so any pixel that is not pure white was drawn by the
            // paint.
            javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(176, 220);
            GameEngine.instance.paint(img.getGraphics());
            int[] rgb = new int[176 * 220];
            img.getRGB(rgb, 0, 176, 0, 0, 176, 220);
            // With 176 * 220 = 38720 pixels, the check needs more than 3872 changed and, except
            // for style 3, fewer than 34848 black.
            int changed = 0;
            int black = 0;
            for (int p : rgb) {
                changed += (p & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
                black += (p & 0xFFFFFF) == 0 ? 1 : 0;
            }
            // The emulator draws the fade's (style 3) translucent black opaque on a mutable image.
            assertTrue("style " + style + " covers, but not yet all", changed > rgb.length / 10 && (style == 3 || black < rgb.length * 9 / 10));
        }
    }
}
