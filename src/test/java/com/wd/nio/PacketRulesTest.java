/*
 * Checks in memory the DataPacket wire layout and body scrambling, its string reader, and
 * BufferPool's release rules.
 */
package com.wd.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class PacketRulesTest {
	@Test
	public void sealWritesTheLengthAndScramblesTheBodyOnlyOnce() {
		DataPacket packet = new DataPacket(0x105, 64);
		packet.writeHeader();
		packet.putBytes(new byte[] {1, 2, 3});
		// A second seal must neither rewrite the length nor scramble again. The 18-byte header
		// plus 3 body bytes gives 21, with the length at offset 2 and the id at offset 6.
		packet.seal();
		packet.seal();
		ByteBuffer wire = packet.getBuffer();
		assertEquals(0, wire.position());
		assertEquals(21, wire.remaining());
		assertEquals(21, wire.getInt(2));
		assertEquals(0x105, wire.getInt(6));
		// Body bytes start at offset 18 and are XORed with 0xFA exactly once; a second XOR would
		// bring back 1 and 3.
		assertEquals((byte) (1 ^ 0xFA), wire.get(18));
		assertEquals((byte) (3 ^ 0xFA), wire.get(20));
	}

	@Test
	public void putAtWritesAtTheIndexGiven() {
		DataPacket packet = new DataPacket(1, 64);
		packet.writeHeader();
		// Writes at absolute offsets touch only their own bytes: 14, 16 and 17 stay zero.
		packet.putByteAt(15, (byte) 7);
		packet.putShortAt(12, (short) 300);
		ByteBuffer wire = packet.getBuffer();
		assertEquals(7, wire.get(15));
		assertEquals(300, wire.getShort(12));
		assertEquals(0, wire.get(14));
		assertEquals(0, wire.getShort(16));
	}

	@Test
	public void getStringReadsItsLengthAndGivesEmptyPastTheEnd() {
		DataPacket packet = new DataPacket(1, 64);
		// No header is written here; after finish, the reads start from the first byte put.
		packet.putString("网关");
		packet.putInt(100);
		packet.putByte((byte) 7);
		packet.finish();
		assertEquals("网关", packet.getString());
		// This getString reads 100 as the length, but only 1 byte is left, so it gives "" having
		// consumed just the length; the 7 is still next.
		assertEquals("", packet.getString());
		assertEquals(7, packet.getByte());
	}

	@Test
	public void releaseRefusesNullAndQueuesABufferOnce() {
		BufferPool pool = new BufferPool();
		pool.init(1, 32);
		NioByteBuffer buffer = pool.take();
		// release(null) gives false, and releasing the same buffer twice gives true then false, so
		// it is queued once.
		assertFalse(pool.release(null));
		assertTrue(buffer.release());
		assertFalse(buffer.release());
	}
}
