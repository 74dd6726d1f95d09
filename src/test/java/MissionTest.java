/*
 * Drives the mission mode. toDialog9 reaches dialog 9 (screen 100), where key 49 continues a save
 * and 50 starts a new game, and play paints a new game into actionState 12. turn makes one throw
 * on bar type 0: it waits for mode 2, holds fire over three paints, releases, waits for mode 4 and
 * fires once closeOffset reaches the given value. The tests follow mode and actionState numbers
 * through hits, misses, items, fever, stage clear, the show, the grid, the result and the shop
 * prompt, and reload saves with Emu.fresh.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MissionTest {
    interface Cond { boolean ok(); }

    static void paintUntil(MainCanvas c, String what, int max, Cond cond) {
        for (int i = 0; i < max && !cond.ok(); i++) Emu.paint(c, 1);
        // Fails naming what was awaited if the condition is still false after max paints.
        assertTrue("never reached: " + what, cond.ok());
    }

    static void untilAction(final MainCanvas c, final int action, int max) {
        paintUntil(c, "actionState " + action, max, new Cond() { public boolean ok() { return c.actionState == action; } });
    }

    static void untilMode(final MainCanvas c, final int mode, int max) {
        paintUntil(c, "mode " + mode, max, new Cond() { public boolean ok() { return c.gameCanvas.mode == mode; } });
    }

    /** Main menu -> mode select -> fire on the left side -> dialog 9. */
    static MainCanvas toDialog9(MainCanvas c) {
        Emu.toMenu(c);
        Emu.key(c, -5);
        assertEquals(9, c.currentScreen);
        Emu.key(c, -5);
        assertEquals(100, c.currentScreen);
        assertEquals(9, c.dialogType);
        return c;
    }

    /** A new game on a clean store, painted into play (actionState 12). */
    static MainCanvas play() throws Exception {
        MainCanvas c = toDialog9(Emu.clean());
        Emu.key(c, 50);
        untilAction(c, 12, 40);
        return c;
    }

    /** One throw: hold fire to charge, release, then press fire once the closing bar reaches closeAt. */
    static void turn(final MainCanvas c, final int closeAt) {
        final GameCanvas s = c.gameCanvas;
        // Bar type 0 shuts the bar at offset 63, so closeAt 63 hits and 11 fires early and misses.
        s.barType = 0;
        untilMode(c, 2, 200);
        Emu.key(c, -5);
        // Fire is held over three paints to charge the power bar before the release.
        Emu.paint(c, 3);
        c.keyReleased(-5);
        untilMode(c, 4, 50);
        paintUntil(c, "close-in", 50, new Cond() { public boolean ok() { return s.closeOffset >= closeAt; } });
        Emu.key(c, -5);
        assertEquals(5, s.mode);
    }

    @Test
    public void newGameStartsLoadingAndSaves() throws Exception {
        MainCanvas c = toDialog9(Emu.clean());
        // On a clean store 50 starts at once: loading (11) and a saved record.
        Emu.key(c, 50);
        assertEquals(11, c.currentScreen);
        assertEquals(11, c.actionState);
        assertNotNull(Emu.record());
        assertTrue(c.recordStoreExists("is"));
    }

    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        MainCanvas c = play();
        // A saved game with 7 placed makes 50 ask first (97); 49 returns to mode select, while 50
        // confirms and restarts at 0 placed.
        c.gameCanvas.placedCount = 7;
        c.saveGame();
        c = toDialog9(Emu.fresh());
        Emu.key(c, 50);
        assertEquals(97, c.currentScreen);
        Emu.key(c, 49);
        assertEquals(9, c.currentScreen);
        Emu.key(c, -5);
        Emu.key(c, 50);
        assertEquals(97, c.currentScreen);
        Emu.key(c, 50);
        assertEquals(11, c.actionState);
        assertEquals(0, c.gameCanvas.placedCount);
        untilAction(c, 12, 40);
        // One short of the target, so a hit clears the stage; state 13 then waits for fire.
        c.gameCanvas.placedCount = c.gameCanvas.stageTarget - 1;
        turn(c, 63);
        untilAction(c, 13, 30);
        Emu.paint(c, 10);
        assertEquals("a cleared stage waits for fire", 13, c.actionState);
    }

    @Test
    public void continueResumesTheSavedStage() throws Exception {
        MainCanvas c = play();
        c.gameCanvas.placedCount = 7;
        // Stage 2 has target 80, while stage 0 has 50; key 49 resumes with 7 placed.
        c.gameCanvas.stageIndex = 2;
        c.saveGame();
        c = toDialog9(Emu.fresh());
        Emu.key(c, 49);
        assertEquals(11, c.actionState);
        untilAction(c, 12, 40);
        assertEquals(7, c.gameCanvas.placedCount);
        assertEquals(80, c.gameCanvas.stageTarget);
        Emu.paint(c, 5);
    }

    @Test
    public void continueAfterAClearedStageOpensTheResult() throws Exception {
        MainCanvas c = play();
        // A save with the target reached continues to the result (20), and fire leads on to dialog
        // 101.
        c.gameCanvas.placedCount = c.gameCanvas.stageTarget;
        c.saveGame();
        c = toDialog9(Emu.fresh());
        Emu.key(c, 49);
        assertEquals(20, c.actionState);
        Emu.paint(c, 3);
        Emu.key(c, -5);
        untilAction(c, 101, 60);
    }

    @Test
    public void loadingSetsUpTheStageAndFireSkipsIt() throws Exception {
        MainCanvas c = toDialog9(Emu.clean());
        Emu.key(c, 50);
        Emu.paint(c, 3);
        // Fire during loading jumps loadStep to its last step, 26; one more paint starts play.
        Emu.key(c, -5);
        assertEquals(26, c.gameCanvas.loadStep);
        Emu.paint(c, 1);
        GameCanvas s = c.gameCanvas;
        assertEquals(12, c.actionState);
        assertEquals(50, s.stageTarget);
        for (int i = 0; i < 9; i++) assertEquals(100, s.blockTypes[i]);
        for (int i = 0; i < 4; i++) assertTrue(s.cloudSpeedDivisor[i] > 0);
        assertNotNull(s.missionScreen);
        assertTrue(s.missionScreen.overlayVisible);
    }

    @Test
    public void aHitAddsADomino() throws Exception {
        MainCanvas c = play();
        GameCanvas s = c.gameCanvas;
        turn(c, 63);
        untilMode(c, 1, 60);
        assertEquals(1, s.placedCount);
        assertEquals(100, s.energy);
    }

    @Test
    public void aMissUsesTheRetryThenEnergyThenDropsTheRow() throws Exception {
        MainCanvas c = play();
        GameCanvas s = c.gameCanvas;
        // The first miss uses the one retry (mode 9, retries 0); fire through mode 9 reaches mode
        // 8 and the domino still counts.
        turn(c, 11);
        untilMode(c, 9, 10);
        assertEquals(0, s.retries);
        for (int i = 0; i < 40 && s.mode == 9; i++) Emu.key(c, -5);
        assertEquals(8, s.mode);
        untilMode(c, 1, 20);
        assertEquals(1, s.placedCount);
        // Without a retry a miss costs energy: 100 - 20 = 80, in mode 7.
        turn(c, 11);
        untilMode(c, 7, 10);
        assertEquals(80, s.energy);
        untilMode(c, 1, 20);
        assertEquals(2, s.placedCount);
        // Energy 10 is too little: mode 10 empties it and the stage ends with 2 placed.
        s.energy = 10;
        turn(c, 11);
        untilMode(c, 10, 10);
        assertEquals(0, s.energy);
        untilAction(c, 13, 20);
        assertEquals(2, s.placedCount);
    }

    @Test
    public void anItemAfterAnEffectStillLetsTheTurnEnd() throws Exception {
        MainCanvas c = play();
        GameCanvas s = c.gameCanvas;
        // Item kinds 11 and 9 still end each turn in mode 1 with one more domino.
        s.bonusKind = 11;
        turn(c, 63);
        untilMode(c, 1, 80);
        assertEquals(1, s.placedCount);
        s.bonusKind = 9;
        turn(c, 63);
        untilMode(c, 1, 80);
        assertEquals(2, s.placedCount);
    }

    @Test
    public void aBonusIconMissingAtTheThrowIsLoadedFromTheIconStrip() throws Exception {
        MainCanvas c = play();
        GameCanvas s = c.gameCanvas;
        s.bonusKind = 6;
        s.itemImage = null;
        turn(c, 63);
        assertNotNull(s.itemImage);
    }

    @Test
    public void theFeverMeterPlacesExtraDominoes() throws Exception {
        MainCanvas c = play();
        GameCanvas s = c.gameCanvas;
        // A full fever meter leads to mode 12 with at least two extra dominoes, all added to
        // placedCount and then cleared.
        s.feverMeter = 100;
        turn(c, 63);
        untilMode(c, 12, 20);
        int extra = s.extraDominoes;
        assertTrue(extra >= 2);
        untilMode(c, 1, 60);
        assertEquals(1 + extra, s.placedCount);
        assertEquals(0, s.extraDominoes);
    }

    @Test
    public void aFailedStageGoesBackToTheMainMenu() throws Exception {
        MainCanvas c = play();
        c.gameCanvas.energy = 0;
        c.gameCanvas.retries = 0;
        turn(c, 11);
        untilAction(c, 13, 30);
        Emu.paint(c, 3);
        Emu.key(c, -5);
        Emu.paint(c, 3);
        assertEquals(3, c.currentScreen);
    }

    /** The last domino of a stage, through the stage end, the show, the grid and the result to the shop prompt. */
    static MainCanvas clearToPrompt(int stage) throws Exception {
        MainCanvas c = play();
        GameCanvas s = c.gameCanvas;
        s.stageIndex = stage;
        // One domino short: a hit clears the stage, then fire goes from 13 to 25 (show), 26
        // (grid), 20 (result) and dialog 101 of type 20.
        s.placedCount = s.stageTarget - 1;
        turn(c, 63);
        untilAction(c, 13, 30);
        assertEquals(s.stageTarget, s.placedCount);
        Emu.key(c, -5);
        untilAction(c, 25, 10);
        Emu.paint(c, 5);
        assertTrue(s.showSequence != 0);
        assertNotNull(s.spriteSheet);
        Emu.key(c, -5);
        assertEquals(26, c.actionState);
        Emu.paint(c, 60);
        Emu.key(c, -5);
        assertEquals(20, c.actionState);
        Emu.key(c, -5);
        untilAction(c, 101, 60);
        assertEquals(20, c.dialogType);
        return c;
    }

    @Test
    public void aClearedStageAsksForTheShopAndGoesOn() throws Exception {
        MainCanvas c = clearToPrompt(0);
        // At stage 0 key 50 loads stage 1, saved with nothing placed; at stage 1 it starts the
        // memory game (18); at stage 4 key 49 opens the shop and the save holds stage 5.
        Emu.key(c, 50);
        assertEquals(11, c.actionState);
        assertEquals(1, c.gameCanvas.stageIndex);
        c = Emu.fresh();
        assertEquals(1, c.gameCanvas.stageIndex);
        assertEquals(0, c.gameCanvas.placedCount);
        c = clearToPrompt(1);
        Emu.key(c, 50);
        assertEquals(18, c.actionState);
        c = clearToPrompt(4);
        Emu.key(c, 49);
        assertEquals(99, c.currentScreen);
        assertEquals(5, Emu.fresh().gameCanvas.stageIndex);
    }

    @Test
    public void theShowReadsEveryPatternAndEventFile() throws Exception {
        MainCanvas c = play();
        MissionScreen m = c.gameCanvas.missionScreen;
        // Part counts of show sequences 1 to 4; the last part of each must have a frame and a
        // restore rectangle inside 120 by 110.
        int[] parts = { 14, 10, 16, 13 };
        for (int d = 1; d <= 4; d++) {
            c.gameCanvas.showSequence = (byte) d;
            m.loadSpriteData();
            int last = parts[d - 1] - 1;
            assertTrue(m.frameWidth[last] > 0);
            assertTrue(m.restoreX[last] + m.restoreWidth[last] <= 120 && m.restoreY[last] + m.restoreHeight[last] <= 110);
        }
        // Sequence 10 picks its frames by eventId, with these frame counts for events 1 to 4.
        int[] events = { 9, 11, 6, 24 };
        c.gameCanvas.showSequence = 10;
        for (int e = 1; e <= 4; e++) {
            c.gameCanvas.eventId = (byte) e;
            m.loadSpriteData();
            assertTrue(m.frameWidth[events[e - 1] - 1] > 0);
        }
    }

    @Test
    public void theGridDrawsTheWholeMap() throws Exception {
        MainCanvas c = play();
        c.gameCanvas.placedCount = c.gameCanvas.stageTarget;
        // State 26 with the stage cleared draws the grid; 200 paints are enough to reach all 441
        // cells.
        c.actionState = 26;
        c.backgroundDrawn = 0;
        Emu.paint(c, 200);
        assertEquals(441, c.gameCanvas.gridCellGoal);
        assertEquals(441, c.gameCanvas.gridCellsDrawn);
    }

    @Test
    public void aFullFeverBatchOfEightKeepsTheQueue() throws Exception {
        MainCanvas c = play();
        GameCanvas s = c.gameCanvas;
        // Queue slots 0 to 8 hold their own index, with type 3 held and a batch of 8 extras; after
        // one advance slot 8 holds 0 and slot 7 the held 3.
        for (int i = 0; i < 9; i++) s.blockTypes[i] = i;
        s.heldDominoType = 3;
        s.placedCount = 0;
        s.extraDominoes = 8;
        s.batchLeft = 0;
        s.advanceExtraDominoes();
        assertEquals(0, s.blockTypes[8]);
        assertEquals(3, s.blockTypes[7]);
    }
}
