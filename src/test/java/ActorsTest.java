/*
 * End-to-end tests that drive the running game through Emu and reach into LevelScene's private
 * fields and methods by reflection. One game is started once for the whole class, and every test
 * reads or changes that same state. The tests therefore run in name order, from a_ to h_, and
 * several begin with rest() to get back to a known spot. Earlier tests set up later ones: b clears
 * ability bit 16 before e checks it is unowned. g saves, loads level 1 and beats its boss, and h
 * goes on from there into level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Gameplay actors: enemies, takedowns, pickups, shop, bosses, cutscenes and vibration. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorsTest {
    /**
     * Runs once before all tests, so the tests share one game and are not isolated from each
     * other.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        GameplayTest.newGame();
    }

    static Object get(String name) throws Exception {
        return GameplayTest.get(name);
    }

    static void set(String name, Object value) throws Exception {
        // Writes a private LevelScene field on the current scene. The boxed value must match the
        // field's type, hence the (byte) and (short) casts: Field.set does not narrow an Integer
        // into a byte field.
        Field f = LevelScene.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(Emu.scene(), value);
    }

    static Sprite player() throws Exception {
        return GameplayTest.player();
    }

    static Sprite enemy(int layer, int index) throws Exception {
        // The tests use layer 1 for watchers, 0 for the gate, 5 for dropped pickups and 8 for
        // bosses.
        return GameplayTest.world().spriteLayers[layer][index];
    }

    /** Places the player at (x, y) facing right (face 2) or left. */
    static void place(int x, int y, boolean right) throws Exception {
        Sprite p = player();
        // turn(2) is called only when the current facing differs from the wanted one.
        if ((p.face == 2) != right) {
            p.turn(2);
        }
        // Coordinates are scaled by 256 before setFixedPos; x 40 becomes 10240.
        p.setFixedPos(x << 8, y << 8);
    }

    /** Back at the start of level 0 with full health, in play. */
    static void rest() throws Exception {
        // The moves come before the health refill and the wait. The wait allows up to 15 s for
        // phase 0, player state 1 and a zero alert, so an alert raised earlier has time to decay.
        GameplayTest.moveTo(40, 132);
        GameplayTest.closeShopText();
        set("health", (byte) 20);
        Emu.waitFor(() -> (Byte) get("phase") == 0 && player().state == 1 && (Byte) get("alertLevel") == 0, 15000);
    }

    @Test
    public void a_enemiesSeeThePlayerRaiseTheAlertAndItDecays() throws Exception {
        Sprite watcher = enemy(1, 1);
        // canSeePlayer is called directly with false as its second argument, so visibility is
        // checked without waiting for the game loop.
        Method sees = LevelScene.class.getDeclaredMethod("canSeePlayer", Sprite.class, boolean.class);
        sees.setAccessible(true);
        GameplayTest.moveTo(watcher.x + 44, 132);
        assertTrue("in front, in reach", Emu.waitFor(() -> (Boolean) sees.invoke(Emu.scene(), watcher, false), 1000));
        // 30 px left of the watcher and facing right, i.e. behind it; the check is made at once,
        // with no frames run.
        place(watcher.x - 30, 132, true);
        assertTrue("not behind it", !(Boolean) sees.invoke(Emu.scene(), watcher, false));
        GameplayTest.moveTo(watcher.x + 44, 132);
        assertTrue("the alert rises", Emu.waitFor(() -> (Byte) get("alertLevel") > 0, 3000));
        rest();
        assertTrue("and decays", Emu.waitFor(() -> (Byte) get("alertLevel") == 0, 12000));
    }

    @Test
    public void b_findInteractionPicksTheTakedown() throws Exception {
        Emu.key(-7);
        Sprite watcher = enemy(1, 2);
        Method find = LevelScene.class.getDeclaredMethod("findInteraction");
        find.setAccessible(true);
        // The player is set 10 px on the side the watcher faces away from, with the same facing,
        // for the code 12 case; the mirror spot, facing the other way, gives 13.
        boolean right = watcher.face == 2;
        place(watcher.x + (right ? -10 : 10), watcher.y, right);
        Emu.frames(2);
        assertEquals("from behind", (byte) 12, find.invoke(Emu.scene()));
        place(watcher.x + (right ? 10 : -10), watcher.y, !right);
        assertEquals("in front", (byte) 13, find.invoke(Emu.scene()));
        place(watcher.x + 6, watcher.y - 30, right);
        assertEquals("from above", (byte) 14, find.invoke(Emu.scene()));
        set("abilityBits", (Integer) get("abilityBits") | 1 << 16);
        place(watcher.x + 2, watcher.y - 30, right);
        assertEquals("from above, close, with shop kind 9", (byte) 16, find.invoke(Emu.scene()));
        set("abilityBits", (Integer) get("abilityBits") & ~(1 << 16));
        place(watcher.x + 40, watcher.y, right);
        assertEquals("too far", (byte) -1, find.invoke(Emu.scene()));
        Method drop = LevelScene.class.getDeclaredMethod("dropLoot", Sprite.class);
        drop.setAccessible(true);
        // dropLoot gets a copy with flags 512 and vars[0] 15, so watcher itself stays alive for
        // test c. The assertion expects exactly three new coin orbs.
        Sprite victim = watcher.copy();
        victim.flags = new int[] {512};
        victim.vars[0] = 15;
        int before = coinOrbs();
        drop.invoke(Emu.scene(), victim);
        assertEquals("takedown 15 is worth three coins", before + 3, coinOrbs());
        place(40, 132, true);
        Emu.key(-7);
        rest();
    }

    static int coinOrbs() throws Exception {
        int n = 0;
        for (Sprite s : GameplayTest.world().spriteLayers[5]) {
            // A coin orb is counted as a layer-5 sprite with actorType 9 showing sequence 2.
            n += s.actorType == 9 && s.currentSequence == 2 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void c_takedownFromBehindKillsTheEnemyAndItDropsACoin() throws Exception {
        Sprite watcher = enemy(1, 2);
        // Waits for the three orbs from b to be collected first, so the coin count rises only
        // because of this takedown.
        assertTrue("earlier coins collected", Emu.waitFor(() -> coinOrbs() == 0, 5000));
        short coins = (Short) get("coinCount");
        place(watcher.x + (watcher.face == 2 ? -10 : 10), watcher.y, watcher.face == 2);
        Emu.frames(1);
        Emu.key(-5);
        assertTrue("takedown 12 plays", Emu.waitFor(() -> (Byte) get("phase") == 1 && (Byte) get("interactType") == 12, 2000));
        // Death is seen as state 10 with flag bit 256 set on the same sprite object.
        assertTrue("the enemy dies", Emu.waitFor(() -> watcher.state == 10 && (watcher.flags[0] & 256) != 0, 8000));
        assertTrue("its coin flies to the player", Emu.waitFor(() -> (Short) get("coinCount") == coins + 1, 5000));
    }

    @Test
    public void d_gemsAndHeartsAreCollectedAndUsed() throws Exception {
        rest();
        // x 78, where a gem is picked up on the way.
        GameplayTest.moveTo(5 * 12 + 6 + 12, 132);
        assertTrue(Emu.waitFor(() -> (Byte) get("gemCount") >= 1, 2000));
        Emu.waitFor(() -> player().state == 1, 2000);
        byte gems = (Byte) get("gemCount");
        // Key 35 spends a gem, and player state 30 follows; key 42 spends a heart.
        Emu.key(35);
        assertTrue("a gem is used", Emu.waitFor(() -> (Byte) get("gemCount") == gems - 1 && player().state == 30, 1000));
        Emu.waitFor(() -> player().state == 1, 3000);
        set("heartCount", (byte) 1);
        set("health", (byte) 8);
        Emu.key(42);
        assertEquals("a heart is used", 0, (byte) (Byte) get("heartCount"));
        assertTrue("its orbs heal", Emu.waitFor(() -> (Byte) get("health") > 8, 3000));
    }

    @Test
    public void e_shopSellsKind9OnlyWithEnoughCoins() throws Exception {
        rest();
        set("coinCount", (short) 50);
        // x 546, the shop spot; the player walks to x 100 and back before the second visit.
        GameplayTest.moveTo(45 * 12 + 6, 132);
        assertTrue("Item 9 (not enough coins)", Emu.waitFor(() -> (Byte) get("phase") == 7
                && "Item 9 (not enough coins)".equals(GameplayTest.text((Menu) get("dialogBox")).replace("|", "")), 3000));
        GameplayTest.closeShopText();
        assertEquals(0, (Integer) get("abilityBits") & 1 << 16);
        GameplayTest.moveTo(100, 132);
        Emu.frames(3);
        set("coinCount", (short) 150);
        GameplayTest.moveTo(45 * 12 + 6, 132);
        assertTrue("Item 9 (buy)", Emu.waitFor(() -> (Byte) get("phase") == 7
                && "Item 9 (buy)".equals(GameplayTest.text((Menu) get("dialogBox")).replace("|", "")), 3000));
        // Presses -5 at most five times, each after transitionState reaches 1, while phase 7
        // lasts.
        for (int i = 0; i < 5 && (Byte) get("phase") == 7; i++) {
            Emu.waitFor(() -> (Byte) get("transitionState") == 1, 3000);
            Emu.key(-5);
        }
        assertEquals("bought", 1 << 16, (Integer) get("abilityBits") & 1 << 16);
        assertEquals((short) 50, get("coinCount"));
    }

    @Test
    public void f_cutsceneAPlaysItsLinesOnceAndIsMarkedSeen() throws Exception {
        rest();
        // x 366; cutscene A runs with the player in state 32.
        GameplayTest.moveTo(30 * 12 + 6, 132);
        assertTrue("the cutscene takes over", Emu.waitFor(() -> player().state == 32, 5000));
        assertTrue("first line", Emu.waitFor(() -> "A line 1".equals(lineOf((Menu) get("dialogBox"))), 8000));
        // Presses -5 every 150 ms, up to 80 times, until bit 1 of saveData[35] marks cutscene A as
        // seen.
        for (int i = 0; i < 80 && (GameEngine.saveData[35] & 1) == 0; i++) {
            Emu.key(-5);
            Thread.sleep(150);
        }
        assertEquals("seen", 1, GameEngine.saveData[35] & 1);
        assertEquals(null, get("exitZone"));
    }

    static String lineOf(Menu box) {
        // Returns null instead of calling text when there is no box or it has no lines yet, so the
        // waits can poll before a dialog opens.
        return box == null || box.lines == null ? null : GameplayTest.text(box);
    }

    @Test
    public void g_bossShootsOpensTheGatesWhenBeatenThenCutsceneBAndStaysBeaten() throws Exception {
        // Sets variable 2 and saves slot 1, then presses -6, -4 and -5 before level 1 is loaded.
        GameEngine.setVar(2, 1);
        GameEngine.saveSlot(1);
        Emu.key(-6);
        Emu.key(-4);
        Emu.key(-5);
        MenuJobsTest.level(1);
        Emu.settled();
        Sprite boss = enemy(8, 0);
        Sprite gate = enemy(0, 0);
        int home = gate.y;
        GameplayTest.moveTo(boss.x - 50, 132);
        assertTrue("the boss shoots", Emu.waitFor(() -> GameplayTest.world().spriteLayers[3].length > 0, 15000));
        // Setting category 4 stands in for beating the boss. The gate must then rise 36 px from
        // its start, and bit value 4 of saveData[35] must be set.
        boss.category = 4;
        assertTrue("the gates rise", Emu.waitFor(() -> gate.y == home - 36, 5000));
        assertEquals(4, GameEngine.saveData[35] & 4);
        // Waits until no shot is left on layer 3 before walking on to cutscene B at x 282.
        assertTrue("its last shot flies off", Emu.waitFor(() -> GameplayTest.world().spriteLayers[3].length == 0, 15000));
        GameplayTest.moveTo(23 * 12 + 6, 132);
        assertTrue("cutscene B takes over", Emu.waitFor(() -> player().state == 32, 5000));
        assertTrue(Emu.waitFor(() -> "B line 1".equals(lineOf((Menu) get("dialogBox"))), 8000));
        for (int i = 0; i < 120 && (GameEngine.saveData[35] & 2) == 0; i++) {
            Emu.key(-5);
            Thread.sleep(150);
        }
        assertEquals("seen", 2, GameEngine.saveData[35] & 2);
        // Leaves at x 274 into level 2 and walks back from x 2 into level 1. The boss layer must
        // now be empty, because the beaten state was stored.
        GameplayTest.moveTo(24 * 12 - 2, 132);
        MenuJobsTest.level(2);
        Emu.settled();
        GameplayTest.moveTo(2, 132);
        MenuJobsTest.level(1);
        Emu.settled();
        assertEquals("beaten boss is gone", 0, GameplayTest.world().spriteLayers[8].length);
    }

    @Test
    public void h_chargerHitsAndVibratesWhenVibrationIsOn() throws Exception {
        GameplayTest.moveTo(24 * 12 - 2, 132);
        MenuJobsTest.level(2);
        Emu.settled();
        assertNotNull(enemy(8, 0));
        // header[1] is the vibration setting the test toggles: 1 while the charger should cause a
        // vibration, 0 when no new ones may be counted.
        GameEngine.header[1] = 1;
        int before = Emu.Device.vibrations;
        GameplayTest.moveTo(14 * 12, 132);
        assertTrue("hit by the charger, the phone vibrates", Emu.waitFor(() -> Emu.Device.vibrations > before, 15000));
        GameEngine.header[1] = 0;
        // Twenty frames let a hit still in progress finish before the baseline count is taken.
        Emu.frames(20);
        int off = Emu.Device.vibrations;
        GameplayTest.moveTo(14 * 12, 132);
        Emu.frames(40);
        assertEquals("no vibration when it is off", off, Emu.Device.vibrations);
    }
}
