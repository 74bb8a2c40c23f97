/*
 * Starts an unlocked new game and drives the hero with held arrow keys, reading its pixel position
 * by reflection. The tests check the start state, a wall stop and a round trip through a map exit.
 * The exit test needs the hero still on chunk 4.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J2 new game, J7 loading and changing maps, J6 walking. */
public class MapTest {
    @BeforeClass
    public static void newGame() throws Exception {
        Game.newGame();
    }

    static int[] hero() throws Exception {
        Object hero = Game.get("GameData", "hero");
        return new int[] {(Integer) Game.of(hero, "pixelX"), (Integer) Game.of(hero, "pixelY")};
    }

    @Test
    public void newGameStartsInTheHouseWithTheParty() throws Exception {
        // A new game starts on chunk 4 with 2 members in team 0 and 500 money, and the hero is
        // that team's first member.
        assertEquals(4, Game.getInt("GameScreen", "currentChunk"));
        assertEquals(2, ((int[]) Game.get("GameData", "teamSizes"))[0]);
        assertEquals(500, Game.getInt("GameData", "money"));
        assertSame(((Object[][]) Game.get("GameData", "teams"))[0][0], Game.get("GameData", "hero"));
    }

    @Test
    public void aWallStopsTheHero() throws Exception {
        int[] start = hero();
        Game.hold(Game.UP, 3000);
        int[] end = hero();
        assertEquals(start[0], end[0]);
        assertTrue(end[1] < start[1]);
        // Held up long enough to reach any wall, the hero must stop with its y in 16 to 19, the
        // first row under the top wall.
        assertTrue("stopped below the top wall", end[1] >= 16 && end[1] < 20);
    }

    @Test
    public void anExitLoadsItsMapAndPlacesTheHero() throws Exception {
        // Fails at once, not mid-walk, if an earlier test left the hero on another chunk.
        Game.waitFor("GameScreen", "currentChunk", 4);
        int y = hero()[1];
        // 7 * 16 + 14 = 126 is the foot position of tile row 7, the same point walkTo aims for.
        // Holding right from that row leads through the exit.
        while (y > 7 * 16 + 14) {
            Game.hold(Game.UP, 60);
            y = hero()[1];
        }
        Game.hold(Game.RIGHT, 3000);
        Game.waitFor("GameScreen", "gameState", 5);
        Game.waitFor("GameScreen", "gameState", 7);
        assertEquals(1, Game.getInt("GameScreen", "currentChunk"));
        // The exit places the hero at (24, 126) on chunk 1, keeping row 7's y.
        assertArrayEquals(new int[] {24, 126}, hero());
        Game.hold(Game.LEFT, 800);
        Game.waitFor("GameScreen", "gameState", 5);
        Game.waitFor("GameScreen", "gameState", 7);
        assertEquals(4, Game.getInt("GameScreen", "currentChunk"));
        // Going back places the hero at x = 13 * 16 + 8 = 216 on chunk 4, at the same y.
        assertArrayEquals(new int[] {13 * 16 + 8, 126}, hero());
    }
}
