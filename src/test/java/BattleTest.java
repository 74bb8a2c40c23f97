/*
 * Plays battles through key presses on one running game and polls the screen's fields to see each
 * step happen. All tests share the field session that toTheField sets up, and NAME_ASCENDING fixes
 * their order. Because of that order, later checks can build on earlier wins, and the z-prefixed
 * defeat test, which leaves the field for the load prompt, runs last. Most tests start a battle,
 * act, check stats or item counts, then end the battle with win so the next test starts back in
 * the field.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J10: encounters, the battle commands, winning with rewards, and defeat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static Object[][] teams;

    /**
     * The two waits ask for state 5 and then 7 in that order, and chunk 1 is the field the walk
     * tests use.
     */
    @BeforeClass
    public static void toTheField() throws Exception {
        Game.newGame();
        teams = (Object[][]) Game.get("GameData", "teams");
        Game.walkTo(13, 7);
        Game.hold(Game.RIGHT, 500);
        Game.waitFor("GameScreen", "gameState", 5);
        Game.waitFor("GameScreen", "gameState", 7);
        assertEquals(1, Game.getInt("GameScreen", "currentChunk"));
    }

    static boolean fighting() throws Exception {
        return (Boolean) Game.get("GameScreen", "fightMode");
    }

    static short[] stats(Object u) throws Exception {
        return (short[]) Game.of(u, "stats");
    }

    /** Walks back and forth in the field, at most steps times, until a battle starts. */
    static void walk(int steps) throws Exception {
        // Right and left alternate so the party paces in place instead of drifting off the field.
        for (int i = 0; i < steps && !fighting(); i++) {
            Game.hold(i % 2 == 0 ? Game.RIGHT : Game.LEFT, 300);
        }
    }

    /** Starts a battle with group g the way an encounter does, and waits for the party's command. */
    static void battle(int g) throws Exception {
        // If an encounter already started a battle, that battle is kept instead of starting a
        // second one.
        if (!fighting()) {
            Game.call("Camera", "startBattle", ((byte[][]) Game.get("Camera", "groups"))[g]);
        }
        // Both members get 500 in slots 9 and 10 so they outlast whatever enemies do while a test
        // waits.
        stats(teams[0][0])[9] = stats(teams[0][0])[10] = 500;
        stats(teams[0][1])[9] = stats(teams[0][1])[10] = 500;
        command();
    }

    /** Waits until a party member's command grid is open. */
    static void command() throws Exception {
        // Polls for up to 300 × 50 ms, about 15 s. Any other open dialog is dismissed with FIRE on
        // the way.
        for (int i = 0; i < 300; i++) {
            if (Game.getInt("GameScreen", "battleState") == 2 && (Boolean) Game.get("GameScreen", "dialogBoxOpen")
                    && Game.getInt("GameScreen", "dialogType") == 5) {
                return;
            }
            if ((Boolean) Game.get("GameScreen", "dialogBoxOpen") && Game.getInt("GameScreen", "dialogType") != 5) {
                Game.key(Game.FIRE);
            }
            Thread.sleep(50);
        }
        fail("no command grid in state " + Game.get("GameScreen", "battleState"));
    }

    /** Waits for the number of the acting unit's hit over its target while state shows it. */
    static void numberShows(int... states) throws Exception {
        for (int i = 0; i < 300; i++) {
            // A hit counts as shown when the target's deltaFrames is above 0 and hpDelta is
            // nonzero. Polling runs for up to 300 × 10 ms.
            Object target = Game.of(Game.get("GameScreen", "actingUnit"), "target");
            if (target != null && (Integer) Game.of(target, "deltaFrames") > 0 && (Integer) Game.of(target, "hpDelta") != 0) {
                int state = Game.getInt("GameScreen", "battleState");
                for (int s : states) {
                    if (state == s) {
                        return;
                    }
                }
            }
            Thread.sleep(10);
        }
        fail("no number over the target");
    }

    /** Ends the battle at once with '#' and takes its rewards. */
    static void win() throws Exception {
        Game.key('#');
        // Each FIRE steps through the reward dialogs until fightMode clears.
        while (fighting()) {
            Game.key(Game.FIRE);
        }
    }

    @Test
    public void encountersStartABattleOnlyWhileTheyAreOn() throws Exception {
        // With encounters off, 30 walks must not start a battle. With them on, up to 200 walks
        // must start one.
        Game.set("GameScreen", "encounterEnabled", false);
        walk(30);
        assertFalse(fighting());
        Game.set("GameScreen", "encounterEnabled", true);
        walk(200);
        assertTrue(fighting());
        // Turned off again so later walking cannot start a battle a test does not expect.
        // battle(0) then keeps the encounter's battle.
        Game.set("GameScreen", "encounterEnabled", false);
        battle(0);
        win();
    }

    @Test
    public void aBattleAfterOneEndedMidRoundStartsWithAUnitWaiting() throws Exception {
        battle(1);
        Object[] before = {teams[0][0], teams[0][1], teams[1][0], teams[1][1]};
        win();
        // turnState 2 is forced on the old units to mimic a battle cut off mid-round. startBattle
        // must then leave at least one of the two members or the first enemy at another turnState.
        for (Object u : before) {
            Game.put(u, "turnState", 2);
        }
        Game.call("Camera", "startBattle", ((byte[][]) Game.get("Camera", "groups"))[0]);
        boolean waiting = false;
        for (Object u : new Object[] {teams[0][0], teams[0][1], teams[1][0]}) {
            waiting |= (Integer) Game.of(u, "turnState") != 2;
        }
        assertTrue("a unit waits for its turn", waiting);
        battle(0);
        win();
    }

    @Test
    public void attackHurtsTheChosenEnemyAndIgnoresAnEmptySlotsKey() throws Exception {
        battle(0);
        Game.key(Game.FIRE);
        // FIRE on the first cell leads to battleState 4. The test treats '9' as the key of empty
        // enemy slot 2, so it must leave the choice on teams[1][0].
        Game.waitFor("GameScreen", "battleState", 4);
        assertNull(teams[1][2]);
        Game.key('9');
        Game.key(Game.FIRE);
        numberShows(5);
        assertTrue(stats(teams[1][0])[9] < 40);
        win();
    }

    @Test
    public void aSkillCostsItsManaFromTheTable() throws Exception {
        battle(0);
        Object actor = Game.get("GameScreen", "actingUnit");
        int mp = stats(actor)[13];
        short skill = stats(actor)[38];
        // Worked cost: at level 1 it is just the table's slot 6, and at level 3 it is 10 more.
        int cost = ((short[][]) Game.get("BalanceTables", "skillTable"))[skill][6] + stats(actor)[0] * 5 - 5;
        // LEFT then FIRE opens the skill list (gameState 17). The next FIRE leads to battleState
        // 6, and the last confirms the skill. The mana is checked right after.
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        Game.waitFor("GameScreen", "gameState", 17);
        Game.key(Game.FIRE);
        Game.waitFor("GameScreen", "battleState", 6);
        Game.key(Game.FIRE);
        assertEquals(mp - cost, stats(actor)[13]);
        numberShows(7, 8);
        win();
    }

    @Test
    public void anItemIsSpentOnAPartyMember() throws Exception {
        battle(0);
        int[] items = (int[]) Game.get("GameData", "itemCounts");
        int herbs = items[10];
        stats(teams[0][0])[9] = 100;
        // UP then FIRE opens the item list. Item 10 is spent on the first member, whose slot 9
        // goes from 100 to 150 about 300 ms later.
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.waitFor("GameScreen", "gameState", 17);
        Game.key(Game.FIRE);
        Game.waitFor("GameScreen", "battleState", 12);
        Game.key(Game.FIRE);
        assertEquals(herbs - 1, items[10]);
        Thread.sleep(300);
        assertEquals(150, stats(teams[0][0])[9]);
        win();
    }

    @Test
    public void theItemListReachesItsLastItemsAndNoEmptyCell() throws Exception {
        int[] items = (int[]) Game.get("GameData", "itemCounts");
        short[] record = (short[]) Game.get("BalanceTables", "recordData");
        // Ids from 30 become battle items like item 10, up to 22 battle items in all.
        int last = 51;
        // A record is 14 shorts, with slot 10 equal to 4 for a battle item. last is 51 minus the
        // battle items already held. For example, 2 held gives last = 49, so ids 30 to 49 add 20,
        // making 22.
        for (int id = 1; id < items.length; id++) {
            last -= items[id] != 0 && record[id * 14 + 10] == 4 ? 1 : 0;
        }
        for (int id = 30; id <= last; id++) {
            System.arraycopy(record, 10 * 14, record, id * 14, 14);
            items[id] = 1;
        }
        battle(0);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.waitFor("GameScreen", "gameState", 17);
        Game.call("LevelSelect", "resetPage");
        int[] ids = (int[]) Game.get("LevelSelect", "itemIds");
        // Three DOWNs, four RIGHTs and a DOWN must stop on ids[19], since no cell lies below it.
        for (int k : new int[] {Game.DOWN, Game.DOWN, Game.DOWN, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.DOWN}) {
            Game.key(k);
        }
        assertEquals("22 items: nothing below the last cell", ids[19], Game.call("LevelSelect", "selectedItem"));
        // Dropping one item leaves 21. loadItems rebuilds the list, and both RIGHT here and four
        // DOWNs after resetPage must scroll one row to ids[20].
        items[last] = 0;
        Game.call("LevelSelect", "loadItems");
        Game.key(Game.RIGHT);
        assertEquals("21 items: right scrolls a row", 1, Game.getInt("LevelSelect", "firstRow"));
        assertEquals(ids[20], Game.call("LevelSelect", "selectedItem"));
        Game.call("LevelSelect", "resetPage");
        for (int k : new int[] {Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN}) {
            Game.key(k);
        }
        assertEquals("21 items: down scrolls a row", ids[20], Game.call("LevelSelect", "selectedItem"));
        // The counts are cleared again so later tests see only the real items. RSOFT leaves the
        // list for the command grid.
        for (int id = 30; id <= last; id++) {
            items[id] = 0;
        }
        Game.key(Game.RSOFT);
        command();
        win();
    }

    @Test
    public void fleeingEndsTheBattleWhenTheRollSucceeds() throws Exception {
        battle(0);
        // DOWN then FIRE tries to flee, for up to 40 tries. A failure shows battleState 10, which
        // FIRE dismisses before the test waits for the next grid.
        for (int i = 0; i < 40 && fighting(); i++) {
            Game.key(Game.DOWN);
            Game.key(Game.FIRE);
            if (fighting() && Game.getInt("GameScreen", "battleState") == 10) {
                Game.key(Game.FIRE);
                command();
            }
        }
        // After 1.5 s the battle must be over, with the enemy side's size at 0.
        Thread.sleep(1500);
        assertFalse(fighting());
        assertEquals(0, ((int[]) Game.get("GameData", "teamSizes"))[1]);
    }

    @Test
    public void winningGivesExpMoneyAndTheDrops() throws Exception {
        battle(1);
        // The rewards are copied before win so the expected values come from this battle. Slot 0
        // is each member's exp, slot 1 the money and slot 3 the count added to item 10.
        int[] rewards = ((int[]) Game.get("GameData", "rewards")).clone();
        int money = Game.getInt("GameData", "money");
        int exp = stats(teams[0][0])[1];
        int exp1 = stats(teams[0][1])[1];
        int herbs = ((int[]) Game.get("GameData", "itemCounts"))[10];
        win();
        assertEquals(money + rewards[1], Game.getInt("GameData", "money"));
        assertEquals(exp + rewards[0], stats(teams[0][0])[1]);
        // The second member gets the same exp as the first, even after the wins in earlier tests.
        assertEquals("the second member's reward after earlier wins", exp1 + rewards[0], stats(teams[0][1])[1]);
        assertEquals(herbs + rewards[3], ((int[]) Game.get("GameData", "itemCounts"))[10]);
        assertEquals(7, Game.getInt("GameScreen", "gameState"));
    }

    @Test
    public void zDefeatLeadsToTheLoadPrompt() throws Exception {
        battle(1);
        // Each member gets slot 9 set to 1 and slot 21 set to 0, the slot the damage rule halves,
        // so enemies finish the party quickly.
        for (int m = 0; m < 2; m++) {
            stats(teams[0][m])[9] = 1;
            stats(teams[0][m])[21] = 0;
        }
        // Whenever the grid is open, FIRE twice attacks so the battle keeps moving, polling up to
        // 200 × 100 ms for battleState 88.
        for (int i = 0; i < 200 && Game.getInt("GameScreen", "battleState") != 88; i++) {
            if (Game.getInt("GameScreen", "battleState") == 2 && (Boolean) Game.get("GameScreen", "dialogBoxOpen")) {
                Game.key(Game.FIRE);
                Game.key(Game.FIRE);
            }
            Thread.sleep(100);
        }
        assertEquals(88, Game.getInt("GameScreen", "battleState"));
        // At the defeat prompt, LSOFT leads to gameState 12 with the battle over.
        Game.key(Game.LSOFT);
        Game.waitFor("GameScreen", "gameState", 12);
        assertFalse(fighting());
    }
}
