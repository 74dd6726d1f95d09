/*
 * Puts a canvas straight into the memory bonus game by setting the fields for stage 2, screen 11
 * and actionState 17; one paint then deals 12 cards on a 4 by 3 grid with 640 ticks on the timer.
 * turn steers the cursor to a card by keys and turns it, and pair turns two cards and paints until
 * both turn slots are free. A win adds 10 energy up to maxEnergy and saves the record; a timeout
 * loses and leaves energy as it was.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The memory bonus game (BoardCanvas): actionState 17 deals, 18 plays, 22 wins, 19 loses. */
public class MemoryGameTest {
    /** In mission play with the state the shop prompt's key 2 sets for stage 2, then the deal paint. */
    private static MainCanvas dealt(int energy) throws Exception {
        MainCanvas c = Emu.toMenu(Emu.clean());
        GameCanvas s = c.gameCanvas;
        // energy is a byte field, hence the cast.
        s.energy = (byte) energy;
        s.maxEnergy = 100;
        s.stageIndex = 2;
        s.loadStep = 0;
        c.backgroundDrawn = 0;
        c.subMode = 0;
        c.currentScreen = 11;
        c.actionState = 17;
        Emu.paint(c, 1);
        assertEquals(18, c.actionState);
        assertEquals(640, s.memoryTimeLeft);
        return c;
    }

    /** Moves the cursor to card i as a player would (arrows and 2/4/6/8) and turns it (fire or 5). */
    private static void turn(MainCanvas c, int i, boolean digits) {
        GameCanvas s = c.gameCanvas;
        while (s.cursorColumn != i % 4) Emu.key(c, digits ? 54 : -4);
        while (s.cursorRow != i / 4) Emu.key(c, digits ? 56 : -2);
        // One step left and back right, only where the column is above 0, so both directions are
        // pressed and the cursor ends on the same card.
        if (s.cursorColumn > 0) {
            Emu.key(c, digits ? 52 : -3);
            Emu.key(c, digits ? 54 : -4);
        }
        if (s.cursorRow > 0) {
            Emu.key(c, digits ? 50 : -1);
            Emu.key(c, digits ? 56 : -2);
        }
        // The card index is column + row * 4: card 6 is column 2, row 1.
        assertEquals(i, s.cursorColumn + s.cursorRow * 4);
        Emu.key(c, digits ? 53 : -5);
    }

    /** Turns cards a and b, then paints until both turn slots are free again. */
    private static void pair(MainCanvas c, int a, int b, boolean digits) {
        turn(c, a, digits);
        turn(c, b, digits);
        // At most 10 paints, stopping early if the game leaves state 18 after the last pair.
        for (int n = 0; n < 10 && c.actionState == 18 && c.gameCanvas.turnedCards[0] + c.gameCanvas.turnedCards[1] > 0; n++)
            Emu.paint(c, 1);
        assertEquals(0, c.gameCanvas.turnedCards[0] + c.gameCanvas.turnedCards[1]);
    }

    /**
     * Returns the first card other than a whose symbol equals a's (same true) or differs from it,
     * or -1 when there is none.
     */
    private static int other(int[] cards, int a, boolean same) {
        for (int j = 0; j < 12; j++)
            if (j != a && (cards[j] == cards[a]) == same) return j;
        return -1;
    }

    @Test
    public void findingAllSixPairsWinsTenEnergyAndFireGoesToTheNextStage() throws Exception {
        MainCanvas c = dealt(50);
        GameCanvas s = c.gameCanvas;
        // A copy of the symbols, used to plan the pairs.
        int[] cards = (int[]) s.cardSymbols.clone();
        boolean[] done = new boolean[12];
        for (int a = 0; a < 12; a++) {
            if (done[a]) continue;
            int b = other(cards, a, true);
            // b > a holds because any lower partner was already marked done.
            assertTrue("each symbol lies on exactly two cards", b > a && other(cards, b, true) == a);
            done[a] = done[b] = true;
            // Odd cards use digit keys and even ones arrows, so both key sets are played.
            pair(c, a, b, a % 2 == 1);
        }
        for (int n = 0; n < 3 && c.actionState == 18; n++) Emu.paint(c, 1);
        assertEquals(6, s.pairsFound);
        assertEquals(22, c.actionState);
        // 50 + 10 = 60.
        assertEquals(60, s.energy);
        Emu.paint(c, 3);
        Emu.key(c, -5);
        assertEquals(11, c.actionState);
        assertNull(s.memoryGame);
        byte[] r = Emu.record();
        // Byte 3 of the record holds energy and byte 27 the stage index.
        assertEquals(60, r[3]);
        assertEquals(2, r[27]);
    }

    @Test
    public void aNonMatchingPairTurnsBack() throws Exception {
        MainCanvas c = dealt(50);
        GameCanvas s = c.gameCanvas;
        int b = other(s.cardSymbols, 0, false);
        pair(c, 0, b, false);
        assertEquals(0, s.cardStates[0]);
        assertEquals(0, s.cardStates[b]);
        assertEquals(0, s.pairsFound);
        assertEquals(18, c.actionState);
        // a turned card cannot be turned again while it is open
        turn(c, 0, false);
        // Turning the same open card again does not fill the second slot.
        turn(c, 0, false);
        assertEquals(1, s.turnedCards[0]);
        assertEquals(0, s.turnedCards[1]);
    }

    @Test
    public void theTimerRunningOutLosesAndAWinIsCappedAtMaxEnergy() throws Exception {
        MainCanvas c = dealt(50);
        GameCanvas s = c.gameCanvas;
        // One tick left, so the next paints run the timer out.
        s.memoryTimeLeft = 1;
        Emu.paint(c, 2);
        assertEquals(19, c.actionState);
        assertEquals(50, s.energy);
        Emu.paint(c, 2);
        Emu.key(c, -5);
        assertEquals(11, c.actionState);

        c = dealt(95);
        s = c.gameCanvas;
        s.pairsFound = 6;
        Emu.paint(c, 1);
        assertEquals(22, c.actionState);
        // 95 + 10 = 105 is capped at maxEnergy 100.
        assertEquals(100, s.energy);
    }
}
