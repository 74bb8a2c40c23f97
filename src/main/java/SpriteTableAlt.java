/**
 * ShortTable subclass that, like SpriteTable, adds only an empty short[][] constant.
 */
public class SpriteTableAlt extends ShortTable {
  public static final short[][] EMPTY = new short[0][];
}
