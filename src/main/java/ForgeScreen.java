/*
 * Runs a forge screen for the first team. Each draw reads the viewed member, shows its item and
 * the gem stock for its current tier, and picks a footer message from hasItem and canAfford. Keys
 * and touches only move viewedIndex or set the crafting and showResult flags. drawScreen then acts
 * on crafting: it animates the bar through drawProgress and, once the static progress counter
 * reaches 100, takes the gems, asks canUpgrade for the outcome and raises the tier on success. The
 * two flags gate navigation, and progress carries the bar from one frame to the next.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Singleton screen that spends tier gems to advance the item at viewedIndex in GameData.teams[0],
 * showing a progress bar and then a result box.
 */
public class ForgeScreen extends Display2 {

	String label = "锻造";

	/**
	 * The draw code uses these by index: 0 is the button caption, 1 and 2 surround upgrade[1] in
	 * the ready message, 3 is followed by the gem cost, 4 is shown when there is nothing to forge,
	 * 5 at the top tier, and 6 or 7 becomes the result message.
	 */
	String[] messages = new String[] { "开始锻造", "当前法宝为", "级，打造到下一个阶段应到7级使用",
			"锻造该法宝的宝石个数不足，需要宝石个数", "还没有法宝可以锻造！", "当前角色的法宝已升到最高阶！",
			"锻造成功！", "锻造失败！" };

	String[] levelNames = new String[] { "一", "二", "三" };

	/**
	 * Set to messages[6] or messages[7] when a forge finishes, and drawn in the result box while
	 * showResult is true.
	 */
	String message;

	Cursor panelSprite;
	Cursor buttonSprite;
	SpriteSheet iconSprite;

	/**
	 * Static; reset to 0 when a forge completes or is dropped.
	 */
	static int progress = 0;

	int[] sizes = new int[6];
	/**
	 * Filled by computeBounds in the constructor; the draw code reads index 2 as a width and index
	 * 3 as a height.
	 */
	int[] imageBounds = new int[6];
	int[] frameBounds = new int[6];
	int[] smallBounds = new int[6];
	int[] buttonBounds = new int[6];

	/**
	 * Evaluated once, at construction, from the screen width at that moment, leaving padding on
	 * both sides.
	 */
	int contentWidth = GameCanvas.screenWidth - padding * 2;

	int blockHeight = 40;
	int slotPanelHeight = 90;

	int sectionHeight = padding * 8 + fontHeight;

	int footerHeight = 60;

	int boxHeight = 150;

	boolean hasItem = false;

	/**
	 * True when the stock of the current tier's gem reaches gemCosts for that tier; drawScreen
	 * recomputes it each frame.
	 */
	boolean canAfford = false;

	/**
	 * Set by key 16388 or the forge button. While it is true, drawScreen advances the bar and the
	 * arrow keys and touches are ignored.
	 */
	boolean crafting = false;

	/**
	 * While true, the result box is drawn over the screen and the next confirm or back press only
	 * closes it.
	 */
	boolean showResult = false;

	final int stage = 2;

	/**
	 * Indexed by viewedMember.upgrade[0] (0 to 2); a value of 3 means the top tier is reached. gemCosts
	 * runs parallel to it.
	 */
	final static byte[] gemIds = new byte[] { 89, 90, 91 };

	/**
	 * Example: at upgrade[0] of 1, forging needs itemCounts[gemIds[1]] of at least 3 and then
	 * removes 3 of them.
	 */
	final static byte[] gemCosts = new byte[] { 2, 3, 4 };

