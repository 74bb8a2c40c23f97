/*
 * Keeps a capped list of text rows, wraps each into lines when it is appended, and draws the
 * visible part inside a clip rectangle with a vertical scroll offset, a selection and a scrollbar.
 * appendRow reserves a row through allocRow and copies the text in. fillRow then stores the
 * wrapped lines as start/length pairs in the shared charBuf, and computeRowHeight turns the line
 * count into pixels. Each allocation sets dirty, and paint runs layout first to total the heights
 * and recompute the scroll limit. setBounds must come before appendRow, because the wrap width is
 * read from the clip width at append time.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollText {
  /**
   * Maximum number of rows; once it is reached, allocRow reuses the last row instead of adding
   * one.
   */
  int capacity;
  
  // Each row: [0] height, [1] wrap width, [2] text length, [3] first line entry,
  // [4] end of line entries in charBuf, [5] separator char, text from index 6
  char[][] rows;
  
  int rowCount;
  
  int columns;
  
  /**
   * Per-row integer slots stored row-major, columns entries per row; a col at or above columns
   * lands in the next row's slots rather than failing.
   */
  int[] cells;
  
  int unusedM;
  
  /**
   * Holds two chars per line, start and length; fillRow grows it when a row's lines may not fit.
   * bufPos only goes back to 0 in reset.
   */
  char[] charBuf = new char[256];
  
  /**
   * Next free slot in charBuf; each fillRow advances it by two per line.
   */
  int bufPos;
  
  int clipX;
  
  int clipY;
  
  int clipWidth;
  
  int clipHeight;
  
  int scrollbarWidth;
  
  int totalHeight;
  
  int scrollOffset;
  
  /**
   * Largest scroll offset, set by layout; until layout runs after new rows, clamping uses the old
   * value.
   */
  int maxScroll;
  
  /**
   * Set to -1 by selectIndex when there are no rows; ensureSelectionVisible treats -1 as a scroll
   * to the top.
   */
  int selectedIndex;
  
  boolean scrollable;
  
  /**
   * When positive, scrollByItems moves in steps of this many pixels and layout snaps maxScroll to
   * a multiple of it; reset sets it to 0.
   */
  int itemSpacing;
  
  int lineHeight;
  
  int alignFlags;
  
  /**
   * Set by reset and by every row allocation; paint calls layout while it is set.
   */
  boolean dirty;
  
  Font font;
  
  /**
   * When set and the rows are shorter than the clip, paint centers them vertically.
   */
  boolean centerFlag;
  
  /**
   * Copied into header [5] of each new row, so a change affects only later rows; fillRow reads it:
   * 0 word wraps, 1 keeps the text as one line, any other char breaks at that char.
   */
  char separator;
  
  int[] styles = new int[6];
  
  public ScrollText(int capacity, int columns, Font font) {
    this.capacity = capacity;
    this.rows = new char[this.capacity * 2][];
    this.columns = columns;
    this.cells = new int[this.columns * this.capacity];
    this.font = font;
    // Pixels per wrapped line are the font height plus ten percent plus one; a 12-px font gives
    // 12*11/10+1 = 14.
    this.lineHeight = font.getHeight() * 11 / 10 + 1;
    reset();
  }
  
  public void reset() {
    this.rowCount = 0;
    this.bufPos = 0;
    this.totalHeight = 0;
    this.scrollOffset = 0;
    this.maxScroll = 0;
    this.itemSpacing = 0;
    this.alignFlags = Graphics.TOP | Graphics.LEFT;
    this.dirty = true;
    this.centerFlag = true;
    // Separator 0 makes rows appended after a reset use word wrapping.
    setSeparator('\000');
  }
  
  public void setBounds(int x, int y, int width, int height, int scrollbarWidth) {
    this.scrollbarWidth = scrollbarWidth;
    this.clipX = x;
    this.clipY = y;
    this.clipWidth = width;
    this.clipHeight = height;
  }
  
  public void setBoundsFromArray(int[] bounds, int scrollbarWidth) {
    this.scrollbarWidth = scrollbarWidth;
    this.clipX = bounds[0];
    this.clipY = bounds[1];
    this.clipWidth = bounds[2];
    this.clipHeight = bounds[3];
  }
  
  public void scrollBy(int delta) {
    setScrollClamped(this.scrollOffset + delta);
  }
  
  public void scrollByItems(int delta) {
    setScrollClamped(this.scrollOffset + this.itemSpacing * delta);
  }
  
  public void setScrollClamped(int offset) {
    if (offset < 0) {
      this.scrollOffset = 0;
    } else if (offset > this.maxScroll) {
      this.scrollOffset = this.maxScroll;
    } else {
      this.scrollOffset = offset;
    } 
  }
  
  /**
   * Scrolls just enough to bring the selected row fully into view, with startY as the row's top
   * relative to the viewport. With 14-px rows, selection 5, offset 0 and clipHeight 56, startY is
   * 70 and overflow is 70-(56-14) = 28, so the offset becomes 28 if maxScroll allows, placing the
   * row at 42..56.
   */
  public void ensureSelectionVisible() {
    if (this.rowCount == 0)
      return; 
    if (this.selectedIndex == -1) {
      setScrollClamped(0);
      return;
    } 
    int startY = -this.scrollOffset;
    for (int k = 0; k < this.selectedIndex; k++)
      startY += (this.rows[k])[0]; 
    // The row starts above the viewport; startY is negative, so scrolling by it puts the row at
    // the top.
    if (startY < 0) {
      scrollBy(startY);
    } else {
      int overflow = startY - (this.clipHeight - (this.rows[this.selectedIndex])[0]);
      if (overflow > 0)
        scrollBy(overflow); 
    } 
  }
  
  /**
   * Checks a scroll offset against 0..maxScroll, not a row index against rowCount.
   */
  public boolean isValidIndex(int idx) {
    return (idx >= 0 && idx <= this.maxScroll);
  }
  
  public boolean isAtEnd() {
    return (this.scrollOffset == this.maxScroll);
  }
  
  public int select(int index) {
    return selectIndex(index, false);
  }
  
  /**
   * -2 selects the last row. Other out-of-range indexes clamp to the ends, or with allowWrap shift
   * by rowCount once, so -1 becomes the last row and rowCount becomes 0. Returns the previous
   * selection after scrolling the new one into view.
   */
  public int selectIndex(int index, boolean allowWrap) {
    int prev = this.selectedIndex;
    if (this.rowCount == 0) {
      this.selectedIndex = -1;
    } else if (index == -2) {
      this.selectedIndex = this.rowCount - 1;
    } else if (index < 0) {
      this.selectedIndex = allowWrap ? (index + this.rowCount) : 0;
    } else if (index >= this.rowCount) {
      this.selectedIndex = allowWrap ? (index - this.rowCount) : (this.rowCount - 1);
    } else {
      this.selectedIndex = index;
    } 
    ensureSelectionVisible();
    return prev;
  }
  
  public int getSelectedIndex() {
    return this.selectedIndex;
  }
  
  public void setCell(int row, int col, int value) {
    this.cells[row * this.columns + col] = value;
  }
  
  public int getCell(int row, int col) {
    return this.cells[row * this.columns + col];
  }
  
  /**
   * Masking with 0xFFFFFFDD clears VCENTER (2) and BOTTOM (32), and OR-ing 0x10 sets TOP, so rows
   * are always anchored at their top while the horizontal bits pass through.
   */
  public void setAlignment(int alignment) {
    this.alignFlags = alignment & 0xFFFFFFDD | 0x10;
  }
  
  /**
   * Returns the index written to; once capacity is full that is the last row again, so the new
   * text replaces it. Text past 506 chars is dropped because allocRow caps a row at 512 chars.
   */
  public int appendRow(String text) {
    int length = allocRow((text == null) ? 0 : text.length());
    int rowIndex = this.rowCount - 1;
    if (length > 0)
      text.getChars(0, length, this.rows[rowIndex], 6); 
    fillRow(rowIndex, this.font, this.clipWidth - this.scrollbarWidth);
    return rowIndex;
  }
  
  /**
   * Reserves a row array of 6 header chars plus text, capped at 512 in total, and reuses the
   * existing array when it is long enough; returns how many text chars fit.
   */
  protected int allocRow(int textLength) {
    int capacity = textLength + 6;
    if (capacity > 512)
      capacity = 512; 
    int rowIndex = (this.rowCount == this.capacity) ? (this.rowCount - 1) : this.rowCount++;
    if (this.rows[rowIndex] == null || (this.rows[rowIndex]).length < capacity)
      this.rows[rowIndex] = new char[capacity]; 
    capacity -= 6;
    (this.rows[rowIndex])[3] = '\000';
    (this.rows[rowIndex])[1] = '\000';
    (this.rows[rowIndex])[0] = '\000';
    (this.rows[rowIndex])[4] = '\000';
    (this.rows[rowIndex])[5] = this.separator;
    (this.rows[rowIndex])[2] = (char)capacity;
    this.dirty = true;
    return capacity;
  }
  
  public void setSeparator(char separator) {
    this.separator = separator;
  }
  
  /**
   * Totals the row heights and derives maxScroll. With itemSpacing set, maxScroll is rounded to
   * the start of the last step instead of subtracting clipHeight: a total of 100 with spacing 14
   * gives ((100+13)/14-1)*14 = 98.
   */
  protected void layout() {
    this.totalHeight = 0;
    for (int k = 0; k < this.rowCount; k++)
      this.totalHeight += (this.rows[k])[0]; 
    this.maxScroll = this.totalHeight - this.clipHeight;
    if (this.itemSpacing > 0)
      this.maxScroll = ((this.totalHeight + this.itemSpacing - 1) / this.itemSpacing - 1) * this.itemSpacing; 
    if (this.maxScroll < 0)
      this.maxScroll = 0; 
    // Re-clamps so that an offset left over from earlier content stays within the new limit.
    setScrollClamped(this.scrollOffset);
    this.scrollable = (this.totalHeight > 0 && this.maxScroll > 0);
    this.dirty = false;
  }
  
  protected void fillRow(int rowIndex, Font font, int maxWidth) {
    int start = 6;
    (this.rows[rowIndex])[1] = (char)maxWidth;
    char len = (this.rows[rowIndex])[2];
    int count;
    // A row wraps into at most len + 1 lines.
    if (this.bufPos + (len + 1 << 1) > this.charBuf.length) {
      // Grows to twice the needed size: bufPos 250 with len 10 needs 272, which exceeds 256, so
      // the new buffer holds 544.
      char[] grown = new char[this.bufPos + (len + 1 << 1) << 1];
      System.arraycopy(this.charBuf, 0, grown, 0, this.bufPos);
      this.charBuf = grown;
    } 
    if ((this.rows[rowIndex])[5] == '\000') {
      count = TextLayout.wrapText(font, maxWidth, this.rows[rowIndex], start, len, this.charBuf, this.bufPos);
    } else if ((this.rows[rowIndex])[5] == '\001') {
      // Separator 1 gives one line covering the whole text, with no width check.
      this.charBuf[this.bufPos] = (char)start;
      this.charBuf[this.bufPos + 1] = (char)len;
      count = 1;
    } else {
      count = TextLayout.wrapTextOnChar(font, maxWidth, (this.rows[rowIndex])[5], this.rows[rowIndex], start, len, this.charBuf, this.bufPos);
    } 
    (this.rows[rowIndex])[3] = (char)this.bufPos;
    this.bufPos += count << 1;
    (this.rows[rowIndex])[4] = (char)this.bufPos;
    computeRowHeight(rowIndex);
  }
  
  /**
   * The clip reaches 10 pixels below clipHeight, where unstyled text drawn at y+10 can extend.
   */
  public void paint(Graphics g, boolean styled) {
    if (this.dirty)
      layout(); 
    g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight + 10);
    // With no scrollbar showing, text shifts right by half the bar width so that it sits centered
    // in the full width.
    int textX = this.scrollable ? this.clipX : (this.clipX + (this.scrollbarWidth >> 1));
    int contentWidth = this.clipWidth - this.scrollbarWidth;
    if ((this.alignFlags & Graphics.HCENTER) != 0) {
      textX += contentWidth >> 1;
    } else if ((this.alignFlags & Graphics.RIGHT) != 0) {
      textX += contentWidth;
    } 
    int clipBottom = this.clipHeight + this.clipY;
    int y = this.clipY - this.scrollOffset;
    if (this.centerFlag && this.clipHeight > this.totalHeight)
      y += this.clipHeight - this.totalHeight >> 1; 
    for (int k = 0; k < this.rowCount; k++) {
      char rowLen = (this.rows[k])[0];
      // Rows wholly above the clip are skipped; rows below it are still passed on, and paintRow's
      // loop stops at the clip bottom.
      if (y + rowLen > this.clipY)
        paintRow(k, g, textX, y, this.alignFlags, (this.selectedIndex == k), styled); 
      y += rowLen;
    } 
    if (this.scrollable && this.scrollbarWidth > 0)
      paintScrollbar(g); 
  }
  
  protected void paintScrollbar(Graphics g) {
    if (this.totalHeight == 0)
      return; 
    int barX = this.clipX + this.clipWidth - 4;
    // Thumb length and position scale clipHeight by the visible fraction: clipHeight 100, total
    // 400 and offset 300 give a 25-px thumb at 75.
    int barHeight = this.clipHeight * this.clipHeight / this.totalHeight;
    int barY = this.scrollOffset * this.clipHeight / this.totalHeight;
    g.setColor(15658734);
    g.drawLine(barX, this.clipY, barX, this.clipY + this.clipHeight);
    g.setColor(16777215);
    g.fillRect(barX - 2, this.clipY + barY, 4, barHeight);
  }
  
  protected void paintRow(int rowIndex, Graphics g, int x, int y, int alignFlags, boolean selected, boolean styled) {
    char[] row = this.rows[rowIndex];
    System.out.println(row);
    int lineStart = row[3];
    int lineEnd = row[4];
    // Lines above the clip are skipped but still advance y by lineHeight.
    for (int k = lineStart; k < lineEnd && y < this.clipY + this.clipHeight; k += 2, y += this.lineHeight) {
      if (y >= this.clipY)
        if (styled) {
          int curX = 0;
          int originalX = this.charBuf[k];
          // 'r' followed by a digit selects a color, 'g' resets it to black
          for (int m = this.charBuf[k]; m < this.charBuf[k] + this.charBuf[k + 1]; m++, originalX++) {
            // The char after 'r' must be a decimal digit, or parseInt throws
            // NumberFormatException; both chars are consumed and not drawn. For this reason the
            // letters r and g never appear as text in styled mode.
            if (row[m] == 'r') {
              System.out.println(m);
              String colorIndex = new StringBuffer().append(String.valueOf(row[m + 1])).append("").toString();
              int idx = Integer.parseInt(colorIndex);
              g.setColor(GameScreen.colorPalette[idx]);
              originalX -= 2;
              m++;
            } else if (row[m] == 'g') {
              g.setColor(0);
              originalX--;
            } else {
              g.drawChar(row[m], x + curX, y, alignFlags);
              // Advances by GameCanvas.smallFont widths, not this.font, whichever font the row was
              // wrapped with.
              curX += GameCanvas.smallFont.charWidth(row[m]);
            } 
          } 
        } else {
          g.drawChars(row, this.charBuf[k], this.charBuf[k + 1], x, y + 10, alignFlags);
        }  
    } 
  }
  
  /**
   * The line count is half the entry span: 6 entries mean 3 lines, or 3*14 = 42 px with a 14-px
   * lineHeight.
   */
  protected void computeRowHeight(int rowIndex) {
    (this.rows[rowIndex])[0] = (char)(((this.rows[rowIndex])[4] - (this.rows[rowIndex])[3] >> 1) * this.lineHeight);
  }
}
