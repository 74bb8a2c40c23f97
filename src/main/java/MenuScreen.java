/*
 * Runs the pause menu as a static state machine: state -1 shows a five-item list over the camera
 * view, and states 0 to 4 hand each frame to a sub-screen. initScreens must run first, because it
 * builds the sub-screen singletons and the row and cursor metrics used for drawing. renderCurrent
 * both draws and handles input; the main menu reads keys in renderMainMenu and touches in
 * updateMenuTouch. Sub-screens return through setState(-1), which also places GameScreen.cursor,
 * while the touch paths write state directly.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 主菜单界面。<br>
 * 显示游戏主题选单（属性、装备、行囊、法宝、任务），
 * 并根据选中项切换到对应子界面。
 */
public class MenuScreen {

    public static int selectionMode = 0;
    public static int cursorStep = 0;
    /**
     * itemCount is declared before itemCursorX, so static initialization sees 5 when sizing that
     * array; it also bounds the selection wrap.
     */
    public static int itemCount = 5;
    
    /** 当前子界面状态 */
    static int state = -1;
    /** 选中菜单项索引 */
    static int selectedIndex = 0;
    /** 各菜单项的光标位置 */
    static int[] itemCursorX = new int[itemCount];
    /** 菜单按钮边框 [x, y, w, h] */
    static int[] buttonSize = new int[6];
    /** 触摸点碰撞矩形缓冲区 [x, y, x2, y2] */
    static int[] hitRect = new int[4];
    /** 图标边框 [x, y, w, h] */
    static int[] iconSize = new int[6];
    static int pendingState = 0;

    // ---- 子界面实例 ----
    static GameData gameData;
    /**
     * renderCurrent is the map from state number to screen.
     */
    static AttributeScreen attrScreen;
    static EquipmentScreen equipScreen;
    static InventoryScreen inventoryScreen;
    static TreasureScreen treasureScreen;
    static TaskScreen taskScreen;
    static ForgeScreen forgeScreen;

    /** 标签单字宽度 */
    static int labelWidth;
    /** 标签单字高度 */
    static int labelHeight;
    /** 内边距 */
    static int padding = 10;

    /** 光标定位用宽度 */
    static int valueWidth = 0;
    /** 图标行高 */
    static int rowHeight = 0;

    /** 菜单项文本 */
    static String[] menuLabels = {
        "属性",
        "装备",
        "行囊",
        "法宝",
        "任务"
    };

    /**
     * 初始化主菜单及各子界面。
     */
    public static void initScreens() {
        gameData = new GameData();
        // Each getInstance returns a shared instance, so calling initScreens again reuses the same
        // sub-screens but still makes a new gameData.
        attrScreen = AttributeScreen.getInstance();
        equipScreen = EquipmentScreen.getInstance();
        inventoryScreen = InventoryScreen.getInstance();
        treasureScreen = TreasureScreen.getInstance();
        taskScreen = TaskScreen.getInstance();
        forgeScreen = ForgeScreen.getInstance();

        // 计算行高
        GameScreen.uiSprites.computeBounds(iconSize, 17);
        // iconSize first holds animation 17's box: twice its width spaces the two cursors, and its
        // height becomes rowHeight. The next computeBounds overwrites iconSize with animation 55's
        // box, which renderMainMenu reads for the left cursor offset.
        valueWidth = iconSize[2] * 2;
        rowHeight = iconSize[3];

        // 设置按钮动画
        GameScreen.uiSprites.computeBounds(iconSize, 55);
        GameScreen.menuLeftCursor.play(55, 15);
        GameScreen.menuRightCursor.play(56, 15);

        selectedIndex = 0;
        // labelWidth is the advance of one CJK glyph; each menu label is two such glyphs, so
        // labels are centered with labelWidth * 2.
        labelWidth = GameScreen.fonts[3].getAdvance('属');
        labelHeight = GameScreen.fonts[3].getGlyphHeight('属');
    }

