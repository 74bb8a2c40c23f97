import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that repaints at a fixed interval, draws each frame into a 240x240 back buffer and keeps
 * keyboard and stylus input as bit words that are read once per frame.
 */
public class GameCanvas extends Canvas implements Runnable {

    /** Milliseconds between frames. */
    public static int frameInterval = 60;
    /** Main loop control flag. */
    static boolean running = true;
    /** Enables/disables repaint calls. */
    static boolean repaintEnabled = true;
    /** Logical screen width. */
    static int screenWidth;
    /** Logical screen height. */
    static int screenHeight;
    /** Center X of logical screen. */
    static int centerX;
    /** Center Y of logical screen. */
    static int centerY;
    /** Whether the stylus is currently up. */
    public static boolean pointerIdle = true;
    /** Prevents re-entrant paint. */
    boolean painting;
    /** Paint stage counter (index-based dispatch). */
    int stage;
    GameScreen gameScene;
    static Graphics gameGraphics;
    static Font smallFont;
    /** Width of a CJK character in the small font. */
    static int chineseCharWidth = 0;
    /** Height of the small font glyphs. */
    static int fontHeight = 0;
    /** When true, a "press * to resume" screen is shown instead of the game. */
    public static boolean showingPauseHint = false;
    /** Decorative PNG frame drawn over the screen. */
    private Image borderImage;
    private Image backBuffer;
    private Graphics backGraphics;
    /** Horizontal offset of the back buffer on screen. */
    public static int offsetX = 40;
    public static int offsetY = 0;

    /** 
     * Keyboard state words, two per group:
     * [0..1] held, [2..3] pressed since the last latch, [4..5] released since the last latch.
     */
    public static int[] keyStates = new int[6];
    /** 
     * Bits matched by the last press test; they are cleared from the state words afterwards.
     */
    public static int[] keyLatch = new int[2];

    /** 
     * Key combination masks, two words per template.
     */
    public static int[] keyBindings = new int[16];
    /** 
     * Key codes of the current device layout, looked up by codes carrying bit 0x4000.
     */
    public static byte[] rowBuffer = new byte[7];
    /**
     * The device names; row 0 of layoutTable has one entry for each.
     */
    protected final static String[] deviceNames = {"Nokia", "Motorokr", "Motorola", "SonyEricsson", "Samsung", "j2me", "SunMicrosystems_wtk", "MX6", "MotoA668"};
    /**
     * Row 0 has one entry per deviceNames entry, but only its first byte is read. That byte picks
     * which of rows 1 to 4 is copied into rowBuffer, so it must stay between 1 and 4.
     */
    protected final static byte[][] layoutTable = {
        {1, 3, 2, 1, 1, 1, 1, 2, 4}
        ,
        {1, 2, 3, 4, 5, 6, 7},
        {1, 6, 2, 5, 20, 21, 22},
        {1, 2, 3, 4, 5, 21, 22},
        {15, 16, 17, 18, 24, 22, 21}
        };

    /** Last pointer X coordinate. */
    public static int pointerX;
    /** Last pointer Y coordinate. */
    public static int pointerY;
    /**
     * Active touch hit-test zones (6-short groups). Each group format:
     * [0] offset selectors (one nibble per coordinate), [1..4] rectangle, [5] key code
     */
    public static short[] hitZones;
    public static short[] zoneBuffer;
    int[] tempBits = new int[2];

    static int keyTapCount = 0;//双击标记
    static long previousKeyTime;
    static long keyReleaseTime;

    public void loadImages() {
        borderImage = loadImage("/border.png");
        backBuffer = Image.createImage(240, 240);
        backGraphics = backBuffer.getGraphics();
    }

    public GameCanvas() {
        super();
        painting = false;
        stage = 0;
        gameScene = new GameScreen();
        loadImages();
        SmsPayManager.getInstance().setup(GameMidlet.m, this, this);
    }

