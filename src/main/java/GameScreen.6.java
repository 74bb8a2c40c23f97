import javax.microedition.lcdui.Graphics;

public class GameScreen {
  static int cursorX = 1;
  static int cursorY = 1;
  static int gridOffsetX = 0;
  static int gridOffsetY = 0;
  static int cellSize = 35;
  // low byte: sprite frame of the cell, bits 8-11: index into dialogLineTypes
  static final short[] cellFlags = {0, 809, 0, 299, 45, 559, 0, 1073, 0};
  static boolean isScrolling = false;
  static byte fadeDir = 0;
  static int pageIndex;

  public static final String[] baxianNames = {"baxian1", "baxian2", "baxian3"};
  static boolean fastForward = false;
  static boolean highlightAll = false;
  static String[] names;
  static SpriteSheet currentItem;
  static SpriteSheet backSprite;
  static SpriteSheet caveMap;
  static SpriteSheet cursorItem;
  static SpriteSheet buttonSpriteA;
  static SpriteSheet buttonSpriteB;
  static SpriteSheet armorIcons;
  static SpriteSheet accessoryIcons;
  static int[] borderRect = new int[6];
  static int[] listRect = new int[6];
  public static int baseLevel = 1;
  static int menuState;
  static int itemOffset;
  static int memberIndex;
  static int dialogSelected;

  static int[] dialogBounds = new int[6];

  static TextLayout[] fonts;

  static ScrollText dialog;
  static Font2 currentTask;

  static String dialogTitle;

  static String[] hintLines = new String[5];

  static String[] dialogLines = new String[8];

  static boolean dialogIsTip;

  static byte[] dialogLineTypes = new byte[8];

  static int dialogScroll;

  static int cursor2;

  static boolean dialogActive;

  static int levelUp;
  static int scriptPos;
  static boolean isRunning;
  static boolean fightMode;

  static int coins;
  static int cursorX2;
  static boolean itemUsed;
  static boolean itemUseHandled;
  static int anchor;

  static GameData player = null;
  static short[] hpPercent = new short[6];
  static short[] mpPercent = new short[6];

  static int introDone;
  static int pendingTarget;
  int lastSlot;
  int currentSlot;
  GameData currentItem2;

