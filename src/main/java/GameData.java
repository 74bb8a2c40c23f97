import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * An entity of the game (the hero, an NPC, a party member or a battle unit) and the game's static
 * state: the party and enemy sides, the items and money, the map's actors, battles and saves.
 */
public class GameData extends Cursor {

    // ---- sides: 0 the party, 1 the enemies ----
    static GameData[][] teams = new GameData[2][3];
    static int[] teamSizes = new int[2];
    /** Owned count per item id. */
    static int[] itemCounts = new int[110];
    static int money;
    /** Row of BalanceTables.groupIds of the open shop, and its kind (3 sell, 4 forge, else buy). */
    static int shopGroup;
    static int shopType;

    /**
     * Role templates, one stats row each: 0 level, 1 exp, 2-5 equipment, 6 turn icon, 7 name, 8
     * portrait, 9/10 hp and max, 11 base max hp, 13/14 mp and max, 15 base max mp, 17/18 attack
     * and base, 21/22 defence, 25/26 crit, 29/30 speed, 33 treasure, 34 skill chance, 35 sprite
     * id, 36 no-escape flag, 37 skill count, 38.. skills. Roles 0 and 1 are the party, 2 and up
     * enemies.
     */
    static short[][] roleTable = {
            role(1, 0, 50, 60, 80, 30, 12, 6, 5, 6, 0, 1, 0, 95, new int[] {1}),
            role(1, 1, 51, 61, 70, 40, 10, 5, 5, 7, 1, 2, 0, 99, new int[] {2}),
            role(1, 2, 52, 62, 40, 0, 9, 3, 5, 5, 0, 30, 0, 0, new int[0]),
            role(2, 3, 53, 63, 60, 20, 11, 4, 5, 4, 40, 31, 0, 0, new int[] {4})};
    /** The item ids each role's treasure becomes at tiers 1 to 3, three per role. */
    static int[] treasureIds = {96, 97, 98, 100, 101, 102};

    // ---- the map ----
    static GameData hero;
    static GameData nearbyNpc;
    static int[] touchRect = new int[4];
    static boolean cutsceneActive;
    static boolean pressed;
    static int lastSceneId = -1;
    static Vector eventQueue = new Vector();
    /** Ids of the tasks the player holds. */
    static Vector taskIds = new Vector();
    /** A task given by a talk whose notice shows once its script has ended, or -1. */
    static int newTask = -1;
    static boolean storyFlag;
    static boolean needsRefresh;
    static boolean showHint;
    static int highlightColor = 0xFF0000;
    static boolean isNight;

    // ---- battle ----
    static int[] slotKeys = {49, 52, 55, 51, 54, 57};
    /** [0] exp, [1] money, then item id and count pairs. */
    static int[] rewards = new int[8];
    static int heroCount;
    static boolean started;
    static boolean hasSave;
    static boolean noLevelCap;
    static boolean forcedFlag;

    // ---- saves: record 2 of a slot store, and the per-role state table ----
    static byte[] recordBuffer = new byte[512];
    static short[][] states = new short[2][48];

    // ---- an entity ----
    short[] stats = new short[48];
    /** Treasure skills: [0] count, then skill ids. */
    short[] treasureSkills = new short[8];
    /** Treasure: [0] tier 0-3, [1] level 1-7, [2] exp, [3] crit %, [4] speed. */
    int[] upgrade = new int[5];
    int classId;
    int slotIndex;
    /** Role id. */
    int roleId;
    int npcType;
    int script;
    /** The level entry's value: a task id, a chest's item, or a shop's group. */
    int param;
    /** The shop a talk-type NPC opens (GameData.shopType), or -1. */
    int shopKind = -1;
    boolean autoMode;
    // battle
    GameData target;
    /** Frames left to show the last hp and mp change over this unit. */
    int deltaFrames;
    int homeX;
    int homeY;
    int mode;
    boolean done;
    boolean walking;
    boolean fighting;
    boolean ready;
    boolean dead;
    boolean canUseSkill;
    /** The role's skills for battle: [0] count, then skill ids. */
    short[] skillList = new short[11];
    int level;
    int status;
    int[] skillSlots = new int[3];
    int[] restSkills = new int[3];
    Cursor effect;
    int hpDelta;
    int mpDelta;
    int turnState;
    int agility;
    int agilityBonus;
    int action;
    boolean applied;