	/**
	 * Creates the arrows and sprites only where they are still null, measures the frames, starts
	 * the animations, and centres the bar panel and button in the result box, so later draws can
	 * reuse these bounds.
	 */
	private ForgeScreen() {
		if (leftArrow == null) {
			leftArrow = Cursor.create(113, 55, 0, 0);
		}

		if (rightArrow == null) {
			rightArrow = Cursor.create(113, 56, 0, 0);
		}

		if (panelSprite == null) {
			panelSprite = Cursor.create(5, 3, 0, 0);
		}

		if (buttonSprite == null) {
			buttonSprite = Cursor.create(5, 0, 0, 0);
		}

		if (iconSprite == null) {
			iconSprite = Cursor.create(5, -1, 0, 0).sprite;
		}

		// frameBounds sizes the progress bar; drawProgress clips frame 1 to a fraction of
		// frameBounds[2].
		iconSprite.computeBounds(frameBounds, 1);
		GameScreen.uiSprites.computeBounds(buttonBounds, 39);

		leftArrow.play(39, 15);
		rightArrow.play(38, 15);
		panelSprite.play(0, 15);
		buttonSprite.play(3, 15);

		// The panel sits one padding below the top of the boxHeight box, which drawProgress
		// centres vertically on the screen.
		panelSprite.setPosition((GameCanvas.screenWidth - frameBounds[2]) / 2,
				(GameCanvas.screenHeight - boxHeight) / 2 + padding);
		buttonSprite.setPosition((GameCanvas.screenWidth - 121) / 2,
				(GameCanvas.screenHeight - boxHeight) / 2 + boxHeight - 117 - padding * 2);

		GameScreen.iconSprites.computeBounds(imageBounds, 41);
		GameScreen.iconSprites.computeBounds(smallBounds, 72);

	}

	static ForgeScreen instance;

	/**
	 * Builds the instance on the first call, so the layout uses the screen size at that point.
	 */
	public static ForgeScreen getInstance() {
		if (instance == null)
			instance = new ForgeScreen();
		return instance;
	}

	/**
	 * Draws the whole screen and also drives the forge, so game state changes only as frames are
	 * drawn: the flags are recomputed first, and the crafting step below relies on them.
	 */
	public void drawScreen(Graphics g) {
		GameScreen.drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 25, 0x96743b,
				2);
		// viewedMember is read again on every draw, so the panel always follows viewedIndex.
		viewedMember = GameData.teams[0][viewedIndex];
		GameScreen.uiSprites.computeBounds(spriteBounds, 8);
		GameScreen.uiSprites.drawAnim(g, 8, (GameCanvas.screenWidth - spriteBounds[2]) / 2, padding * 3,
				false);

		GameScreen.uiSprites.computeBounds(spriteBounds, 17);
		GameScreen.uiSprites.drawAnim(g, 17, (GameCanvas.screenWidth - panelWidth) / 2 - spriteBounds[2]
				+ padding * 3, 8, false);
		GameScreen.uiSprites.drawAnim(g, 18, (GameCanvas.screenWidth - panelWidth) / 2
				+ panelWidth - padding * 3, 8, false);

		GameScreen.uiSprites.drawAnim(g, 78, (GameCanvas.screenWidth - cjkCharWidth * 2) / 2,
				padding * 3 + (spriteBounds[3] - fontHeight) / 2 - 3, false);

		GameScreen.drawFrame(g, padding, padding * 3 + spriteBounds[3], contentWidth,
				blockHeight, 0xcbbf75, 6);
		
		// The arrows are placed each frame, a third of the way down the block below the title.
		leftArrow.setPosition(padding*6, padding * 3 + spriteBounds[3]
				+ blockHeight / 3);
		rightArrow.setPosition(
				padding + contentWidth - sizes[2] - padding * 5, padding * 3
						+ spriteBounds[3] + blockHeight / 3);
		leftArrow.draw(g);
		rightArrow.draw(g);

		// stats[8] is used directly as a uiSprites frame, and stats[7] as an index into
		// GameScreen.names.
		GameScreen.uiSprites.drawAnim(g, viewedMember.stats[8], (GameCanvas.screenWidth - panelWidth)
				/ 2 + padding * 3, panelHeight + padding * 3 + 2, false);

		g.setColor(0);
		GameScreen.fonts[3].drawText("" + GameScreen.names[viewedMember.stats[7]], g,
				GameCanvas.screenWidth / 2, panelHeight + padding * 4, 0);