  public static void drawScreen(Graphics g) {
    GameCanvas.resetClip(g);
    if (pageIndex == 5) {
      GameData playerObj = player;
      currentItem.drawAnim(g, 54, GameCanvas.centerX, GameCanvas.centerY, false);
      if (GameCanvas.consumeKey(32770)) {
        cursorX--;
        if (cursorX < 0) {
          cursorX = 2;
        }
        // Horizontal moves force the middle row and vertical moves force the middle column, so the
        // cursor only visits cells 1, 3, 4, 5 and 7. Corner cells with flags 0 are never selected.
        if (cursorY == 0 || cursorY == 2) {
          cursorY = 1;
        }
      }
      if (GameCanvas.consumeKey(32771)) {
        cursorX++;
        if (cursorX > 2) {
          cursorX = 0;
        }
        if (cursorY == 0 || cursorY == 2) {
          cursorY = 1;
        }
      }
      if (GameCanvas.consumeKey(32769)) {
        cursorY++;
        if (cursorY > 2) {
          cursorY = 0;
        }
        if (cursorX == 0 || cursorX == 2) {
          cursorX = 1;
        }
      }
      if (GameCanvas.consumeKey(32768)) {
        cursorY--;
        if (cursorY < 0) {
          cursorY = 2;
        }
        if (cursorX == 0 || cursorX == 2) {
          cursorX = 1;
        }
      }
      for (int i = 0; i < 9; i++) {
        if (!GameCanvas.pointerIdle) {
          // The touch box is 30 by 15 and sits one cellSize below the drawn cell. A first tap
          // moves the cursor, and a second tap on the same cell uses it.
          Display2.setRect(Display2.rect, gridOffsetX + (i % 3) * cellSize, cellSize + (gridOffsetY + (i / 3) * cellSize), gridOffsetX + (i % 3) * cellSize + 30, cellSize + (gridOffsetY + (i / 3) * cellSize) + 15);
          if (GameCanvas.pointerInArea(Display2.rect)) {
            switch (i) {
              case 1:
                if (cursorX != 1 || cursorY != 0) {
                  cursorX = 1;
                  cursorY = 0;
                } else {
                  // Bits 8-11 pick the dialogLineTypes entry. For example, 809 = 3 * 256 + 41
                  // gives index 3 and sprite frame 41.
                  cursor2 = (cellFlags[cursorX + (cursorY * 3)] >> 8) & 15;
                  if (cursor2 >= 0) {
                    useItem(dialogLineTypes[cursor2]);
                    // When effect 7 or 8 is chosen in battle, resetState is skipped, so the screen
                    // state stays as it is.
                    if (playerObj.inBattle && (dialogSelected == 7 || dialogSelected == 8)) {
                      return;
                    }
                  }
                  resetState();
                }
                break;
              case 3:
                if (cursorX != 0 || cursorY != 1) {
                  cursorX = 0;
                  cursorY = 1;
                } else {
                  cursor2 = (cellFlags[cursorX + (cursorY * 3)] >> 8) & 15;
                  if (cursor2 >= 0) {
                    useItem(dialogLineTypes[cursor2]);
                    if (playerObj.inBattle && (dialogSelected == 7 || dialogSelected == 8)) {
                      return;
                    }
                  }
                  resetState();
                }
                // The cursor is put back on cell 3 after this branch, whether or not the item was
                // used.
                cursorX = 0;
                cursorY = 1;
                break;
              case 4:
                if (cursorX != 1 || cursorY != 1) {
                  cursorX = 1;
                  cursorY = 1;
                } else {
                  cursor2 = (cellFlags[cursorX + (cursorY * 3)] >> 8) & 15;
                  if (cursor2 >= 0) {
                    useItem(dialogLineTypes[cursor2]);
                    if (playerObj.inBattle && (dialogSelected == 7 || dialogSelected == 8)) {
                      return;
                    }
                  }
                  resetState();
                }
                break;
              case 5:
                if (cursorX != 2 || cursorY != 1) {
                  cursorX = 2;
                  cursorY = 1;
                } else {
                  cursor2 = (cellFlags[cursorX + (cursorY * 3)] >> 8) & 15;
                  if (cursor2 >= 0) {
                    useItem(dialogLineTypes[cursor2]);
                    if (playerObj.inBattle && (dialogSelected == 7 || dialogSelected == 8)) {
                      return;
                    }
                  }
                  resetState();
                }
                break;
              case 7:
                if (cursorX != 1 || cursorY != 2) {
                  cursorX = 1;
                  cursorY = 2;
                } else {
                  cursor2 = (cellFlags[cursorX + (cursorY * 3)] >> 8) & 15;
                  if (cursor2 >= 0) {
                    useItem(dialogLineTypes[cursor2]);
                    if (playerObj.inBattle && (dialogSelected == 7 || dialogSelected == 8)) {
                      return;
                    }
                  }
                  resetState();
                }
                break;
            }
          }
        }
        if ((cellFlags[i] & 255) != 0) {
          if (cursorX + (cursorY * 3) == i) {
            // Clearing bit 0 draws the selected cell one frame lower: frame 41 becomes 40, while
            // an even frame stays unchanged.
            currentItem.drawAnim(g, (cellFlags[i] & 255) & 254, gridOffsetX + (i % 3) * cellSize, gridOffsetY + (i / 3) * cellSize, false);
          } else {
            currentItem.drawAnim(g, cellFlags[i] & 255, gridOffsetX + (i % 3) * cellSize, gridOffsetY + (i / 3) * cellSize, false);
          }
        }
      }
      if (GameCanvas.consumeKey(32772)) {
        cursor2 = (cellFlags[cursorX + (cursorY * 3)] >> 8) & 15;
        if (cursor2 >= 0) {
          useItem(dialogLineTypes[cursor2]);
          if (playerObj.inBattle && (dialogSelected == 7 || dialogSelected == 8)) {
            return;
          }
        }
        resetState();
        return;
      }
      return;
    }
    drawFrame(g, dialogBounds[0], dialogBounds[1], dialogBounds[2], dialogBounds[3], 16775065, 1);
    // listRect is shared scratch space. drawDialog overwrites it with sprite bounds, so the first
    // four bounds are copied in again every frame.
    System.arraycopy(dialogBounds, 0, listRect, 0, 4);
    int x = listRect[0] + (listRect[2] >> 1);
    int y = listRect[1] + 6;

    if (dialogTitle != null) {
      g.setColor(13475150);
      g.fillRect(listRect[0] + 3, dialogBounds[1] + 3, listRect[2] - 6, GameCanvas.smallFont.getHeight() + 4);
      g.setColor(9856019);
      g.drawRect(listRect[0] + 3, dialogBounds[1] + 3, (listRect[2] - 6) - 1, GameCanvas.smallFont.getHeight() + 4);
      g.setColor(16775065);
      g.drawString(dialogTitle, x, y, 17);
      y += currentTask.lineHeight;
    }
    boolean optionIntersect = false;
    g.setColor(4396288);
    for (int i2 = 0; i2 < dialogScroll; i2++) {
      if (cursor2 == i2) {
        g.setColor(13409101);
        g.fillRect(listRect[0] + 10, y + 3, listRect[2] - 20, GameCanvas.smallFont.getHeight() + 1);
        g.setColor(9856019);
        g.drawRect(listRect[0] + 10, y + 3, listRect[2] - 20, GameCanvas.smallFont.getHeight() + 1);
      }
      if (dialogIsTip) {
        if (cursor2 >= 0) {
          fonts[1].drawText(dialogLines[i2], g, listRect[0] + 15, y, 20);
        } else {
          g.drawString(dialogLines[i2], listRect[0] + 15, y, 20);
        }
        byte t = dialogLineTypes[i2];
        if (t == 1 || t == 3) {
          g.drawString("<", listRect[0] + 56, y, 24);
          g.drawString(">", listRect[0] + 144, y, 20);
          g.drawString(names[GameData.getMember(0, memberIndex).getStat(7)], listRect[0] + 100, y, 17);
          if (cursor2 == i2) {
            optionIntersect = true;
            if (GameCanvas.pointerInRect(listRect[0] + 70, y, listRect[0] + 90, y + 20)) {
              GameCanvas.setKeyBits(2, 16386);
            } else if (GameCanvas.pointerInRect(listRect[0] + 130, y, listRect[0] + 150, y + 20)) {
              GameCanvas.setKeyBits(2, 16387);
            }
          }
        }
      } else {
        if (cursor2 >= 0) {
          g.setColor(6554770);
          g.drawString(dialogLines[i2], x, y + 5, 17);
        } else {
          if (highlightAll || (fastForward && i2 == 1)) {
            g.setColor(16711680);
          } else {
            g.setColor(6554770);
          }
          g.drawString(dialogLines[i2], x, y + 0, 17);
          if (GameData.showHint) {
            g.drawString(hintLines[0], x, y + 15, 17);
            g.drawString(hintLines[1], x, y + 30, 17);
          }
        }
      }
      if (cursor2 < 0) {
        if (GameCanvas.pointerHitsArea(dialogBounds)) {
          GameCanvas.setKeyBits(2, 16388);
        }
      } else if (GameCanvas.pointerInRect(listRect[0], y, listRect[0] + listRect[2], y + 20)) {
        if (cursor2 == i2) {
          GameCanvas.setKeyBits(2, 16388);
        }
        cursor2 = i2;
      }
      y += currentTask.lineHeight;
    }
    if (cursor2 >= 0) {
      cursor2 = moveCursor(cursor2, 0, dialogScroll, 1);
    }
    // Left and right cycle memberIndex only while the selected row has type 1 or 3.
    if (optionIntersect) {
      if (GameCanvas.consumeKey(32771)) {
        memberIndex = GameData.nextMember(0, memberIndex, 1, true);
      } else if (GameCanvas.consumeKey(32770)) {
        memberIndex = GameData.nextMember(0, memberIndex, -1, true);
      }
    }
    // fadeDir counts frames while scrolling. On frame 21 it passes 20 and the screen closes as
    // though confirm had been pressed. It is a byte, so it must be reset before reaching 127.
    if (isScrolling) {
      fadeDir = (byte) (fadeDir + 1);
    }
    if (GameCanvas.consumeKey(32772) || fadeDir > 20) {
      isScrolling = false;
      fadeDir = 0;
      if (GameData.showHint) {
        GameData.showHint = false;
      }
      if (cursor2 >= 0) {
        useItem(dialogLineTypes[cursor2]);
        resetState();
      } else {
        resetState();
      }
    }
  }

