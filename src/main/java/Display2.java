/*
 * Static drawing and layout helpers that menu screens call each frame: a scroll bar and its
 * pointer hit test, list boxes, a two-button confirm dialog, progress bars, soft-key labels,
 * buttons in five styles and horizontally scrolling text. Text metrics are measured once at class
 * load from GameScreen.fonts and GameCanvas.smallFont, and viewedMember is read from
 * GameData.teams at the same time, so those must be ready before the class is first used. The
 * scroll state fields are shared by every caller of drawScrollingText, and resetScroll returns
 * them to the start.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The base of the menu screens: the party member they show, their shared frames and sizes, and
 * the drawing helpers they share.
 */
public class Display2 {

    /**
     * Gates log; while it is false, log prints nothing.
     */
    static boolean debug = false;
    /** Set while the map HUD is shown; nothing reads it. */
    static boolean visible;
    static int[] spriteBounds = new int[4];
    static int[] rect = new int[4];
    static Cursor leftArrow;

    static Cursor rightArrow;

    static int viewedIndex = 0;
    /**
     * Read once at class load from team 0; later changes to viewedIndex do not update it here.
     */
    static GameData viewedMember = GameData.teams[0][viewedIndex];
    static int[] titleFrame = new int[6];
    static int[] cursorFrame = new int[6];
    static int[] arrowFrame = new int[6];
    static int[] iconFrame = new int[6];
    static int[] panelFrame = new int[6];
    static int state = 0;
    static int[] itemFrame = new int[6];
    /**
     * drawDialogButtons draws these two labels in order and sizes the dialog from the length of
     * the first.
     */
    static String[] buttonLabels = {"\u786e\u5b9a", "\u53d6\u6d88"};
    int[] frame = new int[6];
    int panelWidth = 146;
    int panelHeight = 40;

    static int padding = 5;
    static int attrWidth = GameScreen.fonts[3].getAdvance('\u5c5e');
    static int attrHeight = GameScreen.fonts[3].getGlyphHeight('\u5c5e');
    static int attackWidth = GameScreen.fonts[3].getAdvance('\u653b');
    static int attackHeight = GameScreen.fonts[3].getGlyphHeight('\u653b');
    /**
     * Layout treats every character as this wide when it centres or measures strings.
     */
    static int cjkCharWidth = GameCanvas.smallFont.charWidth('\u6e38');
    static int fontHeight = GameCanvas.smallFont.getHeight();
    static int digitWidth = GameCanvas.smallFont.charWidth('8');
    static int[] buttonFrame = new int[6];
    static int[] backgroundFrame = new int[6];
    static int[] borderFrame = new int[6];
    /**
     * Shared by all scrolling text, so only one string scrolls correctly at a time. scrollOffset
     * is the pixel shift, and scrollDelay counts the calls spent paused at the start.
     */
    static int scrollOffset = 0;
    static int scrollDelay = 0;

    public static void log(String msg){
    	if(debug){
    		System.out.println(msg);
    	}
    }
    /**
     * Draws a 10-pixel-wide track in fillColor with a thumb in fillColor2 at position sub of total
     * + 1. With height 102 and total 4 each unit is 20 px, so sub 2 starts at y + 41. The last
     * position is drawn flush with the bottom to absorb rounding, and total 0 draws no thumb.
     */
    public static void drawScrollBar(Graphics g, int fillColor, int fillColor2, int x, int y, int height, int sub, int total) {
        if (total < 0) {
            total = 0;
        }
        if (sub < 0) {
            sub = 0;
        }
        int unitHeight = (height - 2) / (total + 1);
        g.setColor(fillColor);
        g.fillRect(x, y, 10, height);
        if (total != 0) {
            g.setColor(fillColor2);
            if (sub == total) {
                g.fillRect(x + 1, (y + height) - unitHeight - 1, 8, unitHeight);
            } else {
                g.fillRect(x + 1, (y + 1) + (unitHeight * sub), 8, unitHeight);
            }
        }
    }

    // Returns the scroll bar segment under the pointer, or current if the pointer is outside the bar.
    public static int getTouchedIndex(int x, int y, int height, int current, int total) {
        if (total < 0) {
            total = 0;
        }
        if (current < 0) {
            current = 0;
        }
        // Only the 10-pixel strip that drawScrollBar draws counts, with strict edges. With height
        // 100 and total 4, a pointer at y + 50 returns 2.
        if (GameCanvas.pointerX > x && GameCanvas.pointerX < x + 10 && GameCanvas.pointerY > y && GameCanvas.pointerY < y + height) {
            for (int i = 0; i <= total; i++) {
                // The lower edge rounds (i * height) / (total + 1) and the upper edge rounds per
                // segment, and both tests are strict. A pointer exactly on an edge matches no
                // segment and falls through to current.
                if (GameCanvas.pointerY > y + ((i * height) / (total + 1)) && GameCanvas.pointerY < y + ((height / (total + 1)) * (i + 1))) {
                    return i;
                }
            }
        }
        return current;
    }

