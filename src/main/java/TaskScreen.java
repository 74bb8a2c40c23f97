/*
 * Shows a fixed window of visibleRows entries over GameData.taskIds, with the selected task's
 * description in a panel below. firstVisible tracks the window and selectedRow is a position
 * within it, so the task shown is element selectedRow + firstVisible. handleInput moves both on
 * key presses. handleTouch is called from paint on every frame and applies taps on rows, on the
 * scrollbar and on the two bottom corners. Each task id indexes GameScreen.names for its name and
 * description strings.
 */
import javax.microedition.lcdui.Graphics;

public class TaskScreen extends Display2 {
  /**
   * Created lazily by getInstance and kept for reuse, so the list position lasts between openings
   * unless something resets it.
   */
  private static TaskScreen instance = null;
  int firstVisible = 0;
  int visibleRows = 4;
  /**
   * A row within the visible window, 0..visibleRows-1, not a task index.
   */
  int selectedRow = 0;
  String title = "任务";
  int lastKey = 0;
  int repeatCount = 0;
  int rowHeight = 24;
  /**
   * Computed once at construction from the inherited padding, so later changes to padding or
   * visibleRows do not update it.
   */
  int listHeight = (rowHeight + padding) * this.visibleRows + padding * 6;
  
  private TaskScreen() {}
  
  public static TaskScreen getInstance() {
    if (instance == null) {
      instance = new TaskScreen();
    }
    return instance;
  }
  
