/*
 * Checks the game's collision and layout rules against real level data. A shared TileMap2 loaded
 * once from level 0 supplies copies of the player sprite, which are stepped through moveSprite
 * while the returned bit flags are collected. Other tests check shape mirroring and view centring,
 * and the byte offsets at which LevelScene writes and reads record 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** TileMap2's movement results on level 0, and LevelScene's progress layout, with the game loop ended. */
public class WorldRulesTest {
    static TileMap2 world;

    @BeforeClass
    public static void loadLevel0() throws Exception {
        Emu.start();
        GameEngine.setScene(0);
        // Setup fails here unless GameUtils.exitRequested turns true within 5000 ms.
        assertTrue(Emu.waitFor(() -> GameUtils.exitRequested, 5000));
        world = new TileMap2();
        world.applyEvents(world.loadLevel(0));
    }

    /** A copy of the player prototype with its feet at (x, y). */
    static Sprite body(int x, int y) {
        // A copy keeps the prototype in sprites[0] unmoved, so each test starts from the same
        // body.
        Sprite s = world.sprites[0].copy();
        // setFixedPos takes fixed-point values with 8 fraction bits, so 100 becomes 25600, while
        // s.x and s.y are later compared in whole pixels.
        s.setFixedPos(x << 8, y << 8);
        return s;
    }

    /** Moves s with the given speed until a result has one of the bits, for at most 40 steps. */
    static int moveUntil(Sprite s, int vx, int vy, int bits) {
        int all = 0;
        // Stops as soon as the accumulated flags share a bit with the mask, or after 40 steps;
        // flags from earlier steps stay in the result.
        for (int i = 0; i < 40 && (all & bits) == 0; i++) {
            // The speed is set again before every call, so each step starts from the same velocity
            // whatever moveSprite left in the fields.
            s.velX = vx;
            s.velY = vy;
            all |= world.moveSprite(s, -1, false);
        }
        return all;
    }

    @Test
    public void fallingLandsOnTheFloorAndOnPlatforms() {
        Sprite s = body(100, 100);
        assertEquals(2, moveUntil(s, 0, 1024, 2) & 2);
        assertEquals("feet on the floor", 132, s.y);
        // Here x is 14 * 12 + 6 = 174.
        s = body(14 * 12 + 6, 60);
        assertEquals(2, moveUntil(s, 0, 1024, 2) & 2);
        assertEquals("on the one-way platform", 84, s.y);
        s = body(14 * 12 + 6, 110);
        moveUntil(s, 0, -1024, 0x80);
        // Starting below the platform at y 110 and moving up, the body must end above 84 - 22 =
        // 62.
        assertTrue("jumps up through it", s.y < 84 - 22);
    }

    @Test
    public void wallsStopSidewaysMovement() {
        Sprite s = body(220, 132);
        int r = moveUntil(s, 1024, 0, 0xC);
        assertTrue(Integer.toHexString(r), (r & 0xC) != 0);
        // The expected x is 240 - 4 = 236.
        assertEquals("body stops at the wall", 240 - 4, s.x);
    }

    @Test
    public void bossArenasAreClosedAboveTheirGates() {
        for (int level = 1; level <= 2; level++) {
            TileMap2 arena = new TileMap2();
            arena.applyEvents(arena.loadLevel(level));
            Sprite s = arena.sprites[0].copy();
            // x starts at 21 * 12 + 6 = 258; all 40 steps run with no early stop, and the body
            // must end at 22 * 12 - 4 = 260.
            s.setFixedPos((21 * 12 + 6) << 8, 60 << 8);
            for (int i = 0; i < 40; i++) {
                s.velX = 1024;
                s.velY = 0;
                arena.moveSprite(s, -1, false);
            }
            assertEquals("level " + level + ": the wall over the right gate stops the body", 22 * 12 - 4, s.x);
        }
    }