    public static void drawTiledBackground(Graphics g) {
        // Loads the bounds of UI frame 6 into backgroundFrame; its width and height set the tile
        // step.
        GameScreen.uiSprites.computeBounds(backgroundFrame, 6);
        // The <= adds one tile beyond those that fit whole, so a partial tile covers the far edge:
        // a 240-px screen with 64-px tiles draws columns 0 to 3.
        for (int i = 0; i <= GameCanvas.screenHeight / backgroundFrame[3]; i++) {
            for (int n = 0; n <= GameCanvas.screenWidth / backgroundFrame[2]; n++) {
                GameScreen.uiSprites.drawFrame(g, 6, backgroundFrame[2] * n, backgroundFrame[3] * i, false);
            }
        }
    }

    /**
     * Fills pagelines rows, highlights row selectNum and labels only the first args.length rows.
     * Row outlines step by rowHeight - 1, so neighbouring outlines share a line.
     */
    public static void drawListBox(Graphics g, String[] args, int x, int y, int width, int rowHeight, int pagelines, int selectNum) {
        g.setColor(13352821);
        g.fillRect(x, y, width, rowHeight * pagelines);
        g.setColor(15920805);
        g.fillRect(x, y + (rowHeight * selectNum), width, rowHeight);
        g.setColor(13409101);
        for (int i = 0; i < pagelines; i++) {
            g.drawRect(x + 1, (y + 1) + ((rowHeight - 1) * i), width - 2, rowHeight);
        }
        g.setColor(0);
        g.drawRect(x, y, width, rowHeight * pagelines);
        g.setColor(7296039);
        for (int i = 0; i < pagelines; i++) {
            if (i < args.length) {
                // Centring assumes every character is cjkCharWidth wide.
                g.drawString(new StringBuffer().append("").append(args[i]).toString(), x + 1 + (((width - 2) - (args[i].length() * cjkCharWidth)) / 2), ((y + 1) + ((rowHeight - 1) * i)) + (((rowHeight - 1) - fontHeight) / 2), 0);
            }
        }
    }

    public static void drawDialogButtons(Graphics g, int i) {
        // Values above 1 select the first button; a negative value highlights neither.
        if (i > 1) {
            i = 0;
        }
        // The frame is centred and sized for two copies of the first label plus padding.
        GameScreen.drawFrame(g, ((GameCanvas.screenWidth - ((buttonLabels[0].length() * 2) * cjkCharWidth)) - (padding * 10)) / 2, ((GameCanvas.screenHeight - fontHeight) - (padding * 4)) / 2, ((buttonLabels[0].length() * 2) * cjkCharWidth) + (padding * 10), fontHeight + (padding * 4), 15920805, 1);
        for (int k = 0; k < 2; k++) {
            if (i == k) {
                g.setColor(16711680);
            } else {
                g.setColor(3285254);
            }
            // Label k moves right by one label width plus 4 * padding for each index, and the
            // selected label is drawn red.
            g.drawString(buttonLabels[k], ((GameCanvas.screenWidth - ((buttonLabels[k].length() * 2) * cjkCharWidth)) - (padding * 4)) / 2 + ((buttonLabels[k].length() * cjkCharWidth) + (padding * 4)) * k, (GameCanvas.screenHeight - fontHeight) / 2, 0);
        }
    }

    public static void drawProgressBar(Graphics g, int color, int x, int y, int width, int height, int percent) {
        g.setColor(3550763);
        g.fillRect(x, y, width, height);
        g.setColor(color);
        // For example, width 80 at 25 percent fills 20 px. Values over 100 draw past the
        // frame.
        g.fillRect(x, y, (percent * width) / 100, height);
        g.setColor(0);
        g.drawRect(x, y, width, height);
    }

    /**
     * Style 0 draws names[17] on the left and names[16] on the right at the bare screen bottom,
     * style 1 first draws a 25-pixel bar, and other values draw nothing. In style 0 the right
     * label's position assumes it is two characters wide.
     */
    public static void drawBottomLabels(Graphics g, int i) {
        switch (i) {
            case 0:
                g.setColor(16776960);
                g.drawString(GameScreen.names[17], cjkCharWidth / 2, GameCanvas.screenHeight - fontHeight, 0);
                g.drawString(GameScreen.names[16], (GameCanvas.screenWidth - (cjkCharWidth * 2)) - (cjkCharWidth / 2), GameCanvas.screenHeight - fontHeight, 0);
                return;
            case 1:
                GameScreen.drawFrame(g, 0, GameCanvas.screenHeight - 25, GameCanvas.screenWidth, 25, 542571, 7);
                g.setColor(16776960);
                g.drawString(GameScreen.names[17], 5, (GameCanvas.screenHeight - fontHeight) - 3, 0);
                // Anchored RIGHT | TOP, this label ends 5 px from the right edge.
                g.drawString(GameScreen.names[16], GameCanvas.screenWidth - 5, (GameCanvas.screenHeight - fontHeight) - 3, Graphics.RIGHT | Graphics.TOP);
                return;
            default:
                return;
        }
    }

