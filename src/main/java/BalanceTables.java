/**
 * The game's balance data: item records, skills, level thresholds, shop lists and treasure exp.
 * No loader reads them; they are static data. Name and description values are indices into
 * GameScreen.names, as written by tools/gendata.py.
 */
public class BalanceTables {

    /**
     * 14 shorts per item id: 0 hp, 1 mp, 2 attack, 3 defence, 4 crit, 5 speed, 6 name, 7
     * description, 8 skill id of a skill book (-2: a battle item for the whole side), 9 price, 10
     * category (0-3 equipment slots, 4 battle consumable, 5 bag tab 1 and not sellable, 6 not
     * sellable, 8 skill book, 9 consumable), 11 icon, 12 class (3 any), 13 required level, or for
     * consumables 0 flat and 1 percent.
     */
    static short[] recordData = new short[110 * 14];

    /**
     * One row per skill id: 0 name, 2 description, 4 scope (-1 one unit, -2 the whole side), 5
     * side (1 the other side), 6 base mana cost, 7 base value, 13 (0 cast in place, else walk up),
     * 15 type (5 usable from the treasure screen), 16 value per level.
     */
    static short[][] skillTable = {
            {0, 0, 0, 0, -1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {150, 0, 151, 0, -1, 1, 10, 30, 0, 0, 0, 0, 0, 0, 0, 0, 5},
            {152, 0, 153, 0, -1, 0, 8, 40, 0, 0, 0, 0, 0, 0, 0, 5, 6},
            {154, 0, 155, 0, -2, 1, 20, 25, 0, 0, 0, 0, 0, 1, 0, 0, 4},
            {156, 0, 157, 0, -1, 1, 0, 15, 0, 0, 0, 0, 0, 1, 0, 0, 2},
            {158, 0, 159, 0, -1, 1, 12, 35, 0, 0, 0, 0, 0, 0, 0, 0, 5}};

    /** Total exp at which each level ends; a member at level 35 with thresholds[35] exp is capped. */
    static int[] thresholds = new int[36];

    /** Item ids sold by each shop group. */
    static byte[][] groupIds = {{1, 2, 3, 4, 10, 11, 12, 13, 20, 21}, {5, 6, 105}};

    /** Buff code to icon frame in the icon sheet; 0 shows no icon. */
    static int[] buffIcons = new int[8];

    /** Treasure exp per level, seven levels for each of the four tiers. */
    static int[] gradeExp = new int[28];

    private static void item(int id, int hp, int mp, int atk, int def, int crit, int speed, int name,
            int skill, int price, int category, int icon, int cls, int level) {
        short[] r = {(short) hp, (short) mp, (short) atk, (short) def, (short) crit, (short) speed,
                (short) name, (short) (name + 1), (short) skill, (short) price, (short) category,
                (short) icon, (short) cls, (short) level};
        System.arraycopy(r, 0, recordData, id * 14, 14);
    }

    static {
        for (int i = 0; i < 110; i++) {
            recordData[i * 14 + 6] = -1;
        }
        item(1, 0, 0, 5, 0, 1, 0, 100, 0, 100, 0, 1, 3, 1);
        item(2, 0, 0, 0, 2, 0, 0, 102, 0, 60, 1, 2, 3, 1);
        item(3, 0, 0, 0, 3, 0, 0, 104, 0, 80, 2, 3, 3, 1);
        item(4, 0, 0, 0, 1, 0, 2, 106, 0, 50, 3, 4, 3, 1);
        item(5, 0, 0, 12, 0, 2, 0, 108, 0, 600, 0, 5, 0, 5);
        item(6, 0, 0, 0, 4, 0, 1, 110, 0, 300, 1, 6, 1, 1);
        item(10, 50, 0, 0, 0, 0, 0, 112, 0, 30, 4, 10, 3, 0);
        item(11, 0, 30, 0, 0, 0, 0, 114, 0, 40, 4, 11, 3, 0);
        item(12, 50, 50, 0, 0, 0, 0, 116, 0, 200, 9, 12, 3, 1);
        item(13, 30, 0, 0, 0, 0, 0, 118, -2, 120, 4, 13, 3, 0);
        item(20, 0, 0, 0, 0, 0, 0, 120, 1, 150, 8, 20, 0, 1);
        item(21, 0, 0, 0, 0, 0, 0, 122, 5, 150, 8, 21, 1, 2);
        item(89, 0, 0, 0, 0, 0, 0, 124, 0, 0, 5, 30, 3, 0);
        item(90, 0, 0, 0, 0, 0, 0, 126, 0, 0, 5, 31, 3, 0);
        item(91, 0, 0, 0, 0, 0, 0, 128, 0, 0, 5, 32, 3, 0);
        for (int t = 0; t < 4; t++) {
            item(95 + t, 0, 0, 3 + 3 * t, 0, 0, 0, 130 + 2 * t, 0, 0, 6, 40 + t, 0, 1);
            item(99 + t, 0, 0, 0, 3 + 3 * t, 0, 0, 138 + 2 * t, 0, 0, 6, 44 + t, 1, 1);
        }
        item(105, 0, 0, 0, 0, 0, 0, 146, 0, 500, 4, 50, 3, 0);
        item(106, 0, 0, 0, 0, 0, 0, 148, 0, 0, 5, 51, 3, 0);
        for (int level = 0; level < thresholds.length; level++) {
            thresholds[level] = 30 * level * level;
        }
        for (int i = 0; i < gradeExp.length; i++) {
            gradeExp[i] = 20 * (i + 1);
        }
    }
}
