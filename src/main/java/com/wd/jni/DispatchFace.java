/*
 * Drives the dispatch connection: on connect it sends a request carrying the connector's account
 * and secret, and on reply packet 11 it either opens a gateway connector at the returned host and
 * port or reports the refusal to native code. Disconnects and refused replies arm a timed
 * reconnect when the gateway had logged in and then dropped, and checkReconnect later fires it
 * through JniMgr.doReConnect. The dispatching flag is cleared when a request goes out and set when
 * a reply arrives, which lets onDisconnect skip the native disconnect callback once a reply was
 * handled.
 */
package com.wd.jni;

import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;
import com.wd.nio.NioByteBuffer;

/**
 * 分派服务器上下文
 * 
 * 
 */
public class DispatchFace implements IConnectFace {
	/**
	 * Set through setConnectorMgr; onPacket needs it to create the gateway connector, so it must
	 * be set before a success reply arrives.
	 */
	private ConnectorMgr connectorMgr;

	private boolean dispatching = false;
	
	/**
	 * Set by scheduleReconnect and cleared by checkReconnect when it fires, so each scheduled
	 * reconnect runs once.
	 */
	private boolean reconnectPending = false;
	private long reconnectTime = 0;
	/**
	 * Milliseconds checkReconnect waits after reconnectTime; a reconnect armed at time t fires on
	 * the first check after t + 2000.
	 */
	private int reconnectInterval = 2000;
	/**
	 * Arms the deferred reconnect and stamps its start time; the argument is not read, and calling
	 * it again only restarts the wait.
	 */
	private void scheduleReconnect(int paramInt) {
		System.out.println("setReconnect");
		this.reconnectPending = true;
		this.reconnectTime = System.currentTimeMillis();
	}
	
	/**
	 * Builds packet 11 in a pooled buffer (two bytes, then the account and secret strings) and
	 * sends it; the finally block returns the buffer to the pool on both paths. Returns false if
	 * any write or send throws, true otherwise; onConnect does not use the result.
	 */
	private boolean requestDispatch(Connector paramConnector) {
		logger.error("requestDispatch");
		// Cleared before sending, so a disconnect that comes before the reply still reaches the
		// native OnDisconnect in onDisconnect.
		this.dispatching = false;
		NioByteBuffer localNioByteBuffer = BufferPool.getInstance().take();
		try {
			localNioByteBuffer.startWithId(11);
			localNioByteBuffer.putByte((byte) 11);
			localNioByteBuffer.putByte((byte) 0);
			localNioByteBuffer.putString(paramConnector.account);
			localNioByteBuffer.putString(paramConnector.secret);
			localNioByteBuffer.seal();
			paramConnector.sendBuffer(localNioByteBuffer.getBuffer());
		} catch (Exception localException) {
			return false;
		} finally {
			localNioByteBuffer.release();
		}
		return true;
	}

	public static void close() {

	}

	@Override
	public final void onReconnect() {
        logger.debug("[DispatchFace]OnReconnect");
		// Exceptions from the native callback are logged rather than passed to the caller.
		try {
			JniMgr.OnReconnect();
		} catch (Exception ex) {
			logger.error("not find native");
		}
	}

	@Override
	public final void onDisconnect(Connector paramConnector) {
		logger.error("---------[DispatchFace]OnDisconnect-----------");
		// 分派连接不重连
		paramConnector.reconnect = false;
		// The reconnect is deferred to checkReconnect only when the gateway had logged in and then
		// dropped; otherwise native code is told of the disconnect, unless a dispatch reply was
		// already processed.
		if (JniMgr.disconnected && JniConnectFace.loggedIn) {
			logger.error("---------[DispatchFace]OnDisconnect-----重连------");
			scheduleReconnect(paramConnector.connectorId);
		} else {
			logger.error("---------[DispatchFace]OnDisconnect-----不重连------");
			if (!this.dispatching) {
				JniMgr.OnDisconnect();
			}
		}
	}

	@Override
	public final void onNetworkFail(Connector paramConnector, int paramInt) {
		logger.error("[DispatchFace]OnNetworkFail");
		// Unlike onDisconnect, a network failure leaves the connector marked for reconnect, and
		// native code gets the fixed code 0 rather than paramInt.
		paramConnector.reconnect = true;
		try {
			JniMgr.OnNetworkFail(0);
		} catch (Exception ex) {
			logger.error("not find native");
		}
	}

	@Override
	public final void onPacket(Connector paramConnector, DataPacket paramDataPacket) {
		int packetId = paramDataPacket.packetId;
		logger.error("-----------分派服务器通信-------------:" + packetId);
		switch (packetId) {
		case 11:
			// Marks the reply as handled, so a later onDisconnect for this connector does not call
			// the native OnDisconnect.
			dispatching = true;
			
			// Reply fields are read in this order: result byte, text, an unused int,
			// gateway host, port narrowed to short, then the user id.
			byte result = paramConnector.getRecvType();
		    String text = paramConnector.getRecvText();
		    paramConnector.reconnect = true;
		    
			if (result == 1) { // 分派成功
				paramConnector.close(true);
				paramConnector.getRecvLength();
				String gateHost = paramConnector.getRecvText();
				// The int is narrowed to short to match createConnector's port parameter; values
				// up to 32767, e.g. 8080, pass unchanged.
				short gatePort = (short)paramConnector.getRecvLength();
				// Stored globally; JniConnectFace.requestGateLogin sends it in the gateway login
				// packet.
				JniMgr.userId = paramConnector.getRecvLength();
				logger.error("--分派成功---");
				// The gateway connector reuses this connector's id, group, account, secret and
				// delay, but is created with false and a null handler, unlike the dispatch
				// connector in JniMgr.Connect0, which gets true and this face.
				connectorMgr.createConnector(paramConnector.connectorId,paramConnector.groupId, paramConnector.account, paramConnector.secret, gateHost, gatePort, false, paramConnector.reconnectDelay, null).name = "网关连线";
			} else { //分派失败
				logger.error("--分派失败---" + result + "-><" + text);
				paramConnector.close(true);
				// Same condition as onDisconnect: a refusal while the gateway is re-logging in
				// retries later, and otherwise native code gets the result code.
				if (JniMgr.disconnected && JniConnectFace.loggedIn) {
					 scheduleReconnect(paramConnector.connectorId);
			    } else {
					try {
				     JniMgr.OnAccessDenied(result);
				     logger.debug("[DispatchFace]OnAccessDenied");
				    } catch (Exception localException2) {
					  logger.error("not find native");
				    }
			    }
			}
			break;
		default:
		}
	}

	@Override
	public final void setConnectorMgr(ConnectorMgr paramConnectorMgr) {
		connectorMgr = paramConnectorMgr;
	}

	/**
	 * Called from JniMgr.MainProcess; fires at most once per scheduleReconnect, once more than
	 * reconnectInterval ms have passed.
	 */
	public final void checkReconnect() {
		if (reconnectPending) {
			if (System.currentTimeMillis() - reconnectTime > reconnectInterval) {
				reconnectPending = false;
				reconnectTime = System.currentTimeMillis();
				System.out.println("重连分派");
				JniMgr.doReConnect();
			}
		}
	}

	@Override
	public final void onConnect(Connector paramConnector) {
		logger.error("[DispatchFace]OnConnect");
		requestDispatch(paramConnector);
	}

}