    private static short[] role(int level, int cls, int name, int portrait, int hp, int mp, int atk,
            int def, int crit, int speed, int chance, int sprite, int noEscape, int treasure,
            int[] skills) {
        short[] s = new short[48];
        s[0] = (short) level;
        s[6] = (short) (20 + cls);
        s[7] = (short) name;
        s[8] = (short) portrait;
        s[9] = s[10] = s[11] = (short) hp;
        s[13] = s[14] = s[15] = (short) mp;
        s[17] = s[18] = (short) atk;
        s[21] = s[22] = (short) def;
        s[25] = s[26] = (short) crit;
        s[29] = s[30] = (short) speed;
        s[33] = (short) treasure;
        s[34] = (short) chance;
        s[35] = (short) sprite;
        s[36] = (short) noEscape;
        s[37] = (short) skills.length;
        for (int i = 0; i < skills.length; i++) {
            s[38 + i] = (short) skills[i];
        }
        return s;
    }

    /** Makes this pooled entity the given role, with its stats, class and treasure. */
    void setRole(int id) {
        roleId = id;
        System.arraycopy(roleTable[id], 0, stats, 0, stats.length);
        classId = id < 2 ? id : 3;
        slotIndex = id & 3;
        level = stats[0];
        upgrade[0] = 0;
        upgrade[1] = 1;
        upgrade[2] = 0;
        treasureSkills[0] = (short) (id < 2 ? 1 : 0);
        treasureSkills[1] = 3;
        skillList[0] = stats[37];
        System.arraycopy(stats, 38, skillList, 1, 10);
        canUseSkill = true;
        recalculate(true, true);
    }

    // ---- stats ----

    public int getStat(int i) {
        return stats[i];
    }

    public void setStat(int i, int value) {
        stats[i] = (short) value;
    }

    /** Adds delta to stat i; hp and mp stay within 0 and their maximum. Returns the new value. */
    public int addStat(int i, int delta) {
        int v = stats[i] + delta;
        if (i == 9 || i == 13) {
            v = Math.max(0, Math.min(v, stats[i + 1]));
        }
        stats[i] = (short) v;
        dead = stats[9] <= 0;
        return v;
    }

    /**
     * Recomputes the stats that depend on equipment and the treasure after either changed: each of
     * hp, mp, attack, defence, crit and speed is its base plus what the four equipped items and the
     * treasure give. The whole sum is rebuilt, so it is right whichever part changed.
     */
    public void recalculate(boolean equipment, boolean treasure) {
        int[] groups = {10, 14, 17, 21, 25, 29};
        for (int k = 0; k < 6; k++) {
            int v = stats[groups[k] + 1];
            for (int slot = 2; slot <= 5; slot++) {
                if (stats[slot] > 0) {
                    v += BalanceTables.recordData[stats[slot] * 14 + k];
                }
            }
            if (stats[33] > 0) {
                v += BalanceTables.recordData[stats[33] * 14 + k];
            }
            stats[groups[k]] = (short) v;
        }
        if (stats[9] > stats[10]) {
            stats[9] = stats[10];
        }
        if (stats[13] > stats[14]) {
            stats[13] = stats[14];
        }
        upgrade[3] = stats[25];
        upgrade[4] = stats[29];
    }

    /** Appends a learnt skill. */
    public void learnSkill(int skillId) {
        stats[38 + stats[37]] = (short) skillId;
        stats[37]++;
    }

    /**
     * Adds exp; each threshold passed raises the level (base hp +20, mp +10, attack +3, defence +2)
     * and refills hp and mp. Returns the new level after a level-up, else 0. Exp stops at the top
     * threshold. The treasure gains the same exp: each gradeExp step it passes raises its level,
     * up to 7, where its exp stops at a full bar and it waits for the forge.
     */
    public int gainExp(int exp) {
        int step = upgrade[0] * 7 - 1;
        upgrade[2] += exp;
        while (upgrade[1] < 7 && upgrade[2] >= BalanceTables.gradeExp[step + upgrade[1]]) {
            upgrade[2] -= BalanceTables.gradeExp[step + upgrade[1]];
            upgrade[1]++;
        }
        upgrade[2] = Math.min(upgrade[2], BalanceTables.gradeExp[step + upgrade[1]]);
        int before = stats[0];
        int total = Math.min(stats[1] + exp, BalanceTables.thresholds[35]);
        stats[1] = (short) total;
        while (stats[0] < 35 && total >= BalanceTables.thresholds[stats[0]]) {
            stats[0]++;
            stats[11] += 20;
            stats[15] += 10;
            stats[18] += 3;
            stats[22] += 2;
        }
        if (stats[0] == before) {
            return 0;
        }
        level = stats[0];
        recalculate(true, true);
        stats[9] = stats[10];
        stats[13] = stats[14];
        return stats[0];
    }

