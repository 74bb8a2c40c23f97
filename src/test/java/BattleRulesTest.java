/*
 * Checks battle arithmetic by calling game methods on units directly through the Game helper,
 * without pressing keys. One started game serves all tests. Each test places fresh units in the
 * shared team table, sets stat slots to known values, calls one method and compares the result
 * with values worked out from the balance tables.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules battles rest on: damage and spells from the tables, turn order, levels. */
public class BattleRulesTest {
    static Object[][] teams;
    static int[] sizes;

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
        teams = (Object[][]) Game.get("GameData", "teams");
        sizes = (int[]) Game.get("GameData", "teamSizes");
    }

    /**
     * sizes only grows here, so a slot filled by an earlier test stays counted unless a test sets
     * sizes itself.
     */
    static Object unit(int side, int slot, int role) throws Exception {
        Object u = Game.call("Cursor", "create", 30, 0, 0, 0);
        Game.callOn(u, "setRole", role);
        teams[side][slot] = u;
        sizes[side] = Math.max(sizes[side], slot + 1);
        return u;
    }

    static short[] stats(Object u) throws Exception {
        return (short[]) Game.of(u, "stats");
    }

    /** Lands an action; it counts as done only once the target's number has shown. */
    static void land(Object attacker, Object target, int action) throws Exception {
        Game.put(attacker, "target", target);
        Game.callOn(attacker, "setAction", action);
        Game.put(attacker, "finished", true);
        assertEquals(false, Game.callOn(attacker, "reachedTarget"));
        Game.put(target, "deltaFrames", 0);
        assertEquals(true, Game.callOn(attacker, "reachedTarget"));
    }

    @Test
    public void anAttackDealsAttackLessHalfDefenceAndLandsOnce() throws Exception {
        Object hero = unit(0, 0, 0);
        Object wolf = unit(1, 0, 2);
        // Attack 20 against defence 10 gives 20 - 10/2 = 15, and the check allows up to 4 above
        // that. The wolf's slot 9 is taken as 40 before the hit.
        stats(hero)[17] = 20;
        stats(hero)[25] = 0;
        stats(wolf)[21] = 10;
        land(hero, wolf, 3);
        int damage = 40 - stats(wolf)[9];
        assertTrue("damage " + damage, damage >= 15 && damage <= 19);
        assertEquals(-damage, Game.of(wolf, "hpDelta"));
        // A second reachedTarget must not apply the hit again, so slot 9 shows one loss only.
        Game.callOn(hero, "reachedTarget");
        assertEquals(40 - damage, stats(wolf)[9]);
    }

    @Test
    public void aSpellTakesItsValueFromTheSkillTableAndHealsItsOwnSide() throws Exception {
        Object hero = unit(0, 0, 0);
        Object fairy = unit(0, 1, 1);
        Object snake = unit(1, 0, 3);
        short[] skill = ((short[][]) Game.get("BalanceTables", "skillTable"))[1];
        // cursorStep picks the skill row read below: row 1 against the snake, row 2 for the
        // fairy's heal.
        Game.set("GameScreen", "cursorStep", 1);
        land(hero, snake, 9);
        assertEquals(60 - (skill[7] + skill[16] * stats(hero)[0]), stats(snake)[9]);
        stats(hero)[9] = 10;
        Game.set("GameScreen", "cursorStep", 2);
        land(fairy, hero, 9);
        short[] heal = ((short[][]) Game.get("BalanceTables", "skillTable"))[2];
        // From 10, the heal adds heal[7] + heal[16] at level 1, capped at 80.
        assertEquals(Math.min(80, 10 + heal[7] + heal[16]), stats(hero)[9]);
    }

    @Test
    public void theFastestLivingUnitActsFirstAndTheDeadAreSkipped() throws Exception {
        Object slow = unit(0, 0, 0);
        Object fast = unit(1, 0, 2);
        Object dead = unit(1, 1, 3);
        // Set explicitly so that units left in other slots by earlier tests are not counted.
        sizes[0] = 1;
        sizes[1] = 2;
        stats(slow)[29] = 5;
        stats(fast)[29] = 20;
        // The dead unit has the highest slot 29 but slot 9 at 0, so it is passed over.
        stats(dead)[29] = 50;
        stats(dead)[9] = 0;
        for (Object u : new Object[] {slow, fast, dead}) {
            Game.put(u, "turnState", 0);
        }
        assertSame(fast, Game.call("GameScreen", "pickNextUnit"));
        assertSame(slow, Game.call("GameScreen", "pickNextUnit"));
    }

    @Test
    public void aLevelIsGainedExactlyAtItsThreshold() throws Exception {
        Object hero = unit(0, 0, 0);
        int[] thresholds = (int[]) Game.get("BalanceTables", "thresholds");
        // One point below thresholds[1] returns 0 and leaves level 1. The last point returns the
        // new level 2, adds 20 to slot 10 and fills slot 9 to it.
        assertEquals(0, Game.callOn(hero, "gainExp", thresholds[1] - 1));
        assertEquals(1, stats(hero)[0]);
        short maxHp = stats(hero)[10];
        assertEquals(2, Game.callOn(hero, "gainExp", 1));
        assertEquals(maxHp + 20, stats(hero)[10]);
        assertEquals(stats(hero)[10], stats(hero)[9]);
    }

    @Test
    public void theBattleExpRaisesTheTreasureByItsStepsAndStopsAtLevelSeven() throws Exception {
        Object hero = unit(0, 0, 0);
        int[] upgrade = (int[]) Game.of(hero, "upgrade");
        int[] steps = (int[]) Game.get("BalanceTables", "gradeExp");
        int[] rewards = (int[]) Game.get("GameData", "rewards");
        // Five points past the first step give level 2 with 5 left in upgrade[2]. Then 10000
        // passes every step and stops at 7 with upgrade[2] equal to steps[6].
        rewards[0] = steps[0] + 5;
        Game.call("GameScreen", "showReward", 0, 0);
        assertEquals(2, upgrade[1]);
        assertEquals(5, upgrade[2]);
        rewards[0] = 10000;
        Game.call("GameScreen", "showReward", 0, 0);
        assertEquals(7, upgrade[1]);
        assertEquals(steps[6], upgrade[2]);
    }
}
