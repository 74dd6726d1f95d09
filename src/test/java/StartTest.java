/*
 * Checks that a started canvas shows screen 1 or 2, reaches screen 3 through Emu.toMenu, and stays
 * there after three paints.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void introAndTitleLeadToTheMainMenu() throws Exception {
        MainCanvas c = Emu.started();
        assertTrue(c.currentScreen == 1 || c.currentScreen == 2);
        Emu.toMenu(c);
        assertEquals(3, c.currentScreen);
        Emu.paint(c, 3);
        assertEquals(3, c.currentScreen);
    }
}