    /**
     * Rounds a positive quotient up: 25 over 10 gives 3 and 20 over 10 gives 2. A negative sum has
     * no positive remainder and so truncates toward zero, and page 0 throws ArithmeticException.
     */
    public static int ceilDiv(int sum, int page) {
        if (sum % page > 0) {
            return (sum / page) + 1;
        }
        return sum / page;
    }

    public static int abs(int i) {
        if (i < 0) {
            return i * -1;
        }
        return i;
    }

    /**
     * Stores corners in the left, top, right, bottom order that the rectangle helpers in Bits
     * read.
     */
    public static void setRect(int[] clip, int left, int top, int right, int bottom) {
        clip[0] = left;
        clip[1] = top;
        clip[2] = right;
        clip[3] = bottom;
    }

    // Draws text clipped to showlen pixels, scrolling it horizontally when it is too wide.
    public static void drawScrollingText(Graphics g, String str, int x, int y, int showlen, int nSteps) {
        // Scrolls only when the text overflows showlen by at least one character width; shorter
        // text is drawn in place.
        if ((str.length() * cjkCharWidth) - showlen >= cjkCharWidth) {
        	g.setClip(x, y, showlen, fontHeight);
            g.drawString(str, x - scrollOffset, y, 0);
            // The text rests at offset 0 for 41 calls while scrollDelay counts up, then moves
            // nSteps per call. Reaching the overflow zeroes scrollDelay, so the end shows for one
            // call before the next call snaps back. With 10 characters of 12 px in 80 px the
            // overflow is 40, and nSteps 2 scrolls for 20 calls.
            if (scrollOffset >= (str.length() * cjkCharWidth) - showlen || scrollDelay <= 40) {
            	Display2.scrollOffset = 0;
            	Display2.scrollDelay++;
            } else {
            	Display2.scrollOffset += nSteps;
                if (Display2.scrollOffset >= (str.length() * cjkCharWidth) - showlen) {
                	Display2.scrollDelay = 0;
                }
            }
        } else {
            g.drawString(str, x, y, 0);
        }
        // Both paths end by restoring a full-screen clip, which also drops any clip the caller had
        // set.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Call when the scrolled string changes, so the new one starts at its left edge with a fresh
     * pause.
     */
    public static void resetScroll() {
       scrollOffset = 0;
       scrollDelay = 0;
    }
   
    public static void drawButton(Graphics g, String str, int x, int y, int width, int height, int style) {
        if (style == 0) {
            g.setColor(9860155);
            g.fillRect(x, y, width, height);
            g.setColor(3285254);
            g.drawRect(x, y, width, height);
            // Labels are centred on the button. Styles 1 and 3 use the bitmap font at y + 1 without
            // vertical centring, and unknown styles draw nothing.
            g.drawString(str, x + (width / 2), (y + ((height - fontHeight) / 2)), Graphics.HCENTER | Graphics.TOP);
        } else if (style == 1) {
            g.setColor(7296039);
            g.fillRect(x, y, width, height);
            g.setColor(3285254);
            g.drawRect(x, y, width, height);
            GameScreen.fonts[3].drawText(str, g, x + (width / 2), y + 1, Graphics.HCENTER | Graphics.TOP);
        } else if (style == 2) {
            g.setColor(3011823);
            g.fillRect(x, y, width, height);
            g.setColor(31639);
            g.drawRect(x, y, width, height);
            g.setColor(3285254);
            g.drawString(str, x + (width / 2), y + (height - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
        } else if (style == 3) {
            g.setColor(9860155);
            g.fillRect(x, y, width, height);
            g.setColor(3285254);
            g.drawRect(x, y, width, height);
            GameScreen.fonts[3].drawText(str, g, x + (width / 2), y + 1, Graphics.HCENTER | Graphics.TOP);
        } else if (style == 4) {
            g.setColor(7296039);
            g.fillRect(x, y, width, height);
            g.setColor(3285254);
            g.drawRect(x, y, width, height);
            // Same fill and outline as style 1, but with system-font text in a light colour
            // instead of the bitmap font.
            g.setColor(15920805);
            g.drawString(str, x + (width / 2), y + (height - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