    /**
     * 渲染当前子界面。
     */
    public static void renderCurrent(Graphics g) {
        // Any state outside -1 to 4 draws nothing and reads no input.
        switch(state) {
            case -1:
                // The game view is painted first so that the menu frames overlay it.
                Camera.paint(g);
                renderMainMenu(g);
                break;

            case 0:
                attrScreen.render(g);
                attrScreen.updateInput();
                break;

            case 1:
                equipScreen.paint(g);
                equipScreen.handleInput();
                break;

            case 2:
                inventoryScreen.paint(g);
                inventoryScreen.handleKeys();
                break;

            case 3:
                treasureScreen.paintTreasureScreen(g);
                treasureScreen.handleKeys();
                break;

            case 4:
                // Unlike the other screens, the task screen handles input before painting, so a
                // key press shows in the same frame.
                taskScreen.handleInput();
                taskScreen.paint(g);
                break;
        }
    }

    /**
     * 设置子界面状态。
     */
    public static void setState(int newState) {
        switch(newState) {
            case -1:
                // The cursor goes to the chosen item's stored x, one and a half rows above the
                // bottom. With rowHeight 21 the y is screenHeight - 31, because 21 * 3 is
                // multiplied before halving.
                GameScreen.cursor.setPosition(
                    itemCursorX[selectedIndex],
                    GameCanvas.screenHeight - rowHeight * 3 / 2,
                    true
                );
                break;
        }
        // state is set for every value, including -1 after the cursor is placed.
        state = newState;
    }

    /**
     * 渲染主菜单界面。
     */
    public static void renderMainMenu(Graphics g) {
        // 背景
        GameScreen.drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 30,
                0x96743B, 2);

        // 面板背景
        GameScreen.uiSprites.computeBounds(buttonSize, 17);
        // The shift binds looser than subtraction, so the whole remainder is halved. For example,
        // screenHeight 320 and row height 30 give (320 - 25 - 150) >> 1 = 72, then 62 after the
        // 10-pixel lift, and the frame is 180 high.
        GameScreen.drawFrame(g, 50, 
                (GameCanvas.screenHeight - 25 - buttonSize[3] * 5 >> 1) - 10, 
                GameCanvas.screenWidth - 100,
                buttonSize[3] * 5 + 30, 
                0xCBBF75, 6);

        // 菜单项
        for (int i = 0; i < 5; i++) {
            // 选中高亮
            if (selectedIndex == i) {
                // Only the selected row is highlighted, starting 8 pixels into that row; in the
                // 320/30 case, row 2 spans y 140 to 170.
                g.setColor(0xffff00);
                g.fillRect(
                    55,
                    (GameCanvas.screenHeight - 25 - buttonSize[3] * 5) / 2 + buttonSize[3] * i + 8,
                    GameCanvas.screenWidth - 110,
                    buttonSize[3]
                );
            }

            // 菜单按钮
            GameScreen.uiSprites.drawAnim(
                g, 8,
                GameCanvas.centerX - 55,
                (GameCanvas.screenHeight - 25 - buttonSize[3] * 5) / 2 + buttonSize[3] * i + padding,
                false
            );

            // 菜单文字（居中）
            GameScreen.fonts[3].drawText(
                new StringBuffer().append("").append(menuLabels[i]).toString(), g,
                (GameCanvas.screenWidth - labelWidth * 2) / 2,
                (GameCanvas.screenHeight - 25 - buttonSize[3] * 5) / 2 + buttonSize[3] * i + padding,
                20
            );
        }

        // 光标定位
        GameScreen.menuLeftCursor.centerAt(
            (GameCanvas.screenWidth - valueWidth) / 2 - iconSize[2] + padding * 2,
            (GameCanvas.screenHeight - 25 - rowHeight * 5) / 2 + buttonSize[3] * selectedIndex + padding / 2
        );
        // rowHeight and buttonSize[3] both hold animation 17's height, so the cursor y follows the
        // selected row in the same steps as the highlight.
        GameScreen.menuRightCursor.centerAt(
            (GameCanvas.screenWidth - valueWidth) / 2 + valueWidth - padding * 2,
            (GameCanvas.screenHeight - 25 - rowHeight * 5) / 2 + buttonSize[3] * selectedIndex + padding / 2
        );
        GameScreen.menuLeftCursor.draw(g);
        GameScreen.menuRightCursor.draw(g);