    @Test
    public void fallingPastALedgeGrabsItAndJumpingUnderABarHangsOnIt() {
        Sprite s = body(236, 100);
        int r = moveUntil(s, 256, 512, 0x10);
        assertEquals("ledge", 0x10, r & 0x10);
        s = body(23 * 12 + 6, 120);
        r = moveUntil(s, 0, -768, 0x20);
        assertEquals("bar", 0x20, r & 0x20);
    }

    @Test
    public void aSegmentShapeAndASpriteFrameWithoutAHitBoxTurn() {
        HitShapes shapes = new HitShapes();
        shapes.add(1, 0, new byte[] {1, 2, 3, 5});
        shapes.transform(4, 0, 0);
        // transform(4, 0, 0) swaps each coordinate pair, so {1, 2, 3, 5} becomes {2, 1, 5, 3}.
        assertArrayEquals("the segment mirrored across its diagonal", new byte[] {2, 1, 5, 3}, shapes.data[0]);
        // One 8x8 part, one frame set with box index -1, one sequence, no box sets, mirror set 2 built.
        byte[] data = {0, 1, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, -1, 1, 1, 0, 0, 4, 0, 0, 0, 0, 0};
        Sprite s = Sprite.create(data, new javax.microedition.lcdui.Image[] {javax.microedition.lcdui.Image.createImage(8, 8)}, 0);
        s.turn(2);
        assertEquals(2, s.mirror);
    }

    @Test
    public void theViewStaysWhenNoMarkerPointsAtASprite() {
        TileMap view = new TileMap(world);
        view.setViewSize(128, 107);
        view.scrollTo(100, 0);
        // Called once with no marker and once with a marker at (0, 200); scrollX must stay 100
        // both times.
        view.centerOnMarkers();
        view.addMarker(0, 200);
        view.centerOnMarkers();
        assertEquals("no marked sprite: the view stays", 100, view.scrollX);
    }

    @Test
    public void progressIsSavedAndLoadedInItsLayout() throws Exception {
        LevelScene scene = new LevelScene();
        set(scene, "coinCount", (short) 300);
        set(scene, "heartCount", (byte) 2);
        set(scene, "gemCount", (byte) 3);
        set(scene, "currentLevel", (byte) 1);
        set(scene, "itemBits", 0xffffff85);
        set(scene, "abilityBits", 1 << 16 | 1 << 3);
        java.lang.reflect.Method save = LevelScene.class.getDeclaredMethod("saveProgress", boolean.class);
        save.setAccessible(true);
        save.invoke(scene, true);
        // The coin count 300 is stored as 1 and 44 (1 * 256 + 44). Only the low byte 0x85 of
        // itemBits lands at offset 34. Offset 0 holds ability bits 12 to 19, so 1 << 16 gives 16
        // and 1 << 3 is dropped.
        byte[] saved = GameUtils.loadRecord(1);
        assertEquals(1, saved[39]);
        assertEquals(44, saved[40]);
        assertEquals(2, saved[41]);
        assertEquals(3, saved[1]);
        assertEquals(1, saved[2]);
        assertEquals((byte) 0x85, saved[34]);
        assertEquals("ability bits 12-19", 16, saved[0]);
        set(scene, "itemBits", 0);
        set(scene, "health", (byte) 3);
        Emu.call(LevelScene.class, scene, "loadProgress");
        assertEquals(0xffffff85, Emu.field(LevelScene.class, scene, "itemBits"));
        // Only 1 << 16 comes back, because bit 3 was never saved.
        assertEquals(1 << 16, Emu.field(LevelScene.class, scene, "abilityBits"));
        assertEquals((short) 300, Emu.field(LevelScene.class, scene, "coinCount"));
        // Health reads 20 after loading, not the 3 set beforehand.
        assertEquals((byte) 20, Emu.field(LevelScene.class, scene, "health"));
    }

    static void set(Object o, String name, Object value) throws Exception {
        // getDeclaredField looks only at the object's own class, so inherited fields can't be set
        // this way.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
