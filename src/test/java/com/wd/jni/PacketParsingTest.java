/*
 * Exercises ConnectorMgr.parsePackets and the connector's write path directly, with no native
 * library. Read bytes are put into the connector's readBuffer by hand, and for writing a loopback
 * socket pair is wired into the manager's selector. Manager and connector are instance fields, so
 * each test starts with fresh ones.
 */
package com.wd.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wd.nio.DataPacket;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Test;

/** How ConnectorMgr cuts what a connector reads into packets, finds a connector, and how a connector writes. */
public class PacketParsingTest {
	private final ConnectorMgr mgr = new ConnectorMgr(new JniConnectFace(), false, "test");
	/**
	 * Built directly rather than through createConnector; the last test sets its channel, key and
	 * flags by hand.
	 */
	private final Connector connector = new Connector(mgr, 1, 0, "alice", "secret", "127.0.0.1", (short) 1, false, 0);

	/**
	 * Appends bytes from..to-1 to the read buffer, marks the connector readable, and returns
	 * whether a whole packet was parsed.
	 */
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
		// The code sits at offset 16 of the header; the receiver reads the 9 back from there.
		sent.putShortAt(16, (short) 9);
		sent.putBytes(new byte[] {1, 2, 3});
		sent.seal();
		// seal leaves the buffer positioned at the first wire byte, so remaining() is the full
		// packet length.
		byte[] wire = new byte[sent.getBuffer().remaining()];
		sent.getBuffer().get(wire);

		// Twelve bytes are not a whole packet, so nothing is parsed; the rest completes exactly
		// one packet, and a third call finds none.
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
		// Twenty bytes whose first short is not the marker, with a length field of 20. The manager
		// discards all of them, leaving the read buffer empty rather than waiting for more.
		ByteBuffer wire = ByteBuffer.allocate(20);
		wire.putShort((short) 0x1234).putInt(20);
		assertFalse(read(wire.array(), 0, 20));
		assertEquals(0, connector.readBuffer.position());
	}

	@Test
	public void theManagerAnswersForTheConnectorAsked() {
		// createConnector registers under id 2; the flags are set by hand so isActive, getStatus
		// and sendData see a live connection without a socket.
		Connector other = mgr.createConnector(2, 0, "bob", "secret", "127.0.0.1", (short) 1, false, 0, null);
		other.active = true;
		other.connected = true;
		other.status = 3;
		assertTrue(mgr.isActive(2));
		assertEquals(3, mgr.getStatus(2));
		assertTrue(mgr.sendData(2, 300, 7, 9, new byte[] {1}));
	}

	@Test
	public void aHeartbeatWaitsUntilAPartlyWrittenPacketIsOut() throws Exception {
		// Port 0 lets the OS pick a free port.
		try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0))) {
			connector.channel = SocketChannel.open(server.getLocalAddress());
			connector.channel.configureBlocking(false);
			connector.selectionKey = connector.channel.register(mgr.selector, SelectionKey.OP_READ, connector);
			connector.connected = true;
			connector.lastResponseTime = System.currentTimeMillis();
			SocketChannel peer = server.accept();
			peer.configureBlocking(false);
			// until the socket takes no more and part of a packet waits in the write buffer
			while (connector.sendPacket(300, 0, (byte) 0, 0, new byte[1000])) {
				connector.flushWrites();
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			drain(peer, stream);
			// The heartbeat is requested while a packet is only partly written; written at once,
			// its bytes would land inside that packet.
			connector.sendHeartbeat();
			// Twenty rounds of flush and drain, 50 ms each, give the socket time to take the rest.
			for (int i = 0; i < 20; i++) {
				connector.flushWrites();
				drain(peer, stream);
			}
			// Each frame has a 2-byte marker, a 4-byte length covering the whole frame, and a
			// 4-byte id. A 1000-byte body gives 1018 (an 18-byte header), and the heartbeat, id 2,
			// gives 10. Any frame cut into another fails the marker check.
			ByteBuffer wire = ByteBuffer.wrap(stream.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
			while (wire.hasRemaining()) {
				assertEquals(0x71ab, wire.getShort());
				int length = wire.getInt();
				assertEquals(wire.getInt() == 2 ? 10 : 1018, length);
				// Skips the rest of the frame: the length minus the 10 bytes already read.
				wire.position(wire.position() + length - 10);
			}
		}
	}

	private static void drain(SocketChannel peer, ByteArrayOutputStream into) throws Exception {
		ByteBuffer chunk = ByteBuffer.allocate(1 << 16);
		// Sleeps first so the sent bytes have reached the peer; the non-blocking read then returns
		// 0 once nothing is left.
		Thread.sleep(50);
		while (peer.read(chunk) > 0) {
			into.write(chunk.array(), 0, chunk.position());
			chunk.clear();
		}
	}
}