  public static int moveCursor(int cursor, int min, int max, int wrap) {
    int step = 0;
    // Bit 1 of wrap enables up and down, which also resets the scroll. Bit 2 enables left and
    // right.
    if ((wrap & 1) != 0) {
      if (GameCanvas.consumeKey(32768)) {
        resetScroll();
        step = -1;
        // Value 5 is jumped over in both directions: from 4, a down move lands on 6, and from 6,
        // an up move lands on 4.
        if (cursor + step == 5) {
          step = -2;
        }
      } else if (GameCanvas.consumeKey(32769)) {
        resetScroll();
        step = 1;
        if (cursor + step == 5) {
          step = 2;
        }
      }
    }
    if ((wrap & 2) != 0) {
      if (GameCanvas.consumeKey(32770)) {
        step = -1;
        if (cursor + step == 5) {
          step = -2;
        }
      } else if (GameCanvas.consumeKey(32771)) {
        step = 1;
        if (cursor + step == 5) {
          step = 2;
        }
      }
    }
    if (step != 0) {
      return Bits.wrapInRange(cursor + step, min, max);
    }
    return cursor;
  }

  public static void useItem(int effectType) {
    GameData actor = GameData.getMember(0, anchor);
    dialogSelected = effectType;
    switch (effectType) {
      case 1:
        GameData playerObj = GameData.getMember(0, memberIndex);
        // Each item owns a row of 14 values starting at itemOffset, so the item id is itemOffset /
        // 14. For example, offset 42 is item 3, and its slot is read from values[50].
        short itemIndex = ItemTable.values[itemOffset + 8];
        // Stat 2 + slot - 1 holds the equipped item id. Any previous item goes back to the
        // inventory before the new one is taken out.
        int oldItem = playerObj.getStat(2 + itemIndex - 1);
        if (oldItem != 0) {
          GameData.addItem(oldItem, 1);
        }
        playerObj.setStat(2 + itemIndex - 1, itemOffset / 14);
        GameData.addItem(itemOffset / 14, -1);
        playerObj.recalculate(true, true);
        break;
      case 2:
        short itemIndex2 = ItemTable.values[itemOffset + 8];
        // Unequipping acts on the member at anchor, not on memberIndex.
        GameData playerObj2 = actor;
        playerObj2.setStat(2 + itemIndex2 - 1, 0);
        GameData.addItem(itemOffset / 14, 1);
        playerObj2.recalculate(true, true);
        break;
      case 3:
        GameData playerObj3 = GameData.getMember(0, memberIndex);
        short hpA = ItemTable.values[itemOffset + 0];
        if (hpA > 0) {
          playerObj3.addStat(9, hpA);
        }
        short hpB = ItemTable.values[itemOffset + 1];
        if (hpB > 0) {
          playerObj3.addStat(13, hpB);
        }
        GameData.addItem(itemOffset / 14, -1);
        break;
      case 4:
        short cookPack = ItemTable.values[itemOffset + 9];
        // A purchase that costs more than the money held changes nothing, but itemUsed is still
        // set below.
        if (cookPack <= GameData.money) {
          GameData.money -= cookPack;
          GameData.addItem(itemOffset / 14, 1);
        }
        break;
      case 5:
        short sellPrice = ItemTable.values[itemOffset + 9];
        // Selling pays half the price with integer division: a price of 15 yields 7.
        GameData.money += sellPrice / 2;
        GameData.addItem(itemOffset / 14, -1);
        break;
      default:
        break;
    }
    // Any nonzero effect is flagged as used, including types the switch does not handle.
    if (effectType != 0) {
      itemUsed = true;
      itemUseHandled = false;
    }
  }