		GameScreen.drawFrame(g, padding, padding * 4 + spriteBounds[3] + blockHeight,
				GameCanvas.screenWidth - padding * 2, slotPanelHeight + 40, 0xcbbf75, 6);

		g.setColor(0x96743b);
		g.fillRect(padding * 6, padding * 7 + spriteBounds[3] + blockHeight,
				smallBounds[2] + padding * 2, smallBounds[3] + padding * 2);
		g.fillRect(GameCanvas.screenWidth - padding * 6 - (smallBounds[2] + padding * 2),
				padding * 7 + spriteBounds[3] + blockHeight, smallBounds[2]
						+ padding * 2, smallBounds[3] + padding * 2);

		GameScreen.drawFrame(
				g,
				(GameCanvas.screenWidth - (cjkCharWidth * 4 + padding * 8)) / 2,
				padding * 2 + spriteBounds[3] + blockHeight + slotPanelHeight,
				cjkCharWidth * 4 + padding * 8, sectionHeight - padding * 4,
				0xcbbf75, 3);
		g.setColor(0x6e2136);
		// Centres the caption on the assumption that every character is cjkCharWidth wide.
		g.drawString(messages[0], (GameCanvas.screenWidth - cjkCharWidth
				* messages[0].length())
				/ 2, padding * 4 + spriteBounds[3] + blockHeight + slotPanelHeight, 0);

		GameScreen.drawFrame(g, padding, padding + spriteBounds[3] + blockHeight + slotPanelHeight
				+ sectionHeight, GameCanvas.screenWidth - padding * 2, footerHeight,
				0x6f5427, 6);

		// A non-zero stats[33] is a row of BalanceTables.recordData (14 entries per row,
		// entry 11 an icon frame); zero means no item.
		if (viewedMember.stats[33] == 0) {
			// The empty slot frame is drawn in both branches; the item icon then goes on top, one
			// padding higher.
			GameScreen.iconSprites.drawAnim(g, 72, padding * 7, padding * 8 + spriteBounds[3]
					+ blockHeight, false);
			hasItem = false;
		} else {
			GameScreen.iconSprites.drawAnim(g, 72, padding * 7, padding * 8 + spriteBounds[3]
					+ blockHeight, false);
			GameScreen.iconSprites.drawAnim(g, BalanceTables.recordData[viewedMember.stats[33]
					* 14 + 11], padding * 7, padding * 7 + spriteBounds[3]
					+ blockHeight, false);
			hasItem = true;
		}

		// hasItem and canAfford are recomputed on each draw and then decide both the message and
		// whether forging proceeds. At upgrade[0] of 3 or more, canAfford keeps its last value.
		if (viewedMember.upgrade[0] < 3) {
			// Example: at upgrade[0] of 0 the slot looks up gemIds[0]; with none held, only the
			// empty slot is drawn.
			if (GameData.itemCounts[gemIds[viewedMember.upgrade[0]]] == 0) {
				GameScreen.iconSprites
						.drawAnim(g, 72, GameCanvas.screenWidth - padding * 7
								- smallBounds[2],
								padding * 8 + spriteBounds[3] + blockHeight, false);
				canAfford = false;
			} else {
				GameScreen.iconSprites
						.drawAnim(g, 72, GameCanvas.screenWidth - padding * 7
								- smallBounds[2],
								padding * 8 + spriteBounds[3] + blockHeight, false);
				// Offsetting by half the size difference centres the gem icon inside the slot.
				GameScreen.iconSprites.drawAnim(g, BalanceTables.recordData[gemIds[viewedMember.upgrade[0]]
						* 14 + 11],
						GameCanvas.screenWidth - padding * 7 - smallBounds[2]
								+ (smallBounds[2] - imageBounds[2]) / 2,
						padding * 8 + spriteBounds[3] + blockHeight
								+ (smallBounds[3] - imageBounds[3]) / 2, false);
				g.setColor(0xf2eea5);

				g.drawRect(GameCanvas.screenWidth - padding * 7 - smallBounds[2]
						+ (smallBounds[2] - imageBounds[2]) / 2, padding * 8
						+ spriteBounds[3] + blockHeight
						+ (smallBounds[3] - imageBounds[3]) / 2, imageBounds[2],
						imageBounds[3]);
				// The stock count is centred horizontally under the gem icon.
				GameScreen.fonts[4].drawText(
						""
								+ GameData.itemCounts[gemIds[viewedMember.upgrade[0]]],
						g,
						GameCanvas.screenWidth
								- padding
								* 7
								- smallBounds[2]
								+ (smallBounds[2] - imageBounds[2])
								/ 2
								+ imageBounds[2] / 2,
						padding * 7 + spriteBounds[3] + blockHeight
								+ (smallBounds[3] - imageBounds[3]) / 2
								+ imageBounds[3], 0);

				// Example: at upgrade[0] of 2 the cost is 4; with 3 gems held, canAfford is false
				// and the footer asks for 4.
				if (GameData.itemCounts[gemIds[viewedMember.upgrade[0]]] >= gemCosts[viewedMember.upgrade[0]]) {
					canAfford = true;
				} else {
					canAfford = false;
				}
			}
		}

