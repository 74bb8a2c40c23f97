/**
 * ShortTable subclass that adds only an empty shared short[][] constant.
 */
public class SpriteTable extends ShortTable {
  public static final short[][] EMPTY = new short[0][];
}
