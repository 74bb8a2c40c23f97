import javax.microedition.lcdui.Graphics;

/**
 * Shows the battle items in 5 columns by 4 rows. firstRow scrolls by whole rows, so a cell's
 * item is itemIds[cursorIndex + firstRow*5]; firstRow 2 with cursorIndex 7 gives slot 17.
 */
public class LevelSelect {

    /**
     * True means the item list is rebuilt on the next draw.
     */
    static boolean needsReload = true;
    static int[] itemIds = new int[50];
    static int[] cellSize = new int[6];
    static int firstRow = 0;
    static int cursorIndex = 0;
    static int itemCount = 0;
    static int margin = 5;
    static int rowCount = 0;
    static int panelWidth = 160;
    static int panelHeight = 150;
    static int footerHeight = 66;
    /**
     * Fixed at class initialization. With a 240x240 screen, panelX is 40 and panelY is 12.
     */
    static int panelX = (GameCanvas.screenWidth - panelWidth) / 2;
    static int panelY = (GameCanvas.screenHeight - panelHeight - footerHeight) / 2;

    public static void draw(Graphics g) {
        if (needsReload) {
            loadItems();
            GameScreen.iconSprites.computeBounds(cellSize, 34);
            needsReload = false;
        }
        GameScreen.drawFrame(g, panelX, margin * 2 + panelY, panelWidth, panelHeight, 0xcbbf75, 3);
        GameScreen.drawFrame(g, panelX, margin * 2 + panelY + panelHeight - 2, panelWidth, footerHeight, 0xcbbf75, 3);
        g.setColor(0x6f5427);
        g.fillRect(margin * 2 + panelX, margin * 4 + panelY, panelWidth - margin * 4, panelHeight - margin * 4);
        g.fillRect(margin * 3 + panelX, margin * 4 + panelY + panelHeight - 2, panelWidth - margin * 6, footerHeight - margin * 4);

        int cellX = 0;
        int cellY = 0;
        for (int i = 0; i <= 19; i++) {
            // Unused slots hold 0 and are skipped. loadItems starts at 1, so id 0 is never
            // listed.
            if (itemIds[i + firstRow * 5] > 0) {
                g.setColor(0x322106);
                g.fillRect(cellX = panelX + margin * (3 + i % 5) + cellSize[2] * (i % 5), //左起X
                        cellY = margin * (6 + 2 * (i / 5)) + panelY + cellSize[3] * (i / 5), //左起Y
                        cellSize[2], //图标宽
                        cellSize[3]); //图标高
                //图标
                GameScreen.iconSprites.drawAnim(g, BalanceTables.recordData[itemIds[i + firstRow * 5] * 14 + 11], cellX, cellY, false);
                g.setColor(0xffffff);
                GameScreen.fonts[4].drawText("" + GameData.itemCounts[itemIds[i + firstRow * 5]], g, cellX + 2 * cellSize[2] / 3, cellY + cellSize[3] / 2, 0);
            }
        }
        //当前物品说明(下部框)
        if (itemCount > 0) {
            g.setColor(0x00ff00);
            g.drawRect(panelX + margin * (3 + cursorIndex % 5) + cellSize[2] * (cursorIndex % 5),
                    margin * (6 + 2 * (cursorIndex / 5)) + panelY + cellSize[3] * (cursorIndex / 5),
                    cellSize[2],
                    cellSize[3]);
            g.setColor(0xffffff);
            GameScreen.drawScrollText(g, GameScreen.names[BalanceTables.recordData[itemIds[cursorIndex + firstRow * 5] * 14 + 7]], panelX + margin * 4, margin * 4 + panelY + panelHeight - 2, panelWidth - margin * 6, footerHeight - margin * 4, 0xffffff, true);
        }
        // rowCount counts rows of 5, and subtracting the 4 visible rows gives the scroll range.
        Display2.drawScrollBar(g, 0x322106, 0x96743b, panelX + panelWidth - margin * 4, margin * 4 + panelY, panelHeight - margin * 4, firstRow, rowCount - 4);

        //光标
        drawCursor(g);

    }

