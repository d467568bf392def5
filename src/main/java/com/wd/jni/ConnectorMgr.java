/*
 * Owns the NIO selector and the map of Connectors by id, and drives them all from one polling
 * method. pollSelect waits up to 1 ms, completes pending connects and reads ready sockets into
 * each connector's readBuffer. It then runs every connector's dispatchReceived, flushWrites and
 * checkReconnect. parsePackets is the framing layer that turns readBuffer bytes into recvPacket.
 * When the selector is a sun.nio.ch.SelectorImpl, the constructor uses reflection to swap its
 * selected-key sets for a SelectionKeySet so keys can be taken as an array. heartbeatAll runs the
 * heartbeat and idle checks and is not called from pollSelect.
 */
package com.wd.jni;

import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectorMgr {

	public Selector selector = null;
	/**
	 * Keyed by connectorId; createConnector closes and replaces any entry that already uses the
	 * same id.
	 */
	private Map<Integer, Connector> connectors = new ConcurrentHashMap<>();
	private static int nextId = 0;
	public boolean disconnecting = false;
	private final BufferPool bufferPool = new BufferPool();
	private int retryLimit = 5;
	private int bufferSize = 1024;
	public SendType sendType;
	/**
	 * When true, pollSelect does not call flushWrites on any connector.
	 */
	private boolean flushEnabled = false;
	/**
	 * True only after the selector's key sets have been replaced; it chooses the array path in
	 * pollSelect.
	 */
	private boolean _isOptimizedKey = false;
	private SelectionKeySet _selectionKeySet = null;
	private Iterator<SelectionKey> _selectionKeyIt;
	private Set<SelectionKey> _selectedKeySet;
	private SelectionKey[] _keys;
	private SelectionKey _curKey;
	private int stopped = 0;
	private ReentrantLock lock = new ReentrantLock();
	private int selectCount = 0; // 本次select的KEY数量
	private IConnectFace defaultListener;
	private String logTag;

	public static enum SendType {
		queue, buffer, sendprocess1, sendprocess2, sendprocess3
	};

	/**
	 * Reads whatever is available into the connector's readBuffer. A positive count marks the
	 * connector readable and returns true. A count of 0 shuts down this side's output, and -1 or a
	 * read error schedules a reconnect. A channel that is not yet connected is logged and ignored.
	 * Every case except a successful read returns false.
	 */
	private static boolean readFromKey(SelectionKey key) throws IOException {
		Connector session = (Connector) key.attachment();
		SocketChannel sc = (SocketChannel) key.channel();
		ByteBuffer readBuffer = session.readBuffer;
		int count;
		try {
			count = sc.read(readBuffer);
		} catch (NotYetConnectedException e) {
			logger.error("NotYetConnectedException" + session.host + ":"
					+ session.port + " " + e.getMessage());
			return false;
		} catch (Exception e) {
			logger.error("强制关闭 read->" + session.host + ":" + session.port
					+ " " + e.getMessage());
			count = -1;
		}
		if (count > 0) {
			session.setReadable(true);
			return true;
		}
		// A count of 0 falls through to the reconnect below only when shutdownOutput throws.
		if (count == 0) {
			logger.error(session.name + "---收到shutdownOutput");

			try {
				session.channel.socket().shutdownOutput();
			} catch (IOException e) {
				count = -1;
			}
		}
		if (count == -1) {
			try {
				session.scheduleReconnect();
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * parsePackets calls this after flip when only part of a frame is buffered. It undoes the flip
	 * by moving position to the old end of the data and limit to capacity, so the next read
	 * appends after the partial bytes. For example, with 6 bytes buffered, flip gives position 0
	 * and limit 6, and this sets position 6 and limit 10240.
	 */
	private static void compactReadBuffer(Connector sock) {
		ByteBuffer readBuffer = sock.readBuffer;
		// Position 0 with the limit at capacity is a buffer in write mode with nothing to keep, so
		// the method only clears the flag.
		if ((readBuffer.position() == 0)
				&& (readBuffer.limit() == readBuffer.capacity())) {
			sock.setReadable(false);
			return;
		}
		if (readBuffer.remaining() > 0) {
			sock.setReadable(true);
		} else {
			sock.setReadable(false);
		}

		readBuffer.position(readBuffer.limit());
		readBuffer.limit(readBuffer.capacity());
	}

	// 二进制数据变为16进制或者10进制字符串
	public static String getBytes(ByteBuffer buffer, int position, int length) {
		// Bytes print as signed decimals. An extra "[" follows absolute index 17, where a frame
		// dumped from offset 0 ends its 18-byte header.
		if (buffer.capacity() < position + length) {
			return "length less";
		}
		StringBuilder sb = new StringBuilder("[");
		for (int i = position; i < position + length; i++) {
			byte v = buffer.get(i);
			sb.append(v).append(",");
			if (i + 1 == 18) {
				sb.append("[");
			}
		}
		sb.append("]");
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Prints unpadded lower-case hex, so byte 0x05 shows as 5; getBytesHex pads to two digits.
	 */
	public static String getBytes(byte[] buffer) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < buffer.length; i++) {
			byte v = buffer[i];
			String str = Integer.toHexString(0xFF & v);
			sb.append(str).append(",");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Uses the same layout as the decimal getBytes but with two-digit hex, so byte -1 prints as ff
	 * and 10 as 0a.
	 */
	public static String getBytesHex(ByteBuffer buffer, int position, int length) {
		if (buffer.capacity() < position + length) {
			return "length less";
		}
		StringBuilder sb = new StringBuilder("[");
		for (int i = position; i < position + length; i++) {
			byte v = buffer.get(i);
			String str = Integer.toHexString(0xFF & v);
			if (str.length() < 2) {
				str = "0" + str;
			}
			sb.append(str).append(",");
			if (i + 1 == 18) {
				sb.append("[");
			}
		}
		sb.append("]");
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Links the default listener back to this manager, opens the selector, then tries the key-set
	 * swap. Any failure in the swap, including a missing class or field, leaves _isOptimizedKey
	 * false, and pollSelect then uses selectedKeys(). If the selector cannot be opened it stays
	 * null, and createConnector returns null.
	 */
	public ConnectorMgr(final IConnectFace listener, boolean reconnect,
			final String tag) {
		this.defaultListener = listener;
		this.defaultListener.setConnectorMgr(this);
		logTag = tag;

		try {
			this.selector = Selector.open();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			Class<?> selectorImplClass = Class.forName("sun.nio.ch.SelectorImpl",
					false, (System.getSecurityManager() == null) ? ClassLoader
							.getSystemClassLoader() : AccessController
							.doPrivileged(new ClassLoaderAction(this)));

			// Only a selector extending SelectorImpl has the selectedKeys and publicSelectedKeys
			// fields being replaced.
			if (!selectorImplClass.isAssignableFrom(this.selector
							.getClass())) {
				this._isOptimizedKey = false;

				logger.trace("Failed 1to instrument an optimized java.util.Set 1 into: " + this.selector);
			} else {
				this._isOptimizedKey = true;

				Field selectedKeysField = selectorImplClass
						.getDeclaredField("selectedKeys");

				Field publicSelectedKeysField = selectorImplClass
						.getDeclaredField("publicSelectedKeys");

				selectedKeysField.setAccessible(true);
				publicSelectedKeysField.setAccessible(true);

				this._selectionKeySet = new SelectionKeySet();

				// Both fields get the same SelectionKeySet, so the selector adds ready keys
				// straight into it and pollSelect reads them from takeKeys as an array.
				selectedKeysField.set(this.selector, this._selectionKeySet);
				publicSelectedKeysField
						.set(this.selector, this._selectionKeySet);

				logger.trace("Instrumented an optimized java.util.Set into: " + this.selector);
			}
		} catch (Exception e) {
			this._isOptimizedKey = false;
			logger.error(e.getMessage());
		}
		logger.debug("1 _isOptimizedKey:" + this._isOptimizedKey);
	}

	// 单独配置日志开关
	public static void setDebug(boolean open) {
		logger.enabled = open;
	}

	/**
	 * Returns null if there is no selector. An existing connector with the same id is closed
	 * manually, with no reconnect, before the new one takes its map entry. The active argument
	 * becomes the connector's reconnect flag, and a connect starts at once only when port is above
	 * 1.
	 */
	public final Connector createConnector(int connectorId, int groupId,
			String account, String secret, String host, short port,
			boolean active, int reconnectDelay, IConnectFace listener) {

		if (this.selector == null)
			return null;

		Connector existing = this.connectors.get(connectorId);
		if (existing != null) {
			existing.close(true);
		}
		Connector sock = new Connector(this, connectorId, groupId, account,
				secret, host, port, active, reconnectDelay);
		this.connectors.put(sock.connectorId, sock);
		logger.debug("--------------->加入连线" + sock.host);
		if (listener == null) {
			sock.listener = this.defaultListener;
		} else
			sock.listener = listener;

		if (port > 1) {
			sock.connect();
		}
		return sock;
	}

	public final BufferPool getBufferPool() {
		return this.bufferPool;
	}

	public final boolean isActive(int connectorId) {
		Connector sock = this.connectors.get(connectorId);
		if (sock == null)
			return false;
		return sock.active;
	}

	/**
	 * Always sends type 0. Returns false for an unknown id, or when sendPacket fails or throws.
	 */
	public final boolean sendData(int connectorId, int packetId, int sessionId,
			int code, byte[] data) {
		Connector sock = this.connectors.get(connectorId);
		boolean sent = false;
		if (sock != null) {
			try {
				sent = sock.sendPacket(packetId, sessionId, (byte) 0, code, data);
			} catch (Exception e) {
				logger.debug("SendData失败");
				sent = false;
			}
		}
		return sent;
	}

	/**
	 * Takes at most one frame from the front of the connector's readBuffer. A frame is, in
	 * little-endian order: short magic 29099, int total size and int packet id, then, for a size
	 * of 18 or more, an int sessionId, a byte type, a byte subType, a short code and size-18
	 * payload bytes. It returns true only when recvPacket has been filled. A heartbeat reply only
	 * refreshes lastResponseTime and returns false.
	 */
	public final boolean parsePackets(final Connector session) {
		boolean ret = false;
		if (session.getReadable().get()) {
			ByteBuffer buf = session.readBuffer;
			// Fewer than 2 bytes cannot hold the magic, so readable is cleared and the buffer
			// stays in write mode for the next read.
			if (buf.position() < 2) {
				session.setReadable(false);
				return ret;
			} else
				buf.flip();
			// After flip the limit is the number of buffered bytes; below 10 the header is
			// incomplete, so compactReadBuffer restores write mode to wait for more.
			if (buf.limit() < 10) {
				compactReadBuffer(session);
				return ret;
			}
			short magic = buf.getShort();
			// The parser does not search for the next frame start: a wrong magic discards every
			// buffered byte.
			if (magic != 29099) {
				buf.clear();
				return ret;
			} else {
				int size = buf.getInt();
				// The size counts the whole frame, including the 10-byte header, so it must lie
				// between 10 and the buffer capacity, which is 10240 as Connector allocates it.
				if (size < 10 || size > buf.capacity()) {
					buf.clear();
					session.setReadable(false);
					return ret;
				} else {
					// The frame is not complete yet; for example, with size 40 and limit 25 the 25
					// bytes are kept until more arrive.
					if (size > buf.limit()) {
						compactReadBuffer(session);
						logger.debug("[SessionMgr]包长度没有发完 getPacketData>> RecvBuffer");
						session.setReadable(false);
						return ret;
					}
					int packetId = buf.getInt();
					// A heartbeat reply is consumed here: compact drops it and keeps any following
					// bytes, and readable says whether more may be waiting.
					if (packetId == 2) {
						session.setReadable(buf.hasRemaining());
						buf.compact();
						session.lastResponseTime = System.currentTimeMillis();
						logger.debug(session.name + "--------响应心跳包!");
						return ret;
					} else if (packetId == 3) {
						if (disconnecting) {
							logger.debug("-------断线前的通知!");
						}
					} else if (size < 18) {
						buf.clear();
						session.setReadable(false);
						logger.debug("--------这个包小于18不合法!");
						return ret;
					}
					DataPacket packet = session.getRecvPacket();
					packet.packetId = packetId;
					int slen = size - 18;
					packet.reset();
					if (size >= 18) {
						packet.sessionId = buf.getInt();
						packet.type = buf.get();
						packet.subType = buf.get();
						packet.code = buf.getShort();
						buf.position(18);
						byte[] ary = buf.array();
						// The payload is unmasked in place by XOR with the complement of the
						// packet id's low byte; for example, packet id 5 gives key 0xFA.
						byte xorKey = (byte) (255 ^ packet.packetId);
						// Absolute indexes from 18 rely on the frame starting at offset 0, which
						// holds because each consumed frame is compacted away or the buffer is
						// cleared.
						for (int i = 18; i < size; i++) {
							ary[i] = (byte) (xorKey ^ ary[i]);
						}
						// Copies the unmasked payload into recvPacket's buffer; slen is size minus
						// 18, for example 50 bytes for a 68-byte frame.
						packet.getBuffer().put(buf.array(),
								buf.position(), slen);
					} else {
						buf.position(10);
					}
					packet.finish();
					// Skips to the end of this frame so compact keeps only the bytes after it.
					// readable stays true when those bytes exist, which lets dispatchReceived
					// loop.
					buf.position(size);
					session.setReadable(buf.hasRemaining());
					buf.compact();
					ret = true;
				}
			}
		}
		return ret;
	}

	public final byte getStatus(int connectorId) {
		Connector sock = this.connectors.get(connectorId);
		if (sock == null)
			return -1;
		return sock.status;
	}

	/**
	 * One poll step, meant to be called repeatedly. select waits at most 1 ms, and each selected
	 * key is handled for connect completion and then reads. Every connector in the map then runs
	 * dispatchReceived and checkReconnect, plus flushWrites when flushEnabled is false. Exceptions
	 * from select are logged and the connector pass still runs.
	 */
	public final void pollSelect() {
		selectCount = 0;

		try {
			this.selectCount = this.selector.select(1L);
			if (this.selectCount > 0) {

				if (this._isOptimizedKey) {
					_keys = this._selectionKeySet.takeKeys();
					// The array from takeKeys ends at its first null entry, and entries are nulled
					// as they are read so no stale keys are left in it.
					for (int i = 0;; i++) {
						_curKey = _keys[i];
						if (_curKey == null) {
							break;
						}
						_keys[i] = null;// help gc;

						try {
							// onConnected handles a finishConnect failure itself by resetting the
							// channel, which cancels this key, so isValid is false and the read
							// check is skipped.
							if (_curKey.isConnectable()) {
								Connector cur_sc = (Connector) _curKey
										.attachment();
								try {

									cur_sc.onConnected(false);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
							if ((_curKey.isValid()) && (_curKey.isReadable())) {
								readFromKey(_curKey);
							}

						} catch (Exception e) {
							// On the array path any exception schedules a reconnect for that key's
							// connector. The iterator path catches only IOException, so other
							// exceptions reach the outer catch and end that poll's key loop.
							logger.error("[SessionMgr] receive内部错误");
							Connector s = (Connector) _curKey
									.attachment();
							s.scheduleReconnect();
						}

					}
				} else {

					this._selectedKeySet = this.selector.selectedKeys();
					this._selectionKeyIt = this._selectedKeySet.iterator();
					while (this._selectionKeyIt.hasNext()) {
						_curKey = null;
						try {
							_curKey = this._selectionKeyIt.next();
							// The key must be removed from the selected set, because the selector
							// never removes it and would report it again on the next select.
							this._selectionKeyIt.remove();

							if (_curKey.isConnectable()) {
								Connector cur_sc = (Connector) _curKey
										.attachment();
								 
								try {

									cur_sc.onConnected(false);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if ((_curKey.isValid()) && (_curKey.isReadable())) {
								readFromKey(_curKey);
							}
							

						} catch (IOException e) {
							logger.error("[SessionMgr] receive内部错误");
							Connector s = (Connector) _curKey
									.attachment();
							s.scheduleReconnect();
						}

					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(String.format("[service]acceptor select() error%s ,break out", e));
		}
		// The map's weakly consistent iterator keeps working when checkReconnect removes a
		// connector during this loop.
		Iterator<Connector> sit = this.connectors.values().iterator();
		Connector sock;
		if (!this.flushEnabled) {
			while (sit.hasNext()) {

				sock = sit.next();
				sock.dispatchReceived();
				sock.flushWrites();
				sock.checkReconnect();
			}
		} else {
			while (sit.hasNext()) {
				sock = sit.next();
				sock.dispatchReceived();
				sock.checkReconnect();

			}
		}
	}

	/**
	 * Cancels the key and, when reconnect is off, removes the connector only if the map still
	 * holds this exact instance, so a connector that was already replaced under its id does not
	 * evict its replacement.
	 */
	public final void removeConnector(Connector sock) {

		try {
			SelectionKey key = sock.selectionKey;
			if (key != null) {
				logger.debug("closeSessionKey: cancel " + sock.name);
				sock.selectionKey = null;
				key.cancel();
			}
			if (!sock.reconnect) {
				if (this.connectors.get(sock.connectorId) == sock) {
					this.connectors.remove(sock.connectorId);
				}
				logger.debug("--------------->移除连接 id" + sock.connectorId
						+ sock.name + "--->" + sock.host);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Runs sendHeartbeat on every connector; connectors that are not connected return at once.
	 */
	public final void heartbeatAll() {
		Iterator<Connector> it = this.connectors.values().iterator();
		while (it.hasNext()) {
			Connector c = it.next();
			c.sendHeartbeat();
		}
	}

	/**
	 * Turns reconnect off first so removeConnector drops each connector from the map, and passes
	 * byLocal false so no listener callbacks fire.
	 */
	public final void closeAllConnectors() {
		Iterator<Connector> it = this.connectors.values().iterator();
		while (it.hasNext()) {
			Connector c = it.next();
			c.reconnect = false;
			c.closeConnection(false, false);
		}
	}

	public final void stop() {
		this.stopped = 1;
	}

}
