/*
 * Opens each of the role menu's five screens from the map with keys and stylus taps. It checks
 * stats and item counts in the game's own arrays, which the tests edit directly to set up cases.
 * teams and items are cached once after the new game. backToTheMap runs after every test, so each
 * test starts on the map. Some tests leave edits in place, such as records 30 to 45 and the
 * members' stats.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** J12 the role menu and its five screens: J13 attributes, J14 equipment, J15 bag, J16 treasure, J17 tasks. */
public class RoleMenuTest {
    /**
     * The same array objects as GameData's, so writes here change the running game.
     */
    static Object[][] teams;
    static int[] items;

    @BeforeClass
    public static void newGame() throws Exception {
        Game.newGame();
        teams = (Object[][]) Game.get("GameData", "teams");
        items = (int[]) Game.get("GameData", "itemCounts");
    }

    static short[] stats(int member) throws Exception {
        // The member's stats array itself, not a copy, so tests set stats through it.
        return (short[]) Game.of(teams[0][member], "stats");
    }

    /** Opens the role menu's entry i from the map. */
    static void open(int i) throws Exception {
        Game.key(Game.LSOFT);
        Game.waitFor("GameScreen", "gameState", 8);
        // The cursor is read back rather than counted, so a dropped key only costs another press.
        // Entry i's screen then shows as MenuScreen state i.
        while (Game.getInt("MenuScreen", "selectedIndex") != i) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        Game.waitFor("MenuScreen", "state", i);
    }

    /** A stylus press and release at (x, y) of the game's frame, which the screen shows at x + 40. */
    static void tap(int x, int y) throws Exception {
        Object canvas = Display.getDisplay(Game.midlet).getCurrent();
        // The device is 320 wide and the frame 240, so the frame is centred at (320 − 240) / 2 =
        // 40.
        Game.callOn(canvas, "pointerPressed", x + 40, y);
        Thread.sleep(200);
        Game.callOn(canvas, "pointerReleased", x + 40, y);
        Thread.sleep(200);
    }

    @After
    public void backToTheMap() throws Exception {
        // Each RSOFT backs out one level, and at most 8 presses are tried before the wait below
        // fails the test.
        for (int i = 0; i < 8 && Game.getInt("GameScreen", "gameState") != 7; i++) {
            Game.key(Game.RSOFT);
        }
        Game.waitFor("GameScreen", "gameState", 7);
    }

    @Test
    public void theMenuOpensOverTheMapAndReturnsToIt() throws Exception {
        Game.key(Game.LSOFT);
        Game.waitFor("GameScreen", "gameState", 8);
        // State -1 means the row list shows with no sub-screen open, and the cursor starts on row
        // 0.
        assertEquals(-1, Game.getInt("MenuScreen", "state"));
        Game.key(Game.DOWN);
        assertEquals(1, Game.getInt("MenuScreen", "selectedIndex"));
        Game.key(Game.RSOFT);
        Game.waitFor("GameScreen", "gameState", 7);
    }

    @Test
    public void aTapOnAMenuRowSelectsItAndASecondTapOpensIt() throws Exception {
        Game.key(Game.LSOFT);
        Game.waitFor("GameScreen", "gameState", 8);
        // (120, 163) falls on the last row, index 4. The first tap only moves the cursor there.
        tap(120, 163);
        assertEquals("the last row, as drawn", 4, Game.getInt("MenuScreen", "selectedIndex"));
        tap(120, 163);
        Game.waitFor("MenuScreen", "state", 4);
    }

    @Test
    public void attributesSwitchBetweenMembers() throws Exception {
        open(0);
        Game.key(Game.RIGHT);
        assertEquals(1, Game.getInt("Display2", "viewedIndex"));
        assertSame(teams[0][1], Game.get("Display2", "viewedMember"));
        // Key code 48 is the 0 key, which here returns the view to member 0.
        Game.key(48);
        assertEquals(0, Game.getInt("Display2", "viewedIndex"));
        Game.key(Game.RSOFT);
        Game.waitFor("MenuScreen", "state", -1);
    }

    @Test
    public void equippingAddsTheItemsValuesAndUnequippingTakesThemOff() throws Exception {
        open(1);
        short attack = stats(0)[17];
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        // Slot 0 keeps the equipped item's id in stats[2]. Equipping item 1 adds 5 to the value
        // the test calls attack and takes the item from the bag.
        assertEquals(1, stats(0)[2]);
        assertEquals(attack + 5, stats(0)[17]);
        assertEquals(0, items[1]);
        // Unequipping reverses both steps: stats[2] returns to 0, attack drops back by 5, and item
        // 1 returns to the bag.
        Game.key(Game.RSOFT);
        Game.key(Game.FIRE);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals(0, stats(0)[2]);
        assertEquals(attack, stats(0)[17]);
        assertEquals(1, items[1]);
    }

