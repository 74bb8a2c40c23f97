/*
 * Shows a stats panel for one member of team 0 and lets the player step through the team.
 * MenuScreen calls render and then updateInput each frame while its state is 0. render draws the
 * title, an info panel with icon, name, level and experience, six stat rows and the bottom labels,
 * and then calls handleTouch. viewedIndex picks the member; both keys and touches change it,
 * wrapping across GameData.teamSizes[0], and both ways out call MenuScreen.setState(-1).
 * handleTouch reads spriteBounds after render has filled it, so it has to run after the drawing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 属性显示界面。<br>
 * 显示角色的属性信息（体力、真气、攻击、防御等），
 * 支持触摸和按键操作切换查看不同角色。
 */
public class AttributeScreen extends Display2 {

    // ---- 单例 ----
    private static AttributeScreen instance = null;

    // ---- 属性面板参数 ----
    /** 右侧按钮边框 */
    int[] labelBounds = new int[6];
    /** 左右切换按钮边框 */
    int[] buttonBounds = new int[6];

    /** 面板宽度 */
    int contentWidth = GameCanvas.screenWidth - padding * 2;
    /** 顶部信息面板高度 */
    int infoPanelHeight = 60;
    /** 属性面板高度 */
    int statsPanelHeight = 180;
    /** 属性行高 (每行的高度) */
    int rowHeight = (statsPanelHeight - padding * 9) / 6;
    /** 属性标签宽度 */
    int labelWidth = 46;
    /** 属性值宽度 */
    int valueWidth = contentWidth - (padding * 3) - (padding * 2) - (padding * 2) - labelWidth;
    int detailY = 140;
    int iconSize = 34;
    int buttonGap = 16;
    /** 居中面板的左边 x */
    int leftX = (GameCanvas.screenWidth - panelWidth) / 2;
    int topMargin = 30;
    int bottomMargin = 20;

    /** 属性名称 */
    String[] statLabels = {
        "体力",
        "真气",
        "攻击",
        "防御",
        "暴击",
        "攻速",
        "等级:",
        "经验:",
        "金钱"
    };

    /** 属性值数据索引 */
    int[] valueIndices = {
        9, 13, 17, 21, 25, 29
    };

    /**
     * 获取单例实例。
     */
    public static AttributeScreen getInstance() {
        // Built on the first call; later calls return the same object, so the constructor's arrow
        // setup runs once.
        if (instance == null) {
            instance = new AttributeScreen();
        }
        return instance;
    }

    /**
     * 私有构造函数。
     */
    private AttributeScreen() {
        // The arrows are created only when not already set, so an existing cursor object is
        // reused; the play calls below run either way.
        if (leftArrow == null) {
            leftArrow = Cursor.create(113, 55, 0, 0);
        }
        if (rightArrow == null) {
            rightArrow = Cursor.create(113, 56, 0, 0);
        }
        leftArrow.play(39, 15);
        rightArrow.play(38, 15);
        // buttonBounds receives the [x, y, w, h] box of animation 39's first frame; handleTouch
        // uses its width and height as the size of both arrow touch areas.
        GameScreen.uiSprites.computeBounds(buttonBounds, 39);
    }

    /**
     * 渲染属性界面。
     */
    public void render(Graphics g) {
        // 属性背景
        GameScreen.drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 25, 0x96743B, 2);

        // 当前角色
        viewedMember = GameData.teams[0][viewedIndex];

        // 标题背景
        GameScreen.uiSprites.computeBounds(spriteBounds, 8);
        // Centered horizontally: x is half of the screen width left over after animation 8's own
        // width in spriteBounds[2].
        GameScreen.uiSprites.drawAnim(g, 8, (GameCanvas.screenWidth - spriteBounds[2]) / 2, padding * 3, false);

        // 标题两侧图标
        GameScreen.uiSprites.computeBounds(spriteBounds, 17);
        // From here on spriteBounds holds animation 17's box, so later rows use its height in
        // spriteBounds[3].
        GameScreen.uiSprites.drawAnim(g, 17, 
                (GameCanvas.screenWidth - panelWidth) / 2 - spriteBounds[2] + padding * 3, 8, false);
        // Animation 17's box is still in spriteBounds. The left icon is shifted left by that
        // width, so its right side lies padding * 3 inside the panel's left edge. This mirrors the
        // right icon, which starts padding * 3 inside the right edge.
        GameScreen.uiSprites.drawAnim(g, 18, 
                (GameCanvas.screenWidth - panelWidth) / 2 + panelWidth - padding * 3, 8, false);

        // 标题文字
        GameScreen.fonts[3].drawText("属性", g, 
                (GameCanvas.screenWidth - attrWidth * 2) / 2, padding * 2, 20);