    /**
     * Keeps only ids that are held and have record type 4. At most 50 may match, the size of
     * itemIds.
     */
    public static void loadItems() {
        itemCount = 0;
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = 0;
        }
        for (int i = 1; i < GameData.itemCounts.length; i++) {
            if (GameData.itemCounts[i] != 0) {
                if (BalanceTables.recordData[i * 14 + 10] == 4) {
                    itemIds[itemCount++] = i;
                }
            }
        }
        rowCount = Display2.ceilDiv(itemCount, 5);
    }

    public static void resetPage() {
        firstRow = 0;
        cursorIndex = 0;
    }

    public static int selectedItem() {
        return itemIds[cursorIndex + firstRow * 5];
    }

    public static void moveCursor() {
        // 32768 to 32771 are templates 0 to 3 (0x8000 plus index), tested here as up, down, left
        // and right.
        if (GameCanvas.consumeKey(32770)) {
            // Moving left from the first cell scrolls up one row and lands on that row's last
            // cell.
            if (firstRow > 0 && cursorIndex == 0) {
                firstRow--;
                cursorIndex = 4;
            } else {
                cursorIndex--;
                if (cursorIndex < 0) {
                    cursorIndex = 0;
                }
            }
            GameScreen.resetScroll();
        } else if (GameCanvas.consumeKey(32771)) {
            // From the last cell, scrolls down one row and lands on the first cell of the new
            // bottom row, but only while more items lie beyond the view.
            if (19 + 1 + 5 * firstRow < itemCount && cursorIndex == 19) {
                firstRow++;
                cursorIndex = 15;
            } else {
                cursorIndex++;
                // Steps back when the move passes the last item.
                if (cursorIndex + 5 * firstRow > itemCount - 1) {
                    cursorIndex--;
                }
            }
            GameScreen.resetScroll();
        } else if (GameCanvas.consumeKey(32768)) {
            // Moving up from the top row scrolls instead of moving the cursor.
            if (firstRow > 0 && cursorIndex < 5) {
                firstRow--;
            } else {
                cursorIndex -= 5;
                if (cursorIndex < 0) {
                    cursorIndex += 5;
                }
            }
            GameScreen.resetScroll();
        } else if (GameCanvas.consumeKey(32769)) {
            // The bottom row scrolls only when the cell below it holds an item, as the other rows
            // move down only onto an item.
            if (cursorIndex >= 15) {
                if (cursorIndex + 5 * (firstRow + 1) < itemCount) {
                    firstRow++;
                }
            } else {
                cursorIndex += 5;
                if (cursorIndex + 5 * firstRow > itemCount - 1) {
                    cursorIndex -= 5;
                }
            }
            GameScreen.resetScroll();
        }
    }

    static void drawCursor(Graphics g) {
        //光标
        if (GameCanvas.pointerIdle) {
            return;
        }
        g.setColor(0xff0000);
        int cellX = 0;
        int cellY = 0;
        for (int i = 0; i <= 19; i++) {
            if (itemIds[i + firstRow * 5] > 0) {
                // The rectangle is built as left, top, right, bottom.
                Display2.setRect(Display2.rect,
                        cellX = panelX + margin * (3 + i % 5) + cellSize[2] * (i % 5), //左起X
                        cellY = margin * (6 + 2 * (i / 5)) + panelY + cellSize[3] * (i / 5), //左起Y
                        cellX + cellSize[2], //右边X
                        cellY + cellSize[3]); //下边Y
                if (GameCanvas.pointerInArea(Display2.rect)) {
                    if (cursorIndex != i) {
                        cursorIndex = i;
                        GameScreen.resetScroll();
                    }
                }
            }
        }
    }
}
