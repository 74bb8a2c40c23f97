/*
 * Reads the shipped resources through the running game's class loader and feeds them to the game's
 * own loaders by reflection. Each read is checked to stop exactly at the last byte. The cfg layout
 * is taken in the order read here: three counts, a bit set, Cursor data, trig tables, then a
 * counted list of text layouts. Resource "a" then holds one SpriteSheet per sheet counted in cfg.
 * Later tests use the static sheets, fonts and images the started game has already built.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped data read back by the game's own loaders, and the sprite and font rules on it. */
public class DataTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    static DataInputStream resource(String name) {
        return new DataInputStream(Game.loader.getResourceAsStream(name));
    }

    @Test
    public void configAndSheetsAreReadToTheirLastByte() throws Exception {
        DataInputStream in = resource("cfg");
        int sheets = in.readByte();
        int images = in.readByte();
        int chunks = in.readByte();
        // The bit set spans images × chunks bits. Reading it with that count keeps the stream
        // aligned for the Cursor data that follows.
        Game.call("Bits", "readBitSet", in, images * chunks);
        Game.call("Cursor", "load", in);
        Game.call("Bits", "readTrigTables", in);
        // Text layouts are bound to the sheets the game built at start, so these must already be
        // loaded.
        Object[] maps = (Object[]) Game.get("GameScreen", "sheets");
        for (int n = in.readByte(); n > 0; n--) {
            assertNotNull(Game.call("TextLayout", "load", in, maps));
        }
        // If any loader read too few or too many bytes, bytes would remain here or a read would
        // have thrown earlier.
        assertEquals(0, in.available());
        in = resource("a");
        for (int i = 0; i < sheets; i++) {
            Game.callOn(Game.loader.loadClass("SpriteSheet").newInstance(), "load", in);
        }
        assertEquals(0, in.available());
    }

    @Test
    public void sheetsAreReadWholeFromAStreamThatGivesOneByteAtATime() throws Exception {
        int sheets = resource("cfg").readByte();
        // Each read call returns at most one byte. A load that takes a short read as the whole
        // record would then stop early and leave bytes behind.
        DataInputStream in = new DataInputStream(new FilterInputStream(Game.loader.getResourceAsStream("a")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        for (int i = 0; i < sheets; i++) {
            Game.callOn(Game.loader.loadClass("SpriteSheet").newInstance(), "load", in);
        }
        assertEquals(0, in.available());
    }

    @Test
    public void createBindsAnActorToTheSheetOfItsId() throws Exception {
        Object[] maps = (Object[]) Game.get("GameScreen", "sheets");
        // The third argument lands in pixelX, as asserted below. The fourth is not checked.
        Object arrow = Game.call("Cursor", "create", 113, 55, 3, 4);
        assertSame(maps[(Integer) Game.call("Cursor", "sheetIndexOf", 113)], Game.of(arrow, "sprite"));
        assertEquals(55, Game.of(arrow, "animIndex"));
        assertEquals(3, Game.of(arrow, "pixelX"));
        Game.callOn(arrow, "release", false);
        Object npc = Game.call("Cursor", "create", 12, 0, 0, 0);
        // findById finds a live actor by id, and after release, null is returned for that id.
        assertSame(npc, Game.call("Cursor", "findById", 12));
        Game.callOn(npc, "release", false);
        assertNull(Game.call("Cursor", "findById", 12));
        // An animation index of -1 leaves frameSeq null, but the sheet's image must still be
        // loaded.
        Object still = Game.call("Cursor", "create", 93, -1, 0, 0);
        assertNull(Game.of(still, "frameSeq"));
        assertNotNull(((Object[]) Game.get("GameScreen", "images"))[(Integer) Game.of(Game.of(still, "sprite"), "imageIndex")]);
        Game.callOn(still, "release", false);
    }

    @Test
    public void fontsAreBoundToTheirSheet() throws Exception {
        Object[] fonts = (Object[]) Game.get("GameScreen", "fonts");
        Object[] maps = (Object[]) Game.get("GameScreen", "sheets");
        assertEquals(6, fonts.length);
        for (Object font : fonts) {
            assertSame(maps[0], Game.of(font, "fontData"));
            assertEquals(12, Game.of(font, "lineHeight"));
        }
        // The two characters lay out to 24 in total.
        assertEquals(24, Game.callOn(fonts[3], "layoutText", "属性"));
    }
}