        // 顶部信息面板
        GameScreen.drawFrame(g, padding, padding * 4 + spriteBounds[3], contentWidth, infoPanelHeight, 0x6F5427, 6);

        // 角色图标与名称
        GameScreen.uiSprites.drawAnim(g, viewedMember.stats[8], 
                (GameCanvas.screenWidth - panelWidth) / 2 + padding * 3, panelHeight + padding * 5, false);
        GameScreen.uiSprites.drawAnim(g, 7, 
                (GameCanvas.screenWidth - panelWidth) / 2 + padding, panelHeight + padding * 8 + 3, false);
        // stats[8] chose the icon animation above; here stats[7] indexes GameScreen.names for the
        // displayed name.
        GameScreen.fonts[3].drawText(new StringBuffer().append("").append(GameScreen.names[viewedMember.stats[7]]).toString(), g, 
                (GameCanvas.screenWidth - panelWidth) / 2 + padding * 3, panelHeight + padding * 9, 20);

        // 当前等级/经验
        g.setColor(0xF2EEA5);
        // Level comes from stats[0] and experience from stats[1]; each value starts padding * 5
        // right of screen center and sits 2 pixels lower than its label.
        GameScreen.fonts[3].drawText(new StringBuffer().append("").append(statLabels[6]).toString(), g,
                GameCanvas.screenWidth / 2 - padding, panelHeight + padding * 5, 0);
        GameScreen.fonts[3].drawText(new StringBuffer().append("").append(viewedMember.stats[0]).toString(), g,
                GameCanvas.screenWidth / 2 + padding * 5, panelHeight + padding * 5 + 2, 0);
        GameScreen.fonts[3].drawText(new StringBuffer().append("").append(statLabels[7]).toString(), g,
                GameCanvas.screenWidth / 2 - padding, panelHeight + padding * 9, 0);
        // The experience target is BalanceTables.thresholds indexed by level, so a member at level
        // 3 shows stats[1]/thresholds[3].
        GameScreen.fonts[3].drawText(new StringBuffer().append("").append(viewedMember.stats[1]).append("/").append(BalanceTables.thresholds[viewedMember.stats[0]]).toString(), g,
                GameCanvas.screenWidth / 2 + padding * 5, panelHeight + padding * 9 + 2, 0);

        // 属性列表
        GameScreen.drawFrame(g, padding, padding * 2 + spriteBounds[3] + infoPanelHeight, contentWidth, statsPanelHeight, 0xCBBF75, 6);
        // Row i's top is padding * (4 + i) + spriteBounds[3] + infoPanelHeight + rowHeight * i, so
        // rows are rowHeight + padding apart. rowHeight is (180 - 9 * padding) / 6, which keeps
        // nine paddings of the 180-pixel panel for gaps and margins.
        for (int i = 0; i < 6; i++) {
            g.setColor(0x6F5427);
            g.drawRect(padding * 4, 
                    padding * (4 + i) + spriteBounds[3] + infoPanelHeight + rowHeight * i, labelWidth, rowHeight);
            g.drawRect(padding * 4 + labelWidth + padding, 
                       padding * (4 + i) + spriteBounds[3] + infoPanelHeight + rowHeight * i, valueWidth, rowHeight);
            // Outline and fill use the same color; the fill is inset 2 pixels and 3 smaller,
            // leaving a one-pixel ring of panel color between them.
            g.fillRect(padding * 4 + 2, 
                       padding * (4 + i) + spriteBounds[3] + infoPanelHeight + rowHeight * i + 2, labelWidth - 3, rowHeight - 3);
            g.fillRect(padding * 4 + labelWidth + padding + 2, 
                       padding * (4 + i) + spriteBounds[3] + infoPanelHeight + rowHeight * i + 2, valueWidth - 3, rowHeight - 3);
            g.setColor(0xF2EEA5);
            // The first two stats show current/max from adjacent entries: row 0 reads
            // stats[9]/stats[10] and row 1 reads stats[13]/stats[14]. Rows 2 to 5 show one value
            // each; row 2, for example, reads stats[17].
            if (i < 2) {
                GameScreen.fonts[3].drawText(new StringBuffer().append("").append(statLabels[i]).toString(), g,
                        padding * 6,
                        padding * (5 + i) + spriteBounds[3] + infoPanelHeight + rowHeight * i, 0);
                GameScreen.fonts[3].drawText(new StringBuffer().append("").append(viewedMember.stats[valueIndices[i]]).append("/").append(viewedMember.stats[valueIndices[i] + 1]).toString(), g,
                        padding * 6 + labelWidth, padding * (5 + i) + spriteBounds[3] + infoPanelHeight + rowHeight * i + 2, 0);
            } else {
                GameScreen.fonts[3].drawText(new StringBuffer().append("").append(statLabels[i]).toString(), g,
                        padding * 6,
                        padding * (5 + i) + spriteBounds[3] + infoPanelHeight + rowHeight * i, 0);
                GameScreen.fonts[3].drawText(new StringBuffer().append("").append(viewedMember.stats[valueIndices[i]]).toString(), g,
                        padding * 6 + labelWidth, padding * (5 + i) + spriteBounds[3] + infoPanelHeight + rowHeight * i + 2, 0);
            }
        }

