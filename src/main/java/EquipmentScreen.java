/*
 * Shows one team member's four equipment slots next to the bag items that fit the selected slot,
 * and lets the player equip, unequip or discard items. paint draws the screen and also carries out
 * the actions that handleInput and handleTouch ask for. Those two handlers never change item
 * counts or stats. They set shared flags such as unequipRequested, equipRequested and
 * confirmAccepted, and paint acts on them during its next call, then rebuilds the bag lists. Item
 * data comes from BalanceTables.recordData in records of 14 ints, so field f of item id is at
 * id*14+f. One instance is kept, handed out by getInstance.
 */
import javax.microedition.lcdui.Graphics;

public class EquipmentScreen extends Display2 {

	/**
	 * The single screen object, created on the first getInstance call and kept afterwards, so
	 * selection state survives between visits unless reset on exit.
	 */
	private static EquipmentScreen instance = null;

	/**
	 * Private, so getInstance is the way to obtain the screen. Field initializers run before this
	 * body, so contentWidth, headerHeight and the size arrays already exist when the layout below
	 * reads them.
	 */
	private EquipmentScreen() {
		// The arrows are created only when not already set.
		if (leftArrow == null) {
			leftArrow = Cursor.create(113, 55, 0, 0);
		}
		if (rightArrow == null) {
			rightArrow = Cursor.create(113, 56, 0, 0);
		}
		leftArrow.play(39, 15);
		rightArrow.play(38, 15);

		// computeBounds fills a six-entry array for one sprite frame; throughout this class entry
		// [2] serves as the width and entry [3] as the height.
		GameScreen.uiSprites.computeBounds(buttonSizes, 39);
		GameScreen.iconSprites.computeBounds(cellSize, 18);
		GameScreen.uiSprites.computeBounds(frameSizes, 13);
		// The stat bars get the content width left after eight paddings and the slot column, which
		// is three cells wide plus seven paddings.
		barWidth = contentWidth - padding * 4 * 2 - (cellSize[2] * 3 + padding * (3 + 4));
		listHeight = cellSize[3] * itemsPerPage + padding * 8;
		lineSpacing = (fontHeight + padding) * 6 + padding * (5 + 1);
		GameScreen.uiSprites.computeBounds(iconSizes, 17);
		// Four (x, y) pairs, one per slot in the order weapon, hat, clothes, shoes. All share x =
		// padding*7 and stack downward one cell height apart plus one extra padding each. With
		// padding 2, iconSizes[3] 10, headerHeight 40 and cell height 20, the y values are 60, 82,
		// 104 and 126.
		slotPositions[0] = padding * (4 + 3);
		slotPositions[1] = padding * (4 + 1) + iconSizes[3] + headerHeight;
		slotPositions[2] = padding * (4 + 3);
		slotPositions[3] = padding * (4 + 2) + iconSizes[3] + headerHeight + cellSize[3];
		slotPositions[4] = padding * (4 + 3);
		slotPositions[5] = padding * (4 + 3) + iconSizes[3] + headerHeight + cellSize[3] * 2;
		slotPositions[6] = padding * (4 + 3);
		slotPositions[7] = padding * (4 + 4) + iconSizes[3] + headerHeight + cellSize[3] * 3;
	}
	// __ 字段定义

	int[] arrowSizes = new int[6];

	int[] buttonSizes = new int[6];

	int[] cellSize = new int[6];

	int[] frameSizes = new int[6];

	int[] iconSizes = new int[6];

	/**
	 * Filled by the constructor; entry k*2 is the x and k*2+1 the y of slot k.
	 */
	int[] slotPositions = new int[8];

	/**
	 * Screen width less one padding on each side; frames and the bag grid are laid out inside it.
	 */
	int contentWidth = GameCanvas.screenWidth - padding * 2;

	int headerHeight = 40;

	int statsPanelHeight = 130;

	int bottomPanelHeight = 90;

	int menuWidth = 50;

	int menuItemHeight = 20;

	int lineHeight = 15;

	int lineSpacing;

	int listHeight;

	int barWidth = 0;

	/**
	 * 状态键数组：
	 * <br>[0]体力, [1]真气, [2]攻击, [3]防御, [4]暴击, [5]攻速
	 */
	int[] statIndexes = { 0, 1, 2, 3, 4, 5 };

	/**
	 * 状态键对应记录：
	 * <br>[0]体力, [1]真气, [2]攻击, [3]防御, [4]暴击, [5]攻速
	 */
	int[] statRowOffsets = { 9, 13, 17, 21, 25, 29 };

	/**
	 * 状态键对应装备序号：
	 * <br>[0]武器, [1]帽子, [2]衣服, [3]鞋子
	 */
	int[] slotTypeIndexes = { 2, 4, 3, 5 };

	/**
	 * 装备序号：
	 * <br>[0]武器, [1]帽子, [2]衣服, [3]鞋子
	 */
	int[][] bagIds = new int[4][50];

	/**
	 * Indexed by viewedMember.slotIndex in the header.
	 */
	static final String[] slotCodes = { "H", "L", "T", "X" };

	static final String[] slotNames = { "武器", "帽子", "衣服", "鞋子" };

	String[] statLabels = { "体力:", "真气:", "攻击:", "防御:", "暴击:", "攻速:", "等级：", "当前已装备属性", "对比装备属性差值" };

	String[] bagMenuItems = { "装备", "丢弃" };

	String[] confirmOptions = { "确定", "取消" };

	String[] warnings = { "不能使用该物品", "等级不足", "性别不符" };
	String warningMessage = warnings[0];

	String emptySlotMessage = "没有装备可以卸下";

	/**
	 * Sized to fit emptySlotMessage, which is 8 CJK characters: with cjkCharWidth 12 and padding 2
	 * that is 96 + 12 = 108.
	 */
	int dialogWidth = cjkCharWidth * emptySlotMessage.length() + padding * 6;

	int dialogHeight = GameCanvas.screenHeight / 6;

	String[] equipMenuItems = { "装备", "卸下" };

