/*
 * Draws the party's bag screen and a separate sell screen onto an LCDUI Graphics, and turns key
 * and pointer input into changes of a shared set of view flags. The bag view lists item ids in
 * slotItems, rebuilt by refreshItems from GameData.itemCounts and filtered by tab through the item
 * type in BalanceTables.recordData. Input handlers only raise flags such as showOptions,
 * showDetail, confirmUse and confirmed, and paint then applies the matching effect (equip, heal,
 * learn, discard) on its next call. paintSell keeps its own sellItems list but shares cursor,
 * firstRow, showConfirm, confirmed and dialogChoice with the bag, and it reads its own keys and
 * taps inside the same call. At its end paint calls handleTouch, while bag keys are read by
 * handleKeys.
 */
import javax.microedition.lcdui.Graphics;

public class InventoryScreen extends Display2
{
    /**
     * Created on the first getInstance call and returned on every later call, so cursor, tab,
     * flags and lists persist between visits to the screen.
     */
    private static InventoryScreen instance = null;

    public static InventoryScreen getInstance()
    {
        if (instance == null)
        {
            instance = new InventoryScreen();
        }
        return instance;
    }

    /**
     * Height in pixels of each HP and MP bar under a party member's portrait; the MP bar sits
     * lineHeight + 2 below the HP bar.
     */
    int lineHeight;
    int buttonWidth;
    int buttonHeight;
    /**
     * Width of the bag panel, which also sets each HP/MP bar's width as screenWidth -
     * gridPanelWidth - padding*4 and anchors the member touch rects in handleTouch.
     */
    int gridPanelWidth;
    int gridPanelHeight;
    int footerY;
    /**
     * Height of the equipment comparison box, set once in the constructor from fontHeight and
     * padding.
     */
    int dialogHeight;
    /**
     * Vertical gap from panelHeight down to the item panel; the grid rows and the tab column start
     * below it.
     */
    int listTop;

    /**
     * Scroll offset in rows of seven, shared by the bag grid and the sell grid; the list index
     * under a visible slot is slot + firstRow*7.
     */
    int firstRow;
    final int columns;
    /**
     * Chosen entry of the option box. Its value picks what paint's showDetail block does: 0 use on
     * a member, 1 discard with confirmation, 2 compare.
     */
    int optionIndex;
    int detailRow;
    /**
     * Number of seven-item rows in the current tab list, set by refreshItems and used to cap
     * scrolling at rowCount - 4.
     */
    int rowCount;
    final int tabUse;
    final int tabDiscard;
    final int tabCompare;
    /**
     * While true, paint rebuilds the list once before drawing the grid. The back path that leaves
     * the screen sets it again, so the next visit sees current counts.
     */
    boolean needsRefresh;
    /**
     * True while the option box next to the cursor is shown. handleKeys and handleTouch open it
     * only in mode 0 or 2.
     */
    boolean showOptions;
    /**
     * True while the follow-up to the chosen option is active. Paint reads optionIndex to choose
     * the member picker, the discard dialog or the comparison box.
     */
    boolean showDetail;
    /**
     * Request to apply the selected item to viewedMember. Paint performs it on its next call and
     * then resets the selection state.
     */
    boolean confirmUse;
    /**
     * True while the error box is shown. The text is useErrors[0], or useErrors[1] when canLearn
     * is false.
     */
    boolean showMessage;
    /**
     * True while the yes/no dialog is drawn. The bag sets it for discard and the sell view for a
     * sale.
     */
    boolean showConfirm;
    /**
     * Set when the yes button is confirmed by key or tap. The next paint or paintSell performs the
     * discard or sale and clears it.
     */
    boolean confirmed;
    /**
     * Chooses between the two useErrors texts in the message box. Paint sets it to true at the
     * start of each use, and the skill-book path clears it when the skill is already known.
     */
    boolean canLearn;
    /**
     * Raised when a consumable's field 13 is neither 0 nor 1. The notice stays up until a key or
     * tap clears it.
     */
    boolean showUnusable;
    int tabWidth;
    /**
     * -1 while input moves between tabs. Any other value is the tab whose grid has focus, copied
     * from tab when a grid slot is entered.
     */
    int mode;
    /**
     * Current tab, 0 to 2, which picks the item-type filter in refreshItems.
     */
    int tab;
    /**
     * Highlighted visible slot, 0 to 27 in a 7-by-4 grid, so its column is cursor % 7 and its row
     * is cursor / 7.
     */
    int cursor;
    /**
     * Highlighted dialog button. 0 confirms and 1 cancels in every handler.
     */
    int dialogChoice;
    final int itemRowHeight;
    /**
     * Bounds arrays filled by computeBounds. Index 2 is read as a frame's width and index 3 as its
     * height in the drawing and touch code.
     */
    int[] hudSizes;
    int[] slotSizes;
    int[] panelSizes;
    int itemCount;
    /**
     * Static so the ids survive across instances. Entries past itemCount hold 0, which every draw
     * and touch loop treats as an empty cell.
     */
    static int[] slotItems = new int[100];
    /**
     * Entries 0 to 5 label the six compared record fields, and entries 7 and 8 head the equipped
     * and candidate panels of the comparison box.
     */
    String[] attrLabels;
    /**
     * Three options for equipment, whose type field is below 4. useDiscardActions has the two
     * options shown for other item types and for the mode-2 tab.
     */
    String[] itemActions;
    String[] useDiscardActions;
    /**
     * Entry 0 is reset at the start of each use and may be overwritten with useMessages text.
     * Entry 1 is shown only when a skill book's skill is already known.
     */
    String[] useErrors;
    /**
     * Entry 0 is the showUnusable notice. Entries 1 and 2 are the level and field-12 failure
     * texts, combined into useErrors[0] when both requirements fail.
     */
    String[] useMessages;
    /**
     * Maps an equipment type (record field 10, 0 to 3) to the stats index holding the equipped
     * item id. For example, type 1 reads and writes stats[4].
     */
    int[] equipSlotIndex;
    /**
     * Record fields compared in the comparison box. Entry ii is drawn in column ii % 3 of row ii /
     * 3.
     */
    int[] attrIndexes;
    final String title;
    String[] tabChars;
    /**
     * Ids offered in the sell grid. Its length equals itemCounts.length, so every id can be
     * listed.
     */
    int[] sellItems;
    /**
     * Number of valid entries in sellItems. Right and down movement stops at sellCount - 1.
     */
    int sellCount;
    /**
     * When set, paintSell rebuilds sellItems before drawing. A sale and leaving the sell view both
     * set it.
     */
    boolean sellDirty;
    /**
     * True while the quantity dialog for the highlighted sell item is open.
     */
    boolean sellDetail;
    int sellDialogWidth;
    int sellDialogHeight;
    /**
     * Amount to sell, kept between 1 and the item's count by the arrow handlers, and reset to 1
     * whenever the dialog closes.
     */
    int sellQuantity;
    final int maxSellRows;
    String sellTitle;
    String priceLabel;
    /**
     * Bounds of uiSprites frame 62, the quantity arrow. Filled when sellItems is rebuilt, and used
     * to size the arrow touch rects.
     */
    int[] arrowSizes;

    private InventoryScreen()
    {
        hudSizes = new int[6];
        slotSizes = new int[6];
        panelSizes = new int[6];
        attrLabels = new String[] { "体力:", "真气:", "攻击:", "防御:", "暴击:", "攻速:", "等级：", "当前已装备属性", "对比装备属性" };
        itemActions = new String[] { "使用", "丢弃", "比较" };
        useDiscardActions = new String[] { "使用", "丢弃" };
        useErrors = new String[] { "不能使用", "已学该技能" };
        useMessages = new String[] { "不能使用该物品", "等级不足", "性别不符" };
        equipSlotIndex = new int[] { 2, 4, 3, 5 };
        attrIndexes = new int[] { 0, 1, 2, 3, 4, 5 };
        title = "行囊";
        tabChars = new String[] { "其", "他", "仁", "吴", "药", "品", "齐", "它", "人", "误", "要", "拼" };
        lineHeight = 7;
        buttonWidth = 50;
        buttonHeight = 20;
        gridPanelWidth = 160;
        gridPanelHeight = 180;
        footerY = 66;
        dialogHeight = 0;
        listTop = 70;
        firstRow = 0;
        columns = 7;
        optionIndex = 0;
        detailRow = 0;
        rowCount = 0;
        tabUse = 0;
        tabDiscard = 1;
        tabCompare = 2;
        needsRefresh = true;
        showOptions = false;
        showDetail = false;
        confirmUse = false;
        showMessage = false;
        showConfirm = false;
        confirmed = false;
        canLearn = true;
        showUnusable = false;
        tabWidth = 10;
        mode = -1;
        tab = 0;
        cursor = 0;
        dialogChoice = 0;
        itemRowHeight = 28;
        itemCount = 0;
        // Sized from itemCounts so the sell list can never hold more ids than exist.
        sellItems = new int[GameData.itemCounts.length];
        sellCount = 0;
        sellDirty = true;
        sellDetail = false;
        sellDialogWidth = GameCanvas.screenWidth / 2;
        // Room for three text rows, name, quantity and price, each with padding around it.
        sellDialogHeight = padding * 6 + fontHeight * 3;
        sellQuantity = 1;
        maxSellRows = 5;
        sellTitle = "选择需要贩卖的物品";
        priceLabel = "价格：";
        arrowSizes = new int[6];
        // Arrow cursors are created only when absent, so an existing pair is reused. play is
        // called on them either way.
        if (leftArrow == null)
        {
            leftArrow = Cursor.create(113, 55, 0, 0);
        }
        if (rightArrow == null)
        {
            rightArrow = Cursor.create(113, 56, 0, 0);
        }
        leftArrow.play(39, 15);
        rightArrow.play(38, 15);
        // slotSizes comes from icon frame 34 and gives every grid cell's size. panelSizes comes
        // from UI frame 50 and is used for portrait placement and the member touch rects.
        GameScreen.iconSprites.computeBounds(slotSizes, 34);
        GameScreen.uiSprites.computeBounds(panelSizes, 50);
        // Six text rows with padding, plus six paddings. For example, fontHeight 12 and padding 4
        // give 16*6 + 24 = 120 pixels for the two three-row comparison blocks.
        dialogHeight = (fontHeight + padding) * 6 + padding * 6;
    }

