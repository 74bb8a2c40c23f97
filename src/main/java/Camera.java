import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The map engine: the level loaded from /l&lt;chunk&gt;, the view that follows the hero, the
 * hero's walk, the map's NPCs, exits and random encounters, and the battle field.
 * <p>
 * A level is: the id of its tile sheet; width and height in 16-pixel tiles; one byte a tile (the
 * tile's animation, bit 7 set where the hero cannot walk); the hero's start tile; the exits (tile,
 * target chunk, tile where the hero arrives); the NPCs (sprite id, tile, type, script, shop kind
 * or -1, value); the encounter chance in percent per step; and the enemy groups (role ids).
 */
public class Camera {
    static final int TILE = 16;

    static int viewWidth;
    static int viewHeight;
    /** World position of the view's top-left corner. */
    static int cameraX;
    static int cameraY;
    static boolean exitReached;
    static int exitTarget;
    /** False while a script dialog, a message or a transition holds the map still. */
    static boolean active = true;
    /** Where the hero arrives in the next level, in pixels; -1 for the level's start tile. */
    static int entryX = -1;
    static int entryY = -1;

    static SpriteSheet tiles;
    static int mapWidth;
    static int mapHeight;
    static byte[] cells = new byte[0];
    static int startX;
    static int startY;
    /** Per exit: tile x, tile y, target chunk, arrival tile x, arrival tile y. */
    static int[][] exits = new int[0][];
    static GameData[] actors = new GameData[0];
    static int encounterRate;
    static byte[][] groups = new byte[0][];
    static int lastTile = -1;
    /** The hero's map place while a battle holds him. */
    static int mapX;
    static int mapY;

    public static void setViewport(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public static void refresh() {
        cameraX = 0;
        cameraY = 0;
        exitReached = false;
        active = true;
    }

    public static void loadLevel(DataInputStream in) throws IOException {
        tiles = GameScreen.sheets[Cursor.sheetIndexOf(in.readByte() & 0xFF)];
        mapWidth = in.readByte() & 0xFF;
        mapHeight = in.readByte() & 0xFF;
        cells = new byte[mapWidth * mapHeight];
        in.readFully(cells);
        startX = in.readByte() & 0xFF;
        startY = in.readByte() & 0xFF;
        exits = new int[in.readByte() & 0xFF][];
        for (int i = 0; i < exits.length; i++) {
            exits[i] = new int[] {in.readByte() & 0xFF, in.readByte() & 0xFF, in.readByte(),
                    in.readByte() & 0xFF, in.readByte() & 0xFF};
        }
        actors = new GameData[in.readByte() & 0xFF];
        for (int i = 0; i < actors.length; i++) {
            int id = in.readByte() & 0xFF;
            int x = (in.readByte() & 0xFF) * TILE + TILE / 2;
            int y = (in.readByte() & 0xFF) * TILE + TILE - 2;
            GameData npc = (GameData) Cursor.create(id, 0, x, y);
            npc.npcType = in.readByte() & 0xFF;
            npc.script = in.readByte() & 0xFF;
            npc.shopKind = in.readByte();
            npc.param = in.readByte() & 0xFF;
            actors[i] = npc;
        }
        encounterRate = in.readByte() & 0xFF;
        groups = new byte[in.readByte() & 0xFF][];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = new byte[in.readByte() & 0xFF];
            in.readFully(groups[i]);
        }
        GameData.hero = GameData.teams[0][0];
        if (entryX < 0) {
            entryX = startX * TILE + TILE / 2;
            entryY = startY * TILE + TILE - 2;
        }
        GameData.hero.setPosition(entryX, entryY, false);
        GameData.hero.play(0, 0);
        entryX = -1;
        entryY = -1;
        lastTile = tileAt(GameData.hero.pixelX, GameData.hero.pixelY);
    }

    /** The map's NPCs go back to the pool. */
    static void clearActors() {
        for (int i = 0; i < actors.length; i++) {
            actors[i].release(false);
        }
        actors = new GameData[0];
    }

    static void removeActor(GameData npc) {
        GameData[] rest = new GameData[actors.length - 1];
        for (int i = 0, k = 0; i < actors.length; i++) {
            if (actors[i] != npc) {
                rest[k++] = actors[i];
            }
        }
        actors = rest;
        npc.release(false);
    }

    /**
     * Entering the map or the battle field: no exit is pending, the view follows the hero, and a
     * battle places its units and plays its track.
     */
    public static void reset() {
        exitReached = false;
        if (GameScreen.fightMode) {
            for (int side = 0; side < 2; side++) {
                for (int i = 0; i < GameData.teamSizes[side]; i++) {
                    GameData u = GameData.teams[side][i];
                    u.homeX = cameraX + (side == 0 ? 190 : 50) - i * 8;
                    u.homeY = cameraY + 40 + i * 45;
                    u.setPosition(u.homeX, u.homeY, false);
                    u.flipped = side == 0;
                    u.ready = side == 0;
                    u.play(2, 0);
                }
            }
            GameScreen.playTrack(GameScreen.musicTrack, -1);
        } else {
            follow();
        }
    }

    /** After an exit is taken: the map stops until the next scene loads; exitTarget stays. */
    public static void stop() {
        exitReached = false;
        GameData.pressed = false;
    }

    /** Sends the map to exit target (-2: the prompt to load a save). */
    public static void takeExit(int target) {
        exitTarget = target;
        exitReached = true;
    }

    static int tileAt(int x, int y) {
        int tx = x / TILE;
        int ty = y / TILE;
        if (x < 0 || y < 0 || tx >= mapWidth || ty >= mapHeight) {
            return -1;
        }
        return ty * mapWidth + tx;
    }

    static boolean blocked(int x, int y) {
        int t = tileAt(x, y);
        return t < 0 || (cells[t] & 0x80) != 0;
    }

    static void follow() {
        GameData hero = GameData.hero;
        cameraX = Math.max(0, Math.min(hero.pixelX - viewWidth / 2, mapWidth * TILE - viewWidth));
        cameraY = Math.max(0, Math.min(hero.pixelY - viewHeight / 2, mapHeight * TILE - viewHeight));
    }

    /**
     * Draws the map or the battle field. On the map scene, while active, a task given by the talk
     * just ended shows its notice; else the arrow keys walk the hero first, then the NPC in reach,
     * the exits and the encounters are checked.
     */
    public static void paint(Graphics g) {
        GameCanvas.clipScreen(g);
        GameCanvas.fillScreen(0);
        if (GameScreen.fightMode) {
            drawTiles(g);
            for (int side = 0; side < 2; side++) {
                for (int i = 0; i < GameData.teamSizes[side]; i++) {
                    GameData u = GameData.teams[side][i];
                    u.drawAndAdvance(g, -cameraX, -cameraY);
                    if (u.deltaFrames > 0) {
                        u.deltaFrames--;
                    }
                }
            }
            return;
        }
        if (active && GameScreen.gameState == 7 && !GameScreen.dialogBoxOpen) {
            if (GameData.newTask >= 0) {
                GameScreen.showTaskUpdate(GameData.newTask);
                GameData.newTask = -1;
            } else {
                walk();
            }
        }
        follow();
        drawTiles(g);
        for (int i = 0; i < actors.length; i++) {
            actors[i].drawAndAdvance(g, -cameraX, -cameraY);
        }
        GameData.hero.drawAndAdvance(g, -cameraX, -cameraY);
    }

    static void drawTiles(Graphics g) {
        int x0 = cameraX / TILE;
        int y0 = cameraY / TILE;
        for (int ty = y0; ty < mapHeight && ty <= y0 + viewHeight / TILE; ty++) {
            for (int tx = x0; tx < mapWidth && tx <= x0 + viewWidth / TILE; tx++) {
                tiles.drawAnim(g, cells[ty * mapWidth + tx] & 0x7F, tx * TILE - cameraX, ty * TILE - cameraY, false);
            }
        }
    }

    static void walk() {
        GameData hero = GameData.hero;
        int dir = -1;
        int dx = 0;
        int dy = 0;
        if (GameCanvas.isKeyHeld(32768)) {
            dir = 1;
            dy = -4;
        } else if (GameCanvas.isKeyHeld(32769)) {
            dir = 0;
            dy = 4;
        } else if (GameCanvas.isKeyHeld(32770)) {
            dir = 2;
            dx = -4;
        } else if (GameCanvas.isKeyHeld(32771)) {
            dir = 3;
            dx = 4;
        }
        if (dir >= 0) {
            GameData.pressed = true;
            hero.play(4 + dir, 0x400);
            if (!blocked(hero.pixelX + dx, hero.pixelY + dy)) {
                hero.setPosition(hero.pixelX + dx, hero.pixelY + dy, false);
            }
        } else if (!GameData.pressed && hero.animIndex >= 4 && hero.animIndex < 8) {
            hero.play(hero.animIndex - 4, 0);
        }
        GameData.nearbyNpc = null;
        for (int i = 0; i < actors.length; i++) {
            if (Math.abs(actors[i].pixelX - hero.pixelX) + Math.abs(actors[i].pixelY - hero.pixelY) <= 24) {
                GameData.nearbyNpc = actors[i];
            }
        }
        int tile = tileAt(hero.pixelX, hero.pixelY);
        if (tile == lastTile) {
            return;
        }
        lastTile = tile;
        for (int i = 0; i < exits.length; i++) {
            if (exits[i][1] * mapWidth + exits[i][0] == tile) {
                exitTarget = exits[i][2];
                entryX = exits[i][3] * TILE + TILE / 2;
                entryY = exits[i][4] * TILE + TILE - 2;
                exitReached = true;
                return;
            }
        }
        if (GameScreen.encounterEnabled && groups.length > 0 && GameData.randomInt(100) < encounterRate) {
            startBattle(groups[GameData.randomInt(groups.length)]);
        }
    }

    /**
     * Fills side 1 with the group's roles, sets the rewards (exp and money by the enemies' levels,
     * one herb a enemy) and opens the battle through its transition. The battle starts with a
     * fresh round: every unit of both sides waits for its turn (turnState 0).
     */
    static void startBattle(byte[] group) {
        mapX = GameData.hero.pixelX;
        mapY = GameData.hero.pixelY;
        GameData.rewards[0] = 0;
        GameData.rewards[1] = 0;
        for (int i = 0; i < group.length; i++) {
            GameData enemy = (GameData) Cursor.create(GameData.roleTable[group[i]][35], 0, 0, 0);
            enemy.setRole(group[i]);
            GameData.teams[1][i] = enemy;
            GameData.rewards[0] += 20 * enemy.stats[0];
            GameData.rewards[1] += 15 * enemy.stats[0];
        }
        GameData.teamSizes[1] = group.length;
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < GameData.teamSizes[side]; i++) {
                GameData.teams[side][i].turnState = 0;
            }
        }
        GameData.rewards[2] = 10;
        GameData.rewards[3] = group.length;
        GameData.heroCount = 1;
        GameData.started = true;
        GameData.nearbyNpc = null;
        GameScreen.setupBattle(true, 0);
        GameScreen.startTransition((byte) 1);
    }

    /** Back from a battle to the map: the enemies leave, the hero stands where he was. */
    static void endBattle() {
        for (int i = 0; i < GameData.teamSizes[1]; i++) {
            GameData.teams[1][i].release(false);
            GameData.teams[1][i] = null;
        }
        GameData.teamSizes[1] = 0;
        GameScreen.setupBattle(false, 0);
        GameScreen.closeDialogBox();
        for (int i = 0; i < GameData.teamSizes[0]; i++) {
            GameData.teams[0][i].flipped = false;
        }
        GameData.hero.setPosition(mapX, mapY, false);
        GameData.hero.play(0, 0);
        GameScreen.playChunkTrack();
    }
}