	/**
	 * selectedSlot is both the bagIds category and the index into slotTypeIndexes. selectedItem is
	 * a cell 0 to 13 on the visible page, not an index into the whole list.
	 */
	int selectedSlot = 0;
	int selectedItem = 0;

	int confirmIndex = 0;

	/**
	 * needsRebuild makes the next paint rebuild the lists. The other flags mark which layer is
	 * open; paint, handleInput and handleTouch each test them in a fixed order, so the innermost
	 * open layer takes the input.
	 */
	boolean needsRebuild = true;
	boolean slotFocus = true;
	boolean inItemList = false;
	boolean confirmOpen = false;
	boolean confirmAccepted = false;
	boolean actionMenuOpen = false;
	boolean itemActionOpen = false;
	boolean unequipRequested = false;
	boolean showingItemInfo = false;
	boolean equipRequested = false;
	boolean warningOpen = false;

	boolean dialogOpen = false;
	int actionMenuCursor = 0;

	int itemActionCursor = 0;
	int pendingIndex = 0;

	/**
	 * paint and handleTouch write the column count as the literal 7 rather than columns, so the
	 * two must change together.
	 */
	final int slotCount = 4;
	final int columns = 7;

	final int itemsPerPage = 14;

	/**
	 * Top visible bag row; the whole-list index of a cell is cell + firstRow*7. The scroll range
	 * is ceilDiv(count, 7) - 2 rows, so 16 items give 3 rows and one step of scroll.
	 */
	int firstRow = 0;

	/**
	 * The number of stocked ids per category. Only bagIds[type][0] up to count-1 are valid; the
	 * rest hold 0.
	 */
	int[] bagCounts = { 0, 0, 0, 0 };
	// __ 公共方法

	public static EquipmentScreen getInstance() {
		// Lazily creates the screen on first use; later calls return the same object.
		if (instance == null) {
			instance = new EquipmentScreen();
		}
		return instance;
	}

	/**
	 * Draws the screen and then carries out pending unequip, equip and discard requests, then
	 * handles touch for this frame.
	 */
	public void paint(Graphics g) {
		GameScreen.drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 25, 0x96743B, 2);
		// The character is re-read every frame, so a change of viewedIndex shows on the next paint.
		viewedMember = GameData.teams[0][viewedIndex];

		// The lists must exist before any drawing below indexes bagIds.
		if (needsRebuild) {
			// Cleared right after so the scan over all item ids does not repeat every frame.
			rebuildItemLists();
			needsRebuild = false;
		}

		GameScreen.uiSprites.computeBounds(iconSizes, 8);
		GameScreen.uiSprites.drawAnim(g, 8, (GameCanvas.screenWidth - iconSizes[2]) / 2, padding * (3 + 0), false);

		// From here on iconSizes holds frame 17's bounds, and the rest of paint and handleTouch
		// use its height for vertical offsets, so this must stay the last computeBounds call on
		// iconSizes.
		GameScreen.uiSprites.computeBounds(iconSizes, 17);
		GameScreen.uiSprites.drawAnim(g, 17, (GameCanvas.screenWidth - panelWidth) / 2 - iconSizes[2] + padding * (3 + 0), 8, false);

		GameScreen.uiSprites.drawAnim(g, 17 + 1, (GameCanvas.screenWidth - panelWidth) / 2 + panelWidth - padding * (3 + 0), 8, false);

		GameScreen.fonts[3].drawText("装备", g, (GameCanvas.screenWidth - attrWidth * 2) / 2, padding * 2, 20);

		GameScreen.drawFrame(g, padding, padding + iconSizes[3], contentWidth, headerHeight, 0x6F5427, 6);
		// The animation number is taken from the member's stats[8].
		GameScreen.uiSprites.drawAnim(g, viewedMember.stats[8], GameCanvas.centerX - 18, panelHeight + padding + 2, false);

		// slotIndex must be 0 to 3 to index slotCodes.
		GameScreen.fonts[3].drawText("" + slotCodes[viewedMember.slotIndex], g, GameCanvas.screenWidth / 4, padding + iconSizes[3] + (headerHeight - attackHeight) / 2, 17);

		// 等级
		GameScreen.fonts[3].drawText("" + statLabels[6], g, GameCanvas.screenWidth * 4 / 5 - 30, padding + iconSizes[3] + (headerHeight - attackHeight) / 2, 0);

		// stats[0] is the level, the same value the equip check compares against record field 13.
		GameScreen.fonts[3].drawText(viewedMember.stats[0] + "", g, GameCanvas.screenWidth * 4 / 5, padding + iconSizes[3] + (headerHeight - attackHeight) / 2 + 2, 0);

		GameScreen.drawFrame(g, padding, padding + iconSizes[3] + headerHeight, contentWidth, statsPanelHeight, 0xCBBF75, 6);
		// 武器、防具等装备绘制
		// 装备框
		g.setColor(0x6F5427);
		// Background of the slot column, three cells wide and four cells tall plus paddings.
		g.fillRect(padding * (4 + 2), padding * (4 + 0) + iconSizes[3] + headerHeight, cellSize[2] * 3 + padding * (3 + 1), cellSize[3] * (3 + 1) + padding * (2 + 2));
		// 绘制装备栏显示栏
		g.setColor(0x322106);
		// A 50-pixel strip to the right of each slot cell, behind the item or slot name.
		for (int k = 0; k < slotCount; k++) {
			// 绘制背景
			g.fillRect(slotPositions[k * 2] + cellSize[2] + 3, slotPositions[k * 2 + 1], 50, cellSize[3]);
		}

		g.setColor(0xF2EEA5);