    /**
     * Draws the whole bag view each frame and acts on the flags raised by input: it discards when
     * confirmed is set, applies the item when confirmUse is set, then shows any message. Input
     * state must be set before this call, and its own touches are read at the end through
     * handleTouch.
     */
    public void paint(Graphics g)
    {
        // Full-screen frame that leaves 25 pixels at the bottom for the soft-key labels drawn by
        // drawBottomLabels.
        GameScreen.drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 25, 9860155, 2);
        // The bag's own panel width, which the sell view replaces with its 210.
        gridPanelWidth = 160;
        // The target member is re-read every frame, so left/right in the detail view changes who
        // receives the item. viewedIndex must stay below teamSizes[0].
        viewedMember = GameData.teams[0][viewedIndex];
        GameScreen.uiSprites.computeBounds(spriteBounds, 8);
        GameScreen.uiSprites.drawAnim(g, 8, (GameCanvas.screenWidth - spriteBounds[2]) / 2, padding * 3, false);
        GameScreen.uiSprites.computeBounds(spriteBounds, 17);
        GameScreen.uiSprites.drawAnim(g, 17, (GameCanvas.screenWidth - panelWidth) / 2 - spriteBounds[2] + padding * 3, 8, false);
        GameScreen.uiSprites.drawAnim(g, 18, (GameCanvas.screenWidth - panelWidth) / 2 + panelWidth - padding * 3, 8, false);
        GameScreen.fonts[3].drawText("行囊", g, (GameCanvas.screenWidth - attrWidth * 2) / 2, padding * 2, 20);
        GameScreen.drawFrame(g, 0, panelHeight, GameCanvas.screenWidth, listTop, 13352821, 6);
        GameScreen.drawFrame(g, 0, panelHeight + listTop, GameCanvas.screenWidth, gridPanelHeight + 3, 13352821, 6);