  public static void startScript(int flag) {
    dialogActive = true;
    Camera.active = false;
    levelUp = flag;
    scriptPos = 0;

    dialogBounds[0] = 0;
    dialogBounds[1] = 0;
    dialogBounds[2] = GameCanvas.screenWidth - 6;
    dialogBounds[3] = GameCanvas.screenHeight - 3;
    dialogBounds[4] = 0;
    // The box is two text lines plus 36 pixels tall. For example, lineHeight 14 gives 64.
    dialogBounds[5] = (currentTask.lineHeight * 2) + 18 + 18;
    // bit 0x400 of an entry puts the portrait on the right
    isRunning = (ScriptData.VIEWPORTS[levelUp][scriptPos] & 1024) == 0;

    dialog.setBounds(dialogBounds[0] + 15, (dialogBounds[3] - dialogBounds[5]) + 20, dialogBounds[2] - 30, currentTask.lineHeight * 2, 0);
    dialog.reset();
    dialog.setFillChar('+');
    dialog.itemSpacing = dialog.rowHeight * 2;
    dialog.centerFlag = false;
    dialog.appendRow(names[ScriptData.VIEWPORTS[levelUp][2]]);
    if (ScriptData.VIEWPORTS[levelUp][scriptPos + 3] != -1) {
      GameData actor = (GameData) GameData.findById((int) ScriptData.VIEWPORTS[levelUp][scriptPos + 3]);
      if (actor != null) {
        actor.playAction(94, ScriptData.VIEWPORTS[levelUp][scriptPos + 4], false);
      }
    }
    // The current hit zones are saved so that closeDialog can restore them.
    GameCanvas.zoneBuffer = GameCanvas.hitZones;
    GameCanvas.hitZones = spawnTable[4];
  }

