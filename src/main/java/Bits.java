/*
 * Static bit, byte, rectangle and fixed-point trigonometry helpers. readBitSet and getBit read and
 * test packed 32-bit flag words. readInt and writeInt store big-endian ints inside byte arrays,
 * and the rectangle helpers test and combine boxes held as left, top, right, bottom.
 * readTrigTables loads the shared sine and tangent tables and their shift settings. It must run
 * before sinScale, cosScale or vectorToAngle, which read that static state and count a full turn
 * as 4 * tableSize steps.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public class Bits {

    /**
     * Set by readTrigTables. tableSize is 2^precisionBits, the number of angle steps in a quarter
     * turn. outputShift is the right shift applied after multiplying by a sine entry, and fracBits
     * is the fixed-point scale of the tangent entries.
     */
    public static int precisionBits;
    public static int tableSize;
    public static int outputShift;
    public static int fracBits;
    /**
     * Both tables hold tableSize + 1 entries, so index tableSize, the end of the quarter turn, is
     * valid.
     */
    static short[] sinTable;
    static short[] tanTable;
    static short[] scratchA = new short[33];
    static short[] scratchB = new short[65];
    static short[] scratchC = new short[65];
    static Random random = new Random();

    public static int[] readBitSet(DataInputStream in, int bitCount) throws IOException {
        // Rounds up to whole 32-bit words, so 40 bits read 2 ints and 64 bits read exactly 2.
        int wordCount = (bitCount >> 5) + ((bitCount & 31) != 0 ? 1 : 0);
        int[] bits = new int[wordCount];
        for (int i = 0; i < wordCount; i++) {
            bits[i] = in.readInt();
        }
        return bits;
    }

    public static boolean getBit(int[] bits, int bit) {
        // Bit n lives in word n / 32 at position n % 32, counted from the least significant end;
        // bit 37 tests mask 1 << 5 of word 1.
        return (bits[bit >> 5] & (1 << (bit & 31))) != 0;
    }

    /**
     * Big-endian, with the byte at offset as the most significant. The incremented offset is a
     * local copy, so callers advance their own offset by 4.
     */
    static int readInt(byte[] data, int offset) {
        return ((data[offset++] & 0xFF) << 24) | ((data[offset++] & 0xFF) << 16)
                | ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
    }

    /**
     * Writes the same layout that readInt reads, most significant byte first.
     */
    static void writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) (0xFF & (value >> 24));
        data[offset++] = (byte) (0xFF & (value >> 16));
        data[offset++] = (byte) (0xFF & (value >> 8));
        data[offset++] = (byte) (0xFF & value);
    }

    /**
     * Wraps by a single step rather than by modulo: in the range 0 to 5, 5 becomes 0 and -1
     * becomes 4, but 12 also becomes 0.
     */
    static int wrapInRange(int value, int rangeStart, int rangeEnd) {
        if (value >= rangeEnd) {
            value = rangeStart;
        } else if (value < rangeStart) {
            value = rangeEnd - 1;
        }
        return value;
    }

    static int wrapIndex(int value, int maxValue) {
        if (value >= maxValue) {
            value = 0;
        } else if (value < 0) {
            value = maxValue - 1;
        }
        return value;
    }

    /**
     * Rectangles are left, top, right, bottom. One with equal left and right never overlaps, and
     * edges that only touch do not count because every comparison is strict.
     */
    static boolean rectsOverlap(short[] r1, short[] r2) {
        return r1[0] != r1[2] && r2[0] != r2[2] && r1[0] < r2[2] && r1[2] > r2[0]
                && r1[1] < r2[3] && r1[3] > r2[1];
    }

    /**
     * Gives the same result as rectsOverlap; the outer test returns false early for zero-width
     * rectangles.
     */
    static boolean rectsOverlapChecked(short[] r1, short[] r2) {
        if (r1[0] != r1[2] && r2[0] != r2[2]) {
            return r1[0] != r1[2] && r2[0] != r2[2] && r1[0] < r2[2] && r1[2] > r2[0]
                    && r1[1] < r2[3] && r1[3] > r2[1];
        }
        return false;
    }

    /**
     * If a has left greater than right it counts as empty and is replaced by a copy of b;
     * otherwise a grows in place to enclose both.
     */
    static void unionRect(int[] a, int[] b) {
        if (a[0] > a[2]) {
            System.arraycopy(b, 0, a, 0, 4);
        } else {
            a[0] = a[0] < b[0] ? a[0] : b[0];
            a[1] = a[1] < b[1] ? a[1] : b[1];
            a[2] = a[2] > b[2] ? a[2] : b[2];
            a[3] = a[3] > b[3] ? a[3] : b[3];
        }
    }

    /**
     * alignment works as a bit mask, so it rounds to multiples of alignment + 1 only when that is
     * a power of two. With alignment 7 and alignToCorner, left 13 drops to 8 and right 13 rises to
     * (13 + 7) & ~7 = 16, growing the box; the other mode lowers right and bottom and raises left
     * and top, shrinking it.
     */
    static void alignRect(short[] r, int alignment, boolean alignToCorner) {
        if (alignToCorner) {
            r[0] -= r[0] & alignment;
            r[1] -= r[1] & alignment;
            r[2] = (short) (r[2] + alignment & (alignment ^ -1));
            r[3] = (short) (r[3] + alignment & (alignment ^ -1));
        } else {
            r[2] -= r[2] & alignment;
            r[3] -= r[3] & alignment;
            r[0] = (short) (r[0] + alignment & (alignment ^ -1));
            r[1] = (short) (r[1] + alignment & (alignment ^ -1));
        }
    }

    /**
     * Edges are inclusive here, unlike in rectsOverlap.
     */
    static boolean rectContainsPoint(short[] r, int px, int py) {
        return r[0] <= px && r[2] >= px && r[1] <= py && r[3] >= py;
    }

    static boolean intRectContainsPoint(int[] r, int px, int py) {
        return r[0] <= px && r[2] >= px && r[1] <= py && r[3] >= py;
    }

    /**
     * Reads r as x, y, width, height instead of two corners.
     */
    static boolean intRectContainsPointWH(int[] r, int px, int py) {
        return r[0] <= px && r[0] + r[2] >= px && r[1] <= py && r[1] + r[3] >= py;
    }

    /**
     * offset selects one rectangle in a packed array of four-value records, for example offset 8
     * for the third.
     */
    static boolean rectContainsPointAt(short[] r, int offset, int px, int py) {
        return r[0 + offset] <= px && r[2 + offset] >= px && r[1 + offset] <= py && r[3 + offset] >= py;
    }

    static boolean boxContains(int left, int top, int right, int bottom, int px, int py) {
        return left <= px && right >= px && top <= py && bottom >= py;
    }

    // Approximates the length of (a, b) from the sum and the smaller component.
    static int approxHypot(int a, int b) {
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        int sum;
        // After this branch a holds the smaller magnitude, so about 5/8 of it is taken off the
        // sum: (30, 40) gives 70 - 15 - 7 + 3 = 51 against a true length of 50.
        if (a > b) {
            sum = a + b;
            a = sum - a;
        } else {
            sum = a + b;
        }
        return sum - (a >> 1) - (a >> 2) + (a >> 3);
    }

    public static void readTrigTables(DataInputStream in) throws IOException {
        // Three unsigned header bytes come first; their order fixes which setting each byte
        // becomes.
        precisionBits = in.readByte() & 0xFF;
        outputShift = in.readByte() & 0xFF;
        fracBits = in.readByte() & 0xFF;
        tableSize = 1 << precisionBits;
        int size = tableSize + 1;
        sinTable = new short[size];
        tanTable = new short[size];
        // The stream interleaves the tables, giving the sine and then the tangent short for each
        // index.
        for (int i = 0; i < size; i++) {
            sinTable[i] = in.readShort();
            tanTable[i] = in.readShort();
        }
    }

    static int sinScale(int value, int angleIndex) {
        // Only one full turn is added, so inputs are expected from -4 * tableSize up to just under
        // 4 * tableSize.
        if (angleIndex < 0) {
            angleIndex += tableSize << 2;
        }
        int quadrant = angleIndex >> precisionBits;
        int idx = angleIndex & tableSize - 1;
        // Odd quadrants mirror the index, and quadrants 2 and 3 negate the result. With tableSize
        // 64, angle 200 is quadrant 3 at index 8, which mirrors to 56 and is negated.
        if ((quadrant & 1) != 0) {
            idx = tableSize - idx;
        }
        if (quadrant >= 2) {
            value = -value;
        }
        // The product is shifted right arithmetically, so negative results round toward negative
        // infinity.
        return (value * sinTable[idx]) >> outputShift;
    }

    static int cosScale(int value, int angleIndex) {
        if (angleIndex < 0) {
            angleIndex += tableSize << 2;
        }
        int quadrant = angleIndex >> precisionBits;
        int idx = angleIndex & tableSize - 1;
        if ((quadrant & 1) != 0) {
            idx = tableSize - idx;
        }
        if (quadrant == 1 || quadrant == 2) {
            value = -value;
        }
        // Reading sinTable at tableSize - idx gives the cosine from the same table. Angle 0 reads
        // the last entry, and quadrants 1 and 2 come out negative.
        return (value * sinTable[tableSize - idx]) >> outputShift;
    }

    /**
     * Without fullCircle the result stays within the first quarter turn, 0 to tableSize, whatever
     * the signs of dx and dy.
     */
    static int vectorToAngle(int dx, int dy, boolean fullCircle) {
        if (dx == 0) {
            if (dy == 0) {
                return 0;
            }
            // dy is nonzero here. Negative dy gives three quarter turns only when fullCircle is
            // set; any other vertical vector gives one quarter turn.
            return (dy <= 0 && fullCircle) ? (tableSize * 3) : tableSize;
        }
        // The binary search below requires tanTable[0..tableSize] to ascend, holding |dy / dx|
        // scaled by 2^fracBits.
        int ratio = (dy << fracBits) / dx;
        if (ratio < 0) {
            ratio = -ratio;
        }
        int lo = 0;
        int hi = tableSize;
        int mid = tableSize >> 1;
        // The loop stops when mid meets lo, which happens once hi is lo + 1, or on an exact match.
        // Then whichever of mid and hi holds the entry nearer the ratio wins, and ties go to mid.
        while (mid != lo) {
            short v = tanTable[mid];
            if (v > ratio) {
                hi = mid;
            } else if (v < ratio) {
                lo = mid;
            } else {
                break;
            }
            mid = lo + hi >> 1;
        }
        int result = (tanTable[hi] - ratio < ratio - tanTable[mid]) ? hi : mid;
        if (fullCircle) {
            // With T = tableSize: negative dx with nonnegative dy mirrors to 2T - r, negative dx
            // and dy give r + 2T, and positive dx with negative dy gives 4T - r. With T 64 and r
            // 10 these are 118, 138 and 246.
            if (dx < 0) {
                result = (dy >= 0) ? ((tableSize << 1) - result) : (result + (tableSize << 1));
            } else if (dy < 0) {
                result = (tableSize << 2) - result;
            }
        }
        return result;
    }

    static int randomRange(int min, int max) {
        // Both ends are included: min 3 and max 5 take a value modulo 3 and add 3.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }
}
