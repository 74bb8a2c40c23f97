/*
 * Checks the title screen's menu entries by simulated keys: the music toggle, the help and about
 * pages, the list panel's row limits, and the pay screen that guards a new game. startAtTheTitle
 * starts the game, leaves state 15 for state 4 and checks the title's initial resources. select
 * then moves the shared cursor, so each test can start from any entry.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** J1 start, J22 music, J23 help and about, J3 the purchase gate: the title's jobs. */
public class TitleTest {
    @BeforeClass
    public static void startAtTheTitle() throws Exception {
        Game.start();
        assertEquals(15, Game.getInt("GameScreen", "gameState"));
        Game.key(Game.RSOFT);
        Game.waitFor("GameScreen", "gameState", 4);
        assertEquals(false, Game.get("GameScreen", "isMusicPlaying"));
        assertNotNull(Game.get("GameScreen", "bgImage"));
        Object[] sprites = (Object[]) Game.get("GameScreen", "fallingSprites");
        assertNotNull(sprites[4]);
        Thread.sleep(1000);
    }

    /** Moves the title cursor to entry i. */
    static void select(int i) throws Exception {
        // Steps right or left toward i by comparing with the current entry; it never ends if i is
        // out of range.
        while (Game.getInt("GameScreen", "menuSelection") != i) {
            Game.key(Game.getInt("GameScreen", "menuSelection") < i ? Game.RIGHT : Game.LEFT);
        }
    }

    @Test
    public void musicEntryTogglesTheMusicAndItsLabel() throws Exception {
        select(2);
        // Starting a track can hold a frame up while the host looks for an audio line.
        Game.hold(Game.FIRE, 800);
        assertEquals(true, Game.get("GameScreen", "isMusicPlaying"));
        Game.hold(Game.FIRE, 800);
        assertEquals(false, Game.get("GameScreen", "isMusicPlaying"));
        // After two toggles the music entry shows its off label.
        assertEquals("关", ((String[]) Game.get("GameScreen", "names"))[8]);
    }

    @Test
    public void helpAndAboutPagesReturnToTheirEntry() throws Exception {
        select(3);
        Game.key(Game.FIRE);
        Game.waitFor("GameScreen", "gameState", 9);
        Game.key(Game.RSOFT);
        Game.waitFor("GameScreen", "gameState", 4);
        // Each page must return with the cursor still on the entry that opened it.
        assertEquals(3, Game.getInt("GameScreen", "menuSelection"));
        select(4);
        Game.key(Game.FIRE);
        Game.waitFor("GameScreen", "gameState", 10);
        Game.key(Game.FIRE);
        Game.waitFor("GameScreen", "gameState", 4);
        assertEquals(4, Game.getInt("GameScreen", "menuSelection"));
    }

    @Test
    public void aListRowShowsFromItsTextAndRowsPastTheLineBufferStillFit() throws Exception {
        Object list = Game.get("GameScreen", "listPanel");
        Game.callOn(list, "reset");
        Game.callOn(list, "addItem", 14, 3);
        char[] lines = (char[]) Game.of(list, "charBuf");
        char first = ((char[][]) Game.of(list, "rows"))[0][3];
        // rows[0][3] is an offset into charBuf, where the row stores 6 and then its text length
        // plus 4, so a 10-character text gives 14.
        assertEquals(6, lines[first]);
        assertEquals(((String) Game.call("GameScreen", "getTextAt", 14)).length() + 4, lines[first + 1]);
        // Appending 200 rows must leave rowCount at 128.
        for (int i = 0; i < 200; i++) {
            Game.callOn(list, "appendRow", "row " + i);
        }
        assertEquals(128, Game.of(list, "rowCount"));
    }

    @Test
    public void newGameIsBehindThePayScreenWhichCannotCharge() throws Exception {
        select(0);
        Game.key(Game.FIRE);
        Thread.sleep(500);
        Object pay = Display.getDisplay(Game.midlet).getCurrent();
        assertEquals("SMSPayCanvas", pay.getClass().getSimpleName());
        // An empty left command is what leaves the screen unable to charge.
        assertEquals("", Game.of(pay, "leftCommand"));
        // The right soft key backs out to the game canvas at state 4, with the purchase still
        // locked and the pause hint showing.
        Game.key(Game.RSOFT);
        Thread.sleep(300);
        assertEquals("GameCanvas", Display.getDisplay(Game.midlet).getCurrent().getClass().getSimpleName());
        assertEquals(4, Game.getInt("GameScreen", "gameState"));
        assertEquals(false, Game.of(Game.call("SmsPayManager", "getInstance"), "unlocked"));
        assertEquals(true, Game.get("GameCanvas", "showingPauseHint"));
        Game.key('*');
    }
}
