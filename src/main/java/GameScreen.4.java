import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen {
	public static boolean confirmPressed = false;
	public static final String[] baxianNames = {"baxian1","baxian2","baxian3"};
	static SpriteSheet[] maps;
	static String[]    names;
	static int         columnCount;
	static int         numOverlays = -1;
	static int         stateMask;
	static Cursor      cursor;
	static Cursor      backgroundCursor;
	static Cursor      dialogBox;
	static Cursor      cursor3;
	static SpriteSheet itemIcon;
	static SpriteSheet cursorQi_border;
	static SpriteSheet spApply;
	static SpriteSheet spBorder;
	static SpriteSheet cursorItem;
	static SpriteSheet spB;
	static SpriteSheet spM;
	static SpriteSheet spMusic;
	static SpriteSheet auxSheet;
	static Image topBar;
	static Image phone;
	static Image bg1;
	static Image bg2;
	static Image bg3;
	static Image bg4;
	static Image bg5;
	static byte[]      bIcon    = new byte[4];
	static int[]       panelRect = new int[6];
	static int[]       listRect  = new int[6];
	static int[]       itemSizes = new int[6];
	static TextLayout[] fonts;
	static ScrollText  textBox;
	static Font2  maskBuffer;
	static boolean dialogPending;
	static String   pendingText;
	static int  cursorPos2;
	static int  cursor2;
	static int  cursorStep;
	static int  equipSlot;
	static int  loadedSlot;
	static final short[][] initialStats = {
		{4, 0, 3, 152, 320}
	};
	static boolean isMusicPlaying;
	static Player[]    audioPlayers;
	static byte[][]    soundData;
	static int          currentTrack;
	static int gameState;
	static int fadeTimer;
	static int previousState;
	static int bagEffectId;
	static boolean isAutoSave;
	static boolean centerSlots;
	static int transitionState;
	static int attackBonus;
	static int defenseBonus;
	public static Image storyImage;
	public static String[] storyLines;
	static boolean  busy = false;
	static int scrollOffset;
	static int cursorIndex;
	static boolean skipFrame = false;
	public static int menuLevel;
	public static int baseLevel = 1;
	static final int[] priceTable = {1529, 5404, 691, 3706, 659};
	static byte betAmount = 1;
	static int lastTick = 0;
	static boolean buyDialogOpen = false;

	// -3 resets progress, -2 loads the saved slot, -1 starts from the selected stage.
	public static void startGame(int mode) {
		loadedSlot = mode;
		// A -3 request clears progress and then becomes -1, so the new-game block below runs with
		// equipSlot 0.
		if (loadedSlot == -3) {
			GameData.resetProgress();
			GameData.eventQueue.removeAllElements();
			equipSlot = 0;
			loadedSlot = -1;
		} else if (loadedSlot == -2) {
			// A failed load falls back to the same reset as -3. A successful load leaves
			// loadedSlot at -2, so the -1 block below is skipped.
			if (GameData.loadRecord(baxianNames[menuLevel], 2, 1, null)) {
				equipSlot = GameData.recordValues[1];
				numOverlays = GameData.recordValues[2];
				setScene(5);
			} else {
				GameData.resetProgress();
				GameData.eventQueue.removeAllElements();
				equipSlot = 0;
				loadedSlot = -1;
			}
		}
		if (loadedSlot == -1) {
			// initialStats has a single row, so equipSlot must be 0 here. With that row a new game
			// starts with numOverlays 4.
			numOverlays = initialStats[equipSlot][0];
			setScene(5);
		}
	}

	public static void setScene(int scene) {
		changeScene(scene, 0);
	}

	public static void changeScene(int scene, int selection) {
		// Scene 14 is switched as scene 5, and gameState is stored as 5 as well.
		if (scene == 14) {
			scene = 5;
		}
		if (scene == 4 && cursorQi_border == null) {
			cursorQi_border = Cursor.create(114, -1, 0, 0).sheet;
		}
		// Shared sprite sheets and text helpers are created on first use.
		if (cursor == null) {
			cursor = Cursor.create(113, -1, 0, 0);
			itemIcon = cursor.sheet;
			if (cursorItem == null) {
				cursorItem = Cursor.create(93, -1, 0, 0).sheet;
			}
			// maps and fonts must already be filled before the first scene change, because these
			// sheets are looked up through Cursor.indexOf.
			spApply = maps[Cursor.indexOf(100)];
			prepareFrames(spApply.frames);
			spBorder = maps[Cursor.indexOf(101)];
			prepareFrames(spBorder.frames);
			spB = maps[Cursor.indexOf(104)];
			prepareFrames(spB.frames);
			spM = maps[Cursor.indexOf(103)];
			prepareFrames(spM.frames);
			spMusic = maps[Cursor.indexOf(102)];
			prepareFrames(spMusic.frames);
			maskBuffer = new Font2(128, itemIcon, fonts[0], GameCanvas.smallFont);
			if (textBox == null) {
				textBox = new ScrollText(20, 0, GameCanvas.smallFont);
			}
		}
		// The selection is kept in attackBonus. Each scene sets defenseBonus as the upper bound
		// that updateIndex passes to moveCursor: 7 in scene 4, columnCount in scene 6, and 5 in
		// scene 21.
		attackBonus = selection;
		switch (scene) {
		case 4:
			fadeTimer = 0;
			defenseBonus = 7;
			loadWorldResources();
			playTrack(0, -1);
			GameCanvas.currentLayout = sceneLayouts[1];
			break;
		case 5:
			// The old images are dropped before the new ones load, so System.gc below can reclaim
			// them first.
			stopTrack();
			topBar = null;
			phone = null;
			bg1 = null;
			bg2 = null;
			bg3 = null;
			bg4 = null;
			try {
				// If this load fails, the error is only printed and topBar stays null.
				topBar = Image.createImage("/128128.png");
			} catch (Exception e) {
				e.printStackTrace();
			}
			phone = GameCanvas.loadImage("/g2");
			bg1 = GameCanvas.loadImage("/g3");
			listRect[1] = bg1.getWidth();
			// This is how many bg1 tiles fit across the screen, using integer division. A 240-wide
			// screen with 48-wide tiles gives 5.
			listRect[0] = GameCanvas.screenWidth / listRect[1];
			if (backgroundCursor == null) {
				backgroundCursor = Cursor.create(112, 0, 0, 0);
			}
			System.gc();
			fadeTimer = -1;
			break;
		case 6:
			defenseBonus = columnCount;
			break;
		case 7:
			Hud.visible = true;
			GameCanvas.currentLayout = sceneLayouts[3];
			break;
		case 8:
			// The current state is saved before gameState is overwritten, so it can be restored
			// later.
			previousState = gameState;
			gameState = 8;
			Hud.visible = false;
			if (dialogBox == null) {
				dialogBox = Cursor.create(113, 55, 0, 0);
			}
			if (cursor3 == null) {
				cursor3 = Cursor.create(113, 56, 0, 0);
			}
			Dialogs.reset();
			break;
		case 9:
		case 10:
		case 14:
			isAutoSave = true;
			previousState = gameState;
			fadeTimer = 0;
			GameCanvas.currentLayout = sceneLayouts[2];
			break;
		case 11:
			// The stored stage only ever rises. For example, with stateMask 2 and numOverlays 4,
			// the value 4 is written to the record as one byte.
			if (stateMask < numOverlays) {
				stateMask = numOverlays;
				bIcon[0] = (byte) stateMask;
				GameCanvas.saveRecord(baxianNames[menuLevel], true, 1, bIcon, 0, 1);
			}
			break;
		case 12:
		case 13:
		case 15:
		case 18:
		case 19:
			dialogPending = true;
			GameCanvas.currentLayout = sceneLayouts[0];
			// Both paths break. On failure the error is printed and bg5 keeps its previous value.
			try {
				bg5 = Image.createImage("/128128.png");
				break;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		case 16:
			bagEffectId = 4;
			isAutoSave = true;
			centerSlots = true;
			if (GameData.shopType == 4) {
				Dialogs.shopPanel = ShopPanel.create();
			}
			if (GameData.shopType == 3) {
				Dialogs.tradePanel = TradePanel.create();
			}
			break;
		case 20:
			previousState = gameState;
			menuLevel = 0;
			break;
		case 21:
			bagEffectId = 0;
			isAutoSave = true;
			centerSlots = true;
			transitionState = 0;
			defenseBonus = 5;
			pendingText = "";
			GameCanvas.currentLayout = sceneLayouts[2];
			gameState = 8;
			Hud.visible = false;
			// This returns early, so gameState stays 8, busy and skipFrame are left as they are,
			// and no redraw is requested.
			return;
		case 22:
			bg5 = null;
			storyImage = GameCanvas.loadImage("/cg.png");
			storyLines = GameData.splitLines(storyTexts[0]);
			break;
		case 23:
			Hud.visible = false;
			break;
		default:
			break;
		}
		// busy is cleared unless skipFrame is set. skipFrame itself lasts for one scene change
		// only.
		if (busy && !skipFrame) {
			busy = false;
		}
		skipFrame = false;
		gameState = scene;
		GameCanvas.requestRedraw();
	}

	public void updateIndex(int deltaY) {
		attackBonus = moveCursor(attackBonus, 0, defenseBonus, deltaY);
	}

	public void loadTrackData() {
		try {
			currentTrack = -1;
			DataInputStream dis = new DataInputStream(
					getClass().getResourceAsStream("/s.jsc"));
			// The count is read as an unsigned 16-bit value. The int after it is skipped.
			int count = dis.readShort() & 0xFFFF;  // number of tracks
			audioPlayers   = new Player[count];
			soundData   = new byte[count][];
			dis.readInt();
			for (int i = 0; i < count; i++) {
				// Each track's length comes from priceTable, so the count must not exceed 5. A
				// larger count throws, the error is printed, and the remaining entries stay null.
				int trackLen = priceTable[i];
				soundData[i] = new byte[trackLen];
				dis.read(soundData[i], 0, soundData[i].length);
			}
			dis.close();
		} catch (Exception e) { e.printStackTrace(); }
	}

	public static void playTrack(int trackIdx, int loopCount) {
		startTrack(trackIdx, false, loopCount);
	}

	// Plays the track assigned to the current stage, if it has one.
	public static void playStateSound() {
		// Negative entries in animDelays mean the stage has no track. Stages past the end of the
		// table are ignored.
		if (numOverlays < animDelays.length && animDelays[numOverlays] >= 0) {
			playTrack(animDelays[numOverlays], -1);
		}
	}

	// Switch to a new track: resume it if it is already loaded, else stop the current one and start it.
	public static void startTrack(int trackIdx, boolean fadeIn, int loopCount) {
		// With music off nothing plays and currentTrack is left unchanged.
		if (!isMusicPlaying) return;
		try {
			if (trackIdx == currentTrack && audioPlayers[trackIdx] != null) {
				// The same track is only restarted if it is not already playing, so repeated calls
				// do not reset it.
				if (audioPlayers[trackIdx].getState() != Player.STARTED) {
					audioPlayers[trackIdx].setLoopCount(loopCount);
					audioPlayers[trackIdx].start();
				}
				return;
			}
			// The old player is stopped and closed before the new one is realized, so two players
			// never hold audio at once.
			stopTrack();
			if (currentTrack >= 0 && audioPlayers[currentTrack] != null) {
				audioPlayers[currentTrack].close();
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(soundData[trackIdx]);
			// Tracks 0 to 4 are MIDI, and higher indices are WAV.
			audioPlayers[trackIdx] = Manager.createPlayer(bais, trackIdx <= 4 ? "audio/midi" : "audio/x-wav");
			audioPlayers[trackIdx].realize();
			audioPlayers[trackIdx].setLoopCount(loopCount);
			audioPlayers[trackIdx].start();
			// currentTrack is only updated after the new player has started.
			currentTrack = trackIdx;
			bais.close();
		} catch (Exception e) { e.printStackTrace(); }
	}

	// Stop the current track.
	public static void stopTrack() {
		// Before any track has played there is nothing to stop. Errors from stop are ignored.
		if (currentTrack < 0) return;
		try { audioPlayers[currentTrack].stop(); } catch (Exception ex) {}
	}

	public static void drawScene(Graphics g, int state, int imgIndex, int frameIdx, boolean skipTransition) {
		switch (state) {
		case 0: {
			GameCanvas.clearScreen(g);
			drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 27, 9860155, 2);
			// isAutoSave acts as a one-shot flag that lays out the panel on the first draw after a
			// scene change. On a 240x320 screen panelRect becomes 20, 20, 220, 250.
			if (isAutoSave) {
				panelRect[0] = 20;
				panelRect[1] = 20;
				panelRect[2] = GameCanvas.screenWidth - 20;
				panelRect[3] = GameCanvas.screenHeight - 70;
				isAutoSave = false;
				buildMenu(panelRect, state);
			}
			Display2.drawBottomLabels(g, 1);
			g.setColor(16777215);
			maskBuffer.draw(g, false);
			break;
		}
		case 1: {
			GameCanvas.clearScreen(g);
			drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 27, 9860155, 2);
			if (isAutoSave) {
				panelRect[0] = 20;
				panelRect[1] = 20;
				panelRect[2] = GameCanvas.screenWidth - 20;
				panelRect[3] = GameCanvas.screenHeight - 70;
				isAutoSave = false;
				buildMenu(panelRect, state);
			}
			Display2.drawBottomLabels(g, 1);
			g.setColor(16777215);
			SmsPayManager.getInstance().drawServiceInfo(g);
			break;
		}
		case 2: {
			int boxW = 162, boxH = 186;
			drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 25, 13352821, 2);
			// Rows are the font height plus 12 apart, so a 16-pixel font gives 28.
			int bx = GameCanvas.centerX, by = GameCanvas.centerY - (boxH >> 1) + 10, rowH = GameCanvas.smallFont.getHeight() + 12;
			drawFrame(g, GameCanvas.centerX - (boxW >> 1), 5, boxW, rowH * 5 + 45, 13352821, 6);
			// The row highlights are 26 pixels narrower than the outer frame, which makes them 136
			// wide.
			boxW -= 26;
			for (int i = 0; i < 5; i++) {
				if (attackBonus == i) {
					drawFrame(g, bx - (boxW >> 1), by + i * rowH - 3, boxW, rowH - 6, 8061121, 7);
					g.setColor(16777215);
					// Row 2 shows the music on/off state after its label.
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
				for (int i = 0; i < 6; i++) {
					Display2.setRect(Display2.rect, bx - (boxW >> 1), by + i * rowH - 3, bx - (boxW >> 1) + boxW, by + i * rowH - 3 + rowH - 6);
					// Tapping a row that is not selected selects it. Tapping the selected row
					// again sets confirmPressed.
					if (GameCanvas.pointerInArea(Display2.rect)) {
						if (attackBonus != i) attackBonus = i;
						else confirmPressed = true;
					}
				}
				// The back area is two CJK characters wide and starts two and a half characters
				// from the right edge. With 12-pixel characters on a 240 screen it spans 210 to
				// 234.
				Display2.setRect(Display2.rect, GameCanvas.screenWidth - Display2.cjkCharWidth * 2 - Display2.cjkCharWidth / 2, GameCanvas.screenHeight - Display2.fontHeight, GameCanvas.screenWidth - Display2.cjkCharWidth * 2 - Display2.cjkCharWidth / 2 + Display2.cjkCharWidth * 2, GameCanvas.screenHeight);
				if (GameCanvas.pointerInArea(Display2.rect)) setScene(7);
			}
			break;
		}
		case 4: {
			// Shop list with a purchase dialog
			int topH = 12, titleW = 140, btnH = 40;
			drawFrame(g, 0, 0, 0, 0, 0, 2);
			drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 25, 9860155, 2);

			itemIcon.drawAnim(g, 17, GameCanvas.centerX - (titleW >> 1) - 48, topH + 5, false);
			itemIcon.drawAnim(g, 18, GameCanvas.centerX + (titleW >> 1) - 15, topH + 5, false);

			itemIcon.computeBounds(listRect, 8);
			itemIcon.drawAnim(g, 8, GameCanvas.centerX - (listRect[2] >> 1), topH + (btnH >> 1) - (listRect[3] >> 1), false);
			g.setColor(16777215);
			g.drawString(names[44 + GameData.shopType], GameCanvas.centerX, topH + (btnH >> 1) - (GameCanvas.smallFont.getHeight() >> 1), 17);

			int rows = 4;
			int __PAD = 10;
			if (isAutoSave) {
				panelRect[0] = 10;
				panelRect[1] = topH + btnH;
				panelRect[2] = GameCanvas.screenWidth - 20;
				panelRect[3] = rows * GameCanvas.smallFont.getHeight();
				isAutoSave = false;
			}
			if (GameCanvas.consumeKey(32768)
					&& !buyDialogOpen) {
				// At the top row, moving up scrolls the list back instead of moving the cursor.
				cursorIndex--;
				if (cursorIndex < 0) {
					cursorIndex = 0;
					if (scrollOffset > 0) scrollOffset--;
				}
			}
			if (GameCanvas.consumeKey(32769)
					&& !buyDialogOpen) {
				cursorIndex++;
				// The cursor stops at the last item. Past the last visible row it stays on that
				// row and the list scrolls while more items remain.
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
			g.drawRect(panelRect[0] + __PAD, panelRect[1] + __PAD + cursorIndex
					* (GameCanvas.smallFont.getHeight() + 5), (panelRect[2] - 34),
					GameCanvas.smallFont.getHeight() + 5);
			// Longer lists draw a window of rows starting at scrollOffset, along with a scroll
			// bar. Shorter lists draw every item.
			if (BalanceTables.groupIds[GameData.shopGroup].length > rows) {
				for (int i = 0; i < rows; i++) {
					if (i == cursorIndex) g.setColor(16711680);
					else g.setColor(0);
					byte entry = BalanceTables.groupIds[GameData.shopGroup][i + scrollOffset];
					// Records are 14 values wide. Field 6 is the name index, 9 the price, 11 the
					// icon frame and 7 the description index.
					g.drawString(names[BalanceTables.recordData[entry * 14 + 6]],
							panelRect[0] + __PAD + 35, 12 + panelRect[1] + i
							* (GameCanvas.smallFont.getHeight() + 5), 0);
					g.drawString(
							BalanceTables.recordData[entry * 14 + 9] + "金",
							GameCanvas.screenWidth - 80, 12 + panelRect[1] + i
							* (GameCanvas.smallFont.getHeight() + 5), 0);
					cursorItem.drawAnim(g, BalanceTables.recordData[entry * 14 + 11],
							panelRect[0] + __PAD + 5, 12 + panelRect[1] + i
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
							panelRect[0] + __PAD + 35, 12 + panelRect[1] + i
							* (GameCanvas.smallFont.getHeight() + 5), 0);
					g.drawString(
							BalanceTables.recordData[entry * 14 + 9] + "金",
							GameCanvas.screenWidth - 80, 12 + panelRect[1] + i
							* (GameCanvas.smallFont.getHeight() + 5), 0);
					cursorItem.drawAnim(g, BalanceTables.recordData[entry * 14 + 11],
							panelRect[0] + __PAD + 5, 12 + panelRect[1] + i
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
			// cursorIndex plus scrollOffset must stay inside the group for this lookup.
			byte selected = BalanceTables.groupIds[GameData.shopGroup][cursorIndex + scrollOffset];
			// Description of the selected item
			drawScrollText(g,
					names[BalanceTables.recordData[selected * 14 + 7]],
					panelRect[0] + __PAD + 10,
					panelRect[1] + panelRect[3] + 60,
					panelRect[2] - 20, GameCanvas.screenHeight - panelRect[1] - panelRect[3] - 90,
					0, false);
			if (buyDialogOpen) {
				int dlgW = 130, dlgH = GameCanvas.smallFont.getHeight() * 3 + 20;
				drawFrame(g, GameCanvas.centerX - (dlgW >> 1), GameCanvas.centerY - (dlgH >> 1),
						dlgW, dlgH, 13352821, 0);
				g.setColor(1971457);
				g.drawString(names[BalanceTables.recordData[selected * 14 + 6]], GameCanvas.centerX, GameCanvas.centerY - (dlgH >> 1) + 5, 17);
				// lastTick holds the total price. A price of 120 with an amount of 3 gives 360.
				lastTick = BalanceTables.recordData[selected * 14 + 9] * betAmount;
				g.drawString("总价：" + lastTick, GameCanvas.centerX, GameCanvas.centerY - (dlgH >> 1) + 5 + GameCanvas.smallFont.getHeight() * 2 + 10, 17);
				g.setColor(6835233);
				g.fillRect(GameCanvas.centerX - ((dlgW - 60) >> 1), GameCanvas.centerY - (dlgH >> 1) + 5 + GameCanvas.smallFont.getHeight() + 2, dlgW - 60, GameCanvas.smallFont.getHeight() + 4);
				g.setColor(16775065);
				g.drawString(betAmount + "", GameCanvas.centerX, GameCanvas.centerY - (dlgH >> 1) + 5 + GameCanvas.smallFont.getHeight() + 4, 17);
				itemIcon.drawAnim(g, 39, GameCanvas.centerX - ((dlgW - 60) >> 1) - 14, GameCanvas.centerY - (dlgH >> 1) + 5 + GameCanvas.smallFont.getHeight() + 6, false);
				itemIcon.drawAnim(g, 38, GameCanvas.centerX + ((dlgW - 60) >> 1), GameCanvas.centerY - (dlgH >> 1) + 5 + GameCanvas.smallFont.getHeight() + 6, false);
				itemIcon.computeBounds(itemSizes, 39);
				// Key input passes 1 and 11 as the bounds, while the touch buttons below clamp the
				// amount to 1 to 10.
				betAmount = (byte) moveCursor(betAmount, 1, 11, 2);
				if (!GameCanvas.pointerIdle) {
					// Decrease amount
					Display2.setRect(Display2.rect, GameCanvas.centerX - ((dlgW - 60) >> 1) - 14, GameCanvas.centerY - (dlgH >> 1) + 5 + GameCanvas.smallFont.getHeight() + 6,
							GameCanvas.centerX - ((dlgW - 60) >> 1) - 14 + itemSizes[2], GameCanvas.centerY - (dlgH >> 1) + 5 + GameCanvas.smallFont.getHeight() + 6 + itemSizes[3]);
					if (GameCanvas.pointerInArea(Display2.rect)) {
						betAmount--;
						if (betAmount < 1) betAmount = 1;
					}
					// Increase amount
					Display2.setRect(Display2.rect, GameCanvas.centerX + ((dlgW - 60) >> 1), GameCanvas.centerY - (dlgH >> 1) + 5 + GameCanvas.smallFont.getHeight() + 6,
							GameCanvas.centerX + ((dlgW - 60) >> 1) + itemSizes[2], GameCanvas.centerY - (dlgH >> 1) + 5 + GameCanvas.smallFont.getHeight() + 6 + itemSizes[3]);
					if (GameCanvas.pointerInArea(Display2.rect)) {
						betAmount++;
						if (betAmount > 10) betAmount = 10;
					}
				}
			}
			if (!GameCanvas.pointerIdle) {
				if (!buyDialogOpen) {
					for (int i = 0; i < rows; i++) {
						Display2.setRect(Display2.rect, panelRect[0] + 10, panelRect[1] + 10 + i * (GameCanvas.smallFont.getHeight() + 5), panelRect[0] + 10 + panelRect[2] - 34, panelRect[1] + 10 + i
								* (GameCanvas.smallFont.getHeight() + 5) + GameCanvas.smallFont.getHeight() + 5);
						if (GameCanvas.pointerInArea(Display2.rect)) {
							// Tapping a row that is not selected selects it. Tapping the selected
							// row again opens the purchase dialog.
							if (i != cursorIndex) cursorIndex = i;
							else buyDialogOpen = true;
						}
					}
					// While the dialog is closed, touching the scroll bar sets scrollOffset
					// directly.
					scrollOffset = Display2.getTouchedIndex(panelRect[0] + panelRect[2] - 20, 12 + panelRect[1], panelRect[3] + 20, scrollOffset, BalanceTables.groupIds[GameData.shopGroup].length - rows);
				}
				// Back button: closes the dialog, or leaves the shop
				Display2.setRect(Display2.rect, GameCanvas.screenWidth - Display2.cjkCharWidth * 2 - Display2.cjkCharWidth / 2, GameCanvas.screenHeight - Display2.fontHeight, GameCanvas.screenWidth - Display2.cjkCharWidth * 2 - Display2.cjkCharWidth / 2 + Display2.cjkCharWidth * 2, GameCanvas.screenHeight);
				if (GameCanvas.pointerInArea(Display2.rect)) {
					// With the dialog open, back only closes it and resets the amount to 1.
					// Otherwise back leaves the shop.
					if (buyDialogOpen) {
						betAmount = 1;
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
}
