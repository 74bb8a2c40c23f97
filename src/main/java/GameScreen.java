/*
 * Runs the game's screens from one class whose state is almost all static. initGame reads the
 * /cfg, /p.jsc, /a and /s.jsc resources into sheets, names, fonts and sound data. After that,
 * renderScene is called once per frame and switches on gameState to draw a scene and read its
 * keys. Scene changes go through changeScene, which prepares per-scene images, hit zones and the
 * cursor limit before it stores the new gameState. Map chunks load one step per frame through
 * dispatchCommand, and battles advance one battleState step per drawBattle call. Save slots live
 * in record stores named by baxianNames.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field is static, so all instances share one set of scene, battle, dialog and audio
 * state. Instance fields hold only the panel and grid sizes, the save list labels, the loading
 * tips and the scratch values of the turn-order strip. renderScene, drawDetailPanel and drawBattle
 * read these instance fields, and the static helpers can be called from any scene.
 */
public class GameScreen {
    public static boolean introShown = false;
    public static boolean musicEnabled = true;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled;
    public static boolean menuOpen = false;
    public static boolean gamePaused = false;
    static int cursorPos;
    /**
     * Five hit-zone arrays. initGame passes all of them to GameCanvas.adjustZones before any scene
     * picks one. changeScene then assigns set 0 to the prompt scenes 12, 13, 15, 18 and 19, set 1
     * to the title, set 2 to the list scenes 9, 10, 14 and 21, and set 3 to the map. startScript
     * assigns set 4 and saves the previous set so closeScript can restore it.
     */
    public static short[][] hitZoneSets = {{514, 0, -30, 30, 0, 16389, 4626, -30, -30, 0, 0, 16390},
            {12850, -80, -50, -35, 0, 16386, 12850, 35, -50, 80, 0, 16387, 12850, -35, -50, 35, 0, 16388},
            {0, 0, 0, 50, 30, 16386, 4112, -50, 0, 0, 30, 16387, 514, 0, -30, 50, 0, 16389, 4626, -50, -30, 0, 0, 16390},
            {514, 0, -50, 50, 0, 16389, 4626, -50, -50, 0, 0, 16390},
            {4626, -50, -30, 0, 0, 16390, 530, 0, -60, 0, 0, 16388}};
    /**
     * imageCount is read from /cfg. It sizes images and sets how many dispatchCommand steps (10 to
     * 9 + imageCount) a chunk load spends on images.
     */
    static int imageCount;
    /**
     * Indexed by image slot. loadSheetImage fills a slot on first use and unloadSheetImage empties
     * it, so a null entry only means the slot is not loaded yet.
     */
    static Image[] images;
    /**
     * Holds imageCount rows of chunkCount bits, one bit per pair of image slot and chunk. A set
     * bit means that chunk needs the slot's image while it loads.
     */
    static int[] imageChunkBits;
    static int sheetCount;
    static SpriteSheet[] sheets;
    static String[] names;
    /**
     * Scratch buffer for loadStrings. Each string in /p.jsc must be at most 512 characters long,
     * or the copy loop runs past the array.
     */
    static char[] charBuffer = new char[512];
    static int chunkCount;
    /**
     * Stays -1 until the first chunk layout has loaded. From then on it indexes mapNames,
     * chunkTracks and townLevels lookups, so it must stay within those tables whenever the map is
     * shown.
     */
    static int currentChunk = -1;
    /**
     * Unit price times buyQuantity. The buy dialog recomputes it on every frame it is drawn, and
     * scene 16 compares it with GameData.money when a purchase is confirmed.
     */
    static int totalPrice;
    static Cursor mainCursor;
    static Cursor menuCursor;
    static Cursor battleCursor;
    static Cursor shopCursor;
    static byte cursorCount = 5;
    static Cursor[] cursors = new Cursor[cursorCount];
    static SpriteSheet uiSheet;
    static SpriteSheet iconSheet;
    static SpriteSheet faceSheet;
    static SpriteSheet effectSheet;
    static SpriteSheet numberSheet;
    static SpriteSheet arrowSheet;
    static SpriteSheet menuSheet;
    static SpriteSheet boxSheet;
    static SpriteSheet battleSheet;
    static Image logoImage;
    static Image menuImage;
    static Image panelImage;
    static Image frameImage;
    static Image iconImage;
    static Image arrowImage;
    /**
     * Left edge of the turn-order strip. drawTurnOrder recomputes it every frame so that the icons
     * stay centred whatever the number of combatants.
     */
    int turnOrderX;
    int turnSlot;
    static int selectedIndex;
    static int pendingTextWidth;
    static int pageIndex;
    static int pageCount;
    /**
     * Becomes true once the title's slide-in has finished. The title accepts confirm only while it
     * is set. Choosing an entry clears it, and the frameTick check sets it again on the next
     * frame.
     */
    boolean isActive = false;
    static byte[] keyBuffer = new byte[4];
    /**
     * Six-int rectangles shared by several painters. Entries 0 to 3 hold position and size,
     * written either by computeBounds or by hand, so each reader must fill them first in the same
     * frame.
     */
    static int[] borderRect = new int[6];
    static int[] listRect = new int[6];
    static int[] statBase = new int[6];
    static int[] itemSizes = new int[6];
    /**
     * Text layouts read from /cfg by loadTextLayouts. initGame binds each one to its sheet
     * afterwards, so no layout can draw text before initGame has run.
     */
    static TextLayout[] fonts;
    static ScrollText dialog;
    /**
     * The list panel shared by the text scenes, the shop descriptions and dialog line heights.
     * changeScene creates it on the first scene change, so openDialog and buildMenu need at least
     * one scene change first.
     */
    static Font2 listPanel;
    /**
     * Set by changeScene for the prompt scenes. drawDialog lays its message out once on the next
     * draw and then clears the flag, so the text is not rebuilt every frame.
     */
    static boolean dialogPending;
    static int[] equipLevels = new int[6];
    /**
     * Description of the selected list entry, built by describeItem. pendingTextWidth is its width
     * in smallFont pixels.
     */
    static String pendingText;
    static int textOffset;
    static int textLength;
    static String messageText;
    static String[] menuLabels = new String[5];
    static String[] optionLabels = new String[8];
    static boolean confirmed;
    /**
     * Eight status bytes kept for the battle screen, together with statusIndex, statusTimer and
     * statusValue.
     */
    static byte[] statusBytes = new byte[8];
    static int statusIndex;
    static int statusTimer;
    static int statusValue;
    static int[] attributeValues = new int[6];
    /**
     * Set by setupBattle from its numCoins argument when a battle starts.
     */
    static int coins;
    /**
     * Battle state code that drawBattle advances; each case handles one step of a turn.
     */
    static int battleState;
    /**
     * Holds different things by battle state: a skill id in states 6, 7, 8 and 11, an item id in
     * states 12 to 14, and a frame count in states 9 and 99. Code that reads it must know which
     * state wrote it.
     */
    static int cursorStep;
    /**
     * True when the current target choice aims at side 1. drawBattle turns it into targetSide
     * before placing the state 4 cursor.
     */
    static boolean enemySide;
    /**
     * Slot within the target side during targeting. State 99 reuses it as the phase number of the
     * reward sequence, and showReward sets it to 4 to queue the skill note.
     */
    static int targetSlot;
    static int fadeAlpha;
    /**
     * True while a battle runs. Scene 7 then calls drawBattle, hides the HUD menu and map keys,
     * and changeScene(7) does not restart the map track.
     */
    static boolean fightMode;
    /**
     * Read only by drawDialogBox. With it set, choosing command 7 or 8 leaves the box open instead
     * of closing it.
     */
    static boolean inBattle;
    /**
     * The mode startGame was called with, after -3 and a failed -2 have been turned into -1.
     */
    static int loadedSlot;
    static int battleTurn;
    static int battleTimer;
    static boolean battleOver;
    static int targetIndex;
    static int attackerIndex;
    static int damageValue;
    /**
     * Holds a single row, so stageTable.length - 1 is 0 and the first stage is also the last one
     * when the camera reaches an exit.
     */
    static final short[][] stageTable = {{4, 0, 3, 152, 320}};
    /**
     * audioPlayers and soundData are parallel arrays indexed by track number and sized by
     * loadTrackData. currentTrack is the index of the last player started, or -1 before any has
     * started.
     */
    static boolean audioReady;
    static Player[] audioPlayers;
    static byte[][] soundData;
    static int currentTrack;
    static int nextTrack;
    /**
     * Scene to go back to. changeScene stores the scene being left when it enters scenes 8, 9, 10,
     * 14 or 20, before gameState is overwritten.
     */
    static int returnScene;
    /**
     * Layout variant for the shop (4), the skill lists (0 and 1) and the item list (2). It also
     * selects the state passed to drawPanel and paintScreen.
     */
    static int panelMode;
    /**
     * When set, buildMenu selects the first entry of a rebuilt list instead of keeping the
     * previous selection. changeScene sets it for scenes 16 and 21.
     */
    static boolean selectFirst;
    static boolean loopTrack;
    /**
     * Party slot whose data buildMenu type 6 lists and useItem unequips from. setupBattle resets
     * it to 0 for each battle.
     */
    static int menuMember;
    /**
     * Value scene 28 writes into gameState on confirm. No case of renderScene's switch matches
     * -100, so after that only the resume overlay can still draw.
     */
    public static int noSelection = -100;
    static int touchX;
    static int touchY;
    /**
     * Pairs that initGame registers through GameCanvas.setTemplate, one per index. The second
     * value of each pair is one of the 16384 to 16388 codes that the scenes test with consumeKey.
     */
    public static final int[][] keyMappings = {{50, 16384}, {56, 16385}, {52, 16386}, {54, 16387}, {53, 16388}};
    public static boolean isFullScreen = false;
    static boolean isWaiting = false;
    static boolean flashing = false;
    public static Image cgImage;
    public static String[] cgLines;
    public static int cgScrollY;
    /**
     * A single story text. changeScene(22) splits it with GameData.splitLines into cgLines for the
     * scrolling cutscene.
     */
    static String[] storyText = {"\u7965\u548c\u5b89\u4e50\u7684\u4eba\u95f4\u7a81\u7136\u5996\u5b7d\u56db\u8d77\u3001\u761f\u75ab\u6a2a\u884c\uff01\u4e3a\u6551\u4e07\u6c11\u4e8e\u6c34\u706b\uff0c\u516b\u4ed9\u4e2d\u98d8\u9038\u4fca\u6717\u7684\u7fe9\u7fe9\u5c11\u5e74\u97e9\u6e58\u5b50\u4e0e\u7f8e\u4e3d\u5584\u826f\u7684\u4f55\u4ed9\u59d1\u5171\u8d74\u51e1\u95f4\uff0c\u5374\u4e0e\u5a07\u8273\u51b7\u50b2\u7684\u9f99\u5bab\u4ed9\u5973\u7d2b\u5f08\u4e0d\u671f\u800c\u9047\uff0c\u5171\u540c\u8c31\u5199\u4e86\u4e00\u6155\u611f\u4eba\u81f3\u6df1\u7684\u7f8e\u4e3d\u795e\u8bdd\u2026\u2026\u662f\u975e\u66f2\u76f4\uff0c\u5584\u6076\u60c5\u4ec7\uff0c\u4e00\u5207\u5c3d\u5728\u300a\u4ed9\u4fa3\u60c5\u7f18\u300b\uff01"};
    static boolean isTutorial = false;
    /**
     * ARGB pixel for the tutorial overlay, with alpha 85 in the top byte over black. It equals the
     * 1426063360 used by the dim overlay, so either one can build overlayPixels for both.
     */
    static int colorTint = 85 << 24;
    /**
     * Scale for the rain slant in drawRain. A drop of length 10 leans 10 * 1024 / 1774 = 5 px to
     * the left.
     */
    public static int divisor = 1774;
    /**
     * 200 drops of four shorts each: x, y, line length and fall speed in pixels per frame.
     */
    public static short[][] rainParticles = new short[200][4];
    /**
     * Makes drawRain seed every drop on its next call. A new game and a skipped cutscene set it
     * again so the rain restarts.
     */
    static boolean rainInit = true;
    static boolean dimOverlay = false;
    /**
     * One full-screen ARGB buffer that the tutorial and dim overlays build on first use and draw
     * with processAlpha on.
     */
    static int[] overlayPixels;
    /**
     * Lets one scene change keep busy set. changeScene reads it and clears it on every call.
     */
    static boolean skipFrame = false;
    static int fadeStep;
    static int fadeTarget;
    boolean isDirty = false;
    GameData turnUnit = null;
    static boolean screenLocked = false;
    /**
     * Save list entry width and spacing. drawSaveList recomputes itemHeight from the font height
     * on every frame, so the value set here only holds until the first draw.
     */
    int itemWidth = 228;
    int itemHeight = 10;
    int itemGap = 5;
    /**
     * Per-slot labels filled by refreshSlots. An empty slotParties entry marks a free slot, which
     * decides whether scene 20 asks before overwriting.
     */
    String[] slotPlaces = new String[3];
    String[] slotParties = {"", "", ""};
    /**
     * Index of the selected save slot into baxianNames. Entering scene 20 through changeScene
     * resets it to 0.
     */
    public static int saveSlotIndex;
    String[] buyOptions = {"\u8d2d\u4e70\u91d1\u94b1", "\u8d2d\u4e70\u7b49\u7ea7", "\u4e09\u500d\u91d1\u94b1",
            "\u53cc\u500d\u7ecf\u9a8c", "\u89e3\u9664\u7b49\u7ea7\u4e0a\u9650", "\u4e0d\u9047\u654c",
            "\u8fdb\u5165\u795e\u5668\u5546\u5e97"};
    public final int modeNone;
    public final int modeMain;
    public final int modeBattle;
    public final int modeShop;
    public final int modeSave;
    public final int modeDialog;
    public final int modeEnd;
    /**
     * Experience gains are multiplied by this in showReward. The reward text shows the factor only
     * when it is 2.
     */
    public static int expMultiplier = 1;
    /**
     * Money gains are multiplied by this in showReward. The reward text shows the factor only when
     * it is 3.
     */
    public static int moneyMultiplier = 1;
    public static boolean isHardMode = false;
    public static boolean resumePrompt = false;
    static int[] levelThresholds = {1, 2, 3, 20, 21, 23, 37};
    /**
     * Map names indexed by chunk number. refreshSlots also indexes it with byte 2 of a save
     * record, so every saved chunk number must be in range.
     */
    static String[] mapNames = {"\u957f\u5b89\u57ce", "\u957f\u5b89\u57ce\u91ce\u5916", "\u91ce\u5916\u6d1e\u7a74",
            "\u957f\u5b89\u57ce\u91ce\u5916", "\u97e9\u6e58\u5b50\u5bb6", "\u4f55\u4ed9\u59d1\u5bb6",
            "\u6c38\u5eb7\u5802", "\u6c38\u5b89\u5ba2\u6808", "\u4e50\u574a", "\u53e4\u5317\u9547",
            "\u9752\u841d\u6797", "\u798f\u5b89\u53bf", "\u9f99\u5bab", "\u5927\u6bbf", "\u8ff7\u96fe\u969c",
            "\u843d\u96c1\u576a", "\u901a\u5929\u5854\u4e00\u5c42", "\u6cdb\u821f\u6e56", "\u4ed9\u4eba\u6e21",
            "\u6df1\u9662\u5927\u5b85", "\u901a\u5929\u5854\u4e8c\u5c42", "\u901a\u5929\u5854\u4e09\u5c42",
            "\u901a\u5929\u5854\u56db\u5c42", "\u8702\u5de2", "\u57ce\u968d\u5e99", "\u901a\u5929\u5854\u5916\u56f4",
            "\u5929\u5ead", "\u4e91\u9704\u5b9d\u6bbf", "\u9ed1\u98ce\u8c37", "\u9ed1\u98ce\u5927\u5385",
            "\u9ed1\u98ce\u4ed3\u623f", "\u9ed1\u98ce\u6b66\u5e93", "\u9ed1\u98ce\u540e\u9662",
            "\u5e9f\u5f03\u7684\u8305\u5c4b", "\u5e9f\u5c4b\u5916\u5c71\u5761", "\u8349\u5e99\u6751",
            "\u8349\u5e99\u6751\u5ba2\u6808", "\u5ba2\u6808\u4e8c\u697c", "\u5ba2\u623f", "\u94c1\u5320\u94fa",
            "\u836f\u5e97", "\u9ed1\u6728\u6797", "\u6cb3\u9633\u57ce", "\u6cb3\u9633\u5ba2\u6808",
            "\u5ba2\u6808\u4e8c\u697c", "\u5ba2\u623f\u4e00", "\u5ba2\u623f\u4e8c", "\u6cb3\u9633\u8d4c\u573a",
            "\u6cb3\u9633\u836f\u5e97", "\u6cb3\u9633\u94c1\u5320\u94fa", "\u6cb3\u9633\u57ce\u9556\u5c40",
            "\u5929\u9999\u9601", "\u5929\u9999\u9601\u4e8c\u697c", "\u5929\u9999\u9601\u5bc6\u5ba4",
            "\u6cb3\u9633\u6c11\u5c45", "\u6843\u82b1\u6797\u5357", "\u6843\u82b1\u8c37", "\u6843\u82b1\u6797\u5317",
            "\u4e91\u9752\u5bb6", "\u94c1\u5320\u94fa", "\u836f\u5e97", "\u6c11\u5c45\u4e00", "\u6c11\u5c45\u4e8c",
            "\u8ff7\u8e2a\u6797", "\u5e7d\u6797\u5c0f\u8c37", "\u6697\u6708\u603b\u575b", "\u6697\u6708\u4ed3\u623f",
            "\u6697\u6708\u6b66\u5e93", "\u6697\u6708\u53a2\u623f\u4e00", "\u6697\u6708\u53a2\u623f\u4e8c",
            "\u6697\u6708\u5927\u5802", "\u6697\u6708\u796d\u575b", "\u6b66\u5f53\u540e\u5c71",
            "\u540e\u5c71\u5c71\u6d1e"};
    String[] tipTexts;
    byte tipIndex;
    int panelWidth;
    int panelHeight;
    int slotIndex;
    int slotsPerRow;
    int selectedSlot;
    int slotSize;
    int gridWidth;
    int[] panelMetrics;
    static Image shadowImage = null;
    public static final String[] shopItemNames = {"\u8d2d\u4e70\u91d1\u94b1", "\u8d2d\u4e70\u706d\u4e16\u4e39",
            "\u5347\u7ea7\u6cd5\u5b9d", "\u89e3\u9664\u88c5\u5907\u9650\u5236", "\u63d0\u5347\u5168\u961f\u7b49\u7ea7",
            "\u5f00\u542f\u91ce\u5916\u4fdd\u5b58", "\u8d2d\u4e70\u91d1\u94a5\u5319"};
    public static final String[] shopItemDescs = {"\u4e00\u6b21\u8d2d\u4e70\uff0c\u589e\u52a02W\u6e38\u620f\u5e01",
            "\u706d\u4e16\u4e39,\u53ef\u4ee5\u79d2\u6740\u5f53\u524d\u6218\u6597\u4e2d\u7684\u4e00\u5207\u654c\u4eba",
            "\u5347\u7ea7\u5f53\u524d\u9636\u6bb5\u6cd5\u5b9d\u52307\u7ea7",
            "\u89e3\u9664\u6240\u6709\u88c5\u5907\u7684\u7b49\u7ea7\u9650\u5236",
            "\u63d0\u5347\u5168\u961f\u5458\u7b49\u7ea7\u589e\u957f\u4e09\u7ea7\u3002\u53ea\u80fd\u63d0\u5347\u56db\u6b21",
            "\u4f7f\u6e38\u620f\u8fdb\u5ea6\u5728\u91ce\u5916\u5730\u56fe\u80fd\u591f\u4fdd\u5b58",
            "\u91d1\u94a5\u5319\u53ef\u4ee5\u5f00\u542f\u5730\u56fe\u4e0a\u7684\u67d0\u4e9b\u5b9d\u7bb1,\u83b7\u5f97\u7279\u6b8a\u9053\u5177\u3002"};
    public static boolean isUnlocked = false;
    private RecordStore saveStore;
    private static byte[] debugData = {0, 0, 0, 0, 0};
    /**
     * Byte length of each track in /s.jsc, in file order. loadTrackData reads exactly this many
     * bytes per track, so these values must match the file or every later track is read from the
     * wrong offset.
     */
    static final int[] trackLengths = {1529, 5404, 691, 3706, 659};
    /**
     * Track number per chunk, read by playChunkTrack with currentChunk as the index.
     */
    static final byte[] chunkTracks = {3, 2, 4, 2, 3, 3, 3, 3, 2, 2, 2, 3, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 3, 2, 2, 3,
            3, 3, 3, 3, 3, 2, 3, 3, 3, 3, 3, 3, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 3, 2, 3, 3, 3, 3, 3, 2, 2,
            2, 2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Amount in the shop's buy dialog, kept between 1 and 10 by the touch arrows and reset to 1
     * after each purchase or cancel.
     */
    static byte buyQuantity = 1;
    static int shopIndex = 0;
    static boolean buyDialogOpen = false;
    /**
     * Rows of (names index, line type) pairs for showChoices. Row 5 is the battle command set,
     * whose types 6 to 10 end up in dialogSelected and are read by drawBattle state 2.
     */
    static final short[][] choiceTable = {{34, 2, 23, 0}, {35, 1, 23, 0}, {36, 3, 23, 0}, {37, 4, 23, 0}, {38, 5, 23, 0},
            {39, 6, 40, 7, 40, 8, 41, 9, 43, 10, 23, 0}};
    static boolean highlightLevelUp = false;
    static boolean highlightAll = false;
    /**
     * learnLevel is the level before the latest experience gain and steps up in showReward kind 3.
     * targetLevel keeps the new level when more than one level was gained at once.
     */
    static int learnLevel;
    static int targetLevel;
    public static int[] emptyIds = new int[0];
    /**
     * Cursor cell in the 3x3 battle command grid, starting at the middle cell (1, 1).
     */
    static int cursorX = 1;
    static int cursorY = 1;
    static int gridOffsetX = 0;
    static int gridOffsetY = 0;
    /**
     * Pixel pitch of the command grid cells. gridOffsetX and gridOffsetY place the top-left cell
     * so that the middle cell sits just left of and above the screen centre.
     */
    static int cellSize = 35;
    // low byte: sprite frame of the cell, bits 8-11: index into dialogLineTypes
    static final short[] cellFlags = {0, 809, 0, 299, 45, 559, 0, 1073, 0};
    static boolean autoClose = false;
    static byte autoCloseTimer = 0;
    static int[] colorPalette = {0, 0, 14325802, 7875080, 14403208, 15529661};
    /**
     * Reward bookkeeping kept with rewardTable, a table of five rows of three ints.
     */
    public static int rewardCount = 0;
    public static int[][] rewardTable = {{0, 0, 0}, {0, 0, 0}, {0, 0, 1}, {0, 0, 2}, {0, 0, 4}};
    public static int rewardIndex = 0;
    /**
     * The combatant whose turn it is, set by pickNextUnit in battle state 0 and used by the menus
     * of scene 17.
     */
    static GameData actingUnit = null;
    /**
     * Turn lists of packed shorts: the agility sum shifted left by 4, combined with a 4-bit
     * combatant index. Each holds at most six entries and each index must stay below 16.
     */
    static short[] waitingOrder = new short[6];
    static short[] actedOrder = new short[6];
    static int waitingCount;
    static int actedCount;
    /**
     * Side chosen for the current target: 0 is the party and 1 the enemies.
     */
    int targetSide;
    int curRole;
    GameData selectedUnit;
    int currCell;
    int[] portraitBounds;
    /**
     * -1 while no transition runs. startTransition sets it to 0, and drawTransition walks it
     * through steps 0 to 3 and back to -1.
     */
    static int transitionStep = -1;
    static int transitionInset = 15;
    /**
     * First visible row of the shop list and the skill lists. Both share it, so each leaves it at
     * 0 when it hands control back.
     */
    static int scrollOffset = 0;
    public static byte musicTrack;
    static int squareSize = 0;
    static boolean textScrolling;
    static int textScrollOffset = 0;

    /**
     * Sets the mode constants to 0 through 6 and the panel sizes used by drawDetailPanel.
     * gridWidth is derived as (24 + 5) * 4 + 30 = 146.
     */
    public GameScreen() {
        modeNone = 0;
        modeMain = 1;
        modeBattle = 2;
        modeShop = 3;
        modeSave = 4;
        modeDialog = 5;
        modeEnd = 6;
        tipTexts = new String[]{"\u591a\u548cNPC\u8c08\u8bdd\u5427\uff0c\u6709\u652f\u7ebf\u4efb\u52a1\u548c\u9690\u85cf\u4efb\u52a1\uff01",
                "\u5f53\u6cd5\u5b9d\u8fbe\u52307\u7ea7\u65f6\uff0c\u8bf7\u53bb\u953b\u9020\u6cd5\u5b9d\u63d0\u5347\u66f4\u9ad8\u9636\u6bb5\uff0c\u4f1a\u52a0\u5f3a\u5c5e\u6027\uff0c\u83b7\u5f97\u6cd5\u5b9d\u6280\u80fd\uff01",
                "\u5b9d\u7bb1\u80fd\u5f00\u51fa\u597d\u88c5\u5907\u548c\u836f\u54c1\uff0c\u8bf7\u4e0d\u8981\u653e\u8fc7\u4efb\u4f55\u4e00\u4e2a\u7bb1\u5b50\uff01",
                "\u7b49\u7ea7\u5230\u4e86\u540e\uff0c\u53bb\u6742\u8d27\u94fa\u8d2d\u4e70\u6280\u80fd\u4e66\u83b7\u5f97\u6280\u80fd\u3002\u53ef\u4e60\u5f97\u76f8\u5e94\u6280\u80fd\uff01",
                "\u6280\u80fd\u4f1a\u6839\u636e\u89d2\u8272\u653b\u51fb\u3001\u7b49\u7ea7\u7684\u52a0\u5f3a\u800c\u52a0\u5f3a\uff01",
                "\u6e38\u620f\uff0c\u8bf7\u4e0d\u8981\u803d\u8bef\u751f\u6d3b\u548c\u5b66\u4e60\uff0c\u9002\u53ef\u800c\u6b62\u624d\u662f\u5feb\u4e50\u7684\u6e38\u620f\uff01",
                "\u5982\u679c\u78b0\u5230\u5f3a\u529b\u7684BOSS,\u8bf7\u63d0\u524d\u51c6\u5907\u836f\u54c1\uff0c\u6216\u63d0\u5347\u7b49\u7ea7\u518d\u53bb\u6218\u6597\uff01",
                "\u6e38\u620f\u5b58\u6863\u975e\u5e38\u91cd\u8981\uff0c\u907f\u514d\u53d1\u751f\u4e0d\u5fc5\u8981\u7684\u610f\u5916\u60c5\u51b5\uff01",
                "\u8bf7\u6ce8\u610f\u89c6\u529b\uff0c\u73a9\u591f1\u5c0f\u65f6\uff0c\u8bf7\u4f11\u606f5\u5206\u949f\uff0c\u9065\u671b\u8fdc\u5904\uff0c\u5065\u5eb7\u6e38\u620f\u6700\u91cd\u8981\uff01"};
        tipIndex = 0;
        panelWidth = 146;
        panelHeight = 40;
        slotIndex = 0;
        slotsPerRow = 4;
        selectedSlot = 0;
        slotSize = 24;
        gridWidth = (slotSize + 5) * slotsPerRow + 30;
        panelMetrics = new int[6];
        saveStore = null;
        targetSide = 0;
        curRole = 0;
        selectedUnit = null;
        currCell = 0;
        portraitBounds = new int[6];
    }

    /**
     * 游戏初始化
     */
    public void initGame() {
        // Only prints one debug byte and does not affect loading.
        System.out.println("data[4]+ = " + debugData[4]);
        // All five hit-zone sets are adjusted to the screen here, before changeScene or
        // startScript assigns any of them.
        GameCanvas.adjustZones(hitZoneSets);
        Camera.setViewport(GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Sixty GameData objects are registered into the Cursor table in slot order, 0 to 59.
        Cursor.allocate(60, 10);
        for (int i = 0; i < 60; i++) {
            Cursor.put(i, new GameData());
        }
        // Each keyMappings pair is registered under its own index, 0 to 4.
        for (int i = 0; i < keyMappings.length; i++) {
            GameCanvas.setTemplate(i, keyMappings[i]);
        }
        // The order matters: loadConfig sizes sheets and images, loadSheets fills sheets, and fonts can
        // only be bound after that. Any failure is just printed, the remaining loads are skipped,
        // and Camera.refresh still runs.
        try {
            loadConfig();
            loadStrings();
            loadSheets();
            loadTrackData();
            // Each font is bound to the sheet named by the first entry of its charTable, and that
            // sheet's image is loaded at once, since fonts draw from the first frame. The sheets
            // must already exist here.
            for (int i = 0; i < fonts.length; i++) {
                fonts[i].bindFont(sheets[fonts[i].charTable[0]]);
                loadSheetImage(fonts[i].fontData.imageIndex);
            }
            // The title backdrop is loaded here as well, so loadTitleResources finds it already
            // set and skips the load.
            bgImage = Image.createImage("/fengmian.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after a failed load, so the camera is refreshed with whatever state loading
        // reached.
        Camera.refresh();
    }

    public void requestStop() {
        // The canvas shows its resume hint until * is pressed.
        GameCanvas.showingPauseHint = true;
    }

    /**
     * 加载游戏配置文件
     */
    public void loadConfig() throws IOException {
        // The reads must follow the layout of /cfg exactly. Counts are read as signed bytes, so
        // sheetCount, imageCount and chunkCount must lie in 0 to 127, and a negative value makes
        // the array allocation throw.
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/cfg"));
        sheetCount = in.readByte();
        sheets = new SpriteSheet[sheetCount];
        imageCount = in.readByte();
        images = new Image[imageCount];
        chunkCount = in.readByte();
        // One bit per image slot for each chunk, imageCount * chunkCount bits in all.
        // dispatchCommand reads bit slot * chunkCount + chunk.
        imageChunkBits = Bits.readBitSet(in, imageCount * chunkCount);
        // Cursor data and trig tables follow in the same stream, so each reader must consume
        // exactly its own bytes for the text layouts after them to line up.
        Cursor.load(in);
        Bits.readTrigTables(in);
        // sheets is allocated here but filled only later by loadSheets, so the layouts get an array
        // whose entries are still null at this point.
        loadTextLayouts(in);
        in.close();
    }

    /**
     * Reads /p.jsc: an unsigned 16-bit count, then for each string an unsigned 16-bit length and
     * that many UTF-16 chars. The resulting names array holds the UI text used throughout, so its
     * indices must agree with every names[...] lookup.
     */
    public void loadStrings() throws IOException {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/p.jsc"));
        // Masking with 0xFFFF reads the count as unsigned, so counts from 32768 to 65535 stay
        // positive.
        int n = (in.readShort()) & 0xFFFF;//读取无符号短整数
        names = new String[n];
        for (int i = 0; i < n; i++) {
            int length = (in.readShort()) & 0xFFFF;
            for (int j = 0; j < length; j++) {
                charBuffer[j] = in.readChar();
            }
            names[i] = new String(charBuffer, 0, length);
        }
        in.close();
    }

    /**
     * Reads the sheets one after another from /a. The count comes from /cfg, so /a must hold at
     * least sheetCount sheets in the same order the sheet indices expect.
     */
    public void loadSheets() throws IOException {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/a"));
        for (int i = 0; i < sheetCount; i++) {
            sheets[i] = new SpriteSheet();
            sheets[i].load(in);
        }
        in.close();
    }

    /**
     * Reads an unsigned byte count of layouts. With a count of 0, fonts keeps its previous value,
     * which is null on the first load.
     */
    public static void loadTextLayouts(DataInputStream in) throws IOException {
        int count = (in.readByte()) & 0xFF;
        if (count > 0) {
            fonts = new TextLayout[count];
            for (int i = 0; i < count; i++) {
                fonts[i] = TextLayout.load(in, sheets);
            }
        }
    }

    public static void loadSheetImage(int index) {
        // Images are loaded lazily and cached. Index 0 is never loaded, and unloadSheetImage
        // clears the slot so the next call reads the image again.
        if (images[index] == null && index != 0) {
            // The resource name is /c followed by the slot number, so slot 7 loads /c7.
            images[index] = GameCanvas.loadImage("/c" + index);
        }
    }

    // 卸载块图片
    public static void unloadSheetImage(int index) {
        images[index] = null;
    }

    /** Loads the image of the sheet that owns frames, so that the sheet can be drawn. */
    public static void prepareFrames(byte[][] frames) {
        // Sheets are matched by array reference, so only a sheet holding this exact frames array
        // counts. If several sheets share one array, each of their images is loaded.
        for (int i = 0; i < sheets.length; i++) {
            if (sheets[i].frames == frames) {
                loadSheetImage(sheets[i].imageIndex);
            }
        }
    }

    /**
     * Runs one loading step for a map chunk and returns the step number the caller's loop
     * continues from. -1 runs the whole chain, 0 resets data, 10 to 9 + imageCount load the chunk
     * images of slots 0 to imageCount - 1, and 10 + imageCount loads the level layout.
     */
    public static int dispatchCommand(int chunk, int command) {
        try {
            if (command == -1) {
                // 依次执行全部步骤，每步的返回值决定下一步
                for (int j = 0; j <= 130; j++) {
                    j = dispatchCommand(chunk, j);
                }
                return 130;
            }
            if (command == 0) {
                // Resets game data before any chunk images or layout are read, so the new chunk
                // starts from cleared state.
                GameData.resetAll();
                return 9;
            }
            if (command >= 10 && command < 10 + imageCount) {
                int slot = command - 10;
                // imageChunkBits holds one row of chunkCount bits per image slot. With chunkCount
                // 8, slot 2 and chunk 3 read bit 19, so chunk must stay below chunkCount.
                if (Bits.getBit(imageChunkBits, slot * chunkCount + chunk)) {
                    loadSheetImage(slot);
                }
                return command;
            }
            if (command == 10 + imageCount) {
                // The layout of chunk n is read from resource /l followed by n, so chunk 4 reads
                // /l4. currentChunk changes only after Camera.loadLevel has returned without
                // throwing.
                DataInputStream in = new DataInputStream(("".getClass()).getResourceAsStream("/l" + chunk));
                Camera.loadLevel(in);
                in.close();
                currentChunk = chunk;
                return command;
            }
            // Any other command up to 10 + imageCount, including 1 to 9 and other negative values,
            // passes through unchanged.
            if (command <= 10 + imageCount) {
                return command;
            }
        } catch (Exception e) {
            // A failed step is passed over, so the chain still runs on to its end.
            return command;
        }

        // Steps past 10 + imageCount, up to the 130 at which callers stop, return the value they
        // were given, so the chain walks through them without doing anything.
        return command++;
    }

    // 闪电与雨滴效果
    public static void drawRain(Graphics g) {
        // Rolls 11 to 14 fill the whole screen white for this frame as a lightning flash.
        int roll = Bits.randomRange(0, 50);
        if (roll > 10 && roll < 15) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        // Drops are seeded only when rainInit is set. Each gets a random x from 20 to screenWidth
        // + 50, a random y, a length and a speed, and the flag is then cleared so seeding runs
        // once.
        if (rainInit) {
            if (rainParticles == null) {
                rainParticles = new short[200][4];
            }
            for (int i = 0; i < rainParticles.length; i++) {
                rainParticles[i][0] = (short) Bits.randomRange(20, GameCanvas.screenWidth + 50);
                rainParticles[i][1] = (short) Bits.randomRange(0, GameCanvas.screenHeight);
                rainParticles[i][2] = (short) Bits.randomRange(1, 10);
                rainParticles[i][3] = (short) Bits.randomRange(1, 8);
            }
            rainInit = false;
        }

        for (int i = 0; i < rainParticles.length; i++) {
            // A drop that has fallen below the screen or drifted past the left edge restarts 10 px
            // above the top at a new x, with a new length from 1 to 15 and a new speed from 3 to
            // 10.
            if (rainParticles[i][1] > GameCanvas.screenHeight || rainParticles[i][0] < 0) {
                rainParticles[i][0] = (short) Bits.randomRange(20, GameCanvas.screenWidth + 50);
                rainParticles[i][1] = -10;
                rainParticles[i][2] = (short) Bits.randomRange(1, 15);
                rainParticles[i][3] = (short) Bits.randomRange(3, 10);
            }
            // Each frame a drop falls by its own speed and drifts 3 px to the left. The x starts
            // up to 50 px past the right edge so that drops drift in from there.
            rainParticles[i][1] = (short) (rainParticles[i][1] + rainParticles[i][3]);
            rainParticles[i][0] = (short) (rainParticles[i][0] - 3);
            g.setColor(0xffffff);
            // The line runs from the drop's head down by its length and left by length * 1024 /
            // divisor. A drop of length 10 ends 5 px to the left and 10 px lower.
            g.drawLine(rainParticles[i][0], rainParticles[i][1], rainParticles[i][0] - ((rainParticles[i][2] << 10) / divisor), rainParticles[i][1] + rainParticles[i][2]);
        }
    }

    /**
     * True when scene 20 writes to the chosen slot and false when it loads from it. Scene 23 entry
     * 0 sets it to true, and the load entries set it to false.
     */
    public static boolean saveMode = false;
    /**
     * Record-store names of the three save slots, indexed by saveSlotIndex, so saveSlotIndex must
     * stay within 0..2 wherever a slot is saved or loaded.
     */
    public static final String[] baxianNames = {"baxian1", "baxian2", "baxian3"};
    /**
     * Set by changeScene on the first scene change, from the cursor made with resource 113.
     * drawFrame types 2, 3, 6 and 7, and most HUD drawing, need it.
     */
    static SpriteSheet uiSprites;
    /**
     * Made when the title is first entered and used only by drawFrame type 5.
     */
    static SpriteSheet borderTiles;
    /**
     * Icon sheet made from resource 93 on the first scene change. Shop rows, buff icons and
     * turn-order icons draw from it.
     */
    static SpriteSheet iconSprites;
    // Filled by computeBounds; index 2 holds the tile width, index 3 the tile height
    static int[] tileInfo = new int[6];
    static int menuSelection;
    int listTop = 5;
    String[] slotTitles = { "\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09" };

    // Draws a framed panel; type selects the border style (plain lines or sprite tiles)
    public static void drawFrame(Graphics g, int x, int y, int width, int height, int color, int type) {
        // type picks the border style: 0, 1 and 4 use drawn lines, 2 is the full-screen backdrop
        // plus a sprite frame, 3, 6 and 7 are sprite frames on top of a fill, and 5 is a sprite
        // bar along the bottom of the screen. Any other type draws nothing.
        switch (type) {
        case 0:
            // A plain box with a dark outer and a light inner rectangle. The fill is one pixel
            // wider than width.
            g.setColor(color);
            g.fillRect(x, y, width + 1, height);
            g.setColor(6305288);
            g.drawRect(x - 1, y, width + 1, height + 1);
            g.setColor(11760929);
            g.drawRect(x + 1, y + 2, width - 3, height - 2);
            break;
        case 1:
            // Like type 0, but with a black outline and a light inner rectangle inset by one
            // pixel.
            g.setColor(color);
            g.fillRect(x, y, width + 1, height);
            g.setColor(0);
            g.drawRect(x, y, width - 1, height);
            g.setColor(16753152);
            g.drawRect(x + 1, y + 1, width - 3, height - 2);
            break;
        case 2: {
            // The backdrop ignores color and always covers the top height pixels across the whole
            // screen width, whatever x and width are.
            g.setColor(2037761);
            g.fillRect(0, 0, GameCanvas.screenWidth, height);
            uiSprites.computeBounds(tileInfo, 6);
            // rows is (height - 6) / tile height + 1, so height 295 with 16 px tiles gives 18 + 1
            // = 19 rows of tile 6.
            int rows = (height - 6) / tileInfo[3] + 1;
            for (int k = 0; k < rows; k++) {
                // Columns are (screenWidth - 14) / tile width + 1, so a 240 px screen with 16 px
                // tiles gives 14 + 1 = 15 tiles per row, starting 7 px in.
                int cols = (GameCanvas.screenWidth - 0xe) / tileInfo[2] + 1;
                for (int j = 0; j < cols; j++) {
                    uiSprites.drawAnim(g, 6, j * tileInfo[2] + 0x7, k * tileInfo[3] + 3, false);
                }
            }
            g.fillRect(GameCanvas.screenWidth - 7, 0, 10, height);
            g.fillRect(0, height - 3, GameCanvas.screenWidth, GameCanvas.screenHeight - (height - 3));
            // The computeBounds calls overwrite the shared tileInfo, so each loop uses the size of
            // the last tile queried. Tiles 5 and 3 are placed with the sizes of tiles 4 and 2, so
            // each pair must be the same size.
            uiSprites.computeBounds(tileInfo, 4);
            // The side edges start 5 px below y and repeat (height - 10) / tile height times, so
            // height 100 with 16 px tiles gives 5 tiles on each side.
            int tilesDown = (height - 10) / tileInfo[3];
            for (int k = 0; k < tilesDown; k++) {
                uiSprites.drawAnim(g, 4, x + 4, y + k * tileInfo[3] + 5, false);
                uiSprites.drawAnim(g, 5, x + width - 4 - tileInfo[2], y + k * tileInfo[3] + 5, false);
            }
            uiSprites.computeBounds(tileInfo, 2);
            // The top and bottom edges leave 10 px at each end for the corners, so width 200 with
            // 20 px tiles gives 180 / 20 = 9 tiles.
            int tilesAcross = (width - 0x14) / tileInfo[2];
            for (int k = 0; k < tilesAcross; k++) {
                uiSprites.drawAnim(g, 2, x + 0xa + k * tileInfo[2], y + 2, false);
                uiSprites.drawAnim(g, 3, x + 0xa + k * tileInfo[2], y + height - tileInfo[2] - 3, false);
            }
            uiSprites.computeBounds(tileInfo, 0);
            // Corner sprite 0 is drawn at x, and drawn again at x + width with the last flag set.
            // Sprite 1 is placed the same way at the bottom.
            uiSprites.drawAnim(g, 0, x, y, false);
            uiSprites.drawAnim(g, 0, x + width, y, true);
            uiSprites.drawAnim(g, 1, x, y + height - tileInfo[3], false);
            uiSprites.drawAnim(g, 1, x + width, y + height - tileInfo[3], true);
            break;
        }
        case 3: {
            // The fill is inset 4 px at the sides and 1 px at the top, so the sprite edges drawn
            // next cover the rim.
            g.setColor(color);
            g.fillRect(x + 4, y + 1, width - 8, height - 1);
            // Edges use tiles 26 and 27 for the sides and 28 and 29 for the top and bottom, at
            // integer division counts, so a width that is not a multiple of the tile width leaves
            // a gap before the right corner.
            uiSprites.computeBounds(tileInfo, 26);
            int tilesDown = height / tileInfo[3];
            for (int k = 0; k < tilesDown; k++) {
                uiSprites.drawAnim(g, 26, x + 4, y + k * tileInfo[3], false);
                uiSprites.drawAnim(g, 27, x + width - 4 - tileInfo[2], y + k * tileInfo[3], false);
            }
            uiSprites.computeBounds(tileInfo, 28);
            int tilesAcross = width / tileInfo[2];
            for (int k = 0; k < tilesAcross; k++) {
                uiSprites.drawAnim(g, 28, x + k * tileInfo[2], y, false);
                uiSprites.drawAnim(g, 29, x + k * tileInfo[2], y + height - tileInfo[2], false);
            }
            // The corner offsets use the size of tile 22, so corner tiles 23 to 25 must have the
            // same size as 22.
            uiSprites.computeBounds(tileInfo, 22);
            uiSprites.drawAnim(g, 22, x, y, false);
            uiSprites.drawAnim(g, 23, x + width - tileInfo[2], y, false);
            uiSprites.drawAnim(g, 24, x, y + height - tileInfo[3], false);
            uiSprites.drawAnim(g, 25, x + width - tileInfo[2], y + height - tileInfo[3], false);
            break;
        }
        case 4:
            // Drawn lines only: black rules along the top and bottom, a second coloured pair one
            // pixel inside them, and an inner rectangle with four small squares at its corners.
            g.setColor(color);
            g.fillRect(x, y, width, height);
            g.setColor(0);
            g.drawLine(x, y, x + width, y);
            g.drawLine(x, y + height, x + width, y + height);
            g.setColor(10708506);
            g.drawLine(x, y + 1, x + width, y + 1);
            g.drawLine(x, y + height - 1, x + width, y + height - 1);
            g.setColor(12816947);
            g.drawRect(x + 1, y + 3, width - 4, height - 6);
            g.drawRect(x + 1, y + 3, 4, 4);
            g.drawRect(x + width - 7, y + 3, 4, 4);
            g.drawRect(x + 1, y + height - 7, 4, 4);
            g.drawRect(x + width - 7, y + height - 7, 4, 4);
            break;
        case 5: {
            // Ignores x, y, width, height and color. It tiles sprite 2 along the bottom of the
            // screen starting 10 px in, with end caps 0 and 1 at both corners.
            borderTiles.computeBounds(tileInfo, 2);
            int cols = GameCanvas.screenWidth / tileInfo[2];
            for (int k = 0; k < cols; k++) {
                borderTiles.drawAnim(g, 2, 10 + k * tileInfo[2], GameCanvas.screenHeight - tileInfo[3] - 2, false);
            }
            borderTiles.computeBounds(tileInfo, 0);
            borderTiles.drawAnim(g, 0, 0, GameCanvas.screenHeight - tileInfo[3], false);
            borderTiles.drawAnim(g, 1, GameCanvas.screenWidth - tileInfo[2], GameCanvas.screenHeight - tileInfo[3], false);
            break;
        }
        case 6: {
            // Same sprite frame as the second half of type 2, over a fill inset 7 px at the sides
            // and 5 px at the top and bottom, and without the backdrop.
            g.setColor(color);
            g.fillRect(x + 7, y + 5, width - 14, height - 10);
            uiSprites.computeBounds(tileInfo, 4);
            int tilesDown = (height - 10) / tileInfo[3];
            for (int k = 0; k < tilesDown; k++) {
                uiSprites.drawAnim(g, 4, x + 4, y + k * tileInfo[3] + 5, false);
                uiSprites.drawAnim(g, 5, x + width - 4 - tileInfo[2], y + k * tileInfo[3] + 5, false);
            }
            uiSprites.computeBounds(tileInfo, 2);
            int tilesAcross = (width - 0x14) / tileInfo[2];
            for (int k = 0; k < tilesAcross; k++) {
                uiSprites.drawAnim(g, 2, x + 0xa + k * tileInfo[2], y + 2, false);
                uiSprites.drawAnim(g, 3, x + 0xa + k * tileInfo[2], y + height - tileInfo[2] - 3, false);
            }
            uiSprites.computeBounds(tileInfo, 0);
            uiSprites.drawAnim(g, 0, x, y, false);
            uiSprites.drawAnim(g, 0, x + width, y, true);
            uiSprites.drawAnim(g, 1, x, y + height - tileInfo[3], false);
            uiSprites.drawAnim(g, 1, x + width, y + height - tileInfo[3], true);
            break;
        }
        case 7: {
            // Frame built from tiles 68 to 71 and corners 67, 82, 83 and 84. The corner offsets
            // use the size of tile 67, so the other corners must match it.
            g.setColor(color);
            g.fillRect(x, y, width, height);
            uiSprites.computeBounds(tileInfo, 68);
            int tilesDown = height / tileInfo[3];
            for (int k = 0; k < tilesDown; k++) {
                uiSprites.drawAnim(g, 68, x, y + k * tileInfo[3], false);
                uiSprites.drawAnim(g, 69, x + width - tileInfo[2], y + k * tileInfo[3], false);
            }
            uiSprites.computeBounds(tileInfo, 70);
            int tilesAcross = width / tileInfo[2];
            for (int k = 0; k < tilesAcross; k++) {
                uiSprites.drawAnim(g, 70, x + k * tileInfo[2], y, false);
                uiSprites.drawAnim(g, 71, x + k * tileInfo[2], y + height - tileInfo[3], false);
            }
            uiSprites.computeBounds(tileInfo, 67);
            uiSprites.drawAnim(g, 67, x, y, false);
            uiSprites.drawAnim(g, 82, x + width - tileInfo[2], y, false);
            uiSprites.drawAnim(g, 83, x, y + height - tileInfo[3], false);
            uiSprites.drawAnim(g, 84, x + width - tileInfo[2], y + height - tileInfo[3], false);
            break;
        }
        default:
            break;
        }
    }

    public void drawSaveList(Graphics g) {
        // itemHeight is three font lines plus 10 px. With a 16 px font it is 58, so the three
        // entries start at y 5, 63 and 121.
        itemHeight = GameCanvas.smallFont.getHeight() * 3 + 10;
        drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 25, 9860155, 2);
        Display2.drawBottomLabels(g, 1);
        for (int k = 0; k < 3; k++) {
            // The selected slot is drawn with a lighter fill than the other two.
            if (k == saveSlotIndex) {
                drawFrame(g, GameCanvas.centerX - (itemWidth >> 1), listTop + k * itemHeight, itemWidth, itemHeight, 15920805, 6);
            } else {
                drawFrame(g, GameCanvas.centerX - (itemWidth >> 1), listTop + k * itemHeight, itemWidth, itemHeight, 13352821, 6);
            }
            g.setColor(0);
            // Each entry shows three centred lines: the fixed slot title, the place from
            // slotPlaces and the party summary from slotParties.
            g.drawString(slotTitles[k], GameCanvas.centerX, listTop + 5 + k * itemHeight, 17);
            g.drawString(slotPlaces[k], GameCanvas.centerX, listTop + 5 + k * itemHeight + GameCanvas.smallFont.getHeight(), 17);
            g.drawString(slotParties[k], GameCanvas.centerX, listTop + 5 + k * itemHeight + GameCanvas.smallFont.getHeight() * 2, 17);
        }
        // Key 16384 steps back and 16385 steps forward through the three slots, wrapping from 0 to
        // 2 and from 2 to 0.
        if (GameCanvas.consumeKey(16384)) {
            saveSlotIndex--;
            if (saveSlotIndex < 0) {
                saveSlotIndex = 2;
            }
        }
        if (GameCanvas.consumeKey(16385)) {
            saveSlotIndex++;
            if (saveSlotIndex > 2) {
                saveSlotIndex = 0;
            }
        }
        // Touch: tapping an entry selects it, and tapping the entry already selected sets
        // confirmed. Scene 20 reads confirmed later in the same frame.
        if (!GameCanvas.pointerIdle) {
            for (int k = 0; k < 3; k++) {
                Display2.setRect(Display2.rect, GameCanvas.centerX - (itemWidth >> 1), listTop + k * itemHeight, GameCanvas.centerX - (itemWidth >> 1) + itemWidth, listTop + k * itemHeight + itemHeight);
                if (GameCanvas.pointerInArea(Display2.rect)) {
                    if (k != saveSlotIndex) {
                        saveSlotIndex = k;
                    } else {
                        confirmed = true;
                    }
                }
            }
            // Back area at the lower right, two CJK characters wide, starting two and a half
            // character widths in from the right edge.
            Display2.setRect(Display2.rect, GameCanvas.screenWidth - Display2.cjkCharWidth * 2 - Display2.cjkCharWidth / 2, GameCanvas.screenHeight - Display2.fontHeight, GameCanvas.screenWidth - Display2.cjkCharWidth * 2 - Display2.cjkCharWidth / 2 + Display2.cjkCharWidth * 2, GameCanvas.screenHeight);
            if (GameCanvas.pointerInArea(Display2.rect)) {
                setScene(returnScene);

                // Leaving to scene 23 in save mode is the only case that sets menuSelection to 0.
                if (returnScene == 23) {
                    menuSelection = saveMode ? 0 : 1;
                } else {
                    menuSelection = 1;
                }
            }
        }
    }

    public void refreshSlots() {
        for (int i = 0; i < 3; i++) {
            slotParties[i] = "";
            // A result above zero means the slot's save was read into GameData.recordBuffer. Byte 0
            // holds the member count.
            if (GameCanvas.accessRecord(baxianNames[i], false, 2, GameData.recordBuffer, 0, GameData.recordBuffer.length) > 0) {
                // Byte 2 of the record is the chunk number, used here to index mapNames.
                slotPlaces[i] = mapNames[GameData.recordBuffer[2]];
                // Each party member takes 61 bytes in the saved record
                for (int j = 0; j < GameData.recordBuffer[0]; j++) {
                    // Member j starts at byte j * 61. Its role sits at offset 7 and its level at
                    // offset 16, so member 1 reads bytes 68 and 77.
                    byte role = GameData.recordBuffer[0 + j * 0x3d + 7];
                    byte level = GameData.recordBuffer[0 + j * 0x3d + 8 + 8];
                    // Each member appends a space, the role's name (names index from roleTable
                    // column 7), the level and a fixed suffix.
                    slotParties[i] = new StringBuffer().append(slotParties[i]).append(" ").append(names[GameData.roleTable[role][7]]).append(level).append("\u7ea7").toString();
                }
            } else {
                // An empty slot gets a fixed label and keeps an empty party string, which marks it
                // as free for scene 20.
                slotPlaces[i] = "\u5b58\u6863\u4e3a\u7a7a";
            }
        }
    }

    public static void loadPersonState(String slotName) {
        try {
            // Passing true creates the store when it is missing. A slot with no saved state then
            // leaves GameData.states untouched.
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(slotName).append("personstate").toString(), true);
            if (store.getNumRecords() != 0) {
                try {
                    // Only record 1 is used. The values fill GameData.states row by row, so states
                    // must have the same shape as when it was saved. A shorter record stops the
                    // loop on an exception, and the values read so far are kept.
                    byte[] record = store.getRecord(1);
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                    DataInputStream dataStream = new DataInputStream(byteStream);
                    for (int row = 0; row < GameData.states.length; row++) {
                        for (int col = 0; col < GameData.states[row].length; col++) {
                            GameData.states[row][col] = dataStream.readShort();
                        }

                    }
                } catch (Exception ignored) {
                }
                store.closeRecordStore();
                store = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes every GameData.states entry row by row as a 16-bit short, the same order loadPersonState
     * reads it back, so the two loops must change together. Values outside the short range keep
     * only their low 16 bits.
     */
    public static void savePersonState(String slotName) {
        try {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(slotName).append("personstate").toString(), true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            try {
                for (int row = 0; row < GameData.states.length; row++) {
                    for (int col = 0; col < GameData.states[row].length; col++) {
                        // writeShort keeps the low 16 bits of each value, so loadPersonState reads
                        // back the same value only if it fits in a short.
                        dataStream.writeShort(GameData.states[row][col]);
                    }

                }
            } catch (Exception ignored) {
            }
            byte[] bytes = byteStream.toByteArray();
            // The first save to a store adds record 1, and every later save overwrites record 1,
            // the only record loadPersonState reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
            store = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads panelWidth, panelHeight and panelMetrics without setting them, so they must be filled
     * before this runs. GameData.teams[0][Display2.viewedIndex] must exist.
     */
    public void drawDetailPanel(Graphics g) {
        // Every position below derives from Display2.padding. The boxes are boxWidth wide, leaving
        // one padding at each side of the screen.
        int boxWidth = GameCanvas.screenWidth - Display2.padding * 2;
        int topBoxHeight = 60;
        int bottomBoxHeight = 120;
        int[] arrowBounds = new int[6];
        int[] titleBounds = new int[6];
        int[] iconBounds = new int[6];
        int[] labelBounds = new int[6];
        int rowGap = 2;
        int rowHeight = Display2.fontHeight + rowGap;
        int cellWidth = 50;
        String[] grade = { "\u96f6", "\u4e00", "\u4e8c", "\u4e09", "\u56db",
                "\u4e94", "\u516d", "\u4e03" };
        String[] labels = { "\u9636", "\u7ea7", "\u66b4", "\u901f", "\u81ea\u8eab\u6280\u80fd", "\u6cd5\u5b9d\u6280\u80fd" };
        Display2.drawTiledBackground(g);
        // The viewed member is read once for drawing. The key check at the end reads it again
        // through the same index.
        GameData member = GameData.teams[0][Display2.viewedIndex];
        drawFrame(g, (GameCanvas.screenWidth - panelWidth) / 2, Display2.padding, panelWidth, panelHeight, 13352821, 3);
        // panelMetrics is refilled with the bounds of sprite 8, then of sprite 17. Later rows use
        // panelMetrics[3], so they depend on sprite 17's height.
        uiSprites.computeBounds(panelMetrics, 8);
        uiSprites.drawAnim(g, 8, (GameCanvas.screenWidth - panelMetrics[2]) / 2, Display2.padding * 3, false);
        uiSprites.computeBounds(panelMetrics, 17);
        uiSprites.drawAnim(g, 17, (GameCanvas.screenWidth - panelWidth) / 2 - panelMetrics[2] + Display2.padding * 3, Display2.padding * 3, false);
        uiSprites.drawAnim(g, 18, (GameCanvas.screenWidth - panelWidth) / 2 + panelWidth - Display2.padding * 3, Display2.padding * 3, false);
        fonts[3].drawText("法宝", g, (GameCanvas.screenWidth - Display2.attrWidth * 2) / 2, Display2.padding * 2, 20);
        drawFrame(g, Display2.padding, Display2.padding * 4 + panelMetrics[3], boxWidth, topBoxHeight, 13352821, 3);
        g.setColor(7296039);
        g.fillRect(Display2.padding * 4, Display2.padding * 6 + panelMetrics[3], boxWidth - Display2.padding * 6, topBoxHeight - Display2.padding * 4);
        uiSprites.computeBounds(arrowBounds, 14);
        uiSprites.drawAnim(g, 14, Display2.padding, Display2.padding * 4 + panelMetrics[3] + topBoxHeight / 3, false);
        uiSprites.drawAnim(g, 15, Display2.padding + boxWidth - arrowBounds[2], Display2.padding * 4 + panelMetrics[3] + topBoxHeight / 3, false);

        Display2.leftArrow.setPosition(Display2.padding * 6, Display2.padding * 4 + panelMetrics[3] + topBoxHeight / 3);
        Display2.rightArrow.setPosition(Display2.padding + boxWidth - arrowBounds[2] - Display2.padding * 5, Display2.padding * 4 + panelMetrics[3] + topBoxHeight / 3);
        Display2.leftArrow.draw(g);
        Display2.rightArrow.draw(g);
        // stats[8] is the member's portrait frame in uiSprites and stats[7] its names index, the
        // same fields drawBattle uses for its status panel.
        uiSprites.drawAnim(g, member.stats[8], (GameCanvas.screenWidth - panelWidth) / 2 + Display2.padding * 3, panelHeight + Display2.padding * 5, false);
        uiSprites.drawAnim(g, 7, (GameCanvas.screenWidth - panelWidth) / 2 + Display2.padding, panelHeight + Display2.padding * 8 + 3, false);
        StringBuffer text = new StringBuffer();
        fonts[3].drawText(text.append("").append(names[member.stats[7]]).toString(), g, (GameCanvas.screenWidth - panelWidth) / 2 + Display2.padding * 3, panelHeight + Display2.padding * 9, 20);
        g.setColor(15920805);
        fonts[3].drawText("等级", g, GameCanvas.screenWidth / 2 - Display2.padding, panelHeight + Display2.padding * 5, 0);
        text = new StringBuffer();
        fonts[3].drawText(text.append("").append(member.stats[0]).toString(), g, GameCanvas.screenWidth / 2 + Display2.padding * 5, panelHeight + Display2.padding * 5 + 2, 0);
        fonts[3].drawText("级验", g, GameCanvas.screenWidth / 2 - Display2.padding, panelHeight + Display2.padding * 9, 0);
        text = new StringBuffer();
        // Experience is shown as stats[1] over the threshold for level stats[0], so stats[0] must
        // be a valid index into BalanceTables.thresholds.
        fonts[3].drawText(text.append("").append(member.stats[1]).append("/").append(BalanceTables.thresholds[member.stats[0]]).toString(),
                g, GameCanvas.screenWidth / 2 + Display2.padding * 5, panelHeight + Display2.padding * 9 + 2, 0);
        drawFrame(g, Display2.padding, Display2.padding * 2 + panelMetrics[3] + topBoxHeight, boxWidth, bottomBoxHeight, 13352821, 3);
        g.setColor(7296039);
        g.fillRect(Display2.padding * 4, Display2.padding * 4 + panelMetrics[3] + topBoxHeight, boxWidth - Display2.padding * 6, bottomBoxHeight - Display2.padding * 4);
        uiSprites.computeBounds(titleBounds, 13);
        uiSprites.drawAnim(g, 13, (GameCanvas.screenWidth - titleBounds[2]) / 2, Display2.padding * 5 + panelMetrics[3] + topBoxHeight, false);
        // stats[33] is the equipped treasure; each treasure takes 14 entries in the table
        if (member.stats[33] > 0) {
            iconSprites.computeBounds(iconBounds, 72);
            iconSprites.drawAnim(g, 72, (GameCanvas.screenWidth - iconBounds[2]) / 2, Display2.padding * 5 + panelMetrics[3] + topBoxHeight, false);
            // recordData rows are 14 shorts. Offset 11 is the icon frame and offset 6 the names
            // index, the same offsets the shop list uses.
            iconSprites.drawAnim(g, BalanceTables.recordData[member.stats[33] * 14 + 11], (GameCanvas.screenWidth - iconBounds[2]) / 2, Display2.padding * 5 + panelMetrics[3] + topBoxHeight, false);

            g.setColor(13352821);
            g.fillRect(Display2.padding * 5, Display2.padding * 5 + panelMetrics[3] + topBoxHeight, cellWidth, rowHeight);
            g.fillRect(Display2.padding * 5, Display2.padding * 7 + panelMetrics[3] + topBoxHeight + rowHeight, cellWidth, rowHeight);
            g.fillRect(GameCanvas.screenWidth - Display2.padding * 5 - cellWidth, Display2.padding * 5 + panelMetrics[3] + topBoxHeight, cellWidth, rowHeight);
            g.fillRect(GameCanvas.screenWidth - Display2.padding * 5 - cellWidth, Display2.padding * 7 + panelMetrics[3] + topBoxHeight + rowHeight, cellWidth, rowHeight);
            uiSprites.computeBounds(labelBounds, 58);
            uiSprites.drawAnim(g, 58, (GameCanvas.screenWidth - titleBounds[2]) / 2, Display2.padding * 5 + panelMetrics[3] + topBoxHeight + titleBounds[3], false);
            // gradeExp has seven entries per upgrade[0] tier, with upgrade[1] running from 1 to 7.
            // Tier 1, step 3 reads entry 9. The bar percent is upgrade[2] * 100 over that cost, so
            // 50 of 200 gives 25.
            Display2.drawProgressBar(g, 2933855, (GameCanvas.screenWidth - titleBounds[2]) / 2 + labelBounds[2], Display2.padding * 5 + panelMetrics[3] + topBoxHeight + titleBounds[3] + 2, titleBounds[2] - labelBounds[2], Display2.padding,
                    member.upgrade[2] * 100 / BalanceTables.gradeExp[member.upgrade[1] - 1 + member.upgrade[0] * 7]);
            text = new StringBuffer();
            fonts[4].drawText(text.append(member.upgrade[2]).append("/").append(BalanceTables.gradeExp[member.upgrade[1] - 1 + member.upgrade[0] * 7]).toString(), g,
                    (GameCanvas.screenWidth - titleBounds[2]) / 2 + labelBounds[2] + Display2.padding, Display2.padding * 5 + panelMetrics[3] + topBoxHeight + titleBounds[3], 0);
            g.setColor(0);
            text = new StringBuffer();
            // grade has eight entries, so upgrade[0] and upgrade[1] must stay within 0 to 7.
            g.drawString(text.append(grade[member.upgrade[0]]).append(labels[0]).toString(), Display2.padding * 5 + (cellWidth - Display2.cjkCharWidth * 2) / 2, Display2.padding * 5 + panelMetrics[3]
                    + topBoxHeight, 0);
            text = new StringBuffer();
            g.drawString(text.append(grade[member.upgrade[1]]).append(labels[1]).toString(), GameCanvas.screenWidth - Display2.padding * 5 - cellWidth
                    + (cellWidth - Display2.cjkCharWidth * 2) / 2, Display2.padding * 5 + panelMetrics[3] + topBoxHeight, 0);
            text = new StringBuffer();
            g.drawString(text.append("+").append(member.upgrade[3]).append("%").append(labels[2]).toString(), Display2.padding * 5 + cellWidth / 2, Display2.padding * 7
                    + panelMetrics[3] + topBoxHeight + rowHeight, 17);
            text = new StringBuffer();
            g.drawString(text.append("+").append(member.upgrade[4]).append(labels[3]).toString(), GameCanvas.screenWidth - Display2.padding * 5 - cellWidth + cellWidth / 2,
                    Display2.padding * 7 + panelMetrics[3] + topBoxHeight + rowHeight, 17);
            g.setColor(15920805);
            // Centering assumes every character is Display2.cjkCharWidth wide.
            g.drawString(names[BalanceTables.recordData[member.stats[33] * 14 + 6]], (GameCanvas.screenWidth - names[BalanceTables.recordData[member.stats[33] * 14
                    + 6]].length() * Display2.cjkCharWidth) / 2, Display2.padding * 5 + panelMetrics[3] + topBoxHeight + titleBounds[3] + Display2.padding * 2, 0);
        }

        g.setColor(0xffff00);
        g.drawString("确定", 3, GameCanvas.screenHeight - 2, 36);
        g.drawString("返回", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 2, 40);

        if (!GameCanvas.consumeKey(16390)) {
            if (!GameCanvas.consumeKey(32772)) {
                if (GameCanvas.consumeKey(16389)) {
                } else {
                    return;
                }
            }
            GameData current = GameData.teams[0][Display2.viewedIndex];
            if ((current.upgrade[1] == 7) || (current.stats[33] == 0)) {
                return;
            }
        }
    }

    public static boolean autoToggle = false;
    public static boolean encounterEnabled = true;
    public static boolean settingEnabled = true;
    public static int[] markerPos = new int[2];
    static int sceneParam;
    static int sceneTimer;
    static Cursor cursor;
    static Cursor dialogBox;
    static Cursor effectSprite;
    static Widget mainWidget;
    static Widget menuWidget;
    static Widget hudWidget;
    static Widget popupWidget;
    static int bgOffsetX;
    static int bgOffsetY;
    static int frameTick;
    static int scrollY;
    static int cloudX;
    static int cloudY;
    static int screenLockTick;
    static boolean dialogBoxOpen;
    static byte[] recordBytes = new byte[8];
    static int stepCount;
    static int dialogType;
    static int rowIndex;
    static int columnIndex;
    static boolean scriptActive;
    static int battleTick;
    static Image bgImage;
    static boolean isMusicPlaying;
    static int gameState;
    static int frameCounter;
    static boolean scrollingText = false;
    static boolean busy = false;
    static int cursorIndex;
    public static int chapterNo = 1;
    public static int sectionNo = 1;
    public static boolean hasStarted = false;
    public static boolean encounterToggleAllowed = true;
    public static int[] townLevels = {0, 4, 5, 6, 7, 8, 9, 11, 13};
    public static boolean menuLocked = false;

    /**
     * Draws one frame of the scene in gameState and reads its input. It always returns true. The
     * resume overlay at the end is drawn after the scene, so keys the scene consumed first do not
     * reach it.
     */
    public boolean renderScene(Graphics graphics) {
        graphics.setFont(GameCanvas.smallFont);
        // key code 42 toggles random encounters
        if (encounterToggleAllowed && GameCanvas.consumeKey(42)) {
            encounterEnabled = !encounterEnabled;
            // The flag flips even while fighting, in a dialog box, in a cutscene or busy. Only the
            // on-screen message is held back then.
            if (!fightMode && !dialogBoxOpen && !GameData.cutsceneActive && !busy) {
                if (encounterEnabled) {
                    showSystemMessage("不遇敌模式关闭");
                } else {
                    showSystemMessage("不遇敌模式开启");
                }
            }
        }
        // Incremented before the switch. Scene 5 then replaces it with the result of
        // dispatchCommand, so its progress steps are decided there.
        frameCounter++;
        // Each case draws one scene and reads its keys. A case that calls setScene changes
        // gameState at once, and the new scene is drawn from the next call on.
        switch (gameState) {
            case 0:
                // Scene 0 is the starting state and moves straight to the music prompt of scene
                // 15.
                setScene(15);
                break;
            case 1:
                // Shows dialogBox until it finishes, then plays animation 0 of cursor at the
                // screen centre, starts the cursor's track and releases both. Nulling cursor makes
                // changeScene(4) rebuild it and the shared sheets at once.
                GameCanvas.fillScreen(0);
                dialogBox.draw(graphics);
                if (dialogBox.finished) {
                    cursor.play(0, 15);
                    cursor.setPosition(GameCanvas.centerX, GameCanvas.centerY);
                    playTrack(cursor.data.trackId, -1);
                    cursor.release(true);
                    cursor = null;
                    dialogBox.release(true);
                    dialogBox = null;
                    System.gc();
                    setScene(4);
                }
                break;
            case 2:
                // Like scene 1 on a white screen, but it waits for cursor to finish instead of
                // dialogBox.
                GameCanvas.fillScreen(16777215);
                cursor.draw(graphics);
                if (cursor.finished) {
                    playTrack(cursor.data.trackId, -1);
                    cursor.release(true);
                    cursor = null;
                    dialogBox.release(true);
                    dialogBox = null;
                    System.gc();
                    setScene(4);
                }
                break;
            case 4:
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The backdrop offsets count down by 1 per frame and wrap from -(screenWidth +
                // borderRect[5]) back to screenWidth + borderRect[5].
                bgOffsetX--;
                bgOffsetY--;
                if (bgOffsetX < -(GameCanvas.screenWidth + borderRect[5])) {
                    bgOffsetX = GameCanvas.screenWidth + borderRect[5];
                }
                if (bgOffsetY < -(GameCanvas.screenWidth + borderRect[5])) {
                    bgOffsetY = GameCanvas.screenWidth + borderRect[5];
                }
                graphics.drawImage(bgImage, GameCanvas.centerX, 0, 17);
                // frameTick grows 6 px per frame until it reaches centerX minus half of
                // listRect[1]. From then on isActive holds and the title reads input.
                if (frameTick < GameCanvas.centerX - (listRect[1] >> 1)) {
                    frameTick += 6;
                } else {
                    isActive = true;
                }
                // scrollY moves up 7 px per frame until it is no greater than centerX minus half
                // of listRect[3].
                if (scrollY > GameCanvas.centerX - (listRect[3] >> 1)) {
                    scrollY -= 7;
                }
                if (cloudX < -listRect[4]) {
                    cloudX = GameCanvas.screenWidth;
                }
                if (cloudY < -listRect[4]) {
                    cloudY = GameCanvas.screenWidth;
                }
                updateSprites(graphics);
                if (isActive) {
                    // Left and right move menuSelection within 0 to cursorLimit, which is 7 on the
                    // title. moveCursor steps over 5, so the entries reached are 0 to 4 and 6 to
                    // 7.
                    updateIndex(2);
                    // The label is names[menuSelection]. Entry 2 appends names[7] or names[8]
                    // depending on isMusicPlaying.
                    String label = names[0 + menuSelection];
                    if (menuSelection == 2) {
                        label = label + (isMusicPlaying ? names[7] : names[8]);
                    }
                    fonts[5].drawText("h", graphics, GameCanvas.centerX + 3, GameCanvas.screenHeight - (GameCanvas.screenHeight > 220 ? 26 : 36), 17);
                    fonts[5].drawText(label, graphics, GameCanvas.centerX + 1, GameCanvas.screenHeight - (GameCanvas.screenHeight > 220 ? 23 : 33), 17);
                }
                // Confirm works only once the slide-in is done. It clears isActive, and the
                // frameTick check sets it again on the next frame.
                if (GameCanvas.consumeKey(32772) && isActive) {
                    isActive = false;
                    switch (menuSelection) {
                        case 0:
                            // Entries 0 and 1 go ahead only when requestPay((byte) 1) returns
                            // true. Entry 0 clears the title sprites, rearms the rain and starts a
                            // new game through startGame(-3), which leads to the loader with stage
                            // 0.
                            if (SmsPayManager.getInstance().requestPay((byte) 1)) {
                                clearSprites();
                                rainInit = true;
                                startGame(-3);
                                chapterNo = 1;
                                sectionNo = 1;
                                hasStarted = false;
                                GameData.storyFlag = false;
                                GameData.needsRefresh = true;
                                encounterToggleAllowed = false;
                            }
                            break;
                        case 1:
                            if (SmsPayManager.getInstance().requestPay((byte) 1)) {
                                // Entry 1 opens the save list in load mode with freshly read slot
                                // labels.
                                saveMode = false;
                                refreshSlots();
                                setScene(20);
                            }
                            break;
                        case 2:
                            // Entry 2 toggles music and starts track 0 or stops the current track.
                            // startTrack returns early while music is off, so the flag is flipped
                            // first.
                            isMusicPlaying = !isMusicPlaying;
                            if (isMusicPlaying) {
                                playTrack(0, -1);
                            } else {
                                stopTrack();
                            }
                            break;
                        case 3:
                            setScene(9);
                            break;
                        case 4:
                            setScene(10);
                            break;
                        case 6:
                            // Entry 6 clears GameCanvas.running. Entries 3 and 4 open the text
                            // scenes 9 and 10.
                            GameCanvas.running = false;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 5:
                // changeScene(5) leaves frameCounter at -1, and the increment above makes it 0, so
                // the first call resets data and returns 9. Later frames add 1 each, loading image
                // slot frameCounter - 10 and then the layout at 10 + imageCount. 10 + imageCount
                // must therefore not exceed 130.
                frameCounter = dispatchCommand(currentChunk, frameCounter);
                GameCanvas.fillScreen(0);
                graphics.drawImage(loadingLogo, GameCanvas.centerX, GameCanvas.centerY - 70, 17);
                graphics.setColor(16777215);
                graphics.drawString("载入中...", GameCanvas.centerX, GameCanvas.centerY + 50, 17);
                // The clip reveals loadingTile copies from the left in step with progress. On a
                // 240 px screen, step 65 shows 65 * 240 / 130 = 120 px.
                graphics.setClip(0, GameCanvas.screenHeight - 90, frameCounter * GameCanvas.screenWidth / 130, 90);
                for (int i = 0; i < listRect[0]; i++) {
                    graphics.drawImage(loadingTile, i * listRect[1], GameCanvas.screenHeight - 40, 0);
                }
                // The runner sprite and the phone marker follow the right edge of the revealed
                // strip.
                backgroundCursor.setPosition(frameCounter * GameCanvas.screenWidth / 130 - 20, GameCanvas.screenHeight - 46, false);
                backgroundCursor.draw(graphics);
                graphics.drawImage(phone, frameCounter * GameCanvas.screenWidth / 130, GameCanvas.screenHeight - 53, 24);
                // The current tip is shown during loading. It is drawn with scroll false, so it is
                // cut into fixed-length lines.
                drawScrollText(graphics, tipTexts[tipIndex], 10, 20, GameCanvas.screenWidth - 20, 80, 16777215, false);
                // At step 130 the load is done. The next tip is queued for the following load, the
                // loading images and the runner are dropped, and scene 7 starts with a freshly
                // reset camera.
                if (frameCounter == 130) {
                    if (++tipIndex > tipTexts.length - 1) {
                        tipIndex = 0;
                    }
                    loadingLogo = null;
                    phone = null;
                    loadingTile = null;
                    backgroundCursor.release(true);
                    backgroundCursor = null;
                    GameData.lastSceneId = -1;
                    Camera.reset();
                    setScene(7);
                }
                break;
            case 6:
                // Chunk picker: confirm sets currentChunk from menuSelection and calls
                // setScene(14), which changeScene turns into the loader, scene 5.
                if (GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16390)) {
                    currentChunk = menuSelection;
                    setScene(14);
                    break;
                }
                if (GameCanvas.consumeKey(16389)) {
                    setScene(4);
                }
                break;
            case 7:
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Nothing is drawn while busy is set, so the previous frame stays on screen.
                if (!busy) {
                    // While scrollingText is set, the map is replaced by the scrolling story text
                    // further down this case.
                    if (!scrollingText) {
                        // During a transition all queued keys are dropped every frame, so no input
                        // reaches the map until the transition ends.
                        if (transitionStep >= 0) {
                            GameCanvas.clearKeys();
                        }
                        if (autoToggle) {
                            GameData.hero.autoMode = !GameData.hero.autoMode;
                        }
                        Camera.paint(graphics);
                        // The tutorial and dim overlays share overlayPixels and fill it with the
                        // same alpha-85 black, so whichever builds it first serves both.
                        if (isTutorial) {
                            if (overlayPixels == null) {
                                overlayPixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
                                for (int i = 0; i < GameCanvas.screenWidth * GameCanvas.screenHeight; i++) {
                                    overlayPixels[i] = colorTint;
                                }
                            }
                            graphics.drawRGB(overlayPixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
                        }
                        if (dimOverlay) {
                            if (overlayPixels == null) {
                                overlayPixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
                                for (int i = 0; i < GameCanvas.screenWidth * GameCanvas.screenHeight; i++) {
                                    overlayPixels[i] = 1426063360;
                                }
                            }
                            graphics.drawRGB(overlayPixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
                            // Rain is drawn only under the dim overlay. Once the overlay is off
                            // and the rain has been seeded, the drops and the overlay buffer are
                            // freed.
                            drawRain(graphics);
                        } else if (!rainInit && rainParticles != null) {
                            rainParticles = null;
                            overlayPixels = null;
                        }
                        // A running script draws over the map, and 16390 ends it at once through
                        // closeScript.
                        if (scriptActive) {
                            drawScript(graphics);
                            if (GameCanvas.consumeKey(16390)) {
                                closeScript();
                            }
                        }
                        // The main HUD menu is drawn only when no script, fight, dialog box,
                        // transition or cutscene owns the screen.
                        if (!scriptActive && !fightMode && !dialogBoxOpen && transitionStep < 0 && !GameData.cutsceneActive) {
                            drawMainMenu(graphics);
                        }
                        if (fightMode) {
                            drawBattle(graphics);
                        }
                        if (dialogBoxOpen) {
                            drawDialogBox(graphics);
                        }
                        if (transitionStep >= 0) {
                            drawTransition(graphics);
                        }
                        if (Camera.exitReached) {
                            dimOverlay = false;
                            Camera.stop();
                            // Exit targets within 0..chunkCount-1 load that chunk through the
                            // loading scene. -2 opens the scene 12 prompt. Any other target either
                            // ends the run at the title (last stage) or advances to the next
                            // stage.
                            if (Camera.exitTarget >= 0 && Camera.exitTarget < chunkCount) {
                                currentChunk = Camera.exitTarget;
                                setScene(5);
                            } else if (Camera.exitTarget == -2) {
                                refreshSlots();
                                setScene(12);
                            } else if (stageIndex == stageTable.length - 1) {
                                setScene(4);
                            } else {
                                stageIndex++;
                                startGame(-1);
                            }
                        } else if (!fightMode && !dialogBoxOpen && !GameData.cutsceneActive && !dimOverlay && !menuLocked) {
                            // 16389 opens the menu scene 8 and 16390 opens the system menu scene
                            // 23. Confirm, or touching the nearby NPC, interacts with that NPC.
                            if (GameCanvas.consumeKey(16389)) {
                                setScene(8);
                            } else if (GameCanvas.consumeKey(16390)) {
                                setScene(23);
                            } else if (GameData.nearbyNpc != null && (GameCanvas.consumeKey(32772) || GameData.nearbyNpc.isTouched(GameData.touchRect))) {
                                // npcType 95 talks. 97 is a chest that needs item 106: one is used
                                // and the game is saved to the current slot at once. Any other
                                // type turns the hero toward the NPC and runs its script.
                                switch (GameData.nearbyNpc.npcType) {
                                    case 95:
                                        GameData.talkTo(GameData.nearbyNpc);
                                        break;
                                    case 97:
                                        if (GameData.itemCounts[106] > 0) {
                                            GameData.openChest(GameData.nearbyNpc);
                                            GameData.itemCounts[106]--;
                                            GameData.saveSlot(baxianNames[saveSlotIndex], 2);
                                            savePersonState(baxianNames[saveSlotIndex]);
                                            GameData.saveSettings(baxianNames[saveSlotIndex]);
                                            refreshSlots();
                                            break;
                                        }
                                        // Without item 106, gameState is set to 30 directly, so
                                        // changeScene's setup and its clearing of busy are
                                        // skipped.
                                        gameState = 30;
                                        System.out.println("没有金钥匙！！");
                                        break;
                                    default:
                                        GameData.hero.faceTarget(GameData.nearbyNpc);
                                        startScript(GameData.nearbyNpc.scriptId());
                                        break;
                                }
                            }
                        }
                        if (!fightMode) {
                            graphics.setColor(16711680);
                            // The chunk name is drawn at the top left whenever no fight is
                            // running, over scripts and dialog boxes too.
                            graphics.drawString(mapNames[currentChunk], 10, 10, 0);
                        }
                        break;
                    }
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // Holding 32772 scrolls the story 5 px per frame instead of 2.
                    if (GameCanvas.isKeyHeld(32772)) {
                        cgScrollY -= 5;
                    } else {
                        cgScrollY -= 2;
                    }
                    // Lines are 25 px apart. Text taller than the screen stops when its last line
                    // reaches the bottom, and shorter text stops with its last line at centerY.
                    // For example, 20 lines on a 320 px screen stop at 320 - 500 = -180.
                    if (cgLines.length * GameCanvas.smallFont.getHeight() > GameCanvas.screenHeight) {
                        if (cgScrollY < GameCanvas.screenHeight - cgLines.length * 25) {
                            cgScrollY = GameCanvas.screenHeight - cgLines.length * 25;
                        }
                        // Leaving needs cgScrollY to equal the stop point exactly. The clamp above
                        // makes sure it gets there.
                        if (cgScrollY == GameCanvas.screenHeight - cgLines.length * 25 && (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(16388))) {
                            scrollingText = false;
                        }
                    } else {
                        if (cgScrollY < GameCanvas.centerY - cgLines.length * 25) {
                            cgScrollY = GameCanvas.centerY - cgLines.length * 25;
                        }
                        if (cgScrollY == GameCanvas.centerY - cgLines.length * 25 && (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(16388))) {
                            scrollingText = false;
                        }
                    }
                    if (cgImage != null) {
                        graphics.drawImage(cgImage, GameCanvas.screenWidth / 2, cgImage.getHeight() / 2, 3);
                    }
                    graphics.setColor(0);
                    if (cgLines != null) {
                        for (int i = 0; i < cgLines.length; i++) {
                            // Only lines whose y lies between 0 and the screen height are drawn.
                            if (cgScrollY + i * 25 <= GameCanvas.screenHeight && cgScrollY + i * 25 >= 0) {
                                graphics.drawString(cgLines[i], GameCanvas.centerX, cgScrollY + i * 25, 17);
                            }
                        }
                    }
                }
                break;
            case 8:
                MenuScreen.renderCurrent(graphics);
                break;
            case 9:
            case 10:
                // Scenes 9 and 10 share one layout. Keys 32768 and 32769 scroll the list, and
                // scene 9 draws panel type 0 while scene 10 draws type 1.
                drawFrame(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 15787678, 2);
                scrollList(listPanel);
                drawPanel(graphics, gameState == 9 ? 0 : 1, 0, 0, false);
                // Leaving passes 3 for scene 9 or 4 for scene 10 as the selection of the scene
                // returned to, since changeScene stores its second argument in menuSelection.
                if (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16390)) {
                    // When returnScene is 8, the return always uses mode 3 and also sets panelMode to
                    // 3.
                    if (returnScene == 8) {
                        changeScene(returnScene, 3);
                        panelMode = 3;
                    } else {
                        changeScene(returnScene, gameState == 9 ? 3 : 4);
                    }
                }
                break;
            case 12:
                // Prompt drawn with names[20]. 16390 returns to the title, and 16389 opens the
                // save list in load mode.
                drawDialog(graphics, names[20], names[24], names[25], true);
                if (GameCanvas.consumeKey(16390)) {
                    setScene(4);
                } else if (GameCanvas.consumeKey(16389)) {
                    saveMode = false;
                    setScene(20);
                }
                break;
            case 13:
                // Prompt drawn with names[18]. 16390 returns to the title and 16389 goes to the
                // exit screen, scene 26.
                drawDialog(graphics, names[18], names[24], names[25], true);
                if (GameCanvas.consumeKey(16390)) {
                    setScene(4);
                } else if (GameCanvas.consumeKey(16389)) {
                    setScene(26);
                }
                break;
            case 14:
                // 16389 goes back to the title. 16390 or 32772 starts the loader for currentChunk.
                drawLevelInfo(graphics);
                if (GameCanvas.consumeKey(16389)) {
                    setScene(4);
                } else if (GameCanvas.consumeKey(16390) || GameCanvas.consumeKey(32772)) {
                    setScene(5);
                }
                break;
            case 15:
                // Music prompt shown at start-up: 16390 or 32772 continues with music off, 16389
                // with music on. Both lead to the title, which starts track 0 only when music is
                // on.
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(1192779);
                graphics.fillRect(2, GameCanvas.screenHeight - 21, 18, 18);
                graphics.fillRect(GameCanvas.screenWidth - 21, GameCanvas.screenHeight - 21, 18, 18);
                graphics.setColor(12176844);
                graphics.drawLine(0, GameCanvas.screenHeight - 30, GameCanvas.screenWidth, GameCanvas.screenHeight - 30);
                graphics.drawRect(1, GameCanvas.screenHeight - 22, 20, 20);
                graphics.drawRect(GameCanvas.screenWidth - 22, GameCanvas.screenHeight - 22, 20, 20);
                graphics.setColor(362688);
                graphics.drawLine(0, GameCanvas.screenHeight - 29, GameCanvas.screenWidth, GameCanvas.screenHeight - 29);
                graphics.drawRect(2, GameCanvas.screenHeight - 21, 18, 18);
                graphics.drawRect(GameCanvas.screenWidth - 21, GameCanvas.screenHeight - 21, 18, 18);
                graphics.setColor(1130591);
                graphics.drawLine(0, GameCanvas.screenHeight - 28, GameCanvas.screenWidth, GameCanvas.screenHeight - 28);
                graphics.drawImage(promptImage, GameCanvas.screenWidth >> 1, 50, 17);
                graphics.setColor(16777215);
                graphics.drawString(names[29], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 55, 17);
                graphics.drawString(names[24], 3, GameCanvas.screenHeight - 1, 36);
                graphics.drawString(names[25], GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 1, 40);
                if (GameCanvas.consumeKey(16390) || GameCanvas.consumeKey(32772)) {
                    isMusicPlaying = false;
                    setScene(4);
                } else if (GameCanvas.consumeKey(16389)) {
                    isMusicPlaying = true;
                    setScene(4);
                }
                break;
            case 16:
                // Shop types 4 and 3 hand the whole frame to the forge and sell screens, which
                // changeScene(16) created.
                if (GameData.shopType == 4) {
                    MenuScreen.forgeScreen.handleInput();
                    MenuScreen.forgeScreen.drawScreen(graphics);
                    break;
                }
                if (GameData.shopType == 3) {
                    MenuScreen.inventoryScreen.paintSell(graphics);
                    break;
                }
                // Other shops draw the buy list through drawPanel with panelMode as its state.
                // changeScene(16) set panelMode to 4, the shop layout.
                drawPanel(graphics, panelMode, 4, 5, false);
                if (dialogBoxOpen) {
                    drawDialogBox(graphics);
                    break;
                }
                switch (panelMode) {
                    case 4:
                        if (buyDialogOpen) {
                            if (GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16389)) {
                                // A purchase needs money of at least totalPrice. That amount is
                                // deducted and buyQuantity of the item under cursorIndex +
                                // scrollOffset is added.
                                if (totalPrice <= GameData.money) {
                                    buyDialogOpen = !buyDialogOpen;
                                    GameData.money -= totalPrice;
                                    GameData.addItem(BalanceTables.groupIds[GameData.shopGroup][cursorIndex + scrollOffset], buyQuantity);
                                    // The amount goes back to 1 after each purchase, so the next
                                    // dialog starts at 1.
                                    buyQuantity = 1;
                                } else {
                                    showSystemMessage("金钱不足!");
                                }
                            }
                            // 16390 inside the dialog closes it and resets the amount, leaving the
                            // list as it was.
                            if (GameCanvas.consumeKey(16390)) {
                                buyDialogOpen = !buyDialogOpen;
                                buyQuantity = 1;
                            }
                        } else {
                            // On the list, confirm opens the buy dialog. 16390 leaves for the map
                            // with the list back at the top.
                            if (GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16389)) {
                                buyDialogOpen = !buyDialogOpen;
                            }
                            if (GameCanvas.consumeKey(16390)) {
                                cursorIndex = 0;
                                scrollOffset = 0;
                                setScene(7);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                // Scene 17 is the in-battle skill or item list. panelMode 0 lists own skills, 1
                // treasure skills and 2 items.
                paintScreen(graphics, panelMode);
                if (dialogBoxOpen) {
                    drawDialogBox(graphics);
                }
                if (GameCanvas.consumeKey(32772) && !dialogBoxOpen) {
                    switch (panelMode) {
                        case 0:
                        case 1: {
                            // Mode 0 reads the skill id from stats starting at 38, and mode 1
                            // reads it from treasureSkills starting at 1. The counts sit just before
                            // the lists, in stats[37] and treasureSkills[0].
                            cursorStep = panelMode == 0 ? actingUnit.stats[38 + scrollOffset + cursorIndex] : actingUnit.treasureSkills[1 + scrollOffset + cursorIndex];
                            enemySide = BalanceTables.skillTable[cursorStep][5] == 1;
                            short skillCount = panelMode == 0 ? actingUnit.stats[37] : actingUnit.treasureSkills[0];
                            // The mana cost is the skill's column 6 plus 5 for each level above 1,
                            // so column 6 of 20 at level 3 costs 20 + 15 - 5 = 30. getStat(13) is
                            // compared against it as the available mana.
                            int manaCost = BalanceTables.skillTable[cursorStep][6] + actingUnit.stats[0] * 5 - 5;
                            if (actingUnit.getStat(13) >= manaCost && skillCount != 0) {
                                scrollOffset = 0;
                                cursorIndex = 0;
                                targetSide = BalanceTables.skillTable[cursorStep][5] == 1 ? 1 : 0;
                                targetSlot = GameData.pickTarget(targetSide, false);
                                // State 6 of drawBattle chooses the target next. Cursor animation
                                // 57 marks side 1 and animation 59 marks side 0.
                                battleState = 6;
                                setScene(7);
                                if (targetSide == 1) {
                                    cursor.play(57, 15);
                                } else {
                                    cursor.play(59, 15);
                                }
                            }
                            if (actingUnit.getStat(13) < manaCost && skillCount != 0) {
                                showSystemMessage("魔法值不足!");
                            }
                            break;
                        }
                        case 2:
                            cursor.play(59, 15);
                            // LevelSelect.selectedItem() gives 0 when nothing is chosen, which
                            // keeps the list open. Item 105 is spent at once on every enemy. Any
                            // other item goes to state 12 with a party target.
                            cursorStep = LevelSelect.selectedItem();
                            if (cursorStep != 0) {
                                battleState = 12;
                                setScene(7);
                                if (cursorStep == 105) {
                                    GameData.itemCounts[105]--;
                                    strikeAllEnemies();
                                    break;
                                }
                                targetSlot = GameData.pickTarget(0, false);
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (GameCanvas.consumeKey(16390) && !dialogBoxOpen) {
                    // Cancel returns to the map with the dialog box open as type 5, the command grid,
                    // and the list reset.
                    dialogType = 5;
                    scrollOffset = 0;
                    cursorIndex = 0;
                    dialogBoxOpen = true;
                    setScene(7);
                }
                break;
            case 18:
                drawDialog(graphics, names[21], names[24], names[25], true);
                // 16389 stops the camera and returns to the title. 16390 returns to the system
                // menu with entry 4 selected.
                if (GameCanvas.consumeKey(16389)) {
                    Camera.stop();
                    setScene(4);
                } else if (GameCanvas.consumeKey(16390)) {
                    // Leaving the tutorial here also frees its overlay buffer.
                    if (isTutorial) {
                        isTutorial = false;
                        overlayPixels = null;
                    }
                    setScene(23);
                    menuSelection = 4;
                }
                break;
            case 19:
                drawDialog(graphics, names[22], names[24], names[25], true);
                // 16389 opens the save list, and 16390 returns to menu scene 8 with panelMode 3
                // and entry 4.
                if (GameCanvas.consumeKey(16389)) {
                    setScene(20);
                } else if (GameCanvas.consumeKey(16390)) {
                    setScene(8);
                    panelMode = 3;
                    menuSelection = 4;
                }
                break;
            case 20:
                drawSaveList(graphics);
                // Keys 16388 and 16389 act on the highlighted slot. A touch confirmation sets
                // confirmed instead, which is handled just below.
                if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(16389)) {
                    // saveMode means this list saves. Otherwise it loads the chosen slot.
                    if (saveMode) {
                        System.out.println("levelID = " + currentChunk);
                        if (debugData[2] == 0) {
                            if (1 != 0) {
                                // A slot with a party summary is in use, so scene 25 asks before
                                // overwriting it. An empty slot is written at once: the slot
                                // record, the person state and the settings, after which the
                                // labels are read again.
                                if (!slotParties[saveSlotIndex].equals("")) {
                                    gameState = 25;
                                } else {
                                    GameData.saveSlot(baxianNames[saveSlotIndex], 2);
                                    savePersonState(baxianNames[saveSlotIndex]);
                                    GameData.saveSettings(baxianNames[saveSlotIndex]);
                                    refreshSlots();
                                }
                            }
                        } else if (!slotParties[saveSlotIndex].equals("")) {
                            gameState = 25;
                        } else {
                            GameData.saveSlot(baxianNames[saveSlotIndex], 2);
                            savePersonState(baxianNames[saveSlotIndex]);
                            GameData.saveSettings(baxianNames[saveSlotIndex]);
                            refreshSlots();
                        }
                    } else {
                        if (returnScene != 23) {
                            // Coming from the in-game menu (scene 23) the current sprites are
                            // kept, and from elsewhere they are cleared first.
                            clearSprites();
                        }
                        // Person state is loaded before the slot, and startGame(-2) runs only
                        // after both are loaded.
                        loadPersonState(baxianNames[saveSlotIndex]);
                        // GameData.loadSlot reads the slot first, then startGame(-2) reads stage
                        // and chunk from it and sends the game to the loader.
                        GameData.loadSlot(baxianNames[saveSlotIndex]);
                        startGame(-2);
                        GameData.needsRefresh = true;
                        busy = false;
                    }
                }
                if (confirmed) {
                    confirmed = false;
                    if (saveMode) {
                        System.out.println("levelID = " + currentChunk);
                        if (debugData[2] == 0) {
                            // The touch save checks townLevels while debugData[2] is 0. Saving is
                            // then allowed only in those chunks, so chunk 7 saves but chunk 10
                            // does nothing.
                            boolean allowed = false;
                            int i = 0;
                            while (i < townLevels.length) {
                                if (townLevels[i] == currentChunk) {
                                    allowed = true;
                                    break;
                                }
                                i++;
                            }
                            if (allowed) {
                                if (!slotParties[saveSlotIndex].equals("")) {
                                    gameState = 25;
                                } else {
                                    GameData.saveSlot(baxianNames[saveSlotIndex], 2);
                                    savePersonState(baxianNames[saveSlotIndex]);
                                    GameData.saveSettings(baxianNames[saveSlotIndex]);
                                    refreshSlots();
                                }
                            }
                        } else if (!slotParties[saveSlotIndex].equals("")) {
                            gameState = 25;
                        } else {
                            GameData.saveSlot(baxianNames[saveSlotIndex], 2);
                            savePersonState(baxianNames[saveSlotIndex]);
                            GameData.saveSettings(baxianNames[saveSlotIndex]);
                            refreshSlots();
                        }
                    } else {
                        if (returnScene != 23) {
                            clearSprites();
                        }
                        loadPersonState(baxianNames[saveSlotIndex]);
                        GameData.loadSlot(baxianNames[saveSlotIndex]);
                        startGame(-2);
                        GameData.needsRefresh = true;
                        busy = false;
                    }
                }
                // 16390 returns to the scene that opened the list, with the menu entry set as in
                // drawSaveList's back area.
                if (GameCanvas.consumeKey(16390)) {
                    setScene(returnScene);
                    if (returnScene == 23) {
                        menuSelection = saveMode ? 0 : 1;
                    } else {
                        menuSelection = 1;
                    }
                }
                break;
            case 22:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The skip box is drawn at the lower right. Its text and position arguments are
                // ignored.
                drawSkipButton("", graphics, 1, 1);
                if (GameCanvas.isKeyHeld(32772)) {
                    cgScrollY -= 5;
                } else {
                    cgScrollY -= 2;
                }
                // The scroll stops when the last line is 40 px above the bottom, leaving room for
                // the skip box. 10 lines on a 320 px screen stop at 320 - 250 - 40 = 30.
                if (cgScrollY < GameCanvas.screenHeight - cgLines.length * 25 - 40) {
                    cgScrollY = GameCanvas.screenHeight - cgLines.length * 25 - 40;
                }
                // The skip area is rebuilt only while the pointer is active. Otherwise
                // Display2.rect keeps the rectangle some earlier code left in it.
                if (!GameCanvas.pointerIdle) {
                    Display2.setRect(Display2.rect, GameCanvas.screenWidth - GameCanvas.chineseCharWidth * 2 - 10, GameCanvas.screenHeight - GameCanvas.fontHeight - 6, GameCanvas.screenWidth - GameCanvas.chineseCharWidth * 2 - 10 + GameCanvas.chineseCharWidth * 2 + 10,
                            GameCanvas.screenHeight - GameCanvas.fontHeight - 6 + GameCanvas.fontHeight);
                }
                // Skipping, by 16390 or a tap, frees the story image and text and starts a new
                // game the same way title entry 0 does.
                if (GameCanvas.consumeKey(16390) || GameCanvas.pointerInArea(Display2.rect)) {
                    cgLines = null;
                    cgImage = null;
                    rainInit = true;
                    startGame(-3);
                    chapterNo = 1;
                    sectionNo = 1;
                    hasStarted = false;
                    GameData.storyFlag = false;
                    GameData.needsRefresh = true;
                    encounterToggleAllowed = false;
                }
                if (cgImage != null) {
                    graphics.drawImage(cgImage, GameCanvas.screenWidth / 2, cgImage.getHeight() / 2, 3);
                }
                graphics.setColor(0);
                if (cgLines != null) {
                    for (int i = 0; i < cgLines.length; i++) {
                        // Lines are drawn only while their y lies between 0 and 40 px above the
                        // bottom, so they never overlap the skip box.
                        if (cgScrollY + i * 25 <= GameCanvas.screenHeight - 40 && cgScrollY + i * 25 >= 0) {
                            graphics.drawString(cgLines[i], GameCanvas.centerX, cgScrollY + i * 25, 17);
                        }
                    }
                }
                break;
            case 23:
                // Keeps the in-game menu selection within the range passed to moveCursor.
                menuSelection = moveCursor(menuSelection, 0, 5, 1);
                drawPanel(graphics, 2, 0, 0, false);
                // Entry 0 saves, 1 loads, 2 toggles music, 3 opens text scene 9 and 4 opens the
                // quit prompt. Each save or load entry reads the slot labels again first.
                if (GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16389)) {
                    switch (menuSelection) {
                        case 0:
                            saveMode = true;
                            refreshSlots();
                            setScene(20);
                            break;
                        case 1:
                            saveMode = false;
                            refreshSlots();
                            setScene(20);
                            break;
                        case 2:
                            isMusicPlaying = !isMusicPlaying;
                            if (!isMusicPlaying) {
                                stopTrack();
                            } else if (fightMode) {
                                playTrack(1, -1);
                            } else {
                                playChunkTrack();
                            }
                            break;
                        case 3:
                            setScene(9);
                            break;
                        case 4:
                            setScene(18);
                            break;
                        default:
                            break;
                    }
                }
                if (GameCanvas.consumeKey(16390)) {
                    setScene(7);
                }
                // drawPanel, called above in this same frame, sets isWaiting when the selected row
                // is tapped again. It then runs the same action as confirm.
                if (isWaiting) {
                    isWaiting = false;
                    switch (menuSelection) {
                        case 0:
                            saveMode = true;
                            refreshSlots();
                            setScene(20);
                            break;
                        case 1:
                            saveMode = false;
                            refreshSlots();
                            setScene(20);
                            break;
                        case 2:
                            isMusicPlaying = !isMusicPlaying;
                            if (!isMusicPlaying) {
                                stopTrack();
                            } else if (fightMode) {
                                playTrack(1, -1);
                            } else {
                                playChunkTrack();
                            }
                            break;
                        case 3:
                            setScene(9);
                            break;
                        case 4:
                            setScene(18);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 24:
                // Scene 24 starts the talk with the nearby NPC and returns to the map in the same
                // frame.
                GameData.talkTo(GameData.nearbyNpc);
                setScene(7);
                break;
            case 25:
                GameCanvas.fillScreen(0);
                graphics.setColor(16777215);
                graphics.drawString("是否覆盖存档?", GameCanvas.centerX, GameCanvas.centerY, 17);
                graphics.drawString(names[17], 5, GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 3, 0);
                graphics.drawString(names[16], GameCanvas.screenWidth - 5, GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 3, 24);
                // Touching the back area returns to the list.
                if (!GameCanvas.pointerIdle) {
                    Display2.setRect(Display2.rect, GameCanvas.screenWidth - Display2.cjkCharWidth * 2 - Display2.cjkCharWidth / 2, GameCanvas.screenHeight - Display2.fontHeight, GameCanvas.screenWidth - Display2.cjkCharWidth * 2 - Display2.cjkCharWidth / 2 + Display2.cjkCharWidth * 2, GameCanvas.screenHeight);
                    if (GameCanvas.pointerInArea(Display2.rect)) {
                        gameState = 20;
                    }
                }
                // 16389 or 32772 overwrites the slot. Returning to the list is done by writing
                // gameState, not through changeScene, so returnScene and saveSlotIndex keep their
                // values.
                if (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(32772)) {
                    GameData.saveSlot(baxianNames[saveSlotIndex], 2);
                    savePersonState(baxianNames[saveSlotIndex]);
                    GameData.saveSettings(baxianNames[saveSlotIndex]);
                    refreshSlots();
                    gameState = 20;
                } else if (GameCanvas.consumeKey(16390)) {
                    gameState = 20;
                }
                break;
            case 26:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(16777215);
                // Exit screen: 16390 ends the game. 16389 first asks the platform to open a page,
                // and a failed request is only printed before the game ends.
                graphics.drawString("更多精彩游戏", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 30, 17);
                graphics.drawString("尽在游戏频道", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
                graphics.drawString("wap.portal.example", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 30, 17);
                graphics.setColor(16777215);
                graphics.drawString(names[24], 3, GameCanvas.screenHeight - 1, 36);
                graphics.drawString(names[25], GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 1, 40);
                if (GameCanvas.consumeKey(16390)) {
                    GameCanvas.running = false;
                } else if (GameCanvas.consumeKey(16389)) {
                    try {
                        GameMidlet.m.platformRequest("http://games.portal.example/gamecms/go/jpgd");
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }
                    GameCanvas.running = false;
                }
                break;
            case 27:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(16777215);
                // Confirmation before leaving for the page. 16390 returns to the title. 16389, or
                // a tap on the right soft-key area, makes the platform request and ends the game.
                graphics.drawString("你确定访问游戏频道", GameCanvas.screenWidth >> 1,
                        (GameCanvas.screenHeight >> 1) - 30, 17);
                graphics.drawString("并退出游戏吗？", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
                graphics.setColor(16777215);
                graphics.drawString(names[24], 3, GameCanvas.screenHeight - 1, 36);
                graphics.drawString(names[25], GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 1, 40);
                if (GameCanvas.consumeKey(16390)) {
                    setScene(4);
                } else if (GameCanvas.consumeKey(16389)) {
                    try {
                        GameMidlet.m.platformRequest("http://games.portal.example/gamecms/go/jpgd");
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }
                    GameCanvas.running = false;
                }
                if (!GameCanvas.pointerIdle) {
                    graphics.setColor(0x00ff00);
                    Display2.setRect(Display2.rect, 0, GameCanvas.screenHeight - Display2.fontHeight,
                            Display2.cjkCharWidth * 2 + Display2.padding * 2,
                            GameCanvas.screenHeight - Display2.fontHeight + Display2.fontHeight + Display2.padding * 2);
                    if (GameCanvas.pointerInArea(Display2.rect)) {
                        setScene(4);
                    }
                    Display2.setRect(Display2.rect, GameCanvas.screenWidth - 25,
                            GameCanvas.screenHeight - 21, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 1);
                    System.out.println("key");
                    if (GameCanvas.pointerInArea(Display2.rect)) {
                        System.out.println("点击右软键");
                        try {
                            GameMidlet.m.platformRequest("http://games.portal.example/gamecms/go/jpgd");
                        } catch (ConnectionNotFoundException e) {
                            e.printStackTrace();
                        }
                        GameCanvas.running = false;
                    }
                }
                break;
            case 28:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(16777215);
                // Resume prompt drawn as a scene. 16389 writes noSelection into gameState and
                // 16390 ends the game.
                graphics.drawString("是否恢复游戏？", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 33);
                graphics.drawString("是", 4, GameCanvas.screenHeight - 2, 36);
                graphics.drawString("否", GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 2, 40);
                if (GameCanvas.consumeKey(16389)) {
                    gameState = noSelection;
                    System.out.println("gameState===3===" + gameState);
                } else if (GameCanvas.consumeKey(16390)) {
                    GameCanvas.running = false;
                }
                break;
            case 30: {
                int panelWidth = GameCanvas.screenWidth;
                int panelHeight = Display2.fontHeight + 10;
                int buttonSize = Display2.fontHeight + 6;
                // Shown when a chest is opened without item 106. Every answer only returns to the
                // map by writing gameState 7.
                drawFrame(graphics, (GameCanvas.screenWidth - panelWidth) / 2, (GameCanvas.screenHeight - panelHeight) / 2, panelWidth, panelHeight, 7296039, 3);
                graphics.setColor(16777215);
                graphics.drawString("金钥匙不足,是否购买？", GameCanvas.centerX, (GameCanvas.screenHeight - panelHeight) / 2 + 5, 17);
                Display2.drawButton(graphics, "是", 10, GameCanvas.centerY + 30, buttonSize, buttonSize, 4);
                Display2.drawButton(graphics, "否", GameCanvas.screenWidth - buttonSize - 11, GameCanvas.centerY + 30, buttonSize, buttonSize, 4);
                if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(16389)) {
                    gameState = 7;
                } else if (GameCanvas.consumeKey(16390)) {
                    gameState = 7;
                }
                break;
            }
            case 50:
                drawDetailPanel(graphics);
                break;
            default:
                break;
        }
        // The resume overlay is drawn over any scene. 16389 hides it and restarts the current
        // track, and 16390 ends the game.
        if (resumePrompt) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("是否恢复游戏？", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 33);
            graphics.drawString("是", 4, GameCanvas.screenHeight - 2, 36);
            graphics.drawString("否", GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 2, 40);
            if (GameCanvas.consumeKey(16389)) {
                resumePrompt = false;
                playTrack(currentTrack, -1);
            } else if (GameCanvas.consumeKey(16390)) {
                GameCanvas.running = false;
            }
        }
        return true;
    }

    /**
     * Highest chunk reached so far. Scene 11 raises it and writes it as one byte into record 1 of
     * the slot's store.
     */
    static int         furthestChunk;
    static Cursor      backgroundCursor;
    static SpriteSheet portraitSheet0;
    static SpriteSheet portraitSheet1;
    static SpriteSheet portraitSheet4;
    static SpriteSheet portraitSheet3;
    static SpriteSheet portraitSheet2;
    static SpriteSheet auxSheet;
    static Image loadingLogo;
    static Image phone;
    static Image loadingTile;
    static Image bg2;
    static Image bg3;
    static Image bg4;
    static Image promptImage;
    /**
     * One-byte buffer that scene 11 writes to the record store.
     */
    static byte[]      progressRecord    = new byte[4];
    static int[]       panelRect = new int[6];
    static int  dialogCursor;
    static int  stageIndex;
    /**
     * One-shot flag: the next draw of a panel lays out panelRect or borderRect and rebuilds the
     * list, then clears it.
     */
    static boolean layoutPending;
    static int transitionState;
    /**
     * Upper bound passed to moveCursor by updateIndex.
     */
    static int cursorLimit;

    // -3 resets progress, -2 loads the saved slot, -1 starts from the selected stage.
    public static void startGame(int mode) {
        loadedSlot = mode;
        // A -3 request clears progress and then becomes -1, so the new-game block below runs with
        // stageIndex 0.
        if (loadedSlot == -3) {
            GameData.resetProgress();
            GameData.eventQueue.removeAllElements();
            stageIndex = 0;
            loadedSlot = -1;
        } else if (loadedSlot == -2) {
            // Reads record 1 of the slot. On success, the stage and chunk come from bytes 1 and 2
            // of the buffer and the loader starts. A missing record falls back to a new game.
            if (GameData.loadRecord(baxianNames[saveSlotIndex], 2, 1, null)) {
                stageIndex = GameData.recordBuffer[1];
                currentChunk = GameData.recordBuffer[2];
                setScene(5);
            } else {
                GameData.resetProgress();
                GameData.eventQueue.removeAllElements();
                stageIndex = 0;
                loadedSlot = -1;
            }
        }
        if (loadedSlot == -1) {
            // stageTable has a single row, so stageIndex must be 0 here. With that row a new game
            // starts with currentChunk 4.
            currentChunk = stageTable[stageIndex][0];
            setScene(5);
        }
    }

    public static void setScene(int scene) {
        changeScene(scene, 0);
    }

    public static void changeScene(int scene, int selection) {
        // A request for scene 14 becomes scene 5, so the loader runs directly.
        if (scene == 14) {
            scene = 5;
        }
        // The bottom bar tiles of drawFrame type 5 are created the first time the title is
        // entered.
        if (scene == 4 && borderTiles == null) {
            borderTiles = Cursor.create(114, -1, 0, 0).sprite;
        }
        // Shared sprite sheets and text helpers are created on first use.
        if (cursor == null) {
            cursor = Cursor.create(113, -1, 0, 0);
            uiSprites = cursor.sprite;
            if (iconSprites == null) {
                iconSprites = Cursor.create(93, -1, 0, 0).sprite;
            }
            // sheets and fonts must already be filled before the first scene change, because these
            // sheets are looked up through Cursor.sheetIndexOf.
            portraitSheet0 = sheets[Cursor.sheetIndexOf(100)];
            prepareFrames(portraitSheet0.frames);
            portraitSheet1 = sheets[Cursor.sheetIndexOf(101)];
            prepareFrames(portraitSheet1.frames);
            portraitSheet4 = sheets[Cursor.sheetIndexOf(104)];
            prepareFrames(portraitSheet4.frames);
            portraitSheet3 = sheets[Cursor.sheetIndexOf(103)];
            prepareFrames(portraitSheet3.frames);
            portraitSheet2 = sheets[Cursor.sheetIndexOf(102)];
            prepareFrames(portraitSheet2.frames);
            // listPanel is built once, from uiSprites, the first layout font and smallFont.
            listPanel = new Font2(128, uiSprites, fonts[0], GameCanvas.smallFont);
            if (dialog == null) {
                dialog = new ScrollText(20, 0, GameCanvas.smallFont);
            }
        }
        // The selection is kept in menuSelection. Each scene sets cursorLimit as the upper bound
        // that updateIndex passes to moveCursor: 7 in scene 4, chunkCount in scene 6, and 5 in
        // scene 21.
        menuSelection = selection;
        switch (scene) {
        // Title: frameCounter restarts, the backdrop is loaded if needed, the falling sprites are
        // spawned again and track 0 plays.
        case 4:
            frameCounter = 0;
            cursorLimit = 7;
            loadTitleResources();
            playTrack(0, -1);
            GameCanvas.hitZones = hitZoneSets[1];
            break;
        case 5:
            // Loader: music stops and the previous loading images are dropped before the new ones
            // are read. frameCounter becomes -1, so renderScene's increment starts the chain at
            // step 0.
            stopTrack();
            loadingLogo = null;
            phone = null;
            loadingTile = null;
            bg2 = null;
            bg3 = null;
            bg4 = null;
            try {
                // If this load fails, the error is only printed and loadingLogo stays null.
                loadingLogo = Image.createImage("/128128.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
            phone = GameCanvas.loadImage("/g2");
            loadingTile = GameCanvas.loadImage("/g3");
            // listRect[1] keeps the tile width, and listRect[0] the tile count, for the strip
            // drawn in scene 5.
            listRect[1] = loadingTile.getWidth();
            // This is how many loadingTile copies fit across the screen, by integer division. A 240-wide
            // screen with 48-wide tiles gives 5.
            listRect[0] = GameCanvas.screenWidth / listRect[1];
            if (backgroundCursor == null) {
                backgroundCursor = Cursor.create(112, 0, 0, 0);
            }
            System.gc();
            frameCounter = -1;
            break;
        case 6:
            // The chunk picker uses the number of chunks as its cursor bound.
            cursorLimit = chunkCount;
            break;
        case 7:
            // Entering the map turns the display layer on and selects the map hit zones.
            Display2.visible = true;
            GameCanvas.hitZones = hitZoneSets[3];
            if (!fightMode) {
                playChunkTrack();
            }
            break;
        case 8:
            // The menu records the scene it was opened from and sets gameState itself. The common
            // tail below sets it again to 8, the same value.
            returnScene = gameState;
            gameState = 8;
            Display2.visible = false;
            if (menuLeftCursor == null) {
                menuLeftCursor = Cursor.create(113, 55, 0, 0);
            }
            if (menuRightCursor == null) {
                menuRightCursor = Cursor.create(113, 56, 0, 0);
            }
            MenuScreen.initScreens();
            break;
        case 9:
        case 10:
        case 14:
            // Text and list scenes lay out again on their next draw and remember where to return
            // to.
            layoutPending = true;
            returnScene = gameState;
            frameCounter = 0;
            GameCanvas.hitZones = hitZoneSets[2];
            break;
        case 11:
            // The stored stage only ever rises. For example, with furthestChunk 2 and currentChunk 4,
            // the value 4 is written to the record as one byte.
            if (furthestChunk < currentChunk) {
                furthestChunk = currentChunk;
                progressRecord[0] = (byte) furthestChunk;
                GameCanvas.accessRecord(baxianNames[saveSlotIndex], true, 1, progressRecord, 0, 1);
            }
            break;
        case 12:
        case 13:
        case 15:
        case 18:
        case 19:
            // Prompt scenes rebuild their text through dialogPending and reload promptImage.
            dialogPending = true;
            GameCanvas.hitZones = hitZoneSets[0];
            // Both paths break. On failure the error is printed and promptImage keeps its previous value.
            try {
                promptImage = Image.createImage("/128128.png");
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        case 16:
            // The shop starts in layout 4 with the first entry selected.
            panelMode = 4;
            layoutPending = true;
            selectFirst = true;
            if (GameData.shopType == 4) {
                MenuScreen.forgeScreen = ForgeScreen.getInstance();
            }
            if (GameData.shopType == 3) {
                MenuScreen.inventoryScreen = InventoryScreen.getInstance();
            }
            break;
        case 20:
            returnScene = gameState;
            // Opening the save list always starts at slot 0.
            saveSlotIndex = 0;
            break;
        case 21:
            // Scene 21 returns early. It shows scene 8's renderer, skips the busy and redraw steps
            // below and never stores 21 in gameState.
            panelMode = 0;
            layoutPending = true;
            selectFirst = true;
            transitionState = 0;
            cursorLimit = 5;
            pendingText = "";
            GameCanvas.hitZones = hitZoneSets[2];
            gameState = 8;
            Display2.visible = false;
            return;
        case 22:
            promptImage = null;
            // The story cutscene drops the prompt image and loads the picture and the split text.
            cgImage = GameCanvas.loadImage("/cg.png");
            cgLines = GameData.splitLines(storyText[0]);
            break;
        case 23:
            Display2.visible = false;
            break;
        default:
            break;
        }
        // Any scene change clears busy unless skipFrame was set for it. skipFrame lasts for one
        // change only.
        if (busy && !skipFrame) {
            busy = false;
        }
        skipFrame = false;
        gameState = scene;
        // gameState changes before the redraw request, so the next frame draws the new scene.
        GameCanvas.requestRedraw();
    }

    public void updateIndex(int axes) {
        // axes passes through: 1 allows up and down, 2 left and right, 3 both.
        menuSelection = moveCursor(menuSelection, 0, cursorLimit, axes);
    }

    public void loadTrackData() {
        try {
            currentTrack = -1;
            DataInputStream dis = new DataInputStream(
                    getClass().getResourceAsStream("/s.jsc"));
            // The count is an unsigned 16-bit value. The 4-byte value after it is skipped.
            int count = dis.readShort() & 0xFFFF;  // number of tracks
            audioPlayers   = new Player[count];
            soundData   = new byte[count][];
            dis.readInt();
            for (int i = 0; i < count; i++) {
                // Each track's length comes from trackLengths, so the count must not exceed 5. A
                // larger count throws, the error is printed, and the remaining entries stay null.
                int trackLen = trackLengths[i];
                // Each track is copied into its own array, and startTrack builds a player from it
                // when the track is first played.
                soundData[i] = new byte[trackLen];
                dis.readFully(soundData[i], 0, soundData[i].length);
            }
            dis.close();
        } catch (Exception e) { e.printStackTrace(); }
    }

    public static void playTrack(int trackIdx, int loopCount) {
        startTrack(trackIdx, false, loopCount);
    }

    // Plays the track assigned to the current stage, if it has one.
    public static void playChunkTrack() {
        // Negative entries in chunkTracks mean the stage has no track. Stages past the end of the
        // table are ignored.
        if (currentChunk < chunkTracks.length && chunkTracks[currentChunk] >= 0) {
            // The chunk's track loops without end (-1), like every other track started by
            // playTrack.
            playTrack(chunkTracks[currentChunk], -1);
        }
    }

    // Switch to a new track: resume it if it is already loaded, else stop the current one and start it.
    public static void startTrack(int trackIdx, boolean fadeIn, int loopCount) {
        // Nothing plays while music is off. currentTrack keeps the last track, so turning music on
        // again can resume it.
        if (!isMusicPlaying) return;
        try {
            // If the same track already has a player, it is started again only when it is not
            // running. The player and its position are kept.
            if (trackIdx == currentTrack && audioPlayers[trackIdx] != null) {
                if (audioPlayers[trackIdx].getState() != Player.STARTED) {
                    audioPlayers[trackIdx].setLoopCount(loopCount);
                    audioPlayers[trackIdx].start();
                }
                return;
            }
            // A different track stops and closes the current player before a new one is built from
            // soundData.
            stopTrack();
            if (currentTrack >= 0 && audioPlayers[currentTrack] != null) {
                audioPlayers[currentTrack].close();
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(soundData[trackIdx]);
            // Tracks 0 to 4 are played as MIDI and higher indexes as WAV.
            audioPlayers[trackIdx] = Manager.createPlayer(bais, trackIdx <= 4 ? "audio/midi" : "audio/x-wav");
            audioPlayers[trackIdx].realize();
            audioPlayers[trackIdx].setLoopCount(loopCount);
            audioPlayers[trackIdx].start();
            // currentTrack is updated only after start has returned. If anything fails, the old
            // index stays and the error is printed.
            currentTrack = trackIdx;
            bais.close();
        } catch (Exception e) { e.printStackTrace(); }
    }

    // Stop the current track.
    public static void stopTrack() {
        // Does nothing before any track has played. The player is stopped, not closed, so
        // startTrack can restart it.
        if (currentTrack < 0) return;
        try { audioPlayers[currentTrack].stop(); } catch (Exception ex) {}
    }

    public static void drawPanel(Graphics g, int state, int imgIndex, int frameIdx, boolean skipTransition) {
        // state 0 and 1 are the text panels, 2 the in-game menu and 4 the shop. imgIndex, frameIdx
        // and skipTransition are not read.
        switch (state) {
        case 0: {
            GameCanvas.clipScreen(g);
            drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 27, 9860155, 2);
            // layoutPending acts as a one-shot flag that lays out the panel on the first draw after a
            // scene change. On a 240x320 screen panelRect becomes 20, 20, 220, 250.
            if (layoutPending) {
                panelRect[0] = 20;
                panelRect[1] = 20;
                panelRect[2] = GameCanvas.screenWidth - 20;
                panelRect[3] = GameCanvas.screenHeight - 70;
                layoutPending = false;
                // The list is rebuilt as type 0 or 1 from panelRect, and buildMenu resets its
                // scroll to the top.
                buildMenu(panelRect, state);
            }
            Display2.drawBottomLabels(g, 1);
            g.setColor(16777215);
            listPanel.paint(g, false);
            break;
        }
        case 1: {
            GameCanvas.clipScreen(g);
            drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 27, 9860155, 2);
            if (layoutPending) {
                panelRect[0] = 20;
                panelRect[1] = 20;
                panelRect[2] = GameCanvas.screenWidth - 20;
                panelRect[3] = GameCanvas.screenHeight - 70;
                layoutPending = false;
                buildMenu(panelRect, state);
            }
            Display2.drawBottomLabels(g, 1);
            g.setColor(16777215);
            // Same frame as type 0, but draws the payment service information instead of the list.
            SmsPayManager.getInstance().drawServiceInfo(g);
            break;
        }
        case 2: {
            int boxW = 162, boxH = 186;
            drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 25, 13352821, 2);
            // Rows are one font height plus 12 px apart, starting 10 px below a box centred on the
            // screen.
            int bx = GameCanvas.centerX, by = GameCanvas.centerY - (boxH >> 1) + 10, rowH = GameCanvas.smallFont.getHeight() + 12;
            drawFrame(g, GameCanvas.centerX - (boxW >> 1), 5, boxW, rowH * 5 + 45, 13352821, 6);
            boxW -= 26;
            for (int i = 0; i < 5; i++) {
                if (menuSelection == i) {
                    drawFrame(g, bx - (boxW >> 1), by + i * rowH - 3, boxW, rowH - 6, 8061121, 7);
                    g.setColor(16777215);
                    // Labels come from names[10] to names[14]. Row 2 also shows an on or off
                    // suffix from isMusicPlaying.
                    g.drawString(names[10 + i] + (i == 2 ? (isMusicPlaying ? "开" : "关") : ""), bx, by + rowH * i, 17);
                } else {
                    drawFrame(g, bx - (boxW >> 1), by + i * rowH - 3, boxW, rowH - 6, 1336951, 7);
                    g.setColor(0);
                    g.drawString(names[10 + i] + (i == 2 ? (isMusicPlaying ? "开" : "关") : ""), bx, by + rowH * i, 17);
                }
            }
            drawFrame(g, 0, GameCanvas.screenHeight - 25, GameCanvas.screenWidth, 25, 542571, 7);
            g.setColor(16776960);
            g.drawString(names[17], 5, GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 3, 0);
            g.drawString(names[16], GameCanvas.screenWidth - 5, GameCanvas.screenHeight - Display2.fontHeight - 3, 24);
            if (!GameCanvas.pointerIdle) {
                for (int i = 0; i < 5; i++) {
                    Display2.setRect(Display2.rect, bx - (boxW >> 1), by + i * rowH - 3, bx - (boxW >> 1) + boxW, by + i * rowH - 3 + rowH - 6);
                    // Tapping a row that is not selected selects it. Tapping the selected row
                    // again sets isWaiting.
                    if (GameCanvas.pointerInArea(Display2.rect)) {
                        if (menuSelection != i) menuSelection = i;
                        else isWaiting = true;
                    }
                }
                Display2.setRect(Display2.rect, GameCanvas.screenWidth - Display2.cjkCharWidth * 2 - Display2.cjkCharWidth / 2, GameCanvas.screenHeight - Display2.fontHeight, GameCanvas.screenWidth - Display2.cjkCharWidth * 2 - Display2.cjkCharWidth / 2 + Display2.cjkCharWidth * 2, GameCanvas.screenHeight);
                // Tapping the back area returns to the map.
                if (GameCanvas.pointerInArea(Display2.rect)) setScene(7);
            }
            break;
        }
        case 4: {
            // Shop list with a purchase dialog
            int topH = 12, titleW = 140, btnH = 40;
            drawFrame(g, 0, 0, 0, 0, 0, 2);
            drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 25, 9860155, 2);

            uiSprites.drawAnim(g, 17, GameCanvas.centerX - (titleW >> 1) - 48, topH + 5, false);
            uiSprites.drawAnim(g, 18, GameCanvas.centerX + (titleW >> 1) - 15, topH + 5, false);

            // listRect is reused here for the bounds of the title sprite 8.
            uiSprites.computeBounds(listRect, 8);
            uiSprites.drawAnim(g, 8, GameCanvas.centerX - (listRect[2] >> 1), topH + (btnH >> 1) - (listRect[3] >> 1), false);
            g.setColor(16777215);
            // The shop title is names[44 + shopType].
            g.drawString(names[44 + GameData.shopType], GameCanvas.centerX, topH + (btnH >> 1) - (GameCanvas.smallFont.getHeight() >> 1), 17);

            int rows = 4;
            int pad = 10;
            if (layoutPending) {
                panelRect[0] = 10;
                panelRect[1] = topH + btnH;
                panelRect[2] = GameCanvas.screenWidth - 20;
                panelRect[3] = rows * GameCanvas.smallFont.getHeight();
                layoutPending = false;
            }
            // 32768 moves the cursor up within the four visible rows and scrolls up once it is on
            // row 0. Both arrow keys are ignored while the buy dialog is open.
            if (GameCanvas.consumeKey(32768)
                    && !buyDialogOpen) {
                cursorIndex--;
                if (cursorIndex < 0) {
                    cursorIndex = 0;
                    if (scrollOffset > 0) scrollOffset--;
                }
            }
            if (GameCanvas.consumeKey(32769)
                    && !buyDialogOpen) {
                cursorIndex++;
                // 32769 stops at the last item of a short list. In a long list it holds the cursor
                // on row 3 and scrolls while scrollOffset + cursorIndex is below the last index.
                if (cursorIndex > BalanceTables.groupIds[GameData.shopGroup].length - 1)
                    cursorIndex = BalanceTables.groupIds[GameData.shopGroup].length - 1;
                else if (cursorIndex > rows - 1) {
                    cursorIndex = rows - 1;
                    if (scrollOffset + cursorIndex < BalanceTables.groupIds[GameData.shopGroup].length - 1)
                        scrollOffset++;
                }
            }

            drawFrame(g, panelRect[0], panelRect[1], panelRect[2], panelRect[3] + 50, 13352821, 6);
            drawFrame(g, panelRect[0], panelRect[1] + panelRect[3] + 52, panelRect[2], GameCanvas.screenHeight - panelRect[1] - panelRect[3] - 100, 13352821, 6);

            g.setColor(0);
            // A black rectangle marks the row under the cursor, each row being one font height
            // plus 5 px.
            g.drawRect(panelRect[0] + pad, panelRect[1] + pad + cursorIndex
                    * (GameCanvas.smallFont.getHeight() + 5), (panelRect[2] - 34),
                    GameCanvas.smallFont.getHeight() + 5);
            // Lists longer than four items draw a window of four from scrollOffset, plus a scroll
            // bar. Shorter lists draw every item.
            if (BalanceTables.groupIds[GameData.shopGroup].length > rows) {
                for (int i = 0; i < rows; i++) {
                    if (i == cursorIndex) g.setColor(16711680);
                    else g.setColor(0);
                    // Group entries are item ids into the 14-short rows of recordData: offset 6 is
                    // the name, 9 the price, 11 the icon and 7 the description.
                    byte entry = BalanceTables.groupIds[GameData.shopGroup][i + scrollOffset];
                    g.drawString(names[BalanceTables.recordData[entry * 14 + 6]],
                            panelRect[0] + pad + 35, 12 + panelRect[1] + i
                            * (GameCanvas.smallFont.getHeight() + 5), 0);
                    g.drawString(
                            BalanceTables.recordData[entry * 14 + 9] + "金",
                            GameCanvas.screenWidth - 80, 12 + panelRect[1] + i
                            * (GameCanvas.smallFont.getHeight() + 5), 0);
                    iconSprites.drawAnim(g, BalanceTables.recordData[entry * 14 + 11],
                            panelRect[0] + pad + 5, 12 + panelRect[1] + i
                            * (GameCanvas.smallFont.getHeight() + 5), false);
                }
                Display2.drawScrollBar(g, 3285254, 13352821, panelRect[0] + panelRect[2] - 20, 12 + panelRect[1], panelRect[3] + 20, scrollOffset, BalanceTables.groupIds[GameData.shopGroup].length - rows);
            } else {
                int n = BalanceTables.groupIds[GameData.shopGroup].length;
                for (int i = 0; i < n; i++) {
                    if (i == cursorIndex) g.setColor(16711680);
                    else g.setColor(0);
                    byte entry = BalanceTables.groupIds[GameData.shopGroup][i + scrollOffset];
                    g.drawString(names[BalanceTables.recordData[entry * 14 + 6]],
                            panelRect[0] + pad + 35, 12 + panelRect[1] + i
                            * (GameCanvas.smallFont.getHeight() + 5), 0);
                    g.drawString(
                            BalanceTables.recordData[entry * 14 + 9] + "金",
                            GameCanvas.screenWidth - 80, 12 + panelRect[1] + i
                            * (GameCanvas.smallFont.getHeight() + 5), 0);
                    iconSprites.drawAnim(g, BalanceTables.recordData[entry * 14 + 11],
                            panelRect[0] + pad + 5, 12 + panelRect[1] + i
                            * (GameCanvas.smallFont.getHeight() + 5), false);
                }
            }
            drawFrame(g, 0, GameCanvas.screenHeight - 25, GameCanvas.screenWidth, 25, 542571, 7);
            g.setColor(16776960);
            g.drawString("购买", 5, GameCanvas.screenHeight - Display2.fontHeight - 3, 0);
            g.drawString("金钱：" + GameData.money, GameCanvas.centerX, GameCanvas.screenHeight
                    - GameCanvas.smallFont.getHeight() - 32, 17);
            g.drawString(names[16], GameCanvas.screenWidth - 5, GameCanvas.screenHeight
                    - Display2.fontHeight - 3, 24);
            byte selected = BalanceTables.groupIds[GameData.shopGroup][cursorIndex + scrollOffset];
            // Description of the selected item
            drawScrollText(g,
                    names[BalanceTables.recordData[selected * 14 + 7]],
                    panelRect[0] + pad + 10,
                    panelRect[1] + panelRect[3] + 60,
                    panelRect[2] - 20, GameCanvas.screenHeight - panelRect[1] - panelRect[3] - 90,
                    0, false);
            if (buyDialogOpen) {
                int dlgW = 130, dlgH = GameCanvas.smallFont.getHeight() * 3 + 20;
                drawFrame(g, GameCanvas.centerX - (dlgW >> 1), GameCanvas.centerY - (dlgH >> 1),
                        dlgW, dlgH, 13352821, 0);
                g.setColor(1971457);
                g.drawString(names[BalanceTables.recordData[selected * 14 + 6]], GameCanvas.centerX, GameCanvas.centerY - (dlgH >> 1) + 5, 17);
                // A price of 120 with an amount of 3 gives a totalPrice of 360.
                totalPrice = BalanceTables.recordData[selected * 14 + 9] * buyQuantity;
                g.drawString("总价：" + totalPrice, GameCanvas.centerX, GameCanvas.centerY - (dlgH >> 1) + 5 + GameCanvas.smallFont.getHeight() * 2 + 10, 17);
                g.setColor(6835233);
                g.fillRect(GameCanvas.centerX - ((dlgW - 60) >> 1), GameCanvas.centerY - (dlgH >> 1) + 5 + GameCanvas.smallFont.getHeight() + 2, dlgW - 60, GameCanvas.smallFont.getHeight() + 4);
                g.setColor(16775065);
                g.drawString(buyQuantity + "", GameCanvas.centerX, GameCanvas.centerY - (dlgH >> 1) + 5 + GameCanvas.smallFont.getHeight() + 4, 17);
                uiSprites.drawAnim(g, 39, GameCanvas.centerX - ((dlgW - 60) >> 1) - 14, GameCanvas.centerY - (dlgH >> 1) + 5 + GameCanvas.smallFont.getHeight() + 6, false);
                uiSprites.drawAnim(g, 38, GameCanvas.centerX + ((dlgW - 60) >> 1), GameCanvas.centerY - (dlgH >> 1) + 5 + GameCanvas.smallFont.getHeight() + 6, false);
                uiSprites.computeBounds(itemSizes, 39);
                // Left and right change the amount through moveCursor, which steps over 5. The
                // touch arrows below step by one and clamp the amount to 1 to 10.
                buyQuantity = (byte) moveCursor(buyQuantity, 1, 11, 2);
                if (!GameCanvas.pointerIdle) {
                    // Decrease amount
                    Display2.setRect(Display2.rect, GameCanvas.centerX - ((dlgW - 60) >> 1) - 14, GameCanvas.centerY - (dlgH >> 1) + 5 + GameCanvas.smallFont.getHeight() + 6,
                            GameCanvas.centerX - ((dlgW - 60) >> 1) - 14 + itemSizes[2], GameCanvas.centerY - (dlgH >> 1) + 5 + GameCanvas.smallFont.getHeight() + 6 + itemSizes[3]);
                    if (GameCanvas.pointerInArea(Display2.rect)) {
                        buyQuantity--;
                        if (buyQuantity < 1) buyQuantity = 1;
                    }
                    // Increase amount
                    Display2.setRect(Display2.rect, GameCanvas.centerX + ((dlgW - 60) >> 1), GameCanvas.centerY - (dlgH >> 1) + 5 + GameCanvas.smallFont.getHeight() + 6,
                            GameCanvas.centerX + ((dlgW - 60) >> 1) + itemSizes[2], GameCanvas.centerY - (dlgH >> 1) + 5 + GameCanvas.smallFont.getHeight() + 6 + itemSizes[3]);
                    if (GameCanvas.pointerInArea(Display2.rect)) {
                        buyQuantity++;
                        if (buyQuantity > 10) buyQuantity = 10;
                    }
                }
            }
            if (!GameCanvas.pointerIdle) {
                if (!buyDialogOpen) {
                    for (int i = 0; i < rows; i++) {
                        Display2.setRect(Display2.rect, panelRect[0] + 10, panelRect[1] + 10 + i * (GameCanvas.smallFont.getHeight() + 5), panelRect[0] + 10 + panelRect[2] - 34, panelRect[1] + 10 + i
                                * (GameCanvas.smallFont.getHeight() + 5) + GameCanvas.smallFont.getHeight() + 5);
                        if (GameCanvas.pointerInArea(Display2.rect)) {
                            if (i != cursorIndex) cursorIndex = i;
                            else buyDialogOpen = true;
                        }
                    }
                    // In a long list the scroll bar also takes touches, and the offset it returns
                    // replaces scrollOffset.
                    scrollOffset = Display2.getTouchedIndex(panelRect[0] + panelRect[2] - 20, 12 + panelRect[1], panelRect[3] + 20, scrollOffset, BalanceTables.groupIds[GameData.shopGroup].length - rows);
                }
                // Back button: closes the dialog, or leaves the shop
                Display2.setRect(Display2.rect, GameCanvas.screenWidth - Display2.cjkCharWidth * 2 - Display2.cjkCharWidth / 2, GameCanvas.screenHeight - Display2.fontHeight, GameCanvas.screenWidth - Display2.cjkCharWidth * 2 - Display2.cjkCharWidth / 2 + Display2.cjkCharWidth * 2, GameCanvas.screenHeight);
                if (GameCanvas.pointerInArea(Display2.rect)) {
                    if (buyDialogOpen) {
                        buyQuantity = 1;
                        buyDialogOpen = false;
                        break;
                    }
                    setScene(7);
                }
            }
            break;
        }
        default:
            break;
        }
    }

    static Cursor menuLeftCursor;
    static Cursor menuRightCursor;
    static Cursor spareCursor;
    static SpriteSheet portraitSheet5;
    static int screenState;
    static String dialogTitle;
    static String[] dialogLines = new String[8];
    static boolean dialogIsTip;
    static byte[] dialogLineTypes = new byte[8];
    static int dialogLineCount;
    static int[] dialogBounds = new int[6];
    static int dialogScroll;
    static int dialogSelected;

    public void paintScreen(Graphics g, int state) {
        switch (state) {
            case 0:
            case 1:
                // Skill list of the acting unit over the map: three rows, with a description box
                // below them.
                Camera.paint(g);
                int height = 220;
                int width = 160;
                int x = GameCanvas.centerX - (width >> 1);
                int y = GameCanvas.centerY - (height >> 1);
                drawFrame(g, x, y, width, height, 15920805, 3);
                int rows = 3;
                int rowH = GameCanvas.smallFont.getHeight() + 15;
                drawFrame(g, x + 10, y + 15 + rows * rowH, width - 20, height - 30 - rows * rowH, 14798467, 1);
                // Tapping a row selects it. Tapping the selected row casts the skill, or uses the
                // item in state 2, with the same checks that confirm uses in scene 17.
                if (!GameCanvas.pointerIdle) {
                    for (int i = 0; i < rows; i++) {
                        Display2.setRect(Display2.rect, x + 10, y + 10 + i * rowH, x + 10 + width - 20, y + 10 + i * rowH + rowH);
                        if (GameCanvas.pointerInArea(Display2.rect)) {
                            if (i == cursorIndex) {
                                switch (cursorPos) {
                                    case 0:
                                    case 1:
                                        // The list length is in stats[37] (state 0) or treasureSkills[0]
                                        // (state 1), and the entries follow it. The selected entry
                                        // is scrollOffset + cursorIndex into that run.
                                        cursorStep = (cursorPos == 0) ? actingUnit.stats[38 + scrollOffset + cursorIndex] : actingUnit.treasureSkills[1 + scrollOffset + cursorIndex];
                                        enemySide = BalanceTables.skillTable[cursorStep][5] == 1;
                                        short skillCount = (cursorPos == 0) ? actingUnit.stats[37] : actingUnit.treasureSkills[0];
                                        int cost = BalanceTables.skillTable[cursorStep][6] + actingUnit.stats[0] * 5 - 5;
                                        if (actingUnit.getStat(13) >= cost && skillCount != 0) {
                                            scrollOffset = 0;
                                            cursorIndex = 0;
                                            targetSide = (BalanceTables.skillTable[cursorStep][5] == 1) ? 1 : 0;
                                            targetSlot = GameData.pickTarget(targetSide, false);
                                            battleState = 6;
                                            setScene(7);
                                            if (targetSide == 1) {
                                                cursor.play(57, 15);
                                            } else {
                                                cursor.play(59, 15);
                                            }
                                        }
                                        if (actingUnit.getStat(13) < cost && skillCount != 0) {
                                            showSystemMessage("魔法值不足!");
                                        }
                                        continue;
                                    case 2:
                                        cursor.play(59, 15);
                                        cursorStep = LevelSelect.selectedItem();
                                        if (cursorStep != 0) {
                                            battleState = 12;
                                            setScene(7);
                                            targetSlot = GameData.pickTarget(0, false);
                                        }
                                        continue;
                                }
                                continue;
                            }
                            if (cursorIndex != i) {
                                cursorIndex = i;
                            }
                        }
                    }
                }
                if (GameCanvas.consumeKey(32768)) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                    }
                }
                if (GameCanvas.consumeKey(32769)) {
                    cursorIndex++;
                    // Down stops at the last entry, count - 1. Once the cursor passes the third
                    // row it stays there and scrolls while scrollOffset + cursorIndex is below
                    // count - 1.
                    if (cursorIndex > ((state == 0) ? (actingUnit.stats[37] - 1) : (actingUnit.treasureSkills[0] - 1))) {
                        cursorIndex = (state == 0) ? (actingUnit.stats[37] - 1) : (actingUnit.treasureSkills[0] - 1);
                    } else if (cursorIndex > rows - 1) {
                        cursorIndex = rows - 1;
                        if (scrollOffset + cursorIndex < ((state == 0) ? (actingUnit.stats[37] - 1) : (actingUnit.treasureSkills[0] - 1))) {
                            scrollOffset++;
                        }
                    }
                }
                for (int i = 0; i < rows; i++) {
                    if (i == cursorIndex) {
                        drawFrame(g, x + 10, y + 10 + i * rowH, width - 20, rowH, 15920805, 1);
                    } else {
                        drawFrame(g, x + 10, y + 10 + i * rowH, width - 20, rowH, 13352821, 1);
                    }
                }
                g.setColor(16711680);
                // More than three entries draw a window starting at scrollOffset. Otherwise every
                // entry is drawn.
                if (((state == 0) ? actingUnit.stats[37] : actingUnit.treasureSkills[0]) > rows) {
                    for (int i = 0; i < rows; i++) {
                        short itemId = (state == 0) ? actingUnit.stats[38 + i + scrollOffset] : actingUnit.treasureSkills[1 + i + scrollOffset];
                        g.drawString(names[BalanceTables.skillTable[itemId][0]], x + 24, y + 20 + i * rowH, 0);
                    }
                } else {
                    short count = (state == 0) ? actingUnit.stats[37] : actingUnit.treasureSkills[0];
                    for (int i = 0; i < count; i++) {
                        short itemId = (state == 0) ? actingUnit.stats[38 + i] : actingUnit.treasureSkills[1 + i];
                        g.drawString(names[BalanceTables.skillTable[itemId][0]], x + 24, y + 20 + i * rowH, 0);
                    }
                }
                // The description shows the selected skill's text and its cost, with the same
                // formula as scene 17. It is drawn only when the list is not empty.
                short selectedId = (state == 0) ? actingUnit.stats[38 + scrollOffset + cursorIndex] : actingUnit.treasureSkills[1 + scrollOffset + cursorIndex];
                int manaCost = BalanceTables.skillTable[selectedId][6] + actingUnit.stats[0] * 5 - 5;
                if (((state == 0) ? actingUnit.stats[37] : actingUnit.treasureSkills[0]) != 0) {
                    drawScrollText(g, new StringBuffer().append(names[BalanceTables.skillTable[selectedId][2]])
                            .append("。魔法消耗：").append(manaCost).toString(), x + 16, y + 23 + rows * rowH, width - 23, height - 40 - rows * rowH, 0, false);
                    break;
                }
                break;
            case 2:
                Camera.paint(g);
                // Item mode leaves drawing and cursor movement to LevelSelect.
                LevelSelect.draw(g);
                LevelSelect.moveCursor();
                break;
        }
    }

    public static void buildMenu(int[] rect, int type) {
        // Every type reuses listPanel: it is resized to rect, cleared and set back to single-line
        // before its rows are added.
        listPanel.setBoundsFromArray(rect, 27);
        listPanel.reset();
        listPanel.multiline = false;
        GameData data = GameData.getMember(0, menuMember);
        switch (type) {
            case 0:
            case 1:
                listPanel.multiline = true;
                listPanel.wrapWidth = 17;
                listPanel.setSeparator('+');
                // Types 0 and 1 show names[30] or names[31] as one wrapped row, with '+' as
                // separator.
                listPanel.appendRow(names[type == 0 ? 30 : 31]);
                break;
            case 4:
                listPanel.centerFlag = false;
                for (int i = 0; i < BalanceTables.groupIds[GameData.shopGroup].length; i++) {
                    // List cells hold recordData offsets (id * 14), not ids. describeItem and
                    // getTextAt read them back as row starts.
                    listPanel.addItem(BalanceTables.groupIds[GameData.shopGroup][i] * 14, -1);
                }
                break;
            case 5:
                listPanel.centerFlag = false;
                // The inventory skips item 0 and items whose kind, at offset 8, is 5.
                for (int i = 1; i < GameData.itemCounts.length; i++) {
                    if (GameData.itemCounts[i] > 0 && BalanceTables.recordData[i * 14 + 8] != 5) {
                        listPanel.addItem(i * 14, GameData.itemCounts[i]);
                    }
                }
                break;
            case 6:
                listPanel.centerFlag = false;
                // Skills of the member at menuMember: stats[37] entries starting at stats[38].
                for (int i = 0; i < data.stats[37]; i++) {
                    listPanel.addItem(data.stats[38 + i] * 14, -2);
                }
                break;
            case 7:
                listPanel.centerFlag = false;
                for (int i = 0; i < GameData.itemCounts.length; i++) {
                    // Only items of kind 3 are listed here.
                    if (GameData.itemCounts[i] > 0 && BalanceTables.recordData[i * 14 + 8] == 3) {
                        listPanel.addItem(i * 14, GameData.itemCounts[i]);
                    }
                }
                break;
            case 10:
                listPanel.multiline = true;
                listPanel.wrapWidth = 17;
                break;
            case 11:
                listPanel.multiline = true;
                listPanel.setSeparator('+');
                break;
        }
        listPanel.layout();
        // Types 0, 1, 2, 10 and 11 land here and reset scrolling to the top. The item lists of
        // other types re-select an entry and refresh pendingText.
        if ((type >= 0 && type <= 2) || type == 10 || type == 11) {
            listPanel.scrollOffset = 0;
            listPanel.setScrollClamped(0);
        } else {
            // When selectFirst is set, the selection is forced to the first entry instead of
            // keeping the current one.
            listPanel.select(selectFirst ? 0 : listPanel.getSelectedIndex());
            describeItem(listPanel);
        }
    }

    public static void drawSkipButton(String text, Graphics g, int x, int y) {
        // The box is two CJK characters plus 10 px wide at the lower right. Scene 22 uses the same
        // rectangle as its touch area.
        drawFrame(g, GameCanvas.screenWidth - GameCanvas.chineseCharWidth * 2 - 10, GameCanvas.screenHeight - GameCanvas.fontHeight - 6, GameCanvas.chineseCharWidth * 2 + 10, GameCanvas.fontHeight, 15920805, 1);
        g.setColor(0);
        g.drawString("跳过", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 6, 24);
    }

    public static void drawMainMenu(Graphics g) {
        // listRect takes the bounds of sprite 18, so the right corner sprite and both labels line
        // up with the bottom edge.
        uiSprites.computeBounds(listRect, 18);
        uiSprites.drawAnim(g, 17, 0, GameCanvas.screenHeight - listRect[3], false);
        uiSprites.drawAnim(g, 18, GameCanvas.screenWidth - listRect[2], GameCanvas.screenHeight - listRect[3], false);
        fonts[3].drawText("菜单", g, 20, GameCanvas.screenHeight - 6 - fonts[3].getGlyphHeight('菜'), 0);
        fonts[3].drawText("系统", g, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 6 - fonts[3].getGlyphHeight('菜'), 24);
        if (!GameCanvas.pointerIdle) {
            Display2.setRect(Display2.rect, 20, GameCanvas.screenHeight - 6 - fonts[3].getGlyphHeight('菜'), fonts[3].getAdvance('菜'), fonts[3].getGlyphHeight('菜'));
            if (GameCanvas.pointerInArea(Display2.rect)) {
            }
            Display2.setRect(Display2.rect, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 6 - fonts[3].getGlyphHeight('菜'), fonts[3].getAdvance('菜'), fonts[3].getGlyphHeight('菜'));
            if (GameCanvas.pointerInArea(Display2.rect)) {
            }
        }
    }

    public static void scrollList(ScrollText list) {
        // Holding 32768 scrolls by -4 and 32769 by 4 on every frame, with up taking precedence.
        if (GameCanvas.isKeyHeld(32768)) {
            list.scrollBy(-4);
        } else if (GameCanvas.isKeyHeld(32769)) {
            list.scrollBy(4);
        }
    }

    public static void describeItem(ScrollText list) {
        int selected = list.getSelectedIndex();
        // No selection gives empty text.
        if (selected == -1) {
            pendingText = "";
        } else {
            int index;
            short nameId;
            short kind;
            // Cells store recordData row offsets. A non-zero unusedM shifts only the name lookup,
            // by unusedM * 10.
            if (list.unusedM != 0) {
                index = list.getCell(selected, 0);
                nameId = BalanceTables.recordData[index + list.unusedM * 10 + 7];
                kind = BalanceTables.recordData[index + 8];
            } else {
                index = list.getCell(selected, 0);
                nameId = BalanceTables.recordData[index + 7];
                kind = BalanceTables.recordData[index + 8];
            }
            String suffix = "";
            // kind, at offset 8, picks the values appended. -1 and -2 show offset 9 as a cost. 0
            // shows offsets 10, 11 and 2 and the price, 1 and 2 show offset 3 and the price, and 3
            // shows positive hp and mp from offsets 0 and 1 before the price.
            switch (kind) {
                case -2:
                case -1:
                    suffix = new StringBuffer().append(" 消耗真气:").append(BalanceTables.recordData[index + 9]).toString();
                    break;
                case 0:
                    suffix = new StringBuffer().append(" 暴击率:+").append(BalanceTables.recordData[index + 10])
                            .append(" 暴击:+").append(BalanceTables.recordData[index + 11]).append(" 攻击:+")
                            .append(BalanceTables.recordData[index + 2]).append(" 价格:").append(BalanceTables.recordData[index + 9]).toString();
                    break;
                case 1:
                    suffix = new StringBuffer().append(" 防御:+").append(BalanceTables.recordData[index + 3]).append(" 价格:")
                            .append(BalanceTables.recordData[index + 9]).toString();
                    break;
                case 2:
                    suffix = new StringBuffer().append(" 防御力:+").append(BalanceTables.recordData[index + 3])
                            .append(" 价格:").append(BalanceTables.recordData[index + 9]).toString();
                    break;
                case 3:
                    if (BalanceTables.recordData[index + 0] > 0) {
                        suffix = new StringBuffer().append(suffix).append(" 血:+").append(BalanceTables.recordData[index + 0]).toString();
                    }
                    if (BalanceTables.recordData[index + 1] > 0) {
                        suffix = new StringBuffer().append(suffix).append("  真气:+").append(BalanceTables.recordData[index + 1]).toString();
                    }
                    suffix = new StringBuffer().append(suffix).append(" 价格:").append(BalanceTables.recordData[index + 9]).toString();
                    break;
            }
            // A name index of -1 gives empty text, whatever the suffix.
            pendingText = (nameId == -1) ? "" : new StringBuffer().append(names[nameId]).append(suffix).toString();
        }
        // pendingTextWidth becomes the pixel width of pendingText in smallFont, and frameCounter
        // restarts at 0 whenever the text changes.
        int length = pendingText.length();
        pendingTextWidth = 0;
        for (int i = 0; i < length; i++) {
            pendingTextWidth += GameCanvas.smallFont.charWidth(pendingText.charAt(i));
        }
        frameCounter = 0;
    }

    /** Scene 14: the name of the chunk about to load, with the two soft-key labels. */
    public void drawLevelInfo(Graphics g) {
        GameCanvas.fillScreen(0);
        g.setColor(16777215);
        g.drawString(mapNames[currentChunk], GameCanvas.centerX, GameCanvas.centerY, 17);
        g.drawString(names[24], 3, GameCanvas.screenHeight - 1, 36);
        g.drawString(names[25], GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 1, 40);
    }

    /** Item 105 strikes every enemy down at once; the battle then ends as won. */
    public static void strikeAllEnemies() {
        for (int i = 0; i < GameData.teamSizes[1]; i++) {
            GameData enemy = GameData.teams[1][i];
            // Each enemy is hit by minus its current stat 9. State 100 then checks whether side 1
            // is down.
            enemy.hit(-enemy.getStat(9));
        }
        battleState = 100;
    }

    public static void showChoices(int index, int page, int nameIndex) {
        pageIndex = page;
        int count;
        // choiceTable rows are flat pairs of (names index, line type), so count steps by 2 and
        // count >> 1 is the line number. The last row has 12 entries, giving 6 lines; a row may
        // hold at most 16 entries, since dialogLines has 8 slots.
        for (count = 0; count < choiceTable[index].length; count += 2) {
            dialogLines[count >> 1] = names[choiceTable[index][count]];
            dialogLineTypes[count >> 1] = (byte) choiceTable[index][count + 1];
        }
        // Rows 1 and 2 open as tip dialogs. A nameIndex below 0 opens the box without a title.
        openDialog(count >> 1, (nameIndex >= 0) ? names[nameIndex] : null, 0, index == 1 || index == 2, index);
        // Row 5 is the battle command grid. drawDialogBox draws it as a cross of cells with the
        // cursor on the middle one, and the grid is placed 18 and 12 px off the screen centre.
        if (index == 5) {
            gridOffsetX = GameCanvas.centerX - cellSize - 18;
            gridOffsetY = GameCanvas.centerY - cellSize - 12;
            cursorX = 1;
            cursorY = 1;
        }
    }

    public static void openDialog(int lineCount, String title, int cursorValue, boolean isTip, int type) {
        resetScroll();
        GameCanvas.clearKeys();
        dialogType = type;
        dialogTitle = title;
        dialogLineCount = lineCount;
        dialogIsTip = isTip;
        // The height counts the lines plus one for a title. A single line uses the font height and
        // more lines use listPanel.lineHeight, plus 22 px. Two lines with a title and a 20 px
        // lineHeight give 82.
        if (dialogLineCount == 1) {
            dialogBounds[3] = (dialogLineCount + ((title != null) ? 1 : 0)) * GameCanvas.smallFont.getHeight() + 22;
        } else {
            dialogBounds[3] = (dialogLineCount + ((title != null) ? 1 : 0)) * listPanel.lineHeight + 22;
        }
        dialogBounds[2] = GameCanvas.screenWidth - 40;
        // Type 0 is fixed at 195 px wide. Other types span the screen minus 40 px.
        if (type == 0) {
            dialogBounds[2] = 195;
        }
        dialogBounds[0] = GameCanvas.centerX - (dialogBounds[2] >> 1);
        dialogBounds[1] = GameCanvas.centerY - (dialogBounds[3] >> 1);
        dialogBounds[4] = 0;
        dialogBounds[5] = 0;
        dialogBoxOpen = true;
        // cursorValue -1 means no selectable line, so any confirm or tap closes the box.
        // dialogSelected is cleared to -1 until a line is used.
        dialogCursor = cursorValue;
        dialogSelected = -1;
        dialogScroll = 0;
        // Reward boxes are 60 px narrower than the screen and use the font height with 20 px of
        // padding.
        if (type == -2) {
            dialogBounds[3] = (dialogLineCount + ((title != null) ? 1 : 0)) * GameCanvas.smallFont.getHeight() + 20;
            dialogBounds[2] = GameCanvas.screenWidth - 60;
        }
        if (type == 4) {
            dialogBounds[1] = GameCanvas.centerY - (dialogBounds[3] >> 1) - 10;
            dialogBounds[3] = (dialogLineCount + ((title != null) ? 1 : 0)) * GameCanvas.smallFont.getHeight() + 50;
            dialogBounds[2] = GameCanvas.screenWidth - 60;
        }
        // The camera stops while a box is open. closeDialogBox turns it back on.
        Camera.active = false;
    }

    public static void showReward(int index, int kind) {
        int count;
        switch (kind) {
            case 0:
                GameData data = GameData.teams[0][index];
                // Kind 0 titles the box with the member's name and reports its experience gain.
                dialogTitle = names[data.getStat(7)];
                int amount = GameData.rewards[0];
                count = 1;
                // At the cap, when noLevelCap is set or stats[1] equals thresholds[35] without
                // forcedFlag, no experience is given and only the cap text is shown.
                if (GameData.noLevelCap || (data.stats[1] == BalanceTables.thresholds[35] && !GameData.forcedFlag)) {
                    dialogLines[0] = "对不起,您已到达等级上限!";
                    break;
                }
                dialogLines[0] = new StringBuffer().append("获得经验")
                        .append((expMultiplier == 2) ? new StringBuffer().append(amount).append("*").append(expMultiplier).toString() : new StringBuffer().append(amount).append("").toString()).append("点").toString();
                learnLevel = data.stats[0];
                // gainExp receives the multiplied amount and returns the new level, or 0 or less
                // when no level was gained.
                int newLevel = data.gainExp(amount * expMultiplier);
                if (newLevel > 0) {
                    count++;
                    highlightLevelUp = true;
                    dialogLines[1] = new StringBuffer().append("升级到").append(newLevel).append("级")
                            .toString();
                    // A gain of more than one level stores the target level in targetLevel.
                    if (newLevel > learnLevel + 1) {
                        targetLevel = newLevel;
                        // targetSlot 4 makes state 99 show the skill note (kind 3) after this box.
                        targetSlot = 4;
                        break;
                    } else if (data.findSkillBook(newLevel) >= 0) {
                        targetSlot = 4;
                        break;
                    }
                }
                break;
            case 1:
                dialogTitle = "战斗获得";
                count = 1;
                dialogLines[0] = new StringBuffer().append("获得金钱")
                        .append((moneyMultiplier == 3) ? new StringBuffer().append(GameData.rewards[1]).append("*").append(moneyMultiplier).toString() : new StringBuffer().append(GameData.rewards[1]).append("").toString()).append("两").toString();
                // The coins added are multiplied by moneyMultiplier even though the "*n" text appears
                // only when moneyMultiplier is 3.
                GameData.money += GameData.rewards[1] * moneyMultiplier;
                break;
            case 2:
                dialogTitle = "战斗获得";
                count = 1;
                // Kind 2 reads an item id at rewards[index] and its count at rewards[index + 1].
                // State 99 passes 2, 4 and so on up to heroCount * 2.
                dialogLines[0] = new StringBuffer().append("获得:").append(getTextAt(GameData.rewards[index] * 14)).append(" x ")
                        .append(GameData.rewards[index + 1]).toString();
                GameData.addItem(GameData.rewards[index], GameData.rewards[index + 1]);
                break;
            case 3:
                dialogTitle = "系统提示";
                GameData member = GameData.teams[0][index];
                count = 2;
                // learnLevel rises by one per call, starting from the level before the gain, so
                // each level gained is checked for a skill book.
                learnLevel++;
                if (member.findSkillBook(learnLevel) >= 0) {
                    highlightAll = true;
                    dialogLines[0] = "已到达学习新技能等级";
                    dialogLines[1] = "技能书在杂货店处购买";
                    break;
                } else {
                    cursorStep = 30;
                    break;
                }
            default:
                count = 0;
                break;
        }
        // Reward boxes have no cursor, so any confirm closes them.
        openDialog(count, dialogTitle, -1, false, -2);
    }

    public static void showTaskUpdate(int taskIndex) {
        dialogTitle = "任务更新";
        // Task texts sit at every second names entry from 370, so task 3 reads names[376].
        dialogLines[0] = names[370 + taskIndex * 2];
        openDialog(1, dialogTitle, -1, false, -1);
    }

    public static void showSystemMessage(String message) {
        // A one-line system message. It replaces any box already open, since openDialog overwrites
        // every bounds and line field.
        dialogTitle = "系统提示";
        dialogLines[0] = message;
        openDialog(1, dialogTitle, -1, false, -1);
    }

    public static void showMessage(String text, String title) {
        dialogTitle = title;
        dialogLines[0] = text;
        openDialog(1, dialogTitle, -1, false, -1);
    }

    public static void showTwoLineDialog(String title, String line1, String line2, int type) {
        dialogLines[0] = line1;
        dialogLines[1] = line2;
        // Two lines with the cursor on the first one. type decides the width, as in openDialog.
        openDialog(2, title, 0, false, type);
    }

    static int menuState;
    /**
     * Start of the 14-short recordData row of the item being used (id * 14).
     */
    static int itemOffset;
    /**
     * Party slot shown on lines of type 1 or 3. The left and right keys move it among the members.
     */
    static int memberIndex;
    static String[] hintLines = new String[5];
    /**
     * Script being shown and the start of its current five-value entry.
     */
    static int scriptIndex;
    static int scriptPos;
    static boolean portraitLeft;
    /**
     * itemUsed is set whenever useItem handles a type other than 0. itemUseHandled is cleared at
     * the same time.
     */
    static boolean itemUsed;
    static boolean itemUseHandled;

    public static void drawDialogBox(Graphics g) {
      GameCanvas.clipScreen(g);
      // Type 5 is the battle command grid and returns before the text box code below.
      if (dialogType == 5) {
        uiSprites.drawAnim(g, 54, GameCanvas.centerX, GameCanvas.centerY, false);
        // Left and right wrap cursorX through 0 to 2 and pull cursorY to the middle row. Up and
        // down wrap cursorY and pull cursorX to the middle column. The cursor therefore only sits
        // on cells 1, 3, 4, 5 or 7.
        if (GameCanvas.consumeKey(32770)) {
          cursorX--;
          if (cursorX < 0) {
            cursorX = 2;
          }
          if (cursorY == 0 || cursorY == 2) {
            cursorY = 1;
          }
        }
        if (GameCanvas.consumeKey(32771)) {
          cursorX++;
          if (cursorX > 2) {
            cursorX = 0;
          }
          if (cursorY == 0 || cursorY == 2) {
            cursorY = 1;
          }
        }
        if (GameCanvas.consumeKey(32769)) {
          cursorY++;
          if (cursorY > 2) {
            cursorY = 0;
          }
          if (cursorX == 0 || cursorX == 2) {
            cursorX = 1;
          }
        }
        if (GameCanvas.consumeKey(32768)) {
          cursorY--;
          if (cursorY < 0) {
            cursorY = 2;
          }
          if (cursorX == 0 || cursorX == 2) {
            cursorX = 1;
          }
        }
        for (int i = 0; i < 9; i++) {
          if (!GameCanvas.pointerIdle) {
            // Each cell's touch area is 30 by 15 px, placed one cellSize below where the cell's
            // sprite is drawn.
            Display2.setRect(Display2.rect, gridOffsetX + (i % 3) * cellSize, cellSize + (gridOffsetY + (i / 3) * cellSize), gridOffsetX + (i % 3) * cellSize + 30, cellSize + (gridOffsetY + (i / 3) * cellSize) + 15);
            if (GameCanvas.pointerInArea(Display2.rect)) {
              // A first tap on a cell moves the cursor there. A tap on the cell already selected
              // runs its command.
              switch (i) {
                case 1:
                  if (cursorX != 1 || cursorY != 0) {
                    cursorX = 1;
                    cursorY = 0;
                  } else {
                    // Cell 1 has flags 809, so its index is 809 >> 8 = 3 and it runs
                    // dialogLineTypes[3], which showChoices(5) sets to 9.
                    dialogCursor = (cellFlags[cursorX + (cursorY * 3)] >> 8) & 15;
                    if (dialogCursor >= 0) {
                      useItem(dialogLineTypes[dialogCursor]);
                      // When effect 7 or 8 is chosen in battle, closeDialogBox is skipped, so the box
                      // stays open.
                      if (inBattle && (dialogSelected == 7 || dialogSelected == 8)) {
                        return;
                      }
                    }
                    closeDialogBox();
                  }
                  break;
                case 3:
                  if (cursorX != 0 || cursorY != 1) {
                    cursorX = 0;
                    cursorY = 1;
                  } else {
                    dialogCursor = (cellFlags[cursorX + (cursorY * 3)] >> 8) & 15;
                    if (dialogCursor >= 0) {
                      useItem(dialogLineTypes[dialogCursor]);
                      if (inBattle && (dialogSelected == 7 || dialogSelected == 8)) {
                        return;
                      }
                    }
                    closeDialogBox();
                  }
                  cursorX = 0;
                  cursorY = 1;
                  break;
                case 4:
                  if (cursorX != 1 || cursorY != 1) {
                    cursorX = 1;
                    cursorY = 1;
                  } else {
                    dialogCursor = (cellFlags[cursorX + (cursorY * 3)] >> 8) & 15;
                    if (dialogCursor >= 0) {
                      useItem(dialogLineTypes[dialogCursor]);
                      if (inBattle && (dialogSelected == 7 || dialogSelected == 8)) {
                        return;
                      }
                    }
                    closeDialogBox();
                  }
                  break;
                case 5:
                  if (cursorX != 2 || cursorY != 1) {
                    cursorX = 2;
                    cursorY = 1;
                  } else {
                    dialogCursor = (cellFlags[cursorX + (cursorY * 3)] >> 8) & 15;
                    if (dialogCursor >= 0) {
                      useItem(dialogLineTypes[dialogCursor]);
                      if (inBattle && (dialogSelected == 7 || dialogSelected == 8)) {
                        return;
                      }
                    }
                    closeDialogBox();
                  }
                  break;
                case 7:
                  if (cursorX != 1 || cursorY != 2) {
                    cursorX = 1;
                    cursorY = 2;
                  } else {
                    dialogCursor = (cellFlags[cursorX + (cursorY * 3)] >> 8) & 15;
                    if (dialogCursor >= 0) {
                      useItem(dialogLineTypes[dialogCursor]);
                      if (inBattle && (dialogSelected == 7 || dialogSelected == 8)) {
                        return;
                      }
                    }
                    closeDialogBox();
                  }
                  break;
              }
            }
          }
          // Cells with frame 0, the corners, are not drawn. The selected cell clears bit 0 of its
          // frame, so frame 41 becomes 40.
          if ((cellFlags[i] & 255) != 0) {
            if (cursorX + (cursorY * 3) == i) {
              uiSprites.drawAnim(g, (cellFlags[i] & 255) & 254, gridOffsetX + (i % 3) * cellSize, gridOffsetY + (i / 3) * cellSize, false);
            } else {
              uiSprites.drawAnim(g, cellFlags[i] & 255, gridOffsetX + (i % 3) * cellSize, gridOffsetY + (i / 3) * cellSize, false);
            }
          }
        }
        // Confirm runs the cell under the cursor. Cell 4 (flags 45) uses index 0, the first
        // command of row 5.
        if (GameCanvas.consumeKey(32772)) {
          dialogCursor = (cellFlags[cursorX + (cursorY * 3)] >> 8) & 15;
          if (dialogCursor >= 0) {
            useItem(dialogLineTypes[dialogCursor]);
            if (inBattle && (dialogSelected == 7 || dialogSelected == 8)) {
              return;
            }
          }
          closeDialogBox();
          return;
        }
        return;
      }
      drawFrame(g, dialogBounds[0], dialogBounds[1], dialogBounds[2], dialogBounds[3], 16775065, 1);
      // The first four bounds are copied into listRect, and the rows below are laid out from them.
      System.arraycopy(dialogBounds, 0, listRect, 0, 4);
      int x = listRect[0] + (listRect[2] >> 1);
      int y = listRect[1] + 6;

      // A title gets a coloured band across the top, and the text lines start one lineHeight
      // lower.
      if (dialogTitle != null) {
        g.setColor(13475150);
        g.fillRect(listRect[0] + 3, dialogBounds[1] + 3, listRect[2] - 6, GameCanvas.smallFont.getHeight() + 4);
        g.setColor(9856019);
        g.drawRect(listRect[0] + 3, dialogBounds[1] + 3, (listRect[2] - 6) - 1, GameCanvas.smallFont.getHeight() + 4);
        g.setColor(16775065);
        g.drawString(dialogTitle, x, y, 17);
        y += listPanel.lineHeight;
      }
      boolean optionIntersect = false;
      g.setColor(4396288);
      for (int i = 0; i < dialogLineCount; i++) {
        if (dialogCursor == i) {
          g.setColor(13409101);
          g.fillRect(listRect[0] + 10, y + 3, listRect[2] - 20, GameCanvas.smallFont.getHeight() + 1);
          g.setColor(9856019);
          g.drawRect(listRect[0] + 10, y + 3, listRect[2] - 20, GameCanvas.smallFont.getHeight() + 1);
        }
        // Tip dialogs draw left-aligned. Lines of type 1 or 3 show the member at memberIndex
        // between a pair of arrows.
        if (dialogIsTip) {
          if (dialogCursor >= 0) {
            fonts[1].drawText(dialogLines[i], g, listRect[0] + 15, y, 20);
          } else {
            g.drawString(dialogLines[i], listRect[0] + 15, y, 20);
          }
          byte t = dialogLineTypes[i];
          if (t == 1 || t == 3) {
            g.drawString("<", listRect[0] + 56, y, 24);
            g.drawString(">", listRect[0] + 144, y, 20);
            g.drawString(names[GameData.getMember(0, memberIndex).getStat(7)], listRect[0] + 100, y, 17);
            if (dialogCursor == i) {
              optionIntersect = true;
              // Touching the left or right arrow of the selected line raises key bits 16386 or
              // 16387 through setKeyBits.
              if (GameCanvas.pointerInRect(listRect[0] + 70, y, listRect[0] + 90, y + 20)) {
                GameCanvas.setKeyBits(2, 16386);
              } else if (GameCanvas.pointerInRect(listRect[0] + 130, y, listRect[0] + 150, y + 20)) {
                GameCanvas.setKeyBits(2, 16387);
              }
            }
          }
        } else {
          if (dialogCursor >= 0) {
            g.setColor(6554770);
            g.drawString(dialogLines[i], x, y + 5, 17);
          } else {
            if (highlightAll || (highlightLevelUp && i == 1)) {
              g.setColor(16711680);
            } else {
              g.setColor(6554770);
            }
            g.drawString(dialogLines[i], x, y + 0, 17);
            if (GameData.showHint) {
              g.drawString(hintLines[0], x, y + 15, 17);
              g.drawString(hintLines[1], x, y + 30, 17);
            }
          }
        }
        // Without a cursor, any touch inside the box raises 16388. With a cursor, touching a row
        // selects it, and touching the selected row raises 16388.
        if (dialogCursor < 0) {
          if (GameCanvas.pointerHitsArea(dialogBounds)) {
            GameCanvas.setKeyBits(2, 16388);
          }
        } else if (GameCanvas.pointerInRect(listRect[0], y, listRect[0] + listRect[2], y + 20)) {
          if (dialogCursor == i) {
            GameCanvas.setKeyBits(2, 16388);
          }
          dialogCursor = i;
        }
        y += listPanel.lineHeight;
      }
      if (dialogCursor >= 0) {
        // Up and down move the cursor, and moveCursor steps over index 5, so a sixth line can only
        // be chosen by touch.
        dialogCursor = moveCursor(dialogCursor, 0, dialogLineCount, 1);
      }
      if (optionIntersect) {
        if (GameCanvas.consumeKey(32771)) {
          // Left and right change the member only while a type 1 or 3 line is selected.
          memberIndex = GameData.nextMember(0, memberIndex, 1, true);
        } else if (GameCanvas.consumeKey(32770)) {
          memberIndex = GameData.nextMember(0, memberIndex, -1, true);
        }
      }
      // autoCloseTimer counts frames while autoClose is set. On frame 21 it passes 20 and the box
      // closes as though confirm had been pressed. It is a byte, so it must be reset before
      // reaching 127.
      if (autoClose) {
        autoCloseTimer = (byte) (autoCloseTimer + 1);
      }
      if (GameCanvas.consumeKey(32772) || autoCloseTimer > 20) {
        autoClose = false;
        autoCloseTimer = 0;
        if (GameData.showHint) {
          GameData.showHint = false;
        }
        // A selected line runs useItem with its line type before closing. A plain message just
        // closes.
        if (dialogCursor >= 0) {
          useItem(dialogLineTypes[dialogCursor]);
          closeDialogBox();
        } else {
          closeDialogBox();
        }
      }
    }

    public static int moveCursor(int value, int min, int max, int axes) {
      int step = 0;
      // Bit 1 of axes enables up and down, which also resets the scroll. Bit 2 enables left and
      // right.
      if ((axes & 1) != 0) {
        if (GameCanvas.consumeKey(32768)) {
          resetScroll();
          step = -1;
          // A step that would land on 5 jumps over it, so 4 down gives 6 and 6 up gives 4. The
          // bounds are then applied by Bits.wrapInRange.
          if (value + step == 5) {
            step = -2;
          }
        } else if (GameCanvas.consumeKey(32769)) {
          resetScroll();
          step = 1;
          if (value + step == 5) {
            step = 2;
          }
        }
      }
      // When both axes are enabled and both fire, the left or right step replaces the up or down
      // one, so only one step is taken per call.
      if ((axes & 2) != 0) {
        if (GameCanvas.consumeKey(32770)) {
          step = -1;
          if (value + step == 5) {
            step = -2;
          }
        } else if (GameCanvas.consumeKey(32771)) {
          step = 1;
          if (value + step == 5) {
            step = 2;
          }
        }
      }
      if (step != 0) {
        return Bits.wrapInRange(value + step, min, max);
      }
      return value;
    }

    public static void useItem(int effectType) {
      GameData actor = GameData.getMember(0, menuMember);
      // dialogSelected records every effect type, including the battle commands 6 to 10 that have
      // no case here. drawBattle state 2 reads it.
      dialogSelected = effectType;
      switch (effectType) {
        case 1:
          GameData member = GameData.getMember(0, memberIndex);
          // Each item owns a row of 14 values starting at itemOffset, so the item id is itemOffset /
          // 14. For example, offset 42 is item 3, and its slot is read from recordData[50].
          short slot = BalanceTables.recordData[itemOffset + 8];
          // Equipment slots start at stat 2, so slot 1 is stat 2 and slot 3 is stat 4. An item
          // already in the slot goes back into the inventory first.
          int oldItem = member.getStat(2 + slot - 1);
          if (oldItem != 0) {
            GameData.addItem(oldItem, 1);
          }
          member.setStat(2 + slot - 1, itemOffset / 14);
          GameData.addItem(itemOffset / 14, -1);
          // Stats are recalculated after the swap, so the new item's values take effect at once.
          member.recalculate(true, true);
          break;
        case 2:
          short freedSlot = BalanceTables.recordData[itemOffset + 8];
          // Unequipping acts on the member at menuMember, not on memberIndex.
          actor.setStat(2 + freedSlot - 1, 0);
          GameData.addItem(itemOffset / 14, 1);
          actor.recalculate(true, true);
          break;
        case 3:
          GameData receiver = GameData.getMember(0, memberIndex);
          // A consumable adds its positive hp (offset 0) and mp (offset 1) to the member at
          // memberIndex and uses up one item.
          short hpGain = BalanceTables.recordData[itemOffset + 0];
          if (hpGain > 0) {
            receiver.addStat(9, hpGain);
          }
          short mpGain = BalanceTables.recordData[itemOffset + 1];
          if (mpGain > 0) {
            receiver.addStat(13, mpGain);
          }
          GameData.addItem(itemOffset / 14, -1);
          break;
        case 4:
          short price = BalanceTables.recordData[itemOffset + 9];
          // Buying needs money of at least the full price and gives one item.
          if (price <= GameData.money) {
            GameData.money -= price;
            GameData.addItem(itemOffset / 14, 1);
          }
          break;
        case 5:
          short sellPrice = BalanceTables.recordData[itemOffset + 9];
          // Selling returns half the price rounded down, so a price of 151 returns 75.
          GameData.money += sellPrice / 2;
          GameData.addItem(itemOffset / 14, -1);
          break;
        default:
          break;
      }
      if (effectType != 0) {
        itemUsed = true;
        itemUseHandled = false;
      }
    }

    public static void startScript(int script) {
      scriptActive = true;
      Camera.active = false;
      scriptIndex = script;
      scriptPos = 0;

      // The box covers the screen. dialogBounds[5] is the text area height: two lines plus 36 px.
      dialogBounds[0] = 0;
      dialogBounds[1] = 0;
      dialogBounds[2] = GameCanvas.screenWidth - 6;
      dialogBounds[3] = GameCanvas.screenHeight - 3;
      dialogBounds[4] = 0;
      dialogBounds[5] = (listPanel.lineHeight * 2) + 18 + 18;
      // bit 0x400 of an entry puts the portrait on the right
      portraitLeft = (ScriptData.SCRIPTS[scriptIndex][scriptPos] & 1024) == 0;

      // Text starts 20 px below the top of the area and 15 px in from each side.
      dialog.setBounds(dialogBounds[0] + 15, (dialogBounds[3] - dialogBounds[5]) + 20, dialogBounds[2] - 30, listPanel.lineHeight * 2, 0);
      dialog.reset();
      dialog.setSeparator('+');
      dialog.itemSpacing = dialog.lineHeight * 2;
      dialog.centerFlag = false;
      // Entry layout as read here and in drawScript: [0] portrait sheet in the low byte with bit
      // 0x400 for the side, [1] portrait frame, [2] names index of the text, [3] actor id or -1,
      // [4] the actor's action argument.
      dialog.appendRow(names[ScriptData.SCRIPTS[scriptIndex][2]]);
      if (ScriptData.SCRIPTS[scriptIndex][scriptPos + 3] != -1) {
        GameData actor = (GameData) GameData.findById(ScriptData.SCRIPTS[scriptIndex][scriptPos + 3]);
        if (actor != null) {
          actor.playAction(94, ScriptData.SCRIPTS[scriptIndex][scriptPos + 4], false);
        }
      }
      // The current hit zones are saved so that closeScript can restore them.
      GameCanvas.zoneBuffer = GameCanvas.hitZones;
      GameCanvas.hitZones = hitZoneSets[4];
    }

    public static void drawScript(Graphics g) {
      // A negative first value means the entry has no portrait.
      if (ScriptData.SCRIPTS[scriptIndex][scriptPos] >= 0) {
        SpriteSheet sprites = null;
        // The low byte picks one of six portrait sheets. Any other value falls back to sheet 0.
        switch (ScriptData.SCRIPTS[scriptIndex][scriptPos] & 255) {
          case 0:
            sprites = portraitSheet0;
            break;
          case 1:
            sprites = portraitSheet1;
            break;
          case 2:
            sprites = portraitSheet2;
            break;
          case 3:
            sprites = portraitSheet3;
            break;
          case 4:
            sprites = portraitSheet4;
            break;
          case 5:
            sprites = portraitSheet5;
            break;
          default:
            sprites = portraitSheet0;
            break;
        }
        if (portraitLeft) {
          sprites.drawAnim(g, ScriptData.SCRIPTS[scriptIndex][scriptPos + 1], 0, dialogBounds[3] - 70, true);
        } else {
          sprites.drawAnim(g, ScriptData.SCRIPTS[scriptIndex][scriptPos + 1], dialogBounds[2] + 6, dialogBounds[3] - 70, false);
        }
      }
      // borderRect gets the size of tile 22, used for the corner offsets below. listRect is
      // refilled first for the top and bottom edges and then for the sides.
      uiSprites.computeBounds(borderRect, 22);
      g.setColor(16775624);
      g.fillRect(6, (dialogBounds[3] - dialogBounds[5]) + 2, GameCanvas.screenWidth - 12, dialogBounds[5] - 2);
      uiSprites.computeBounds(listRect, 28);
      for (int i = 0; i < (GameCanvas.screenWidth / listRect[2]) + 1; i++) {
        uiSprites.drawAnim(g, 28, listRect[2] * i, dialogBounds[3] - dialogBounds[5], false);
        uiSprites.drawAnim(g, 29, listRect[2] * i, GameCanvas.screenHeight - listRect[3], false);
      }
      uiSprites.computeBounds(listRect, 26);
      for (int i = 0; i < (dialogBounds[3] - dialogBounds[5]) / listRect[3]; i++) {
        uiSprites.drawAnim(g, 26, 4, (dialogBounds[3] - dialogBounds[5]) + (i * listRect[3]), false);
        uiSprites.drawAnim(g, 27, (GameCanvas.screenWidth - 4) - listRect[2], (dialogBounds[3] - dialogBounds[5]) + (i * listRect[3]), false);
      }
      uiSprites.drawAnim(g, 22, dialogBounds[0], dialogBounds[3] - dialogBounds[5], false);
      uiSprites.drawAnim(g, 23, GameCanvas.screenWidth - borderRect[2], dialogBounds[3] - dialogBounds[5], false);
      uiSprites.drawAnim(g, 24, dialogBounds[0], GameCanvas.screenHeight - borderRect[3], false);
      uiSprites.drawAnim(g, 25, GameCanvas.screenWidth - borderRect[2], GameCanvas.screenHeight - borderRect[3], false);
      g.setColor(0);
      dialog.paint(g, true);
      GameCanvas.clipScreen(g);

      if (dialog.isAtEnd() && scriptPos < ScriptData.SCRIPTS[scriptIndex].length - 5) {}
      // Confirm pages through the text. At the end of an entry it moves to the next five values,
      // or closes the script after the last entry, which starts at length - 5. A script of 15
      // values ends after the entry at 10.
      if (GameCanvas.consumeKey(32772)) {
        if (dialog.isAtEnd()) {
          if (scriptPos == ScriptData.SCRIPTS[scriptIndex].length - 5) {
            closeScript();
            return;
          }
          // each script entry takes five values
          scriptPos += 5;
          dialog.reset();
          dialog.itemSpacing = dialog.lineHeight * 2;
          dialog.centerFlag = false;
          portraitLeft = (ScriptData.SCRIPTS[scriptIndex][scriptPos] & 1024) == 0;
          dialog.setSeparator('+');
          dialog.setBounds(dialogBounds[0] + 15, (dialogBounds[3] - dialogBounds[5]) + 20, dialogBounds[2] - 30, listPanel.lineHeight * 2, 0);
          dialog.appendRow(names[ScriptData.SCRIPTS[scriptIndex][scriptPos + 2]]);
          if (ScriptData.SCRIPTS[scriptIndex][scriptPos + 3] != -1) {
            GameData actor = (GameData) GameData.findById(ScriptData.SCRIPTS[scriptIndex][scriptPos + 3]);
            if (actor != null) {
              actor.playAction(94, ScriptData.SCRIPTS[scriptIndex][scriptPos + 4], false);
            }
          }
          return;
        }
        dialog.scrollByItems(1);
      }
    }

    public static void closeScript() {
      scriptActive = false;
      Camera.active = true;
      // Restores the hit zones that startScript saved, so the two calls must come in pairs.
      GameCanvas.hitZones = GameCanvas.zoneBuffer;
    }

    public static void setupBattle(boolean isFight, int numCoins) {
      fightMode = isFight;
      coins = numCoins;
      // State 0 makes the next drawBattle call pick the first unit to act.
      battleState = 0;
      menuMember = 0;
      if (!fightMode) {
        reset();
      }
    }

    public static GameData pickNextUnit() {
      GameData next = null;
      int partySize = GameData.teamSizes[0];
      int enemySize = GameData.teamSizes[1];
      waitingCount = 0;
      actedCount = 0;
      // each entry packs the agility sum in the high bits and the combatant index in the low four bits
      for (int i = 0; i < partySize + enemySize; i++) {
        if (i < partySize) {
          // Only units with stat 9 above 0 are listed. refreshStats runs before agility is read,
          // so the current bonuses count.
          if (GameData.teams[0][i].getStat(9) > 0) {
            if (GameData.teams[0][i].turnState == 2) {
              GameData.teams[0][i].refreshStats();
              actedOrder[actedCount] = (short) ((GameData.teams[0][i].agility + GameData.teams[0][i].agilityBonus) << 4 | i);
              actedCount++;
            } else {
              GameData.teams[0][i].refreshStats();
              waitingOrder[waitingCount] = (short) ((GameData.teams[0][i].agility + GameData.teams[0][i].agilityBonus) << 4 | i);
              waitingCount++;
            }
          }
        } else if (GameData.teams[1][i - partySize].getStat(9) > 0) {
          if (GameData.teams[1][i - partySize].turnState == 2) {
            GameData.teams[1][i - partySize].refreshStats();
            actedOrder[actedCount] = (short) ((GameData.teams[1][i - partySize].agility + GameData.teams[1][i - partySize].agilityBonus) << 4 | i);
            actedCount++;
          } else {
            GameData.teams[1][i - partySize].refreshStats();
            waitingOrder[waitingCount] = (short) ((GameData.teams[1][i - partySize].agility + GameData.teams[1][i - partySize].agilityBonus) << 4 | i);
            waitingCount++;
          }
        }
      }
      // sortSlots swaps whenever an earlier entry has a smaller agility sum than a later one, so
      // higher sums come first. With sums 12 and 9, the unit with 12 acts first.
      sortSlots(waitingOrder, 0, waitingCount);
      sortSlots(actedOrder, 0, actedCount);
      // The combined index counts team 0 first. With partySize = 3, index 4 is team 1, slot 1. Callers
      // expect at least one combatant with positive stat 9 and turnState other than 2.
      int slotIndex = waitingOrder[0] & 15;
      next = GameData.teams[slotIndex < partySize ? 0 : 1][slotIndex < partySize ? slotIndex : slotIndex - partySize];
      // Marks the picked combatant so that the next call files it in actedOrder instead of waitingOrder.
      next.turnState = 2;
      return next;
    }

    public void drawTurnOrder(Graphics g) {
      // Icons are 20 px apart and centred as a group, so five combatants start at centerX - 50.
      // Units that have acted follow those still waiting.
      this.turnOrderX = GameCanvas.centerX - ((20 * (waitingCount + actedCount)) >> 1);
      for (int i = 0; i < waitingCount; i++) {
        this.turnSlot = waitingOrder[i] & 15;
        this.turnUnit = GameData.teams[this.turnSlot < GameData.teamSizes[0] ? 0 : 1][this.turnSlot < GameData.teamSizes[0] ? this.turnSlot : this.turnSlot - GameData.teamSizes[0]];
        if (this.turnUnit != null) {
          iconSprites.drawAnim(g, this.turnUnit.stats[6], this.turnOrderX + (i * 20), 0, false);
          if (this.turnSlot >= GameData.teamSizes[0]) {
            // Enemies get their 1-based slot number beside the icon.
            fonts[4].drawText(new StringBuffer().append("").append((this.turnSlot - GameData.teamSizes[0]) + 1).toString(), g, this.turnOrderX + (i * 20) + 10, 12, 0);
          }
        }
      }
      for (int i = 0; i < actedCount; i++) {
        this.turnSlot = actedOrder[i] & 15;
        this.turnUnit = GameData.teams[this.turnSlot < GameData.teamSizes[0] ? 0 : 1][this.turnSlot < GameData.teamSizes[0] ? this.turnSlot : this.turnSlot - GameData.teamSizes[0]];
        if (this.turnUnit != null) {
          iconSprites.drawAnim(g, this.turnUnit.stats[6], (waitingCount * 20) + this.turnOrderX + (i * 20), 0, false);
          if (this.turnSlot >= GameData.teamSizes[0]) {
            fonts[4].drawText(new StringBuffer().append("").append((this.turnSlot - GameData.teamSizes[0]) + 1).toString(), g, (waitingCount * 20) + this.turnOrderX + (i * 20) + 10, 12, 0);
          }
        }
      }
    }

    public static void sortSlots(short[] arr, int start, int last) {
      for (int i = start; i < last; i++) {
        for (int j = start; j < last - 1; j++) {
          // Compares only the agility sums in the high bits. The index in the low four bits never
          // decides the order.
          if (arr[i] >> 4 > arr[j] >> 4) {
            short tmp = arr[i];
            arr[i] = arr[j];
            arr[j] = tmp;
          }
        }
      }
    }

    public static void clearSelectionFlags() {
      // A waitingCount of 1 means the last waiting unit has just been picked, so every turnState
      // is cleared and the next round lists everyone as waiting again.
      if (waitingCount == 1) {
        int partySize = GameData.teamSizes[0];
        int enemySize = GameData.teamSizes[1];
        for (int i = 0; i < partySize + enemySize; i++) {
          GameData.teams[i < partySize ? 0 : 1][i < partySize ? i : i - partySize].turnState = 0;
        }
      }
    }

    public static void reset() {}

    static int turnCount;
    static int rewardValue;
    GameData currentUnit = null;
    public static int stage = 1;

    /**
     * Draws one battle frame and advances the turn state once. Key 35 wins the battle through
     * winBattle and skips the rest of the frame.
     */
    public void drawBattle(Graphics graphics) {
        if (GameCanvas.consumeKey(35)) {
            winBattle();
            return;
        }
        // health bars and buff icons of the enemy side
        for (int index = 0; index < GameData.teams[1].length; index++) {
            GameData unit = GameData.teams[1][index];
            if (unit != null) {
                graphics.setColor(0);
                int hp = unit.getStat(9);
                int maxHp = unit.getStat(10);
                int barX = unit.pixelX - Camera.cameraX - 10;
                int barY = unit.pixelY - Camera.cameraY + 3;
                // The bar is hp * 19 / maxHp wide, so 30 of 60 hp gives 9 px. Units at 0 hp draw
                // no bar and no icons.
                if (hp != 0) {
                    if (unit.status != 3) {
                        graphics.drawRect(barX, barY, 20, 4);
                        graphics.setColor(16711680);
                        graphics.fillRect(barX + 1, barY + 1, hp * 19 / maxHp, 3);
                    }
                    // A buffIcons entry of 0 means the slot shows no icon.
                    if (BalanceTables.buffIcons[unit.skillSlots[0]] != 0) {
                        System.out.println(new StringBuffer().append("ICON_SKILL1 = ").append(unit.skillSlots[0]).toString());
                        // Buff ids 3 and 4 use the next icon frame while skillSlots[2] is 0.
                        if (unit.skillSlots[0] != 3 && unit.skillSlots[0] != 4) {
                            iconSprites.drawAnim(graphics, BalanceTables.buffIcons[unit.skillSlots[0]], barX, barY + 6, false);
                        } else if (unit.skillSlots[2] > 0) {
                            iconSprites.drawAnim(graphics, BalanceTables.buffIcons[unit.skillSlots[0]], barX, barY + 6, false);
                        } else {
                            iconSprites.drawAnim(graphics, BalanceTables.buffIcons[unit.skillSlots[0]] + 1, barX, barY + 6, false);
                        }
                    }
                    if (BalanceTables.buffIcons[unit.restSkills[0]] != 0) {
                        System.out.println(new StringBuffer().append("ICON_SKILL2 = ").append(unit.restSkills[0]).toString());
                        if (unit.restSkills[0] != 3 && unit.restSkills[0] != 4) {
                            iconSprites.drawAnim(graphics, BalanceTables.buffIcons[unit.restSkills[0]], barX + 12, barY + 6, false);
                        } else if (unit.skillSlots[2] > 0) {
                            iconSprites.drawAnim(graphics, BalanceTables.buffIcons[unit.restSkills[0]], barX + 12, barY + 6, false);
                        } else {
                            iconSprites.drawAnim(graphics, BalanceTables.buffIcons[unit.restSkills[0]] + 1, barX + 12, barY + 6, false);
                        }
                    }
                }
            }
        }
        switch (battleState) {
            case 0:
                if (transitionStep == -1) {
                    actingUnit = pickNextUnit();
                    // When waitingCount is zero, every turnState is cleared and the state stays 0.
                    // pickNextUnit is then called again on the next frame.
                    if (waitingCount != 0) {
                        battleState = 1;
                        break;
                    }
                    int total = GameData.teamSizes[0] + GameData.teamSizes[1];
                    for (int index = 0; index < total; index++) {
                        // A flat index is split into side and slot. With teamSizes {3, 2}, index
                        // 4 maps to side 1, slot 1. Every slot below the counts must hold a unit.
                        GameData.teams[index < GameData.teamSizes[0] ? 0 : 1][index < GameData.teamSizes[0] ? index : index - GameData.teamSizes[0]].turnState = 0;
                    }
                }
                break;
            case 1:
                // A unit flagged done first takes its pending hpDelta and switches to action 5 if
                // that leaves it at 0 or less. State 98 then shows the number.
                if (actingUnit.done) {
                    actingUnit.setAction(4);
                    actingUnit.deltaFrames = 15;
                    if (actingUnit.addStat(9, actingUnit.hpDelta) <= 0) {
                        actingUnit.hpDelta = 0;
                        actingUnit.setAction(5);
                    }
                    battleState = 98;
                    break;
                }
                // A unit that is neither walking nor fighting acts now: ready units get the
                // command grid (state 2) and others act by AI (state 3). Any other unit ends the
                // turn through state 100.
                if (!actingUnit.walking && !actingUnit.fighting) {
                    if (actingUnit.ready) {
                        battleState = 2;
                        showChoices(5, menuMember, actingUnit.getStat(7));
                        break;
                    }
                    battleState = 3;
                    break;
                }
                battleState = 100;
                break;
            case 2:
                // dialogSelected is read only once dialogBoxOpen has cleared; until then the state
                // waits.
                if (!dialogBoxOpen) {
                    switch (dialogSelected) {
                        // 0 restarts the turn pick. 6 is a plain attack on side 1, whose target
                        // state 4 chooses.
                        case 0:
                            battleState = 0;
                            break;
                        case 6:
                            battleState = 4;
                            enemySide = true;
                            actingUnit.mode = 1;
                            cursorStep = 0;
                            targetSlot = GameData.pickTarget(1, false);
                            cursor.play(57, 15);
                            break;
                        case 7:
                        case 8:
                            // Choice 7 gives panelMode 0, choice 8 gives 1, and choice 9 gives 2
                            // (and also sets LevelSelect.needsReload). All three switch to scene 17.
                            panelMode = dialogSelected == 7 ? 0 : 1;
                            setScene(17);
                            break;
                        case 9:
                            LevelSelect.needsReload = true;
                            setScene(17);
                            panelMode = 2;
                            break;
                        case 10:
                            // This choice succeeds only when the flag check and the block check
                            // pass and a roll below 30 hits. It then runs state 9 with cursorStep
                            // counting frames from 0.
                            if (!GameData.getMember(1, 0).hasFlag(0, 1) && !GameData.isBlocked(0) && isRandomBelow(30)) {
                                cursorStep = 0;
                                battleState = 9;
                                break;
                            }
                            showSystemMessage("\u9003\u8dd1\u5931\u8d25");
                            battleState = 10;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                enemySide = false;
                // AI units with skills use one with probability stats[34]. A unit at level 24
                // splits its own roll: 1 to 4 picks skill 1, other rolls below 55 skill 2, the
                // rest skill 3.
                if (!actingUnit.dead && actingUnit.skillList[0] > 0) {
                    if (actingUnit.canUseSkill && isRandomBelow(actingUnit.stats[34])) {
                        if (actingUnit.level == 24) {
                            int roll = GameData.randomInt(100);
                            if (0 < roll && roll < 5) {
                                cursorStep = actingUnit.skillList[1];
                            } else if (roll < 55) {
                                cursorStep = actingUnit.skillList[2];
                            } else {
                                cursorStep = actingUnit.skillList[3];
                            }
                        } else {
                            // skillList[0] holds how many entries follow it. choice must stay
                            // below that count so that 1 + choice stays inside the list.
                            int choice = GameData.rollRange(0, actingUnit.skillList[0]);
                            cursorStep = actingUnit.skillList[1 + choice];
                        }
                        battleState = 11;
                        break;
                    }
                    // A second roll against stats[34] falls back to the first skill.
                    if (isRandomBelow(actingUnit.stats[34])) {
                        cursorStep = actingUnit.skillList[1];
                        battleState = 11;
                        break;
                    }
                }
                // Otherwise the unit makes a plain attack on a party member. It walks to 40 px
                // left of the target, and state 5 waits for it.
                actingUnit.target = GameData.pickUnit(0, false);
                actingUnit.mode = 1;
                cursorStep = 0;
                actingUnit.reset();
                actingUnit.setPosition(actingUnit.target.pixelX - 40, actingUnit.target.pixelY, true);
                actingUnit.setAction(3);
                battleState = 5;
                break;
            case 4:
                {
                    // Starting from 0, moveCursor returns the step taken, -1 or 1, or 0 when no
                    // key fired. That step is used as the direction.
                    int direction = moveCursor(0, -2, 2, 3);
                    targetSide = 1;
                    if (direction != 0) {
                        targetSlot = GameData.nextMember(targetSide, targetSlot, direction, false);
                    }
                    // slotKeys holds one row of three per-slot keys for each side, indexed by
                    // targetSide * 3, and key % 3 is the slot. Pressing the key of the slot
                    // already under the cursor confirms the target, pressing another slot only
                    // moves the cursor, and keys of empty slots or of units at 0 hp are ignored.
                    int keyCount = GameData.slotKeys.length / 2;
                    for (int key = 0; key < keyCount; key++) {
                        if (GameCanvas.consumeKey(GameData.slotKeys[targetSide * 3 + key]) && GameData.teams[targetSide][key % 3] != null && GameData.teams[targetSide][key % 3].getStat(9) > 0) {
                            if (targetSlot == key % 3) {
                                // targetSide was set to 1 just above, so teams[1] and
                                // teams[targetSide] name the same unit.
                                GameData targetUnit = GameData.teams[1][targetSlot];
                                actingUnit.reset();
                                actingUnit.setPosition(targetUnit.pixelX + 40, targetUnit.pixelY, true);
                                actingUnit.setAction(3);
                                actingUnit.target = GameData.teams[targetSide][targetSlot];
                                battleState = 5;
                            } else {
                                targetSlot = key % 3;
                            }
                        }
                    }
                    // Confirm attacks the slot under the cursor from 40 px to its right. 16390
                    // goes back to the command grid.
                    if (!GameCanvas.consumeKey(32772) && !GameCanvas.consumeKey(16389)) {
                        if (GameCanvas.consumeKey(16390)) {
                            battleState = 2;
                            showChoices(5, menuMember, actingUnit.getStat(7));
                        }
                        break;
                    }
                    GameData targetUnit = GameData.teams[1][targetSlot];
                    actingUnit.reset();
                    actingUnit.setPosition(targetUnit.pixelX + 40, targetUnit.pixelY, true);
                    actingUnit.setAction(3);
                    actingUnit.target = GameData.teams[targetSide][targetSlot];
                    battleState = 5;
                    break;
                }
            case 5:
                drawScoreDeltas(graphics, actingUnit.target, actingUnit.target.deltaFrames);
                drawScoreDeltas(graphics, actingUnit, actingUnit.deltaFrames);
                // The turn ends when the attack animation has finished and the unit has reached
                // its spot. It is then sent home and state 100 checks the outcome.
                if (actingUnit.finished && actingUnit.reachedTarget()) {
                    actingUnit.setPosition(actingUnit.homeX, actingUnit.homeY, true);
                    battleState = 100;
                }
                break;
            case 6:
                // Each skillTable row describes one skill. Column 5 equal to 1 aims at side 1,
                // and column 4 equal to -2 hits the whole side. Column 13 of zero casts in place
                // (action 9, state 7); any other value walks up to the target first (action 8,
                // state 8).
                targetSide = BalanceTables.skillTable[cursorStep][5] == 1 ? 1 : 0;
                enemySide = targetSide != 0;
                // Whole-side skills cast on any slot key of a living unit, with targetSlot
                // unchanged. Single-target skills need the key of the slot under the cursor, and
                // the key of another slot only moves the cursor.
                if (BalanceTables.skillTable[cursorStep][4] == -2) {
                    int keyCount = GameData.slotKeys.length / 2;
                    for (int key = 0; key < keyCount; key++) {
                        if (GameCanvas.consumeKey(GameData.slotKeys[targetSide * 3 + key]) && GameData.teams[targetSide][key % 3] != null && GameData.teams[targetSide][key % 3].getStat(9) > 0) {
                            // Mana is taken when the cast starts, with the same cost formula as
                            // scene 17.
                            actingUnit.addStat(13, -(BalanceTables.skillTable[cursorStep][6] + actingUnit.stats[0] * 5 - 5));
                            if (BalanceTables.skillTable[cursorStep][13] == 0) {
                                actingUnit.setAction(9);
                                actingUnit.target = GameData.teams[targetSide][targetSlot];
                                battleState = 7;
                            } else {
                                GameData targetUnit = GameData.teams[targetSide][targetSlot];
                                actingUnit.reset();
                                actingUnit.setPosition(targetUnit.pixelX + 40, targetUnit.pixelY, true);
                                actingUnit.setAction(8);
                                actingUnit.target = GameData.teams[targetSide][targetSlot];
                                battleState = 8;
                            }
                        }
                    }
                } else {
                    int direction = moveCursor(0, -2, 2, 3);
                    if (direction != 0) {
                        targetSlot = GameData.nextMember(targetSide, targetSlot, direction, false);
                    }
                    int keyCount = GameData.slotKeys.length / 2;
                    for (int key = 0; key < keyCount; key++) {
                        if (GameCanvas.consumeKey(GameData.slotKeys[targetSide * 3 + key]) && GameData.teams[targetSide][key % 3] != null && GameData.teams[targetSide][key % 3].getStat(9) > 0) {
                            if (targetSlot == key % 3) {
                                actingUnit.addStat(13, -(BalanceTables.skillTable[cursorStep][6] + actingUnit.stats[0] * 5 - 5));
                                if (BalanceTables.skillTable[cursorStep][13] == 0) {
                                    actingUnit.setAction(9);
                                    actingUnit.target = GameData.teams[targetSide][targetSlot];
                                    battleState = 7;
                                } else {
                                    GameData targetUnit = GameData.teams[targetSide][targetSlot];
                                    actingUnit.reset();
                                    actingUnit.setPosition(targetUnit.pixelX + 40, targetUnit.pixelY, true);
                                    actingUnit.setAction(8);
                                    actingUnit.target = GameData.teams[targetSide][targetSlot];
                                    battleState = 8;
                                }
                            } else {
                                targetSlot = key % 3;
                            }
                        }
                    }
                }
                if (GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16389)) {
                    actingUnit.addStat(13, -(BalanceTables.skillTable[cursorStep][6] + actingUnit.stats[0] * 5 - 5));
                    if (BalanceTables.skillTable[cursorStep][13] == 0) {
                        actingUnit.setAction(9);
                        actingUnit.target = GameData.teams[targetSide][targetSlot];
                        battleState = 7;
                    } else {
                        GameData targetUnit = GameData.teams[targetSide][targetSlot];
                        actingUnit.reset();
                        actingUnit.setPosition(targetUnit.pixelX + 40, targetUnit.pixelY, true);
                        actingUnit.setAction(8);
                        actingUnit.target = GameData.teams[targetSide][targetSlot];
                        battleState = 8;
                    }
                }
                // 16390 cancels the skill without spending mana and reopens the command grid.
                if (GameCanvas.consumeKey(16390)) {
                    cursorStep = 0;
                    cursorIndex = 0;
                    battleState = 2;
                    showChoices(5, menuMember, actingUnit.getStat(7));
                }
                break;
            case 7:
                drawScoreDeltas(graphics, actingUnit, actingUnit.deltaFrames);
                if (BalanceTables.skillTable[cursorStep][4] == -2) {
                    // Whole-side skills show numbers on every unit of the target side, timed by
                    // the main target's deltaFrames.
                    for (int index = 0; index < GameData.teamSizes[targetSide]; index++) {
                        GameData unit = GameData.teams[targetSide][index];
                        if (unit != null) {
                            drawScoreDeltas(graphics, unit, actingUnit.target.deltaFrames);
                        }
                    }
                } else {
                    GameData unit = actingUnit.target;
                    if (unit != null) {
                        drawScoreDeltas(graphics, unit, unit.deltaFrames);
                    }
                }
                // Unlike state 5, this waits only on reachedTarget, not finished.
                if (actingUnit.reachedTarget()) {
                    battleState = 100;
                }
                break;
            case 8:
                drawScoreDeltas(graphics, actingUnit, actingUnit.deltaFrames);
                if (BalanceTables.skillTable[cursorStep][4] == -2) {
                    for (int index = 0; index < GameData.teamSizes[targetSide]; index++) {
                        GameData unit = GameData.teams[targetSide][index];
                        if (unit.getStat(9) > 0) {
                            drawScoreDeltas(graphics, unit, unit.deltaFrames);
                        }
                    }
                } else {
                    GameData unit = actingUnit.target;
                    drawScoreDeltas(graphics, unit, unit.deltaFrames);
                }
                // A skill that walked up to its target sends the unit home before the outcome
                // check.
                if (actingUnit.reachedTarget()) {
                    actingUnit.setPosition(actingUnit.homeX, actingUnit.homeY, true);
                    battleState = 100;
                }
                break;
            case 9:
                // Side 0 is shifted on each frame. After the 16th frame the battle ends.
                GameData.shiftSide(0, 8, 0);
                if (++cursorStep > 15) {
                    GameData.endBattle(true);
                }
                break;
            case 10:
                // Waits until the failure message is closed, then ends the turn.
                if (!dialogBoxOpen) {
                    battleState = 100;
                }
                break;
            case 11:
                // For AI casters the sides are reversed: column 5 equal to 1 aims at side 0, the
                // party.
                targetSide = BalanceTables.skillTable[cursorStep][5] == 1 ? 0 : 1;
                enemySide = BalanceTables.skillTable[cursorStep][5] != 1;
                if (BalanceTables.skillTable[cursorStep][4] == -2) {}
                if (BalanceTables.skillTable[cursorStep][13] == 0) {
                    actingUnit.setAction(9);
                    actingUnit.target = GameData.pickUnit(targetSide, false);
                    battleState = 7;
                    break;
                }
                actingUnit.target = GameData.pickUnit(targetSide, false);
                actingUnit.reset();
                actingUnit.setPosition(actingUnit.target.pixelX - 40, actingUnit.target.pixelY, true);
                actingUnit.setAction(8);
                battleState = 8;
                break;
            case 12:
                {
                    enemySide = false;
                    targetSide = 0;
                    // Items of kind -2 affect the whole party, so the cursor stays where it is.
                    // Other items let the cursor move among party slots.
                    if (BalanceTables.recordData[cursorStep * 14 + 8] != -2) {
                        int direction = moveCursor(0, -2, 2, 3);
                        if (direction != 0) {
                            targetSlot = GameData.nextMember(targetSide, targetSlot, direction, false);
                        }
                    }
                    if (!GameCanvas.consumeKey(32772) && !GameCanvas.consumeKey(16389)) {
                        if (GameCanvas.consumeKey(16390)) {
                            LevelSelect.resetPage();
                            battleState = 2;
                            showChoices(5, menuMember, actingUnit.getStat(7));
                        }
                        break;
                    }
                    // Confirm uses up one of the item and plays action 1. 16390 returns to the
                    // command grid.
                    LevelSelect.resetPage();
                    GameData.addItem(cursorStep, -1);
                    actingUnit.setAction(1);
                    battleState = 13;
                    break;
                }
            case 13:
                // Column 13 of the item row decides the scale: 0 adds offsets 0 and 1 as they are,
                // and any other value treats them as percentages of max hp (stat 10) and max mp
                // (stat 14). 20 percent of 150 max hp heals 30.
                if (BalanceTables.recordData[cursorStep * 14 + 8] == -2) {
                    for (int index = 0; index < GameData.teamSizes[targetSide]; index++) {
                        GameData unit = GameData.teams[targetSide][index];
                        if (unit.getStat(9) > 0) {
                            unit.deltaFrames = 15;
                            if (BalanceTables.recordData[cursorStep * 14 + 13] == 0) {
                                unit.hpDelta = BalanceTables.recordData[cursorStep * 14 + 0];
                                unit.mpDelta = BalanceTables.recordData[cursorStep * 14 + 1];
                            } else {
                                unit.hpDelta = BalanceTables.recordData[cursorStep * 14 + 0] * unit.getStat(10) / 100;
                                unit.mpDelta = BalanceTables.recordData[cursorStep * 14 + 1] * unit.getStat(14) / 100;
                            }
                            unit.addStat(9, unit.hpDelta);
                            unit.addStat(13, unit.mpDelta);
                        }
                    }
                } else {
                    GameData unit = GameData.teams[targetSide][targetSlot];
                    if (unit != null && unit.getStat(9) > 0) {
                        unit.deltaFrames = 15;
                        if (BalanceTables.recordData[cursorStep * 14 + 13] == 0) {
                            unit.hpDelta = BalanceTables.recordData[cursorStep * 14 + 0];
                            unit.mpDelta = BalanceTables.recordData[cursorStep * 14 + 1];
                        } else {
                            unit.hpDelta = BalanceTables.recordData[cursorStep * 14 + 0] * unit.getStat(10) / 100;
                            unit.mpDelta = BalanceTables.recordData[cursorStep * 14 + 1] * unit.getStat(14) / 100;
                        }
                        unit.addStat(9, unit.hpDelta);
                        unit.addStat(13, unit.mpDelta);
                    }
                }
                // State 14 then shows the numbers and waits for the user to reach its spot.
                battleState = 14;
                break;
            case 14:
                drawScoreDeltas(graphics, actingUnit, actingUnit.deltaFrames);
                if (BalanceTables.recordData[cursorStep * 14 + 8] == -2) {
                    for (int index = 0; index < GameData.teamSizes[targetSide]; index++) {
                        GameData unit = GameData.teams[targetSide][index];
                        drawScoreDeltas(graphics, unit, unit.deltaFrames);
                    }
                } else {
                    GameData unit = GameData.teams[targetSide][targetSlot];
                    drawScoreDeltas(graphics, unit, unit.deltaFrames);
                }
                if (actingUnit.reachedTarget()) {
                    battleState = 100;
                }
                break;
            case 88:
                {
                    int frameWidth = GameCanvas.screenWidth;
                    int frameHeight = Display2.fontHeight + 10;
                    int buttonSize = Display2.fontHeight + 6;
                    // Loss prompt. Either answer ends the battle and takes exit -2, the target
                    // that scene 7 answers with the scene 12 prompt.
                    drawFrame(graphics, (GameCanvas.screenWidth - frameWidth) / 2, (GameCanvas.screenHeight - frameHeight) / 2, frameWidth, frameHeight, 7296039, 3);
                    graphics.setColor(16777215);
                    graphics.drawString("\u8fd4\u56de\u8bfb\u53d6\u6e38\u620f\u5b58\u6863\uff1f", GameCanvas.centerX,
                            (GameCanvas.screenHeight - frameHeight) / 2 + 5, 17);
                    Display2.drawButton(graphics, "\u662f", 10, GameCanvas.centerY + 30, buttonSize, buttonSize, 4);
                    if (!GameCanvas.consumeKey(16388) && !GameCanvas.consumeKey(16389)) {
                        if (GameCanvas.consumeKey(16390)) {
                            GameData.endBattle(true);
                            Camera.takeExit(-2);
                            actingUnit.clearTarget();
                            clearSelectionFlags();
                        }
                        break;
                    }
                    GameData.endBattle(true);
                    Camera.takeExit(-2);
                    actingUnit.clearTarget();
                    clearSelectionFlags();
                    break;
                }
            case 98:
                // After delayed damage, a unit at 0 hp or below goes to state 101. Otherwise it
                // takes its turn as in state 1.
                drawScoreDeltas(graphics, actingUnit, actingUnit.deltaFrames);
                if (actingUnit.finished && actingUnit.reachedTarget()) {
                    actingUnit.hpDelta = 0;
                    if (actingUnit.getStat(9) <= 0) {
                        battleState = 101;
                        break;
                    }
                    if (!actingUnit.walking && !actingUnit.fighting) {
                        if (actingUnit.ready) {
                            battleState = 2;
                            showChoices(5, menuMember, actingUnit.getStat(7));
                            break;
                        }
                        battleState = 3;
                        break;
                    }
                    battleState = 101;
                }
                break;
            case 99:
                {
                    int advance = 0;
                    // cursorStep counts frames, so a phase auto-advances after 51 frames or
                    // earlier on key 32772. targetSlot serves as the phase number here.
                    if (++cursorStep > 50 || GameCanvas.consumeKey(32772)) {
                        advance = 1;
                        highlightLevelUp = false;
                        highlightAll = false;
                        cursorStep = 0;
                    }
                    switch (targetSlot) {
                        // Phase 0 gives experience member by member while nextMember returns a
                        // higher slot, then money (kind 1), then items (kind 2). With none of
                        // these left, the += 2 plus the increment below move it to phase 3.
                        case 0:
                            if (advance != 0) {
                                int nextValue = GameData.nextMember(0, rewardValue, 1, true);
                                if (nextValue > rewardValue) {
                                    rewardValue = nextValue;
                                    showReward(rewardValue, 0);
                                    advance = 0;
                                    break;
                                }
                                if (GameData.rewards[1] > 0) {
                                    showReward(rewardValue, 1);
                                    break;
                                }
                                if (GameData.heroCount > 0) {
                                    rewardValue = 2;
                                    showReward(rewardValue, 2);
                                    break;
                                }
                                targetSlot += 2;
                            }
                            break;
                        case 1:
                            if (advance != 0) {
                                if (GameData.heroCount > 0) {
                                    rewardValue = 2;
                                    showReward(rewardValue, 2);
                                    break;
                                }
                                targetSlot++;
                            }
                            break;
                        case 2:
                            if (advance != 0) {
                                // Phase 2 steps through the item pairs two entries at a time,
                                // until rewardValue passes heroCount * 2.
                                rewardValue += 2;
                                if (rewardValue <= GameData.heroCount * 2) {
                                    showReward(rewardValue, 2);
                                    advance = 0;
                                }
                            }
                            break;
                        case 3:
                            // Phase 3 closes the last box and ends the battle.
                            closeDialogBox();
                            GameData.endBattle(true);
                            break;
                        case 4:
                            if (advance != 0) {
                                showReward(rewardValue, 3);
                                targetSlot = 0;
                                advance = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    if (advance != 0) {
                        targetSlot++;
                    }
                    break;
                }
            case 100:
                // Side 1 is checked first, so a turn that downs both sides counts as a win.
                if (GameData.isSideDown(1)) {
                    winBattle();
                    actingUnit.clearTarget();
                    clearSelectionFlags();
                    break;
                }
                if (GameData.isSideDown(0)) {
                    // With GameData.hasSave, a lost battle ends at once. Otherwise state 88 asks
                    // what to do.
                    if (GameData.hasSave) {
                        targetSlot = 0;
                        cursorStep = 0;
                        rewardValue = 0;
                        GameData.clearSkillSlots(0, 7);
                        GameData.refresh();
                        closeDialogBox();
                        GameData.endBattle(true);
                        break;
                    }
                    battleState = 88;
                    break;
                }
                // Neither side is down: both sides are reset and state 0 picks the next unit.
                actingUnit.clearTarget();
                clearSelectionFlags();
                battleState = 0;
                GameData.resetSide(1);
                GameData.resetSide(0);
                break;
            case 101:
                if (GameData.isSideDown(1)) {
                    winBattle();
                    actingUnit.clearTarget();
                    clearSelectionFlags();
                    break;
                }
                if (GameData.isSideDown(0)) {
                    if (GameData.hasSave) {
                        targetSlot = 0;
                        cursorStep = 0;
                        rewardValue = 0;
                        GameData.clearSkillSlots(0, 7);
                        GameData.refresh();
                        closeDialogBox();
                        GameData.endBattle(true);
                        break;
                    }
                    // Unlike state 100, a loss here without hasSave ends the battle and takes exit
                    // -2 without asking.
                    GameData.endBattle(true);
                    Camera.takeExit(-2);
                    actingUnit.clearTarget();
                    clearSelectionFlags();
                    break;
                }
                actingUnit.clearTarget();
                clearSelectionFlags();
                battleState = 0;
                GameData.resetSide(1);
                GameData.resetSide(0);
                break;
            default:
                break;
        }
        // The attack cursor sits 25 px right and 20 px above the chosen enemy.
        if (battleState == 4) {
            targetSide = enemySide ? 1 : 0;
            GameData unit = GameData.teams[targetSide][targetSlot];
            if (unit != null) {
                cursor.setPosition(unit.pixelX - Camera.cameraX + 25, unit.pixelY - Camera.cameraY - 20, false);
                cursor.draw(graphics);
            }
        }
        if (battleState == 6) {
            if (BalanceTables.skillTable[cursorStep][4] == -1) {
                GameData unit = GameData.teams[targetSide][targetSlot];
                if (unit != null) {
                    // The marker sits 25 px to the left of party units and 25 px to the right of
                    // enemies. Whole-side skills mark every living unit of the side.
                    cursor.setPosition(targetSide == 0 ? unit.pixelX - Camera.cameraX - 25 : unit.pixelX - Camera.cameraX + 25, unit.pixelY - Camera.cameraY - 20, false);
                    cursor.draw(graphics);
                }
            } else {
                int count = GameData.teamSizes[targetSide];
                for (int index = 0; index < count; index++) {
                    GameData unit = GameData.teams[targetSide][index];
                    if (unit != null && unit.getStat(9) > 0) {
                        cursor.setPosition(unit.pixelX - Camera.cameraX + (targetSide == 0 ? -15 : 15), unit.pixelY - Camera.cameraY - 20, false);
                        cursor.draw(graphics);
                    }
                }
            }
        }
        if (battleState == 12) {
            if (BalanceTables.recordData[cursorStep * 14 + 8] != -2) {
                GameData unit = GameData.teams[targetSide][targetSlot];
                if (unit != null) {
                    cursor.setPosition(targetSide == 0 ? unit.pixelX - Camera.cameraX - 25 : unit.pixelX - Camera.cameraX + 25, unit.pixelY - Camera.cameraY - 20, false);
                    cursor.draw(graphics);
                }
            } else {
                int count = GameData.teamSizes[targetSide];
                for (int index = 0; index < count; index++) {
                    GameData unit = GameData.teams[targetSide][index];
                    if (unit != null && unit.getStat(9) > 0) {
                        cursor.setPosition(targetSide == 0 ? unit.pixelX - Camera.cameraX - 25 : unit.pixelX - Camera.cameraX + 25, unit.pixelY - Camera.cameraY - 20, false);
                        cursor.draw(graphics);
                    }
                }
            }
        }
        drawTurnOrder(graphics);
        // status panel of the player side at the bottom of the screen
        drawFrame(graphics, 0, GameCanvas.screenHeight - 73, GameCanvas.screenWidth, 73, 16248771, 5);
        // portraitBounds must already hold at least 4 entries. Entry 2 is halved to centre the
        // portrait, and entry 3 is the offset below which the name and bars start.
        uiSprites.computeBounds(portraitBounds, 50);
        // Four columns across the screen. Party slot i is centred on slotWidth * (i + 1), so 60,
        // 120 and 180 on a 240 px screen.
        int slotWidth = GameCanvas.screenWidth / 4;
        int baseX = slotWidth - (portraitBounds[2] >> 1);
        int baseY = GameCanvas.screenHeight - 65;
        int barWidth = 50;
        int barHeight = 6;
        int count = GameData.teamSizes[0];
        for (int index = 0; index < count; index++) {
            currentUnit = GameData.teams[0][index];
            if (currentUnit != null) {
                uiSprites.drawAnim(graphics, currentUnit.stats[8], baseX + index * slotWidth, baseY, false);
                uiSprites.drawAnim(graphics, 7, baseX - 8 + index * slotWidth, baseY + portraitBounds[3] + 3, false);
                fonts[3].drawText(names[currentUnit.stats[7]], graphics, baseX + index * slotWidth, baseY + portraitBounds[3] + 4, 0);
                graphics.setColor(4006160);
                graphics.fillRect(baseX - 5 + index * slotWidth, baseY + portraitBounds[3] + 25, barWidth, barHeight);
                graphics.fillRect(baseX - 2 + index * slotWidth, baseY + portraitBounds[3] + barHeight + 30, barWidth, barHeight);
                graphics.setColor(16777215);
                graphics.fillRect(baseX - 8 + index * slotWidth, baseY + portraitBounds[3] + 22, barWidth, barHeight);
                graphics.fillRect(baseX - 5 + index * slotWidth, baseY + portraitBounds[3] + barHeight + 27, barWidth, barHeight);
                graphics.setColor(0);
                graphics.drawRect(baseX - 8 + index * slotWidth, baseY + portraitBounds[3] + 22, barWidth, barHeight);
                graphics.drawRect(baseX - 5 + index * slotWidth, baseY + portraitBounds[3] + barHeight + 27, barWidth, barHeight);
                int hp = currentUnit.getStat(9);
                int mp = currentUnit.getStat(13);
                graphics.setColor(16739328);
                // The bars are scaled to 49 px, so 45 of 90 hp gives 24 px.
                graphics.fillRect(baseX - 7 + index * slotWidth, baseY + portraitBounds[3] + 23, hp * (barWidth - 1) / currentUnit.getStat(10), barHeight - 1);
                graphics.setColor(486133);
                graphics.fillRect(baseX - 4 + index * slotWidth, baseY + portraitBounds[3] + barHeight + 28, mp * (barWidth - 1) / currentUnit.getStat(14), barHeight - 1);
                fonts[4].drawText(new StringBuffer().append(hp).append("/").append(currentUnit.getStat(10)).toString(), graphics,
                        baseX + barWidth - 33 + index * slotWidth, baseY + portraitBounds[3] + 22, 17);
                fonts[4].drawText(new StringBuffer().append(mp).append("/").append(currentUnit.getStat(14)).toString(), graphics,
                        baseX + barWidth - 30 + index * slotWidth, baseY + portraitBounds[3] + barHeight + 27, 17);
                if (currentUnit.effect != null) {
                    currentUnit.effect.setPosition(currentUnit.pixelX - Camera.cameraX, currentUnit.pixelY - Camera.cameraY, false);
                    currentUnit.effect.draw(graphics);
                }
                // Party buff icons sit beside the unit on the map and follow the same rule for ids
                // 3 and 4 as the enemy icons.
                if (currentUnit.stats[9] > 0) {
                    if (BalanceTables.buffIcons[currentUnit.skillSlots[0]] != 0) {
                        System.out.println(new StringBuffer().append("mc.Profit_buff[0] = ").append(currentUnit.skillSlots[0])
                                .toString());
                        if (currentUnit.skillSlots[0] != 3 && currentUnit.skillSlots[0] != 4) {
                            iconSprites.drawAnim(graphics, BalanceTables.buffIcons[currentUnit.skillSlots[0]], currentUnit.pixelX - Camera.cameraX - 12, currentUnit.pixelY - Camera.cameraY + 6, false);
                        } else if (currentUnit.skillSlots[2] > 0) {
                            iconSprites.drawAnim(graphics, BalanceTables.buffIcons[currentUnit.skillSlots[0]], currentUnit.pixelX - Camera.cameraX - 12, currentUnit.pixelY - Camera.cameraY + 6, false);
                        } else {
                            iconSprites.drawAnim(graphics, BalanceTables.buffIcons[currentUnit.skillSlots[0]] + 1, currentUnit.pixelX - Camera.cameraX - 12, currentUnit.pixelY - Camera.cameraY + 6, false);
                        }
                    }
                    if (BalanceTables.buffIcons[currentUnit.restSkills[0]] != 0) {
                        System.out.println(new StringBuffer().append("mc.Rest_buff[0] = ").append(currentUnit.restSkills[0])
                                .toString());
                        System.out.println(new StringBuffer().append("CAI.ICON_SKILL[mc.Rest_buff[0]] = ")
                                .append(BalanceTables.buffIcons[currentUnit.restSkills[0]]).toString());
                        if (currentUnit.restSkills[0] != 3 && currentUnit.restSkills[0] != 4) {
                            iconSprites.drawAnim(graphics, BalanceTables.buffIcons[currentUnit.restSkills[0]], currentUnit.pixelX - Camera.cameraX, currentUnit.pixelY - Camera.cameraY + 6, false);
                        } else if (currentUnit.skillSlots[2] > 0) {
                            iconSprites.drawAnim(graphics, BalanceTables.buffIcons[currentUnit.restSkills[0]], currentUnit.pixelX - Camera.cameraX, currentUnit.pixelY - Camera.cameraY + 6, false);
                        } else {
                            iconSprites.drawAnim(graphics, BalanceTables.buffIcons[currentUnit.restSkills[0]] + 1, currentUnit.pixelX - Camera.cameraX, currentUnit.pixelY - Camera.cameraY + 6, false);
                        }
                    }
                }
            }
        }
    }

    static SpriteSheet spriteSheet;
    static int pauseTimer = 0;

    public static void closeDialogBox() {
        // Also turns the camera back on, which openDialog turned off.
        dialogBoxOpen = false;
        Camera.active = true;
    }

    public static void winBattle() {
        // Before GameData.started the battle ends with no reward screen. Otherwise state 99 starts
        // with the first member's experience box.
        if (!GameData.started) {
            targetSlot = 0;
            cursorStep = 0;
            rewardValue = 0;
            GameData.clearSkillSlots(0, 7);
            GameData.refresh();
            closeDialogBox();
            GameData.endBattle(true);
        } else {
            battleState = 99;
            targetSlot = 0;
            cursorStep = 0;
            rewardValue = 0;
            GameData.clearSkillSlots(0, 7);
            GameData.refresh();
            showReward(rewardValue, 0);
        }
    }

    public static void drawScoreDeltas(Graphics graphics, GameData entry, int offsetY) {
        // The numbers sit offsetY px lower than their rest position, so a shrinking offsetY moves
        // them up. At 0 or below the deltas are cleared instead.
        if (entry != null && offsetY > 0) {
            int x = entry.pixelX - Camera.cameraX + (entry.flipped ? -15 : -10);
            int y = entry.pixelY - Camera.cameraY - 15 - 30 + offsetY;
            // Gains and losses start with different leading characters. A loss prints its
            // magnitude.
            if (entry.hpDelta != 0) {
                if (entry.hpDelta > 0) {
                    String text = new StringBuffer().append("j").append(entry.hpDelta).toString();
                    fonts[2].drawText(text, graphics, x, y, 20);
                } else if (entry.hpDelta < 0) {
                    String text = new StringBuffer().append("a").append(-entry.hpDelta).toString();
                    fonts[GameData.isNight ? 0 : 0].drawText(text, graphics, x, y, 20);
                }
            }
            if (entry.mpDelta != 0) {
                // The prefix is picked by sign and the number drawn as its magnitude, 30 px below
                // the hp line.
                String text = entry.mpDelta < 0 ? new StringBuffer().append("a").append(-entry.mpDelta).toString()
                        : new StringBuffer().append("j").append(entry.mpDelta).toString();
                fonts[1].drawText(text, graphics, x, y + 30, 20);
            }
        } else if (entry != null) {
            entry.hpDelta = 0;
            entry.mpDelta = 0;
        }
    }

    public static void drawDialog(Graphics graphics, String message, String leftText, String rightText, boolean clear) {
        // The message is laid out once per dialogPending, centred with alignment 17.
        if (dialogPending) {
            dialogPending = false;
            if (dialog == null) {
                dialog = new ScrollText(20, 0, GameCanvas.smallFont);
            }
            dialog.setBounds(10, 10, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - dialog.lineHeight - 20, 10);
            dialog.reset();
            dialog.setAlignment(17);
            dialog.appendRow(message);
        }
        if (clear) {
            GameCanvas.fillScreen(0);
        }
        graphics.setColor(16777215);
        dialog.paint(graphics, false);
        GameCanvas.clipScreen(graphics);
        if (leftText != null) {
            graphics.drawString(leftText, 5, GameCanvas.screenHeight - dialog.lineHeight, 20);
        }
        if (rightText != null) {
            graphics.drawString(rightText, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - dialog.lineHeight, 24);
        }
    }

    public static String getTextAt(int index) {
        // index is a recordData row offset. Offset 6 holds the names index, and -1 means no name.
        short nameIndex = BalanceTables.recordData[index + 6];
        return nameIndex == -1 ? "" : names[nameIndex];
    }

    public static String formatValues(int index) {
        StringBuffer buffer = new StringBuffer(30);
        // Lists the non-zero values among the first six shorts of a row, positive ones with '+',
        // each followed by two spaces, so 5, 0, -3 gives "+5  -3  ".
        for (int i = 0; i < 6; i++) {
            short value = BalanceTables.recordData[index + i];
            if (value != 0) {
                if (value > 0) {
                    buffer.append("+");
                }
                buffer.append(value);
                buffer.append("  ");
            }
        }
        return buffer.toString();
    }

    public static void startTransition(byte track) {
        transitionStep = 0;
        transitionInset = 15;
        squareSize = 0;
        Camera.active = false;
        // The track is only stored. The camera stays off until drawTransition reaches step 3.
        musicTrack = track;
    }

    /**
     * Transition state machine driven by transitionStep: -1 idle, 0 black squares grow, 1 full black
     * frame and tile map reset, 2 bars open from the centre, 3 hands control back to the camera.
     * startTransition must run first, since it sets state 0 and turns the camera off.
     */
    public static void drawTransition(Graphics graphics) {
        GameCanvas.clipScreen(graphics);
        if (transitionStep == 0) {
            // Each frame the inset shrinks by 1 and the squares grow by 2, so 15 frames from inset
            // 15 bring the squares to 30 px and they cover the 30 px grid.
            squareSize += 2;
            transitionInset--;
            if (transitionInset <= 0) {
                transitionInset = 0;
                squareSize = 30;
                transitionStep = 1;
            }
            graphics.setColor(0);
            // The grid spans screenWidth / 30 columns and (screenHeight + 60) / 30 rows, so it
            // reaches below the screen.
            for (int col = 0; col < GameCanvas.screenWidth / 30; col++) {
                for (int row = 0; row < (GameCanvas.screenHeight + 60) / 30; row++) {
                    graphics.fillRect(transitionInset + col * 30, transitionInset + row * 30, squareSize, squareSize);
                }
            }
        }
        if (transitionStep == 1) {
            // A fully black frame hides the camera reset.
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            Camera.reset();
            transitionStep = 2;
        }
        if (transitionStep == 2) {
            flashing = false;
            // The bars open by 9 px per frame until the inset reaches centerY, so a 320 px screen,
            // with centerY 160, takes 18 frames.
            transitionInset += 9;
            if (transitionInset >= GameCanvas.centerY) {
                transitionInset = GameCanvas.centerY;
                squareSize = 0;
                transitionStep = 3;
            }
            graphics.setColor(0);
            // Two bars each centerY - transitionInset tall hide the screen outside the growing middle
            // band; at transitionInset == centerY both are 0 tall.
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.centerY - transitionInset);
            graphics.fillRect(0, GameCanvas.centerY + transitionInset, GameCanvas.screenWidth, GameCanvas.centerY - transitionInset);
        }
        if (transitionStep == 3) {
            transitionStep = -1;
            Camera.active = true;
        }
    }

    public static void drawMenu2(Graphics graphics) {
        GameCanvas.fillScreen(0);
        int offset = 0;
        int top = 50;
        // The list fills the screen below a 50 px top band, 8 px narrower and 20 px shorter than
        // that area.
        borderRect[0] = 0;
        borderRect[1] = top;
        borderRect[2] = GameCanvas.screenWidth;
        borderRect[3] = GameCanvas.screenHeight - top;
        borderRect[4] = 0;
        borderRect[5] = 0;
        GameCanvas.clipScreen(graphics);
        borderRect[4] = 0;
        borderRect[5] = 0;
        borderRect[3] -= 20;
        borderRect[2] -= 8;
        if (layoutPending) {
            layoutPending = false;
            buildMenu(borderRect, 10);
        }
        // The first 5 ticks of frameCounter all select entry 0.
        int index = frameCounter < 5 ? 0 : frameCounter - 5;
        // While frameCounter points at a valid entry, that entry is selected, so the list advances
        // one entry per frame after the first five. Past the last entry, the keys scroll instead.
        if (listPanel.isValidIndex(index)) {
            listPanel.select(index);
        } else if (GameCanvas.isKeyHeld(32768)) {
            listPanel.scrollBy(-4);
        } else if (GameCanvas.isKeyHeld(32769)) {
            listPanel.scrollBy(4);
        }
        graphics.setColor(13407540);
        listPanel.paint(graphics, false);
    }

    public static void resetScroll() {
        // Restarts both scrolling modes of drawScrollText. moveCursor calls it on every vertical
        // step, so changing the selection restarts the scroll.
        textScrollOffset = 0;
        pauseTimer = 0;
        textScrolling = false;
    }

    public static void drawScrollText(Graphics graphics, String text, int x, int y, int w, int h, int color, boolean scroll) {
        int height = GameCanvas.smallFont.getHeight();
        // The clip is w + 15 wide and h tall, and the full screen clip is restored at the end.
        graphics.setClip(x, y, w + 15, h);
        if (scroll) {
            graphics.setColor(color);
            char[] cs = text.toCharArray();
            int charsPerLine = 0;
            int row = 0;
            // Scroll mode wraps by pixel width, starting a new row once a row reaches w minus one
            // line height. Rows are one font height plus 5 px apart.
            for (int idx = 0; idx < cs.length; idx++) {
                // 'r' switches to the highlight colour, 'g' back to the base colour
                if (cs[idx] == 'r') {
                    graphics.setColor(GameData.highlightColor);
                } else if (cs[idx] == 'g') {
                    graphics.setColor(color);
                } else {
                    graphics.drawChar(cs[idx], x + charsPerLine, y + row * (height + 5) + textScrollOffset, 0);
                    charsPerLine += GameCanvas.smallFont.charWidth(cs[idx]);
                    if (charsPerLine >= w - height) {
                        row++;
                        charsPerLine = 0;
                    }
                }
            }
            // Text taller than h waits 30 calls, then moves up 1 px per call. Once its last row
            // has passed the top, it restarts h + 5 px below.
            if ((row + 1) * (height + 5) - 5 > h) {
                pauseTimer++;
                if (pauseTimer == 30) {
                    textScrolling = true;
                }
                if (textScrolling) {
                    textScrollOffset--;
                }
                if ((height + 5) * (row + 1) + textScrollOffset < 0) {
                    textScrollOffset = h + 5;
                }
            }
        } else {
            String[] lines = null;
            // Fixed mode cuts the text into runs of (w - 2) / the width of one CJK glyph
            // characters. w 200 with 12 px glyphs gives 16 per line, so a 40-character text makes
            // 3 lines.
            int charsPerLine = (w - 2) / GameCanvas.smallFont.charWidth('\u6e38');
            int length = text.length();
            int lineCount;
            if (length % charsPerLine == 0) {
                lineCount = length / charsPerLine;
            } else {
                lineCount = length / charsPerLine + 1;
            }
            lines = new String[lineCount];
            for (int idx = 0; idx < lineCount; idx++) {
                if (idx < lineCount - 1) {
                    lines[idx] = text.substring(idx * charsPerLine, (idx + 1) * charsPerLine);
                } else {
                    lines[idx] = text.substring(idx * charsPerLine, text.length());
                }
            }
            if (lineCount * (height + 5) - 5 > h) {
                graphics.setColor(color);
                pauseTimer++;
                if (pauseTimer == 30) {
                    textScrolling = true;
                }
                if (textScrolling) {
                    // Here the text moves 2 px per call after the 30-call pause.
                    textScrollOffset -= 2;
                }
                if ((height + 5) * lineCount + textScrollOffset < 0) {
                    textScrollOffset = h + 5;
                }
                for (int idx = 0; idx < lineCount; idx++) {
                    graphics.drawString(lines[idx], x, y + (height + 5) * idx + textScrollOffset, 20);
                }
            } else {
                graphics.setColor(color);
                for (int idx = 0; idx < lineCount; idx++) {
                    graphics.drawString(lines[idx], x, y + (height + 5) * idx, 20);
                }
            }
        }
        GameCanvas.clipScreen(graphics);
    }

    public static boolean isRandomBelow(int limit) {
        int roll = GameData.randomInt(100);
        // True only for rolls from 1 to limit - 1, so limit 30 accepts rolls 1 to 29 and a roll of
        // 0 never counts.
        if (roll > 0 && roll < limit) {
            return true;
        }
        return false;
    }

    static byte fallingSpriteCount = 5;
    /**
     * Sized once from fallingSpriteCount; raising that count later would index past this array.
     */
    static Cursor[] fallingSprites = new Cursor[fallingSpriteCount];

    public static void spawnSprites() {
        for (int i = 0; i < fallingSpriteCount; i++) {
            // Sprites come from resource 71 and alternate between animations 1 and 2, starting at
            // random positions.
            fallingSprites[i] = Cursor.create(71, (i & 1) + 1, 0, 0);
            fallingSprites[i].pixelX = GameData.randomInt(GameCanvas.screenWidth);
            fallingSprites[i].pixelY = GameData.randomInt(GameCanvas.screenHeight);
        }
    }

    public static void clearSprites() {
        for (int i = 0; i < fallingSpriteCount; i++) {
            // Each sprite is released and its slot nulled, so spawnSprites can fill the array
            // again.
            if (fallingSprites[i] != null) {
                fallingSprites[i].release(true);
                fallingSprites[i] = null;
            }
        }
    }

    /** The title's backdrop and its falling sprites. */
    public static void loadTitleResources() {
        if (bgImage == null) {
            bgImage = GameCanvas.loadImage("/fengmian.png");
        }
        clearSprites();
        spawnSprites();
    }

    public static void updateSprites(Graphics graphics) {
        for (int i = 0; i < fallingSpriteCount; i++) {
            // Each sprite drifts 1 px right and 3 px down per frame. When it leaves the screen it
            // restarts at the top at a random x.
            fallingSprites[i].pixelX++;
            fallingSprites[i].pixelY += 3;
            fallingSprites[i].draw(graphics);
            if (fallingSprites[i].pixelX > GameCanvas.screenWidth || fallingSprites[i].pixelY > GameCanvas.screenHeight) {
                fallingSprites[i].pixelX = GameData.randomInt(GameCanvas.screenWidth);
                fallingSprites[i].pixelY = 0;
            }
        }
    }
}
