/**
 * The superclass of SpriteTable and SpriteTableAlt; it adds nothing of its own.
 */
public class ShortTable {
}