		// 绘制武器图标
		if (viewedMember.stats[2] <= 0) {
			// An id of 0 or less means the slot is empty, so a placeholder animation and the slot
			// name are drawn. Otherwise record field 11 gives the icon frame and field 6 the index
			// into GameScreen.names. The other three slots repeat this with stats[4], stats[3] and
			// stats[5].
			GameScreen.uiSprites.drawAnim(g, 11, slotPositions[0], slotPositions[1], false);
			g.drawString(slotNames[0], slotPositions[0] + 25, slotPositions[1], 0);
		} else {
			GameScreen.iconSprites.drawAnim(g, BalanceTables.recordData[viewedMember.stats[2] * 14 + 11], slotPositions[0], slotPositions[1], false);
			g.drawString("" + GameScreen.names[BalanceTables.recordData[viewedMember.stats[2] * 14 + 6]], slotPositions[0] + 25, slotPositions[1], 0);

		}
		// 绘制头盔图标
		if (viewedMember.stats[4] <= 0) {
			// Hat slot, read from stats[4], matching slotTypeIndexes[1].
			GameScreen.uiSprites.drawAnim(g, 10, slotPositions[2], slotPositions[3], false);
			g.drawString(slotNames[1], slotPositions[2] + 25, slotPositions[3], 0);
		} else {
			GameScreen.iconSprites.drawAnim(g, BalanceTables.recordData[viewedMember.stats[4] * 14 + 11], slotPositions[2], slotPositions[3], false);
			g.drawString("" + GameScreen.names[BalanceTables.recordData[viewedMember.stats[4] * 14 + 6]], slotPositions[2] + 25, slotPositions[3], 0);
		}
		// 绘制衣服图标
		if (viewedMember.stats[3] <= 0) {
			// Clothes slot, read from stats[3], matching slotTypeIndexes[2].
			GameScreen.uiSprites.drawAnim(g, 9, slotPositions[4], slotPositions[5], false);
			g.drawString(slotNames[2], slotPositions[4] + 25, slotPositions[5], 0);
		} else {
			GameScreen.iconSprites.drawAnim(g, BalanceTables.recordData[viewedMember.stats[3] * 14 + 11], slotPositions[4], slotPositions[5], false);
			g.drawString("" + GameScreen.names[BalanceTables.recordData[viewedMember.stats[3] * 14 + 6]], slotPositions[4] + 25, slotPositions[5], 0);
		}
		// 绘制鞋子图标
		if (viewedMember.stats[5] <= 0) {
			// Shoes slot, read from stats[5], matching slotTypeIndexes[3].
			GameScreen.uiSprites.drawAnim(g, 12, slotPositions[6], slotPositions[7], false);
			g.drawString(slotNames[3], slotPositions[6] + 25, slotPositions[7], 0);
		} else {
			GameScreen.iconSprites.drawAnim(g, BalanceTables.recordData[viewedMember.stats[5] * 14 + 11], slotPositions[6], slotPositions[7], false);
			g.drawString("" + GameScreen.names[BalanceTables.recordData[viewedMember.stats[5] * 14 + 6]], slotPositions[6] + 25, slotPositions[7], 0);
		}

		g.setColor(0xCBBF75);
		// 绘制装备边框
		for (int k = 0; k < slotCount; k++) {

			g.drawRect(slotPositions[k * 2], slotPositions[k * 2 + 1], cellSize[2], cellSize[3]);

		}
		// 装备栏选中绿色边框
		if (slotFocus) {
			// The green frame marks selectedSlot only while the slots have focus.
			g.setColor(0x00FF00);
			g.drawRect(slotPositions[selectedSlot * 2], slotPositions[selectedSlot * 2 + 1], cellSize[2], cellSize[3]);
		}
		// 状态栏
		int valueY = 0;
		// valueX is assigned only in rows 0 and 1; rows 2 to 5 reuse the value left by row 1, so
		// the rows must be drawn starting from 0.
		int valueX = 0;
		int oldValue = 0, newValue = 0;
		// 状态条背景
		g.setColor(0x6F5427);
		// Each row is padding/2 + lineHeight below the one before; with padding 4 and lineHeight
		// 15 the rows step by 17 pixels.
		for (int row = 0; row < statRowOffsets.length; row++) {
			g.fillRect(padding * (3 + 4) + cellSize[2] * 3 + padding * (3 + 1), padding * 4 + iconSizes[3] + headerHeight + (padding / 2 + lineHeight) * row, barWidth, lineHeight);
			GameScreen.fonts[3].drawText("" + statLabels[row], g, padding * (3 + 5) + cellSize[2] * 3 + padding * (3 + 1),
					padding * 4 + iconSizes[3] + headerHeight + (padding / 2 + lineHeight) * row + (lineHeight - attackHeight) / 2, 0);
			// 特殊处理
			if (row < 2) {
				// The first two rows read the entry after their offset, so 体力 at 9 reads
				// stats[10] and 真气 at 13 reads stats[14]. Rows 2 to 5 read the offset
				// itself.
				oldValue = viewedMember.stats[statRowOffsets[row] + 1];
				valueX = padding * (3 + 6) + cellSize[2] * 3 + padding * (3 + 1) + attackWidth * 3;
				valueY = padding * 4 + iconSizes[3] + headerHeight + (padding / 2 + lineHeight) * row + (lineHeight - attackHeight) / 2 + 2;
				// -- 绘制属性值
				GameScreen.fonts[3].drawText(oldValue + "", g, valueX, valueY, 17);

			} else {
				oldValue = viewedMember.stats[statRowOffsets[row]];
				valueY = padding * 4 + iconSizes[3] + headerHeight + (padding / 2 + lineHeight) * row + (lineHeight - attackHeight) / 2 + 2;
				// -- 绘制属性值
				GameScreen.fonts[3].drawText(oldValue + "", g, valueX, valueY, 17);
			}

			// -- 绘制换上所选装备后的属性值
			if (showingItemInfo) {
				if (row < 2) {
					// The preview takes the current value, subtracts the equipped item's bonus and
					// adds the candidate's, both from record field statIndexes[row]. With attack
					// 50, an equipped bonus of 10 and a candidate bonus of 15, the preview shows
					// 55.
					newValue = viewedMember.stats[statRowOffsets[row] + 1] - BalanceTables.recordData[viewedMember.stats[slotTypeIndexes[selectedSlot]] * 14 + statIndexes[row]]
							+ BalanceTables.recordData[bagIds[selectedSlot][selectedItem + firstRow * 7] * 14 + statIndexes[row]];
					GameScreen.fonts[3].drawText(newValue + "", g, valueX + 40, valueY, 17);

				} else {

					newValue = viewedMember.stats[statRowOffsets[row]] - BalanceTables.recordData[viewedMember.stats[slotTypeIndexes[selectedSlot]] * 14 + statIndexes[row]]
							+ BalanceTables.recordData[bagIds[selectedSlot][selectedItem + firstRow * 7] * 14 + statIndexes[row]];
					GameScreen.fonts[3].drawText(newValue + "", g, valueX + 40, valueY, 17);

				}

				// Animation 60 marks a rise and 61 a fall; equal values get no marker.
				if (oldValue < newValue) {
					GameScreen.uiSprites.drawAnim(g, 60, valueX + 15, valueY, false);
				} else if (oldValue > newValue) {
					GameScreen.uiSprites.drawAnim(g, 61, valueX + 15, valueY, false);
				}
			}

		}

