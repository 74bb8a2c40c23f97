import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Save-slot menu, treasure detail panel, framed panel drawing, and persistence of the per-role
 * state table.
 */
public class GameScreen {
	public static boolean inTown = false;

	public static boolean confirmed = false;

	public static final String[] baxianNames = { "baxian1", "baxian2", "baxian3" };
	static String[] names;
 
	static SpriteSheet currentItem;
	static SpriteSheet borderTiles;
	static SpriteSheet cursorItem;
	// Filled by getTileInfo; index 2 holds the tile width, index 3 the tile height
	static int[] tileInfo = new int[6];

	static TextLayout[] fonts;
	static int action;
	static int attackBonus;

	int itemWidth = 228;
	int itemHeight = 10;
	int listTop = 5;
	String[] list = { "\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09" };
	String[] shopLabels = new String[3];
	String[] emptyLabels = new String[] { "", "", "" };
	public static int menuLevel = 0;
	public static int baseLevel = 1;
	int panelWidth;
	int panelHeight;
	int[] panelMetrics;

	// Draws a framed panel; type selects the border style (plain lines or sprite tiles)
	public static void drawFrame(Graphics g, int x, int y, int width, int height, int color, int type) {
		switch (type) {
		case 0:
			g.setColor(color);
			g.fillRect(x, y, width + 1, height);
			g.setColor(6305288);
			g.drawRect(x - 1, y, width + 1, height + 1);
			g.setColor(11760929);
			g.drawRect(x + 1, y + 2, width - 3, height - 2);
			break;
		case 1:
			g.setColor(color);
			g.fillRect(x, y, width + 1, height);
			g.setColor(0);
			g.drawRect(x, y, width - 1, height);
			g.setColor(16753152);
			g.drawRect(x + 1, y + 1, width - 3, height - 2);
			break;
		case 2: {
			// This style ignores color and fills the full screen width from y = 0, whatever x and
			// y are.
			g.setColor(2037761);
			g.fillRect(0, 0, MainCanvas.screenWidth, height);
			currentItem.getTileInfo(tileInfo, 6);
			// The +1 row and column can run past the panel. The fills at the right edge and from
			// height - 3 downward paint over that overflow.
			int rows = (height - 6) / tileInfo[3] + 1;
			for (int k = 0; k < rows; k++) {
				int cols = (MainCanvas.screenWidth - 0xe) / tileInfo[2] + 1;
				for (int j = 0; j < cols; j++) {
					currentItem.drawTile(g, 6, j * tileInfo[2] + 0x7, k * tileInfo[3] + 3, false);
				}
			}
			g.fillRect(MainCanvas.screenWidth - 7, 0, 10, height);
			g.fillRect(0, height - 3, MainCanvas.screenWidth, MainCanvas.screenHeight - (height - 3));
			// The getTileInfo calls overwrite the shared tileInfo, so each loop uses the size of
			// the last tile queried. Tiles 5 and 3 are placed with the sizes of tiles 4 and 2, so
			// each pair must be the same size.
			currentItem.getTileInfo(tileInfo, 4);
			// Integer division drops any partial tile, so the edge can stop short by up to one
			// tile height. When height is 10 or less, no edge tiles are drawn.
			int int_sum0 = (height - 10) / tileInfo[3];
			for (int k = 0; k < int_sum0; k++) {
				currentItem.drawTile(g, 4, x + 4, y + k * tileInfo[3] + 5, false);
				currentItem.drawTile(g, 5, x + width - 4 - tileInfo[2], y + k * tileInfo[3] + 5, false);
			}
			currentItem.getTileInfo(tileInfo, 2);
			int int_sum1 = (width - 0x14) / tileInfo[2];
			for (int k = 0; k < int_sum1; k++) {
				currentItem.drawTile(g, 2, x + 0xa + k * tileInfo[2], y + 2, false);
				currentItem.drawTile(g, 3, x + 0xa + k * tileInfo[2], y + height - tileInfo[2] - 3, false);
			}
			currentItem.getTileInfo(tileInfo, 0);
			currentItem.drawTile(g, 0, x, y, false);
			// The right corners reuse tiles 0 and 1 with flip set, anchored at x + width.
			currentItem.drawTile(g, 0, x + width, y, true);
			currentItem.drawTile(g, 1, x, y + height - tileInfo[3], false);
			currentItem.drawTile(g, 1, x + width, y + height - tileInfo[3], true);
			break;
		}
		case 3: {
			g.setColor(color);
			g.fillRect(x + 4, y + 1, width - 8, height - 1);
			currentItem.getTileInfo(tileInfo, 26);
			int int_sum2 = height / tileInfo[3];
			for (int k = 0; k < int_sum2; k++) {
				currentItem.drawTile(g, 26, x + 4, y + k * tileInfo[3], false);
				currentItem.drawTile(g, 27, x + width - 4 - tileInfo[2], y + k * tileInfo[3], false);
			}
			currentItem.getTileInfo(tileInfo, 28);
			int int_sum3 = width / tileInfo[2];
			for (int k = 0; k < int_sum3; k++) {
				currentItem.drawTile(g, 28, x + k * tileInfo[2], y, false);
				currentItem.drawTile(g, 29, x + k * tileInfo[2], y + height - tileInfo[2], false);
			}
			currentItem.getTileInfo(tileInfo, 22);
			currentItem.drawTile(g, 22, x, y, false);
			currentItem.drawTile(g, 23, x + width - tileInfo[2], y, false);
			currentItem.drawTile(g, 24, x, y + height - tileInfo[3], false);
			currentItem.drawTile(g, 25, x + width - tileInfo[2], y + height - tileInfo[3], false);
			break;
		}
		case 4:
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
			// This style ignores x, y, width, height and color, and anchors its tiles to the
			// bottom edge of the screen.
			borderTiles.getTileInfo(tileInfo, 2);
			int cols = MainCanvas.screenWidth / tileInfo[2];
			for (int k = 0; k < cols; k++) {
				borderTiles.drawTile(g, 2, 10 + k * tileInfo[2], MainCanvas.screenHeight - tileInfo[3] - 2, false);
			}
			borderTiles.getTileInfo(tileInfo, 0);
			borderTiles.drawTile(g, 0, 0, MainCanvas.screenHeight - tileInfo[3], false);
			borderTiles.drawTile(g, 1, MainCanvas.screenWidth - tileInfo[2], MainCanvas.screenHeight - tileInfo[3], false);
			break;
		}
		case 6: {
			g.setColor(color);
			g.fillRect(x + 7, y + 5, width - 14, height - 10);
			currentItem.getTileInfo(tileInfo, 4);
			int int_sum = (height - 10) / tileInfo[3];
			for (int k = 0; k < int_sum; k++) {
				currentItem.drawTile(g, 4, x + 4, y + k * tileInfo[3] + 5, false);
				currentItem.drawTile(g, 5, x + width - 4 - tileInfo[2], y + k * tileInfo[3] + 5, false);
			}
			currentItem.getTileInfo(tileInfo, 2);
			int int_sum1 = (width - 0x14) / tileInfo[2];
			for (int k = 0; k < int_sum1; k++) {
				currentItem.drawTile(g, 2, x + 0xa + k * tileInfo[2], y + 2, false);
				currentItem.drawTile(g, 3, x + 0xa + k * tileInfo[2], y + height - tileInfo[2] - 3, false);
			}
			currentItem.getTileInfo(tileInfo, 0);
			currentItem.drawTile(g, 0, x, y, false);
			currentItem.drawTile(g, 0, x + width, y, true);
			currentItem.drawTile(g, 1, x, y + height - tileInfo[3], false);
			currentItem.drawTile(g, 1, x + width, y + height - tileInfo[3], true);
			break;
		}
		case 7: {
			g.setColor(color);
			g.fillRect(x, y, width, height);
			currentItem.getTileInfo(tileInfo, 68);
			int int_sum2 = height / tileInfo[3];
			for (int k = 0; k < int_sum2; k++) {
				currentItem.drawTile(g, 68, x, y + k * tileInfo[3], false);
				currentItem.drawTile(g, 69, x + width - tileInfo[2], y + k * tileInfo[3], false);
			}
			currentItem.getTileInfo(tileInfo, 70);
			int int_sum3 = width / tileInfo[2];
			for (int k = 0; k < int_sum3; k++) {
				currentItem.drawTile(g, 70, x + k * tileInfo[2], y, false);
				currentItem.drawTile(g, 71, x + k * tileInfo[2], y + height - tileInfo[3], false);
			}
			currentItem.getTileInfo(tileInfo, 67);
			currentItem.drawTile(g, 67, x, y, false);
			currentItem.drawTile(g, 82, x + width - tileInfo[2], y, false);
			currentItem.drawTile(g, 83, x, y + height - tileInfo[3], false);
			currentItem.drawTile(g, 84, x + width - tileInfo[2], y + height - tileInfo[3], false);
			break;
		}
		default:
			break;
		}
	}

	public void drawMenu(Graphics g) {
		// Three text lines per slot plus 10 px of padding. A 16 px font gives 58.
		itemHeight = MainCanvas.font.getHeight() * 3 + 10;
		drawFrame(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight - 25, 9860155, 2);
		Hud.drawLayer(g, 1);
		for (int k = 0; k < 3; k++) {
			if (k == menuLevel) {
				drawFrame(g, MainCanvas.centerX - (itemWidth >> 1), listTop + k * itemHeight, itemWidth, itemHeight, 15920805, 6);
			} else {
				drawFrame(g, MainCanvas.centerX - (itemWidth >> 1), listTop + k * itemHeight, itemWidth, itemHeight, 13352821, 6);
			}
			g.setColor(0);
			// Anchor 17 is TOP|HCENTER. Each slot's three lines stack one font height apart,
			// starting 5 px below the slot's top.
			g.drawString(list[k], MainCanvas.centerX, listTop + 5 + k * itemHeight, 17);
			g.drawString(shopLabels[k], MainCanvas.centerX, listTop + 5 + k * itemHeight + MainCanvas.font.getHeight(), 17);
			g.drawString(emptyLabels[k], MainCanvas.centerX, listTop + 5 + k * itemHeight + MainCanvas.font.getHeight() * 2, 17);
		}
		// Up and down wrap around the three slots, 0 to 2.
		if (MainCanvas.isKeyPressed(16384)) {
			menuLevel--;
			if (menuLevel < 0) {
				menuLevel = 2;
			}
		}
		if (MainCanvas.isKeyPressed(16385)) {
			menuLevel++;
			if (menuLevel > 2) {
				menuLevel = 0;
			}
		}
		if (!MainCanvas.keyOnly) {
			for (int k = 0; k < 3; k++) {
				Hud.setRect(Hud.touchRect, MainCanvas.centerX - (itemWidth >> 1), listTop + k * itemHeight, MainCanvas.centerX - (itemWidth >> 1) + itemWidth, listTop + k * itemHeight + itemHeight);
				if (MainCanvas.isPointerIn(Hud.touchRect)) {
					// The first tap on a slot selects it. A tap on the slot that is already
					// selected confirms it.
					if (k != menuLevel) {
						menuLevel = k;
					} else {
						confirmed = true;
					}
				}
			}
			// The back button is two characters wide and ends half a character from the right
			// edge. With a charWidth of 12 it spans screenWidth - 30 to screenWidth - 6, on the
			// bottom text line.
			Hud.setRect(Hud.touchRect, MainCanvas.screenWidth - Hud.charWidth * 2 - Hud.charWidth / 2, MainCanvas.screenHeight - Hud.lineHeight, MainCanvas.screenWidth - Hud.charWidth * 2 - Hud.charWidth / 2 + Hud.charWidth * 2, MainCanvas.screenHeight);
			if (MainCanvas.isPointerIn(Hud.touchRect)) {
				setScene(action);

				// Leaving to action 23 while in town is the only case that sets attackBonus to 0.
				if (action == 23) {
					attackBonus = inTown ? 0 : 1;
				} else {
					attackBonus = 1;
				}
			}
		}
	}

	public void refreshSlots() {
		for (int i = 0; i < 3; i++) {
			// Cleared on every call so that repeated refreshes do not append members twice.
			emptyLabels[i] = "";
			// A result above zero means the slot's save was read into Role.recordBuffer. Byte 0
			// holds the member count.
			if (MainCanvas.loadRecord(baxianNames[i], false, 2, Role.recordBuffer, 0, Role.recordBuffer.length) > 0) {
				shopLabels[i] = sprite_names[Role.recordBuffer[2]];
				// Each party member takes 61 bytes in the saved record
				for (int j = 0; j < Role.recordBuffer[0]; j++) {
					byte index = Role.recordBuffer[0 + j * 0x3d + 7];
					byte cls = Role.recordBuffer[0 + j * 0x3d + 8 + 8];
					emptyLabels[i] = new StringBuffer().append(emptyLabels[i]).append(" ").append(names[GameData.roleTable[index][7]]).append(cls).append("\u7ea7").toString();
				}
			} else {
				shopLabels[i] = "\u5b58\u6863\u4e3a\u7a7a";
			}
		}
	}

	public static void loadPersonState(String slotName) {
		try {
			// Passing true creates the store when it is missing. A slot with no saved state then
			// leaves Role.states untouched.
			RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(slotName).append("personstate").toString(), true);
			if (store.getNumRecords() != 0) {
				try {
					byte[] record = store.getRecord(1);
					ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
					DataInputStream dataStream = new DataInputStream(byteStream);
					// Reads record 1 as shorts in row-major order, matching savePersonState. A
					// short record throws at end of data and the error is swallowed, so entries
					// read so far are updated and the rest keep their old values.
					for (int row = 0; row < Role.states.length; row++) {
						for (int col = 0; col < Role.states[row].length; col++) {
							Role.states[row][col] = dataStream.readShort();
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
	 * Writes every Role.states entry row by row as a 16-bit short, the same order loadPersonState
	 * reads it back, so the two loops must change together. Values outside the short range keep
	 * only their low 16 bits.
	 */
	public static void savePersonState(String slotName) {
		try {
			RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(slotName).append("personstate").toString(), true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			try {
				for (int row = 0; row < Role.states.length; row++) {
					for (int col = 0; col < Role.states[row].length; col++) {
						dataStream.writeShort(Role.states[row][col]);
					}

				}
			} catch (Exception ignored) {
			}
			byte[] bytes = byteStream.toByteArray();
			// The first save adds the record, and in a new store that record gets ID 1. Later
			// saves overwrite ID 1, which loadPersonState also reads.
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
	 * before this runs. Role.roles[0][Party.current] must exist.
	 */
	public void drawDetailPanel(Graphics g) {
		int int_width = MainCanvas.screenWidth - Hud.margin * 2;
		int int_height0 = 60;
		int int_height1 = 120;
		int int_offset = 76;
		int[] p_inventory_sacrifice = new int[6];
		int[] p_str0 = new int[6];
		int[] p_str1 = new int[6];
		int[] p_str2 = new int[6];
		int[] p_str3 = new int[6];
		int[] p_str4 = new int[6];
		int int_scroll = 2;
		int int_padding = Hud.lineHeight + int_scroll;
		int int_width_01 = 50;
		String[] grade = { "\u96f6", "\u4e00", "\u4e8c", "\u4e09", "\u56db",
				"\u4e94", "\u516d", "\u4e03" };
		String[] atk_rol = { "\u9636", "\u7ea7", "\u66b4", "\u901f", "\u81ea\u8eab\u6280\u80fd", "\u6cd5\u5b9d\u6280\u80fd" };
		Hud.drawPanelBackground(g);
		Role players_curr = Role.roles[0][Party.current];
		drawFrame(g, (MainCanvas.screenWidth - panelWidth) / 2, Hud.margin, panelWidth, panelHeight, 13352821, 3);
		currentItem.getTileInfo(panelMetrics, 8);
		currentItem.drawTile(g, 8, (MainCanvas.screenWidth - panelMetrics[2]) / 2, Hud.margin * 3, false);
		currentItem.getTileInfo(panelMetrics, 17);
		currentItem.drawTile(g, 17, (MainCanvas.screenWidth - panelWidth) / 2 - panelMetrics[2] + Hud.margin * 3, Hud.margin * 3, false);
		currentItem.drawTile(g, 18, (MainCanvas.screenWidth - panelWidth) / 2 + panelWidth - Hud.margin * 3, Hud.margin * 3, false);
		fonts[3].drawString("法宝", g, (MainCanvas.screenWidth - Hud.fontCharWidth * 2) / 2, Hud.margin * 2, 20);
		drawFrame(g, Hud.margin, Hud.margin * 4 + panelMetrics[3], int_width, int_height0, 13352821, 3);
		g.setColor(7296039);
		g.fillRect(Hud.margin * 4, Hud.margin * 6 + panelMetrics[3], int_width - Hud.margin * 6, int_height0 - Hud.margin * 4);
		currentItem.getTileInfo(p_inventory_sacrifice, 14);
		currentItem.drawTile(g, 14, Hud.margin, Hud.margin * 4 + panelMetrics[3] + int_height0 / 3, false);
		currentItem.drawTile(g, 15, Hud.margin + int_width - p_inventory_sacrifice[2], Hud.margin * 4 + panelMetrics[3] + int_height0 / 3, false);

		Hud.leftArrow.setPosition(Hud.margin * 6, Hud.margin * 4 + panelMetrics[3] + int_height0 / 3);
		Hud.rightArrow.setPosition(Hud.margin + int_width - p_inventory_sacrifice[2] - Hud.margin * 5, Hud.margin * 4 + panelMetrics[3] + int_height0 / 3);
		Hud.leftArrow.paint(g);
		Hud.rightArrow.paint(g);
		currentItem.drawTile(g, players_curr.values[8], (MainCanvas.screenWidth - panelWidth) / 2 + Hud.margin * 3, panelHeight + Hud.margin * 5, false);
		currentItem.drawTile(g, 7, (MainCanvas.screenWidth - panelWidth) / 2 + Hud.margin, panelHeight + Hud.margin * 8 + 3, false);
		StringBuffer tmp_str = new StringBuffer();
		fonts[3].drawString(tmp_str.append("").append(names[players_curr.values[7]]).toString(), g, (MainCanvas.screenWidth - panelWidth) / 2 + Hud.margin * 3, panelHeight + Hud.margin * 9, 20);
		g.setColor(15920805);
		fonts[3].drawString("等级", g, MainCanvas.screenWidth / 2 - Hud.margin, panelHeight + Hud.margin * 5, 0);
		tmp_str = new StringBuffer();
		fonts[3].drawString(tmp_str.append("").append(players_curr.values[0]).toString(), g, MainCanvas.screenWidth / 2 + Hud.margin * 5, panelHeight + Hud.margin * 5 + 2, 0);
		fonts[3].drawString("级验", g, MainCanvas.screenWidth / 2 - Hud.margin, panelHeight + Hud.margin * 9, 0);
		tmp_str = new StringBuffer();
		fonts[3].drawString(tmp_str.append("").append(players_curr.values[1]).append("/").append(GameData.expTable[players_curr.values[0]]).toString(),
				g, MainCanvas.screenWidth / 2 + Hud.margin * 5, panelHeight + Hud.margin * 9 + 2, 0);
		drawFrame(g, Hud.margin, Hud.margin * 2 + panelMetrics[3] + int_height0, int_width, int_height1, 13352821, 3);
		g.setColor(7296039);
		g.fillRect(Hud.margin * 4, Hud.margin * 4 + panelMetrics[3] + int_height0, int_width - Hud.margin * 6, int_height1 - Hud.margin * 4);
		currentItem.getTileInfo(p_str0, 13);
		currentItem.drawTile(g, 13, (MainCanvas.screenWidth - p_str0[2]) / 2, Hud.margin * 5 + panelMetrics[3] + int_height0, false);
		// values[33] is the equipped treasure; each treasure takes 14 entries in the table
		if (players_curr.values[33] > 0) {
			cursorItem.getTileInfo(p_str1, 72);
			cursorItem.drawTile(g, 72, (MainCanvas.screenWidth - p_str1[2]) / 2, Hud.margin * 5 + panelMetrics[3] + int_height0, false);
			// Treasure entries are 14 values long. Field 11 is the tile and field 6 is the name
			// index, so treasure 2 uses entries 39 and 34.
			cursorItem.drawTile(g, GameData.treasureTable[players_curr.values[33] * 14 + 11], (MainCanvas.screenWidth - p_str1[2]) / 2, Hud.margin * 5 + panelMetrics[3] + int_height0, false);

			g.setColor(13352821);
			g.fillRect(Hud.margin * 5, Hud.margin * 5 + panelMetrics[3] + int_height0, int_width_01, int_padding);
			g.fillRect(Hud.margin * 5, Hud.margin * 7 + panelMetrics[3] + int_height0 + int_padding, int_width_01, int_padding);
			g.fillRect(MainCanvas.screenWidth - Hud.margin * 5 - int_width_01, Hud.margin * 5 + panelMetrics[3] + int_height0, int_width_01, int_padding);
			g.fillRect(MainCanvas.screenWidth - Hud.margin * 5 - int_width_01, Hud.margin * 7 + panelMetrics[3] + int_height0 + int_padding, int_width_01, int_padding);
			currentItem.getTileInfo(p_str2, 58);
			currentItem.drawTile(g, 58, (MainCanvas.screenWidth - p_str0[2]) / 2, Hud.margin * 5 + panelMetrics[3] + int_height0 + p_str0[3], false);
			// gradeExp has seven entries per grades[0] tier, with grades[1] running from 1 to 7.
			// Tier 1, step 3 reads entry 9. The bar percent is grades[2] * 100 over that cost, so
			// 50 of 200 gives 25.
			Hud.drawBar(g, 2933855, (MainCanvas.screenWidth - p_str0[2]) / 2 + p_str2[2], Hud.margin * 5 + panelMetrics[3] + int_height0 + p_str0[3] + 2, p_str0[2] - p_str2[2], Hud.margin,
					players_curr.grades[2] * 100 / Role.gradeExp[players_curr.grades[1] - 1 + players_curr.grades[0] * 7]);
			tmp_str = new StringBuffer();
			fonts[4].drawString(tmp_str.append(players_curr.grades[2]).append("/").append(Role.gradeExp[players_curr.grades[1] - 1 + players_curr.grades[0] * 7]).toString(), g,
					(MainCanvas.screenWidth - p_str0[2]) / 2 + p_str2[2] + Hud.margin, Hud.margin * 5 + panelMetrics[3] + int_height0 + p_str0[3], 0);
			g.setColor(0);
			tmp_str = new StringBuffer();
			// grade has eight entries, so grades[0] and grades[1] must stay within 0 to 7.
			g.drawString(tmp_str.append(grade[players_curr.grades[0]]).append(atk_rol[0]).toString(), Hud.margin * 5 + (int_width_01 - Hud.charWidth * 2) / 2, Hud.margin * 5 + panelMetrics[3]
					+ int_height0, 0);
			tmp_str = new StringBuffer();
			g.drawString(tmp_str.append(grade[players_curr.grades[1]]).append(atk_rol[1]).toString(), MainCanvas.screenWidth - Hud.margin * 5 - int_width_01
					+ (int_width_01 - Hud.charWidth * 2) / 2, Hud.margin * 5 + panelMetrics[3] + int_height0, 0);
			tmp_str = new StringBuffer();
			g.drawString(tmp_str.append("+").append(players_curr.grades[3]).append("%").append(atk_rol[2]).toString(), Hud.margin * 5 + int_width_01 / 2, Hud.margin * 7
					+ panelMetrics[3] + int_height0 + int_padding, 17);
			tmp_str = new StringBuffer();
			g.drawString(tmp_str.append("+").append(players_curr.grades[4]).append(atk_rol[3]).toString(), MainCanvas.screenWidth - Hud.margin * 5 - int_width_01 + int_width_01 / 2,
					Hud.margin * 7 + panelMetrics[3] + int_height0 + int_padding, 17);
			g.setColor(15920805);
			// Centering assumes every character is Hud.charWidth wide.
			g.drawString(names[GameData.treasureTable[players_curr.values[33] * 14 + 6]], (MainCanvas.screenWidth - names[GameData.treasureTable[players_curr.values[33] * 14
					+ 6]].length() * Hud.charWidth) / 2, Hud.margin * 5 + panelMetrics[3] + int_height0 + p_str0[3] + Hud.margin * 2, 0);
		}

		g.setColor(0xffff00);
		// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which pins the two labels to the bottom
		// corners.
		g.drawString("确定", 3, MainCanvas.screenHeight - 2, 36);
		g.drawString("返回", MainCanvas.screenWidth - 3, MainCanvas.screenHeight - 2, 40);

		if (!MainCanvas.isKeyPressed(16390)) {
			if (!MainCanvas.isKeyPressed(32772)) {
				if (MainCanvas.isKeyPressed(16389)) {
				} else {
					return;
				}
			}
			Role curr_p = Role.roles[0][Party.current];
			if ((curr_p.grades[1] == 7) || (curr_p.values[33] == 0)) {
				return;
			}
		}
	}
}
