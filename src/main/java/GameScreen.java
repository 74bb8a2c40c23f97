import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen {
    public static boolean introShown = false;
    public static boolean musicEnabled = true;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled;
    public static boolean menuOpen = false;
    public static boolean gamePaused = false;
    public static int[] cursorPos = new int[2];
    /**
     * Every row holds a whole number of six-value entries (12, 18, 24, 12 and 12 values).
     */
    public static short[][] spawnTable = {{514, 0, -30, 30, 0, 16389, 4626, -30, -30, 0, 0, 16390},
            {12850, -80, -50, -35, 0, 16386, 12850, 35, -50, 80, 0, 16387, 12850, -35, -50, 35, 0, 16388},
            {0, 0, 0, 50, 30, 16386, 4112, -50, 0, 0, 30, 16387, 514, 0, -30, 50, 0, 16389, 4626, -50, -30, 0, 0, 16390},
            {514, 0, -50, 50, 0, 16389, 4626, -50, -50, 0, 0, 16390},
            {4626, -50, -30, 0, 0, 16390, 530, 0, -60, 0, 0, 16388}};
    public static final String[] recordNames = {"baxian1", "baxian2", "baxian3"};
    static int actionCount;
    static Image[] images;
    static int[] bonusSlots;
    static int mapCount;
    static SpriteSheet[] maps;
    static String[] names;
    /**
     * Shared scratch space for loadStrings, which caps every stored string at 512 chars.
     */
    static char[] charBuffer = new char[512];
    static int chunkColumns;
    static int currentChunk = -1;
    static int lastTick;
    static Cursor mainCursor;
    static Cursor menuCursor;
    static Cursor battleCursor;
    static Cursor shopCursor;
    static byte cursorCount = 5;
    /**
     * The array is sized once when the class is initialised, so changing cursorCount later does
     * not resize it.
     */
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
    static Image titleImage;
    static Image logoImage;
    static Image menuImage;
    static Image panelImage;
    static Image frameImage;
    static Image iconImage;
    static Image arrowImage;
    static int lastSlot;
    static int currentSlot;
    static int selectedIndex;
    static int menuIndex;
    static int pageIndex;
    static int pageCount;
    boolean isActive = false;
    static byte[] keyBuffer = new byte[4];
    static int[] borderRect = new int[6];
    static int[] listRect = new int[6];
    static int[] statBase = new int[6];
    static int[] itemSizes = new int[6];
    static textlayouts[] fonts;
    static scrolltext dialog;
    static Font2 currentTask;
    static boolean dialogPending;
    static int[] equipLevels = new int[6];
    static String pendingText;
    static int textOffset;
    static int textLength;
    static boolean confirmPressed;
    static String messageText;
    static String[] menuLabels = new String[5];
    static String[] optionLabels = new String[8];
    static boolean confirmed;
    static byte[] statusBytes = new byte[8];
    static int statusIndex;
    static int statusTimer;
    static int statusValue;
    static int[] attributeValues = new int[6];
    static int coins;
    static int cursorX2;
    static int cursorStep;
    static boolean enemySide;
    static int cursorIndex2;
    static int fadeAlpha;
    static boolean fightMode;
    static boolean inBattle;
    static int loadedSlot;
    static int battleTurn;
    static int battleTimer;
    static boolean battleOver;
    static int targetIndex;
    static int attackerIndex;
    static int damageValue;
    static Image backdrop;
    static final short[][] initialStats = {{4, 0, 3, 152, 320}};
    static boolean audioReady;
    static Player[] audioPlayers;
    static byte[][] soundData;
    static int currentTrack;
    static int nextTrack;
    static int fadeTimer;
    static int action;
    static int bonusPoints;
    static boolean centerSlots;
    static boolean loopTrack;
    static int anchor;
    public static int noSelection = -100;
    static int touchX;
    static int touchY;
    /**
     * 50, 56, 52, 54 and 53 are the MIDP key codes for the digit keys 2, 8, 4, 6 and 5. Each one
     * is paired with a game code.
     */
    public static final int[][] keyMappings = {{50, 16384}, {56, 16385}, {52, 16386}, {54, 16387}, {53, 16388}};
    public static boolean isFullScreen = false;
    static boolean isWaiting = false;
    static boolean flashing = false;
    public static Image bgImage2;
    public static String[] cgLines;
    public static int menuCount;
    static String[] storyText = {"\u7965\u548c\u5b89\u4e50\u7684\u4eba\u95f4\u7a81\u7136\u5996\u5b7d\u56db\u8d77\u3001\u761f\u75ab\u6a2a\u884c\uff01\u4e3a\u6551\u4e07\u6c11\u4e8e\u6c34\u706b\uff0c\u516b\u4ed9\u4e2d\u98d8\u9038\u4fca\u6717\u7684\u7fe9\u7fe9\u5c11\u5e74\u97e9\u6e58\u5b50\u4e0e\u7f8e\u4e3d\u5584\u826f\u7684\u4f55\u4ed9\u59d1\u5171\u8d74\u51e1\u95f4\uff0c\u5374\u4e0e\u5a07\u8273\u51b7\u50b2\u7684\u9f99\u5bab\u4ed9\u5973\u7d2b\u5f08\u4e0d\u671f\u800c\u9047\uff0c\u5171\u540c\u8c31\u5199\u4e86\u4e00\u6155\u611f\u4eba\u81f3\u6df1\u7684\u7f8e\u4e3d\u795e\u8bdd\u2026\u2026\u662f\u975e\u66f2\u76f4\uff0c\u5584\u6076\u60c5\u4ec7\uff0c\u4e00\u5207\u5c3d\u5728\u300a\u4ed9\u4fa3\u60c5\u7f18\u300b\uff01"};
    static boolean isTutorial = false;
    /**
     * 85 << 24 is 0x55000000, black with an alpha of 85 out of 255.
     */
    static int colorTint = 85 << 24;
    public static int divisor = 1774;
    /**
     * Each drop holds [0] x, [1] y, [2] streak length and [3] fall speed per frame.
     */
    public static short[][] rainParticles = new short[200][4];
    static boolean rainInit = true;
    static boolean dimOverlay = false;
    static int[] overlayPixels;
    static boolean skipFrame = false;
    static int fadeStep;
    static int fadeTarget;
    boolean isDirty = false;
    GameData currentItem2 = null;
    static boolean screenLocked = false;
    int itemWidth = 228;
    int itemHeight = 10;
    int itemGap = 5;
    String[] saveSlotLabels = {"\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09"};
    String[] shopLabels = new String[3];
    String[] emptyLabels = {"", "", ""};
    public static int menuLevel;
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
    public static int expMultiplier = 1;
    public static int baseLevel = 1;
    public static boolean isHardMode = false;
    public static boolean isNightMode = true;
    static int[] levelThresholds = {1, 2, 3, 20, 21, 23, 37};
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
    byte lineIndex;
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
    public static int[] featureIds = {0, 4, 5, 6, 7, 8, 9, 11, 13};
    public static boolean isUnlocked = false;
    private RecordStore saveStore;
    private static byte[] debugData = {0, 0, 0, 0, 0};
    public static boolean isDone = false;
    static final int[] priceTable = {1529, 5404, 691, 3706, 659};
    static final byte[] animDelays = {3, 2, 4, 2, 3, 3, 3, 3, 2, 2, 2, 3, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 3, 2, 2, 3,
            3, 3, 3, 3, 3, 2, 3, 3, 3, 3, 3, 3, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 3, 2, 3, 3, 3, 3, 3, 2, 2,
            2, 2, 2, 2, 2, 2, 2, 2, 2};
    static byte betAmount = 1;
    static int shopIndex = 0;
    static boolean buyDialogOpen = false;
    static final short[][] eventTable = {{34, 2, 23, 0}, {35, 1, 23, 0}, {36, 3, 23, 0}, {37, 4, 23, 0}, {38, 5, 23, 0},
            {39, 6, 40, 7, 40, 8, 41, 9, 43, 10, 23, 0}};
    static boolean fastForward = false;
    static boolean highlightAll = false;
    static int learnLevel;
    static int lineHeight;
    public static int[] emptyIds = new int[0];
    static int cursorX = 1;
    static int cursorY = 1;
    static int gridOffsetX = 0;
    static int gridOffsetY = 0;
    static int cellSize = 35;
    static final short[] cellFlags = {0, 809, 0, 299, 45, 559, 0, 1073, 0};
    static boolean isScrolling = false;
    static byte fadeDir = 0;
    static int[] colorPalette = {0, 0, 14325802, 7875080, 14403208, 15529661};
    public static int rewardCount = 0;
    public static int[][] rewardTable = {{0, 0, 0}, {0, 0, 0}, {0, 0, 1}, {0, 0, 2}, {0, 0, 4}};
    public static int rewardIndex = 0;
    static GameData player = null;
    static short[] hpPercent = new short[6];
    static short[] mpPercent = new short[6];
    static int introDone;
    static int pendingTarget;
    int pendingAxis;
    int curRole;
    GameData selectedUnit;
    int currCell;
    int[] costTable;
    static int lastIndex = -1;
    static int maxLevel = 15;
    static int scrollOffset = 0;
    public static byte musicTrack;
    static int autoTimer = 0;
    static boolean isBlocked;
    static int shakeOffset = 0;

    public GameScreen() {
        // The mode constants are final instance fields, so they get their values 0 to 6 here and
        // nowhere else.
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
        lineIndex = 0;
        panelWidth = 146;
        panelHeight = 40;
        slotIndex = 0;
        slotsPerRow = 4;
        selectedSlot = 0;
        slotSize = 24;
        // (24 + 5) * 4 + 30 = 146, four slots with a 5 px gap each plus 30 px, which matches
        // panelWidth.
        gridWidth = (slotSize + 5) * slotsPerRow + 30;
        panelMetrics = new int[6];
        saveStore = null;
        pendingAxis = 0;
        curRole = 0;
        selectedUnit = null;
        currCell = 0;
        costTable = new int[6];
    }

    /**
     * 游戏初始化
     */
    public void initGame() {
        System.out.println("data[4]+ = " + debugData[4]);
        GameCanvas.adjustZones(spawnTable);
        Camera.setViewport(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Cursor.allocate(60, 10);
        // The loop bound has to match the 60 slots passed to Cursor.allocate.
        for (int i = 0; i < 60; i++) {
            Cursor.put(i, new GameData());
        }
        for (int i = 0; i < keyMappings.length; i++) {
            GameCanvas.setTemplate(i, keyMappings[i]);
        }
        // The order matters: loadConfig sizes maps and images, loadMaps fills maps, and fonts can
        // only be bound after that. Any failure is just printed, the remaining loads are skipped,
        // and Camera.refresh still runs.
        try {
            loadConfig();
            loadStrings();
            loadMaps();
            loadTrackData();
            for (int i = 0; i < fonts.length; i++) {
                // charTable[0] is used as the index of the sprite sheet the layout draws from.
                fonts[i].bindFont(maps[fonts[i].charTable[0]]);
                loadChunkImage(fonts[i].sheet.imageIndex);
            }
            backdrop = Image.createImage("/fengmian.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Camera.refresh();
    }

    public void requestStop() {
        // isDone is static, so this stop request is seen by every instance.
        isDone = true;
    }

    /**
     * 加载游戏配置文件
     */
    public void loadConfig() throws IOException {
        // The reads must follow the layout of /cfg exactly. Counts are read as signed bytes, so
        // mapCount, actionCount and chunkColumns must lie in 0 to 127, and a negative value makes
        // the array allocation throw.
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/cfg"));
        mapCount = in.readByte();
        maps = new SpriteSheet[mapCount];
        actionCount = in.readByte();
        images = new Image[actionCount];
        chunkColumns = in.readByte();
        bonusSlots = Bits.readBitSet(in, actionCount * chunkColumns);
        Cursor.load(in);
        Bits.readHeader(in);
        // maps is allocated here but filled only later by loadMaps, so the layouts get an array
        // whose entries are still null at this point.
        loadTriggers(in);
        in.close();
    }

    public void loadStrings() throws IOException {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/p.jsc"));
        int n = (in.readShort()) & 0xFFFF;//读取无符号短整数
        names = new String[n];
        for (int i = 0; i < n; i++) {
            // Lengths are read unsigned, but charBuffer holds only 512 chars, so a longer string
            // throws ArrayIndexOutOfBoundsException.
            int length = (in.readShort()) & 0xFFFF;
            for (int j = 0; j < length; j++) {
                // readChar takes two bytes per character, big-endian.
                charBuffer[j] = in.readChar();
            }
            // charBuffer is reused for every string, and the String constructor copies the chars
            // it needs.
            names[i] = new String(charBuffer, 0, length);
        }
        in.close();
    }

    public void loadMaps() throws IOException {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/a"));
        for (int i = 0; i < mapCount; i++) {
            maps[i] = new SpriteSheet();
            maps[i].load(in);
        }
        in.close();
    }

    public static void loadTriggers(DataInputStream in) throws IOException {
        // The count is read unsigned (0 to 255). A count of 0 leaves fonts untouched, so it keeps
        // whatever it held before.
        int count = (in.readByte()) & 0xFF;
        if (count > 0) {
            fonts = new textlayouts[count];
            for (int i = 0; i < count; i++) {
                fonts[i] = textlayouts.load(in, maps);
            }
        }
    }

    public static void loadChunkImage(int index) {
        // Images are loaded lazily and cached. Index 0 is never loaded, and unloadChunkImage
        // clears the slot so the next call reads the image again.
        if (images[index] == null && index != 0) {
            images[index] = GameCanvas.loadImage("/c" + index);
        }
    }

    // 卸载块图片
    public static void unloadChunkImage(int index) {
        images[index] = null;
    }

    /**
     * Runs one loading step for a map chunk and returns the step number the caller's loop
     * continues from. -1 runs the whole chain, 0 resets data, 10 up to actionCount loads chunk
     * images, and 1 + actionCount loads the level layout.
     */
    public static int dispatchCommand(int chunk, int command) {
        try {
            if (command == -1) {
                // 依次执行全部步骤，每步的返回值决定下一步
                for (int j = 0; j <= 130; j++) {
                    // The loop adds 1 after each call, so a step that returns n moves the chain on
                    // to n + 1.
                    j = dispatchCommand(chunk, j);
                }
                return 130;
            }
            if (command == 0) {
                GameData.resetAll();
                // Returning 9 makes the loop resume at 10, which is the first image step, so steps
                // 1 to 9 are skipped.
                return 9;
            }
            if (command >= 10 && command < 1 + actionCount) {
                int slot = command - 10;
                // bonusSlots holds one row of chunkColumns bits per image slot. With chunkColumns
                // 8, slot 2 and chunk 3 read bit 19, so chunk must stay below chunkColumns.
                if (Bits.getBit(bonusSlots, slot * chunkColumns + chunk)) {
                    loadChunkImage(slot);
                }
                return command;
            }
            // currentChunk only changes once the level stream has been read, so a failed load
            // leaves the previous chunk marked as current.
            if (command == 1 + actionCount) {
                DataInputStream in = new DataInputStream(("".getClass()).getResourceAsStream("/l" + chunk));
                Camera.loadLevel(in);
                in.close();
                currentChunk = chunk;
                return command;
            }
            // Any other command up to 1 + actionCount, including 1 to 9 and other negative values,
            // passes through unchanged.
            if (command <= 1 + actionCount) {
                return command;
            }
        } catch (Exception e) {
            return 0;
        }

        return command++;
    }

    // 闪电与雨滴效果
    public static void drawRain(Graphics g) {
        int ran = Bits.randomRange(0, 50);
        // The roll flashes the whole screen white only for values 11 to 14.
        if (ran > 10 && ran < 15) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        // Particles are seeded only once. rainInit has to be set back to true to scatter them
        // again, for example after the screen size changes.
        if (rainInit) {
            if (rainParticles == null) {
                rainParticles = new short[200][4];
            }
            for (int w = 0; w < rainParticles.length; w++) {
                // Drops can start up to 50 px right of the screen because every frame moves them 3
                // px left, so this keeps the right edge filled.
                rainParticles[w][0] = (short) Bits.randomRange(20, GameCanvas.screenWidth + 50);
                rainParticles[w][1] = (short) Bits.randomRange(0, GameCanvas.screenHeight);
                rainParticles[w][2] = (short) Bits.randomRange(1, 10);
                rainParticles[w][3] = (short) Bits.randomRange(1, 8);
            }
            rainInit = false;
        }

        for (int w = 0; w < rainParticles.length; w++) {
            // A drop is recycled once it falls below the bottom edge or drifts past the left edge.
            // It respawns at y = -10 so it slides in from above, with wider length (1 to 15) and
            // speed (3 to 10) ranges than the first seeding.
            if (rainParticles[w][1] > GameCanvas.screenHeight || rainParticles[w][0] < 0) {
                rainParticles[w][0] = (short) Bits.randomRange(20, GameCanvas.screenWidth + 50);
                rainParticles[w][1] = -10;
                rainParticles[w][2] = (short) Bits.randomRange(1, 15);
                rainParticles[w][3] = (short) Bits.randomRange(3, 10);
            }
            rainParticles[w][1] = (short) (rainParticles[w][1] + rainParticles[w][3]);
            rainParticles[w][0] = (short) (rainParticles[w][0] - 3);
            g.setColor(0xffffff);
            // The streak is slanted: dx = (length << 10) / divisor. With divisor 1774, a length of
            // 10 gives 10240 / 1774 = 5 px left over 10 px down, about 0.58 px across per pixel
            // down.
            g.drawLine(rainParticles[w][0], rainParticles[w][1], rainParticles[w][0] - ((rainParticles[w][2] << 10) / divisor), rainParticles[w][1] + rainParticles[w][2]);
        }
    }
}
