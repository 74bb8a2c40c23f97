/**
 * The type of four GameScreen fields that nothing assigns or reads.
 */
public class Widget {
}
