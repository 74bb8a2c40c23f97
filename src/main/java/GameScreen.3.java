import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    public static boolean autoToggle = false;
    public static boolean encounterEnabled = true;
    public static boolean settingEnabled = true;
    public static boolean inTown;
    public static boolean isWaiting = false;
    public static boolean confirmed = false;
    public static int[] markerPos = new int[2];
    /**
     * Record-store names of the three save slots, indexed by menuLevel, so menuLevel must stay
     * within 0..2 wherever a slot is saved or loaded.
     */
    public static final String[] baxianNames = {"baxian1", "baxian2", "baxian3"};
    static int sceneParam;
    static Image[] images;
    static int[] bonusSlots;
    static String[] names;
    static int chunkColumns;
    static int currentChunk = -1;
    static int sceneTimer;
    static Cursor cursor;
    static Cursor dialogBox;
    static Cursor effectSprite;
    static Widget mainWidget;
    static Widget menuWidget;
    static Widget hudWidget;
    static Widget popupWidget;
    static Image titleImage;
    static Image gameImage;
    static Image groundImage;
    static Image cursorImage;
    static int bgOffsetX;
    static int bgOffsetY;
    static int frameTick;
    static int scrollY;
    static int cloudX;
    static int cloudY;
    boolean isActive = false;
    static int[] borderRect = new int[6];
    static int[] listRect = new int[6];
    static TextLayout[] fonts;
    static Font2 currentTask;
    static boolean dialogPending;
    static int screenLockTick;
    static boolean buildMode;
    static byte[] recordBytes = new byte[8];
    static int stepCount;
    static int cursorPos2;
    static int coins;
    static int rowIndex;
    static int columnIndex;
    static boolean active;
    static boolean fightMode;
    static int battleTick;
    static int pendingAction;
    static int cursorStep;
    static boolean enemySide;
    static int cursorIndex2;
    static int stageIndex;
    static Image bgImage;
    /**
     * Holds a single row, so initialStats.length - 1 is 0 and the first stage is also the last one
     * when the camera reaches an exit.
     */
    static final short[][] initialStats = {{4, 0, 3, 152, 320}};
    static boolean isMusicPlaying;
    static int currentTrack;
    static int gameState;
    static int frameCounter;
    static int action;
    static int bonusPoints;
    /**
     * Value written to gameState by the resume prompt (scene 28). No case matches it, so the
     * switch draws nothing until something sets a real scene.
     */
    public static int noSelection = -100;
    static int attackBonus;
    public static final int[][] keyMappings = {{50, 16384}, {56, 16385}, {52, 16386}, {54, 16387}, {53, 16388}};
    static boolean scrollingText = false;
    public static Image bgImage2;
    public static String[] cgLines;
    public static int menuCount;
    static boolean isTutorial = false;
    static int colorTint = 1426063360;
    public static short[][] rainParticles = new short[200][4];
    static boolean rainInit = true;
    static boolean dimOverlay = false;
    static int[] overlayPixels;
    static boolean busy = false;
    static int scrollOffset;
    static int cursorIndex;
    /**
     * One entry per save slot. A non-empty entry makes saving into that slot ask before
     * overwriting (scene 25).
     */
    String[] emptyLabels = {"", "", ""};
    public static int menuLevel;
    public static int chapterNo = 1;
    public static int sectionNo = 1;
    public static boolean hasStarted = false;
    public static boolean encounterToggleAllowed = true;
    String[] tipTexts;
    byte lineIndex;
    int selectedIndex;
    /**
     * Chunks where saving is allowed through the confirmed path of scene 20 while debugData[2] is
     * 0.
     */
    public static int[] townLevels = {0, 4, 5, 6, 7, 8, 9, 11, 13};
    public static boolean menuLocked = false;
    private static byte[] debugData = {0, 0, 0, 0, 0};
    public static boolean isNightMode = false;
    static byte betAmount = 1;
    static int lastTick = 0;
    static boolean buyDialogOpen = false;
    static int[] panelColors = {0, 0, 14325802, 7875080, 14403208, 15529661};
    static GameData player = null;
    int pendingAxis;
    static int lastIndex = -1;

    /**
     * Draws one frame of the current scene chosen by gameState and handles that scene's input. It
     * always returns true. The resume prompt at the end is drawn after the switch, so it covers
     * whatever scene was painted this frame.
     */
    public boolean renderScene(Graphics graphics) {
        graphics.setFont(GameCanvas.smallFont);
        // key code 42 toggles random encounters
        if (encounterToggleAllowed && GameCanvas.consumeKey(42)) {
            encounterEnabled = !encounterEnabled;
            // The flag flips even while fighting, building, in a cutscene or busy. Only the
            // on-screen message is held back then.
            if (!fightMode && !buildMode && !GameData.cutsceneActive && !busy) {
                // Encounters turned back on are reported as no-encounter mode off, and turned off
                // as no-encounter mode on.
                if (encounterEnabled) {
                    showSystemMessage("不遇敌模式关闭");
                } else {
                    showSystemMessage("不遇敌模式开启");
                }
            }
        }
        // Incremented before the switch. Scene 5 then replaces it with the result of
        // enterSceneCount, so its progress steps are decided there.
        frameCounter++;
        switch (gameState) {
            case 0:
                setScene(15);
                break;
            case 1:
                GameCanvas.fillScreen(0);
                dialogBox.paint(graphics);
                if (dialogBox.finished) {
                    cursor.setAnimation(0, 15);
                    cursor.moveTo(GameCanvas.centerX, GameCanvas.centerY);
                    // The track id is read from cursor.data before cursor is released and nulled.
                    // Swapping these steps would read a released sprite.
                    playTrack(cursor.data.trackId);
                    cursor.release(true);
                    cursor = null;
                    dialogBox.release(true);
                    dialogBox = null;
                    // Both sprites are nulled first so the collection can reclaim them before the
                    // title scene loads.
                    System.gc();
                    setScene(4);
                }
                break;
            case 2:
                GameCanvas.fillScreen(16777215);
                cursor.paint(graphics);
                if (cursor.finished) {
                    playTrack(cursor.data.trackId);
                    cursor.release(true);
                    cursor = null;
                    dialogBox.release(true);
                    dialogBox = null;
                    System.gc();
                    setScene(4);
                }
                break;
            case 4:
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                bgOffsetX--;
                bgOffsetY--;
                // The background drifts one pixel left and up per frame. Once it is a full span
                // (screen width plus borderRect[5]) off the left, it wraps to the same distance on
                // the right.
                if (bgOffsetX < -(GameCanvas.screenWidth + borderRect[5])) {
                    bgOffsetX = GameCanvas.screenWidth + borderRect[5];
                }
                if (bgOffsetY < -(GameCanvas.screenWidth + borderRect[5])) {
                    bgOffsetY = GameCanvas.screenWidth + borderRect[5];
                }
                graphics.drawImage(bgImage, GameCanvas.centerX, 0, 17);
                // The menu panel slides in 6 px per frame until it reaches centerX minus half of
                // listRect[1]. Input is accepted only after that point, once isActive is set.
                if (frameTick < GameCanvas.centerX - (listRect[1] >> 1)) {
                    frameTick += 6;
                } else {
                    isActive = true;
                }
                if (scrollY > GameCanvas.centerX - (listRect[3] >> 1)) {
                    scrollY -= 7;
                }
                if (cloudX < -listRect[4]) {
                    cloudX = GameCanvas.screenWidth;
                }
                if (cloudY < -listRect[4]) {
                    cloudY = GameCanvas.screenWidth;
                }
                updateSprites(graphics);
                if (isActive) {
                    updateIndex(2);
                    String label = names[0 + attackBonus];
                    // Entry 2 is the music toggle, so its label gets names[7] or names[8] appended
                    // to show the current state.
                    if (attackBonus == 2) {
                        label = label + (isMusicPlaying ? names[7] : names[8]);
                    }
                    // The 220 px height check raises the label 10 px higher on short screens.
                    fonts[5].drawText("h", graphics, GameCanvas.centerX + 3, GameCanvas.screenHeight - (GameCanvas.screenHeight > 220 ? 26 : 36), 17);
                    fonts[5].drawText(label, graphics, GameCanvas.centerX + 1, GameCanvas.screenHeight - (GameCanvas.screenHeight > 220 ? 23 : 33), 17);
                }
                if (GameCanvas.consumeKey(32772) && isActive) {
                    // Cleared so one press is handled only once. It becomes true again next frame
                    // because frameTick is already at its mark.
                    isActive = false;
                    switch (attackBonus) {
                        case 0:
                            // New game starts only when requestPay returns true. On false the menu
                            // simply stays, with nothing reset.
                            if (SmsPayManager.getInstance().requestPay((byte) 1)) {
                                clearSprites();
                                rainInit = true;
                                // The new-game reset. Scene 22's skip path repeats exactly this
                                // list, so both places need the same changes.
                                updateState(-3);
                                chapterNo = 1;
                                sectionNo = 1;
                                hasStarted = false;
                                GameData.storyFlag = false;
                                GameData.needsRefresh = true;
                                encounterToggleAllowed = false;
                            }
                            break;
                        case 1:
                            if (SmsPayManager.getInstance().requestPay((byte) 1)) {
                                inTown = false;
                                refreshSlots();
                                setScene(20);
                            }
                            break;
                        case 2:
                            isMusicPlaying = !isMusicPlaying;
                            if (isMusicPlaying) {
                                playTrack(0, -1);
                            } else {
                                stopTrack();
                            }
                            break;
                        case 3:
                            setScene(9);
                            break;
                        case 4:
                            setScene(10);
                            break;
                        case 6:
                            // Entry 5 has no case and does nothing. Entry 6 ends the main loop.
                            GameCanvas.running = false;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 5:
                frameCounter = enterSceneCount(currentChunk, frameCounter);
                GameCanvas.fillScreen(0);
                graphics.drawImage(titleImage, GameCanvas.centerX, GameCanvas.centerY - 70, 17);
                graphics.setColor(16777215);
                graphics.drawString("载入中...", GameCanvas.centerX, GameCanvas.centerY + 50, 17);
                // Loading bar: the clip width grows with frameCounter and covers the screen at
                // 130. For example, width 240 with frameCounter 65 reveals 120 px.
                graphics.setClip(0, GameCanvas.screenHeight - 90, frameCounter * GameCanvas.screenWidth / 130, 90);
                for (int i = 0; i < listRect[0]; i++) {
                    graphics.drawImage(groundImage, i * listRect[1], GameCanvas.screenHeight - 40, 0);
                }
                // The runner sprite and the gameImage marker follow the right edge of the revealed
                // strip.
                dialogBox.setPosition(frameCounter * GameCanvas.screenWidth / 130 - 20, GameCanvas.screenHeight - 46, false);
                dialogBox.paint(graphics);
                graphics.drawImage(gameImage, frameCounter * GameCanvas.screenWidth / 130, GameCanvas.screenHeight - 53, 24);
                drawScrollText(graphics, tipTexts[lineIndex], 10, 20, GameCanvas.screenWidth - 20, 80, 16777215, false);
                // Exact match. Scene 7 is entered only if frameCounter lands on 130 itself, not if
                // it skips past it.
                if (frameCounter == 130) {
                    // Steps to the next loading tip for the next load, wrapping to the first one
                    // after the last.
                    if (++lineIndex > tipTexts.length - 1) {
                        lineIndex = 0;
                    }
                    // The loading art is dropped before the map scene so its memory is free while
                    // the chunk runs.
                    titleImage = null;
                    gameImage = null;
                    groundImage = null;
                    dialogBox.dispose(true);
                    dialogBox = null;
                    // -1 means no scene has been entered yet, so the next map entry is treated as
                    // a fresh start.
                    GameData.lastSceneId = -1;
                    Camera.reset();
                    setScene(7);
                }
                break;
            case 6:
                if (GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16390)) {
                    currentChunk = attackBonus;
                    setScene(14);
                    break;
                }
                if (GameCanvas.consumeKey(16389)) {
                    setScene(4);
                }
                break;
            case 7:
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (!busy) {
                    // Scene 7 is either the live map or, while scrollingText is set, the scrolling
                    // CG text below.
                    if (!scrollingText) {
                        if (lastIndex >= 0) {
                            GameCanvas.clearKeys();
                        }
                        // autoToggle is never cleared here, so while it stays set the hero's auto
                        // mode flips on every frame.
                        if (autoToggle) {
                            GameData.hero.autoMode = !GameData.hero.autoMode;
                        }
                        Camera.paint(graphics);
                        if (isTutorial) {
                            // The buffer is shared with the dim overlay below. It is filled only
                            // while null, so whichever branch allocates it first fixes the colour
                            // both of them draw.
                            if (overlayPixels == null) {
                                overlayPixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
                                for (int i = 0; i < GameCanvas.screenWidth * GameCanvas.screenHeight; i++) {
                                    overlayPixels[i] = colorTint;
                                }
                            }
                            // processAlpha is true, so the top byte of each pixel is applied as
                            // alpha and the map shows through.
                            graphics.drawRGB(overlayPixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
                        }
                        if (dimOverlay) {
                            if (overlayPixels == null) {
                                overlayPixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
                                for (int i = 0; i < GameCanvas.screenWidth * GameCanvas.screenHeight; i++) {
                                    overlayPixels[i] = 1426063360;
                                }
                            }
                            graphics.drawRGB(overlayPixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
                            drawRain(graphics);
                        } else if (!rainInit && rainParticles != null) {
                            rainParticles = null;
                            overlayPixels = null;
                        }
                        if (active) {
                            drawDialog(graphics);
                            if (GameCanvas.consumeKey(16390)) {
                                closeDialog();
                            }
                        }
                        // The main HUD menu is drawn only when no dialog, fight, build screen,
                        // transition or cutscene owns the screen.
                        if (!active && !fightMode && !buildMode && lastIndex < 0 && !GameData.cutsceneActive) {
                            drawMainMenu(graphics);
                        }
                        if (fightMode) {
                            drawMenu2(graphics);
                        }
                        if (buildMode) {
                            drawScreen(graphics);
                        }
                        if (lastIndex >= 0) {
                            drawTransition(graphics);
                        }
                        if (Camera.exitReached) {
                            dimOverlay = false;
                            Camera.stop();
                            // Exit targets within 0..chunkColumns-1 load that chunk through the
                            // loading scene. -2 opens the scene 12 prompt. Any other target either
                            // ends the run at the title (last stage) or advances to the next
                            // stage.
                            if (Camera.exitTarget >= 0 && Camera.exitTarget < chunkColumns) {
                                currentChunk = Camera.exitTarget;
                                setScene(5);
                            } else if (Camera.exitTarget == -2) {
                                refreshSlots();
                                setScene(12);
                            } else if (stageIndex == initialStats.length - 1) {
                                setScene(4);
                            } else {
                                stageIndex++;
                                updateState(-1);
                            }
                        } else if (!fightMode && !buildMode && !GameData.cutsceneActive && !dimOverlay && !menuLocked) {
                            if (GameCanvas.consumeKey(16389)) {
                                setScene(8);
                            } else if (GameCanvas.consumeKey(16390)) {
                                setScene(23);
                            } else if (GameData.nearbyNpc != null && (GameCanvas.consumeKey(32772) || GameData.nearbyNpc.isTouched(GameData.touchRect))) {
                                switch (GameData.nearbyNpc.npcType) {
                                    case 95:
                                        GameData.talkTo(GameData.nearbyNpc);
                                        break;
                                    case 97:
                                        // Type 97 needs at least one of item 106. That item is
                                        // spent and the game autosaves into the current slot.
                                        // Without it, scene 30 asks the player instead.
                                        if (GameData.itemCounts[106] > 0) {
                                            GameData.openChest(GameData.nearbyNpc);
                                            GameData.itemCounts[106]--;
                                            // Save order: slot data, then person state, then
                                            // settings, then the slot list is refreshed so labels
                                            // match the new save.
                                            GameData.saveSlot(baxianNames[menuLevel], 2);
                                            savePersonState(baxianNames[menuLevel]);
                                            GameData.saveSettings(baxianNames[menuLevel]);
                                            refreshSlots();
                                            break;
                                        }
                                        gameState = 30;
                                        System.out.println("没有金钥匙！！");
                                        break;
                                    default:
                                        GameData.hero.faceTarget(GameData.nearbyNpc);
                                        startScript(GameData.nearbyNpc.scriptId());
                                        break;
                                }
                            }
                        }
                        if (!fightMode) {
                            graphics.setColor(16711680);
                            graphics.drawString(mapNames[currentChunk], 10, 10, 0);
                        }
                        break;
                    }
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (GameCanvas.isKeyHeld(32772)) {
                        menuCount -= 5;
                    } else {
                        menuCount -= 2;
                    }
                    // Text taller than the screen scrolls until the last line reaches the bottom.
                    // Shorter text stops with its last line at centerY. Lines are spaced 25 px.
                    if (cgLines.length * GameCanvas.smallFont.getHeight() > GameCanvas.screenHeight) {
                        // Example: 10 lines on a 320 px screen stop at 320 - 250 = 70.
                        if (menuCount < GameCanvas.screenHeight - cgLines.length * 25) {
                            menuCount = GameCanvas.screenHeight - cgLines.length * 25;
                        }
                        // Leaving needs menuCount to equal the stop point exactly. The clamp above
                        // makes sure it gets there.
                        if (menuCount == GameCanvas.screenHeight - cgLines.length * 25 && (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(16388))) {
                            scrollingText = false;
                        }
                    } else {
                        if (menuCount < GameCanvas.centerY - cgLines.length * 25) {
                            menuCount = GameCanvas.centerY - cgLines.length * 25;
                        }
                        if (menuCount == GameCanvas.centerY - cgLines.length * 25 && (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(16388))) {
                            scrollingText = false;
                        }
                    }
                    if (bgImage2 != null) {
                        graphics.drawImage(bgImage2, GameCanvas.screenWidth / 2, bgImage2.getHeight() / 2, 3);
                    }
                    graphics.setColor(0);
                    if (cgLines != null) {
                        for (int i = 0; i < cgLines.length; i++) {
                            if (menuCount + i * 25 <= GameCanvas.screenHeight && menuCount + i * 25 >= 0) {
                                graphics.drawString(cgLines[i], GameCanvas.centerX, menuCount + i * 25, 17);
                            }
                        }
                    }
                }
                break;
            case 8:
                MenuScreen.paint(graphics);
                break;
            case 9:
            case 10:
                drawFrame(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 15787678, 2);
                updateScroll(currentTask);
                // Scene 9 draws page 0 and scene 10 draws page 1. Any of the three keys leaves.
                drawScene(graphics, gameState == 9 ? 0 : 1, 0, 0, false);
                if (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16390)) {
                    // When action is 8, the return always uses mode 3 and also sets bonusPoints to
                    // 3.
                    if (action == 8) {
                        enterScene(action, 3);
                        bonusPoints = 3;
                    } else {
                        enterScene(action, gameState == 9 ? 3 : 4);
                    }
                }
                break;
            case 12:
                drawDialog(graphics, names[20], names[24], names[25], true);
                if (GameCanvas.consumeKey(16390)) {
                    setScene(4);
                } else if (GameCanvas.consumeKey(16389)) {
                    inTown = false;
                    setScene(20);
                }
                break;
            case 13:
                drawDialog(graphics, names[18], names[24], names[25], true);
                if (GameCanvas.consumeKey(16390)) {
                    setScene(4);
                } else if (GameCanvas.consumeKey(16389)) {
                    setScene(26);
                }
                break;
            case 14:
                drawLevelInfo(graphics);
                if (GameCanvas.consumeKey(16389)) {
                    setScene(4);
                } else if (GameCanvas.consumeKey(16390) || GameCanvas.consumeKey(32772)) {
                    setScene(5);
                }
                break;
            case 15:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(1192779);
                graphics.fillRect(2, GameCanvas.screenHeight - 21, 18, 18);
                graphics.fillRect(GameCanvas.screenWidth - 21, GameCanvas.screenHeight - 21, 18, 18);
                graphics.setColor(12176844);
                graphics.drawLine(0, GameCanvas.screenHeight - 30, GameCanvas.screenWidth, GameCanvas.screenHeight - 30);
                graphics.drawRect(1, GameCanvas.screenHeight - 22, 20, 20);
                graphics.drawRect(GameCanvas.screenWidth - 22, GameCanvas.screenHeight - 22, 20, 20);
                graphics.setColor(362688);
                graphics.drawLine(0, GameCanvas.screenHeight - 29, GameCanvas.screenWidth, GameCanvas.screenHeight - 29);
                graphics.drawRect(2, GameCanvas.screenHeight - 21, 18, 18);
                graphics.drawRect(GameCanvas.screenWidth - 21, GameCanvas.screenHeight - 21, 18, 18);
                graphics.setColor(1130591);
                graphics.drawLine(0, GameCanvas.screenHeight - 28, GameCanvas.screenWidth, GameCanvas.screenHeight - 28);
                graphics.drawImage(cursorImage, GameCanvas.screenWidth >> 1, 50, 17);
                graphics.setColor(16777215);
                graphics.drawString(names[29], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 55, 17);
                graphics.drawString(names[24], 3, GameCanvas.screenHeight - 1, 36);
                graphics.drawString(names[25], GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 1, 40);
                if (GameCanvas.consumeKey(16390) || GameCanvas.consumeKey(32772)) {
                    isMusicPlaying = false;
                    setScene(4);
                } else if (GameCanvas.consumeKey(16389)) {
                    isMusicPlaying = true;
                    setScene(4);
                }
                break;
            case 16:
                // Menu modes 4 and 3 take over the whole scene and skip the shop below.
                if (GameData.menuMode == 4) {
                    MenuScreen.taskScreen.handleInput();
                    MenuScreen.taskScreen.paint(graphics);
                    break;
                }
                if (GameData.menuMode == 3) {
                    MenuScreen.potionScreen.draw(graphics);
                    break;
                }
                drawScene(graphics, bonusPoints, 4, 5, false);
                if (buildMode) {
                    drawScreen(graphics);
                    break;
                }
                switch (bonusPoints) {
                    case 4:
                        if (buyDialogOpen) {
                            if (GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16389)) {
                                // A purchase needs money of at least lastTick. That amount is
                                // deducted and betAmount of the item under cursorIndex +
                                // scrollOffset is added.
                                if (lastTick <= GameData.money) {
                                    buyDialogOpen = !buyDialogOpen;
                                    GameData.money -= lastTick;
                                    GameData.addItem(BalanceTables.groupIds[GameData.shopIndex][cursorIndex + scrollOffset], betAmount);
                                    // The quantity returns to 1 after both buying and cancelling,
                                    // so each dialog opens at one.
                                    betAmount = 1;
                                } else {
                                    showSystemMessage("金钱不足!");
                                }
                            }
                            if (GameCanvas.consumeKey(16390)) {
                                buyDialogOpen = !buyDialogOpen;
                                betAmount = 1;
                            }
                        } else {
                            if (GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16389)) {
                                buyDialogOpen = !buyDialogOpen;
                            }
                            if (GameCanvas.consumeKey(16390)) {
                                // The list position is reset on leaving the shop, so the next shop
                                // opens at the top.
                                cursorIndex = 0;
                                scrollOffset = 0;
                                setScene(7);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                drawScene(graphics, bonusPoints);
                if (buildMode) {
                    drawScreen(graphics);
                }
                if (GameCanvas.consumeKey(32772) && !buildMode) {
                    switch (bonusPoints) {
                        case 0:
                        case 1: {
                            enemySide = BalanceTables.eventEntries[scrollOffset][5] == 1;
                            // Mode 0 reads the skill id from stats starting at 38, and mode 1
                            // reads it from itemSkills starting at 1. The counts sit just before
                            // the lists, in stats[37] and itemSkills[0].
                            cursorStep = bonusPoints == 0 ? (int) player.stats[38 + scrollOffset + cursorIndex] : (int) player.itemSkills[1 + scrollOffset + cursorIndex];
                            short skillCount = bonusPoints == 0 ? player.stats[37] : player.itemSkills[0];
                            int selected = 0;
                            // Cost grows 5 per point of stats[0] above 1. For example, a base of
                            // 10 with stats[0] = 3 costs 10 + 15 - 5 = 20.
                            int manaCost = BalanceTables.eventEntries[cursorStep][6] + player.stats[0] * 5 - 5;
                            // With a skill count of 0, neither branch runs and the press does
                            // nothing.
                            if (player.getStat(13) >= manaCost && skillCount != 0) {
                                scrollOffset = 0;
                                cursorIndex = 0;
                                // Entries whose column 5 is 1 target one side and all others
                                // target the other. The cursor animation below follows the same
                                // choice.
                                pendingAxis = BalanceTables.eventEntries[cursorStep][5] == 1 ? 1 : 0;
                                cursorIndex2 = GameData.pickTarget(pendingAxis, false);
                                pendingAction = 6;
                                setScene(7);
                                if (pendingAxis == 1) {
                                    cursor.setAnimation(57, 15);
                                } else {
                                    cursor.setAnimation(59, 15);
                                }
                            }
                            if (player.getStat(13) < manaCost && skillCount != 0) {
                                showSystemMessage("魔法值不足!");
                            }
                            break;
                        }
                        case 2:
                            cursor.setAnimation(59, 15);
                            cursorStep = LevelSelect.currentLevel();
                            if (cursorStep != 0) {
                                pendingAction = 12;
                                setScene(7);
                                // Item 105 is spent and applied at once, without picking a target.
                                if (cursorStep == 105) {
                                    GameData.itemCounts[105]--;
                                    activateBuff();
                                    break;
                                }
                                cursorIndex2 = GameData.pickTarget(0, false);
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (GameCanvas.consumeKey(16390) && !buildMode) {
                    // Cancel returns to the map with the build screen open at position 5 and the
                    // list reset.
                    cursorPos2 = 5;
                    scrollOffset = 0;
                    cursorIndex = 0;
                    buildMode = true;
                    setScene(7);
                }
                break;
            case 18:
                drawDialog(graphics, names[21], names[24], names[25], true);
                if (GameCanvas.consumeKey(16389)) {
                    Camera.stop();
                    setScene(4);
                } else if (GameCanvas.consumeKey(16390)) {
                    if (isTutorial) {
                        isTutorial = false;
                        overlayPixels = null;
                    }
                    setScene(23);
                    // The in-game menu reopens with entry 4 selected.
                    attackBonus = 4;
                }
                break;
            case 19:
                drawDialog(graphics, names[22], names[24], names[25], true);
                if (GameCanvas.consumeKey(16389)) {
                    setScene(20);
                } else if (GameCanvas.consumeKey(16390)) {
                    setScene(8);
                    bonusPoints = 3;
                    attackBonus = 4;
                }
                break;
            case 20:
                drawMenu(graphics);
                if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(16389)) {
                    // inTown means this list saves. Otherwise it loads the chosen slot.
                    if (inTown) {
                        System.out.println("levelID = " + currentChunk);
                        if (debugData[2] == 0) {
                            // Always true, so a key press saves in any chunk. Only the confirmed
                            // path below checks townLevels.
                            if (1 != 0) {
                                // An occupied slot goes to the overwrite prompt. An empty one is
                                // written at once.
                                if (!emptyLabels[menuLevel].equals("")) {
                                    gameState = 25;
                                } else {
                                    GameData.saveSlot(baxianNames[menuLevel], 2);
                                    savePersonState(baxianNames[menuLevel]);
                                    GameData.saveSettings(baxianNames[menuLevel]);
                                    refreshSlots();
                                }
                            }
                        } else if (!emptyLabels[menuLevel].equals("")) {
                            gameState = 25;
                        } else {
                            GameData.saveSlot(baxianNames[menuLevel], 2);
                            savePersonState(baxianNames[menuLevel]);
                            GameData.saveSettings(baxianNames[menuLevel]);
                            refreshSlots();
                        }
                    } else {
                        if (action != 23) {
                            // Coming from the in-game menu (action 23) the current sprites are
                            // kept, and from elsewhere they are cleared first.
                            clearSprites();
                        }
                        // Person state is loaded before the slot, and updateState(-2) runs only
                        // after both are loaded.
                        loadPersonState(baxianNames[menuLevel]);
                        GameData.loadSlot(baxianNames[menuLevel]);
                        updateState(-2);
                        GameData.needsRefresh = true;
                        busy = false;
                    }
                }
                // Same save and load handling as the key press above, triggered once by confirmed,
                // which is cleared first.
                if (confirmed) {
                    confirmed = false;
                    if (inTown) {
                        System.out.println("levelID = " + currentChunk);
                        if (debugData[2] == 0) {
                            boolean allowed = false;
                            int i = 0;
                            while (i < townLevels.length) {
                                if (townLevels[i] == currentChunk) {
                                    allowed = true;
                                    break;
                                }
                                i++;
                            }
                            if (allowed) {
                                if (!emptyLabels[menuLevel].equals("")) {
                                    gameState = 25;
                                } else {
                                    GameData.saveSlot(baxianNames[menuLevel], 2);
                                    savePersonState(baxianNames[menuLevel]);
                                    GameData.saveSettings(baxianNames[menuLevel]);
                                    refreshSlots();
                                }
                            }
                        } else if (!emptyLabels[menuLevel].equals("")) {
                            gameState = 25;
                        } else {
                            GameData.saveSlot(baxianNames[menuLevel], 2);
                            savePersonState(baxianNames[menuLevel]);
                            GameData.saveSettings(baxianNames[menuLevel]);
                            refreshSlots();
                        }
                    } else {
                        if (action != 23) {
                            clearSprites();
                        }
                        loadPersonState(baxianNames[menuLevel]);
                        GameData.loadSlot(baxianNames[menuLevel]);
                        updateState(-2);
                        GameData.needsRefresh = true;
                        busy = false;
                    }
                }
                if (GameCanvas.consumeKey(16390)) {
                    // Cancel returns to the scene that opened the list. The in-game menu gets its
                    // save or load entry selected again.
                    setScene(action);
                    if (action == 23) {
                        attackBonus = inTown ? 0 : 1;
                    } else {
                        attackBonus = 1;
                    }
                }
                break;
            case 22:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawSkipButton("", graphics, 1, 1);
                if (GameCanvas.isKeyHeld(32772)) {
                    menuCount -= 5;
                } else {
                    menuCount -= 2;
                }
                // Credits scroll up 2 px per frame, or 5 while the key is held, and stop 40 px
                // above the bottom so the skip button stays clear.
                if (menuCount < GameCanvas.screenHeight - cgLines.length * 25 - 40) {
                    menuCount = GameCanvas.screenHeight - cgLines.length * 25 - 40;
                }
                if (!GameCanvas.pointerIdle) {
                    // The skip rectangle is rebuilt only while the pointer is in use.
                    Display2.setRect(Display2.rect, GameCanvas.screenWidth - GameCanvas.buttonWidth * 2 - 10, GameCanvas.screenHeight - GameCanvas.fontHeight - 6, GameCanvas.screenWidth - GameCanvas.buttonWidth * 2 - 10 + GameCanvas.buttonWidth * 2 + 10,
                            GameCanvas.screenHeight - GameCanvas.fontHeight - 6 + GameCanvas.fontHeight);
                }
                if (GameCanvas.consumeKey(16390) || GameCanvas.pointerInArea(Display2.rect)) {
                    // Skipping drops the text and image, then runs the same new-game reset as the
                    // title menu.
                    cgLines = null;
                    bgImage2 = null;
                    rainInit = true;
                    updateState(-3);
                    chapterNo = 1;
                    sectionNo = 1;
                    hasStarted = false;
                    GameData.storyFlag = false;
                    GameData.needsRefresh = true;
                    encounterToggleAllowed = false;
                }
                if (bgImage2 != null) {
                    graphics.drawImage(bgImage2, GameCanvas.screenWidth / 2, bgImage2.getHeight() / 2, 3);
                }
                graphics.setColor(0);
                if (cgLines != null) {
                    for (int i = 0; i < cgLines.length; i++) {
                        if (menuCount + i * 25 <= GameCanvas.screenHeight - 40 && menuCount + i * 25 >= 0) {
                            graphics.drawString(cgLines[i], GameCanvas.centerX, menuCount + i * 25, 17);
                        }
                    }
                }
                break;
            case 23:
                // Keeps the in-game menu selection within the range passed to enterSceneIndex.
                attackBonus = enterSceneIndex(attackBonus, 0, 5, 1);
                drawScene(graphics, 2, 0, 0, false);
                if (GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16389)) {
                    switch (attackBonus) {
                        case 0:
                            inTown = true;
                            refreshSlots();
                            setScene(20);
                            break;
                        case 1:
                            inTown = false;
                            refreshSlots();
                            setScene(20);
                            break;
                        case 2:
                            isMusicPlaying = !isMusicPlaying;
                            if (!isMusicPlaying) {
                                stopTrack();
                            } else if (fightMode) {
                                playTrack(1, -1);
                            } else {
                                playStateSound();
                            }
                            break;
                        case 3:
                            setScene(9);
                            break;
                        case 4:
                            setScene(18);
                            break;
                        default:
                            break;
                    }
                }
                if (GameCanvas.consumeKey(16390)) {
                    setScene(7);
                }
                // isWaiting runs the selected entry once, the same way the confirm key does, and
                // is cleared first.
                if (isWaiting) {
                    isWaiting = false;
                    switch (attackBonus) {
                        case 0:
                            inTown = true;
                            refreshSlots();
                            setScene(20);
                            break;
                        case 1:
                            inTown = false;
                            refreshSlots();
                            setScene(20);
                            break;
                        case 2:
                            isMusicPlaying = !isMusicPlaying;
                            if (!isMusicPlaying) {
                                stopTrack();
                            } else if (fightMode) {
                                playTrack(1, -1);
                            } else {
                                playStateSound();
                            }
                            break;
                        case 3:
                            setScene(9);
                            break;
                        case 4:
                            setScene(18);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 24:
                GameData.talkTo(GameData.nearbyNpc);
                setScene(7);
                break;
            case 25:
                GameCanvas.fillScreen(0);
                graphics.setColor(16777215);
                graphics.drawString("是否覆盖存档?", GameCanvas.centerX, GameCanvas.centerY, 17);
                graphics.drawString(names[17], 5, GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 3, 0);
                graphics.drawString(names[16], GameCanvas.screenWidth - 5, GameCanvas.screenHeight - GameCanvas.smallFont.getHeight() - 3, 24);
                if (!GameCanvas.pointerIdle) {
                    // Touching the right soft-key area returns to the save list without writing
                    // anything.
                    Display2.setRect(Display2.rect, GameCanvas.screenWidth - Display2.cjkCharWidth * 2 - Display2.cjkCharWidth / 2, GameCanvas.screenHeight - Display2.fontHeight, GameCanvas.screenWidth - Display2.cjkCharWidth * 2 - Display2.cjkCharWidth / 2 + Display2.cjkCharWidth * 2, GameCanvas.screenHeight);
                    if (GameCanvas.pointerInArea(Display2.rect)) {
                        gameState = 20;
                    }
                }
                // Both confirm keys overwrite and return to scene 20. Cancel returns without
                // saving.
                if (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(32772)) {
                    GameData.saveSlot(baxianNames[menuLevel], 2);
                    savePersonState(baxianNames[menuLevel]);
                    GameData.saveSettings(baxianNames[menuLevel]);
                    refreshSlots();
                    gameState = 20;
                } else if (GameCanvas.consumeKey(16390)) {
                    gameState = 20;
                }
                break;
            case 26:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("更多精彩游戏", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 30, 17);
                graphics.drawString("尽在游戏频道", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
                graphics.drawString("wap.portal.example", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 30, 17);
                graphics.setColor(16777215);
                graphics.drawString(names[24], 3, GameCanvas.screenHeight - 1, 36);
                graphics.drawString(names[25], GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 1, 40);
                if (GameCanvas.consumeKey(16390)) {
                    GameCanvas.running = false;
                } else if (GameCanvas.consumeKey(16389)) {
                    // The game exits after the request even when it throws
                    // ConnectionNotFoundException. The exception is only printed.
                    try {
                        GameMidlet.m.platformRequest("http://games.portal.example/gamecms/go/jpgd");
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }
                    GameCanvas.running = false;
                }
                break;
            case 27:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("你确定访问游戏频道", GameCanvas.screenWidth >> 1,
                        (GameCanvas.screenHeight >> 1) - 30, 17);
                graphics.drawString("并退出游戏吗？", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
                graphics.setColor(16777215);
                graphics.drawString(names[24], 3, GameCanvas.screenHeight - 1, 36);
                graphics.drawString(names[25], GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 1, 40);
                if (GameCanvas.consumeKey(16390)) {
                    setScene(4);
                } else if (GameCanvas.consumeKey(16389)) {
                    try {
                        GameMidlet.m.platformRequest("http://games.portal.example/gamecms/go/jpgd");
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }
                    GameCanvas.running = false;
                }
                // The touch areas mirror the soft keys: left goes back to the title, right opens
                // the link and exits.
                if (!GameCanvas.pointerIdle) {
                    graphics.setColor(0x00ff00);
                    Display2.setRect(Display2.rect, 0, GameCanvas.screenHeight - Display2.fontHeight,
                            Display2.cjkCharWidth * 2 + Display2.padding * 2,
                            GameCanvas.screenHeight - Display2.fontHeight + Display2.fontHeight + Display2.padding * 2);
                    if (GameCanvas.pointerInArea(Display2.rect)) {
                        setScene(4);
                    }
                    Display2.setRect(Display2.rect, GameCanvas.screenWidth - 25,
                            GameCanvas.screenHeight - 21, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 1);
                    System.out.println("key");
                    if (GameCanvas.pointerInArea(Display2.rect)) {
                        System.out.println("点击右软键");
                        try {
                            GameMidlet.m.platformRequest("http://games.portal.example/gamecms/go/jpgd");
                        } catch (ConnectionNotFoundException e) {
                            e.printStackTrace();
                        }
                        GameCanvas.running = false;
                    }
                }
                break;
            case 28:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("是否恢复游戏？", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 33);
                graphics.drawString("是", 4, GameCanvas.screenHeight - 2, 36);
                graphics.drawString("否", GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 2, 40);
                if (GameCanvas.consumeKey(16389)) {
                    // Any value matching no case leaves the screen blank until gameState is set
                    // again.
                    gameState = noSelection;
                    System.out.println("gameState===3===" + gameState);
                } else if (GameCanvas.consumeKey(16390)) {
                    GameCanvas.running = false;
                }
                break;
            case 30: {
                int panelWidth = GameCanvas.screenWidth;
                int panelHeight = Display2.fontHeight + 10;
                int buttonSize = Display2.fontHeight + 6;
                drawFrame(graphics, (GameCanvas.screenWidth - panelWidth) / 2, (GameCanvas.screenHeight - panelHeight) / 2, panelWidth, panelHeight, 7296039, 3);
                graphics.setColor(16777215);
                graphics.drawString("金钥匙不足,是否购买？", GameCanvas.centerX, (GameCanvas.screenHeight - panelHeight) / 2 + 5, 17);
                Display2.drawButton(graphics, "是", 10, GameCanvas.centerY + 30, buttonSize, buttonSize, 4);
                Display2.drawButton(graphics, "否", GameCanvas.screenWidth - buttonSize - 11, GameCanvas.centerY + 30, buttonSize, buttonSize, 4);
                // Every answer returns to the map. Nothing is bought here.
                if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(16389)) {
                    gameState = 7;
                } else if (GameCanvas.consumeKey(16390)) {
                    gameState = 7;
                }
                break;
            }
            case 50:
                drawDetailPanel(graphics);
                break;
            default:
                break;
        }
        // Drawn last so it hides the scene. Confirming resumes currentTrack, and cancelling ends
        // the main loop.
        if (isNightMode) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("是否恢复游戏？", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 33);
            graphics.drawString("是", 4, GameCanvas.screenHeight - 2, 36);
            graphics.drawString("否", GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 2, 40);
            if (GameCanvas.consumeKey(16389)) {
                isNightMode = false;
                playTrack(currentTrack, -1);
            } else if (GameCanvas.consumeKey(16390)) {
                GameCanvas.running = false;
            }
        }
        return true;
    }

}
