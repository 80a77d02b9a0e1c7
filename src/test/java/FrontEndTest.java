/*
 * Plays the running game from the two splash logos through the loading bar to the title menu, and
 * then moves around the menu with keys and taps. Checks combine scene types, private sprite fields
 * read by reflection and pixels of the painted LCD. The methods run in name order on one shared
 * game, so b carries on from where a leaves it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1-5: start, splash, loading, title and menu, played with keys and taps on the running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    /**
     * Drops the alpha byte. Before the first paint this returns -1, which no masked colour
     * matches, so conditions keep waiting.
     */
    private static int pixel(int x, int y) {
        return Emu.screen() == null ? -1 : Emu.screen().getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    public void a_startShowsBothLogosThenTheTitle() throws Exception {
        // The default device's canvas is 176 by 220.
        assertEquals(176, Emu.canvas().getWidth());
        assertEquals(220, Emu.canvas().getHeight());
        assertTrue("first logo over its colour", Emu.waitFor(() -> Emu.scene() instanceof SplashScreen && pixel(2, 2) == 0x203080, 3000));
        Emu.key(-5);
        assertTrue("second logo over its colour", Emu.waitFor(() -> pixel(2, 2) == 0x801010, 2000));
        Emu.key(-5);
        assertTrue("menu built behind the loading bar", Emu.waitFor(() -> Emu.scene() instanceof MenuScene, 10000));
        Sprite title = (Sprite) Emu.field(MenuScene.class, Emu.scene(), "heroSprite");
        assertTrue("title dropped in and curtains opened", Emu.waitFor(() -> title.stateTick > 28, 5000));
        assertEquals("title moved to the top left", 2, title.x + title.minX);
        // Two more frames so the LCD holds the finished title before its pixel is read.
        Emu.frames(2);
        assertEquals("far band of the title map", 0x4060a0, pixel(150, MenuScene.clipY + 30));
    }

    @Test
    public void b_menuMovesWithKeysAndTapsAndGoesBack() throws Exception {
        assertTrue(Emu.waitFor(() -> Emu.scene() instanceof MenuScene, 15000));
        MenuScene menu = (MenuScene) Emu.scene();
        // The result is ignored; if the title has already settled this returns at once.
        Emu.waitFor(() -> ((Sprite) Emu.field(MenuScene.class, menu, "heroSprite")).stateTick > 28, 5000);
        Emu.key(-5);
        assertEquals("any key opens the item group", 1, menu.group);
        Emu.key(-4);
        assertEquals(1, menu.item);
        Emu.key(-3);
        assertEquals(0, menu.item);
        Emu.key(-3);
        assertEquals("left wraps to the last item", 4, menu.item);
        // Taps at height 188 on either side of the centre x 88: 148 lies to its right and 18 to
        // its left.
        Emu.tap(88 + 60, 188);
        assertEquals("tap on the right arrow", 0, menu.item);
        Emu.tap(88 - 70, 188);
        assertEquals("tap on the left arrow", 4, menu.item);
        Emu.key(-7);
        assertEquals("right soft goes back", 0, menu.group);
    }
}
