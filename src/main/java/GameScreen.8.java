import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    static int actionCount;
    static Image[] images;
    static int[] bonusSlots;
    static String[] names;
    static SpriteSheet spriteSheet;
    static int[] borderRect = new int[6];
    static TextLayout[] fonts;
    static ScrollText dialog;
    static Font2 currentTask;
    static boolean dialogPending;
    static int frameCounter;
    static boolean buildMode;
    static int pageIndex;
    static int cursorPos2;
    static int cursor2;
    static int coins;
    static int cursorX2;
    static int cursorStep;
    static int cursorIndex2;
    static int fadeTimer;
    static boolean isAutoSave;
    static boolean flashing = false;
    public static int baseLevel = 1;
    static int lastIndex = -1;
    static int maxLevel = 15;
    static int autoTimer = 0;
    public static byte musicTrack;
    static int shakeOffset = 0;
    static boolean isBlocked;
    static int pauseTimer = 0;

    public static void resetState() {
        buildMode = false;
        Camera.active = true;
    }

    public static void startGame() {
        if (!GameData.started) {
            cursorIndex2 = 0;
            cursorStep = 0;
            coins = 0;
            GameData.setTiles(0, 7);
            GameData.refresh();
            resetState();
            GameData.setActive(true);
        } else {
            cursorX2 = 99;
            cursorIndex2 = 0;
            cursorStep = 0;
            coins = 0;
            GameData.setTiles(0, 7);
            GameData.refresh();
            showReward(coins, 0);
        }
    }

    public static void drawScoreDeltas(Graphics graphics, GameData entry, int offsetY) {
        // Deltas are drawn while offsetY is positive; once it runs out they are zeroed so they
        // don't show again.
        if (entry != null && offsetY > 0) {
            int x = entry.x - Camera.camX + (entry.facingLeft ? -15 : -10);
            int y = entry.y - Camera.camY - 15 - 30 + offsetY;
            if (entry.dx != 0) {
                if (entry.dx > 0) {
                    String text = new StringBuffer().append("j").append(entry.dx).toString();
                    fonts[2].drawText(text, graphics, x, y, 20);
                } else if (entry.dx < 0) {
                    String text = new StringBuffer().append("a").append(-entry.dx).toString();
                    fonts[GameData.isNight ? 0 : 0].drawText(text, graphics, x, y, 20);
                }
            }
            if (entry.dy != 0) {
                // The prefix is picked by sign and the number drawn as its magnitude, 30 px below
                // the dx line.
                String text = entry.dy < 0 ? new StringBuffer().append("a").append(-entry.dy).toString()
                        : new StringBuffer().append("j").append(entry.dy).toString();
                fonts[1].drawText(text, graphics, x, y + 30, 20);
            }
        } else if (entry != null) {
            entry.dx = 0;
            entry.dy = 0;
        }
    }

    public static void drawDialog(Graphics graphics, String message, String leftText, String rightText, boolean clear) {
        // dialogPending must be set before the first call, or dialog is still null when it is
        // painted.
        if (dialogPending) {
            dialogPending = false;
            if (dialog == null) {
                dialog = new ScrollText(20, 0, GameCanvas.smallFont);
            }
            dialog.setBounds(10, 10, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - dialog.lineHeight - 20, 10);
            dialog.reset();
            dialog.setAlignment(17);
            dialog.appendRow(message);
        }
        if (clear) {
            GameCanvas.fillScreen(0);
        }
        graphics.setColor(16777215);
        dialog.paint(graphics, false);
        GameCanvas.clipScreen(graphics);
        if (leftText != null) {
            // Anchor 20 is TOP|LEFT, 24 below is TOP|RIGHT, so the two labels sit at opposite
            // bottom corners.
            graphics.drawString(leftText, 5, GameCanvas.screenHeight - dialog.lineHeight, 20);
        }
        if (rightText != null) {
            graphics.drawString(rightText, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - dialog.lineHeight, 24);
        }
    }

    public static String getTextAt(int index) {
        // Slot 6 of a record holds an index into names; -1 means the record has no name.
        short nameIndex = BalanceTables.recordData[index + 6];
        return nameIndex == -1 ? "" : names[nameIndex];
    }

    /**
     * Lists the six values at index..index+5, skipping zeros; positives get a '+', negatives keep
     * their own '-'. Values 3, 0, -2 give "+3  -2  ".
     */
    public static String formatValues(int index) {
        StringBuffer buffer = new StringBuffer(30);
        for (int i = 0; i < 6; i++) {
            short value = BalanceTables.recordData[index + i];
            if (value != 0) {
                if (value > 0) {
                    buffer.append("+");
                }
                buffer.append(value);
                buffer.append("  ");
            }
        }
        return buffer.toString();
    }

    public static void startTransition(byte track) {
        lastIndex = 0;
        maxLevel = 15;
        autoTimer = 0;
        Camera.active = false;
        musicTrack = track;
    }

    /**
     * Transition state machine driven by lastIndex: -1 idle, 0 black squares grow, 1 full black
     * frame and tile map reset, 2 bars open from the centre, 3 hands control back to the camera.
     * startTransition must run first, since it sets state 0 and turns the camera off.
     */
    public static void drawTransition(Graphics graphics) {
        GameCanvas.clipScreen(graphics);
        if (lastIndex == 0) {
            // Each frame a square grows by 2 and its corner moves in by 1, so it stays centred on
            // its 30 px cell: frame 5 draws a 10 px square at offset 10.
            autoTimer += 2;
            maxLevel--;
            if (maxLevel <= 0) {
                maxLevel = 0;
                // After 15 frames the squares are 30 px at offset 0 and tile the grid with no
                // gaps.
                autoTimer = 30;
                lastIndex = 1;
            }
            graphics.setColor(0);
            for (int col = 0; col < GameCanvas.screenWidth / 30; col++) {
                for (int row = 0; row < (GameCanvas.screenHeight + 60) / 30; row++) {
                    graphics.fillRect(maxLevel + col * 30, maxLevel + row * 30, autoTimer, autoTimer);
                }
            }
        }
        if (lastIndex == 1) {
            // Uses the black colour set in state 0, which falls through to here in the same call.
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameData.tileMap.reset();
            lastIndex = 2;
        }
        if (lastIndex == 2) {
            flashing = false;
            maxLevel += 9;
            if (maxLevel >= GameCanvas.centerY) {
                maxLevel = GameCanvas.centerY;
                autoTimer = 0;
                lastIndex = 3;
            }
            graphics.setColor(0);
            // Two bars each centerY - maxLevel tall hide the screen outside the growing middle
            // band; at maxLevel == centerY both are 0 tall.
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.centerY - maxLevel);
            graphics.fillRect(0, GameCanvas.centerY + maxLevel, GameCanvas.screenWidth, GameCanvas.centerY - maxLevel);
        }
        if (lastIndex == 3) {
            lastIndex = -1;
            Camera.active = true;
        }
    }

    public static void drawMenu2(Graphics graphics) {
        GameCanvas.fillScreen(0);
        int offset = 0;
        int top = 50;
        borderRect[0] = 0;
        borderRect[1] = top;
        borderRect[2] = GameCanvas.screenWidth;
        borderRect[3] = GameCanvas.screenHeight - top;
        borderRect[4] = 0;
        borderRect[5] = 0;
        GameCanvas.clipScreen(graphics);
        borderRect[4] = 0;
        borderRect[5] = 0;
        borderRect[3] -= 20;
        borderRect[2] -= 8;
        if (isAutoSave) {
            isAutoSave = false;
            buildMenu(borderRect, 10);
        }
        // The first 5 ticks of fadeTimer all select entry 0.
        int index = fadeTimer < 5 ? 0 : fadeTimer - 5;
        if (currentTask.isValidIndex(index)) {
            currentTask.select(index);
        } else if (GameCanvas.isKeyHeld(32768)) {
            currentTask.scrollBy(-4);
        } else if (GameCanvas.isKeyHeld(32769)) {
            currentTask.scrollBy(4);
        }
        graphics.setColor(13407540);
        currentTask.paint(graphics, false);
    }

    public static void resetScroll() {
        shakeOffset = 0;
        pauseTimer = 0;
        isBlocked = false;
    }

    public static void drawScrollText(Graphics graphics, String text, int x, int y, int w, int h, int color, boolean scroll) {
        int height = GameCanvas.smallFont.getHeight();
        graphics.setClip(x, y, w + 15, h);
        if (scroll) {
            graphics.setColor(color);
            char[] cs = text.toCharArray();
            int charsPerLine = 0;
            int row = 0;
            for (int idx = 0; idx < cs.length; idx++) {
                // 'r' switches to the highlight colour, 'g' back to the base colour
                if (cs[idx] == 'r') {
                    graphics.setColor(GameData.highlightColor);
                } else if (cs[idx] == 'g') {
                    graphics.setColor(color);
                } else {
                    graphics.drawChar(cs[idx], x + charsPerLine, y + row * (height + 5) + shakeOffset, 0);
                    charsPerLine += GameCanvas.smallFont.charWidth(cs[idx]);
                    if (charsPerLine >= w - height) {
                        row++;
                        charsPerLine = 0;
                    }
                }
            }
            // Rows are height + 5 apart with no gap after the last, so this tests whether the
            // wrapped text is taller than the box.
            if ((row + 1) * (height + 5) - 5 > h) {
                pauseTimer++;
                // The text holds still for 30 frames before it starts scrolling; resetScroll
                // restarts this wait.
                if (pauseTimer == 30) {
                    isBlocked = true;
                }
                if (isBlocked) {
                    shakeOffset--;
                }
                // Once the last row has left the top of the box, the text restarts just below the
                // bottom edge.
                if ((height + 5) * (row + 1) + shakeOffset < 0) {
                    shakeOffset = h + 5;
                }
            }
        } else {
            String[] lines = null;
            // Fixed character count per line from one glyph's width: w = 122 with a 12 px glyph
            // gives 10 per line. w must be at least 2 px wider than the glyph, or this is 0 and
            // the division below fails.
            int charsPerLine = (w - 2) / GameCanvas.smallFont.charWidth('\u6e38');
            int length = text.length();
            int lineCount;
            // Ceiling division: 25 characters at 10 per line give 3 lines; empty text gives none.
            if (length % charsPerLine == 0) {
                lineCount = length / charsPerLine;
            } else {
                lineCount = length / charsPerLine + 1;
            }
            lines = new String[lineCount];
            for (int idx = 0; idx < lineCount; idx++) {
                if (idx < lineCount - 1) {
                    lines[idx] = text.substring(idx * charsPerLine, (idx + 1) * charsPerLine);
                } else {
                    lines[idx] = text.substring(idx * charsPerLine, text.length());
                }
            }
            if ((lineCount + 1) * (height + 5) - 5 > h) {
                graphics.setColor(color);
                pauseTimer++;
                if (pauseTimer == 30) {
                    isBlocked = true;
                }
                if (isBlocked) {
                    // This mode scrolls 2 px per frame, the character mode only 1.
                    shakeOffset -= 2;
                }
                if ((height + 5) * lineCount + shakeOffset < 0) {
                    shakeOffset = h + 5;
                }
                for (int idx = 0; idx < lineCount; idx++) {
                    graphics.drawString(lines[idx], x, y + (height + 5) * idx + shakeOffset, 20);
                }
            } else {
                graphics.setColor(color);
                for (int idx = 0; idx < lineCount; idx++) {
                    graphics.drawString(lines[idx], x, y + (height + 5) * idx, 20);
                }
            }
        }
        GameCanvas.clipScreen(graphics);
    }

    public static boolean isRandomBelow(int limit) {
        int count = GameData.randomInt(100);
        // A roll of 0 never counts, so limit 10 succeeds only on rolls 1 to 9.
        if (count > 0 && count < limit) {
            return true;
        }
        return false;
    }

    static byte slotTypeCount = 5;
    /**
     * Sized once from slotTypeCount; raising that count later would index past this array.
     */
    static Cursor[] slotGroups = new Cursor[((GameScreen) null).slotTypeCount];

    public static void spawnSprites() {
        for (int i = 0; i < slotTypeCount; i++) {
            // (i & 1) + 1 alternates the second argument between 1 and 2.
            slotGroups[i] = Cursor.create(71, (i & 1) + 1, 0, 0);
            slotGroups[i].posX = GameData.randomInt(GameCanvas.screenWidth);
            slotGroups[i].posY = GameData.randomInt(GameCanvas.screenHeight);
        }
    }

    public static void clearSprites() {
        for (int i = 0; i < slotTypeCount; i++) {
            if (slotGroups[i] != null) {
                slotGroups[i].release(true);
                slotGroups[i] = null;
            }
        }
    }

    /**
     * spawnSprites must have run since the last clearSprites, as every slot is used without a null
     * check.
     */
    public static void updateSprites(Graphics graphics) {
        for (int i = 0; i < slotTypeCount; i++) {
            slotGroups[i].posX++;
            slotGroups[i].posY += 3;
            slotGroups[i].draw(graphics);
            // A sprite that leaves past the right or bottom edge comes back at the top at a random
            // x.
            if (slotGroups[i].posX > GameCanvas.screenWidth || slotGroups[i].posY > GameCanvas.screenHeight) {
                slotGroups[i].posX = GameData.randomInt(GameCanvas.screenWidth);
                slotGroups[i].posY = 0;
            }
        }
    }
}
