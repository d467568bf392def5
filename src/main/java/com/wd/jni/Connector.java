/*
 * Manages one TCP client connection driven by ConnectorMgr's polling loop. sendPacket builds a
 * frame in a reused DataPacket and copies it into writeBuffer under bufferLock, and flushWrites
 * later writes it to the channel, while heartbeats go straight out through sendBuffer under
 * writeLock. The manager fills readBuffer, and dispatchReceived asks it to parse frames into
 * recvPacket and passes each one to the listener. Connection state moves through connect,
 * onConnected, closeConnection and scheduleReconnect, and checkReconnect, run on every poll,
 * retries once reconnectDelay has passed.
 */
package com.wd.jni;

import com.wd.nio.DataPacket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class Connector {

	/**
	 * Outgoing bytes staged by sendPacket. Between calls the buffer stays in write mode, with
	 * position equal to the number of unsent bytes, and only flushWriteBuffer flips it.
	 */
	private final ByteBuffer writeBuffer;
	/**
	 * Guards writeBuffer; acquireWriteLock takes it and every caller releases it in its own
	 * finally block.
	 */
	private final ReentrantLock bufferLock;
	/**
	 * Set when writeBuffer holds bytes, so flushWrites can skip taking the lock on an idle
	 * connector.
	 */
	private AtomicBoolean hasPendingWrite;

	public SelectionKey selectionKey;
	public SocketChannel channel = null;
	private ConnectorMgr manager = null;

	public IConnectFace listener;
	
	public boolean connected;
	private boolean connecting;
	public boolean active = false;
	public boolean reconnect = false;
	public int reconnectDelay = 5;// 重连间隔
	private int heartbeatInterval = 5000;// 心跳间隔
	
	/**
	 * Refreshed on connect, on onConnected and whenever parsePackets sees a heartbeat reply;
	 * sendHeartbeat schedules a reconnect once it is older than idleTimeout ms.
	 */
	public long lastResponseTime = 0;
	private long lastHeartbeatTime = 0;
	/**
	 * Start of the current retry wait; checkReconnect compares the milliseconds since this time
	 * against reconnectDelay.
	 */
	private long lastRetryTime = 0;
	
	/**
	 * Set by scheduleReconnect and cleared by onConnected; while it is set and the connector is
	 * not connected, checkReconnect starts a new attempt.
	 */
	private boolean reconnectPending = false;
	private long idleTimeout = 120000;// 心跳超时时间
	private boolean heartbeatEnabled = true;// 是否开启心跳机制

	private int connectAttempts = 0;

	public final ByteBuffer readBuffer;
	/**
	 * True while readBuffer may hold an unparsed frame. readFromKey sets it after a read, and
	 * parsePackets clears it when no complete frame is left.
	 */
	private final AtomicBoolean readable;
	private DataPacket recvPacket;
	private DataPacket sendPacket;

	public int connectorId;
	public int groupId;
	public String account;
	public String secret;
	public String name;
	public String host;
	public short port;
	public byte status;
	/**
	 * Set when finishConnect throws; checkReconnect then calls connect directly once
	 * reconnectDelay has passed.
	 */
	private boolean connectFailed = false;
	/**
	 * Fair lock that serialises channel.write between flushWriteBuffer and sendBuffer, so bytes
	 * from the two paths never interleave on the socket.
	 */
	private final ReentrantLock writeLock;
	/**
	 * Only the constructor assigns this, to true, so connect waits for the handshake in blocking
	 * mode before it switches the channel to non-blocking.
	 */
	private boolean blockingConnect;
	private final DataPacket heartbeatPacket;

	private final HashMap<String, Object> attributes;

	/**
	 * True only during the scheduleReconnect call in connect's failure path, so that
	 * closeConnection reports onNetworkFail instead of onDisconnect.
	 */
	private boolean notifyOnClose;
	public short extra = 0;
	public int sendCount = 0;

	public Connector(ConnectorMgr manager, int connectorId, int groupId,
			String account, String secret, String host, short port,
			boolean reconnect, int reconnectDelay) {
		this.writeBuffer = ByteBuffer.allocate(10240);
		this.bufferLock = new ReentrantLock();
		this.hasPendingWrite = new AtomicBoolean(false);
		this.recvPacket = new DataPacket(0, 10240);
		this.sendPacket = new DataPacket(0, 10240);
		this.writeLock = new ReentrantLock(true);
		this.blockingConnect = true;
		this.attributes = new HashMap<>();
		this.notifyOnClose = false;

		this.manager = manager;
		manager.getBufferPool();

		this.connectorId = connectorId;
		this.groupId = groupId;
		this.account = account;
		this.secret = secret;
		this.host = host;
		this.port = port;
		this.reconnect = reconnect;
		this.reconnectDelay = reconnectDelay;

		this.readBuffer = ByteBuffer.allocate(10240);
		this.readable = new AtomicBoolean(false);

		// parsePackets reads the magic, size and ids through this buffer's getShort and getInt, so
		// incoming headers are decoded little-endian.
		this.readBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// The fields are written in the order parsePackets reads a header: magic short, total size
		// 10, then packet id 2, which parsePackets treats as a heartbeat reply.
		this.heartbeatPacket = new DataPacket(2, 10);
		this.heartbeatPacket.putShort((short) 29099);
		this.heartbeatPacket.putInt(10);
		this.heartbeatPacket.putInt(2);
		this.heartbeatPacket.seal();

		logger.debug("连线心跳包情况: 发心跳(ms)" + this.heartbeatInterval + " 服务器超时(ms)"
				+ this.idleTimeout);
	}

	/**
	 * Drops all connection flags and releases the key and the socket, leaving the object ready for
	 * a later connect; closeConnection and the failure path of onConnected both use it.
	 */
	private void resetChannel() {
		this.active = false;
		connected = false;
		this.connecting = false;
		// Nulling the key and the channel is what the send methods test to see that no connection
		// exists.
		if (selectionKey != null) {
			selectionKey.cancel();
			selectionKey = null;
		}
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			channel = null;
		}
	}

	/**
	 * The connector is attached to the key, which is how pollSelect and readFromKey get from a
	 * selected key back to its Connector.
	 */
	private void registerKey() {
		try {
			selectionKey = channel.register(manager.selector,
					SelectionKey.OP_READ, this);
		} catch (ClosedChannelException e) {
			e.printStackTrace();
		}
	}

	private void acquireWriteLock() {
		this.bufferLock.lock();
	}

	/**
	 * Callers must hold bufferLock. When connected, it flips writeBuffer, writes until the channel
	 * takes no more or throws, then compacts so the unsent bytes move to the front. It returns
	 * true whenever a write was attempted, even if bytes remain, and false without touching the
	 * buffer when there is no connection.
	 */
	private boolean flushWriteBuffer() {
		boolean ret = false;
		if (connected && channel != null && selectionKey != null) {
			writeBuffer.flip();

			writeLock.lock();
			try {
				while (writeBuffer.remaining() > 0) {
					try {
						int written = channel.write(writeBuffer);

						// A non-blocking channel returns 0 when the socket send buffer is full;
						// the remaining bytes wait for the next flush instead of spinning here.
						if (written <= 0) {
							break;
						}
					} catch (IOException e) {
						e.printStackTrace();

						break;
					}
				}
			} catch (Exception e) {
			} finally {
				writeLock.unlock();
			}
			writeBuffer.compact();
			hasPendingWrite.set(writeBuffer.hasRemaining());
			ret = true;
		}
		return ret;
	}

	public final DataPacket getRecvPacket() {
		return this.recvPacket;
	}

	public final void setReadable(boolean value) {
		this.readable.set(value);
	}

	public final void putAttribute(String key, Object value) {
		this.attributes.put(key, value);
	}

	public final void close(boolean manual) {
		closeConnection(manual, true);
	}

	/**
	 * Listener callbacks fire only when the key still exists and the close started locally. A
	 * passive close reports onDisconnect, or onNetworkFail while notifyOnClose is set. A manual
	 * close turns reconnect off and stays silent unless notifyOnClose is set.
	 */
	public final void closeConnection(boolean manual, boolean byLocal) {
		logger.debug(name + "------close连线-----" + (manual ? "手动" : "被动"));
		connected = false;
		if (selectionKey != null) {
			if (byLocal) {
				if (!manual) {
					if (this.notifyOnClose)
						listener.onNetworkFail(this, 0);
					else {
						listener.onDisconnect(this);
					}
				} else {
					this.reconnect = false;
					if (this.notifyOnClose) {
						listener.onNetworkFail(this, 0);
					}
				}
			}
			// removeConnector cancels the key and drops the connector from the manager's map only
			// when reconnect is off, so a reconnecting connector stays in the poll loop.
			manager.removeConnector(this);
		}
		resetChannel();
	}

	/**
	 * In sendprocess3 mode the payload is only queued. In every other mode a frame is built and
	 * appended to writeBuffer for flushWrites. Returns false if the frame did not fit, the
	 * connector was not connected, or building threw.
	 */
	public final boolean sendPacket(int packetId, int sessionId, byte type,
			int code, byte[] data) {
		boolean ret = false;

		if (manager.sendType == ConnectorMgr.SendType.sendprocess3) {
			if (connected) {
				ret = this.sendQueue.add(new JniData(packetId, sessionId,
						type, code, data));
			}
		} else {
			acquireWriteLock();

			try {
				this.sendPacket.packetId = packetId;
				this.sendPacket.sessionId = sessionId;
				this.sendPacket.writeHeader();
				// Type goes at offset 14 and code at 16, matching where parsePackets reads them
				// after the 4-byte sessionId at offset 10.
				this.sendPacket.putByteAt(14, type);
				this.sendPacket.putShortAt(16, (short) code);
				this.sendPacket.putBytes(data);
				this.sendPacket.seal();
				ByteBuffer packet = this.sendPacket.getBuffer();
				// The limit is reopened to full capacity before the space check. If the frame does
				// not fit, flushWriteBuffer is tried, and a true result lets put run even when too
				// little room was freed, in which case put throws, the catch logs it and false is
				// returned.
				this.writeBuffer.limit(this.writeBuffer.capacity());
				if ((this.writeBuffer.remaining() >= packet.remaining())
						|| (flushWriteBuffer())) {
					this.writeBuffer.put(packet);
					this.hasPendingWrite.set(true);
					// Rewinds the shared frame buffer so the reused sendPacket starts from the
					// beginning on the next call.
					packet.position(0);

					ret = this.connected;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				this.bufferLock.unlock();
			}
		}
		return ret;
	}

	/**
	 * Writes a whole buffer straight to the channel under writeLock, bypassing writeBuffer.
	 * Returns true only if every byte went out, then rewinds the buffer so a fixed frame such as
	 * the heartbeat can be sent again. An IOException schedules a reconnect and returns false.
	 */
	public final boolean sendBuffer(ByteBuffer sendBuffer) {
		boolean ret = false;

		if ((this.channel == null) || (this.selectionKey == null))
			return ret;
		writeLock.lock();
		try {
			int wrote;
			do {
				if (sendBuffer.remaining() <= 0) {
					break;
				}
				try {
					wrote = this.channel.write(sendBuffer);
				} catch (IOException e) {
					logger.error("doReconnect" + e.getStackTrace());
					if (this.connected) {
						scheduleReconnect();
					}
					return ret;
				}
			} while (wrote > 0);
		} catch (Exception e) {
		} finally {
			writeLock.unlock();
		}
		ret = !sendBuffer.hasRemaining();
		sendBuffer.position(0);
		return ret;
	}

	/**
	 * Completes a connect, whether connect calls it directly or pollSelect calls it for a
	 * connectable key. If finishConnect throws, the channel is reset and connectFailed is set for
	 * checkReconnect. On success OP_CONNECT is dropped so the key reports only reads, the idle
	 * timer restarts, and lastHeartbeatTime 0 makes the next sendHeartbeat call send at once.
	 */
	public final void onConnected(boolean fromSelector) {
		try {
			this.channel.finishConnect();
		} catch (Exception e) {
			if (logger.enabled)
				e.printStackTrace();
			resetChannel();
			this.connectFailed = true;
			this.lastRetryTime = System.currentTimeMillis();
			return;
		}

		logger.debug(this.name + "onConnected");
		try {
			this.channel.socket().setKeepAlive(true);
			this.channel.socket().setSoTimeout(1000);
			this.channel.socket().setTcpNoDelay(true);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		this.connected = true;
		this.connectFailed = false;
		this.connecting = false;
		this.reconnectPending = false;
		int ops = this.selectionKey.interestOps();
		ops &= ~SelectionKey.OP_CONNECT;
		this.selectionKey.interestOps(ops);

		this.lastResponseTime = System.currentTimeMillis();
		this.lastHeartbeatTime = 0L;

		listener.onConnect(this);
	}

	/**
	 * Opens a fresh channel on every call. With blockingConnect the handshake finishes here and
	 * onConnected runs directly; otherwise OP_CONNECT is added so pollSelect finishes the connect
	 * later. Any exception reports onNetworkFail and hands over to scheduleReconnect, and the
	 * result says whether the connection is up now.
	 */
	public final boolean connect() {
		boolean ret = false;
		try {
			logger.error("================try connect:" + host + ":" + port);
			connectAttempts++;
			// connected is set here before onConnected runs, so the idle timeout starts now
			this.lastResponseTime = System.currentTimeMillis();
			this.channel = SocketChannel.open();
			InetSocketAddress remoteAddress = new InetSocketAddress(this.host,
					this.port);
			if (this.blockingConnect) {
				this.channel.configureBlocking(true);
				this.connected = this.channel.connect(remoteAddress);
				this.channel.configureBlocking(false);
				registerKey();
			} else {
				this.channel.configureBlocking(false);

				registerKey();
				this.connected = this.channel.connect(remoteAddress);
			}
			if (this.connected) {
				onConnected(false);
			} else {
				int ops = this.selectionKey.interestOps();
				ops |= SelectionKey.OP_CONNECT;
				this.selectionKey.interestOps(ops);
				this.connecting = true;
				this.lastRetryTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.listener.onNetworkFail(this, 0);
			this.connecting = false;
			this.notifyOnClose = true;
			ret = scheduleReconnect();
			this.notifyOnClose = false;
			return ret;
		}
		return this.connected;
	}

	/**
	 * Closes the connection and, when reconnect is on, marks a pending retry whose wait starts
	 * from now plus up to 2000 ms of jitter; for example, a random 0.4 moves lastRetryTime 800 ms
	 * later. It returns connected, which closeConnection has just set to false.
	 */
	public final boolean scheduleReconnect() {
		boolean ret = false;
		if (this.reconnect) {
			logger.error("将重连服务器->" + host + ":" + port);
			this.lastRetryTime = System.currentTimeMillis();
			this.reconnectPending = true;
			closeConnection(false, true);
			this.lastRetryTime = this.lastRetryTime
					+ (long) (Math.random() * 2000.0D);

			ret = this.connected;
		} else {
			closeConnection(false, true);
			ret = this.connected;
		}
		return ret;
	}

	public final AtomicBoolean getReadable() {
		return this.readable;
	}

	/**
	 * heartbeatAll calls this. It sends at most one heartbeat per heartbeatInterval ms and
	 * schedules a reconnect when nothing has been heard for idleTimeout ms; with the defaults that
	 * is 120000 ms after the last reply.
	 */
	public final void sendHeartbeat() {
		if (!this.connected || !this.heartbeatEnabled)
			return;

		long now = System.currentTimeMillis();

		if (now - this.lastHeartbeatTime > this.heartbeatInterval) {
			acquireWriteLock();
			try {
				// A packet that is partly written goes out whole before the heartbeat.
				if (this.writeBuffer.position() == 0) {
					sendBuffer(this.heartbeatPacket.getBuffer());
					// When writeBuffer is not empty, lastHeartbeatTime is left unchanged, so the
					// heartbeat is tried again on the next call.
					this.lastHeartbeatTime = System.currentTimeMillis();
				}
			} finally {
				this.bufferLock.unlock();
			}
		}

		if (now - this.lastResponseTime > this.idleTimeout) {
			scheduleReconnect();
		}
	}

	/**
	 * pollSelect calls this on each pass, and it does nothing while a non-blocking connect is in
	 * progress. A failed handshake is retried directly. A pending reconnect first closes the old
	 * connection, then calls onReconnect and connect only if reconnect is still on.
	 */
	public final void checkReconnect() {
		if (this.connecting)
			return;

		if (this.connectFailed) {
			long elapsed = System.currentTimeMillis() - this.lastRetryTime;
			if (elapsed > this.reconnectDelay) {
				this.lastRetryTime = System.currentTimeMillis();
				connect(); // 重连
			}
		}

		if ((!this.connecting) && (!this.connected) && (this.reconnectPending)) {

			long elapsed = System.currentTimeMillis() - this.lastRetryTime;

			if (elapsed > this.reconnectDelay) {
				this.connectAttempts += 1;
				closeConnection(false, true);
				if (this.reconnect) {
					listener.onReconnect();
					connect();
				}
				this.lastRetryTime = System.currentTimeMillis();
			}
		}
	}

	private final LinkedBlockingQueue<JniData> sendQueue = new LinkedBlockingQueue<>();

	/**
	 * Loops because one read can hold several frames: parsePackets returns true each time it fills
	 * recvPacket. The listener has to finish with recvPacket before the next pass overwrites the
	 * same object.
	 */
	public final void dispatchReceived() {
		while (manager.parsePackets(this))
			listener.onPacket(this, this.recvPacket);
	}

	public final byte[] getRecvData() {
		return this.recvPacket.getBytes();
	}

	/**
	 * pollSelect calls this when flushEnabled is false; the hasPendingWrite check avoids locking
	 * connectors that have nothing queued.
	 */
	public final void flushWrites() {
		if (this.hasPendingWrite.get()) {
			acquireWriteLock();
			try {
				flushWriteBuffer();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				this.bufferLock.unlock();
			}
		}
	}

	public final byte getRecvType() {
		return this.recvPacket.getByte();
	}

	public final int getRecvLength() {
		return this.recvPacket.getInt();
	}

	public final String getRecvText() {
		return this.recvPacket.getString();
	}
}