  public static void drawDialog(Graphics g) {
    if (ScriptData.VIEWPORTS[levelUp][scriptPos] >= 0) {
      SpriteSheet sprites = null;
      switch (ScriptData.VIEWPORTS[levelUp][scriptPos] & 255) {
        case 0:
          sprites = backSprite;
          break;
        case 1:
          sprites = caveMap;
          break;
        case 2:
          sprites = buttonSpriteA;
          break;
        case 3:
          sprites = buttonSpriteB;
          break;
        case 4:
          sprites = armorIcons;
          break;
        case 5:
          sprites = accessoryIcons;
          break;
        default:
          sprites = backSprite;
          break;
      }
      if (isRunning) {
        sprites.drawAnim(g, ScriptData.VIEWPORTS[levelUp][scriptPos + 1], 0, dialogBounds[3] - 70, true);
      } else {
        sprites.drawAnim(g, ScriptData.VIEWPORTS[levelUp][scriptPos + 1], dialogBounds[2] + 6, dialogBounds[3] - 70, false);
      }
    }
    currentItem.computeBounds(borderRect, 22);
    g.setColor(16775624);
    g.fillRect(6, (dialogBounds[3] - dialogBounds[5]) + 2, GameCanvas.screenWidth - 12, dialogBounds[5] - 2);
    currentItem.computeBounds(listRect, 28);
    // One extra tile covers the partial tile at the right edge. For example, width 240 with
    // 16-pixel tiles draws 16 tiles.
    for (int i = 0; i < (GameCanvas.screenWidth / listRect[2]) + 1; i++) {
      currentItem.drawAnim(g, 28, listRect[2] * i, dialogBounds[3] - dialogBounds[5], false);
      currentItem.drawAnim(g, 29, listRect[2] * i, GameCanvas.screenHeight - listRect[3], false);
    }
    currentItem.computeBounds(listRect, 26);
    for (int i2 = 0; i2 < (dialogBounds[3] - dialogBounds[5]) / listRect[3]; i2++) {
      currentItem.drawAnim(g, 26, 4, (dialogBounds[3] - dialogBounds[5]) + (i2 * listRect[3]), false);
      currentItem.drawAnim(g, 27, (GameCanvas.screenWidth - 4) - listRect[2], (dialogBounds[3] - dialogBounds[5]) + (i2 * listRect[3]), false);
    }
    // The corners are drawn after the edge tiles so that they overlap the tile ends.
    currentItem.drawAnim(g, 22, dialogBounds[0], dialogBounds[3] - dialogBounds[5], false);
    currentItem.drawAnim(g, 23, GameCanvas.screenWidth - borderRect[2], dialogBounds[3] - dialogBounds[5], false);
    currentItem.drawAnim(g, 24, dialogBounds[0], GameCanvas.screenHeight - borderRect[3], false);
    currentItem.drawAnim(g, 25, GameCanvas.screenWidth - borderRect[2], GameCanvas.screenHeight - borderRect[3], false);
    g.setColor(0);
    dialog.paint(g, true);
    GameCanvas.resetClip(g);

    if (dialog.isAtEnd() && scriptPos < ScriptData.VIEWPORTS[levelUp].length - 5) {}
    // Confirm first scrolls the text. Only when the text is at its end does it advance to the next
    // entry, and on the entry starting at length - 5 it closes the dialog.
    if (GameCanvas.consumeKey(32772)) {
      if (dialog.isAtEnd()) {
        if (scriptPos == ScriptData.VIEWPORTS[levelUp].length - 5) {
          closeDialog();
          return;
        }
        // each script entry takes five values
        scriptPos += 5;
        dialog.reset();
        dialog.itemSpacing = dialog.rowHeight * 2;
        dialog.centerFlag = false;
        isRunning = (ScriptData.VIEWPORTS[levelUp][scriptPos] & 1024) == 0;
        dialog.setFillChar('+');
        dialog.setBounds(dialogBounds[0] + 15, (dialogBounds[3] - dialogBounds[5]) + 20, dialogBounds[2] - 30, currentTask.lineHeight * 2, 0);
        dialog.appendRow(names[ScriptData.VIEWPORTS[levelUp][scriptPos + 2]]);
        if (ScriptData.VIEWPORTS[levelUp][scriptPos + 3] != -1) {
          GameData actor = (GameData) GameData.findById((int) ScriptData.VIEWPORTS[levelUp][scriptPos + 3]);
          if (actor != null) {
            actor.playAction(94, ScriptData.VIEWPORTS[levelUp][scriptPos + 4], false);
          }
        }
        return;
      }
      dialog.scrollByItems(1);
    }
  }