		// 背包绘制
		GameScreen.drawFrame(g, padding, padding + iconSizes[3] + headerHeight + statsPanelHeight, contentWidth, bottomPanelHeight, 0x6F5427, 6);

		g.setColor(0);
		g.drawLine(padding * (3 + 1), iconSizes[3] * 3 + headerHeight + statsPanelHeight + 3, contentWidth - padding * 2 - 1, iconSizes[3] * 3 + headerHeight + statsPanelHeight + 3);
		// Dark strip for the scrolling description line under the bag frame's top edge.
		g.fillRect(padding * (4 + 0), padding + iconSizes[3] * 3 + headerHeight + statsPanelHeight, contentWidth - padding * 3 * 2, padding * 4);
		// The line shows record field 7 of the highlighted bag item while browsing, else that
		// field of the equipped item, else a "no equipment" message with the slot name.
		if (showingItemInfo) {
			GameScreen.drawScrollText(g, "" + GameScreen.names[BalanceTables.recordData[bagIds[selectedSlot][selectedItem + firstRow * 7] * 14 + 7]], padding * (3 + 2), padding + iconSizes[3] * 3 + headerHeight + statsPanelHeight, contentWidth - padding * 3 * 2, padding * 4, 0x00FFFFFF, true);
		} else if (viewedMember.stats[slotTypeIndexes[selectedSlot]] > 0) {
			GameScreen.drawScrollText(g, "" + GameScreen.names[BalanceTables.recordData[viewedMember.stats[slotTypeIndexes[selectedSlot]] * 14 + 7]], padding * (3 + 2), padding + iconSizes[3] * 3 + headerHeight + statsPanelHeight, contentWidth - padding * 3 * 2, padding * 4, 0x00FFFFFF, true);
		} else {
			GameScreen.drawScrollText(g, "没有装备" + slotNames[selectedSlot], padding * (3 + 2), padding + iconSizes[3] * 3 + headerHeight + statsPanelHeight, contentWidth - padding * 3 * 2, padding * 4, 0x00FFFFFF, true);
		}

		// Unequipping runs here, after viewedMember has been re-read for this frame. An empty slot
		// opens the message dialog; otherwise the item goes back to the bag count and the slot is
		// set to 0.
		if (unequipRequested) {
			if (viewedMember.stats[slotTypeIndexes[selectedSlot]] <= 0) {
				dialogOpen = true;
			} else {
				GameData.itemCounts[viewedMember.stats[slotTypeIndexes[selectedSlot]]]++;
				viewedMember.stats[slotTypeIndexes[selectedSlot]] = 0;
				rebuildItemLists();
			}
			// Runs whether or not anything was removed.
			viewedMember.recalculate(false, true);
			unequipRequested = false;
		}

		if (dialogOpen) {
			GameScreen.drawFrame(g, (GameCanvas.screenWidth - dialogWidth) / 2, (GameCanvas.screenHeight - dialogHeight) / 2, dialogWidth, dialogHeight, 0xF2EEA5, 3);

			g.setColor(0x322106);
			g.drawString("" + emptySlotMessage, (GameCanvas.screenWidth - emptySlotMessage.length() * cjkCharWidth) / 2, (GameCanvas.screenHeight - fontHeight) / 2, 0);

		}
		// 自己包
		for (int slot = 0; slot < itemsPerPage; slot++) {
			g.setColor(0x322106);
			g.fillRect(padding * (4 + 1) + (cellSize[2] + padding) * (slot % 7), padding * (2 + 1) + iconSizes[3] + headerHeight + statsPanelHeight
					+ (slot / 7) * (cellSize[3] + padding), cellSize[2], cellSize[3]);
			// A cell gets an icon only when its index is inside bagCounts and the item's count is
			// above 0.
			if (GameData.itemCounts[bagIds[selectedSlot][slot + firstRow * 7]] > 0 && slot + firstRow * 7 < bagCounts[selectedSlot]) {
				GameScreen.iconSprites.drawAnim(g, BalanceTables.recordData[bagIds[selectedSlot][slot + firstRow * 7] * 14 + 11], padding * (4 + 1) + (cellSize[2] + padding) * (slot % 7),
						padding * (2 + 1) + iconSizes[3] + headerHeight + statsPanelHeight + (slot / 7) * (cellSize[3] + padding), false);
			}

			// selectedItem is compared with the page cell, so the highlight stays on the same
			// screen position while firstRow scrolls.
			if (inItemList && selectedItem == slot) {
				g.setColor(0x00FF00);
				// 选中项参照于包裹页
				g.drawRect(padding * (4 + 1) + (cellSize[2] + padding) * (slot % 7), padding * (2 + 1) + iconSizes[3] + headerHeight + statsPanelHeight + (slot / 7) * (cellSize[3] + padding), cellSize[2], cellSize[3]);
			}

		}

		// 绘制背包条
		drawScrollBar(g, 0x322106, 0xCBBF75, contentWidth - padding * (3 + 1), padding * 3 + iconSizes[3] + headerHeight + statsPanelHeight, cellSize[3] * 2 + padding, firstRow, ceilDiv(bagCounts[selectedSlot], 7) - 2);

