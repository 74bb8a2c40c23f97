import javax.microedition.lcdui.Font;

/**
 * The list box of the help and about pages and of the shop and bag lists: a ScrollText whose rows
 * are item records or wrapped text.
 */
public class Font2 extends ScrollText {
  /** Rows wrap over several lines; otherwise each row is one line. */
  boolean multiline;
  /** Glyphs per wrapped line; 0 wraps at the box width. */
  int wrapWidth;

  /** The rows are drawn in font; the sheet and layout of the caller are not used. */
  public Font2(int capacity, SpriteSheet sheet, TextLayout layout, Font font) {
    super(capacity, 1, font);
  }

  /**
   * Adds the item record at recordOffset (its id times 14) as a row showing its name, with the
   * count n after it when n is not negative.
   */
  public void addItem(int recordOffset, int n) {
    setSeparator('\001');
    int row = appendRow(GameScreen.getTextAt(recordOffset) + (n >= 0 ? " x " + n : ""));
    setCell(row, 0, recordOffset);
  }

  protected void fillRow(int rowIndex, Font font, int maxWidth) {
    if (multiline && wrapWidth > 0) {
      maxWidth = Math.min(maxWidth, wrapWidth * font.charWidth('\u6c49'));
    }
    super.fillRow(rowIndex, font, maxWidth);
  }
}