		// Checked in this order: top tier, ready, no item, short of gems. The final branch covers
		// having neither an item nor the gems, and it shows the same text as the no-item case.
		if (viewedMember.upgrade[0] == 3) {
			GameScreen.drawScrollText(g, messages[5], padding * 5, padding * 3 + spriteBounds[3]
					+ blockHeight + slotPanelHeight + sectionHeight, GameCanvas.screenWidth
					- padding * 10, footerHeight - padding * 4, 0xffffff, true);
		} else if (hasItem && canAfford) {
			// Entry 6 of the gem's recordData row selects a name from GameScreen.names, which
			// follows upgrade[1] in the message.
			GameScreen.drawScrollText(
					g,
					messages[1] + "" + (viewedMember.upgrade[1]) + messages[2] + ""
							+ GameScreen.names[BalanceTables.recordData[gemIds[viewedMember.upgrade[0]] * 14
									+ 6]], padding * 5, padding * 3 + spriteBounds[3]
							+ blockHeight + slotPanelHeight + sectionHeight,
					GameCanvas.screenWidth - padding * 10, footerHeight - padding * 4,
					0xffffff, true);
		} else if (!hasItem && canAfford) {
			GameScreen.drawScrollText(g, messages[4], padding * 5, padding * 6 + spriteBounds[3]
					+ blockHeight + slotPanelHeight + sectionHeight, GameCanvas.screenWidth
					- padding * 10, footerHeight - padding * 4, 0xffffff, true);
		} else if (hasItem && !canAfford) {
			GameScreen.drawScrollText(g, messages[3] + gemCosts[viewedMember.upgrade[0]],
					padding * 5, padding * 3 + spriteBounds[3] + blockHeight
							+ slotPanelHeight + sectionHeight, GameCanvas.screenWidth
							- padding * 10, footerHeight - padding * 4,
					0xffffff, true);
		} else {
			GameScreen.drawScrollText(g, messages[4], padding * 5, padding * 3 + spriteBounds[3]
					+ blockHeight + slotPanelHeight + sectionHeight, GameCanvas.screenWidth
					- padding * 10, footerHeight - padding * 4, 0xffffff, true);
		}

