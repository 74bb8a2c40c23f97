/*
 * Starts an unlocked new game and walks to fixed tiles to test the NPC in reach, script dialogs, a
 * locked chest and a task-giving NPC. It reads nearbyNpc, the dialog rows and the script state by
 * reflection. Item counts are set directly in the game's array.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** J8 talking and scripts, J9 the chest, and the task a talk-type NPC gives. */
public class NpcTest {
    @BeforeClass
    public static void newGame() throws Exception {
        Game.newGame();
    }

    static int npcNear() throws Exception {
        Object npc = Game.get("GameData", "nearbyNpc");
        // Returns -1 when no NPC is in reach, so a test can assert that nothing is nearby.
        return npc == null ? -1 : (Integer) Game.of(npc, "id");
    }

    static String dialogText() throws Exception {
        char[] row = ((char[][]) Game.of(Game.get("GameScreen", "dialog"), "rows"))[0];
        // The first dialog row keeps its character count at index 2 and its text from index 6.
        return new String(row, 6, row[2]);
    }

    @Test
    public void theNpcInReachIsTheNearbyOne() throws Exception {
        Game.walkTo(7, 7);
        assertEquals(-1, npcNear());
        Game.walkTo(4, 5);
        assertEquals(10, npcNear());
    }

    @Test
    public void aScriptShowsItsEntriesInOrderAndCloses() throws Exception {
        Game.walkTo(4, 5);
        String[] names = (String[]) Game.get("GameScreen", "names");
        short[] script = ((short[][]) Game.get("ScriptData", "SCRIPTS"))[0];
        Game.key(Game.FIRE);
        // A script entry is 5 shorts long, and its third short indexes names for the speaker
        // shown. Each FIRE must move scriptPos by one entry.
        for (int pos = 0; pos < script.length; pos += 5) {
            assertEquals(true, Game.get("GameScreen", "scriptActive"));
            assertEquals(pos, Game.getInt("GameScreen", "scriptPos"));
            assertEquals(names[script[pos + 2]], dialogText());
            Game.key(Game.FIRE);
        }
        assertEquals(false, Game.get("GameScreen", "scriptActive"));
        // Once the last entry is dismissed, the script is inactive and the camera is active again.
        assertEquals(true, Game.get("Camera", "active"));
    }

    @Test
    public void aChestWithoutTheKeyAsksAndOpensWithIt() throws Exception {
        int[] items = (int[]) Game.get("GameData", "itemCounts");
        // The key, item 106, is removed so the first FIRE takes the no-key path.
        items[106] = 0;
        Game.walkTo(3, 10);
        assertEquals(13, npcNear());
        Game.key(Game.FIRE);
        // Without the key, the chest opens the asking state and takes or gives nothing.
        Game.waitFor("GameScreen", "gameState", 30);
        assertEquals(0, items[106]);
        assertEquals(0, items[105]);
        Game.key(Game.RSOFT);
        Game.waitFor("GameScreen", "gameState", 7);
        // With the key given, FIRE consumes it and yields one item 105.
        items[106] = 1;
        Game.key(Game.FIRE);
        assertEquals(0, items[106]);
        assertEquals(1, items[105]);
        Game.key(Game.FIRE);
        // After the second FIRE, no NPC is in reach at this tile any more.
        assertEquals(-1, npcNear());
    }

    @Test
    public void aTalkTypeNpcGivesItsTaskWhichTheTaskListShows() throws Exception {
        Game.walkTo(11, 10);
        Game.key(Game.FIRE);
        // The task is added as soon as the talk starts, before the script ends.
        assertTrue(((Vector<?>) Game.get("GameData", "taskIds")).contains(0));
        while ((Boolean) Game.get("GameScreen", "scriptActive")) {
            // The task notice must wait until the script closes, never showing over it.
            assertEquals("no notice over the script", false, Game.get("GameScreen", "dialogBoxOpen"));
            Game.key(Game.FIRE);
        }
        assertEquals(true, Game.get("GameScreen", "dialogBoxOpen"));
        assertEquals("任务更新", Game.get("GameScreen", "dialogTitle"));
        Game.key(Game.FIRE);
        Game.key(Game.LSOFT);
        Game.waitFor("GameScreen", "gameState", 8);
        // Pressing UP from the first role menu row reaches the fifth row, entry 4, which the wait
        // for MenuScreen state 4 confirms.
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.waitFor("MenuScreen", "state", 4);
        Thread.sleep(300);
        Game.key(Game.RSOFT);
        Game.waitFor("MenuScreen", "state", -1);
        Game.key(Game.RSOFT);
        Game.waitFor("GameScreen", "gameState", 7);
    }
}
