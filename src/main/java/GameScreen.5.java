import javax.microedition.lcdui.Graphics;

public class GameScreen {

	static int actionCount;

	static SpriteSheet[] maps;
	static String[] names;
	static Cursor cursor;

	static Cursor bossSprite;

	static Cursor confirmLayout;

	static Cursor spareCursor;
	static SpriteSheet currentItem;

	static SpriteSheet accessoryIcons;

	static int screenState;

	static int[] listRect = new int[6];

	static TextLayout[] fonts;

	static Font2 currentTask;

	static boolean dialogPending;

	static String pendingText;

	static int menuIndex;

	static int frameCounter;

	static boolean buildMode;

	static String dialogTitle;

	static String[] dialogLines = new String[8];

	static boolean dialogIsTip;

	static byte[] dialogLineTypes = new byte[8];

	static int pageIndex;

	static int cameraY;

	static int cursorPos2;

	static int[] dialogBounds = new int[6];

	static int cursor2;

	static int dialogScroll;

	static int dialogSelected;

	static int coins;

	static int cursorX2;

	static int cursorStep;

	static boolean enemySide;

	static int bonusPoints;

	static int cursorPos;

	static boolean centerSlots;

	static int anchor;

	static int scrollOffset;

	static int cursorIndex;

	public static int expMultiplier = 1;
	public static int baseLevel = 1;
	static final short[][] eventTable = {
			{ 34, 2, 23, 0 }, { 35, 1, 23, 0 }, { 36, 3, 23, 0 }, { 37, 4, 23, 0 }, { 38, 5, 23, 0 },
			{ 39, 6, 40, 7, 40, 8, 41, 9, 43, 10, 23, 0 }
	};
	static boolean fastForward = false;
	static boolean highlightAll = false;
	static int learnLevel;
	static int lineHeight;
	static int cursorX = 1;
	static int cursorY = 1;
	static int gridOffsetX = 0;
	static int gridOffsetY = 0;
	static int cellSize = 35;

	static GameData player = null;

	int pendingAxis;

