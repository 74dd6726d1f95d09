/*
 * Starts the Domino MIDlet in headless MicroEmulator once per JVM, with an in-memory record store,
 * and hands tests MainCanvas objects with paused set so that they call paint and keyPressed
 * themselves. All canvases share that one MIDlet and record store "is": clean deletes it, fresh
 * builds a canvas that reads it, record returns its record 1. Every paint goes to one 176x220
 * image made on first use.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet Domino in MicroEmulator (headless) once per JVM, then hands out
 * a MainCanvas whose run loop is paused, so that a test drives paint and keys itself.
 */
class Emu {
    static Domino midlet;
    static Image screen;

    /** The canvas the MIDlet put on the display, with its run loop paused. */
    static MainCanvas started() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Domino" });
            // Polls every 50 ms for at most 100 tries, about five seconds, until the emulator
            // reports a running MIDlet.
            for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) Thread.sleep(50);
            midlet = (Domino) MIDletBridge.getCurrentMIDlet();
        }
        MainCanvas c = null;
        // Same bounded wait for the MIDlet to put its canvas on the display; if it never does,
        // pause throws on the null canvas.
        for (int i = 0; i < 100 && c == null; i++) {
            c = (MainCanvas) Display.getDisplay(midlet).getCurrent();
            if (c == null) Thread.sleep(50);
        }
        return pause(c);
    }

    /** A new canvas of the running MIDlet, built the way Domino builds one: it reads record store "is". */
    static MainCanvas fresh() throws Exception {
        started();
        return pause(new MainCanvas(midlet));
    }

    /** A new canvas with record store "is" deleted first. */
    static MainCanvas clean() throws Exception {
        started();
        try {
            // Deleting a store that does not exist throws, and the empty catch lets clean run
            // before anything was ever saved.
            RecordStore.deleteRecordStore("is");
        } catch (Exception e) {
        }
        return fresh();
    }

    static MainCanvas pause(MainCanvas c) throws Exception {
        c.paused = true;
        Thread.sleep(400);
        return c;
    }

    static void paint(MainCanvas c, int times) {
        if (screen == null) screen = Image.createImage(176, 220);
        Graphics g = screen.getGraphics();
        for (int i = 0; i < times; i++) c.paint(g);
    }

    /** Presses a key and paints once, as the run loop would next. */
    static void key(MainCanvas c, int key) {
        c.keyPressed(key);
        paint(c, 1);
    }

    /** From the intro to the main menu (screen 3). */
    static MainCanvas toMenu(MainCanvas c) {
        // Paints while the intro (screen 1) lasts, at most 12 frames, then one more frame before
        // fire moves on.
        for (int i = 0; i < 12 && c.currentScreen == 1; i++) paint(c, 1);
        paint(c, 1);
        key(c, -5);
        return c;
    }

    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("is", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }
}
