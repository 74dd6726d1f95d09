/*
 * Exercises the screens reached from the main menu: sound and speed (4), help (8), about (7),
 * records (5), the shop (99 and 98), exit, and the system pause overlay. Tests start from screen 3
 * set directly, then press keys with a paint after each; fade and open paint until a screen change
 * ends. The records tests use spy, a canvas whose drawImageClipped logs x, y, width and source x
 * into drawn, and digits turns that log back into the digits shown. Saves are checked in the
 * record: byte 0 sound, byte 2 speed, byte 3 energy, an int at offset 20 for money.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The jobs reached from the main menu, driven by keys and paints. */
public class MenuTest {
    /**
     * Key codes as these tests send them; BACK is the right soft key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    @Test
    public void soundAndSpeedAreSavedAndInForceAtOnce() throws Exception {
        // DOWN, RIGHT selects the menu item that opens the sound and speed screen (4).
        MainCanvas c = open(menu(), new int[] { DOWN, RIGHT }, 4);
        keys(c, new int[] { DOWN, LEFT, LEFT, FIRE });
        assertEquals(1, c.soundEnabled);
        assertEquals(2, c.speedLevel);
        assertEquals(3, fade(c));
        byte[] r = Emu.record();
        assertEquals(1, r[0]);
        assertEquals(2, r[2]);
        // A new canvas reads both values back from the record.
        MainCanvas d = Emu.fresh();
        assertEquals(1, d.soundEnabled);
        assertEquals(2, d.speedLevel);
        d = open(menu(d), new int[] { DOWN, RIGHT }, 4);
        keys(d, new int[] { LEFT, FIRE });
        assertEquals(0, d.soundEnabled);
        assertEquals(3, fade(d));
        // With sound off a key press leaves the private player field null.
        Emu.key(d, UP);
        assertNull(player(d));
    }

    @Test
    public void soundScreenKeepsTheRestOfTheRecord() throws Exception {
        MainCanvas c = menu();
        // Fields saved before the sound screen saves, to show that its save keeps them; the record
        // stays 68 bytes.
        c.gameCanvas.money[1] = 7;
        c.gameCanvas.placedCount = 2;
        c.saveGame();
        keys(open(c, new int[] { DOWN, RIGHT }, 4), new int[] { RIGHT, FIRE });
        assertEquals(68, Emu.record().length);
        MainCanvas d = Emu.fresh();
        assertEquals(0, d.soundEnabled);
        assertEquals(7, d.gameCanvas.money[1]);
        assertEquals(2, d.gameCanvas.placedCount);
    }

    @Test
    public void soundScreenOpenedFromThePauseMenuReturnsToTheGame() throws Exception {
        MainCanvas c = play();
        // BACK during play opens the pause menu, where three DOWNs and fire reach the sound
        // screen.
        keys(c, new int[] { BACK, DOWN, DOWN, DOWN, FIRE });
        assertEquals(4, c.currentScreen);
        keys(c, new int[] { DOWN, LEFT, FIRE });
        assertEquals(11, c.currentScreen);
        // Closing it returns to the game in actionState 24, the same state a system pause leaves.
        assertEquals(24, c.actionState);
        assertEquals(1, c.speedLevel);
    }

    @Test
    public void helpListPagesScrollAndBack() throws Exception {
        MainCanvas c = open(menu(), new int[] { DOWN, RIGHT, DOWN }, 8);
        Emu.paint(c, 5);
        // From the first item two UP presses land on item 4, so the cursor wraps.
        keys(c, new int[] { UP, UP });
        assertEquals(4, c.helpItemIndex);
        Emu.key(c, FIRE);
        assertEquals(5, c.helpPage);
        // RIGHT on an open page moves on to later items, up to item 4.
        for (int i = 0; i < 8 && c.helpItemIndex < 4; i++) Emu.key(c, RIGHT);
        assertEquals(4, c.helpItemIndex);
        assertTrue(c.totalLines > c.visibleLines);
        Emu.key(c, RIGHT);
        assertEquals(c.visibleLines, c.firstLine);
        Emu.key(c, LEFT);
        assertEquals(3, c.helpItemIndex);
        assertEquals(0, c.firstLine);
        // BACK closes the page (0), and a second BACK fades to the main menu.
        Emu.key(c, BACK);
        assertEquals(0, c.helpPage);
        Emu.key(c, BACK);
        assertEquals(3, fade(c));
    }

    @Test
    public void aboutOpensAndCloses() throws Exception {
        MainCanvas c = open(menu(), new int[] { RIGHT }, 7);
        Emu.paint(c, 5);
        assertNotNull(c.aboutPicture);
        Emu.key(c, FIRE);
        assertEquals(3, fade(c));
    }

    @Test
    public void recordsShowTheBestSavedResult() throws Exception {
        Emu.clean();
        // 305 then 200 are saved, and the records screen shows the higher.
        MainCanvas c = spy();
        c.gameCanvas.counterValues[0] = 305;
        c.saveGame();
        c.gameCanvas.counterValues[0] = 200;
        c.saveGame();
        c = records(spy());
        // Digits at y 78, 14 wide, with source x = 14 * digit.
        assertEquals("305", digits(78, 14, 0, 14, 0));
        Emu.key(c, FIRE);
        assertEquals(3, fade(c));
    }

    @Test
    public void recordsShowTheHundredsDigitOfAmmo() throws Exception {
        Emu.clean();
        MainCanvas c = spy();
        c.gameCanvas.counterValues[0] = 1;
        // prizeTierHigh 100 is drawn as three 5-wide digits from x 106, with source x = 53 + 5 *
        // digit.
        c.gameCanvas.prizeTierHigh = 100;
        c.saveGame();
        records(spy());
        assertEquals("100", digits(118, 5, 106, 5, 53));
    }

    @Test
    public void shopBuysShowsTheWalletAndGoesBack() throws Exception {
        MainCanvas c = open(menu(), new int[] { DOWN }, 99);
        // With no money the first buy shows message 1 on purchase screen 98; after money[1] = 1,
        // that is 100, the buy succeeds.
        c.gameCanvas.energy = 0;
        c.gameCanvas.money[1] = 0;
        keys(c, new int[] { RIGHT, DOWN });
        assertEquals(3, c.selectedSide);
        keys(c, new int[] { 49, FIRE });
        assertEquals(98, c.currentScreen);
        assertEquals(1, c.shopPanel.message);
        Emu.key(c, FIRE);
        c.gameCanvas.money[1] = 1;
        Emu.key(c, FIRE);
        assertEquals(4, c.shopPanel.message);
        assertEquals(10, c.gameCanvas.energy);
        byte[] r = Emu.record();
        assertEquals(10, r[3]);
        // The item costs 50: 100 - 50 = 50 is saved as an int at offset 20.
        assertEquals(50, c.readInt(r, 20));
        // Fire closes the message and key 5 goes to play (11, 23); fire there returns to the shop.
        keys(c, new int[] { FIRE, 53 });
        assertEquals(11, c.currentScreen);
        assertEquals(23, c.actionState);
        Emu.key(c, FIRE);
        assertEquals(99, c.currentScreen);
        Emu.key(c, BACK);
        assertEquals(3, c.currentScreen);
    }

    @Test
    public void shopItemsHaveTheirPricesAndCaps() throws Exception {
        MainCanvas c = open(menu(), new int[] { DOWN }, 99);
        c.gameCanvas.energy = c.gameCanvas.retries = 0;
        c.gameCanvas.money[1] = 0;
        c.gameCanvas.money[0] = 1;
        // Money starts at 10000 and the four items cost 50, 100, 200 and 100, bringing energy to
        // its cap of 100 and retries to 1.
        assertEquals("4:9950 4:9850 4:9650 4:9550", buy(c, new int[] { 49, 50, 51, 52 }));
        assertEquals(100, c.gameCanvas.energy);
        assertEquals(1, c.gameCanvas.retries);
        c.gameCanvas.retries = 99;
        // With energy at 100 and retries at 99 nothing is charged: message 3 for the first three
        // items and 2 for the fourth.
        assertEquals("3:9550 3:9550 3:9550 2:9550", buy(c, new int[] { 49, 50, 51, 52 }));
        c.gameCanvas.energy = 95;
        c.gameCanvas.money[1] = 0;
        c.gameCanvas.money[2] = 10;
        // 10 is below the second item's price of 100: message 1, energy unchanged.
        assertEquals("1:10", buy(c, new int[] { 50 }));
        assertEquals(95, c.gameCanvas.energy);
    }

    @Test
    public void exitSavesAndStopsTheRunLoop() throws Exception {
        Emu.clean();
        // The spy canvas, since the real run loop would end the shared emulator session once
        // stopped is set.
        MainCanvas c = menu(spy());
        c.gameCanvas.money[2] = 42;
        // DOWN, RIGHT, RIGHT selects item 4, exit.
        keys(c, new int[] { DOWN, RIGHT, RIGHT, FIRE });
        assertEquals(4, c.menuCursor);
        assertTrue(c.stopped);
        assertEquals(42, c.readInt(Emu.record(), 20));
        // Exit saved the money, so a new canvas reads 42 back.
        assertEquals(42, Emu.fresh().gameCanvas.money[2]);
    }

    @Test
    public void systemPauseShowsTheOverlayUntilRightSoft() throws Exception {
        MainCanvas c = menu();
        // hideNotify shows the paused overlay; menu keys are ignored until BACK.
        c.hideNotify();
        assertTrue(c.isPausedView);
        keys(c, new int[] { DOWN, FIRE });
        assertEquals(0, c.menuCursor);
        assertTrue(c.isPausedView);
        Emu.key(c, BACK);
        assertFalse(c.isPausedView);
        assertEquals(3, c.currentScreen);
        c = play();
        assertEquals(12, c.actionState);
        // In play a system pause keeps actionState 12 in savedAction and moves to 24; BACK then
        // closes only the overlay.
        c.hideNotify();
        assertEquals(24, c.actionState);
        assertEquals(12, c.savedAction);
        Emu.key(c, BACK);
        assertFalse(c.isPausedView);
        assertEquals(24, c.actionState);
    }

    // ---- helpers

    private static MainCanvas menu() throws Exception {
        return menu(Emu.clean());
    }

    /** Straight to the main menu, as the title's key does (the intro itself is StartTest's). */
    private static MainCanvas menu(MainCanvas c) {
        // setScreen to 3 skips the title and the intro.
        c.setScreen((byte) 3);
        Emu.paint(c, 1);
        return c;
    }

