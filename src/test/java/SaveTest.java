/*
 * Runs in name order, a to f, because each test builds on the last. Test a starts the game and
 * caches teams and items. Test b saves slot 0, and tests c and f load it back. The game reaches
 * the title once, before the first test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J22 the encounter switch, J5 saving, J4 loading, J24 pause and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static Object[][] teams;
    static int[] items;

    @BeforeClass
    public static void toTheTitle() throws Exception {
        Game.start();
        Game.key(Game.RSOFT);
        Game.waitFor("GameScreen", "gameState", 4);
        Thread.sleep(1200);
    }

    static short[] hero() throws Exception {
        // Stats of the hero as cached from teams, so this must be re-read after a load.
        return (short[]) Game.of(teams[0][0], "stats");
    }

    static String[] labels() throws Exception {
        // The slot labels live on the canvas's scene object, reached from the MIDlet's m field.
        Object screen = Game.of(Game.of(Game.get("GameMidlet", "m"), "canvas"), "gameScene");
        return (String[]) Game.of(screen, "slotPlaces");
    }

    /** From the map, opens the system menu's save (0) or load (1) list. */
    static void list(int entry) throws Exception {
        Game.key(Game.RSOFT);
        // State 23 is the system menu, and state 20 is the slot list chosen from it.
        Game.waitFor("GameScreen", "gameState", 23);
        Game.chooseMenuEntry(entry);
        Game.waitFor("GameScreen", "gameState", 20);
    }

    @Test
    public void aStarTogglesEncountersUntilANewGameBegins() throws Exception {
        // On the title, each '*' flips encounterEnabled, so two presses restore it.
        Game.key('*');
        assertEquals(false, Game.get("GameScreen", "encounterEnabled"));
        Game.key('*');
        assertEquals(true, Game.get("GameScreen", "encounterEnabled"));
        Game.unlock();
        Game.key(Game.FIRE);
        Game.waitFor("GameScreen", "gameState", 7);
        teams = (Object[][]) Game.get("GameData", "teams");
        items = (int[]) Game.get("GameData", "itemCounts");
        Game.key(Game.FIRE);
        Game.key('*');
        assertEquals(true, Game.get("GameScreen", "encounterEnabled"));
        // Turned off so later walks are not broken up by encounters.
        Game.set("GameScreen", "encounterEnabled", false);
    }

    @Test
    public void bSavingAnEmptySlotWritesItAndAnOccupiedOneAsksFirst() throws Exception {
        Game.walkTo(10, 7);
        Game.set("GameData", "money", 777);
        items[11] = 9;
        // Marked values, money 777, 9 of item 11 and stats[0] 3, let test c tell the saved game
        // from later changes.
        hero()[0] = 3;
        list(0);
        assertEquals("存档为空", labels()[0]);
        Game.key(Game.FIRE);
        // Saving into the empty slot writes it at once, and its label becomes the map's place
        // name.
        assertEquals("韩湘子家", labels()[0]);
        Game.set("GameData", "money", 1);
        Game.key(Game.FIRE);
        // FIRE on the now occupied slot asks first, as state 25. RSOFT declines, so the money of 1
        // is never written.
        Game.waitFor("GameScreen", "gameState", 25);
        Game.key(Game.RSOFT);
        Game.waitFor("GameScreen", "gameState", 20);
        Game.key(Game.RSOFT);
        Game.key(Game.RSOFT);
        Game.waitFor("GameScreen", "gameState", 7);
    }

    @Test
    public void cLoadingFromTheSystemMenuRestoresTheSavedGameNotTheCancelledOverwrite() throws Exception {
        Game.walkTo(3, 3);
        items[11] = 0;
        hero()[0] = 1;
        list(1);
        Game.key(Game.FIRE);
        Game.waitFor("GameScreen", "gameState", 5);
        Game.waitFor("GameScreen", "gameState", 7);
        // The load may replace the arrays, so they are fetched again before the checks.
        teams = (Object[][]) Game.get("GameData", "teams");
        items = (int[]) Game.get("GameData", "itemCounts");
        assertEquals(777, Game.getInt("GameData", "money"));
        assertEquals(9, items[11]);
        assertEquals(3, hero()[0]);
        assertEquals(4, Game.getInt("GameScreen", "currentChunk"));
        // 10 * 16 + 8 = 168 is the x of tile column 10, where test b saved.
        assertEquals(10 * 16 + 8, Game.of(Game.get("GameData", "hero"), "pixelX"));
    }

    @Test
    public void dAnEmptySlotLoadsNothing() throws Exception {
        Game.set("GameData", "money", 5);
        // Loading an empty slot leaves the current money of 5 untouched.
        Game.call("GameData", "loadSlot", "baxian3");
        assertEquals(5, Game.getInt("GameData", "money"));
    }

    @Test
    public void eAPauseShowsTheResumeHintAndStarResumes() throws Exception {
        Displayable canvas = Display.getDisplay(Game.midlet).getCurrent();
        // Showing another screen hides the canvas, and showing it again triggers its return from
        // hiding, as after an interruption.
        Display.getDisplay(Game.midlet).setCurrent(new Form("call"));
        Thread.sleep(500);
        Display.getDisplay(Game.midlet).setCurrent(canvas);
        Thread.sleep(500);
        assertEquals(true, Game.get("GameCanvas", "showingPauseHint"));
        Game.key(Game.LSOFT);
        // While the pause hint shows, LSOFT does not open the menu, so the state stays 7.
        assertEquals(7, Game.getInt("GameScreen", "gameState"));
        Game.key('*');
        assertEquals(false, Game.get("GameCanvas", "showingPauseHint"));
        Game.key(Game.LSOFT);
        Game.waitFor("GameScreen", "gameState", 8);
        Game.key(Game.RSOFT);
        Game.waitFor("GameScreen", "gameState", 7);
    }

    @Test
    public void fContinueFromTheTitleLoadsTheSave() throws Exception {
        Game.set("GameData", "money", 3);
        Game.key(Game.RSOFT);
        Game.waitFor("GameScreen", "gameState", 23);
        // Entry 4 of the system menu returns toward the title through state 18, and LSOFT there
        // confirms.
        Game.chooseMenuEntry(4);
        Game.waitFor("GameScreen", "gameState", 18);
        Game.key(Game.LSOFT);
        Game.waitFor("GameScreen", "gameState", 4);
        Thread.sleep(1200);
        // RIGHT then FIRE on the title opens the slot list, and FIRE loads slot 0. The money then
        // shows 777 from test b, not the 3 set here.
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        Game.waitFor("GameScreen", "gameState", 20);
        Game.key(Game.FIRE);
        Game.waitFor("GameScreen", "gameState", 5);
        Game.waitFor("GameScreen", "gameState", 7);
        assertEquals(777, Game.getInt("GameData", "money"));
    }
}
