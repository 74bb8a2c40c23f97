/**
 * The story scripts. Each row is one script of five-value entries: [0] portrait sheet 0-5 in the
 * low byte with bit 0x400 set for the right side (negative: no portrait), [1] the portrait's
 * animation, [2] the text in GameScreen.names, [3] the id of the actor the entry addresses or -1,
 * [4] the direction that actor turns to.
 */
public class ScriptData {
    static short[][] SCRIPTS = {
            {0, 0, 200, 10, 0, 0x401, 1, 201, -1, 0, 0, 0, 202, 10, 3},
            {2, 2, 203, 11, 0, 0x403, 3, 204, -1, 0},
            {4, 0, 205, 12, 0, -1, 0, 206, -1, 0}};
}