  public static void closeDialog() {
    dialogActive = false;
    Camera.active = true;
    GameCanvas.hitZones = GameCanvas.zoneBuffer;
  }

  public static void setupMenu(boolean isFight, int numCoins) {
    fightMode = isFight;
    coins = numCoins;
    cursorX2 = 0;
    anchor = 0;
    if (!fightMode) {
      reset();
    }
  }

  public static GameData pickNextSlot() {
    GameData retval = null;
    int num0 = GameData.teamSizes[0];
    int num1 = GameData.teamSizes[1];
    introDone = 0;
    pendingTarget = 0;
    // each entry packs the agility sum in the high bits and the combatant index in the low four bits
    for (int i = 0; i < num0 + num1; i++) {
      if (i < num0) {
        if (GameData.teams[0][i].getStat(9) > 0) {
          if (GameData.teams[0][i].turnState == 2) {
            GameData.teams[0][i].refreshStats();
            // Packs the agility sum above the low four bits and the combined combatant index in
            // them. For example, agility 12, bonus 3 and index 5 give 15 << 4 | 5 = 245, and 245 &
            // 15 gives back 5. Indices must stay below 16, and each list holds at most six
            // entries.
            mpPercent[pendingTarget] = (short) ((GameData.teams[0][i].agility + GameData.teams[0][i].agilityBonus) << 4 | i);
            pendingTarget++;
          } else {
            GameData.teams[0][i].refreshStats();
            hpPercent[introDone] = (short) ((GameData.teams[0][i].agility + GameData.teams[0][i].agilityBonus) << 4 | i);
            introDone++;
          }
        }
      } else if (GameData.teams[1][i - num0].getStat(9) > 0) {
        if (GameData.teams[1][i - num0].turnState == 2) {
          GameData.teams[1][i - num0].refreshStats();
          mpPercent[pendingTarget] = (short) ((GameData.teams[1][i - num0].agility + GameData.teams[1][i - num0].agilityBonus) << 4 | i);
          pendingTarget++;
        } else {
          GameData.teams[1][i - num0].refreshStats();
          hpPercent[introDone] = (short) ((GameData.teams[1][i - num0].agility + GameData.teams[1][i - num0].agilityBonus) << 4 | i);
          introDone++;
        }
      }
    }
    sortSlots(hpPercent, 0, introDone);
    sortSlots(mpPercent, 0, pendingTarget);
    // The combined index counts team 0 first. With num0 = 3, index 4 is team 1, slot 1. Callers
    // expect at least one combatant with positive stat 9 and turnState other than 2.
    int slotIndex = hpPercent[0] & 15;
    retval = GameData.teams[slotIndex < num0 ? 0 : 1][slotIndex < num0 ? slotIndex : slotIndex - num0];
    // Marks the picked combatant so that the next call files it in mpPercent instead of hpPercent.
    retval.turnState = 2;
    return retval;
  }

