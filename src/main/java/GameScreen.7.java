import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    public static final String[] BAXIAN_RESOURCES = {"baxian1", "baxian2", "baxian3"};
    static Image[] images;
    static String[] names;
    static Cursor cursor;
    static SpriteSheet currentItem;
    static SpriteSheet cursorItem;
    static BitmapFont[] fonts;
    static int battleTimer;
    static boolean buildMode;
    static int turnCount;
    static int dialogSelected;
    static int rewardValue;
    /**
     * Battle state code that drawScene advances; each case handles one step of a turn.
     */
    static int cursorX2;
    /**
     * Shared counter: the skill or item row in states 6 to 14, and a frame counter in states 9 and
     * 99.
     */
    static int cursorStep;
    static boolean enemySide;
    /**
     * Selected slot during targeting; in state 99 it is reused as the reward phase.
     */
    static int cursorIndex2;
    static int bonusPoints;
    static int anchor;
    static int cursorIndex;
    BattleUnit currentUnit = null;
    public static int stage = 1;
    static boolean fastForward = false;
    static boolean highlightAll = false;
    static BattleUnit player = null;
    static int introDone;
    int pendingAxis;
    int[] costTable;
    /**
     * While this stays -1, state 0 picks a new acting unit.
     */
    static int lastIndex = -1;

    /**
     * Draws one battle frame and advances the turn state once. Key 35 restarts through startGame
     * and skips the rest of the frame.
     */
    public void drawScene(Graphics graphics) {
        if (GameCanvas.consumeKey(35)) {
            startGame();
            return;
        }
        // health bars and buff icons of the enemy side
        for (int index = 0; index < BattleUnit.units[1].length; index++) {
            BattleUnit unit = BattleUnit.units[1][index];
            if (unit != null) {
                graphics.setColor(0);
                int hp = unit.getStat(9);
                int maxHp = unit.getStat(10);
                int barX = unit.posX - Camera.cameraX - 10;
                int barY = unit.posY - Camera.cameraY + 3;
                // Units at 0 hp get neither a bar nor icons; status 3 hides only the bar.
                if (hp != 0) {
                    if (unit.status != 3) {
                        graphics.drawRect(barX, barY, 20, 4);
                        graphics.setColor(16711680);
                        // The fill scales hp to the 19 px inside the border, truncated. For
                        // example, hp 50 of 100 gives 9 px. maxHp must be nonzero or the division
                        // throws ArithmeticException.
                        graphics.fillRect(barX + 1, barY + 1, hp * 19 / maxHp, 3);
                    }
                    // A slotCodes entry of 0 means the slot shows no icon.
                    if (BattleData.slotCodes[unit.skillSlots[0]] != 0) {
                        System.out.println(new StringBuffer().append("ICON_SKILL1 = ").append(unit.skillSlots[0]).toString());
                        // For slot values 3 and 4, a positive skillSlots[2] shows the base frame
                        // and otherwise the next frame.
                        if (unit.skillSlots[0] != 3 && unit.skillSlots[0] != 4) {
                            cursorItem.drawAnim(graphics, BattleData.slotCodes[unit.skillSlots[0]], barX, barY + 6, false);
                        } else if (unit.skillSlots[2] > 0) {
                            cursorItem.drawAnim(graphics, BattleData.slotCodes[unit.skillSlots[0]], barX, barY + 6, false);
                        } else {
                            cursorItem.drawAnim(graphics, BattleData.slotCodes[unit.skillSlots[0]] + 1, barX, barY + 6, false);
                        }
                    }
                    if (BattleData.slotCodes[unit.restSkills[0]] != 0) {
                        System.out.println(new StringBuffer().append("ICON_SKILL2 = ").append(unit.restSkills[0]).toString());
                        if (unit.restSkills[0] != 3 && unit.restSkills[0] != 4) {
                            cursorItem.drawAnim(graphics, BattleData.slotCodes[unit.restSkills[0]], barX + 12, barY + 6, false);
                        } else if (unit.skillSlots[2] > 0) {
                            cursorItem.drawAnim(graphics, BattleData.slotCodes[unit.restSkills[0]], barX + 12, barY + 6, false);
                        } else {
                            cursorItem.drawAnim(graphics, BattleData.slotCodes[unit.restSkills[0]] + 1, barX + 12, barY + 6, false);
                        }
                    }
                }
            }
        }
        switch (cursorX2) {
            case 0:
                if (lastIndex == -1) {
                    player = nextTurnUnit();
                    // When introDone is zero, every panelDelay is cleared and the state stays 0.
                    // nextTurnUnit is then called again on the next frame.
                    if (introDone != 0) {
                        cursorX2 = 1;
                        break;
                    }
                    int total = BattleUnit.sideCounts[0] + BattleUnit.sideCounts[1];
                    for (int index = 0; index < total; index++) {
                        // A flat index is split into side and slot. With sideCounts {3, 2}, index
                        // 4 maps to side 1, slot 1. Every slot below the counts must hold a unit.
                        BattleUnit.units[index < BattleUnit.sideCounts[0] ? 0 : 1][index < BattleUnit.sideCounts[0] ? index : index - BattleUnit.sideCounts[0]].panelDelay = 0;
                    }
                }
                break;
            case 1:
                // A finished unit applies its pending hpDelta to stat 9. If that drops it to 0 or
                // below, the delta is cleared and action 5 is played. State 98 then shows the
                // result.
                if (player.done) {
                    player.setAction(4);
                    player.pose = 15;
                    if (player.adjustStat(9, player.hpDelta) <= 0) {
                        player.hpDelta = 0;
                        player.setAction(5);
                    }
                    cursorX2 = 98;
                    break;
                }
                // A walking or fighting unit skips its turn and goes straight to state 100. A
                // ready unit opens the command menu; any other unit is driven automatically in
                // state 3.
                if (!player.walking && !player.fighting) {
                    if (player.ready) {
                        cursorX2 = 2;
                        showRecipe(5, anchor, player.getStat(7));
                        break;
                    }
                    cursorX2 = 3;
                    break;
                }
                cursorX2 = 100;
                break;
            case 2:
                // dialogSelected is read only once buildMode has cleared; until then the state
                // waits.
                if (!buildMode) {
                    switch (dialogSelected) {
                        case 0:
                            cursorX2 = 0;
                            break;
                        case 6:
                            cursorX2 = 4;
                            enemySide = true;
                            player.mode = 1;
                            cursorStep = 0;
                            cursorIndex2 = BattleUnit.pickSlot(1, false);
                            cursor.setSpot(57, 15);
                            break;
                        case 7:
                        case 8:
                            // Choice 7 gives bonusPoints 0, choice 8 gives 1, and choice 9 gives 2
                            // (and also sets MenuPage.initialized). All three switch to scene 17.
                            bonusPoints = dialogSelected == 7 ? 0 : 1;
                            setScene(17);
                            break;
                        case 9:
                            MenuPage.initialized = true;
                            setScene(17);
                            bonusPoints = 2;
                            break;
                        case 10:
                            // This choice succeeds only when the item check and the block check
                            // pass and a roll below 30 hits. It then runs state 9 with cursorStep
                            // counting frames from 0.
                            if (!BattleUnit.getSlot(1, 0).hasItem(0, 1) && !BattleUnit.isBlocked(0) && isRandomBelow(30)) {
                                cursorStep = 0;
                                cursorX2 = 9;
                                break;
                            }
                            showSystemMessage("\u9003\u8dd1\u5931\u8d25");
                            cursorX2 = 10;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                enemySide = false;
                if (!player.dead && player.skillCosts[0] > 0) {
                    if (player.canUseSkill && isRandomBelow(player.stats[34])) {
                        // Level 24 uses fixed weights instead of a uniform pick. A roll of 1..4
                        // takes entry 1, a roll below 55 (including 0) takes entry 2, and anything
                        // else takes entry 3, so that unit needs at least three entries.
                        if (player.level == 24) {
                            int roll = BattleUnit.roll(100);
                            if (0 < roll && roll < 5) {
                                cursorStep = player.skillCosts[1];
                            } else if (roll < 55) {
                                cursorStep = player.skillCosts[2];
                            } else {
                                cursorStep = player.skillCosts[3];
                            }
                        } else {
                            // skillCosts[0] holds how many entries follow it. choice must stay
                            // below that count so that 1 + choice stays inside the list.
                            int choice = BattleUnit.rollRange(0, player.skillCosts[0]);
                            cursorStep = player.skillCosts[1 + choice];
                        }
                        cursorX2 = 11;
                        break;
                    }
                    // This is a second roll at the same chance. It is reached when canUseSkill is
                    // false or the first roll failed, and it always uses entry 1.
                    if (isRandomBelow(player.stats[34])) {
                        cursorStep = player.skillCosts[1];
                        cursorX2 = 11;
                        break;
                    }
                }
                // This is a plain attack on a unit picked from side 0. The unit stands 40 px left
                // of its target, while player-chosen attacks stand 40 px right. cursorStep is
                // zeroed so later states read row 0.
                player.target = BattleUnit.pickUnit(0, false);
                player.mode = 1;
                cursorStep = 0;
                player.reset();
                player.setPos(player.target.posX - 40, player.target.posY, true);
                player.setAction(3);
                cursorX2 = 5;
                break;
            case 4:
                {
                    int direction = moveCursor(0, -2, 2, 3);
                    pendingAxis = 1;
                    if (direction != 0) {
                        cursorIndex2 = BattleUnit.chooseIndex(pendingAxis, cursorIndex2, direction, false);
                    }
                    // slotKeys holds one row of three per-slot keys for each side, indexed by
                    // pendingAxis * 3, and key % 3 is the slot. Pressing the key of the slot
                    // already under the cursor confirms the target, pressing another slot only
                    // moves the cursor, and keys of units at 0 hp are ignored.
                    int keyCount = BattleUnit.slotKeys.length / 2;
                    for (int key = 0; key < keyCount; key++) {
                        if (GameCanvas.consumeKey(BattleUnit.slotKeys[pendingAxis * 3 + key]) && BattleUnit.units[pendingAxis][key % 3].getStat(9) > 0) {
                            if (cursorIndex2 == key % 3) {
                                // pendingAxis was set to 1 just above, so units[1] and
                                // units[pendingAxis] name the same unit.
                                BattleUnit targetUnit = BattleUnit.units[1][cursorIndex2];
                                player.reset();
                                player.setPos(targetUnit.posX + 40, targetUnit.posY, true);
                                player.setAction(3);
                                player.target = BattleUnit.units[pendingAxis][cursorIndex2];
                                cursorX2 = 5;
                            } else {
                                cursorIndex2 = key % 3;
                            }
                        }
                    }
                    if (!GameCanvas.consumeKey(32772) && !GameCanvas.consumeKey(16389)) {
                        if (GameCanvas.consumeKey(16390)) {
                            cursorX2 = 2;
                            showRecipe(5, anchor, player.getStat(7));
                        }
                        break;
                    }
                    BattleUnit targetUnit = BattleUnit.units[1][cursorIndex2];
                    player.reset();
                    player.setPos(targetUnit.posX + 40, targetUnit.posY, true);
                    player.setAction(3);
                    player.target = BattleUnit.units[pendingAxis][cursorIndex2];
                    cursorX2 = 5;
                    break;
                }
            case 5:
                drawScoreDeltas(graphics, player.target, player.target.pose);
                drawScoreDeltas(graphics, player, player.pose);
                if (player.animDone && player.reachedTarget()) {
                    player.setPos(player.homeX, player.homeY, true);
                    cursorX2 = 100;
                }
                break;
            case 6:
                // Each eventEntries row describes one skill. Column 5 equal to 1 aims at side 1,
                // and column 4 equal to -2 hits the whole side. Column 13 of zero casts in place
                // (action 9, state 7); any other value walks up to the target first (action 8,
                // state 8).
                pendingAxis = BattleData.eventEntries[cursorStep][5] == 1 ? 1 : 0;
                enemySide = pendingAxis != 0;
                if (BattleData.eventEntries[cursorStep][4] == -2) {
                    int keyCount = BattleUnit.slotKeys.length / 2;
                    for (int key = 0; key < keyCount; key++) {
                        if (GameCanvas.consumeKey(BattleUnit.slotKeys[pendingAxis * 3 + key]) && BattleUnit.units[pendingAxis][key % 3].getStat(9) > 0) {
                            // Skill cost taken from stat 13 is column 6 plus 5 for every point of
                            // stats[0] above 1. For example, column 6 = 20 and stats[0] = 3 gives
                            // 20 + 15 - 5 = 30; with stats[0] = 1 the cost equals column 6.
                            player.adjustStat(13, -(BattleData.eventEntries[cursorStep][6] + player.stats[0] * 5 - 5));
                            if (BattleData.eventEntries[cursorStep][13] == 0) {
                                player.setAction(9);
                                player.target = BattleUnit.units[pendingAxis][cursorIndex2];
                                cursorX2 = 7;
                            } else {
                                BattleUnit targetUnit = BattleUnit.units[1][cursorIndex2];
                                player.reset();
                                player.setPos(targetUnit.posX + 40, targetUnit.posY, true);
                                player.setAction(8);
                                player.target = BattleUnit.units[pendingAxis][cursorIndex2];
                                cursorX2 = 8;
                            }
                        }
                    }
                } else {
                    int direction = moveCursor(0, -2, 2, 3);
                    if (direction != 0) {
                        cursorIndex2 = BattleUnit.chooseIndex(pendingAxis, cursorIndex2, direction, false);
                    }
                    int keyCount = BattleUnit.slotKeys.length / 2;
                    for (int key = 0; key < keyCount; key++) {
                        if (GameCanvas.consumeKey(BattleUnit.slotKeys[pendingAxis * 3 + key]) && BattleUnit.units[pendingAxis][key % 3].getStat(9) > 0) {
                            if (cursorIndex2 == key % 3) {
                                player.adjustStat(13, -(BattleData.eventEntries[cursorStep][6] + player.stats[0] * 5 - 5));
                                if (BattleData.eventEntries[cursorStep][13] == 0) {
                                    player.setAction(9);
                                    player.target = BattleUnit.units[pendingAxis][cursorIndex2];
                                    cursorX2 = 7;
                                } else {
                                    BattleUnit targetUnit = BattleUnit.units[1][cursorIndex2];
                                    player.reset();
                                    player.setPos(targetUnit.posX + 40, targetUnit.posY, true);
                                    player.setAction(8);
                                    player.target = BattleUnit.units[pendingAxis][cursorIndex2];
                                    cursorX2 = 8;
                                }
                            } else {
                                cursorIndex2 = key % 3;
                            }
                        }
                    }
                }
                if (GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16389)) {
                    player.adjustStat(13, -(BattleData.eventEntries[cursorStep][6] + player.stats[0] * 5 - 5));
                    if (BattleData.eventEntries[cursorStep][13] == 0) {
                        player.setAction(9);
                        player.target = BattleUnit.units[pendingAxis][cursorIndex2];
                        cursorX2 = 7;
                    } else {
                        BattleUnit targetUnit = BattleUnit.units[1][cursorIndex2];
                        player.reset();
                        player.setPos(targetUnit.posX + 40, targetUnit.posY, true);
                        player.setAction(8);
                        player.target = BattleUnit.units[pendingAxis][cursorIndex2];
                        cursorX2 = 8;
                    }
                }
                // cursorStep and cursorIndex are zeroed before the menu reopens, so no skill row
                // stays selected.
                if (GameCanvas.consumeKey(16390)) {
                    cursorStep = 0;
                    cursorIndex = 0;
                    cursorX2 = 2;
                    showRecipe(5, anchor, player.getStat(7));
                }
                break;
            case 7:
                drawScoreDeltas(graphics, player, player.pose);
                if (BattleData.eventEntries[cursorStep][4] == -2) {
                    for (int index = 0; index < BattleUnit.sideCounts[pendingAxis]; index++) {
                        BattleUnit unit = BattleUnit.units[pendingAxis][index];
                        if (unit != null) {
                            drawScoreDeltas(graphics, unit, player.target.pose);
                        }
                    }
                } else {
                    BattleUnit unit = BattleUnit.units[pendingAxis][cursorIndex2];
                    if (unit != null) {
                        drawScoreDeltas(graphics, unit, unit.pose);
                    }
                }
                // Unlike state 5, this waits only on reachedTarget, not animDone.
                if (player.reachedTarget()) {
                    cursorX2 = 100;
                }
                break;
            case 8:
                drawScoreDeltas(graphics, player, player.pose);
                if (BattleData.eventEntries[cursorStep][4] == -2) {
                    for (int index = 0; index < BattleUnit.sideCounts[pendingAxis]; index++) {
                        BattleUnit unit = BattleUnit.units[pendingAxis][index];
                        if (unit.getStat(9) > 0) {
                            drawScoreDeltas(graphics, unit, unit.pose);
                        }
                    }
                } else {
                    BattleUnit unit = BattleUnit.units[pendingAxis][cursorIndex2];
                    drawScoreDeltas(graphics, unit, unit.pose);
                }
                if (player.reachedTarget()) {
                    player.setPos(player.homeX, player.homeY, true);
                    cursorX2 = 100;
                }
                break;
            case 9:
                BattleUnit.playEffect(0, 8, 0);
                // cursorStep starts at 0, so the pause starts on the 16th frame. The effect still
                // plays on every call, including after that.
                if (++cursorStep > 15) {
                    BattleUnit.setPaused(true);
                }
                break;
            case 10:
                if (!buildMode) {
                    cursorX2 = 100;
                }
                break;
            case 11:
                // Sides are the reverse of state 6: column 5 equal to 1 aims at side 0 here,
                // because the acting unit stands on the other side.
                pendingAxis = BattleData.eventEntries[cursorStep][5] == 1 ? 0 : 1;
                enemySide = BattleData.eventEntries[cursorStep][5] != 1;
                if (BattleData.eventEntries[cursorStep][4] == -2) {}
                if (BattleData.eventEntries[cursorStep][13] == 0) {
                    player.setAction(9);
                    player.target = BattleUnit.pickUnit(pendingAxis, false);
                    cursorX2 = 7;
                    break;
                }
                player.target = BattleUnit.pickUnit(pendingAxis, false);
                player.reset();
                player.setPos(player.target.posX - 40, player.target.posY, true);
                player.setAction(8);
                cursorX2 = 8;
                break;
            case 12:
                {
                    enemySide = false;
                    pendingAxis = 0;
                    // recordData is read in rows of 14 ints per item. Column 8 equal to -2 affects
                    // the whole side, columns 0 and 1 are the hp and mp change, and column 13
                    // selects absolute values (zero) or percentages of the maximum.
                    if (BattleData.recordData[cursorStep * 14 + 8] != -2) {
                        int direction = moveCursor(0, -2, 2, 3);
                        if (direction != 0) {
                            cursorIndex2 = BattleUnit.chooseIndex(pendingAxis, cursorIndex2, direction, false);
                        }
                    }
                    if (!GameCanvas.consumeKey(32772) && !GameCanvas.consumeKey(16389)) {
                        if (GameCanvas.consumeKey(16390)) {
                            MenuPage.resetPage();
                            cursorX2 = 2;
                            showRecipe(5, anchor, player.getStat(7));
                        }
                        break;
                    }
                    MenuPage.resetPage();
                    BattleUnit.setLevel(cursorStep, -1);
                    player.setAction(1);
                    cursorX2 = 13;
                    break;
                }
            case 13:
                if (BattleData.recordData[cursorStep * 14 + 8] == -2) {
                    for (int index = 0; index < BattleUnit.sideCounts[pendingAxis]; index++) {
                        BattleUnit unit = BattleUnit.units[pendingAxis][index];
                        if (unit.getStat(9) > 0) {
                            unit.pose = 15;
                            if (BattleData.recordData[cursorStep * 14 + 13] == 0) {
                                unit.hpDelta = BattleData.recordData[cursorStep * 14 + 0];
                                unit.mpDelta = BattleData.recordData[cursorStep * 14 + 1];
                            } else {
                                // The percentage is taken of max stat 10 (and stat 14 for mp),
                                // truncated. For example, column 0 = 30 and a maximum of 200 gives
                                // +60.
                                unit.hpDelta = BattleData.recordData[cursorStep * 14 + 0] * unit.getStat(10) / 100;
                                unit.mpDelta = BattleData.recordData[cursorStep * 14 + 1] * unit.getStat(14) / 100;
                            }
                            unit.adjustStat(9, unit.hpDelta);
                            unit.adjustStat(13, unit.mpDelta);
                        }
                    }
                } else {
                    BattleUnit unit = BattleUnit.units[pendingAxis][cursorIndex2];
                    if (unit != null && unit.getStat(9) > 0) {
                        unit.pose = 15;
                        if (BattleData.recordData[cursorStep * 14 + 13] == 0) {
                            unit.hpDelta = BattleData.recordData[cursorStep * 14 + 0];
                            unit.mpDelta = BattleData.recordData[cursorStep * 14 + 1];
                        } else {
                            unit.hpDelta = BattleData.recordData[cursorStep * 14 + 0] * unit.getStat(10) / 100;
                            unit.mpDelta = BattleData.recordData[cursorStep * 14 + 1] * unit.getStat(14) / 100;
                        }
                        unit.adjustStat(9, unit.hpDelta);
                        unit.adjustStat(13, unit.mpDelta);
                    }
                }
                // State 13 applies the item exactly once in a single frame; state 14 only draws
                // the result.
                cursorX2 = 14;
                break;
            case 14:
                drawScoreDeltas(graphics, player, player.pose);
                if (BattleData.recordData[cursorStep * 14 + 8] == -2) {
                    for (int index = 0; index < BattleUnit.sideCounts[pendingAxis]; index++) {
                        BattleUnit unit = BattleUnit.units[pendingAxis][index];
                        drawScoreDeltas(graphics, unit, unit.pose);
                    }
                } else {
                    BattleUnit unit = BattleUnit.units[pendingAxis][cursorIndex2];
                    drawScoreDeltas(graphics, unit, unit.pose);
                }
                if (player.reachedTarget()) {
                    cursorX2 = 100;
                }
                break;
            case 88:
                {
                    int frameWidth = GameCanvas.screenWidth;
                    int frameHeight = UiText.fontHeight + 10;
                    int buttonSize = UiText.fontHeight + 6;
                    // The dialog is full screen width and vertically centred. Both the confirm
                    // keys and the back key run the same four exit steps; any other key keeps it
                    // open.
                    drawFrame(graphics, (GameCanvas.screenWidth - frameWidth) / 2, (GameCanvas.screenHeight - frameHeight) / 2, frameWidth, frameHeight, 7296039, 3);
                    graphics.setColor(16777215);
                    graphics.drawString("\u8fd4\u56de\u8bfb\u53d6\u6e38\u620f\u5b58\u6863\uff1f", GameCanvas.centerX,
                            (GameCanvas.screenHeight - frameHeight) / 2 + 5, 17);
                    UiText.drawButton(graphics, "\u662f", 10, GameCanvas.centerY + 30, buttonSize, buttonSize, 4);
                    if (!GameCanvas.consumeKey(16388) && !GameCanvas.consumeKey(16389)) {
                        if (GameCanvas.consumeKey(16390)) {
                            BattleUnit.setPaused(true);
                            Camera.setOffset(-2);
                            player.clearTarget();
                            clearSelectionFlags();
                        }
                        break;
                    }
                    BattleUnit.setPaused(true);
                    Camera.setOffset(-2);
                    player.clearTarget();
                    clearSelectionFlags();
                    break;
                }
            case 98:
                drawScoreDeltas(graphics, player, player.pose);
                if (player.animDone && player.reachedTarget()) {
                    player.hpDelta = 0;
                    if (player.getStat(9) <= 0) {
                        cursorX2 = 101;
                        break;
                    }
                    if (!player.walking && !player.fighting) {
                        if (player.ready) {
                            cursorX2 = 2;
                            showRecipe(5, anchor, player.getStat(7));
                            break;
                        }
                        cursorX2 = 3;
                        break;
                    }
                    cursorX2 = 101;
                }
                break;
            case 99:
                {
                    int advance = 0;
                    // cursorStep counts frames, so a phase auto-advances after 51 frames or
                    // earlier on key 32772. cursorIndex2 serves as the phase number here.
                    if (++cursorStep > 50 || GameCanvas.consumeKey(32772)) {
                        advance = 1;
                        fastForward = false;
                        highlightAll = false;
                        cursorStep = 0;
                    }
                    switch (cursorIndex2) {
                        case 0:
                            if (advance != 0) {
                                int nextValue = BattleUnit.chooseIndex(0, rewardValue, 1, true);
                                if (nextValue > rewardValue) {
                                    rewardValue = nextValue;
                                    showReward(rewardValue, 0);
                                    advance = 0;
                                    break;
                                }
                                if (BattleUnit.rewards[1] > 0) {
                                    showReward(rewardValue, 1);
                                    break;
                                }
                                if (BattleUnit.heroCount > 0) {
                                    rewardValue = 2;
                                    showReward(rewardValue, 2);
                                    break;
                                }
                                cursorIndex2 += 2;
                            }
                            break;
                        case 1:
                            if (advance != 0) {
                                if (BattleUnit.heroCount > 0) {
                                    rewardValue = 2;
                                    showReward(rewardValue, 2);
                                    break;
                                }
                                cursorIndex2++;
                            }
                            break;
                        case 2:
                            if (advance != 0) {
                                rewardValue += 2;
                                // rewardValue steps by 2 while it stays within heroCount * 2. With
                                // heroCount 3, the values 4 and 6 are shown; at 8 the phase
                                // advances.
                                if (rewardValue <= BattleUnit.heroCount * 2) {
                                    showReward(rewardValue, 2);
                                    advance = 0;
                                }
                            }
                            break;
                        case 3:
                            resetState();
                            BattleUnit.setPaused(true);
                            break;
                        case 4:
                            if (advance != 0) {
                                showReward(rewardValue, 3);
                                cursorIndex2 = 0;
                                advance = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // If advance is still 1 after the switch, the phase moves on by one; branches
                    // that clear it repeat the same phase on the next advance. With no rewards and
                    // heroCount 0, phase 0 adds 2 here, ending in phase 3, which resets and
                    // pauses.
                    if (advance != 0) {
                        cursorIndex2++;
                    }
                    break;
                }
            case 100:
                // States 100 and 101 differ only when no save exists: 100 opens the dialog in
                // state 88, while 101 runs the dialog's exit steps directly.
                if (BattleUnit.wasTapped(1)) {
                    startGame();
                    player.clearTarget();
                    clearSelectionFlags();
                    break;
                }
                if (BattleUnit.wasTapped(0)) {
                    if (BattleUnit.hasSave) {
                        cursorIndex2 = 0;
                        cursorStep = 0;
                        rewardValue = 0;
                        BattleUnit.clearCells(0, 7);
                        BattleUnit.refresh();
                        resetState();
                        BattleUnit.setPaused(true);
                        break;
                    }
                    cursorX2 = 88;
                    break;
                }
                // With neither tap, targets are cleared, both sides are reset and the next unit is
                // picked in state 0.
                player.clearTarget();
                clearSelectionFlags();
                cursorX2 = 0;
                BattleUnit.resetSide(1);
                BattleUnit.resetSide(0);
                break;
            case 101:
                if (BattleUnit.wasTapped(1)) {
                    startGame();
                    player.clearTarget();
                    clearSelectionFlags();
                    break;
                }
                if (BattleUnit.wasTapped(0)) {
                    if (BattleUnit.hasSave) {
                        cursorIndex2 = 0;
                        cursorStep = 0;
                        rewardValue = 0;
                        BattleUnit.clearCells(0, 7);
                        BattleUnit.refresh();
                        resetState();
                        BattleUnit.setPaused(true);
                        break;
                    }
                    BattleUnit.setPaused(true);
                    Camera.setOffset(-2);
                    player.clearTarget();
                    clearSelectionFlags();
                    break;
                }
                player.clearTarget();
                clearSelectionFlags();
                cursorX2 = 0;
                BattleUnit.resetSide(1);
                BattleUnit.resetSide(0);
                break;
            default:
                break;
        }
        // Cursors are drawn after the state update so they follow this frame's selection. Side 0
        // cursors sit left of the unit and side 1 cursors sit right.
        if (cursorX2 == 4) {
            pendingAxis = enemySide ? 1 : 0;
            BattleUnit unit = BattleUnit.units[pendingAxis][cursorIndex2];
            if (unit != null) {
                cursor.moveTo(unit.posX - Camera.cameraX + 25, unit.posY - Camera.cameraY - 20, false);
                cursor.paint(graphics);
            }
        }
        if (cursorX2 == 6) {
            // Only column 4 equal to -1 draws a single cursor; any other value marks every living
            // unit on the side.
            if (BattleData.eventEntries[cursorStep][4] == -1) {
                BattleUnit unit = BattleUnit.units[pendingAxis][cursorIndex2];
                if (unit != null) {
                    cursor.moveTo(pendingAxis == 0 ? unit.posX - Camera.cameraX - 25 : unit.posX - Camera.cameraX + 25, unit.posY - Camera.cameraY - 20, false);
                    cursor.paint(graphics);
                }
            } else {
                int count = BattleUnit.sideCounts[pendingAxis];
                for (int index = 0; index < count; index++) {
                    BattleUnit unit = BattleUnit.units[pendingAxis][index];
                    if (unit != null && unit.getStat(9) > 0) {
                        cursor.moveTo(unit.posX - Camera.cameraX + (pendingAxis == 0 ? -15 : 15), unit.posY - Camera.cameraY - 20, false);
                        cursor.paint(graphics);
                    }
                }
            }
        }
        if (cursorX2 == 12) {
            if (BattleData.recordData[cursorStep * 14 + 8] != -2) {
                BattleUnit unit = BattleUnit.units[pendingAxis][cursorIndex2];
                if (unit != null) {
                    cursor.moveTo(pendingAxis == 0 ? unit.posX - Camera.cameraX - 25 : unit.posX - Camera.cameraX + 25, unit.posY - Camera.cameraY - 20, false);
                    cursor.paint(graphics);
                }
            } else {
                int count = BattleUnit.sideCounts[pendingAxis];
                for (int index = 0; index < count; index++) {
                    BattleUnit unit = BattleUnit.units[pendingAxis][index];
                    if (unit != null && unit.getStat(9) > 0) {
                        cursor.moveTo(unit.posX - Camera.cameraX + 25, unit.posY - Camera.cameraY - 20, false);
                        cursor.paint(graphics);
                    }
                }
            }
        }
        drawItemList(graphics);
        // status panel of the player side at the bottom of the screen
        drawFrame(graphics, 0, GameCanvas.screenHeight - 73, GameCanvas.screenWidth, 73, 16248771, 5);
        // costTable must already hold at least 4 entries. Entry 2 is halved to centre the
        // portrait, and entry 3 is the offset below which the name and bars start.
        currentItem.computeBounds(costTable, 50);
        // The width is split into quarters, and unit i is centred on the (i + 1)-th quarter line,
        // so three units fit.
        int slotWidth = GameCanvas.screenWidth / 4;
        int baseX = slotWidth - (costTable[2] >> 1);
        int baseY = GameCanvas.screenHeight - 65;
        int barWidth = 50;
        int barHeight = 6;
        int count = BattleUnit.sideCounts[0];
        for (int index = 0; index < count; index++) {
            currentUnit = BattleUnit.units[0][index];
            if (currentUnit != null) {
                currentItem.drawAnim(graphics, currentUnit.stats[8], baseX + index * slotWidth, baseY, false);
                currentItem.drawAnim(graphics, 7, baseX - 8 + index * slotWidth, baseY + costTable[3] + 3, false);
                fonts[3].drawText(names[currentUnit.stats[7]], graphics, baseX + index * slotWidth, baseY + costTable[3] + 4, 0);
                graphics.setColor(4006160);
                // Draw order matters: the offset shadow rectangles go first, then the white
                // background, the outline and finally the fill, each overlapping the last.
                graphics.fillRect(baseX - 5 + index * slotWidth, baseY + costTable[3] + 25, barWidth, barHeight);
                graphics.fillRect(baseX - 2 + index * slotWidth, baseY + costTable[3] + barHeight + 30, barWidth, barHeight);
                graphics.setColor(16777215);
                graphics.fillRect(baseX - 8 + index * slotWidth, baseY + costTable[3] + 22, barWidth, barHeight);
                graphics.fillRect(baseX - 5 + index * slotWidth, baseY + costTable[3] + barHeight + 27, barWidth, barHeight);
                graphics.setColor(0);
                graphics.drawRect(baseX - 8 + index * slotWidth, baseY + costTable[3] + 22, barWidth, barHeight);
                graphics.drawRect(baseX - 5 + index * slotWidth, baseY + costTable[3] + barHeight + 27, barWidth, barHeight);
                int hp = currentUnit.getStat(9);
                int mp = currentUnit.getStat(13);
                graphics.setColor(16739328);
                // The fill scales the value to 49 px, truncated. For example, hp 120 of 200 gives
                // 29 px. The max stat must be nonzero or the division throws.
                graphics.fillRect(baseX - 7 + index * slotWidth, baseY + costTable[3] + 23, hp * (barWidth - 1) / currentUnit.getStat(10), barHeight - 1);
                graphics.setColor(486133);
                graphics.fillRect(baseX - 4 + index * slotWidth, baseY + costTable[3] + barHeight + 28, mp * (barWidth - 1) / currentUnit.getStat(14), barHeight - 1);
                fonts[4].drawText(new StringBuffer().append(hp).append("/").append(currentUnit.getStat(10)).toString(), graphics,
                        baseX + barWidth - 33 + index * slotWidth, baseY + costTable[3] + 22, 17);
                fonts[4].drawText(new StringBuffer().append(mp).append("/").append(currentUnit.getStat(14)).toString(), graphics,
                        baseX + barWidth - 30 + index * slotWidth, baseY + costTable[3] + barHeight + 27, 17);
                if (currentUnit.effect != null) {
                    currentUnit.effect.moveTo(currentUnit.posX - Camera.cameraX, currentUnit.posY - Camera.cameraY, false);
                    currentUnit.effect.paint(graphics);
                }
                if (currentUnit.stats[9] > 0) {
                    if (BattleData.slotCodes[currentUnit.skillSlots[0]] != 0) {
                        System.out.println(new StringBuffer().append("mc.Profit_buff[0] = ").append(currentUnit.skillSlots[0])
                                .toString());
                        if (currentUnit.skillSlots[0] != 3 && currentUnit.skillSlots[0] != 4) {
                            cursorItem.drawAnim(graphics, BattleData.slotCodes[currentUnit.skillSlots[0]], currentUnit.posX - Camera.cameraX - 12, currentUnit.posY - Camera.cameraY + 6, false);
                        } else if (currentUnit.skillSlots[2] > 0) {
                            cursorItem.drawAnim(graphics, BattleData.slotCodes[currentUnit.skillSlots[0]], currentUnit.posX - Camera.cameraX - 12, currentUnit.posY - Camera.cameraY + 6, false);
                        } else {
                            cursorItem.drawAnim(graphics, BattleData.slotCodes[currentUnit.skillSlots[0] + 1], currentUnit.posX - Camera.cameraX - 12, currentUnit.posY - Camera.cameraY + 6, false);
                        }
                    }
                    if (BattleData.slotCodes[currentUnit.restSkills[0]] != 0) {
                        System.out.println(new StringBuffer().append("mc.Rest_buff[0] = ").append(currentUnit.restSkills[0])
                                .toString());
                        System.out.println(new StringBuffer().append("CAI.ICON_SKILL[mc.Rest_buff[0]] = ")
                                .append(BattleData.slotCodes[currentUnit.restSkills[0]]).toString());
                        if (currentUnit.restSkills[0] != 3 && currentUnit.restSkills[0] != 4) {
                            cursorItem.drawAnim(graphics, BattleData.slotCodes[currentUnit.restSkills[0]], currentUnit.posX - Camera.cameraX, currentUnit.posY - Camera.cameraY + 6, false);
                        } else if (currentUnit.skillSlots[2] > 0) {
                            cursorItem.drawAnim(graphics, BattleData.slotCodes[currentUnit.restSkills[0]], currentUnit.posX - Camera.cameraX, currentUnit.posY - Camera.cameraY + 6, false);
                        } else {
                            cursorItem.drawAnim(graphics, BattleData.slotCodes[currentUnit.restSkills[0] + 1], currentUnit.posX - Camera.cameraX, currentUnit.posY - Camera.cameraY + 6, false);
                        }
                    }
                }
            }
        }
    }
}
