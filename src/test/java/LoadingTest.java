import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The loading chain that scene 5 runs one step a frame. */
public class LoadingTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
        Game.call("GameData", "resetProgress");
    }

    static int step(int chunk, int step) throws Exception {
        return (Integer) Game.call("GameScreen", "dispatchCommand", chunk, step);
    }

    @Test
    public void stepsRunResetThenImagesThenTheLevel() throws Exception {
        int level = 10 + Game.getInt("GameScreen", "actionCount");
        assertEquals(9, step(5, 0));
        assertEquals(10, step(5, 10));
        assertEquals(level, step(5, level));
        assertEquals(5, Game.getInt("GameScreen", "currentChunk"));
        assertEquals(12, Game.getInt("Camera", "mapWidth"));
        assertEquals(level + 1, step(5, level + 1));
    }

    @Test
    public void aLevelThatFailsToLoadIsPassedOver() throws Exception {
        int level = 10 + Game.getInt("GameScreen", "actionCount");
        assertEquals(level, step(7, level));
        assertNotEquals(7, Game.getInt("GameScreen", "currentChunk"));
    }
}
