/*
 * Walks the title menu's items on the running game: new game, continue, help, about, settings and
 * exit. Items are found by id in MenuScene's options table, not by fixed position. menuAt opens
 * the item group and steps right until the wanted id is selected, and level waits for a LevelScene
 * with a given number; GameplayTest shares both helpers. The methods run in name order, so ea runs
 * between e and f. f ends the game loop, so only h, which builds its own text boxes, comes after
 * it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 6-13: the main menu's items, played with keys on the running game, and the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    /** Waits for the title menu to take keys and selects item id in the item group. */
    static MenuScene menuAt(int id) throws Exception {
        assertTrue(Emu.waitFor(() -> Emu.settled() instanceof MenuScene, 15000));
        MenuScene menu = (MenuScene) Emu.scene();
        Emu.waitFor(() -> ((Sprite) Emu.field(MenuScene.class, menu, "heroSprite")).stateTick > 28, 5000);
        // Group 0 is the title state where any key opens the item group.
        if (menu.group == 0) {
            Emu.key(-5);
        }
        byte[][] options = (byte[][]) Emu.field(MenuScene.class, menu, "options");
        // Up to eight steps right; the assertion below fails if the id never turns up in the
        // group.
        for (int i = 0; i < 8 && options[menu.group][menu.item] != id; i++) {
            Emu.key(-4);
        }
        assertEquals(id, options[menu.group][menu.item]);
        return menu;
    }

    /**
     * Waits up to 15 s for a LevelScene whose currentLevel byte equals number.
     */
    static LevelScene level(int number) throws Exception {
        assertTrue(Emu.waitFor(() -> Emu.scene() instanceof LevelScene
                && (Byte) Emu.field(LevelScene.class, Emu.scene(), "currentLevel") == number, 15000));
        return (LevelScene) Emu.scene();
    }

    /**
     * Joins the wrapped lines with the same | that setText splits on, so checks can span lines;
     * before any text is set this returns the empty string.
     */
    static String text(Menu box) {
        return box.lines == null ? "" : String.join("|", box.lines);
    }

    @Test
    public void a_newGameResetsProgressThenIntroThenLevel0() throws Exception {
        // A progress value that new game must clear, read back as byte 20 of record 1.
        GameEngine.setVar(20, 5);
        menuAt(1);
        Emu.key(-5);
        // Read right after fire, so new game writes record 1 at once.
        byte[] saved = GameUtils.loadRecord(1);
        assertEquals("no level yet", -2, saved[2]);
        assertEquals(0x40, saved[35]);
        assertEquals("progress cleared", 0, saved[20]);
        LevelScene scene = level(-2);
        assertTrue(Emu.waitFor(() -> text((Menu) Emu.field(LevelScene.class, scene, "dialogBox")).startsWith("Intro"), 5000));
        level(0);
    }

    @Test
    public void b_continueShowsOnlyWithASavedLevelAndEntersIt() throws Exception {
        // A saved level 1, then setScene(2) builds a fresh menu, so continue appears as id 2.
        GameEngine.setVar(2, 1);
        GameEngine.saveSlot(1);
        GameEngine.setScene(2);
        MenuScene menu = menuAt(2);
        assertEquals("continue comes first", 0, menu.item);
        Emu.key(-5);
        level(1);
        Emu.settled();
        // With -2, no saved level, the rebuilt group has five items and no id 2.
        GameEngine.setVar(2, -2);
        GameEngine.setScene(2);
        byte[][] options = (byte[][]) Emu.field(MenuScene.class, menuAt(1), "options");
        assertArrayEquals("no continue without a saved level", new byte[] {1, 5, 3, 4, 13}, options[1]);
    }

    @Test
    public void c_helpShowsItsTextsAndScrolls() throws Exception {
        // Two save values set before the menu is rebuilt; the help text then includes the item 0
        // and ability 0 entries.
        GameEngine.setVar(34, 1);
        GameEngine.setVar(0, 8);
        GameEngine.setScene(2);
        MenuScene menu = menuAt(3);
        Emu.key(-5);
        Emu.settled();
        assertEquals(1, menu.state);
        Menu page = (Menu) Emu.field(MenuScene.class, menu, "textBox");
        String help = text(page);
        assertTrue(help.startsWith("Help"));
        assertTrue("a blank line before the entries", help.contains("page.||Help entry 1"));
        assertTrue("script 16 strings", help.contains("Help entry 15"));
        assertTrue("collected item 0", help.contains("Item 0 help"));
        assertTrue("ability 0", help.contains("Ability 0 help"));
        assertFalse(help.contains("Item 1 help"));
        Emu.key(-2);
        assertEquals("down moves a line", 14, Emu.field(Menu.class, page, "scrollOffset"));
        Emu.key(-4);
        assertTrue("right moves a page", (Integer) Emu.field(Menu.class, page, "scrollOffset") > 14);
        Emu.key(-7);
        Emu.settled();
        assertEquals(0, menu.state);
    }

    @Test
    public void d_aboutScrollsByItselfAndPausesWhileUpIsHeld() throws Exception {
        MenuScene menu = menuAt(4);
        Emu.key(-5);
        Emu.settled();
        assertEquals(2, menu.state);
        Menu page = (Menu) Emu.field(MenuScene.class, menu, "textBox");
        int first = (Integer) Emu.field(Menu.class, page, "scrollOffset");
        Emu.frames(3);
        assertTrue("scrolls by itself", (Integer) Emu.field(Menu.class, page, "scrollOffset") > first);
        // Up is held for five frames; the offset is sampled after two, so the pause has already
        // begun.
        Emu.display.keyPressed(-1);
        Emu.frames(2);
        int held = (Integer) Emu.field(Menu.class, page, "scrollOffset");
        Emu.frames(3);
        assertEquals("paused while up is held", held, Emu.field(Menu.class, page, "scrollOffset"));
        Emu.display.keyReleased(-1);
        Emu.key(-7);
        Emu.settled();
        assertEquals(0, menu.state);
    }

    @Test
    public void e_settingsChangeVolumeAndVibrationAndSaveOnLeaving() throws Exception {
        // Volume 2 and vibration on, matching the defaults in record 0.
        GameEngine.header[0] = 2;
        GameEngine.header[1] = 1;
        MenuScene menu = menuAt(5);
        Emu.key(-5);
        assertEquals("settings group", 2, menu.group);
        byte[][] options = (byte[][]) Emu.field(MenuScene.class, menu, "options");
        // The option id follows the setting: 8 shows volume 2 here and 6 shows volume 0 below.
        assertEquals("volume 2 shown", 8, options[2][0]);
        // Fire steps the volume 2 to 3 to 0; the sound player follows, at 100 for level 3 and 0
        // when off.
        Emu.key(-5);
        assertEquals(3, GameEngine.header[0]);
        assertEquals("sound player volume", (byte) 100, Emu.field(SoundPlayer.class, null, "volume"));
        Emu.key(-5);
        assertEquals("volume off after 3", 0, GameEngine.header[0]);
        assertEquals(0, (byte) Emu.field(SoundPlayer.class, null, "volume"));
        assertEquals("menu shows the current choice", 6, ((byte[][]) Emu.field(MenuScene.class, menu, "options"))[2][0]);
        Emu.key(-4);
        Emu.key(-5);
        assertEquals("vibration off", 0, GameEngine.header[1]);
        assertArrayEquals("not saved before leaving", new byte[] {2, 1}, Arrays.copyOf(GameUtils.loadRecord(0), 2));
        Emu.key(-7);
        assertEquals("back to the item that opened the group", 5, options[menu.group][menu.item]);
        assertArrayEquals("saved on leaving", new byte[] {0, 0}, GameUtils.loadRecord(0));
    }

    @Test
    public void f_exitEndsTheLoopAndSavesSettings() throws Exception {
        // Volume 1 is set in memory only; exit must write it to record 0.
        GameEngine.header[0] = 1;
        menuAt(13);
        Emu.key(-5);
        assertTrue(Emu.waitFor(() -> GameUtils.exitRequested, 5000));
        assertEquals(1, GameUtils.loadRecord(0)[0]);
    }

    @Test
    public void ea_script16SetsHelpStringsAndPlaysSound0() throws Exception {
        // A script machine built apart from the running game, loading and running script 16.
        TileMap2 machine = new TileMap2(false);
        machine.loadScript(null, null);
        machine.loadScriptById(16);
        machine.runScript();
        assertEquals("Item 0 help", machine.getString(2, 0));
        assertEquals("Help entry 15", machine.getString(2, 28));
        assertEquals("five sounds from the pack", 5, SoundPlayer.sounds.length);
        // The first sound's data is 844 bytes long.
        assertEquals(844, ((byte[]) SoundPlayer.sounds[0][0]).length);
    }

    @Test
    public void h_menuWrapsStripsMarkupAndScrolls() throws Exception {
        Menu box = new Menu(0, 60, 30, -1, 0, 0, 0);
        // | and newline break lines; the backtick codes are markup that setText strips, which
        // joins two and red into twored.
        box.setText("one|`sStwo`cff0000red\nthree four five six seven eight");
        assertEquals("one", box.lines[0]);
        assertEquals("markup is not text", "twored", box.lines[1]);
        int[][] runs = (int[][]) Emu.field(Menu.class, box, "styleRuns");
        assertEquals("one run a code after the narrower relayout", 2, runs.length);
        assertEquals("the first run keeps the text colour", -1, runs[0][3]);
        assertTrue("long lines wrap", box.lines.length > 3);
        for (String line : box.lines) {
            assertTrue(line, GameUtils.measureText(line) <= 60);
        }
        box.setText("a|b|xyz");
        assertEquals("a relayout from the last character starts empty", "a", box.lines[0]);
        box.update();
        assertEquals("manual mode stays put without keys", 0, Emu.field(Menu.class, box, "scrollOffset"));
        // In mode 2 the box scrolls by itself; update returns true once the text has run through,
        // here after more than ten frames, and the offset restarts at -viewHeight.
        box.scrollMode = 2;
        box.setText("a|b|c|d|e|f");
        int frames = 0;
        while (!box.update()) {
            frames++;
        }
        assertTrue(frames > 10);
        assertEquals("starts again from below", -box.viewHeight, Emu.field(Menu.class, box, "scrollOffset"));
        // A short text painted once, which passes as long as painting does not throw.
        ScrollText scroller = new ScrollText(0, 60, 60, -1, javax.microedition.lcdui.Graphics.VCENTER);
        scroller.setText("fits");
        scroller.paint(javax.microedition.lcdui.Image.createImage(60, 60).getGraphics(), 0, 0);
    }
}
