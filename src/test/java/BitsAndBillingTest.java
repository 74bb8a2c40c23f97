/*
 * Checks three low-level helpers and one payment guard with hand-built inputs rather than shipped
 * data. The bit-set, int-packing and angle tests call Bits directly, and the angle test overwrites
 * Bits' static table fields. The payment test only expects an exception.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import com.dorrevik.j2me.smspack.util.SMSPackInfoReader;

public class BitsAndBillingTest {

	@Test
	public void payInfoRefusesTheShippedIds() {
		// The ids SmsPayManager.showPayCanvas passes: they are not numeric, so no fee SMS is built.
		try {
			SMSPackInfoReader.getSMSPackInfo("YOUR_APP_ID", "YOUR_CHANNEL_ID", "00", "000", 12);
			// Reached only if getSMSPackInfo returns normally, so an accepted call fails the test
			// and an IllegalArgumentException passes it.
			fail("the shipped ids were accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void bitSetRoundsUpToWordsAndCountsFromTheLowBit() throws Exception {
		// Word 0 is 5, which is binary 101, so bits 0 and 2 are set. Word 1 is 0x80000000, so bit
		// 63 is set. The last four bytes are there to show that they are left unread.
		byte[] data = { 0, 0, 0, 5, (byte) 0x80, 0, 0, 0, 9, 9, 9, 9 };
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int[] bits = Bits.readBitSet(in, 33);
		// 33 bits need (33 + 31) / 32 = 2 words, so exactly 8 of the 12 bytes are consumed.
		assertEquals(2, bits.length);
		assertEquals(4, in.available());
		assertTrue(Bits.getBit(bits, 0));
		assertFalse(Bits.getBit(bits, 1));
		assertTrue(Bits.getBit(bits, 2));
		assertTrue(Bits.getBit(bits, 63));
		assertFalse(Bits.getBit(bits, 32));
	}

	@Test
	public void intPackingIsBigEndianLikeDataInput() throws Exception {
		byte[] data = new byte[6];
		// The value is written at offset 1, between two spare bytes, so the test also catches an
		// offset error.
		Bits.writeInt(data, 1, -123456789);
		assertEquals(-123456789, Bits.readInt(data, 1));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 1, 4));
		assertEquals(-123456789, in.readInt());
	}

	@Test
	public void aVectorWhoseRatioIsInTheTableGivesThatAngle() {
		Bits.tableSize = 4;
		Bits.fracBits = 8;
		Bits.tanTable = new short[] { 0, 106, 256, 618, 2000 };
		// The vector (5, 5) has a ratio of 1, which is 256 with 8 fraction bits. That is table
		// entry 2, so the angle is 2.
		assertEquals(2, Bits.vectorToAngle(5, 5, false));
	}
}