	public void paintScreen(Graphics g, int state) {
		switch (state) {
			case 0:
			case 1:
				Camera.draw(g);
				int h2 = 220;
				int w2 = 160;
				int x = GameCanvas.centerX - (w2 >> 1);
				int y = GameCanvas.centerY - (h2 >> 1);
				drawFrame(g, x, y, w2, h2, 15920805, 3);
				int rows = 3;
				int rowH = GameCanvas.smallFont.getHeight() + 15;
				// The description box sits below the 3 list rows, filling the rest of the 160 by
				// 220 frame.
				drawFrame(g, x + 10, y + 15 + rows * rowH, w2 - 20, h2 - 30 - rows * rowH, 14798467, 1);
				if (!GameCanvas.pointerIdle) {
					for (int i = 0; i < rows; i++) {
						Display2.setRect(Display2.rect, x + 10, y + 10 + i * rowH, x + 10 + w2 - 20, y + 10 + i * rowH + rowH);
						if (GameCanvas.pointerInArea(Display2.rect)) {
							// Tapping the row that is already highlighted activates it; tapping
							// any other row only moves the highlight there.
							if (i == cursorIndex) {
								switch (cursorPos) {
									case 0:
									case 1:
										enemySide = BalanceTables.eventEntries[scrollOffset][5] == 1;
										// The list length is in stats[37] (state 0) or altStats[0]
										// (state 1), and the entries follow it. The selected entry
										// is scrollOffset + cursorIndex into that run.
										cursorStep = (cursorPos == 0) ? (int) player.stats[38 + scrollOffset + cursorIndex] : (int) player.altStats[1 + scrollOffset + cursorIndex];
										short itemId = (cursorPos == 0) ? player.stats[37] : player.altStats[0];
										int unused_var = 0;
										// The cost is the base cost from column 6 plus 5 for every
										// level above 1. For example, a base of 10 at stats[0] = 3
										// gives 10 + 15 - 5 = 20.
										int cost = BalanceTables.eventEntries[cursorStep][6] + player.stats[0] * 5 - 5;
										if (player.getStat(13) >= cost && itemId != 0) {
											// The list position is reset before switching to scene
											// 7, so the next time the list opens it starts at the
											// top.
											scrollOffset = 0;
											cursorIndex = 0;
											pendingAxis = (BalanceTables.eventEntries[cursorStep][5] == 1) ? 1 : 0;
											bonusPoints = GameData.findEntry(pendingAxis, false);
											cursorX2 = 6;
											setScene(7);
											if (pendingAxis == 1) {
												cursor.play(57, 15);
											} else {
												cursor.play(59, 15);
											}
										}
										// This is checked separately from the branch above, so the
										// message appears only when the list is non-empty and stat
										// 13 is below the cost.
										if (player.getStat(13) < cost && itemId != 0) {
											showSystemMessage("魔法值不足!");
										}
										continue;
									case 2:
										cursor.play(59, 15);
										cursorStep = LevelSelect.currentLevel();
										if (cursorStep != 0) {
											cursorX2 = 12;
											setScene(7);
											bonusPoints = GameData.findEntry(0, false);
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
				// Key 32768 moves up. At the top row it scrolls the window back instead of leaving
				// the list.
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
					// cursorIndex never passes the last entry. Within that limit it stays inside
					// the 3 visible rows, and moving past the bottom row scrolls the window while
					// entries remain below it.
					if (cursorIndex > ((state == 0) ? (player.stats[37] - 1) : (player.altStats[0] - 1))) {
						cursorIndex = (state == 0) ? (player.stats[37] - 1) : (player.altStats[0] - 1);
					} else if (cursorIndex > rows - 1) {
						cursorIndex = rows - 1;
						if (scrollOffset + cursorIndex < ((state == 0) ? (player.stats[37] - 1) : (player.altStats[0] - 1))) {
							scrollOffset++;
						}
					}
				}
				for (int i = 0; i < rows; i++) {
					if (i == cursorIndex) {
						drawFrame(g, x + 10, y + 10 + i * rowH, w2 - 20, rowH, 15920805, 1);
					} else {
						drawFrame(g, x + 10, y + 10 + i * rowH, w2 - 20, rowH, 13352821, 1);
					}
				}
				g.setColor(16711680);
				// When there are more entries than rows, only a window of 3 starting at
				// scrollOffset is drawn. Otherwise every entry is drawn from the first.
				if (((state == 0) ? player.stats[37] : player.altStats[0]) > rows) {
					for (int i = 0; i < rows; i++) {
						short itemId = (state == 0) ? player.stats[38 + i + scrollOffset] : player.altStats[1 + i + scrollOffset];
						g.drawString(names[BalanceTables.eventEntries[itemId][0]], x + 24, y + 20 + i * rowH, 0);
					}
				} else {
					short count = (state == 0) ? player.stats[37] : player.altStats[0];
					for (int i = 0; i < count; i++) {
						short itemId = (state == 0) ? player.stats[38 + i] : player.altStats[1 + i];
						g.drawString(names[BalanceTables.eventEntries[itemId][0]], x + 24, y + 20 + i * rowH, 0);
					}
				}
				short selectedId = (state == 0) ? player.stats[38 + scrollOffset + cursorIndex] : player.altStats[1 + scrollOffset + cursorIndex];
				// This uses the same cost formula as the tap handler, so the displayed cost
				// matches the amount that is checked.
				int manaCost = BalanceTables.eventEntries[selectedId][6] + player.stats[0] * 5 - 5;
				// The description and cost box is filled only when the list has at least one
				// entry.
				if (((state == 0) ? player.stats[37] : player.altStats[0]) != 0) {
					drawScrollText(g, new StringBuffer().append(names[BalanceTables.eventEntries[selectedId][2]])
							.append("。魔法消耗：").append(manaCost).toString(), x + 16, y + 23 + rows * rowH, w2 - 23, h2 - 40 - rows * rowH, 0, false);
					break;
				}
				break;
			case 2:
				Camera.draw(g);
				LevelSelect.drawLevelSelect(g);
				LevelSelect.moveCursor();
				break;
		}
	}

	public static void buildMenu(int[] rect, int type) {
		currentTask.setRect(rect, 27);
		currentTask.reset();
		currentTask.multiline = false;
		GameData data = GameData.loadEntry(0, anchor);
		switch (type) {
			case 0:
			case 1:
				currentTask.multiline = true;
				currentTask.wrapWidth = 17;
				currentTask.setFillChar('+');
				currentTask.appendRow(names[type == 0 ? 30 : 31]);
				break;
			case 4:
				currentTask.centerFlag = false;
				for (int i = 0; i < BalanceTables.groupIds[GameData.groupIndex].length; i++) {
					// Records in recordData are 14 shorts wide, so an id times 14 is the record's
					// start offset.
					currentTask.addItem(BalanceTables.groupIds[GameData.groupIndex][i] * 14, -1);
				}
				break;
			case 5:
				currentTask.centerFlag = false;
				for (int i = 1; i < GameData.counts.length; i++) {
					// This starts at 1, so id 0 is never listed, and records whose column 8 is 5
					// are left out.
					if (GameData.counts[i] > 0 && BalanceTables.recordData[i * 14 + 8] != 5) {
						currentTask.addItem(i * 14, GameData.counts[i]);
					}
				}
				break;
			case 6:
				currentTask.centerFlag = false;
				for (int i = 0; i < data.stats[37]; i++) {
					currentTask.addItem(data.stats[38 + i] * 14, -2);
				}
				break;
			case 7:
				currentTask.centerFlag = false;
				for (int i = 0; i < GameData.counts.length; i++) {
					// Only owned records whose column 8 is 3 are listed here.
					if (GameData.counts[i] > 0 && BalanceTables.recordData[i * 14 + 8] == 3) {
						currentTask.addItem(i * 14, GameData.counts[i]);
					}
				}
				break;
			case 10:
				currentTask.multiline = true;
				currentTask.wrapWidth = 17;
				break;
			case 11:
				currentTask.multiline = true;
				currentTask.setFillChar('+');
				break;
		}
		currentTask.layout();
		// Every type from 0 to 11 lands here and resets scrolling to the top. Only other types
		// re-select an entry and refresh pendingText.
		if ((type >= 0 && type <= 11) || type == 2) {
			currentTask.scrollPos = 0;
			currentTask.setScrollClamped(0);
		} else {
			// When centerSlots is set, the selection is forced to the first entry instead of
			// keeping the current one.
			currentTask.select(centerSlots ? 0 : currentTask.getSelectedIndex());
			describeItem(currentTask);
		}
	}

	public static void drawSkipButton(String text, Graphics g, int x, int y) {
		drawFrame(g, GameCanvas.screenWidth - GameCanvas.chineseCharWidth * 2 - 10, GameCanvas.screenHeight - GameCanvas.fontHeight - 6, GameCanvas.chineseCharWidth * 2 + 10, GameCanvas.fontHeight, 15920805, 1);
		g.setColor(0);
		g.drawString("跳过", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 6, 24);
	}

	public static void drawMainMenu(Graphics g) {
		currentItem.computeBounds(listRect, 18);
		currentItem.drawAnim(g, 17, 0, GameCanvas.screenHeight - listRect[3], false);
		currentItem.drawAnim(g, 18, GameCanvas.screenWidth - listRect[2], GameCanvas.screenHeight - listRect[3], false);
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
		if (GameCanvas.isKeyHeld(32768)) {
			list.scrollBy(-4);
		} else if (GameCanvas.isKeyHeld(32769)) {
			list.scrollBy(4);
		}
	}

	public static void describeItem(ScrollText list) {
		int selected = list.getSelectedIndex();
		if (selected == -1) {
			pendingText = "";
		} else {
			int index;
			short nameId;
			short kind;
			if (list.unusedM != 0) {
				index = list.getCell(selected, 0);
				// When unusedM is non-zero, the name column is shifted by unusedM * 10 shorts. The
				// kind is still read from column 8.
				nameId = BalanceTables.recordData[index + list.unusedM * 10 + 7];
				kind = BalanceTables.recordData[index + 8];
			} else {
				index = list.getCell(selected, 0);
				nameId = BalanceTables.recordData[index + 7];
				kind = BalanceTables.recordData[index + 8];
			}
			String suffix = "";
			// Column 8 selects which stats are appended after the name. Column 9 is printed as the
			// consumption cost for kinds -2 and -1, and as the price for the others.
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
			// A name id of -1 yields empty text, even when a suffix was built.
			pendingText = (nameId == -1) ? "" : new StringBuffer().append(names[nameId]).append(suffix).toString();
		}
		// menuIndex becomes the pixel width of pendingText in smallFont, and frameCounter restarts
		// at 0 whenever the text changes.
		int length = pendingText.length();
		menuIndex = 0;
		for (int i = 0; i < length; i++) {
			menuIndex += GameCanvas.smallFont.charWidth(pendingText.charAt(i));
		}
		frameCounter = 0;
	}

	public static void showRecipe(int index, int page, int nameIndex) {
		pageIndex = page;
		int count;
		// eventTable rows are flat pairs of (names index, line type), so count steps by 2 and
		// count >> 1 is the line number. The last row has 12 entries, giving 6 lines; a row may
		// hold at most 16 entries, since dialogLines has 8 slots.
		for (count = 0; count < eventTable[index].length; count += 2) {
			dialogLines[count >> 1] = names[eventTable[index][count]];
			dialogLineTypes[count >> 1] = (byte) eventTable[index][count + 1];
		}
		openDialog(count >> 1, (nameIndex >= 0) ? names[nameIndex] : null, 0, index == 1 || index == 2, index);
		if (index == 5) {
			gridOffsetX = GameCanvas.centerX - cellSize - 18;
			gridOffsetY = GameCanvas.centerX - cellSize - 12;
			cursorX = 1;
			cursorY = 1;
		}
	}

	public static void openDialog(int lineCount, String title, int cursorValue, boolean isTip, int type) {
		resetScroll();
		GameCanvas.clearKeys();
		cursorPos2 = type;
		dialogTitle = title;
		cameraY = lineCount;
		dialogIsTip = isTip;
		if (cameraY == 1) {
			// A single line is sized by the font height, and several lines by the list's row
			// height. A title adds one row, plus 22 pixels of padding; for example, 2 lines with a
			// title and a row height of 20 gives 82.
			dialogBounds[3] = (cameraY + ((title != null) ? 1 : 0)) * GameCanvas.smallFont.getHeight() + 22;
		} else {
			dialogBounds[3] = (cameraY + ((title != null) ? 1 : 0)) * currentTask.rowHeight + 22;
		}
		dialogBounds[2] = GameCanvas.screenWidth - 40;
		if (type == 0) {
			// Type 0 fixes the width at 195 before the box is centred.
			dialogBounds[2] = 195;
		}
		dialogBounds[0] = GameCanvas.centerX - (dialogBounds[2] >> 1);
		dialogBounds[1] = GameCanvas.centerY - (dialogBounds[3] >> 1);
		dialogBounds[4] = 0;
		dialogBounds[5] = 0;
		buildMode = true;
		cursor2 = cursorValue;
		dialogSelected = -1;
		dialogScroll = 0;
		if (type == -2) {
			dialogBounds[3] = (cameraY + ((title != null) ? 1 : 0)) * GameCanvas.smallFont.getHeight() + 20;
			dialogBounds[2] = GameCanvas.screenWidth - 60;
		}
		if (type == 4) {
			// This lifts the box by 10, using the height computed before type 4 enlarges it.
			dialogBounds[1] = GameCanvas.centerY - (dialogBounds[3] >> 1) - 10;
			dialogBounds[3] = (cameraY + ((title != null) ? 1 : 0)) * GameCanvas.smallFont.getHeight() + 50;
			dialogBounds[2] = GameCanvas.screenWidth - 60;
		}
		Camera.frozen = false;
	}

	public static void showReward(int index, int kind) {
		int count;
		switch (kind) {
			case 0:
				GameData data = GameData.maps[0][index];
				dialogTitle = names[data.getStat(7)];
				int amount = GameData.rewards[0];
				count = 1;
				// No experience line is shown when there is no level cap flag, or when stats[1]
				// equals thresholds[35] and forcedFlag is clear.
				if (GameData.noLevelCap || (data.stats[1] == BalanceTables.thresholds[35] && !GameData.forcedFlag)) {
					dialogLines[0] = "对不起,您已到达等级上限!";
					break;
				}
				// The multiplier is written out as "amount*2" only when expMultiplier is 2. The
				// amount actually applied is always amount * expMultiplier.
				dialogLines[0] = new StringBuffer().append("获得经验")
						.append((expMultiplier == 2) ? new StringBuffer().append(amount).append("*").append(expMultiplier).toString() : new StringBuffer().append(amount).append("").toString()).append("点").toString();
				learnLevel = data.stats[0];
				int newLevel = data.getLevelFor(amount * expMultiplier);
				if (newLevel > 0) {
					count++;
					fastForward = true;
					dialogLines[1] = new StringBuffer().append("升级到").append(newLevel).append("级")
							.toString();
					// A gain of more than one level stores the target level in lineHeight.
					if (newLevel > learnLevel + 1) {
						lineHeight = newLevel;
						bonusPoints = 4;
						break;
					} else if (data.checkLevel(newLevel) >= 0) {
						bonusPoints = 4;
						break;
					}
				}
				break;
			case 1:
				dialogTitle = "战斗获得";
				count = 1;
				dialogLines[0] = new StringBuffer().append("获得金钱")
						.append((baseLevel == 3) ? new StringBuffer().append(GameData.rewards[1]).append("*").append(baseLevel).toString() : new StringBuffer().append(GameData.rewards[1]).append("").toString()).append("两").toString();
				// The coins added are multiplied by baseLevel even though the "*n" text appears
				// only when baseLevel is 3.
				GameData.coins += GameData.rewards[1] * baseLevel;
				break;
			case 2:
				dialogTitle = "战斗获得";
				count = 1;
				// rewards[index] is the record id and rewards[index + 1] is the quantity.
				dialogLines[0] = new StringBuffer().append("获得:").append(getTextAt(GameData.rewards[index] * 14)).append(" x ")
						.append(GameData.rewards[index + 1]).toString();
				GameData.addReward(GameData.rewards[index], GameData.rewards[index + 1]);
				break;
			case 3:
				dialogTitle = "系统提示";
				GameData data2 = GameData.maps[0][index];
				count = 2;
				// learnLevel moves up by one per call, so successive calls check each newly
				// reached level in turn.
				learnLevel++;
				if (data2.checkLevel(learnLevel) >= 0) {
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
		openDialog(count, dialogTitle, -1, false, -2);
	}

	public static void showTaskUpdate(int taskIndex) {
		dialogTitle = "任务更新";
		dialogLines[0] = names[370 + taskIndex * 2];
		openDialog(1, dialogTitle, -1, false, -1);
	}

	public static void showSystemMessage(String message) {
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
		openDialog(2, title, 0, false, type);
	}
}