  public void paint(Graphics g) {
    GameScreen.drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 25, 9860155, 2);
    this.viewedMember = GameData.teams[0][this.viewedIndex];
    GameScreen.uiSprites.computeBounds(this.spriteBounds, 8);
    GameScreen.uiSprites.drawAnim(g, 8, (GameCanvas.screenWidth - this.spriteBounds[2]) / 2, this.padding * 3, false);
    GameScreen.uiSprites.computeBounds(this.spriteBounds, 17);
    GameScreen.uiSprites.drawAnim(g, 17, (GameCanvas.screenWidth - this.panelWidth) / 2 - 
      this.spriteBounds[2] + this.padding * 3, 8, false);
    GameScreen.uiSprites.drawAnim(g, 18, (
      GameCanvas.screenWidth - this.panelWidth) / 2 + this.panelWidth - this.padding * 3, 8, false);
    GameScreen.fonts[3].drawText(this.title, g, (
      GameCanvas.screenWidth - this.attrWidth * 2) / 2, this.padding * 2, 20);
    GameScreen.drawFrame(g, this.padding, this.panelHeight + this.padding * 2, GameCanvas.screenWidth - 
      this.padding * 2, this.listHeight, 13352821, 6);
    // Row frames step by rowHeight plus one padding: with padding 2, panelHeight 40 and rowHeight
    // 24, row 1 starts at 40+12+24 = 76, and the names loop below places its text one padding
    // lower, at 78.
    for (int i = 0; i < this.visibleRows; i++) {
      if (this.selectedRow != i) {
        GameScreen.drawFrame(g, this.padding * 4, this.panelHeight + this.padding * (5 + i) + this.rowHeight * i, GameCanvas.screenWidth - this.padding * 10, this.rowHeight, 7296039, 3);
      } else {
        GameScreen.drawFrame(g, this.padding * 4, this.panelHeight + this.padding * (5 + i) + this.rowHeight * i, GameCanvas.screenWidth - this.padding * 10, this.rowHeight, 15920805, 3);
      }
    }
    GameScreen.drawFrame(g, this.padding, this.panelHeight + this.listHeight + this.padding * 3, GameCanvas.screenWidth - 
      this.padding * 2, this.rowHeight * 3 + this.padding, 13352821, 6);
    g.setColor(7296039);
    g.fillRect(this.padding * 4, this.panelHeight + this.listHeight + 
      this.padding * 6, GameCanvas.screenWidth - this.padding * 8, this.rowHeight * 
      3 - this.padding * 5);
    // The scrollbar range is taskIds.size() - visibleRows, the last valid firstVisible;
    // handleTouch passes the same geometry to getTouchedIndex.
    drawScrollBar(g, 3285254, 13352821, GameCanvas.screenWidth - this.padding * 4 - 10, this.panelHeight + this.padding * 5, this.rowHeight * this.visibleRows + this.padding * (this.visibleRows - 1), this.firstVisible, GameData.taskIds
      .size() - this.visibleRows);
    // Each task id maps to a pair of strings: name at 370 + id * 2, description right after it
    for (int row = 0; row < this.visibleRows; row++) {
      // Rows read element row + firstVisible, so firstVisible must keep that sum below the task
      // count.
      if (row < GameData.taskIds.size())
        if (this.selectedRow != row) {
          g.setColor(0);
          g.drawString(GameScreen.names[370 + 
              Integer.parseInt(GameData.taskIds.elementAt(row + this.firstVisible).toString()) * 2], this.padding * 6, this.panelHeight + this.padding * (6 + row) + this.rowHeight * row, 0);
        } else {
          g.setColor(0);
          // Only the selected row goes through drawScrollingText, with a width of screenWidth -
          // padding*14; the other rows use a plain drawString.
          drawScrollingText(g, GameScreen.names[370 + 
              Integer.parseInt(GameData.taskIds.elementAt(row + this.firstVisible).toString()) * 2], this.padding * 6, this.panelHeight + this.padding * (6 + row) + this.rowHeight * row, GameCanvas.screenWidth - this.padding * 14, 1);
        }  
    } 
    drawBottomLabels(g, 1);
    // Touch handling runs inside paint, after the list and before the description, so a tap that
    // changes selectedRow already shows in this frame's description.
    handleTouch(g);
    // Skipped when there are no tasks, because elementAt on an empty Vector throws.
    if (GameData.taskIds.size() != 0)
      GameScreen.drawScrollText(g, GameScreen.names[370 + 
          Integer.parseInt(GameData.taskIds.elementAt(this.selectedRow + this.firstVisible).toString()) * 2 + 1], this.padding * 5, this.panelHeight + this.listHeight + this.padding * 6, GameCanvas.screenWidth - this.padding * 10, this.rowHeight * 3 - this.padding * 7, 16777215, true); 
  }
  
  public void handleInput() {
    // At the top visible row the window moves one task back and the selection stays on row 0;
    // elsewhere only the selection moves up.
    if (GameCanvas.consumeKey(32768)) {
      if (this.selectedRow == 0 && this.firstVisible > 0)
        this.firstVisible--; 
      if (this.selectedRow > 0) {
        this.selectedRow--;
      } else {
        this.selectedRow = 0;
      } 
      GameScreen.resetScroll();
      resetScroll();
    } else if (GameCanvas.consumeKey(32769)) {
      // At the bottom visible row the window advances while tasks remain below it: 6 tasks and 4
      // rows allow firstVisible up to 2, which reaches task 5. With fewer tasks than rows the
      // limit is negative, so the window never moves.
      if (this.selectedRow == this.visibleRows - 1 && this.firstVisible < GameData.taskIds
        .size() - this.visibleRows)
        this.firstVisible++; 
      // selectedRow also stops at the last task, so a short list can't select an empty row.
      if (this.selectedRow < this.visibleRows - 1 && this.selectedRow < GameData.taskIds
        .size() - 1)
        this.selectedRow++; 
      GameScreen.resetScroll();
      resetScroll();
    } else if (GameCanvas.consumeKey(16388)) {
    
    } else if (GameCanvas.consumeKey(16390)) {
      // Leaving by key also rewinds the list to the first task, which the touch exits in
      // handleTouch do not do.
      MenuScreen.setState(-1);
      this.firstVisible = 0;
      this.selectedRow = 0;
      GameScreen.resetScroll();
      resetScroll();
    } 
  }
  
  void handleTouch(Graphics g) {
    g.setColor(16777215);
    // Nothing is hit-tested while the pointer is idle.
    if (!GameCanvas.pointerIdle) {
      for (int i = 0; i < this.visibleRows; i++) {
        setRect(this.rect, this.padding * 4, this.panelHeight + this.padding * (5 + i) + this.rowHeight * i, GameCanvas.screenWidth - this.padding * 4 - 10, this.panelHeight + this.padding * (5 + i) + this.rowHeight * i + this.rowHeight);
        // Taps on rows past the task count, or on the current row, are ignored; a new selection
        // resets the text scroll.
        if (GameCanvas.pointerInArea(this.rect) && i < GameData.taskIds.size() && i != this.selectedRow) {
          this.selectedRow = i;
          resetScroll();
        } 
      } 
      // firstVisible is replaced on every non-idle frame by getTouchedIndex over the same
      // scrollbar geometry that paint draws, with taskIds.size() - visibleRows as its range.
      this.firstVisible = 
        getTouchedIndex(GameCanvas.screenWidth - this.padding * 4 - 10, this.panelHeight + this.padding * 5, this.rowHeight * this.visibleRows + this.padding * (this.visibleRows - 1), this.firstVisible, GameData.taskIds.size() - this.visibleRows);
      // The area over the bottom-left label, fontHeight tall, returns to the menu.
      setRect(this.rect, this.cjkCharWidth / 2, GameCanvas.screenHeight - this.fontHeight, this.cjkCharWidth / 2 + this.cjkCharWidth * 2, GameCanvas.screenHeight);
      if (GameCanvas.pointerInArea(this.rect))
        MenuScreen.setState(-1); 
      // The mirrored bottom-right area also returns to the menu and additionally resets both
      // scroll states.
      setRect(this.rect, GameCanvas.screenWidth - this.cjkCharWidth * 2 - 
          this.cjkCharWidth / 2, GameCanvas.screenHeight - this.fontHeight, GameCanvas.screenWidth - this.cjkCharWidth * 2 - 
          this.cjkCharWidth / 2 + this.cjkCharWidth * 2, GameCanvas.screenHeight);
      if (GameCanvas.pointerInArea(this.rect)) {
        MenuScreen.setState(-1);
        resetScroll();
        GameScreen.resetScroll();
      } 
    } 
  }
}