    private static void keys(MainCanvas c, int[] ks) {
        for (int i = 0; i < ks.length; i++) Emu.key(c, ks[i]);
    }

    /** Paints until the screen changes (a fade ends); returns the new screen. */
    private static int fade(MainCanvas c) {
        int s = c.currentScreen;
        // At most 12 paints.
        for (int i = 0; i < 12 && c.currentScreen == s; i++) Emu.paint(c, 1);
        return c.currentScreen;
    }

    /** Moves the menu cursor, presses fire and paints until the screen is reached. */
    private static MainCanvas open(MainCanvas c, int[] moves, int screen) {
        keys(c, moves);
        Emu.key(c, FIRE);
        for (int i = 0; i < 12 && c.currentScreen != screen; i++) Emu.paint(c, 1);
        assertEquals(screen, c.currentScreen);
        return c;
    }

    /** A new game started by keys: mode select, "2" new game, fire skips the loading. */
    private static MainCanvas play() throws Exception {
        // Fire on mode select opens the save dialog, where 50 starts a new game; fire then skips
        // the loading.
        MainCanvas c = open(menu(), new int[0], 9);
        keys(c, new int[] { FIRE, 50, FIRE });
        for (int i = 0; i < 5 && c.actionState != 12; i++) Emu.paint(c, 1);
        return c;
    }