    /** The id of a skill book of this member's class that can be used from level on, or -1. */
    public int findSkillBook(int level) {
        for (int id = 1; id < itemCounts.length; id++) {
            int r = id * 14;
            if (BalanceTables.recordData[r + 10] == 8 && BalanceTables.recordData[r + 12] == classId
                    && BalanceTables.recordData[r + 13] == level) {
                return id;
            }
        }
        return -1;
    }

    // ---- the treasure ----

    /** A forge succeeds on a roll of 70 in 100. */
    public boolean canUpgrade() {
        return randomInt(100) < 70;
    }

    /** Moves the treasure to the next tier at level 1. */
    public void raiseTreasureTier() {
        upgrade[0]++;
        upgrade[1] = 1;
        upgrade[2] = 0;
    }

    public void setEquipped(int id) {
        stats[33] = (short) id;
        recalculate(true, true);
    }

    // ---- items and money ----

    public static void addItem(int id, int delta) {
        itemCounts[id] = Math.max(0, itemCounts[id] + delta);
    }

    // ---- the party ----

    public static GameData getMember(int side, int i) {
        return teams[side][i];
    }

    /** The next living slot of side after from in direction dir, wrapping when wrap is set. */
    public static int nextMember(int side, int from, int dir, boolean wrap) {
        int n = teamSizes[side];
        int i = from;
        for (int k = 0; k < n; k++) {
            i += dir;
            if (i < 0 || i >= n) {
                if (!wrap) {
                    return from;
                }
                i = (i + n) % n;
            }
            if (teams[side][i] != null && teams[side][i].stats[9] > 0) {
                return i;
            }
        }
        return from;
    }

    /** The first living slot of side. */
    public static int pickTarget(int side, boolean wrap) {
        return nextMember(side, -1, 1, wrap);
    }

    /** A random living unit of side. */
    public static GameData pickUnit(int side, boolean wrap) {
        int slot = pickTarget(side, wrap);
        for (int k = randomInt(teamSizes[side]); k > 0; k--) {
            slot = nextMember(side, slot, 1, true);
        }
        return teams[side][slot];
    }

    /** A random value from 0 up to but not including n. */
    public static int randomInt(int n) {
        return Bits.randomRange(0, n - 1);
    }

    /** A random value from lo up to but not including hi. */
    public static int rollRange(int lo, int hi) {
        return Bits.randomRange(lo, hi - 1);
    }

    /** Splits text into lines at '+'. */
    public static String[] splitLines(String text) {
        Vector v = new Vector();
        int start = 0;
        for (int i = text.indexOf('+'); i >= 0; i = text.indexOf('+', start)) {
            v.addElement(text.substring(start, i));
            start = i + 1;
        }
        v.addElement(text.substring(start));
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }

    /** A new game: the two heroes with their starting items and money, no tasks. */
    public static void resetProgress() {
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 3; i++) {
                if (teams[side][i] != null) {
                    teams[side][i].release(false);
                    teams[side][i] = null;
                }
            }
            teamSizes[side] = 0;
        }
        for (int i = 0; i < 2; i++) {
            GameData member = (GameData) create(roleTable[i][35], 0, 0, 0);
            member.setRole(i);
            teams[0][i] = member;
        }
        teamSizes[0] = 2;
        money = 500;
        itemCounts[10] = 3;
        itemCounts[11] = 2;
        itemCounts[1] = 1;
        itemCounts[2] = 1;
        itemCounts[3] = 1;
        itemCounts[4] = 1;
        itemCounts[5] = 1;
        itemCounts[20] = 1;
        itemCounts[89] = 2;
        itemCounts[106] = 1;
        taskIds.removeAllElements();
    }

    /** Step 0 of a map load: the map's actors go back to the pool. */
    public static void resetAll() {
        Camera.clearActors();
        nearbyNpc = null;
    }

    // ---- the map's actors ----

    /** Whether the touch point lies on this actor; rect is filled with its box. */
    public boolean isTouched(int[] rect) {
        if (GameCanvas.pointerIdle) {
            return false;
        }
        int x = pixelX - Camera.cameraX;
        int y = pixelY - Camera.cameraY;
        Display2.setRect(rect, x - 12, y - 24, x + 12, y + 4);
        return GameCanvas.pointerInArea(rect);
    }

    public int scriptId() {
        return script;
    }

    /** Turns to face other. */
    public void faceTarget(GameData other) {
        int dx = other.pixelX - pixelX;
        int dy = other.pixelY - pixelY;
        int dir = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 1 : 0);
        play(dir, 0);
    }

    /** A script step addressed to this actor: it faces direction param (0 down, 1 up, 2 left, 3 right). */
    public void playAction(int kind, int param, boolean flip) {
        flipped = flip;
        play(param & 3, 0);
    }

    /**
     * A talk-type NPC either opens its shop, or runs its script and gives the task of its param
     * the first time; the task's notice waits for the script to end (Camera.paint shows it).
     */
    public static void talkTo(GameData npc) {
        hero.faceTarget(npc);
        if (npc.shopKind >= 0) {
            shopType = npc.shopKind;
            shopGroup = npc.param;
            GameScreen.setScene(16);
            return;
        }
        GameScreen.startScript(npc.script);
        Integer task = new Integer(npc.param);
        if (!taskIds.contains(task)) {
            taskIds.addElement(task);
            newTask = npc.param;
        }
    }

    /** A chest gives its item (its param) and then disappears from the map. */
    public static void openChest(GameData npc) {
        addItem(npc.param, 1);
        GameScreen.showSystemMessage("获得:" + GameScreen.getTextAt(npc.param * 14));
        Camera.removeActor(npc);
        nearbyNpc = null;
    }

    // ---- battle ----

    public void refreshStats() {
        agility = stats[29];
        agilityBonus = randomInt(4);
    }

    /** Whether the role's flag at stat 36 + flag (0: no escape) has value. */
    public boolean hasFlag(int flag, int value) {
        return stats[36 + flag] == value;
    }

    public static boolean isBlocked(int side) {
        return false;
    }

    /** Moves every unit of side speed pixels along x (the party fleeing). */
    public static void shiftSide(int side, int speed, int unused) {
        for (int i = 0; i < teamSizes[side]; i++) {
            teams[side][i].pixelX += speed;
        }
    }

    /** Whether every unit of side is down. */
    public static boolean isSideDown(int side) {
        for (int i = 0; i < teamSizes[side]; i++) {
            if (teams[side][i].stats[9] > 0) {
                return false;
            }
        }
        return true;
    }

    public static void resetSide(int side) {
        for (int i = 0; i < teamSizes[side]; i++) {
            teams[side][i].target = null;
        }
    }

    public static void clearSkillSlots(int side, int count) {
        for (int i = 0; i < teamSizes[side]; i++) {
            for (int k = 0; k < 3 && k < count; k++) {
                teams[side][i].skillSlots[k] = 0;
                teams[side][i].restSkills[k] = 0;
            }
        }
    }

    public static void refresh() {
        for (int i = 0; i < teamSizes[0]; i++) {
            teams[0][i].hpDelta = 0;
            teams[0][i].mpDelta = 0;
            teams[0][i].deltaFrames = 0;
        }
    }

    /** Ends the battle and returns to the map. */
    public static void endBattle(boolean toMap) {
        Camera.endBattle();
    }

    public void setAction(int a) {
        action = a;
        applied = false;
        play(a == 5 ? 11 : a == 4 ? 10 : a == 1 ? 8 : a == 3 ? 9 : 12, 0);
    }

    public void reset() {
        applied = false;
        finished = false;
    }

    /**
     * Whether the action has played out. Once it has, an attack's hit or a skill lands, and that
     * action counts as done when the target's numbers have shown for their 15 frames.
     */
    public boolean reachedTarget() {
        if (!finished) {
            return false;
        }
        if (!applied) {
            applied = true;
            if (action == 3) {
                int damage = Math.max(1, stats[17] - target.stats[21] / 2 + randomInt(stats[17] / 5 + 1));
                if (randomInt(100) < stats[25]) {
                    damage *= 2;
                }
                target.hit(-damage);
            } else if (action == 8 || action == 9) {
                short[] skill = BalanceTables.skillTable[GameScreen.cursorStep];
                int value = skill[7] + skill[16] * stats[0];
                int side = target == null ? 1 : target.sideOf();
                boolean heal = side == sideOf();
                for (int i = 0; i < teamSizes[side]; i++) {
                    GameData u = teams[side][i];
                    if (u.stats[9] > 0 && (skill[4] == -2 || u == target)) {
                        u.hit(heal ? value : -value);
                    }
                }
            }
        }
        return (action != 3 && action != 8 && action != 9) || target == null || target.deltaFrames == 0;
    }

    /** This unit takes delta hp (negative for damage), shows it, and reacts or goes down. */
    void hit(int delta) {
        hpDelta = delta;
        deltaFrames = 15;
        if (addStat(9, delta) <= 0) {
            setAction(5);
        } else if (delta < 0) {
            setAction(4);
        }
    }

    int sideOf() {
        for (int i = 0; i < 3; i++) {
            if (teams[1][i] == this) {
                return 1;
            }
        }
        return 0;
    }

    public void clearTarget() {
        target = null;
    }

    // ---- saves ----

    /**
     * Writes record rec of store: [0] party size, [1] stage, [2] map, [3-6] the hero's place, then
     * 61 bytes a member ([0] role, [1] treasure tier, [2] treasure level, [3-4] treasure exp, [5]
     * class, [9] level), then money, the item counts and the task ids. The members' stats are
     * copied into states, which savePersonState writes next.
     */
    public static void saveSlot(String store, int rec) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(teamSizes[0]);
            out.writeByte(GameScreen.stageIndex);
            out.writeByte(GameScreen.currentChunk);
            out.writeShort(hero.pixelX);
            out.writeShort(hero.pixelY);
            for (int i = 0; i < teamSizes[0]; i++) {
                GameData m = teams[0][i];
                byte[] block = new byte[61];
                block[0] = (byte) m.roleId;
                block[1] = (byte) m.upgrade[0];
                block[2] = (byte) m.upgrade[1];
                block[3] = (byte) (m.upgrade[2] >> 8);
                block[4] = (byte) m.upgrade[2];
                block[5] = (byte) m.classId;
                block[9] = (byte) m.stats[0];
                out.write(block);
                System.arraycopy(m.stats, 0, states[i], 0, m.stats.length);
            }
            out.writeInt(money);
            for (int id = 0; id < itemCounts.length; id++) {
                out.writeByte(itemCounts[id]);
            }
            out.writeByte(taskIds.size());
            for (int i = 0; i < taskIds.size(); i++) {
                out.writeByte(Integer.parseInt(taskIds.elementAt(i).toString()));
            }
            byte[] data = bytes.toByteArray();
            GameCanvas.accessRecord(store, true, rec, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Saves the settings of store in record 3: music on or off, and the encounter switch. */
    public static void saveSettings(String store) {
        byte[] data = {(byte) (GameScreen.isMusicPlaying ? 1 : 0), (byte) (GameScreen.encounterEnabled ? 1 : 0)};
        GameCanvas.accessRecord(store, true, 3, data, 0, data.length);
    }

    /** Reads record rec of store into recordBuffer; false when it is empty or missing. */
    public static boolean loadRecord(String store, int rec, int unused, byte[] into) {
        return GameCanvas.accessRecord(store, false, rec, recordBuffer, 0, 0) > 0;
    }

    /**
     * Restores what saveSlot wrote. loadPersonState has already read the members' stats into
     * states. An empty slot changes nothing.
     */
    public static void loadSlot(String store) {
        if (!loadRecord(store, 2, 1, null)) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordBuffer));
            int size = in.readByte();
            in.readByte();
            in.readByte();
            Camera.entryX = in.readShort();
            Camera.entryY = in.readShort();
            resetProgress();
            for (int i = 0; i < size; i++) {
                byte[] block = new byte[61];
                in.readFully(block);
                GameData m = teams[0][i];
                m.setRole(block[0]);
                m.upgrade[0] = block[1];
                m.upgrade[1] = block[2];
                m.upgrade[2] = ((block[3] & 0xFF) << 8) | (block[4] & 0xFF);
                m.classId = block[5];
                System.arraycopy(states[i], 0, m.stats, 0, m.stats.length);
                m.level = m.stats[0];
            }
            teamSizes[0] = size;
            money = in.readInt();
            for (int id = 0; id < itemCounts.length; id++) {
                itemCounts[id] = in.readByte() & 0xFF;
            }
            taskIds.removeAllElements();
            for (int n = in.readByte(); n > 0; n--) {
                taskIds.addElement(new Integer(in.readByte()));
            }
            byte[] settings = new byte[2];
            if (GameCanvas.accessRecord(store, false, 3, settings, 0, 0) > 0) {
                GameScreen.encounterEnabled = settings[1] != 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