        g.setColor(7296039);
        g.fillRect(padding << 1, (padding << 2) + panelHeight + listTop, GameCanvas.screenWidth - (padding << 2), slotSizes[3] * 4 + padding * 5);
        g.setColor(3285254);
        g.fillRect(padding << 1, (padding << 2) + panelHeight + listTop, padding * 4, slotSizes[3] * 4 + padding * 5);
        GameScreen.uiSprites.computeBounds(hudSizes, 14);
        GameScreen.uiSprites.drawAnim(g, 14, 0, padding * 5 + panelHeight, false);
        GameScreen.uiSprites.drawAnim(g, 15, GameCanvas.screenWidth - hudSizes[2], padding * 5 + panelHeight, false);
        // Splits the grid height into three tab cells. For example, slot height 20 and padding 4
        // give (80 + 12) / 3 = 30 pixels per tab.
        int tabHeight = (slotSizes[3] * 4 + padding * 3) / 3;
        // Tab labels: two characters each, the highlighted variant is stored 6 entries later
        for (int j = 0; j < 3; j++)
        {
            if (tab != j)
            {
                GameScreen.fonts[3].drawText("" + tabChars[j * 2], g, padding * 3, padding * 5 + panelHeight + listTop + tabHeight * j, 0);
                GameScreen.fonts[3].drawText("" + tabChars[j * 2 + 1], g, padding * 3, padding * 5 + panelHeight + listTop + tabHeight * j + 15, 0);
            }
            else
            {
                g.setColor(15920805);
                g.fillRect(padding * 2, padding * 4 + panelHeight + listTop + tabHeight * j, padding * 2, tabHeight + 3);
                g.fillRoundRect(padding * 2, padding * 4 + panelHeight + listTop + tabHeight * j, padding * 4, tabHeight + 3, 12, 12);
                GameScreen.fonts[3].drawText("" + tabChars[j * 2 + 6], g, padding * 3, padding * 5 + panelHeight + listTop + tabHeight * j, 0);
                GameScreen.fonts[3].drawText("" + tabChars[j * 2 + 1 + 6], g, padding * 3, padding * 5 + panelHeight + listTop + tabHeight * j + 15, 0);
            }
        }
        // Members are centred in thirds of the screen width: on a 240-pixel screen the centres are
        // at 40, 120 and 200. stats[10] and stats[14], the HP and MP maxima, must be non-zero for
        // the percentage divisions.
        for (int memberIndex = 0; memberIndex < GameData.teamSizes[0]; memberIndex++)
        {
            GameScreen.uiSprites.drawAnim(g, GameData.teams[0][memberIndex].stats[8] + 1, GameCanvas.screenWidth / 6 - (panelSizes[2] >> 1) + GameCanvas.screenWidth / 3 * memberIndex, padding * 3 + panelHeight, false);
            GameScreen.fonts[4].drawText(GameScreen.names[GameData.teams[0][memberIndex].stats[7]], g, GameCanvas.screenWidth / 6 + GameCanvas.screenWidth / 3 * memberIndex, panelHeight + padding * 3 + panelSizes[3] + 2, 17);
            // Bar fill is current*100/max. For example, 45 of 120 HP gives 37 percent after
            // integer division.
            drawProgressBar(g, 11274259, GameCanvas.screenWidth / 6 + GameCanvas.screenWidth / 3 * memberIndex - (GameCanvas.screenWidth - gridPanelWidth - padding * 4) / 2, panelHeight + padding * 4 + panelSizes[3] + attackHeight, GameCanvas.screenWidth - gridPanelWidth - padding * 4, lineHeight, GameData.teams[0][memberIndex].stats[9] * 100 / GameData.teams[0][memberIndex].stats[10]);
            drawProgressBar(g, 761584, GameCanvas.screenWidth / 6 + GameCanvas.screenWidth / 3 * memberIndex - (GameCanvas.screenWidth - gridPanelWidth - padding * 4) / 2 + 10, panelHeight + padding * 4 + panelSizes[3] + attackHeight + lineHeight + 2, GameCanvas.screenWidth - gridPanelWidth - padding * 4, lineHeight, GameData.teams[0][memberIndex].stats[13] * 100 / GameData.teams[0][memberIndex].stats[14]);
            GameScreen.fonts[4].drawText("" + GameData.teams[0][memberIndex].stats[9] + "/" + GameData.teams[0][memberIndex].stats[10], g, GameCanvas.screenWidth / 6 + GameCanvas.screenWidth / 3 * memberIndex, panelHeight + padding * 4 + panelSizes[3] + attackHeight, 17);
            GameScreen.fonts[4].drawText("" + GameData.teams[0][memberIndex].stats[13] + "/" + GameData.teams[0][memberIndex].stats[14], g, GameCanvas.screenWidth / 6 + GameCanvas.screenWidth / 3 * memberIndex + 10, panelHeight + padding * 4 + panelSizes[3] + attackHeight + lineHeight + 2, 17);
        }
        // Rebuilds the list before the grid and cursor code below read slotItems and itemCount.
        if (needsRefresh)
        {
            refreshItems();
            needsRefresh = false;
        }
        g.setColor(3285254);
        // Two dark rounded boxes at the centre, one for the money label and one for the amount
        // beside it.
        g.fillRoundRect(GameCanvas.centerX, padding * 4 + panelHeight + gridPanelHeight - 2, 35, padding * 4 - 2, 10, 10);
        g.fillRoundRect(GameCanvas.centerX + 45, padding * 4 + panelHeight + gridPanelHeight - 2, 60, padding * 4 - 2, 10, 10);
        GameScreen.fonts[3].drawText("金钱：", g, GameCanvas.centerX + 5, padding * 5 + panelHeight + gridPanelHeight - 2, 0);
        GameScreen.fonts[3].drawText("" + GameData.money, g, GameCanvas.centerX + 50, padding * 5 + panelHeight + gridPanelHeight, 0);
        // Description box under the item grid
        g.setColor(0);
        g.fillRect(padding * 2, padding * 8 + panelHeight + gridPanelHeight - 2, GameCanvas.screenWidth - padding * 4, padding * 4);
        // Item grid: 4 rows of 7 slots
        for (int slot = 0; slot <= 27; slot++)
        {
            g.setColor(3285254);
            // For example, padding 4 and slot width 20 put slot 9 (column 2, row 1) at x = 4*9 +
            // 20*2 = 76.
            int x = padding * (7 + slot % 7) + slotSizes[2] * (slot % 7);
            int y = padding * (5 + slot / 7) + panelHeight + listTop + slotSizes[3] * (slot / 7);
            g.fillRect(x, y, slotSizes[2], slotSizes[3]);
            // firstRow counts rows of 7, not screens of 28, so the grid shows list rows firstRow
            // to firstRow+3. For example, firstRow 2 and slot 9 read list entry 9 + 14 = 23. The
            // index 27 + firstRow*7 must stay below the 100 entries of slotItems.
            if (slotItems[slot + firstRow * 7] > 0)
            {
                // slotItems holds item ids, and each id indexes a 14-entry record in
                // BalanceTables.recordData: entry 11 is the icon frame for iconSprites, 6 and 7 index
                // GameScreen.names, 9 is the price, 10 the item type. An id of 0 means an empty
                // cell, because refreshItems never lists id 0.
                GameScreen.iconSprites.drawAnim(g, BalanceTables.recordData[slotItems[slot + firstRow * 7] * 14 + 11], x, y, false);
                g.setColor(16777215);
                GameScreen.fonts[4].drawText("" + GameData.itemCounts[slotItems[slot + firstRow * 7]], g, x + slotSizes[2] * 2 / 3, y + slotSizes[3] / 2, 0);
            }
            // The cursor only shows once the grid has focus. A cursor beyond the list end is
            // pulled back to the last item: itemCount 10, firstRow 0 and cursor 12 give cursor 9.
            if (itemCount > 0 && mode != -1)
            {
                g.setColor(65280);
                if (cursor + firstRow * 7 >= itemCount)
                {
                    cursor = itemCount - firstRow * 7 - 1;
                }
                if (cursor == slot)
                {
                    g.drawRect(x, y, slotSizes[2], slotSizes[3]);
                    g.setColor(16777215);
                    // Describes the selected item with the names indexed by its record fields 6
                    // and 7, scrolled inside the black box under the grid.
                    GameScreen.drawScrollText(g, "r" + GameScreen.names[BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 6]] + ":g" + GameScreen.names[BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 7]], padding * 4, padding * 8 + panelHeight + gridPanelHeight - 2, GameCanvas.screenWidth - padding * 8, padding * 4, 16777215, true);
                }
            }
        }
        // Four rows are visible at a time, so the scroll bar's maximum is rowCount - 4.
        drawScrollBar(g, 3285254, 9860155, GameCanvas.screenWidth - padding * 4, padding * 4 + panelHeight + listTop, slotSizes[3] * 4 + padding * 5, firstRow, rowCount - 4);
        if (showOptions)
        {
            // The option box opens 8 pixels right of and below the cursor's cell. Equipment gets
            // the three-entry list including compare, and other types get two.
            if (mode == 0)
            {
                if (BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 10] < 4)
                {
                    drawListBox(g, itemActions, padding * (7 + cursor % 7) + slotSizes[2] * (cursor % 7) + 8, padding * (5 + cursor / 7) + panelHeight + listTop + slotSizes[3] * (cursor / 7) + 8, buttonWidth, buttonHeight, 3, optionIndex);
                }
                else
                {
                    drawListBox(g, useDiscardActions, padding * (7 + cursor % 7) + slotSizes[2] * (cursor % 7) + 8, padding * (5 + cursor / 7) + panelHeight + listTop + slotSizes[3] * (cursor / 7) + 8, buttonWidth, buttonHeight, 2, optionIndex);
                }
            }
            // The mode-2 tab always gets the two-entry list. Mode 1 never reaches here, because
            // the input handlers open options only in mode 0 or 2.
            if (mode == 2)
            {
                drawListBox(g, useDiscardActions, padding * (7 + cursor % 7) + slotSizes[2] * (cursor % 7) + 8, padding * (5 + cursor / 7) + panelHeight + listTop + slotSizes[3] * (cursor / 7) + 8, buttonWidth, buttonHeight, 2, optionIndex);
            }
        }
        if (showDetail)
        {
            // Use waits for a target: left/right or a tap in handleTouch chooses viewedIndex, and
            // confirm then sets confirmUse.
            if (optionIndex == 0)
            {
                // Highlight the party member who will receive the item
                GameScreen.uiSprites.drawAnim(g, viewedMember.stats[8], GameCanvas.screenWidth / 6 - (panelSizes[2] >> 1) + GameCanvas.screenWidth / 3 * viewedIndex, padding * 3 + panelHeight, false);
                GameScreen.fonts[3].drawText(GameScreen.names[viewedMember.stats[7]], g, GameCanvas.screenWidth / 6 + GameCanvas.screenWidth / 3 * viewedIndex, panelHeight + padding * 3 + panelSizes[3] + 2, 17);
            }
            else if (optionIndex == 1)
            {
                showConfirm = true;
            }
            else
            {
                // Comparison between the equipped item and the selected one
                GameScreen.drawFrame(g, 0, (GameCanvas.screenHeight - dialogHeight) / 2, GameCanvas.screenWidth, dialogHeight, 15920805, 1);
                g.setColor(13409101);
                g.fillRect(padding * 2, (GameCanvas.screenHeight - dialogHeight) / 2 + padding * 2, GameCanvas.screenWidth - padding * 4, (fontHeight + padding) * 3);
                g.fillRect(padding * 2, (GameCanvas.screenHeight - dialogHeight) / 2 + padding * 4 + (fontHeight + padding) * 3, GameCanvas.screenWidth - padding * 4, (fontHeight + padding) * 3);
                g.setColor(7296039);
                g.fillRect(padding * 2, (GameCanvas.screenHeight - dialogHeight) / 2 + padding * 2, GameCanvas.screenWidth - padding * 4, fontHeight + padding);
                g.fillRect(padding * 2, (GameCanvas.screenHeight - dialogHeight) / 2 + padding * 4 + (fontHeight + padding) * 3, GameCanvas.screenWidth - padding * 4, fontHeight + padding);
                g.setColor(15920805);
                g.drawString("" + attrLabels[7], padding * 3, (GameCanvas.screenHeight - dialogHeight) / 2 + padding * 3, 0);
                g.drawString("" + attrLabels[8], padding * 3, (GameCanvas.screenHeight - dialogHeight) / 2 + padding * 5 + (fontHeight + padding) * 3, 0);
                // Each of the six fields is drawn twice: the equipped value in the upper block,
                // and the size of the change in the lower block.
                for (int ii = 0; ii < attrIndexes.length; ii++)
                {
                    GameScreen.fonts[3].drawText("" + attrLabels[ii], g, padding * 3 + (GameCanvas.screenWidth - padding * 4) / 3 * (ii % 3), (GameCanvas.screenHeight - dialogHeight) / 2 + padding * 4 + fontHeight * (1 + ii / 3), 0);
                    short equipped;
                    // The assignment inside the argument keeps the equipped value in equipped for
                    // the difference and the arrow choice below.
                    GameScreen.fonts[3].drawText("" + (equipped = BalanceTables.recordData[viewedMember.stats[equipSlotIndex[BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 10]]] * 14 + attrIndexes[ii]]), g, padding * 3 + (GameCanvas.screenWidth - padding * 4) / 3 * (ii % 3) + attackWidth * 3, (GameCanvas.screenHeight - dialogHeight) / 2 + padding * 4 + fontHeight * (1 + ii / 3) + 2, 0);
                    GameScreen.fonts[3].drawText("" + attrLabels[ii], g, padding * 3 + (GameCanvas.screenWidth - padding * 4) / 3 * (ii % 3), (GameCanvas.screenHeight - dialogHeight) / 2 + padding * 6 + (fontHeight + padding) * 3 + fontHeight * (1 + ii / 3), 0);
                    short candidate = BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + attrIndexes[ii]];
                    // Only the size of the change is printed, and the sprite beside it gives the
                    // direction. Candidate 30 against equipped 25 prints 5 with frame 60;
                    // candidate 25 against equipped 40 prints 15 with frame 61; equal values draw
                    // no sprite.
                    GameScreen.fonts[3].drawText("" + abs(candidate - equipped), g, padding * 3 + (GameCanvas.screenWidth - padding * 4) / 3 * (ii % 3) + attackWidth * 3, (GameCanvas.screenHeight - dialogHeight) / 2 + padding * 6 + (fontHeight + padding) * 3 + fontHeight * (1 + ii / 3) + 2, 0);
                    if (equipped < candidate)
                    {
                        GameScreen.uiSprites.drawAnim(g, 60, padding * 6 + (GameCanvas.screenWidth - padding * 4) / 3 * (ii % 3) + attackWidth * 3, (GameCanvas.screenHeight - dialogHeight) / 2 + padding * 6 + (fontHeight + padding) * 3 + fontHeight * (1 + ii / 3), false);
                    }
                    else if (equipped > candidate)
                    {
                        GameScreen.uiSprites.drawAnim(g, 61, padding * 6 + (GameCanvas.screenWidth - padding * 4) / 3 * (ii % 3) + attackWidth * 3, (GameCanvas.screenHeight - dialogHeight) / 2 + padding * 6 + (fontHeight + padding) * 3 + fontHeight * (1 + ii / 3), false);
                    }
                }
            }
            // Hides the option box so it is not drawn again over the follow-up view on later
            // frames.
            showOptions = false;
        }
        if (showConfirm)
        {
            // The dialog stays up every frame; a key or tap that sets confirmed takes effect at a
            // following paint.
            this.drawDialogButtons(g, dialogChoice);
            if (confirmed)
            {
                // Discarding removes the whole stack
                GameData.itemCounts[slotItems[cursor + firstRow * 7]] = 0;
                // When the discarded stack was the last entry, the cursor steps back one so it
                // lands on the new last entry. For example, itemCount 5 and cursor 4 become cursor
                // 3.
                if (cursor + firstRow * 7 == itemCount - 1 && GameData.itemCounts[slotItems[cursor + firstRow * 7]] == 0)
                {
                    cursor--;
                    if (cursor < 0) cursor = 0;
                }
                showDetail = false;
                showConfirm = false;
                confirmed = false;
                // Rebuilds the list without the emptied stack. optionIndex returns to 0 so a
                // reopened option box starts on its first entry.
                refreshItems();
                optionIndex = 0;
            }
        }
        if (confirmUse)
        {
            // Both texts are reset at each use so a failure message from an earlier attempt cannot
            // carry over.
            canLearn = true;
            useErrors[0] = "不能使用";
            if (BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 10] < 4)
            {
                // Equipment: record field 12 is the required gender (3 = any), field 13 the required level
                if ((BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 12] == viewedMember.classId || BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 12] == 3) &&
                    BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 13] <= viewedMember.stats[0])
                {
                    // An empty slot (0 or less) just takes the new id. An occupied slot first
                    // returns its id to the bag by raising that id's count, then takes the new id,
                    // and one of the new item is removed from the bag.
                    if (viewedMember.stats[equipSlotIndex[BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 10]]] <= 0)
                    {
                        viewedMember.stats[equipSlotIndex[BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 10]]] = (short)slotItems[cursor + firstRow * 7];
                        GameData.itemCounts[slotItems[cursor + firstRow * 7]]--;
                    }
                    else
                    {
                        GameData.itemCounts[viewedMember.stats[equipSlotIndex[BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 10]]]]++;
                        viewedMember.stats[equipSlotIndex[BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 10]]] = (short)slotItems[cursor + firstRow * 7];
                        GameData.itemCounts[slotItems[cursor + firstRow * 7]]--;
                    }
                    // Recomputes the member's derived stats after the equipment change.
                    viewedMember.recalculate(true, true);
                }
                else
                {
                    // Picks the failure text. Field 12 matching but level too low gives
                    // useMessages[1]; for example, field 13 requiring 10 against a level-8 member.
                    if ((BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 12] == viewedMember.classId ||
                        BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 12] == 3) && BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 13] > viewedMember.stats[0])
                    {
                        useErrors[0] = useMessages[1];
                    }
                    // Level met but field 12 neither matches classId nor is 3 gives
                    // useMessages[2].
                    if (BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 13] <= viewedMember.stats[0] &&
                        BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 12] != viewedMember.classId &&
                        BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 12] != 3)
                    {
                        useErrors[0] = useMessages[2];
                    }
                    // Both requirements failing joins the two texts. At most one of these three
                    // conditions can hold, so the order of the checks does not matter.
                    if ((BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 12] != viewedMember.classId &&
                        BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 12] != 3) &&
                        BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 13] > viewedMember.stats[0])
                    {
                        useErrors[0] = useMessages[1] + "，" + useMessages[2];
                    }
                    showMessage = true;
                }
            }
            else
            {
                // Types 4 and 9 restore HP (stat 9) and MP (stat 13) from record fields 0 and 1,
                // and each successful use removes one item.
                if (BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 10] == 4 || BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 10] == 9)
                {
                    // Consumables: field 13 selects flat or percentage restore
                    if (BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 13] == 0)
                    {
                        viewedMember.addStat(9, BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 0]);
                        viewedMember.addStat(13, BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 1]);
                        GameData.itemCounts[slotItems[cursor + firstRow * 7]]--;
                    }
                    else if (BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 13] == 1)
                    {
                        // Percentage mode scales by the member's maxima: field 0 of 30 with max HP
                        // 200 adds 30*200/100 = 60 HP.
                        viewedMember.addStat(9, BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 0] * viewedMember.stats[10] / 100);
                        viewedMember.addStat(13, BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 1] * viewedMember.stats[14] / 100);
                        GameData.itemCounts[slotItems[cursor + firstRow * 7]]--;
                    }
                    else
                    {
                        // Any other field-13 value leaves the count unchanged and raises the
                        // notice drawn below.
                        showUnusable = true;
                    }
                }
                else if (BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 10] == 8 && BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 12] == viewedMember.classId && BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 13] <= viewedMember.stats[0])
                {
                    // Skill book: stats[37] holds the number of learned skills, listed from stats[38]
                    for (int ii = 0; ii < viewedMember.stats[37]; ii++)
                    {
                        // The skill id to learn is record field 8; any match among the learned
                        // skills blocks learning and raises the message.
                        if (viewedMember.stats[38 + ii] == BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 8])
                        {
                            showMessage = true;
                            canLearn = false;
                        }
                    }
                    // Learning consumes one book, and the list is rebuilt in case that was the
                    // last one.
                    if (canLearn)
                    {
                        viewedMember.learnSkill(BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 8]);
                        GameData.itemCounts[slotItems[cursor + firstRow * 7]]--;
                        refreshItems();
                    }
                }
                else
                {
                    // All other cases reach here, including a skill book whose field 12 or level
                    // requirement fails, and show useErrors[0].
                    showMessage = true;
                }
            }
            // The list is rebuilt on every path because a count may have reached 0. cursor,
            // firstRow and mode go back to their starting values so they never point past the
            // shorter list.
            refreshItems();
            cursor = 0;
            mode = -1;
            optionIndex = 0;
            viewedIndex = 0;
            firstRow = 0;
            showOptions = false;
            showDetail = false;
            confirmUse = false;
        }
        if (showMessage)
        {
            // Box of two thirds of the screen width and a sixth of its height, centred on the
            // screen.
            int boxWidth = GameCanvas.screenWidth * 2 / 3;
            int boxHeight = GameCanvas.screenHeight / 6;
            GameScreen.drawFrame(g, (GameCanvas.screenWidth - boxWidth) / 2, (GameCanvas.screenHeight - boxHeight) / 2, boxWidth, boxHeight, 15920805, 3);
            g.setColor(3285254);
            if (canLearn)
            {
                // Centred by character count: 4 characters at cjkCharWidth 12 take 48 pixels,
                // starting 48/2 left of the screen centre.
                g.drawString(useErrors[0], (GameCanvas.screenWidth - cjkCharWidth * useErrors[0].length()) / 2, (GameCanvas.screenHeight - fontHeight) / 2, 0);
            }
            else
            {
                g.drawString(useErrors[1], (GameCanvas.screenWidth - cjkCharWidth * useErrors[1].length()) / 2, (GameCanvas.screenHeight - fontHeight) / 2, 0);
            }
            // Clears the selection flags on every frame while the message is shown, so it returns
            // to the grid once confirm or back clears showMessage.
            optionIndex = 0;
            viewedIndex = 0;
            showOptions = false;
            showDetail = false;
            confirmUse = false;
        }
        // Stays up until handleKeys or a tap anywhere clears showUnusable.
        if (showUnusable)
        {
            GameScreen.drawFrame(g, 0, GameCanvas.centerY - 10, GameCanvas.screenWidth, 40, 7296039, 3);
            g.setColor(15920805);
            g.drawString(useMessages[0], GameCanvas.centerX, GameCanvas.centerY, 17);
        }
        // Soft-key labels are drawn last so they sit over the panels, then pointer input is read
        // with this Graphics.
        drawBottomLabels(g, 1);
        handleTouch(g);
    }

    // Rebuilds the item list shown for the current tab
    void refreshItems()
    {
        // Every entry is cleared first, so ids left over from a longer list read as 0 and draw as
        // empty cells. A tab may list at most 100 ids, the length of slotItems.
        itemCount = 0;
        for (int i = 0; i < slotItems.length; i++)
        {
            slotItems[i] = 0;
        }
        if (tab == 0)
        {
            // Id 0 is skipped so 0 can mean an empty cell. Tab 0 takes every type except 4 and 5,
            // so consumables of type 9 appear here rather than in tab 2.
            for (int i = 1; i < GameData.itemCounts.length; i++)
            {
                if (GameData.itemCounts[i] != 0 && BalanceTables.recordData[i * 14 + 10] != 4)
                {
                    if (GameData.itemCounts[i] != 0 && BalanceTables.recordData[i * 14 + 10] != 5)
                    {
                        slotItems[itemCount++] = i;
                    }
                }
            }
        }
        else if (tab == 1)
        {
            // Tab 1 holds only type 5 items. Their grid can gain focus, but no option box opens
            // for them.
            for (int i = 1; i < GameData.itemCounts.length; i++)
            {
                if (GameData.itemCounts[i] != 0 && BalanceTables.recordData[i * 14 + 10] == 5)
                {
                    slotItems[itemCount++] = i;
                }
            }
        }
        else if (tab == 2)
        {
            // Tab 2 holds only type 4 items, which use the two-entry use/discard list.
            for (int i = 1; i < GameData.itemCounts.length; i++)
            {
                if (GameData.itemCounts[i] != 0 && BalanceTables.recordData[i * 14 + 10] == 4)
                {
                    slotItems[itemCount++] = i;
                }
            }
        }
        // rowCount is the number of 7-item rows. For example, 30 items give 5 rows, and the
        // scroll bar's maximum of rowCount-4 is 1, one row of scrolling.
        rowCount = ceilDiv(itemCount, 7);
    }

    /**
     * Draws the sell view and handles its own keys and taps in the same call. The sequence is
     * grid, then quantity dialog (sellDetail), then yes/no confirmation; a confirmed sale lowers
     * the item count, raises money and marks the list for rebuilding.
     */
    public void paintSell(Graphics g)
    {
        // The sell view uses a 210-wide panel. This overwrites the constructor's 160, which paint
        // sets again for the bag.
        gridPanelWidth = 210;
        // Rebuilds only when marked dirty. Ids run from 1 to itemCounts.length - 2, so the last id
        // is never offered, and types 5 and 6 are left out.
        if (sellDirty)
        {
            sellCount = 0;
            for (int x = 0; x < sellItems.length; x++)
            {
                sellItems[x] = 0;
            }
            for (int i = 1; i < GameData.itemCounts.length - 1; i++)
            {
                if (GameData.itemCounts[i] > 0 && BalanceTables.recordData[i * 14 + 10] != 5 && BalanceTables.recordData[i * 14 + 10] != 6)
                {
                    sellItems[sellCount++] = i;
                }
            }
            sellDirty = false;
            // Arrow bounds are needed by the quantity touch rects below, and are refreshed with
            // each rebuild.
            GameScreen.uiSprites.computeBounds(arrowSizes, 62);
        }
        GameScreen.drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 25, 9860155, 2);
        // A title strip above the grid panel, both centred using the 210-pixel width set above.
        GameScreen.drawFrame(g, (GameCanvas.screenWidth - gridPanelWidth) / 2, (GameCanvas.screenHeight - gridPanelHeight) / 2 - (fontHeight + padding * 2) - 10, gridPanelWidth, fontHeight + padding * 4, 13352821, 6);
        GameScreen.drawFrame(g, (GameCanvas.screenWidth - gridPanelWidth) / 2, (GameCanvas.screenHeight - gridPanelHeight) / 2, gridPanelWidth, gridPanelHeight, 13352821, 6);
        g.setColor(3285254);
        g.drawString(sellTitle, (GameCanvas.screenWidth - sellTitle.length() * cjkCharWidth) / 2, (GameCanvas.screenHeight - gridPanelHeight) / 2 - (padding + fontHeight) - 5, 0);
        int cellX = 0;
        int cellY = 0;
        // Unlike the bag, rows are spaced by two paddings (padding*(2 + row*2)), and empty cells
        // are not filled.
        for (int slot = 0; slot <= 27; slot++)
        {
            if (sellItems[slot + firstRow * 7] > 0)
            {
                g.setColor(3285254);
                cellX = (GameCanvas.screenWidth - gridPanelWidth) / 2 + padding * (2 + slot % 7) + slotSizes[2] * (slot % 7);
                cellY = (GameCanvas.screenHeight - gridPanelHeight) / 2 + padding * (2 + slot / 7 * 2) + slotSizes[3] * (slot / 7);
                g.fillRect(cellX, cellY, slotSizes[2], slotSizes[3]);
                GameScreen.iconSprites.drawAnim(g, BalanceTables.recordData[sellItems[slot + firstRow * 7] * 14 + 11], cellX, cellY, false);
                g.setColor(16777215);
                GameScreen.fonts[4].drawText("" + GameData.itemCounts[sellItems[slot + firstRow * 7]], g, cellX + slotSizes[2] * 2 / 3, cellY + slotSizes[3] / 2, 0);
            }
            if (cursor == slot)
            {
                g.setColor(65280);
                g.drawRect(cellX, cellY, slotSizes[2], slotSizes[3]);
            }
        }
        // Same four-visible-row rule as the bag, with the row count taken from sellCount.
        drawScrollBar(g, 3285254, 9860155, (GameCanvas.screenWidth - gridPanelWidth) / 2 + gridPanelWidth - padding * 2 - 10, (GameCanvas.screenHeight - gridPanelHeight) / 2 + padding * 2, slotSizes[3] * 4 + padding * 6, firstRow, ceilDiv(sellCount, 7) - 4);
        g.setColor(7296039);
        g.fillRoundRect((GameCanvas.screenWidth - gridPanelWidth) / 2 + padding * 2, (GameCanvas.screenHeight - gridPanelHeight) / 2 + (slotSizes[3] * 4 + padding * 9), gridPanelWidth - padding * 4, gridPanelHeight - slotSizes[3] * 4 - padding * 11, 20, 20);
        // Shows the name and the per-unit buyback only when the highlighted cell holds an item.
        if (sellItems[cursor + firstRow * 7] > 0)
        {
            // Items sell back for a fifth of their price
            GameScreen.drawScrollText(g, "r" + GameScreen.names[BalanceTables.recordData[sellItems[cursor + firstRow * 7] * 14 + 6]] + ":g回收单价：" + BalanceTables.recordData[sellItems[cursor + firstRow * 7] * 14 + 9] / 5 + "金", (GameCanvas.screenWidth - gridPanelWidth) / 2 + padding * 3, (GameCanvas.screenHeight - gridPanelHeight) / 2 + (slotSizes[3] * 4 + padding * 10), gridPanelWidth - padding * 4, gridPanelHeight - slotSizes[3] * 4 - padding * 11, 16777215, true);
        }
        // Sell-view soft-key bar in the 25 pixels the background frame leaves free, with the sell
        // label on the left, names[16] on the right and money in the middle.
        GameScreen.drawFrame(g, 0, GameCanvas.screenHeight - 25, GameCanvas.screenWidth, 25, 542571, 7);
        g.setColor(16776960);
        g.drawString("贩卖", 5, GameCanvas.screenHeight - fontHeight - 3, 0);
        g.drawString(GameScreen.names[16], GameCanvas.screenWidth - 5, GameCanvas.screenHeight - fontHeight - 3, 24);
        g.drawString("金钱：" + GameData.money, GameCanvas.centerX, GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 3, 17);
        if (sellDetail)
        {
            GameScreen.drawFrame(g, (GameCanvas.screenWidth - sellDialogWidth) / 2, (GameCanvas.screenHeight - sellDialogHeight) / 2, sellDialogWidth, sellDialogHeight, 13352821, 3);
            g.setColor(3285254);
            g.drawString(GameScreen.names[BalanceTables.recordData[sellItems[cursor + firstRow * 7] * 14 + 6]], (GameCanvas.screenWidth - GameScreen.names[BalanceTables.recordData[sellItems[cursor + firstRow * 7] * 14 + 6]].length() * cjkCharWidth) / 2, (GameCanvas.screenHeight - sellDialogHeight) / 2 + padding, 0);
            // Quantity in the centre row, with the two arrows drawn level with it.
            g.drawString("" + sellQuantity, (GameCanvas.screenWidth - cjkCharWidth) / 2, (GameCanvas.screenHeight - sellDialogHeight) / 2 + padding * 2 + fontHeight, 0);
            // The price is divided by 5 before multiplying: price 120 and quantity 3 give 24*3 =
            // 72, and a price of 12 gives 2 per item.
            g.drawString(priceLabel + BalanceTables.recordData[sellItems[cursor + firstRow * 7] * 14 + 9] / 5 * sellQuantity + "金", GameCanvas.screenWidth / 2 - priceLabel.length() * cjkCharWidth, (GameCanvas.screenHeight - sellDialogHeight) / 2 + padding * 4 + fontHeight * 2, 0);
            // Frame 62 is drawn at both ends; the final true flips the left copy.
            GameScreen.uiSprites.drawAnim(g, 62, (GameCanvas.screenWidth - sellDialogWidth) / 2 + padding * 6, (GameCanvas.screenHeight - sellDialogHeight) / 2 + padding * 3 + fontHeight, true);
            GameScreen.uiSprites.drawAnim(g, 62, (GameCanvas.screenWidth - sellDialogWidth) / 2 + sellDialogWidth - padding * 6, (GameCanvas.screenHeight - sellDialogHeight) / 2 + padding * 3 + fontHeight, false);
        }
        if (showConfirm)
        {
            this.drawDialogButtons(g, dialogChoice);
            if (confirmed)
            {
                // sellQuantity never exceeds the item's count, so the count stays at 0 or more.
                // The money uses the same per-unit rounding as the dialog.
                GameData.itemCounts[sellItems[cursor + firstRow * 7]] -= sellQuantity;
                GameData.money += BalanceTables.recordData[sellItems[cursor + firstRow * 7] * 14 + 9] / 5 * sellQuantity;
                sellDetail = false;
                confirmed = false;
                showConfirm = false;
                sellDirty = true;
                sellQuantity = 1;
                // If the last item of the list was sold out, step the cursor back
                if (cursor + firstRow * 7 == sellCount - 1 && GameData.itemCounts[sellItems[cursor + firstRow * 7]] == 0)
                {
                    // Mirrors the bag's discard rule: if the sold-out id was last in the list, the
                    // cursor moves to the entry before it. The list itself is rebuilt on the next
                    // call through sellDirty.
                    cursor--;
                    if (cursor < 0) cursor = 0;
                }
            }
        }
        // left
        if (GameCanvas.consumeKey(32770))
        {
            // Keys form one else-if chain, so at most one direction or action is handled per call,
            // and the open layer (dialog, quantity, grid) decides its meaning.
            if (showConfirm)
            {
                dialogChoice = 0;
            }
            else if (sellDetail)
            {
                // The quantity cannot drop below 1.
                if (sellQuantity > 1)
                {
                    sellQuantity--;
                }
            }
            else
            {
                // Moving left from slot 0 with rows above scrolls up one row and puts the cursor
                // at the end of the new top row. For example, firstRow 2, cursor 0 (entry 14)
                // gives firstRow 1, cursor 6, which is entry 13.
                if (firstRow > 0 && cursor == 0)
                {
                    firstRow--;
                    cursor = 6;
                }
                else
                {
                    cursor--;
                    if (cursor < 0) cursor = 0;
                }
                // Restarts the description scroll so the newly selected item's text starts from
                // its beginning.
                GameScreen.resetScroll();
            }
        }
        // right
        else if (GameCanvas.consumeKey(32771))
        {
            if (showConfirm)
            {
                dialogChoice = 1;
            }
            else if (sellDetail)
            {
                // The quantity can rise only up to the item's current count.
                if (GameData.itemCounts[sellItems[cursor + firstRow * 7]] > sellQuantity)
                {
                    sellQuantity++;
                }
            }
            else
            {
                // Moving right from the last visible slot scrolls one row and moves the cursor to
                // the bottom row's first cell: 27 + 7f becomes 21 + 7(f+1), the next entry. If
                // that passes sellCount - 1, both steps are undone.
                if (cursor == 27)
                {
                    firstRow++;
                    cursor = 21;
                    if (cursor + 7 * firstRow > sellCount - 1)
                    {
                        firstRow--;
                        cursor = 27;
                    }
                }
                else
                {
                    // A step past the last listed item is undone, so the cursor never rests on an
                    // empty trailing cell.
                    cursor++;
                    if (cursor + 7 * firstRow > sellCount - 1)
                    {
                        cursor--;
                    }
                }
                GameScreen.resetScroll();
            }
        }
        // up
        else if (GameCanvas.consumeKey(32768))
        {
            if (!showConfirm)
            {
                // In the top row with rows above, only the view scrolls, so the highlighted entry
                // moves up one row. Otherwise cursor - 7 is undone when it would go negative:
                // cursor 3 at firstRow 0 stays 3.
                if (firstRow > 0 && cursor < 7)
                {
                    firstRow--;
                }
                else
                {
                    cursor -= 7;
                    if (cursor < 0) cursor += 7;
                }
                GameScreen.resetScroll();
            }
        }
        // down
        else if (GameCanvas.consumeKey(32769))
        {
            if (!showConfirm)
            {
                // From the bottom row the view scrolls one row instead, reverted when the new
                // entry would lie past sellCount - 1.
                if (cursor >= 21)
                {
                    firstRow++;
                    if (cursor + 7 * firstRow > sellCount - 1)
                    {
                        firstRow--;
                    }
                }
                else
                {
                    cursor += 7;
                    if (cursor + 7 * firstRow > sellCount - 1)
                    {
                        cursor -= 7;
                    }
                }
                GameScreen.resetScroll();
            }
        }
        // confirm
        else if (GameCanvas.consumeKey(16388))
        {
            // Confirm climbs one layer per press: it opens the quantity dialog on a filled cell,
            // then the yes/no dialog, then sets confirmed or cancels back to the grid with the
            // quantity reset.
            if (!sellDetail && sellItems[cursor + firstRow * 7] > 0)
            {
                sellDetail = true;
            }
            else
            {
                if (sellDetail && !showConfirm)
                {
                    showConfirm = true;
                }
                else if (showConfirm)
                {
                    if (dialogChoice == 0)
                    {
                        confirmed = true;
                    }
                    else if (dialogChoice == 1)
                    {
                        sellDetail = false;
                        confirmed = false;
                        showConfirm = false;
                        dialogChoice = 0;
                        sellQuantity = 1;
                    }
                }
            }
        }
        // back
        else if (GameCanvas.consumeKey(16390))
        {
            // Back closes one layer per press. From the grid it resets position and quantity,
            // marks the list dirty and calls setScene(7).
            if (showConfirm)
            {
                dialogChoice = 0;
                showConfirm = false;
            }
            else if (sellDetail)
            {
                sellDetail = false;
                sellQuantity = 1;
            }
            else
            {
                sellQuantity = 1;
                firstRow = 0;
                cursor = 0;
                sellDirty = true;
                GameScreen.setScene(7);
                GameScreen.resetScroll();
            }
        }
        // Touch input
        if (!GameCanvas.pointerIdle)
        {
            // Any tap anywhere clears the notice, with the whole screen as the rect.
            if (showUnusable)
            {
                setRect(rect, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (GameCanvas.pointerInArea(rect))
                {
                    showUnusable = false;
                }
            }
            g.setColor(16711680);
            // The two buttons' rects are laid out from the button label lengths. The first tap on
            // a button selects it and a second tap on the same button acts; yes sets confirmed, no
            // closes both dialogs.
            if (showConfirm)
            {
                for (int j = 0; j < 2; j++)
                {
                    setRect(rect, (GameCanvas.screenWidth - buttonLabels[j].length() * 2 * cjkCharWidth - padding * 4) / 2 + (buttonLabels[j].length() * cjkCharWidth + padding * 4) * j, (GameCanvas.screenHeight - fontHeight) / 2, (GameCanvas.screenWidth - buttonLabels[j].length() * 2 * cjkCharWidth - padding * 4) / 2 + (buttonLabels[j].length() * cjkCharWidth + padding * 4) * j + cjkCharWidth * 2, (GameCanvas.screenHeight - fontHeight) / 2 + fontHeight);
                    if (GameCanvas.pointerInArea(rect))
                    {
                        // The second-tap rule keeps a single tap from committing a sale the player
                        // has not highlighted first.
                        if (dialogChoice != j)
                        {
                            dialogChoice = j;
                        }
                        else if (j == 0)
                        {
                            confirmed = true;
                        }
                        else
                        {
                            sellDetail = false;
                            confirmed = false;
                            showConfirm = false;
                            dialogChoice = 0;
                        }
                    }
                }
            }
            else if (sellDetail)
            {
                // Quantity arrows
                setRect(rect, (GameCanvas.screenWidth - sellDialogWidth) / 2 + padding * 6 - arrowSizes[2], (GameCanvas.screenHeight - sellDialogHeight) / 2 + padding * 3 + fontHeight, (GameCanvas.screenWidth - sellDialogWidth) / 2 + padding * 6, (GameCanvas.screenHeight - sellDialogHeight) / 2 + padding * 3 + fontHeight + arrowSizes[3]);
                // Left arrow rect lies just left of the arrow's drawn x. The same lower and upper
                // bounds as the keys hold for taps.
                if (GameCanvas.pointerInArea(rect))
                {
                    if (sellQuantity > 1)
                    {
                        sellQuantity--;
                    }
                }
                // Right arrow rect starts at the arrow's drawn x and spans one arrow width.
                setRect(rect, (GameCanvas.screenWidth - sellDialogWidth) / 2 + sellDialogWidth - padding * 6, (GameCanvas.screenHeight - sellDialogHeight) / 2 + padding * 3 + fontHeight, (GameCanvas.screenWidth - sellDialogWidth) / 2 + sellDialogWidth - padding * 6 + arrowSizes[2], (GameCanvas.screenHeight - sellDialogHeight) / 2 + padding * 3 + fontHeight + arrowSizes[3]);
                if (GameCanvas.pointerInArea(rect))
                {
                    if (GameData.itemCounts[sellItems[cursor + firstRow * 7]] > sellQuantity)
                    {
                        sellQuantity++;
                    }
                }
            }
            else
            {
                // Only filled cells take taps. The first tap moves the cursor and a second tap on
                // the same cell opens the quantity dialog.
                for (int slot = 0; slot <= 27; slot++)
                {
                    if (sellItems[slot + firstRow * 7] > 0)
                    {
                        int slotX;
                        int slotY;
                        // Rect built from the same formula the grid drawing uses, so taps line up
                        // with the drawn cells.
                        setRect(rect, slotX = (GameCanvas.screenWidth - gridPanelWidth) / 2 + padding * (2 + slot % 7) + slotSizes[2] * (slot % 7), slotY = (GameCanvas.screenHeight - gridPanelHeight) / 2 + padding * (2 + slot / 7 * 2) + slotSizes[3] * (slot / 7), slotX + slotSizes[2], slotY + slotSizes[3]);
                        if (GameCanvas.pointerInArea(rect))
                        {
                            if (cursor != slot)
                            {
                                cursor = slot;
                            }
                            else
                            {
                                if (sellItems[cursor + firstRow * 7] > 0)
                                {
                                    sellDetail = true;
                                }
                            }
                        }
                    }
                }
                // A tap on the scroll bar may set a new first row, with the same rows-minus-four
                // maximum as the drawn bar.
                firstRow = getTouchedIndex((GameCanvas.screenWidth - gridPanelWidth) / 2 + gridPanelWidth - padding * 2 - 10, (GameCanvas.screenHeight - gridPanelHeight) / 2 + padding * 2, slotSizes[3] * 4 + padding * 6, firstRow, ceilDiv(sellCount, 7) - 4);
            }
            // Left soft key
            setRect(rect, cjkCharWidth / 2, GameCanvas.screenHeight - fontHeight, cjkCharWidth / 2 + cjkCharWidth * 2, GameCanvas.screenHeight);
            log("CPaint.is_released===" + GameCanvas.pointerIdle);
            if (GameCanvas.pointerInArea(rect))
            {
                // The left soft key repeats the confirm key's three-layer steps.
                if (!sellDetail && sellItems[cursor + firstRow * 7] > 0)
                {
                    sellDetail = true;
                }
                else
                {
                    if (sellDetail && !showConfirm)
                    {
                        showConfirm = true;
                    }
                    else if (showConfirm)
                    {
                        if (dialogChoice == 0)
                        {
                            confirmed = true;
                        }
                        else if (dialogChoice == 1)
                        {
                            sellDetail = false;
                            confirmed = false;
                            showConfirm = false;
                            dialogChoice = 0;
                            sellQuantity = 1;
                        }
                    }
                }
            }
            // Right soft key
            setRect(rect, GameCanvas.screenWidth - cjkCharWidth * 2 - cjkCharWidth / 2, GameCanvas.screenHeight - fontHeight, GameCanvas.screenWidth - cjkCharWidth * 2 - cjkCharWidth / 2 + cjkCharWidth * 2, GameCanvas.screenHeight);
            // The right soft key repeats the back key's steps, including leaving through
            // setScene(7).
            if (GameCanvas.pointerInArea(rect))
            {
                if (showConfirm)
                {
                    dialogChoice = 0;
                    showConfirm = false;
                }
                else
                {
                    if (sellDetail)
                    {
                        sellDetail = false;
                        sellQuantity = 1;
                    }
                    else
                    {
                        sellQuantity = 1;
                        firstRow = 0;
                        cursor = 0;
                        sellDirty = true;
                        GameScreen.setScene(7);
                        GameScreen.resetScroll();
                    }
                }
            }
        }
    }

    /**
     * Reads one bag key per call and moves through the layers: tab list (mode -1), grid, option
     * box, detail, dialog. Most actions only set flags that paint carries out; the key checks form
     * an else-if chain after the notice check.
     */
    public void handleKeys()
    {
        // The notice clears on either of the two keys or a tap. Keys consumed here are gone before
        // the chain below reads them.
        if (showUnusable)
        {
            setRect(rect, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16390) || GameCanvas.pointerInArea(rect))
            {
                showUnusable = false;
            }
        }
        // left
        if (GameCanvas.consumeKey(32770))
        {
            // Left means something different in each layer: the no/yes button, the previous party
            // member in the detail view, or the previous grid slot when the grid has focus and no
            // option box is open.
            if (showConfirm)
            {
                dialogChoice = 0;
            }
            else if (showDetail)
            {
                // viewedIndex stays at 0 or above; paint re-reads viewedMember from it each frame.
                viewedIndex--;
                if (viewedIndex < 0) viewedIndex = 0;
            }
            else if (!showOptions && mode != -1)
            {
                // Same row-wrap rule as the sell grid: slot 0 with rows above moves to slot 6 of
                // the row above.
                if (firstRow > 0 && cursor == 0)
                {
                    firstRow--;
                    cursor = 6;
                }
                else
                {
                    cursor--;
                    if (cursor < 0) cursor = 0;
                }
            }
            GameScreen.resetScroll();
        }
        // right
        else if (GameCanvas.consumeKey(32771))
        {
            // Right picks the cancel button, the next member (capped at teamSizes[0] - 1), or the
            // next slot.
            if (showConfirm)
            {
                dialogChoice = 1;
            }
            else if (showDetail)
            {
                viewedIndex++;
                if (viewedIndex > GameData.teamSizes[0] - 1) viewedIndex = GameData.teamSizes[0] - 1;
            }
            else if (!showOptions && mode != -1)
            {
                // Scrolls only from slot 27 while entries remain after it. Otherwise the cursor
                // steps and the step is undone past itemCount - 1.
                if (cursor + 7 * firstRow < itemCount - 1 && cursor == 27)
                {
                    firstRow++;
                    cursor = 21;
                }
                else
                {
                    cursor++;
                    if (cursor + 7 * firstRow > itemCount - 1) cursor--;
                }
            }
            GameScreen.resetScroll();
        }
        // up
        else if (GameCanvas.consumeKey(32768))
        {
            // Up is ignored while a dialog or the detail view is open.
            if (!showConfirm && !showDetail)
            {
                if (showOptions)
                {
                    // Equipment lists have three options, so up moves down to 0. Other lists are
                    // pinned to 0.
                    if (BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 10] < 4)
                    {
                        optionIndex--;
                        if (optionIndex < 0)
                        {
                            optionIndex = 0;
                        }
                    }
                    else
                    {
                        optionIndex = 0;
                    }
                }
                else if (mode != -1)
                {
                    // Grid movement matches the sell grid's up rule, bounded by itemCount instead
                    // of sellCount.
                    if (firstRow > 0 && cursor < 7)
                    {
                        firstRow--;
                    }
                    else
                    {
                        cursor -= 7;
                        if (cursor < 0) cursor += 7;
                    }
                }
                else
                {
                    // At the tab level up and down change tab, clamped to 0..2, and rebuild the
                    // list right away.
                    tab--;
                    if (tab < 0) tab = 0;
                    refreshItems();
                }
            }
            GameScreen.resetScroll();
        }
        // down
        else if (GameCanvas.consumeKey(32769))
        {
            if (!showConfirm && !showDetail)
            {
                if (showOptions)
                {
                    // Equipment options stop at 2 (compare). Others jump to 1 (discard), the last
                    // of their two entries.
                    if (BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 10] < 4)
                    {
                        optionIndex++;
                        if (optionIndex > 2) optionIndex = 2;
                    }
                    else
                    {
                        optionIndex = 1;
                    }
                }
                else if (mode != -1)
                {
                    // From the bottom row the view scrolls when entries remain and scrolls back
                    // when the new entry would lie past the list end; a short list leaves the view
                    // unchanged.
                    if (cursor >= 21)
                    {
                        if (cursor + 7 * firstRow < itemCount - 1)
                        {
                            firstRow++;
                        }
                        if (cursor + 7 * firstRow > itemCount - 1)
                        {
                            firstRow--;
                        }
                    }
                    else
                    {
                        cursor += 7;
                        if (cursor + 7 * firstRow > itemCount - 1)
                        {
                            cursor -= 7;
                        }
                    }
                }
                else
                {
                    // Moving to a later tab rebuilds the list for its filter.
                    tab++;
                    if (tab > 2)
                    {
                        tab = 2;
                    }
                    refreshItems();
                }
            }
            GameScreen.resetScroll();
        }
        // confirm
        else if (GameCanvas.consumeKey(16388))
        {
            // Checked from the innermost layer outward, so only the front-most open layer reacts
            // to confirm.
            if (showConfirm)
            {
                if (dialogChoice == 0)
                {
                    confirmed = true;
                }
                else if (dialogChoice == 1)
                {
                    dialogChoice = 0;
                    showConfirm = false;
                    showDetail = false;
                    optionIndex = 0;
                }
            }
            else if (showMessage)
            {
                showMessage = false;
            }
            else if (showDetail && itemCount > 0)
            {
                // Use sets confirmUse for paint to apply to viewedMember. Discard needs nothing
                // here because paint has already raised showConfirm, and compare simply closes.
                if (optionIndex == 0)
                {
                    confirmUse = true;
                }
                if (optionIndex == 2)
                {
                    showDetail = false;
                    optionIndex = 0;
                }
            }
            else if (showOptions && itemCount > 0)
            {
                // Opens the follow-up for the current optionIndex on the next paint.
                showDetail = true;
            }
            else if (mode == 0 || mode == 2)
            {
                // In mode 0 or 2 confirm opens the option box. A mode-1 grid ignores confirm.
                if (itemCount > 0)
                {
                    showOptions = true;
                }
            }
            else if (mode < 0)
            {
                // At the tab level confirm moves focus into the current tab's grid, but only when
                // it has items, so an empty tab stays unfocused.
                if (itemCount > 0)
                {
                    mode = tab;
                }
            }
        }
        // back
        else if (GameCanvas.consumeKey(16390))
        {
            // Back also closes the detail view and resets optionIndex, otherwise the next paint
            // with showDetail and optionIndex 1 would raise the dialog again.
            if (showConfirm)
            {
                dialogChoice = 0;
                showConfirm = false;
                showDetail = false;
                optionIndex = 0;
            }
            else if (showMessage)
            {
                showMessage = false;
            }
            else if (confirmUse)
            {
                confirmUse = false;
            }
            else if (showDetail)
            {
                showDetail = false;
                viewedIndex = 0;
            }
            else if (showOptions)
            {
                showOptions = false;
                optionIndex = 0;
            }
            else if (mode != -1)
            {
                // Leaving the grid resets cursor and scroll, so re-entering a tab starts at its
                // first row.
                mode = -1;
                cursor = 0;
                firstRow = 0;
            }
            else if (mode == -1)
            {
                // Leaving the screen resets tab and target member, and sets needsRefresh so the
                // next visit shows current counts.
                MenuScreen.setState(-1);
                needsRefresh = true;
                tab = 0;
                viewedIndex = 0;
                GameScreen.resetScroll();
            }
        }
    }

    /**
     * Reads a pointer press each frame from paint and applies the same layered rules as
     * handleKeys. A first tap on a target selects it and a second tap on the same target acts. The
     * right soft key mirrors the back key.
     */
    public void handleTouch(Graphics g)
    {
        // Nothing runs while the pointer is idle.
        if (!GameCanvas.pointerIdle)
        {
            g.setColor(16711680);
            // Same two-button rects and select-then-act rule as the sell dialog. Cancel here also
            // closes the detail view.
            if (showConfirm)
            {
                for (int j = 0; j < 2; j++)
                {
                    // Each button is two characters wide, placed from the label lengths so the
                    // pair sits centred.
                    setRect(rect, (GameCanvas.screenWidth - buttonLabels[j].length() * 2 * cjkCharWidth - padding * 4) / 2 + (buttonLabels[j].length() * cjkCharWidth + padding * 4) * j, (GameCanvas.screenHeight - fontHeight) / 2, (GameCanvas.screenWidth - buttonLabels[j].length() * 2 * cjkCharWidth - padding * 4) / 2 + (buttonLabels[j].length() * cjkCharWidth + padding * 4) * j + cjkCharWidth * 2, (GameCanvas.screenHeight - fontHeight) / 2 + fontHeight);
                    if (GameCanvas.pointerInArea(rect))
                    {
                        if (dialogChoice != j)
                        {
                            dialogChoice = j;
                        }
                        else if (j == 0)
                        {
                            confirmed = true;
                        }
                        else
                        {
                            dialogChoice = 0;
                            showConfirm = false;
                            showDetail = false;
                            optionIndex = 0;
                        }
                    }
                }
            }
            // While choosing a use target, tapping a member selects them, and tapping the selected
            // member again requests the use through confirmUse.
            if (showDetail && optionIndex == 0)
            {
                for (int member = 0; member < GameData.teamSizes[0]; member++)
                {
                    // Member rects sit in a strip right of gridPanelWidth, centred in the leftover
                    // width and stepped by a third of gridPanelHeight - padding*4. For example,
                    // 180 and padding 4 give a 54-pixel step.
                    setRect(rect, gridPanelWidth + (GameCanvas.screenWidth - gridPanelWidth - panelSizes[2]) / 2, (gridPanelHeight - padding * 4) / 3 * member + panelHeight + padding * 4, gridPanelWidth + (GameCanvas.screenWidth - gridPanelWidth - panelSizes[2]) / 2 + panelSizes[2], (gridPanelHeight - padding * 4) / 3 * member + panelHeight + padding * 5 + panelSizes[3] + attackHeight);
                    if (GameCanvas.pointerInArea(rect))
                    {
                        if (viewedIndex != member)
                        {
                            viewedIndex = member;
                        }
                        else
                        {
                            confirmUse = true;
                        }
                    }
                }
            }
            else if (showOptions)
            {
                int optionX;
                int optionY;
                // Option rects are stacked buttonHeight apart below the cursor's cell: entry l
                // starts 20*l pixels below the first with the default height.
                if (mode == 0)
                {
                    if (BalanceTables.recordData[slotItems[cursor + firstRow * 7] * 14 + 10] < 4)
                    {
                        for (int l = 0; l < 3; l++)
                        {
                            // Tapping a different option highlights it. Tapping the highlighted
                            // one opens its follow-up through showDetail.
                            setRect(rect, optionX = padding * (3 + cursor % 7) + slotSizes[2] * (cursor % 7) + slotSizes[2] / 2, optionY = padding * (6 + cursor / 7 * 2) + panelHeight + attackHeight * 2 + slotSizes[3] * (cursor / 7) + slotSizes[3] / 2 + buttonHeight * l, optionX + buttonWidth, optionY + buttonHeight);
                            if (GameCanvas.pointerInArea(rect))
                            {
                                if (optionIndex != l)
                                {
                                    optionIndex = l;
                                }
                                else
                                {
                                    showDetail = true;
                                }
                            }
                        }
                    }
                    else
                    {
                        for (int m = 0; m < 2; m++)
                        {
                            setRect(rect, optionX = padding * (3 + cursor % 7) + slotSizes[2] * (cursor % 7) + slotSizes[2] / 2, optionY = padding * (6 + cursor / 7 * 2) + panelHeight + attackHeight * 2 + slotSizes[3] * (cursor / 7) + slotSizes[3] / 2 + buttonHeight * m, optionX + buttonWidth, optionY + buttonHeight);
                            if (GameCanvas.pointerInArea(rect))
                            {
                                if (optionIndex != m)
                                {
                                    optionIndex = m;
                                }
                                else
                                {
                                    showDetail = true;
                                }
                            }
                        }
                    }
                }
                // The mode-2 tab always has two touchable options, matching the two-entry box
                // paint draws.
                if (mode == 2)
                {
                    for (int n = 0; n < 2; n++)
                    {
                        setRect(rect, optionX = padding * (3 + cursor % 7) + slotSizes[2] * (cursor % 7) + slotSizes[2] / 2, optionY = padding * (6 + cursor / 7 * 2) + panelHeight + attackHeight * 2 + slotSizes[3] * (cursor / 7) + slotSizes[3] / 2 + buttonHeight * n, optionX + buttonWidth, optionY + buttonHeight);
                        if (GameCanvas.pointerInArea(rect))
                        {
                            if (optionIndex != n)
                            {
                                optionIndex = n;
                            }
                            else
                            {
                                showDetail = true;
                            }
                        }
                    }
                }
            }
            else if (mode >= 0)
            {
                // With the grid focused, a tap on a different filled cell moves the cursor and a
                // second tap opens the option box in mode 0 or 2.
                for (int k = 0; k <= 27; k++)
                {
                    if (slotItems[k + firstRow * 7] > 0)
                    {
                        int slotX;
                        int slotY;
                        // Cell rects here use padding*(3 + column) and two paddings between rows,
                        // computed apart from paint's drawing formula.
                        setRect(rect, slotX = padding * (3 + k % 7) + slotSizes[2] * (k % 7), slotY = padding * (6 + k / 7 * 2) + panelHeight + attackHeight * 2 + slotSizes[3] * (k / 7), slotX + slotSizes[2], slotY + slotSizes[3]);
                        if (GameCanvas.pointerInArea(rect))
                        {
                            if (cursor != k)
                            {
                                cursor = k;
                            }
                            else
                            {
                                if ((mode == 0 || mode == 2) && itemCount > 0)
                                {
                                    showOptions = true;
                                }
                            }
                        }
                    }
                }
                // A tap on the scroll bar may replace firstRow, capped at rowCount - 4 like the
                // drawn bar.
                firstRow = getTouchedIndex(gridPanelWidth - padding * 4, padding * 4 + panelHeight + attackHeight * 2, gridPanelHeight - padding * 4 - attackHeight * 2, firstRow, rowCount - 4);
            }
            else
            {
                // Tab headers
                for (int tabIndex = 0; tabIndex < 3; tabIndex++)
                {
                    // Each tab header rect is tabWidth wide, offset by one padding per tab index.
                    // Switching tab rebuilds the list at once.
                    setRect(rect, padding * (4 + tabIndex) + tabIndex * tabWidth + 1, padding * 3 + panelHeight, padding * (4 + tabIndex) + tabIndex * tabWidth + 1 + tabWidth, padding * 3 + panelHeight + attackHeight * 2);
                    if (GameCanvas.pointerInArea(rect))
                    {
                        if (tabIndex != tab)
                        {
                            tab = tabIndex;
                            refreshItems();
                        }
                    }
                }
                // At the tab level a tap on a filled cell focuses that tab's grid directly and
                // puts the cursor on the tapped cell.
                for (int slot = 0; slot <= 27; slot++)
                {
                    if (slotItems[slot + firstRow * 7] > 0)
                    {
                        int slotX;
                        int slotY;
                        setRect(rect, slotX = padding * (3 + slot % 7) + slotSizes[2] * (slot % 7), slotY = padding * (6 + slot / 7 * 2) + panelHeight + attackHeight * 2 + slotSizes[3] * (slot / 7), slotX + slotSizes[2], slotY + slotSizes[3]);
                        if (GameCanvas.pointerInArea(rect))
                        {
                            mode = tab;
                            cursor = slot;
                        }
                    }
                }
            }
            // Right soft key acts as back
            setRect(rect, GameCanvas.screenWidth - cjkCharWidth * 2 - cjkCharWidth / 2, GameCanvas.screenHeight - fontHeight, GameCanvas.screenWidth - cjkCharWidth * 2 - cjkCharWidth / 2 + cjkCharWidth * 2, GameCanvas.screenHeight);
            // Right soft key unwinds the same layers in the same order as the back key, including
            // leaving the screen from the tab level.
            if (GameCanvas.pointerInArea(rect))
            {
                if (showConfirm)
                {
                    dialogChoice = 0;
                    showConfirm = false;
                    showDetail = false;
                    optionIndex = 0;
                }
                else
                {
                    if (showMessage)
                    {
                        showMessage = false;
                    }
                    else
                    {
                        if (confirmUse)
                        {
                            confirmUse = false;
                        }
                        else
                        {
                            if (showDetail)
                            {
                                showDetail = false;
                                viewedIndex = 0;
                            }
                            else
                            {
                                if (showOptions)
                                {
                                    showOptions = false;
                                    optionIndex = 0;
                                }
                                else
                                {
                                    if (mode != -1)
                                    {
                                        mode = -1;
                                        cursor = 0;
                                        firstRow = 0;
                                    }
                                    else
                                    {
                                        if (mode == -1)
                                        {
                                            MenuScreen.setState(-1);
                                            needsRefresh = true;
                                            tab = 0;
                                            viewedIndex = 0;
                                            GameScreen.resetScroll();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