        // 底部面板背景
        GameScreen.drawFrame(
            g,
            -padding,
            GameCanvas.screenHeight - (Display2.fontHeight + padding / 2),
            Display2.cjkCharWidth * 2 + padding * 2,
            Display2.fontHeight + padding * 2,
            0xF2EEA5, 3
        );
        GameScreen.drawFrame(
            g,
            GameCanvas.screenWidth - (Display2.cjkCharWidth * 2 + padding),
            GameCanvas.screenHeight - (Display2.fontHeight + padding / 2),
            Display2.cjkCharWidth * 2 + padding * 2,
            Display2.fontHeight + padding * 2,
            0xF2EEA5, 3
        );

        // 底部标签
        Display2.drawBottomLabels(g, 1);

        // 按键处理
        if (GameCanvas.consumeKey(32768)) {
            // Keys 32768 and 32769 move the selection with wraparound; these checks are not
            // chained, so several keys can act in one frame.
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = itemCount - 1;
            }
        }
        if (GameCanvas.consumeKey(32769)) {
            selectedIndex++;
            if (selectedIndex > itemCount - 1) {
                selectedIndex = 0;
            }
        }
        // Confirm goes through setState, while the touch paths below assign state directly.
        if (GameCanvas.consumeKey(32772)) {
            setState(selectedIndex);
        }
        // Leaving the menu switches to GameScreen.returnScene.
        if (GameCanvas.consumeKey(16390)) {
            GameScreen.setScene(GameScreen.returnScene);
        }

        // 触屏处理
        updateMenuTouch(g);
    }

    /**
     * 处理主菜单触摸事件。
     */
    public static void updateMenuTouch(Graphics g) {
        if (GameCanvas.pointerIdle) return;

        // 菜单项触摸
        for (int i = 0; i <= 4; i++) {
            // Hit rectangles are corner pairs [x1, y1, x2, y2]. Each covers the row as the
            // highlight draws it, stepping by buttonSize[3].
            Display2.setRect(hitRect, 
                    (GameCanvas.screenWidth - buttonSize[2] * 2) / 2, 
                    (GameCanvas.screenHeight - 25 - buttonSize[3] * 5) / 2 + buttonSize[3] * i + 8,
                    (GameCanvas.screenWidth - buttonSize[2] * 2) / 2 + buttonSize[2] * 2,
                    (GameCanvas.screenHeight - 25 - buttonSize[3] * 5) / 2 + buttonSize[3] * i + 8 + buttonSize[3]);
            // A tap on an unselected row only selects it; a tap on the already selected row opens
            // it.
            if (GameCanvas.pointerInArea(hitRect)) {
                if (selectedIndex != i) {
                    selectedIndex = i;
                } else {
                    state = i;
                }
            }
        }

        // 左下角：确认按钮
        Display2.setRect(hitRect, 
                -padding, 
                GameCanvas.screenHeight - (Display2.fontHeight + padding / 2), 
                -padding + (Display2.cjkCharWidth * 2 + padding * 2),
                GameCanvas.screenHeight - padding / 2 + padding * 2);
        // The bottom-left area opens the current selection; its lower edge reaches past the screen
        // bottom, so taps at the very edge still count.
        if (GameCanvas.pointerInArea(hitRect)) {
            state = selectedIndex;
        }

        // 右下角：退出按钮
        Display2.setRect(hitRect, 
                GameCanvas.screenWidth - (Display2.cjkCharWidth * 2 + padding),
                GameCanvas.screenHeight - (Display2.fontHeight + padding / 2), 
                GameCanvas.screenWidth + padding,
                GameCanvas.screenHeight - padding / 2 + padding * 2);
        // The bottom-right area extends padding past the right edge and leaves the menu in the
        // same way as key 16390.
        if (GameCanvas.pointerInArea(hitRect)) {
            GameScreen.setScene(GameScreen.returnScene);
        }
    }
}
