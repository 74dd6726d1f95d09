/*
 * Drives a MainCanvas through Emu helpers into mission play (state 12) or endless play (state 15),
 * opens the in-play menu (state 24), and checks what each menu entry does. mission() and endless()
 * each build a fresh canvas at the main menu. menu() opens the menu and moves the cursor down to
 * one entry, so a test can press fire on it. The tests then assert actionState, currentScreen and
 * image fields, and check that play resumes unchanged or that stage images are released.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseMenuTest {
    /** Mission play (12): mode select, left side, "2.新游戏", fire skips the loading. */
    private static MainCanvas mission() throws Exception {
        MainCanvas c = Emu.toMenu(Emu.clean());
        Emu.key(c, -5);
        Emu.key(c, -5);
        Emu.key(c, 50);
        Emu.key(c, -5);
        // Two paints after the last fire let the state reach 12; the assertion fails early if the
        // key path changes.
        Emu.paint(c, 2);
        assertEquals(12, c.actionState);
        return c;
    }

    /** Endless play (15): mode select, right side, fire, paints through the loading. */
    private static MainCanvas endless() throws Exception {
        MainCanvas c = Emu.toMenu(Emu.clean());
        Emu.key(c, -5);
        Emu.key(c, -4);
        Emu.key(c, -5);
        // Paints one frame at a time only while the loading state 14 lasts, capped at 30 frames,
        // so a stuck loading fails the assertion instead of looping forever.
        for (int i = 0; i < 30 && c.actionState == 14; i++) Emu.paint(c, 1);
        assertEquals(15, c.actionState);
        return c;
    }

    /** Right soft key in play, then down to the entry. */
    private static void menu(MainCanvas c, int entry) {
        Emu.paint(c, 3);
        Emu.key(c, -7);
        assertEquals(24, c.actionState);
        // Each -2 press moves the cursor down one place, so reaching the entry relies on the
        // cursor opening at 0.
        for (int i = 0; i < entry; i++) Emu.key(c, -2);
        assertEquals(entry, c.menuCursor);
    }

    @Test
    public void rightSoftOpensTheMenuWhichWrapsOverSixEntriesInAMissionAndFiveInEndless() throws Exception {
        MainCanvas c = mission();
        menu(c, 0);
        // savedAction holds the play state that the menu will resume.
        assertEquals(12, c.savedAction);
        // From entry 0, -1 wraps to the last index: 5 gives six mission entries, while endless
        // wraps 0 to 4, giving five.
        Emu.key(c, -1);
        assertEquals(5, c.menuCursor);
        Emu.key(c, -2);
        assertEquals(0, c.menuCursor);
        menu(c = endless(), 4);
        assertEquals(15, c.savedAction);
        Emu.key(c, -2);
        assertEquals(0, c.menuCursor);
        Emu.key(c, -1);
        assertEquals(4, c.menuCursor);
    }

    @Test
    public void systemPauseOpensTheMenuOnResumeWhichRestoresThePlay() throws Exception {
        MainCanvas c = endless();
        GameCanvas g = c.gameCanvas;
        // Paints until game mode 2, for at most 40 frames, then records the counters to prove that
        // the pause freezes them.
        for (int i = 0; i < 40 && g.mode != 2; i++) Emu.paint(c, 1);
        Emu.paint(c, 2);
        int step = g.animationStep, bar = g.idleTicks;
        // A system pause opens the menu in paused view with the cursor on entry 1. Fire alone does
        // not leave that view, but the right soft key does.
        c.hideNotify();
        assertTrue(c.isPausedView);
        assertEquals(24, c.actionState);
        assertEquals(1, c.menuCursor);
        Emu.key(c, -5);
        assertTrue(c.isPausedView);
        Emu.key(c, -7);
        assertFalse(c.isPausedView);
        assertEquals(24, c.actionState);
        // Fire on entry 1 resumes play with backgroundDrawn reset to 0 and the counters untouched;
        // only the next paint advances idleTicks by one.
        c.keyPressed(-5);
        assertEquals(15, c.actionState);
        assertEquals(0, c.backgroundDrawn);
        assertEquals(2, g.mode);
        assertEquals(step, g.animationStep);
        assertEquals(bar, g.idleTicks);
        Emu.paint(c, 1);
        assertEquals(bar + 1, g.idleTicks);
        assertEquals(1, c.backgroundDrawn);
    }

    @Test
    public void walletShowsFromTheMenuAndFireReturnsToIt() throws Exception {
        MainCanvas c = mission();
        menu(c, 0);
        Emu.key(c, -5);
        // Entry 0 opens the wallet (23), and lastScreen 11 is the screen that fire returns to.
        assertEquals(23, c.actionState);
        assertEquals(11, c.lastScreen);
        Emu.key(c, -5);
        assertEquals(11, c.currentScreen);
        assertEquals(24, c.actionState);
        menu(c = endless(), 0);
        Emu.key(c, -5);
        assertEquals(23, c.actionState);
        Emu.key(c, -5);
        assertEquals(24, c.actionState);
    }

    @Test
    public void helpShowsFromTheMenuAndRightSoftReturnsToTheGame() throws Exception {
        MainCanvas c = mission();
        menu(c, 2);
        Emu.key(c, -5);
        assertEquals(8, c.currentScreen);
        Emu.key(c, -7);
        assertEquals(11, c.currentScreen);
        assertEquals(24, c.actionState);
    }

    @Test
    public void soundShowsFromTheMenuAndFireReturnsToTheGame() throws Exception {
        MainCanvas c = endless();
        menu(c, 3);
        Emu.key(c, -5);
        assertEquals(4, c.currentScreen);
        Emu.key(c, -5);
        assertEquals(11, c.currentScreen);
        assertEquals(24, c.actionState);
    }

    @Test
    public void saveInAMissionShowsSuccessAndAnyKeyReturnsToTheMenu() throws Exception {
        MainCanvas c = mission();
        menu(c, 4);
        // Deleting store "is" first means the 68-byte record checked below was written by this
        // save.
        RecordStore.deleteRecordStore("is");
        Emu.key(c, -5);
        assertEquals(102, c.actionState);
        assertEquals(24, c.dialogType);
        assertEquals(68, Emu.record().length);
        Emu.key(c, 49);
        assertEquals(24, c.actionState);
    }

    @Test
    public void quitFreesTheStageImagesAndGoesToTheMainMenu() throws Exception {
        MainCanvas c = mission();
        GameCanvas g = c.gameCanvas;
        menu(c, 5);
        // Non-null before quitting, so the null checks prove that quit released the images.
        assertNotNull(g.hudBar);
        Emu.key(c, -5);
        assertEquals(3, c.currentScreen);
        assertNull(g.gameMenuImage);
        assertNull(g.hudBar);
        assertNull(g.limitLineImage);
        assertNull(g.heldDominoImage);
        assertNull(g.warningImage);
        assertNull(g.missionScreen);
        // In endless the quit entry is index 4.
        menu(c = endless(), 4);
        Emu.key(c, -5);
        assertEquals(3, c.currentScreen);
        assertNull(c.gameCanvas.hudBar);
        assertNull(c.gameCanvas.endlessScreen);
    }
}