		if (actionMenuOpen) {
			// The slot menu opens at the centre of the selected slot cell.
			drawListBox(g, equipMenuItems, slotPositions[selectedSlot * 2] + cellSize[2] / 2, slotPositions[selectedSlot * 2 + 1] + cellSize[3] / 2, menuWidth, menuItemHeight, 2, actionMenuCursor);
		}

		if (itemActionOpen) {
			// The item menu opens at the centre of the selected bag cell, using the same grid
			// maths as the cells.
			drawListBox(g, bagMenuItems, padding * (4 + 1) + (cellSize[2] + padding) * (selectedItem % 7) + (cellSize[2] >> 1), padding * (2 + 1) + iconSizes[3] + headerHeight + statsPanelHeight + (selectedItem / 7) * (cellSize[3] + padding) + (cellSize[3] >> 1), menuWidth, menuItemHeight, 2, itemActionCursor);
		}

		if (equipRequested) {
			// Equipping needs the required level in record field 13 to be no higher than the level
			// in stats[0]. It also needs record field 12 to equal viewedMember.classId or be 3, which
			// matches any type.
			if (!(BalanceTables.recordData[bagIds[selectedSlot][selectedItem + firstRow * 7] * 14 + 13] <= viewedMember.stats[0]) || !(BalanceTables.recordData[bagIds[selectedSlot][selectedItem + firstRow * 7] * 14 + 12] == viewedMember.classId
					|| BalanceTables.recordData[bagIds[selectedSlot][selectedItem + firstRow * 7] * 14 + 12] == 3)) {
				// Picks the warning text: level too low with a matching type gives warnings[1], a
				// type mismatch at a high enough level gives warnings[2], and both failures give
				// the two joined.
				if (BalanceTables.recordData[bagIds[selectedSlot][selectedItem + firstRow * 7] * 14 + 12] == viewedMember.classId || BalanceTables.recordData[bagIds[selectedSlot][selectedItem + firstRow * 7] * 14 + 12] == 3) {
					if (BalanceTables.recordData[bagIds[selectedSlot][selectedItem + firstRow * 7] * 14 + 13] > viewedMember.stats[0]) {
						warningMessage = warnings[1];
					}

				}

				if (BalanceTables.recordData[bagIds[selectedSlot][selectedItem + firstRow * 7] * 14 + 13] <= viewedMember.stats[0]) {
					if (!(BalanceTables.recordData[bagIds[selectedSlot][selectedItem + firstRow * 7] * 14 + 12] == viewedMember.classId || BalanceTables.recordData[bagIds[selectedSlot][selectedItem + firstRow * 7] * 14 + 12] == 3)) {
						warningMessage = warnings[2];
					}
				}

				if (!(BalanceTables.recordData[bagIds[selectedSlot][selectedItem + firstRow * 7] * 14 + 12] == viewedMember.classId || BalanceTables.recordData[bagIds[selectedSlot][selectedItem + firstRow * 7] * 14 + 12] == 3)
						&&(BalanceTables.recordData[bagIds[selectedSlot][selectedItem+firstRow*7]*14+13]>viewedMember.stats[0])) {
					warningMessage = warnings[1] + "，" + warnings[2];
				}
				// Every failing case sets a message above before the warning is shown.
				warningOpen = true;

			} else {

				// An empty slot just takes the item. Otherwise the equipped item is first returned
				// to the bag count, then replaced. The new item's count drops by 1 either way.
				if (viewedMember.stats[slotTypeIndexes[selectedSlot]] <= 0) {
					viewedMember.stats[slotTypeIndexes[selectedSlot]] = (short) bagIds[selectedSlot][selectedItem + firstRow * 7];
					GameData.itemCounts[bagIds[selectedSlot][selectedItem + firstRow * 7]]--;
				} else {
					GameData.itemCounts[viewedMember.stats[slotTypeIndexes[selectedSlot]]]++;
					viewedMember.stats[slotTypeIndexes[selectedSlot]] = (short) bagIds[selectedSlot][selectedItem + firstRow * 7];
					GameData.itemCounts[bagIds[selectedSlot][selectedItem + firstRow * 7]]--;
				}

				// After the last of a stack is equipped the list shrinks, so the page steps back
				// one row before the rebuild below.
				if (firstRow > 0 && GameData.itemCounts[bagIds[selectedSlot][selectedItem + firstRow * 7]] == 0) {
					firstRow--;
				}
				viewedMember.recalculate(true, true);
			}

			// Runs after both success and warning, so one request is handled once and the menus
			// close.
			equipRequested = false;
			actionMenuOpen = false;
			itemActionOpen = false;
			itemActionCursor = 0;
			rebuildItemLists();

		}

		if (warningOpen) {
			// The warning box is twice as wide as warnings[0] and a fifth of the screen tall, with
			// warnings[0] and warningMessage on two centred lines.
			GameScreen.drawFrame(g, (GameCanvas.screenWidth - warnings[0].length() * 2 * cjkCharWidth) / 2, (GameCanvas.screenHeight - GameCanvas.screenHeight / 5) / 2, warnings[0].length() * 2 * cjkCharWidth, GameCanvas.screenHeight / 5, 0xF2EEA5, 1);

			g.setColor(0x322106);
			g.drawString(warnings[0], (GameCanvas.screenWidth - warnings[0].length() * cjkCharWidth) / 2, (GameCanvas.screenHeight - fontHeight * 2) / 2, 0);
			g.drawString(warningMessage, (GameCanvas.screenWidth - warningMessage.length() * cjkCharWidth) / 2, (GameCanvas.screenHeight - fontHeight * 2) / 2 + fontHeight, 0);
		}