    /** In the equipment screen, picks the pos-th item of slot's category and asks to equip it. */
    static Object equip(int slot, int pos) throws Exception {
        open(1);
        for (int i = 0; i < slot; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        // The first FIRE opens the slot, and the second opens that slot's item category. RIGHT
        // then moves to the pos-th item.
        Game.key(Game.FIRE);
        for (int i = 0; i < pos; i++) {
            Game.key(Game.RIGHT);
        }
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        // The screen object is returned so callers can read its warning state.
        return Game.get("MenuScreen", "equipScreen");
    }

    @Test
    public void anItemOfAHigherLevelOrAnotherClassIsRefused() throws Exception {
        // The second weapon, item 5, is refused, so slot 0 stays empty and the item stays in the
        // bag.
        Object screen = equip(0, 1);
        assertEquals(true, Game.of(screen, "warningOpen"));
        assertEquals("等级不足", Game.of(screen, "warningMessage"));
        assertEquals(0, stats(0)[2]);
        assertEquals(1, items[5]);
        Game.key(Game.FIRE);
        backToTheMap();
        items[6] = 1;
        equip(1, 1);
        // The check reads screen from the first call, so it relies on MenuScreen keeping the same
        // equipScreen object across openings. Slot 1's id is in stats[4].
        assertEquals("性别不符", Game.of(screen, "warningMessage"));
        assertEquals(0, stats(0)[4]);
        assertEquals(1, items[6]);
        Game.key(Game.FIRE);
    }

    @Test
    public void aBagScrolledByARowEquipsAndDiscardsTheHighlightedItem() throws Exception {
        short[] record = (short[]) Game.get("BalanceTables", "recordData");
        // Ids 30 to 45 become weapons like item 1, so the weapon bag has a third row.
        for (int id = 30; id < 46; id++) {
            System.arraycopy(record, 14, record, id * 14, 14);
            items[id] = 1;
        }
        open(1);
        // Read before the keys, so bag holds the ids in the order the grid shows.
        int[] bag = ((int[][]) Game.of(Game.get("MenuScreen", "equipScreen"), "bagIds"))[0];
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        // After two DOWNs the view has scrolled, and the highlighted cell holds bag[14].
        int shown = bag[14];
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        assertEquals("the cell below the scrolled row", shown, stats(0)[2]);
        Game.key(Game.DOWN);
        shown = bag[14];
        Game.key(Game.FIRE);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        // Discarding takes the highlighted item's count to 0.
        assertEquals(0, items[shown]);
        Game.key(Game.UP);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        shown = bag[2];
        tap(110, 229);
        assertEquals("the item menu's first entry, 装备, as drawn by cell 2", shown, stats(0)[2]);
        Game.key(Game.RSOFT);
        Game.key(Game.FIRE);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        for (int id = 30; id < 46; id++) {
            items[id] = 0;
        }
    }

    @Test
    public void aPotionRestoresHpButNotPastTheMaximum() throws Exception {
        // Sets HP, stats[9], to 10 below its maximum, stats[10], so any potion of at least 10
        // would overshoot without the cap.
        stats(0)[9] = (short) (stats(0)[10] - 10);
        int herbs = items[10];
        open(2);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        assertEquals(stats(0)[10], stats(0)[9]);
        assertEquals(herbs - 1, items[10]);
    }

    /** In the open bag, uses item id on member m. */
    static void use(Object screen, int id, int m) throws Exception {
        Game.key(Game.FIRE);
        // Steps the cursor until the slot under it holds id.
        while (((int[]) Game.of(screen, "slotItems"))[(Integer) Game.of(screen, "cursor")] != id) {
            Game.key(Game.RIGHT);
        }
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        for (int i = 0; i < m; i++) {
            Game.key(Game.RIGHT);
        }
        Game.key(Game.FIRE);
    }

    @Test
    public void aSkillBookAlreadyLearntIsRefusedAndALearnableOneIsLearntAfterIt() throws Exception {
        items[21] = 1;
        stats(1)[0] = 2;
        open(2);
        Object screen = Game.get("MenuScreen", "inventoryScreen");
        // Member 0 already has book 20's skill, so the book is refused, the message shows, the
        // book is kept and stats[37] stays 1.
        use(screen, 20, 0);
        assertEquals(true, Game.of(screen, "showMessage"));
        assertEquals(1, items[20]);
        assertEquals(1, stats(0)[37]);
        Game.key(Game.FIRE);
        // stats(1)[0] was set to 2 above so member 1 can learn book 21. Using it consumes the book
        // and raises member 1's stats[37] to 2.
        use(screen, 21, 1);
        assertEquals(0, items[21]);
        assertEquals(2, stats(1)[37]);
        use(screen, 5, 0);
        Game.key(Game.FIRE);
        use(screen, 20, 1);
        // After the item-5 use, book 20 on member 1 gives the first use error.
        assertEquals("不能使用", ((String[]) Game.of(screen, "useErrors"))[0]);
        Game.key(Game.FIRE);
    }

    @Test
    public void theTreasureScreenCastsAUsableSkillOnAMember() throws Exception {
        stats(0)[9] = (short) (stats(0)[10] - 5);
        open(3);
        Game.key(Game.RIGHT);
        // Member 1's MP, stats[13], is read before the cast.
        int mp = stats(1)[13];
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        short[] skill = ((short[][]) Game.get("BalanceTables", "skillTable"))[stats(1)[38]];
        // The cost is skill[6] + 5 × the target's stats[0] − 5, so a target with stats[0] of 1
        // costs skill[6] alone. Healing stops at the maximum.
        assertEquals(mp - (skill[6] + stats(0)[0] * 5 - 5), stats(1)[13]);
        assertEquals("healed up to the maximum", stats(0)[10], stats(0)[9]);
    }

    @Test
    public void theTaskListShowsTheHeldTasks() throws Exception {
        Vector<Object> tasks = (Vector<Object>) Game.get("GameData", "taskIds");
        // Adds task 0 only if it is missing, since NpcTest may already have given it in the same
        // JVM.
        if (!tasks.contains(0)) {
            tasks.addElement(Integer.valueOf(0));
        }
        open(4);
        Object screen = Game.get("MenuScreen", "taskScreen");
        // The list opens with its first row selected.
        assertEquals(0, Game.of(screen, "selectedRow"));
        Game.key(Game.RSOFT);
        Game.waitFor("MenuScreen", "state", -1);
    }
}
