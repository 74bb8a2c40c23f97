/*
 * Opens the title from the first scene, chooses the exit entry and checks that the game loop
 * stopped and the MIDlet is no longer current.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J25: the title's exit entry ends the game. */
public class ExitTest {
    @Test
    public void exitEntryEndsTheMidlet() throws Exception {
        Game.start();
        Game.key(Game.LSOFT);
        Game.waitFor("GameScreen", "gameState", 4);
        // Gives the title time to settle before keys move its cursor.
        Thread.sleep(1000);
        TitleTest.select(6);
        Game.key(Game.FIRE);
        Thread.sleep(500);
        assertEquals(false, Game.get("GameCanvas", "running"));
        assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