		if (confirmOpen) {
			drawDialogButtons(g, confirmIndex);
			// Discarding sets the count to 0, so the whole stack goes, not one unit.
			if (confirmAccepted) {
				if (bagCounts[selectedSlot] > 0) {
					GameData.itemCounts[bagIds[selectedSlot][selectedItem + firstRow * 7]] = 0;
				}

				// Steps back one row whenever the page is scrolled, whether or not the discard
				// emptied the last row.
				if (firstRow > 0) {
					firstRow--;
				}

				rebuildItemLists();
				confirmIndex = 0;
				confirmOpen = false;
				confirmAccepted = false;
				itemActionOpen = false;
				itemActionCursor = 0;

			}

		}
		drawBottomLabels(g, 1);
		// Touch is handled once per paint, after drawing.
		handleTouch(g);

	}

	/**
	 * Rebuilds the per-category bag lists from GameData.itemCounts. Counts and ids are cleared
	 * first so ids of items no longer held do not linger. Id 0 is skipped, since 0 in an equipped
	 * slot means empty. Record field 10 picks category 0 to 3, and any other value is left out.
	 * Each category holds at most 50 ids; a 51st would throw ArrayIndexOutOfBoundsException.
	 */
	void rebuildItemLists() {
		for (int type = 0; type < slotCount; type++) {
			bagCounts[type] = 0;
		}

		for (int type = 0; type < bagIds.length; type++) {
			for (int slot = 0; slot < bagIds[type].length; slot++) {
				bagIds[type][slot] = 0;
			}
		}

		for (int id = 1; id < GameData.itemCounts.length; id++) {
			if (GameData.itemCounts[id] > 0) {
				switch (BalanceTables.recordData[id * 14 + 10]) {
					case 0 :
						log("武器=" + id);
						// The post-increment stores the id at the current count and then grows it,
						// so ids stay packed from index 0 in ascending id order.
						bagIds[0][bagCounts[0]++] = id;
						break;
					case 1 :
						log("头盔=" + id);
						bagIds[1][bagCounts[1]++] = id;
						break;
					case 2 :
						log("衣服=" + id);
						bagIds[2][bagCounts[2]++] = id;
						break;
					case 3 :
						log("鞋子=" + id);
						bagIds[3][bagCounts[3]++] = id;
						break;

					default :
						break;
				}
			}
		}
	}

	/**
	 * 事件处理：
	 * <br>按键处理
	 */
	public void handleInput() {

		// Cycles the character being viewed, wrapping to 0 after the last of
		// GameData.teamSizes[0].
		if (GameCanvas.consumeKey(48)) {
			// 切换查看的角色
			viewedIndex++;
			if (viewedIndex > GameData.teamSizes[0] - 1) {
				viewedIndex = 0;
			}
			// Restarts the scrolling description, since the shown member changed.
			GameScreen.resetScroll();
		}

		// Each direction key goes to the first open layer in the order confirm, item menu, item
		// list, slot menu, slots. The key handled here moves the confirm choice to 0, or moves the
		// list cursor back one cell. From cell 0 it scrolls up a row and lands on cell 6: with
		// firstRow 1 the whole-list index goes from 7 to 6.
		if (GameCanvas.consumeKey(32770)) {
			if (confirmOpen) {
				confirmIndex = 0;
			} else if (itemActionOpen) {
			} else if (inItemList) {
				selectedItem--;
				if (selectedItem < 0) {
					if (firstRow > 0) {
						selectedItem = 6;
						firstRow--;
					} else {
						selectedItem = 0;
					}
				}
				GameScreen.resetScroll();
			} else if (actionMenuOpen) {

			}
			GameScreen.resetScroll();
		} else if (GameCanvas.consumeKey(32771)) {
			if (confirmOpen) {
				confirmIndex = 1;
			} else if (itemActionOpen) {
			} else if (inItemList) {
				// Moves forward while the next item exists on the page. From cell 13 it scrolls
				// down a row and lands on cell 7 if more items follow: with 16 items and firstRow
				// 0, index 13 becomes 14.
				if (selectedItem < columns * 2 - 1 && selectedItem < bagCounts[selectedSlot] - columns * firstRow - 1) {
					selectedItem++;
				} else if (selectedItem == columns * 2 - 1) {
					if (selectedItem + firstRow * columns < bagCounts[selectedSlot] - 1) {
						selectedItem = columns;
						firstRow++;
					}
				}
				GameScreen.resetScroll();
			} else if (actionMenuOpen) {

			}
			GameScreen.resetScroll();
		} else if (GameCanvas.consumeKey(32768)) {
			if (confirmOpen) {
			} else if (itemActionOpen) {
				itemActionCursor--;
				if (itemActionCursor < 0) {
					itemActionCursor = 0;
				}
			} else if (inItemList) {

				// On the top row with rows above, the page scrolls up and the cursor stays in
				// place, so the whole-list index drops by 7; on the bottom row the cursor moves up
				// instead.
				if (selectedItem < columns && firstRow > 0) {
					firstRow--;
				} else if (selectedItem - columns >= 0) {
					selectedItem -= columns;
				}
				GameScreen.resetScroll();
			} else if (actionMenuOpen) {
				actionMenuCursor = 0;

			} else if (slotFocus) {
				// The slot cursor wraps from the first slot to the last.
				selectedSlot--;
				if (selectedSlot < 0) {
					selectedSlot = slotCount - 1;
				}
				GameScreen.resetScroll();
			}
			GameScreen.resetScroll();
		} else if (GameCanvas.consumeKey(32769)) {
			if (confirmOpen) {
			} else if (itemActionOpen) {
				itemActionCursor++;
				if (itemActionCursor > 1) {
					itemActionCursor = 1;
				}
			} else if (inItemList) {

				// On the bottom row the page scrolls down if an item exists 7 further on; on the
				// top row the cursor moves down only if the cell below holds an item.
				if (selectedItem >= columns && selectedItem + (firstRow + 1) * columns < bagCounts[selectedSlot]) {
					firstRow++;
				} else if (selectedItem + columns < columns * 2) {
					if (selectedItem + (firstRow + 1) * columns < bagCounts[selectedSlot]) {
						selectedItem += columns;
					} 
				}

				GameScreen.resetScroll();
			} else if (actionMenuOpen) {
				actionMenuCursor = 1;

			} else if (slotFocus) {
				selectedSlot++;
				if (selectedSlot >= slotCount) {
					selectedSlot = 0;
				}
				GameScreen.resetScroll();
			}
			GameScreen.resetScroll();

		} else if (GameCanvas.consumeKey(16388)) {
			// Accepting the confirm only sets confirmAccepted; paint performs the discard on its
			// next call.
			if (confirmOpen) {
				if (confirmIndex == 0) {
					confirmAccepted = true;
				} else if (confirmIndex == 1) {

					confirmIndex = 0;
					confirmOpen = false;
					confirmAccepted = false;
					itemActionOpen = false;
					itemActionCursor = 0;
				}
			} else if (warningOpen) {
				warningOpen = false;
			} else if (dialogOpen) {
				dialogOpen = false;
				actionMenuCursor = 0;
			} else {
				// Each press goes one step deeper: give the slots focus, open the slot menu, then
				// enter the list (cursor 0) or request unequip (cursor 1).
				if (!slotFocus) {
					slotFocus = true;
				} else if (slotFocus && !actionMenuOpen && !inItemList) {
					actionMenuOpen = true;
				} else if (actionMenuOpen && !inItemList) {
					actionMenuOpen = false;
					if (actionMenuCursor == 0) {
						inItemList = true;
						showingItemInfo = true;

					}
					if (actionMenuCursor == 1) {
						unequipRequested = true;
						actionMenuCursor = 0;
					}
				} else if (inItemList && !itemActionOpen) {
					// The item menu opens only on a cell whose item count is above 0.
					if (GameData.itemCounts[bagIds[selectedSlot][selectedItem + firstRow * 7]] > 0) {
						itemActionOpen = true;

					}
				} else if (itemActionOpen) {
					// Equip sets equipRequested for paint; discard opens the confirm dialog first.
					if (itemActionCursor == 0) {
						equipRequested = true;
					}

					if (itemActionCursor == 1) {
						confirmOpen = true;
					}
					itemActionOpen = false;
				}

			}
			GameScreen.resetScroll();
		} else if (GameCanvas.consumeKey(16390)) {
			// The back key closes the innermost open layer; leaving the list also resets the page
			// and the slot menu.
			if (confirmOpen) {
				confirmIndex = 0;
				confirmOpen = false;
				confirmAccepted = false;
				itemActionOpen = false;
				itemActionCursor = 0;
			} else if (warningOpen) {
				warningOpen = false;
			} else if (dialogOpen) {
				dialogOpen = false;
			} else if (itemActionOpen) {
				itemActionOpen = false;
				itemActionCursor = 0;
			} else if (inItemList) {
				showingItemInfo = false;

				inItemList = false;
				selectedItem = 0;
				firstRow = 0;

				actionMenuOpen = false;
				actionMenuCursor = 0;
			} else if (!(slotFocus && actionMenuOpen)) {
				// Leaves the screen and resets selections. needsRebuild makes the next visit
				// rebuild the lists.
				MenuScreen.setState(-1);
				selectedSlot = 0;
				needsRebuild = true;
				viewedIndex = 0;
				firstRow = 0;
				selectedSlot = 0;
				GameScreen.resetScroll();
			} else {
				actionMenuOpen = false;
				actionMenuCursor = 0;
			}
		}

	}

	/**
	 * Touch follows a select-then-act rule: the first tap on a target moves the cursor to it, and
	 * a second tap on the same target acts on it.
	 */
	public void handleTouch(Graphics g) {
		// Nothing is done while no pointer event is pending.
		if (GameCanvas.pointerIdle) {
			return;
		}
		g.setColor(0xFF0000);

		if (confirmOpen) {

			for (int idx = 0; idx < confirmOptions.length; idx++) {
				// The two buttons sit side by side around the screen centre, each offset by its
				// text width plus four paddings; each hit area is two CJK characters wide and one
				// line tall.
				setRect(rect, (GameCanvas.screenWidth - confirmOptions[idx].length() * 2 * cjkCharWidth - padding * 4) / 2 + (confirmOptions[idx].length() * cjkCharWidth + padding * 4) * (idx), (GameCanvas.screenHeight - fontHeight) / 2, (GameCanvas.screenWidth - confirmOptions[idx].length() * 2 * cjkCharWidth - padding * 4) / 2 + (confirmOptions[idx].length() * cjkCharWidth + padding * 4) * (idx) + cjkCharWidth * 2, (GameCanvas.screenHeight - fontHeight) / 2 + fontHeight);
				if (GameCanvas.pointerInArea(rect)) {
					if (idx != confirmIndex) {
						confirmIndex = idx;
					} else {
						if (idx == 0) {
							confirmAccepted = true;
						}
						if (idx == 1) {
							confirmIndex = 0;
							confirmOpen = false;
							confirmAccepted = false;
							itemActionOpen = false;
							itemActionCursor = 0;
						}
					}

				}

			}

		} else if (itemActionOpen) {

			// One row per bagMenuItems entry, where paint draws the item menu beside the cell.
			for (int idx = 0; idx < bagMenuItems.length; idx++) {
				int menuX = padding * (4 + 1) + (cellSize[2] + padding) * (selectedItem % 7) + (cellSize[2] >> 1);
				int menuY = padding * (2 + 1) + iconSizes[3] + headerHeight + statsPanelHeight + (selectedItem / 7) * (cellSize[3] + padding) + (cellSize[3] >> 1) + menuItemHeight * idx;
				// Each row is menuItemHeight tall and menuWidth wide, stacked down from the cell
				// centre.
				setRect(rect, menuX, menuY, menuX + menuWidth, menuY + menuItemHeight);

				if (GameCanvas.pointerInArea(rect)) {
					if (idx != itemActionCursor) {
						itemActionCursor = idx;

					} else {
						if (itemActionCursor == 0) {
							equipRequested = true;
						}
						if (itemActionCursor == 1) {
							confirmOpen = true;
						}

						itemActionOpen = false;
					}

				}
			}

		} else if (inItemList) {

			for (int idx = 0; idx < itemsPerPage; idx++) {

				// Cells without a listed, held item are skipped, so a tap there changes nothing.
				if (!(GameData.itemCounts[bagIds[selectedSlot][idx + firstRow * 7]] > 0) || !(idx + firstRow * 7 < bagCounts[selectedSlot])) {
					continue;
				}
				// The cell as paint draws it in the 7 by 2 grid.
				int itemStartX = padding * (4 + 1) + (cellSize[2] + padding) * (idx % 7);
				int itemStartY = padding * (2 + 1) + iconSizes[3] + headerHeight + statsPanelHeight + (idx / 7) * (cellSize[3] + padding);
				setRect(rect, itemStartX, itemStartY, itemStartX + cellSize[2], itemStartY + cellSize[3]);

				if (GameCanvas.pointerInArea(rect)) {
					if (selectedItem != idx) {
						selectedItem = idx;
					} else {
						itemActionOpen = true;

					}

				}
			}

			// The bar as paint draws it, one segment per row of scroll.
			firstRow = getTouchedIndex(contentWidth - padding * (3 + 1), padding * 3 + iconSizes[3] + headerHeight + statsPanelHeight, cellSize[3] * 2 + padding, firstRow, ceilDiv(bagCounts[selectedSlot], 7) - 2);

		} else if (actionMenuOpen) {

			// Two rows, matching the two entries of equipMenuItems drawn at the slot centre.
			for (int idx = 0; idx < 2; idx++) {
				setRect(rect, slotPositions[selectedSlot * 2] + cellSize[2] / 2, slotPositions[selectedSlot * 2 + 1] + cellSize[3] / 2 + menuItemHeight * (idx), slotPositions[selectedSlot * 2] + cellSize[2] / 2 + menuWidth, slotPositions[selectedSlot * 2 + 1] + cellSize[3] / 2 + menuItemHeight * (1 + idx));

				if (GameCanvas.pointerInArea(rect)) {
					if (actionMenuCursor != idx) {
						actionMenuCursor = idx;
					} else {
						if (actionMenuCursor == 0) {
							inItemList = true;
							showingItemInfo = true;
						}
						if (actionMenuCursor == 1) {
							// Unlike choosing the list here, the unequip choice also closes the
							// slot menu.
							unequipRequested = true;
							actionMenuCursor = 0;
							actionMenuOpen = false;
						}
					}

				}
			}

		} else if (!actionMenuOpen) {
			// 武器栏
			for (int idx = 0; idx < slotCount; idx++) {

				// Each slot's hit area is its cell as drawn by paint.
				setRect(rect, slotPositions[idx * 2], slotPositions[1 + idx * 2], slotPositions[idx * 2] + cellSize[2], slotPositions[1 + idx * 2] + cellSize[3]);

				if (GameCanvas.pointerInArea(rect)) {
					// A tap on a slot also gives the slots focus, then selects it or, if already
					// selected, opens the slot menu.
					if (!slotFocus) {
						slotFocus = true;
					}
					if (slotFocus) {
						if (selectedSlot != idx) {
							selectedSlot = idx;
							GameScreen.resetScroll();
						} else if (selectedSlot == idx) {
							actionMenuOpen = true;
						}
					}
				}
			}

		}

		// While the slots lack focus, the two arrow areas cycle the viewed member backward and
		// forward, wrapping at both ends of GameData.teamSizes[0].
		if (!slotFocus) {
			setRect(rect, padding * (4 + 2), padding * (4 + 0) + iconSizes[3] + headerHeight / 3, padding * (4 + 2) + buttonSizes[2], padding * (4 + 0) + iconSizes[3] + headerHeight / 3 + buttonSizes[3]);

			if (GameCanvas.pointerInArea(rect)) {
				viewedIndex--;
				if (viewedIndex < 0) {
					viewedIndex = GameData.teamSizes[0] - 1;

				}
				log("-----------左键-------------");

			}

			// The forward arrow's area is measured from the right edge of the content area.
			setRect(rect, padding + contentWidth - arrowSizes[2] - padding * (4 + 1), padding * (4 + 0) + iconSizes[3] + headerHeight / 3, padding + contentWidth - arrowSizes[2] - padding * (4 + 1) + buttonSizes[2], padding * (4 + 0) + iconSizes[3] + headerHeight / 3 + buttonSizes[3]);

			if (GameCanvas.pointerInArea(rect)) {
				viewedIndex++;
				if (viewedIndex >= GameData.teamSizes[0]) {
					viewedIndex = 0;
				}
				log("-----------右键-------------");
			}
		}

		// 右键
		setRect(rect, GameCanvas.screenWidth - cjkCharWidth * 2 - cjkCharWidth / 2, GameCanvas.screenHeight - fontHeight, GameCanvas.screenWidth - cjkCharWidth * 2 - cjkCharWidth / 2 + cjkCharWidth * 2, GameCanvas.screenHeight);

		if (GameCanvas.pointerInArea(rect)) {
			// Closes layers in a fixed order; here showingItemInfo is cleared before the item list
			// itself, so leaving the list takes one tap more than with the back key.
			if (confirmOpen) {
				confirmIndex = 0;
				confirmOpen = false;
				confirmAccepted = false;
				itemActionOpen = false;
				itemActionCursor = 0;
			} else if (warningOpen) {
				warningOpen = false;

			} else if (dialogOpen) {
				dialogOpen = false;

			} else if (showingItemInfo) {
				showingItemInfo = false;

			} else if (itemActionOpen) {
				itemActionOpen = false;
				itemActionCursor = 0;
			} else if (inItemList) {
				inItemList = false;
				selectedItem = 0;
				firstRow = 0;
			} else if (slotFocus && actionMenuOpen) {
				actionMenuOpen = false;
				actionMenuCursor = 0;
			} else if (slotFocus) {
				// Removing slot focus enables the member arrows above on the next touch.
				slotFocus = false;
				firstRow = 0;
				selectedSlot = 0;

			} else {
				MenuScreen.setState(-1);
				selectedSlot = 0;
				viewedIndex = 0;
				needsRebuild = true;
				GameScreen.resetScroll();
			}
		}

	}

}