    /**
     * Each pass requests one repaint, then yields until frameInterval ms have passed since the
     * pass began. At 60 ms this caps the loop near 16 frames a second. Clearing running ends the
     * loop and destroys the MIDlet from this thread.
     */
    public void run() {
        while (running) {
            long time = System.currentTimeMillis();
            if (repaintEnabled) {
                repaint();
            } else {
                Thread.yield();
            }
            for (long now = System.currentTimeMillis(); now - time < frameInterval; now = System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        GameMidlet.m.destroyApp(true);
    }

    /**
     * Clearing the held and pressed words here stops keys that were down when the canvas was
     * hidden from staying held after it returns.
     */
    protected void hideNotify() {
        GameScreen.stopTrack();
        clearKeys();
        gameScene.requestStop();

    }

    protected void showNotify() {
    }

    /** 运行时初始化 */
    public void initScreen(Graphics g) {
        setFullScreenMode(true);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        chineseCharWidth = smallFont.charWidth('我');
        fontHeight = smallFont.getHeight();
    }
    /**
     * The border is drawn after the back buffer so it covers it. With offsetX 40 the buffer spans
     * x 40 to 279.
     */
    protected void paint(Graphics g) {
        updateFrame(backGraphics);
        g.drawImage(backBuffer,offsetX,offsetY,0);
        g.drawImage(borderImage, 0, 0, 0);
    }

    /**
     * Stage 0 loads the font and key row, and stages 1 to 4 only count up. Stage 5 sets the
     * 240x240 screen and starts the game, and stage 6 renders. So the sixth paint starts the game
     * and the seventh draws the first scene.
     */
    protected void updateFrame(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        gameGraphics = g;
        switch (stage) {
            case 0:
                initScreen(g);

                loadRowTable();
                stage++;
                break;
            case 5:
                // LevelSelect computes its panel position from these values when its class is
                // initialized, so it must not be loaded before this stage.
                GameCanvas.screenWidth = 240;
                GameCanvas.screenHeight = 240;
                GameCanvas.centerX = screenWidth >> 1;
                GameCanvas.centerY = screenHeight >> 1;

                gameScene.initGame();
                clearKeys();

                stage++;
                break;
            case 6:
                //渲染部分

                latchKeys();
                if (showingPauseHint) {
                    // Character code 42 resolves to bit 10 of word 1.
                    if (consumeKey('*')) {
                        if (GameScreen.isMusicPlaying) {
                            if (GameScreen.fightMode) {
                                GameScreen.playTrack(1, -1);
                            } else if (GameScreen.gameState != 4) {
                                GameScreen.playChunkTrack();
                            } else {
                                GameScreen.playTrack(0, -1);
                            }
                        }
                        showingPauseHint = false;
                    }
                    fillScreen(0x00000000);

                    g.setColor(0xffffff);
                    g.drawString("请按*键恢复游戏", centerX, centerY, Graphics.HCENTER | Graphics.TOP);
                } else {
                    gameScene.renderScene(g);
                }
                break;
            default:
                stage++;
                break;
        }
        painting = false;
    }

    protected void keyPressed(int keyCode) {
        // 0x2 is the index of the first pressed word in keyStates, not a flag. Releases use 4 in
        // the same way.
        setKeyBits(0x2/*0b10*/, keyCode);
    }

    /** 处理按键释放（触发双击计时） */
    protected void keyReleased(int keyCode) {
        GameData.pressed = false;
        setKeyBits(0x4/*0b100*/, keyCode);
        keyReleaseTime = System.currentTimeMillis();
        // A release counts as a repeat only when it comes within 100 ms of previousKeyTime.
        // Otherwise the count restarts at 0.
        if (keyReleaseTime - previousKeyTime > 100) {
            keyTapCount = 0;
        } else {
            keyTapCount++;
        }
    }

    protected void pointerPressed(int zoneX, int zoneY) {
        // Touch areas are in the frame's coordinates, and the frame is drawn at offsetX, offsetY.
        zoneX -= offsetX;
        zoneY -= offsetY;
        pointerIdle = false;
        pointerX = zoneX;
        pointerY = zoneY;
        // A touch outside every hit zone becomes code 63, which is bit 31 of word 1. That is the
        // code the pointer area tests consume.
        setKeyBits(0x2/*0b10*/, hitTestZone(zoneX, zoneY));
    }

    protected void pointerDragged(int zoneX, int zoneY) {
        // Touch areas are in the frame's coordinates, and the frame is drawn at offsetX, offsetY.
        zoneX -= offsetX;
        zoneY -= offsetY;
        pointerX = zoneX;
        pointerY = zoneY;
        setKeyBits(0x2/*0b10*/, hitTestZone(zoneX, zoneY));
    }

    protected void pointerReleased(int zoneX, int zoneY) {
        pointerIdle = true;
        GameData.pressed = false;
        // Releases code 63 only.
        setKeyBits(0x4/*0b100*/, 0x3f/*0b111111*/);
    }

    /** 设置按键状态位掩码 */
    public static void setKeyBits(int word, int bits) {
        applyKeyOp(keyStates, word, bits, 0);
    }

    /** 清除键盘状态字 */
    public static void clearKeys() {
        for (int loop = 0; loop < 2; loop++) {
            keyStates[0 + loop] = 0;
            keyStates[2 + loop] = 0;
        }
    }

    /**
     * Presses join the held word. Then anything released since the last frame is removed from both
     * the held and pressed words, so a press and release that both land between two frames leave
     * no bit set.
     */
    public static void latchKeys() {
        for (int loop = 0; loop < 2; loop++) {
            keyStates[0 + loop] |= keyStates[2 + loop];
            keyStates[0 + loop] &= ~(keyStates[0 + loop] & keyStates[4 + loop]);
            keyStates[2 + loop] &= ~keyStates[4 + loop];
            keyStates[4 + loop] = 0;
            keyLatch[loop] = 0;
        }
    }

    /** 统一按键操作分派 */
    public static boolean applyKeyOp(int[] arr, int word, int keyCode, int mode) {
        // A code with bit 0x8000 picks template n at keyBindings[2n] and [2n+1], e.g. 32771 is
        // template 3. Its masks use the given mode unchanged, so mode 0 overwrites whole words. A
        // plain code selects bit code&31 of word code>>5, and mode 0 becomes 3 (or). Plain codes
        // must therefore stay within 0 to 63.
        int resolved = resolveKeyCode(keyCode);
        int hit = 0;
        if ((resolved & 0x8000) != 0) {
            // Codes with bit 0x8000 name a two-word template in keyBindings.
            int base = (resolved & ~0x8000) * 2;
            for (int i = 0; i < 2; i++) {
                hit |= applyBits(arr, word + i, keyBindings[base + i], mode);
            }
        } else {
            hit = applyBits(arr, word + (resolved >> 5), 1 << resolved, mode == 0 ? 3 : mode);
        }
        return hit != 0;
    }

    /**
     * 执行标准化后的位掩码操作
     * Modes: 0 set, 1 clear, 2 test and latch, 3 or, 4 test, 5 test all, 6 remove latched, 7 latch all.
     */
    public static int applyBits(int[] arr, int word, int bits, int mode) {
        int hit = 0;
        switch (mode) {
            case 0:
                arr[word] = bits;
                break;
            case 1:
                arr[word] = 0;
                break;
            case 7:
                bits = 0xffffffff;
            case 2:
                keyLatch[word % 2] = arr[word] & bits;
            case 4:
                hit |= arr[word] & bits;
                break;
            case 3:
                arr[word] |= bits;
                break;
            case 5:
                hit |= arr[word] & ~0;
                break;
            case 6:
                arr[word] &= ~keyLatch[word % 2];
                break;
            default:
                break;
        }
        return hit;
    }

    /**
     * Resolve a raw key code into a key slot index.
     * Negative codes are made positive; codes with bit 0x4000 are looked up in {@link #rowBuffer}.
     */
    public static int resolveKeyCode(int keyCode) {
        // Negative device key codes land in the same slots as positive ones.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        // Indirect via row table.
        if ((keyCode & 0x4000) != 0) {
            // The low bits must be 0 to 6, the size of rowBuffer.
            keyCode = rowBuffer[keyCode & ~0x4000];
        }
        return keyCode;
    }

    /** 调整触摸区域坐标 */
    public static void adjustZones(short[][] zones) {
        for (int set = 0; set < zones.length; set++) {
            short[] z = zones[set];
            for (int o = 0; o < z.length; o += 6) {
                for (int i = 0; i < 4; i++) {
                    int v = 0;
                    int sel = z[o] >> ((3 - i) << 2) & 0xf;
                    switch (sel) {
                        case 0:
                            break;
                        case 3:
                            v = centerX;
                            break;
                        case 4:
                            v = centerY;
                            break;
                        case 1:
                            v = GameCanvas.screenWidth;
                            break;
                        case 2:
                            v = GameCanvas.screenHeight;
                            break;
                    }
                    z[1 + o + i] = (short) (z[1 + o + i] + v);
                }
            }
        }
    }

    /** 触屏区域命中检测 */
    public static int hitTestZone(int zoneX, int zoneY) {
        if (GameCanvas.hitZones != null) {
            // The first zone containing the point wins, so overlapping zones resolve in array
            // order.
            for (int i = 0; i < hitZones.length; i += 6) {
                if (Bits.rectContainsPointAt(hitZones, i + 1, zoneX, zoneY)) {
                    return hitZones[i + 5];
                }
            }
        }
        return 63;
    }

    //<editor-fold defaultstate="collapsed" desc="加载键对应值">
    public void loadRowTable() {
        System.arraycopy(layoutTable[layoutTable[0][0]], 0, rowBuffer, 0, 7);
    }

    /** 写入按键配置 */
    public static void setTemplate(int index, int[] keys) {
        // Both template words are cleared first, then each plain key code is ORed in. index must
        // be 0 to 7 for the 16-word table.
        int off = index << 1;
        applyKeyOp(keyBindings, off, 0x8000, 1);
        for (int loop = 0; loop < keys.length; loop++) {
            applyKeyOp(keyBindings, off, keys[loop], 0);
        }
    }
//</editor-fold>

    /** 判断按键持续状态 */
    public static boolean isKeyHeld(int key) {
        return applyKeyOp(keyStates, 0, key, 4);
    }

    /** 判断按键首次按下 */
    public static boolean consumeKey(int bits) {
        //按键是否第一次按
        boolean rst = applyKeyOp(keyStates, 0, bits, 2);
        //擦除按下
        applyKeyOp(keyStates, 0, bits, 6);
        applyKeyOp(keyStates, 2, bits, 6);
        return rst;
    }

    /** 判断触摸区域命中 */
    public static boolean pointerInArea(int[] area) {
        // The && checks the rectangle first, so code 63 is consumed only when the point is inside.
        // The first matching area in a frame takes the touch.
        return Bits.intRectContainsPoint(area, GameCanvas.pointerX, GameCanvas.pointerY) && consumeKey(63);
    }

    /** 判断触摸区域命中 */
    public static boolean pointerHitsArea(int[] area) {
        return Bits.intRectContainsPointWH(area, GameCanvas.pointerX, GameCanvas.pointerY) && consumeKey(63);
    }

    /** 通过位置判断触摸是否命中 */
    public static boolean pointerInRect(int left, int top, int right, int bottom) {
        return Bits.boxContains(left, top, right, bottom, GameCanvas.pointerX, GameCanvas.pointerY) && consumeKey(63);
    }

    //<editor-fold defaultstate="collapsed" desc="读写RMS">
    /** 读写RecordStore数据 */
    public static int accessRecord(String rms, boolean write, int record, byte[] data, int offset, int size) {
        // Record ids start at 1. A write first appends empty records until the id exists, so
        // setRecord has a target. The result is the size written or the byte count read, or 0 when
        // the record is absent or any exception occurs.
        int rec = 0;
        RecordStore p = null;
        try {
            p = RecordStore.openRecordStore(rms, true);
            if (write) {
                while (p.getNumRecords() < record) {
                    p.addRecord(data, 0, 0);
                }
                p.setRecord(record, data, offset, size);
                rec = size;
            } else {
                rec = p.getNumRecords() >= record ? p.getRecord(record, data, offset) : 0;
            }
            p.closeRecordStore();
        } catch (Exception ex) {
            // A failed read or write still releases the store it opened.
            try {
                p.closeRecordStore();
            } catch (Exception closed) {
            }
        }
        return rec;
    }

    /** 加载资源文件 */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
        }
        return null;
    }

    /** 设置Graphics剪切区域 */
    public static void clipScreen(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** Lets the frame thread repaint again. */
    public static void requestRedraw() {
        repaintEnabled = true;
    }

    /** 填充屏幕 */
    public static void fillScreen(int color) {
        // Draws through the Graphics stored by updateFrame, so it is only valid during a frame.
        gameGraphics.setColor(color);
        gameGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
//</editor-fold>
}
