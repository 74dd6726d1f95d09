/*
 * Drives the endless mode through keys and paints. endless reaches screen 11 in loading state 14
 * and paints until play state 15. domino plays one throw, hitting by waiting for the closing bar
 * to shut and missing by firing at once. A miss leads to game over (16). Fire there pays the prize
 * into the three-part money and moves to 21, and a second fire shows the continue prompt, where 49
 * starts a new run and 50 goes to the main menu. The best count and prize are checked in the saved
 * record. Spy logs where images are drawn.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class EndlessTest {
    /** Main menu -> mode select -> right side -> fire, then paints through the loading. */
    private static MainCanvas endless(MainCanvas c) {
        // toMenu then fire opens mode select; RIGHT (-4) picks the right side before fire.
        Emu.key(Emu.toMenu(c), -5);
        Emu.key(c, -4);
        // keyPressed without a paint, so loading state 14 can be seen before the next paint moves
        // it on.
        c.keyPressed(-5);
        assertEquals(11, c.currentScreen);
        assertEquals(14, c.actionState);
        for (int i = 0; i < 30 && c.actionState == 14; i++) Emu.paint(c, 1);
        assertEquals(15, c.actionState);
        return c;
    }

    /** One domino: hold and release fire on the power bar, then fire on the closing bar, closed (hit) or at once (miss). */
    private static void domino(MainCanvas c, boolean hit) {
        GameCanvas g = c.gameCanvas;
        for (int i = 0; i < 40 && g.mode != 2; i++) Emu.paint(c, 1);
        Emu.key(c, -5);
        c.keyReleased(-5);
        for (int i = 0; i < 40 && g.mode != 4; i++) Emu.paint(c, 1);
        // The closing bar is shut at offset 63 for bar type 0 and 52 for every other type; for a
        // miss the loop below is skipped and fire lands at whatever offset the bar has.
        int closed = g.barType == 0 ? 63 : 52;
        for (int i = 0; hit && i < 40 && g.closeOffset != closed; i++) Emu.paint(c, 1);
        Emu.key(c, -5);
        // Ends on mode 1, ready for the next throw, or when a miss takes actionState away from 15
        // to game over.
        for (int i = 0; i < 60 && g.mode != 1 && c.actionState == 15; i++) Emu.paint(c, 1);
    }

    private static int money(GameCanvas g) {
        // Money is three parts in base 100, so {1, 0, 10} reads 10010.
        return g.money[0] * 10000 + g.money[1] * 100 + g.money[2];
    }

    @Test
    public void endlessRunCountsHitsEndsAtTheFirstMissPaysItsPrizeAndContinues() throws Exception {
        MainCanvas c = endless(Emu.clean());
        GameCanvas g = c.gameCanvas;
        domino(c, true);
        assertEquals(15, c.actionState);
        assertEquals(1, g.counterValues[0]);
        domino(c, false);
        assertEquals(16, c.actionState);
        // Key 49 before the prize is paid is ignored and the state stays 16.
        Emu.key(c, 49);
        assertEquals(16, c.actionState);
        int before = money(g);
        Emu.key(c, -5);
        assertEquals(21, c.actionState);
        // One hit lies in the lowest tier, 0 to 20, which pays 20.
        assertEquals(20, g.award);
        assertEquals(before + 20, money(g));
        Emu.key(c, -5);
        assertTrue(g.endlessScreen.continuePrompt);
        byte[] r = Emu.record();
        // The record keeps the best count as an int at offset 52 and its prize at offset 56.
        assertEquals(1, c.readInt(r, 52));
        assertEquals(20, c.readInt(r, 56));
        // Answering 1 to the continue prompt reloads (14); one paint starts a new run with the
        // count back at 0.
        c.keyPressed(49);
        assertEquals(14, c.actionState);
        Emu.paint(c, 1);
        assertEquals(11, c.currentScreen);
        assertEquals(15, c.actionState);
        assertEquals(0, g.counterValues[0]);
        assertFalse(g.endlessScreen.continuePrompt);
    }

    @Test
    public void answerTwoGoesToTheMainMenuWhoseRecordsScreenShowsTheBest() throws Exception {
        MainCanvas c = endless(Emu.clean());
        domino(c, false);
        c.gameCanvas.counterValues[0] = 101; // a 101-domino run: too long to play in a test
        Emu.key(c, -5);
        Emu.key(c, -5);
        // Key 50 answers the continue prompt with the main menu.
        Emu.key(c, 50);
        assertEquals(3, c.currentScreen);
        // a restarted MIDlet reads the record; menu item 6 opens the records screen
        MainCanvas m = Emu.toMenu(Emu.fresh());
        // RIGHT, DOWN and fire on the main menu open the records screen (5) after a few paints.
        Emu.key(m, -4);
        Emu.key(m, -2);
        Emu.key(m, -5);
        for (int i = 0; i < 10 && m.currentScreen == 3; i++) Emu.paint(m, 1);
        assertEquals(5, m.currentScreen);
        assertEquals(101, m.gameCanvas.bestCount);
        assertEquals(500, m.gameCanvas.bestPrize);
        Spy spy = new Spy();
        // Spy logs x and y of each drawImage; a clipped cell is drawn with the sheet shifted by
        // its source position, so 69 - 82 = -13 and 131 - 77 = 54.
        m.paint(spy);
        // the prize 500 is shown in hundreds: the hundreds icon (82, 77) drawn at (69, 131)
        assertTrue(spy.log.toString(), spy.log.toString().indexOf(" -13,54 ") >= 0);
    }

    @Test
    public void aLowerCountKeepsTheBestRecord() throws Exception {
        MainCanvas c = endless(Emu.clean());
        domino(c, true);
        domino(c, false);
        Emu.key(c, -5);
        Emu.key(c, -5);
        // Continue, then an instant miss ends the second run at 0 hits, below the saved best of 1.
        Emu.key(c, 49);
        domino(c, false);
        Emu.key(c, -5);
        Emu.key(c, -5);
        byte[] r = Emu.record();
        assertEquals(1, c.readInt(r, 52));
        assertEquals(1, c.gameCanvas.bestCount);
    }

    @Test
    public void prizeTiersByCount() throws Exception {
        MainCanvas c = endless(Emu.clean());
        domino(c, false);
        assertEquals(16, c.actionState);
        GameCanvas g = c.gameCanvas;
        // count, carried count, prize, tier low, tier high
        int[][] t = { { 0, 0, 20, 0, 20 }, { 20, 0, 20, 0, 20 }, { 21, 0, 40, 21, 40 }, { 100, 0, 100, 81, 100 },
                { 101, 0, 500, 101, 120 }, { 200, 0, 2500, 181, 200 }, { 201, 0, 4000, 201, 300 },
                { 1000, 0, 50000, 901, 1000 }, { 1001, 0, 100000, 1001, 2000 }, { 10000, 0, 500000, 9001, 10000 },
                { 10001, 0, 60000, 10001, 20000 }, { 5, 1, 60000, 10001, 20000 } };
        // Each row sets the hit count and the carried count, and money is zeroed so the paid
        // amount equals the award. A carried count other than 0 puts even a 5-hit run in the 10001
        // to 20000 tier, paying 60000.
        for (int i = 0; i < t.length; i++) {
            g.counterValues[0] = t[i][0];
            g.counterValues[1] = t[i][1];
            g.money[0] = g.money[1] = g.money[2] = 0;
            // Calls the game-over key handler directly with fire, with no paint between rows.
            g.endlessScreen.handleGameOverKey(0, -5);
            assertEquals("count " + t[i][0], t[i][2], g.award);
            assertEquals(t[i][3], g.prizeTierLow);
            assertEquals(t[i][4], g.prizeTierHigh);
            assertEquals(t[i][2], money(g));
        }
        assertEquals(21, c.actionState);
        // The payout leaves state 21 and keeps the game-over state 16 in savedAction.
        assertEquals(16, c.savedAction);
    }

    @Test
    public void aPrizeCarriesTheMoneyParts() throws Exception {
        MainCanvas c = endless(Emu.clean());
        domino(c, false);
        GameCanvas g = c.gameCanvas;
        g.money[0] = 0;
        g.money[1] = 99;
        g.money[2] = 90;
        // 9990 plus 20 is 10010: 90 + 20 = 110 keeps 10 and carries 1, then 99 + 1 = 100 keeps 0
        // and carries 1.
        g.endlessScreen.handleGameOverKey(0, -5);
        assertEquals(20, g.award);
        assertArrayEquals(new int[] { 1, 0, 10 }, g.money);
    }

    @Test
    public void barTypeThreeFillsWithThePlainColourWithoutACombo() throws Exception {
        MainCanvas c = endless(Emu.clean());
        GameCanvas g = c.gameCanvas;
        for (int i = 0; i < 40 && g.mode != 2; i++) Emu.paint(c, 1);
        // Set only after the bar is ready, so the loop above ran with the type the game picked.
        g.barType = 3;
        g.comboCount = 0;
        Emu.key(c, -5);
        Spy spy = new Spy();
        c.paint(spy);
        // the fill at (56, 165) is cut from source row 16, so drawn at y 149; row 22 is the combo colour
        assertTrue(spy.log.toString(), spy.log.toString().indexOf(" 56,149 ") >= 0);
    }

    /** Records the positions images are drawn at. */
    private static class Spy extends Graphics {
        /**
         * Starts with a space so each entry can be matched as " x,y " with a space on both sides.
         */
        StringBuffer log = new StringBuffer(" ");
        public void drawImage(Image img, int x, int y, int a) { log.append(x).append(',').append(y).append(' '); }
        public void setClip(int x, int y, int w, int h) {}
        public void setColor(int rgb) {}
        public void setColor(int r, int g, int b) {}
        public void fillRect(int x, int y, int w, int h) {}
        public void drawString(String s, int x, int y, int a) {}
        /**
         * Reports the whole 176x220 screen as the clip.
         */
        public int getClipX() { return 0; }
        public int getClipY() { return 0; }
        public int getClipWidth() { return 176; }
        public int getClipHeight() { return 220; }
    }
}
