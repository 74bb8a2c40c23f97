/*
 * Drives a new game by simulated keys through a row of shop NPCs and checks buying, selling,
 * forging and the system menu against the game's own tables. toTheShops walks right until the game
 * state reaches 7. shop enters a shop and leave backs out to 7, so each shop test starts and ends
 * there. Tests run in name order, which puts the system menu, the one test that leaves state 7,
 * last.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J18 buying, J19 selling, J20 the forge, J21 the system menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * Live game array of owned counts by item id; writes here change the game's stock.
     */
    static int[] items;
    /**
     * Item records, 14 shorts per id: offset 7 indexes names, and offset 9 is the price the
     * assertions use.
     */
    static short[] record;

    @BeforeClass
    public static void toTheShops() throws Exception {
        Game.newGame();
        items = (int[]) Game.get("GameData", "itemCounts");
        record = (short[]) Game.get("BalanceTables", "recordData");
        Game.walkTo(13, 7);
        Game.hold(Game.RIGHT, 500);
        Game.waitFor("GameScreen", "gameState", 5);
        Game.waitFor("GameScreen", "gameState", 7);
    }

    /** Talks to the shop NPC standing at tile (x, 3). */
    static void shop(int x) throws Exception {
        // Stands on row 4, just below the NPC on row 3, before talking to it.
        Game.walkTo(x, 4);
        Game.key(Game.FIRE);
        Game.waitFor("GameScreen", "gameState", 16);
    }

    static void leave() throws Exception {
        // Presses the right soft key until state 7 returns, however many shop screens are stacked.
        while (Game.getInt("GameScreen", "gameState") != 7) {
            Game.key(Game.RSOFT);
        }
    }

    @Test
    public void aShopsItemListSelectsItsFirstItemAndDescribesIt() throws Exception {
        // Builds the menu without entering a shop, so its first item comes from the current
        // shopGroup.
        Game.call("GameScreen", "buildMenu", Game.get("GameScreen", "panelRect"), 4);
        int id = ((byte[][]) Game.get("BalanceTables", "groupIds"))[Game.getInt("GameData", "shopGroup")][0];
        String name = ((String[]) Game.get("GameScreen", "names"))[record[id * 14 + 7]];
        String text = (String) Game.get("GameScreen", "pendingText");
        assertTrue("description: " + text, text != null && text.startsWith(name + " "));
    }

    @Test
    public void buyingSpendsPriceTimesAmountAndIsRefusedWhenShort() throws Exception {
        shop(5);
        assertEquals(0, Game.getInt("GameData", "shopType"));
        // Moves the cursor to index 4 of group 0, the id read next.
        for (int i = 0; i < 4; i++) {
            Game.key(Game.DOWN);
        }
        int id = ((byte[][]) Game.get("BalanceTables", "groupIds"))[0][4];
        int money = Game.getInt("GameData", "money");
        int owned = items[id];
        Game.key(Game.FIRE);
        // Raises the amount to 3, so a price of 40 takes 120.
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        assertEquals(money - 3 * record[id * 14 + 9], Game.getInt("GameData", "money"));
        assertEquals(owned + 3, items[id]);
        // With 10 money the repeat buy must be refused, leaving money and count unchanged.
        Game.set("GameData", "money", 10);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        assertEquals(10, Game.getInt("GameData", "money"));
        assertEquals(owned + 3, items[id]);
        assertEquals("金钱不足!", ((String[]) Game.get("GameScreen", "dialogLines"))[0]);
        assertTrue("the box draws its line", Game.shows(0x640492));
        Game.key(Game.FIRE);
        Game.key(Game.RSOFT);
        leave();
        // Restores funds for the tests that follow.
        Game.set("GameData", "money", 500);
    }

    @Test
    public void sellingPaysAFifthOfThePriceAndListsNoUnsellableItem() throws Exception {
        shop(8);
        assertEquals(3, Game.getInt("GameData", "shopType"));
        Object screen = Game.get("MenuScreen", "inventoryScreen");
        int[] listed = (int[]) Game.of(screen, "sellItems");
        for (int id : listed) {
            assertTrue(id == 0 || (record[id * 14 + 10] != 5 && record[id * 14 + 10] != 6));
        }
        int id = listed[0];
        int owned = items[id];
        int money = Game.getInt("GameData", "money");
        // The first key sequence must leave this seeded 5 untouched; only the later presses sell.
        items[listed[1]] = 5;
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        assertEquals(5, items[listed[1]]);
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        // Integer division means a price of 120 pays 24 and a price of 7 pays 1.
        assertEquals(money + record[id * 14 + 9] / 5, Game.getInt("GameData", "money"));
        assertEquals(owned - 1, items[id]);
        leave();
    }

    @Test
    public void forgingNeedsLevelSevenAndSpendsTheGems() throws Exception {
        Object hero = ((Object[][]) Game.get("GameData", "teams"))[0][0];
        int[] grade = (int[]) Game.of(hero, "upgrade");
        items[89] = 2;
        shop(11);
        assertEquals(4, Game.getInt("GameData", "shopType"));
        Game.key(Game.FIRE);
        // The sleep outlasts the forge sequence; while grade[1] is not yet 7, nothing is spent.
        Thread.sleep(4000);
        assertEquals(2, items[89]);
        assertEquals(0, grade[0]);
        grade[1] = 7;
        // Seeding makes the forge roll repeatable, so stats[33] can be checked as exactly 96.
        Game.set("Bits", "random", new Random(1));
        Game.key(Game.FIRE);
        Game.key(48);
        assertEquals("the member stays while forging", 0, Game.getInt("Display2", "viewedIndex"));
        Thread.sleep(4500);
        assertEquals(0, items[89]);
        assertEquals(1, grade[0]);
        assertEquals(96, ((short[]) Game.of(hero, "stats"))[33]);
        leave();
    }

    @Test
    public void zSystemMenuOpensItsEntries() throws Exception {
        // The entries lead to state 20 with saveMode true and then false, then a music toggle,
        // then a page that returns with the cursor kept.
        Game.key(Game.RSOFT);
        Game.waitFor("GameScreen", "gameState", 23);
        Game.key(Game.FIRE);
        Game.waitFor("GameScreen", "gameState", 20);
        assertEquals(true, Game.get("GameScreen", "saveMode"));
        Game.key(Game.RSOFT);
        Game.waitFor("GameScreen", "gameState", 23);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitFor("GameScreen", "gameState", 20);
        assertEquals(false, Game.get("GameScreen", "saveMode"));
        Game.key(Game.RSOFT);
        Game.waitFor("GameScreen", "gameState", 23);
        Game.key(Game.DOWN);
        boolean music = (Boolean) Game.get("GameScreen", "isMusicPlaying");
        Game.key(Game.FIRE);
        assertEquals(!music, Game.get("GameScreen", "isMusicPlaying"));
        Game.chooseMenuEntry(3);
        Game.waitFor("GameScreen", "gameState", 9);
        Game.key(Game.FIRE);
        Game.waitFor("GameScreen", "gameState", 23);
        assertEquals(3, Game.getInt("GameScreen", "menuSelection"));
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitFor("GameScreen", "gameState", 18);
        // The left soft key from state 18 ends at 4, outside the shop walk.
        Game.key(Game.LSOFT);
        Game.waitFor("GameScreen", "gameState", 4);
    }
}