  public void drawItemList(Graphics g) {
    // Icons are 20 pixels apart and centred as a group. For example, five icons start at centerX -
    // 50. Waiting combatants are drawn first, then those marked as acted.
    this.lastSlot = GameCanvas.centerX - ((20 * (introDone + pendingTarget)) >> 1);
    for (int i = 0; i < introDone; i++) {
      this.currentSlot = hpPercent[i] & 15;
      this.currentItem2 = GameData.teams[this.currentSlot < GameData.teamSizes[0] ? 0 : 1][this.currentSlot < GameData.teamSizes[0] ? this.currentSlot : this.currentSlot - GameData.teamSizes[0]];
      if (this.currentItem2 != null) {
        cursorItem.drawAnim(g, this.currentItem2.spriteFrames[6], this.lastSlot + (i * 20), 0, false);
        // Team 1 icons are labelled with a 1-based number within their team.
        if (this.currentSlot >= GameData.teamSizes[0]) {
          fonts[4].drawText(new StringBuffer().append("").append((this.currentSlot - GameData.teamSizes[0]) + 1).toString(), g, this.lastSlot + (i * 20) + 10, 12, 0);
        }
      }
    }
    for (int i2 = 0; i2 < pendingTarget; i2++) {
      this.currentSlot = mpPercent[i2] & 15;
      this.currentItem2 = GameData.teams[this.currentSlot < GameData.teamSizes[0] ? 0 : 1][this.currentSlot < GameData.teamSizes[0] ? this.currentSlot : this.currentSlot - GameData.teamSizes[0]];
      if (this.currentItem2 != null) {
        cursorItem.drawAnim(g, this.currentItem2.spriteFrames[6], (introDone * 20) + this.lastSlot + (i2 * 20), 0, false);
        if (this.currentSlot >= GameData.teamSizes[0]) {
          fonts[4].drawText(new StringBuffer().append("").append((this.currentSlot - GameData.teamSizes[0]) + 1).toString(), g, (introDone * 20) + this.lastSlot + (i2 * 20) + 10, 12, 0);
        }
      }
    }
  }

  public static void sortSlots(short[] arr, int start, int last) {
    for (int i = start; i < last; i++) {
      for (int j = start; j < last - 1; j++) {
        // Compares only the bits above the low four, so the packed combatant index never affects
        // the order.
        if (arr[i] >> 4 > arr[j] >> 4) {
          short tmp = arr[i];
          arr[i] = arr[j];
          arr[j] = tmp;
        }
      }
    }
  }

  public static void clearSelectionFlags() {
    // When only one combatant was still waiting, that is the one just picked, so every turnState
    // goes back to 0 for the next round.
    if (introDone == 1) {
      int num0 = GameData.teamSizes[0];
      int num1 = GameData.teamSizes[1];
      for (int i = 0; i < num0 + num1; i++) {
        GameData.teams[i < num0 ? 0 : 1][i < num0 ? i : i - num0].turnState = 0;
      }
    }
  }

  public static void reset() {}
}