		if (crafting) {
			// The forge runs only when upgrade[1] is exactly 7, an item exists, the gems suffice
			// and the tier is below the top. Otherwise crafting and progress are cleared at once,
			// and the press shows nothing beyond the footer message.
			if (viewedMember.upgrade[1] == 7 && hasItem && canAfford
					&& viewedMember.upgrade[0] < 3) {
				drawProgress(g);
				if (progress >= 100) {
					// The gems are taken whether canUpgrade then succeeds or fails.
					GameData.itemCounts[gemIds[viewedMember.upgrade[0]]] -= gemCosts[viewedMember.upgrade[0]];

					if (viewedMember.canUpgrade()) {
						message = messages[6];
						// This call must come first, because the lookup below reads upgrade[0]
						// after it; with roleId 2 and upgrade[0] then 1, it takes treasureIds[6].
						viewedMember.raiseTreasureTier();
						// The new equipment id is treasureIds[roleId * 3 + tier - 1].
						viewedMember.setEquipped(GameData.treasureIds[viewedMember.roleId * 3
						                      			+ viewedMember.upgrade[0] - 1]);
					} else {
						message = messages[7];
					}
					GameScreen.resetScroll();
					// Clearing progress and crafting in the same frame keeps the gems from being
					// deducted twice; showResult takes over from here.
					progress = 0;
					crafting = false;
					showResult = true;
				}
			} else {
				crafting = false;
				progress = 0;
			}
		}

		// Drawn after everything else so the box covers the screen beneath it.
		if (showResult) {
			GameScreen.drawFrame(g, 0, (GameCanvas.screenHeight - boxHeight) / 2,
					GameCanvas.screenWidth, boxHeight, 0xcbbf75, 3);
			GameScreen.drawFrame(
					g,
					(GameCanvas.screenWidth - (cjkCharWidth * 4 + padding * 8)) / 2,
					(GameCanvas.screenHeight - (sectionHeight - padding * 4)) / 2,
					cjkCharWidth * 4 + padding * 8, sectionHeight - padding * 4,
					0xcbbf75, 3);
			g.setColor(0x6e2136);
			// Both results are centred using the length of messages[6].
			g.drawString(message, (GameCanvas.screenWidth - cjkCharWidth
					* messages[6].length())
					/ 2, (GameCanvas.screenHeight - fontHeight) / 2, 0);
		}