        // 底部标签
        Display2.drawBottomLabels(g, 1);

        // 触屏按钮
        handleTouch(g);
    }

    /**
     * 处理属性页面按键事件。
     */
    public void updateInput() {
        // viewedIndex cycles within 0..teamSizes[0] - 1, and both 48 and 32771 step forward.
        if (GameCanvas.consumeKey(48)) {
            // 按键遍历
            viewedIndex++;
            // Wraps past the last member back to 0; with 4 members, index 3 becomes 0.
            if (viewedIndex > GameData.teamSizes[0] - 1) {
                viewedIndex = 0;
            }
        } else if (GameCanvas.consumeKey(32770)) {
            viewedIndex--;
            // Stepping back from 0 wraps to the last member, teamSizes[0] - 1.
            if (viewedIndex < 0) {
                viewedIndex = GameData.teamSizes[0] - 1;
            }
        } else if (GameCanvas.consumeKey(32771)) {
            viewedIndex++;
            if (viewedIndex >= GameData.teamSizes[0]) {
                viewedIndex = 0;
            }
        } else if (!GameCanvas.consumeKey(16388)) {
            // Reached only when key 16388 was not pending, so that key is consumed with no effect;
            // the else-if chain handles at most one key per call. Leaving resets viewedIndex, so
            // the next visit opens on the first member.
            if (GameCanvas.consumeKey(16390)) {
                viewedIndex = 0;
                MenuScreen.setState(-1);
            }
        }
    }

    /**
     * 处理属性页触屏按钮。
     */
    void handleTouch(Graphics g) {
        // 触屏处理
        if (GameCanvas.pointerIdle) return;

        // 属性页向左按钮
        Display2.setRect(rect, 
                padding * 6, 
                padding * 4 + spriteBounds[3] + infoPanelHeight / 3, 
                padding * 6 + buttonBounds[2],
                padding * 4 + spriteBounds[3] + infoPanelHeight / 3 + buttonBounds[3]);
        // Both arrow areas sit a third of the way down the info panel and are sized from
        // buttonBounds. A tap here steps back one member with the same wrap as the keys.
        if (GameCanvas.pointerInArea(rect)) {
            viewedIndex--;
            if (viewedIndex < 0) {
                viewedIndex = GameData.teamSizes[0] - 1;
            }
            log("-----------左键-------------");
        }

        // 属性页向右按钮
        Display2.setRect(rect, 
                padding + contentWidth - labelBounds[2] - padding * 5, 
                padding * 4 + spriteBounds[3] + infoPanelHeight / 3, 
                padding + contentWidth - labelBounds[2] - padding * 5 + buttonBounds[2],
                padding * 4 + spriteBounds[3] + infoPanelHeight / 3 + buttonBounds[3]);
        // The right arrow's left edge is measured from the panel's right side, less labelBounds[2]
        // and padding * 5. A tap steps forward and wraps to 0.
        if (GameCanvas.pointerInArea(rect)) {
            viewedIndex++;
            if (viewedIndex >= GameData.teamSizes[0]) {
                viewedIndex = 0;
            }
            log("-----------右键-------------");
        }

        // 返回（左下）
        Display2.setRect(rect, 
                cjkCharWidth / 2, 
                GameCanvas.screenHeight - fontHeight, 
                cjkCharWidth / 2 + cjkCharWidth * 2, 
                GameCanvas.screenHeight);
        // Bottom-left returns and keeps the viewed character, while bottom-right also resets viewedIndex
        // to 0.
        if (GameCanvas.pointerInArea(rect)) {
            MenuScreen.setState(-1);
        }

        // 确认（右下）
        Display2.setRect(rect, 
                GameCanvas.screenWidth - cjkCharWidth * 2 - cjkCharWidth / 2, 
                GameCanvas.screenHeight - fontHeight, 
                GameCanvas.screenWidth - cjkCharWidth * 2 - cjkCharWidth / 2 + cjkCharWidth * 2,
                GameCanvas.screenHeight);
        if (GameCanvas.pointerInArea(rect)) {
            MenuScreen.setState(-1);
            viewedIndex = 0;
        }
    }

}
