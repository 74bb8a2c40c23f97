import java.io.DataInputStream;
import java.io.IOException;

/**
 * A pooled sprite actor. The pool holds the GameData objects that initGame puts into it; create
 * hands out a free one bound to the sprite sheet of an id, and release gives it back.
 * <p>
 * /cfg holds the id table: a count byte, then per id its id byte, the index of its sheet in
 * GameScreen.sheets and the music track it starts (-1 for none).
 */
public class Cursor extends AnimPlayer {

    /** The id table entry of an actor: the sheet it draws from and its track. */
    static class Data {
        int sheet;
        int trackId;
    }

    static Cursor[] pool;
    static boolean[] inUse;
    /** Slots added when every pooled actor is in use. */
    static int spare;
    /** Id table, indexed by id; null where the id is not in /cfg. */
    static Data[] table = new Data[256];

    /** The id this actor was created from. */
    int id;
    Data data;

    public static void allocate(int size, int spareSlots) {
        pool = new Cursor[size];
        inUse = new boolean[size];
        spare = spareSlots;
    }

    public static void put(int slot, Cursor obj) {
        pool[slot] = obj;
        inUse[slot] = false;
    }

    public static void load(DataInputStream in) throws IOException {
        int count = in.readByte() & 0xFF;
        for (int i = 0; i < count; i++) {
            Data d = new Data();
            int id = in.readByte() & 0xFF;
            d.sheet = in.readByte() & 0xFF;
            d.trackId = in.readByte();
            table[id] = d;
        }
    }

    /** The index in GameScreen.sheets of the sheet that id draws from. */
    public static int sheetIndexOf(int id) {
        return table[id].sheet;
    }

    /**
     * Takes a free pooled actor, binds it to the sheet of id at (x, y) and plays anim with flags
     * 15; anim -1 plays nothing.
     */
    public static Cursor create(int id, int anim, int x, int y) {
        int slot = 0;
        while (slot < pool.length && inUse[slot]) {
            slot++;
        }
        if (slot == pool.length) {
            Cursor[] grown = new Cursor[pool.length + spare];
            boolean[] grownUse = new boolean[grown.length];
            System.arraycopy(pool, 0, grown, 0, pool.length);
            System.arraycopy(inUse, 0, grownUse, 0, pool.length);
            for (int i = pool.length; i < grown.length; i++) {
                grown[i] = new GameData();
            }
            pool = grown;
            inUse = grownUse;
        }
        inUse[slot] = true;
        Cursor c = pool[slot];
        c.id = id;
        c.data = table[id];
        c.flipped = false;
        c.frameSeq = null;
        c.animIndex = -1;
        c.setSprite(GameScreen.sheets[c.data.sheet]);
        c.setPosition(x, y, false);
        if (anim != -1) {
            c.play(anim, 15);
        }
        return c;
    }

    /** A live actor created from id, or null. */
    public static Cursor findById(int id) {
        for (int i = 0; i < pool.length; i++) {
            if (inUse[i] && pool[i].id == id) {
                return pool[i];
            }
        }
        return null;
    }

    /** Gives this actor back to the pool; with unload, its sheet's image is dropped too. */
    public void release(boolean unload) {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] == this) {
                inUse[i] = false;
            }
        }
        if (unload && sprite != null && findBySheet(sprite) == null) {
            GameScreen.unloadSheetImage(sprite.imageIndex);
        }
    }

    private static Cursor findBySheet(SpriteSheet s) {
        for (int i = 0; i < pool.length; i++) {
            if (inUse[i] && pool[i].sprite == s) {
                return pool[i];
            }
        }
        return null;
    }

    public void setPosition(int x, int y) {
        setPosition(x, y, true);
    }

    /** An actor that plays nothing has no frame and so no boxes. */
    public void updateBoxes() {
        if (frameSeq != null) {
            super.updateBoxes();
        }
    }
}