		drawBottomLabels(g, 1);
		// Touch is handled from inside drawing, once per frame, using the layout values computed
		// above.
		handleTouch(g);
	}

	/**
	 * Draws the box, button and panel, then frame 2 in full and frame 1 clipped to progress
	 * percent of its width. progress grows by 2 per call, so the bar takes 50 frames to go from 0
	 * to 100. Example: with frameBounds[2] of 120 and progress at 30, the clip is 36 pixels wide.
	 */
	void drawProgress(Graphics g) {
		GameScreen.drawFrame(g, 0, (GameCanvas.screenHeight - boxHeight) / 2, GameCanvas.screenWidth,
				boxHeight, 0xcbbf75, 3);
		buttonSprite.draw(g);
		panelSprite.draw(g);
		iconSprite.drawAnim(g, 2, (GameCanvas.screenWidth - frameBounds[2]) / 2,
				(GameCanvas.screenHeight - boxHeight) / 2 + padding + 16, false);
		if (progress > 100)
			progress = 100;
		g.setClip((GameCanvas.screenWidth - frameBounds[2]) / 2,
				(GameCanvas.screenHeight - boxHeight) / 2 + padding + 16, frameBounds[2]
						* progress / 100, frameBounds[3]);
		iconSprite.drawAnim(g, 1, (GameCanvas.screenWidth - frameBounds[2]) / 2,
				(GameCanvas.screenHeight - boxHeight) / 2 + padding + 16, false);
		// Restores the full-screen clip so later drawing isn't cut off.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (progress < 100)
			progress += 2;
	}

	/**
	 * Tests keys in this else-if order, so only the first key that consumeKey reports acts on a
	 * given call.
	 */
	public void handleInput() {

		// Key 48 cycles forward unless forging, even while showing a result. Keys 32770 and 32771
		// move only when idle, but every branch resets the scroll.
		if (GameCanvas.consumeKey(48)) {
			if (!crafting) {
				viewedIndex++;
				// Wraps around: with teamSizes[0] of 3, index 2 moves on to 0.
				if (viewedIndex > GameData.teamSizes[0] - 1)
					viewedIndex = 0;
			}
			GameScreen.resetScroll();
		} else if (GameCanvas.consumeKey(32770)) {
			if (!showResult && !crafting) {
				viewedIndex--;
				if (viewedIndex < 0)
					viewedIndex = GameData.teamSizes[0] - 1;
			}
			GameScreen.resetScroll();
		} else if (GameCanvas.consumeKey(32771)) {
			if (!showResult && !crafting) {
				viewedIndex++;
				if (viewedIndex > GameData.teamSizes[0] - 1) {
					viewedIndex = 0;
				}
			}
			GameScreen.resetScroll();
		} else if (GameCanvas.consumeKey(16388)) {
			// Closes an open result box first; otherwise it only sets crafting, and drawScreen
			// checks the conditions.
			if (showResult) {
				showResult = false;
			} else {
				if (!crafting)
					crafting = true;
			}
		} else if (GameCanvas.consumeKey(16390)) {
			// Key 16390 first dismisses a result box; otherwise it leaves for scene 7 with viewedIndex
			// reset to 0.
			if (showResult) {
				showResult = false;
			} else {
				viewedIndex = 0;
				GameScreen.setScene(7);
				GameScreen.resetScroll();
			}
		}
	}

	/**
	 * Does nothing while the pointer is idle. The forge and arrow areas respond only when neither
	 * a result nor a forge is showing, while the bottom-right area always responds.
	 */
	void handleTouch(Graphics g) {

		if (GameCanvas.pointerIdle)
			return;

		g.setColor(0xff0000);

		if (!showResult && !crafting) {
			// setRect takes left, top, right and bottom, since each third argument is the left
			// edge plus a width.
			setRect(rect, (GameCanvas.screenWidth - (cjkCharWidth * 4 + padding * 8)) / 2,
					padding * 6 + spriteBounds[3] + blockHeight + slotPanelHeight,
					(GameCanvas.screenWidth - (cjkCharWidth * 4 + padding * 8)) / 2
							+ cjkCharWidth * 4 + padding * 8, padding * 6
							+ spriteBounds[3] + blockHeight + slotPanelHeight + sectionHeight
							- padding * 4);
			if (GameCanvas.pointerInArea(rect)) {
				crafting = true;
			}

			setRect(rect, padding * 6, padding * 4 + spriteBounds[3] + blockHeight
					/ 3, padding * 6 + buttonBounds[2], padding * 4 + spriteBounds[3]
					+ blockHeight / 3 + buttonBounds[3]);
			if (GameCanvas.pointerInArea(rect)) {
				viewedIndex--;
				if (viewedIndex < 0)
					viewedIndex = GameData.teamSizes[0] - 1;
				log("-----------\u5de6\u952e-------------");
			}

			setRect(rect, padding + contentWidth - sizes[2] - padding * 5, padding
					* 4 + spriteBounds[3] + blockHeight / 3, padding + contentWidth
					- sizes[2] - padding * 5 + buttonBounds[2], padding * 4
					+ spriteBounds[3] + blockHeight / 3 + buttonBounds[3]);
			if (GameCanvas.pointerInArea(rect)) {
				viewedIndex++;
				if (viewedIndex >= GameData.teamSizes[0])
					viewedIndex = 0;
				log("-----------\u53f3\u952e-------------");
			}
		}

		// The bottom-right area is two CJK characters wide, inset by half a character from the
		// right edge, and one font height tall.
		setRect(rect, GameCanvas.screenWidth - cjkCharWidth * 2 - cjkCharWidth / 2,
				GameCanvas.screenHeight - fontHeight, GameCanvas.screenWidth - cjkCharWidth * 2
						- cjkCharWidth / 2 + cjkCharWidth * 2, GameCanvas.screenHeight);
		if (GameCanvas.pointerInArea(rect)) {
			if (showResult) {
				showResult = false;
			} else {
				viewedIndex = 0;
				GameScreen.setScene(7);
				GameScreen.resetScroll();
			}
		}

	}

}
