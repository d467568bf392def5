package com.wd.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wd.nio.DataPacket;

import java.nio.ByteBuffer;

import org.junit.Test;

/** How ConnectorMgr cuts what a connector reads into packets. */
public class PacketParsingTest {
	private final ConnectorMgr mgr = new ConnectorMgr(new JniConnectFace(), false, "test");
	private final Connector connector = new Connector(mgr, 1, 0, "alice", "secret", "127.0.0.1", (short) 1, false, 0);

	private boolean read(byte[] bytes, int from, int to) {
		connector.readBuffer.put(bytes, from, to - from);
		connector.setReadable(true);
		return mgr.parsePackets(connector);
	}

	@Test
	public void aPacketSplitAcrossReadsParsesOnceWhole() {
		DataPacket sent = new DataPacket(300, 64);
		sent.sessionId = 7;
		sent.writeHeader();
		sent.putShortAt(16, (short) 9);
		sent.putBytes(new byte[] {1, 2, 3});
		sent.seal();
		byte[] wire = new byte[sent.getBuffer().remaining()];
		sent.getBuffer().get(wire);

		assertFalse(read(wire, 0, 12));
		assertTrue(read(wire, 12, wire.length));
		DataPacket received = connector.getRecvPacket();
		assertEquals(300, received.packetId);
		assertEquals(7, received.sessionId);
		assertEquals(9, received.code);
		assertArrayEquals(new byte[] {1, 2, 3}, connector.getRecvData());
		assertFalse(mgr.parsePackets(connector));
	}

	@Test
	public void bytesWithoutTheMarkerAreDropped() {
		ByteBuffer wire = ByteBuffer.allocate(20);
		wire.putShort((short) 0x1234).putInt(20);
		assertFalse(read(wire.array(), 0, 20));
		assertEquals(0, connector.readBuffer.position());
	}
}