    private static MainCanvas records(MainCanvas c) {
        open(menu(c), new int[] { RIGHT, DOWN }, 5);
        // Five paints settle the records screen; drawn is reset so it holds only the last paint.
        Emu.paint(c, 5);
        drawn = new StringBuffer();
        Emu.paint(c, 1);
        return c;
    }

    /** Buys each listed cell (digit keys) and returns "message:money" per purchase. */
    private static String buy(MainCanvas c, int[] cells) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < cells.length; i++) {
            keys(c, new int[] { cells[i], FIRE });
            int[] m = c.gameCanvas.money;
            // Each entry is message:total money, with the parts read in base 100.
            s.append(i > 0 ? " " : "").append(c.shopPanel.message).append(':').append(m[0] * 10000 + m[1] * 100 + m[2]);
            Emu.key(c, FIRE);
        }
        return s.toString();
    }

    private static Object player(MainCanvas c) throws Exception {
        // player is private, so it is read by reflection.
        java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("player");
        f.setAccessible(true);
        return f.get(c);
    }

    static StringBuffer drawn;

    /** Digits drawn at row y with cell width w, from x >= minX: source x = base + step * digit. */
    private static String digits(int y, int w, int minX, int step, int base) {
        StringBuffer s = new StringBuffer();
        String[] calls = drawn.toString().split(";");
        for (int i = 0; i < calls.length; i++) {
            String[] v = calls[i].split(",");
            // Entries are "x,y,w,sourceX"; split drops the trailing empty entry and v.length == 4
            // skips anything else. An entry 90,78,14,70 with step 14 and base 0 gives digit 5.
            if (v.length == 4 && Integer.parseInt(v[1]) == y && Integer.parseInt(v[2]) == w && Integer.parseInt(v[0]) >= minX)
                s.append((Integer.parseInt(v[3]) - base) / step);
        }
        return s.toString();
    }

    /**
     * A canvas of the running MIDlet that notes what paintRecords draws (the placeholder art is
     * blank), and whose run loop does nothing: when the real loop sees `stopped` it calls
     * notifyDestroyed, which would end the emulator session the other tests share.
     */
    private static MainCanvas spy() throws Exception {
        Emu.started();
        MainCanvas c = new MainCanvas(Emu.midlet) {
            public void run() {
            }

            public void drawImageClipped(Graphics g, Image img, int x, int y, int w, int h, int ox, int oy, int a) {
                // Logs only while drawn is set, which records does, so earlier paints log nothing.
                if (drawn != null) drawn.append(x).append(',').append(y).append(',').append(w).append(',').append(ox).append(';');
                super.drawImageClipped(g, img, x, y, w, h, ox, oy, a);
            }
        };
        c.paused = true;
        return c;
    }
}
