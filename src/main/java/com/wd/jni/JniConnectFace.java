/*
 * Handles the gateway connection: on connect it notifies native code and sends a login packet with
 * the group, account, secret and the user id taken from the dispatch reply. Login reply code 1
 * sets loggedIn and JniMgr.gateReady and calls the native OnReady, and any other code goes to
 * OnAccessDenied; packets 3 and 4 end a session and the remaining ids are forwarded to native
 * code. loggedIn and the JniMgr flags disconnected, gateReady and closing are shared with
 * DispatchFace and JniMgr. A gateway disconnect after a login sets disconnected and restarts the
 * whole flow from dispatch.
 */
package com.wd.jni;

import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;
import com.wd.nio.NioByteBuffer;

/**
 * 网关上下文
 *
 */
public class JniConnectFace implements IConnectFace {
	/**
	 * Static, so shared by every instance and read by DispatchFace; reset on each login attempt
	 * and set only by reply code 1.
	 */
	public static boolean loggedIn = false;

	/**
	 * Packet 1 body: byte 0, short 0, group id, account, secret, JniMgr.userId, int 0; userId
	 * comes from the dispatch reply, and 0 is sent if none was read. The pooled buffer is released
	 * in finally, and the method returns false if building or sending throws.
	 */
	private static boolean requestGateLogin(Connector paramConnector) {
		logger.debug("requestGateLogin");
		// Cleared before sending, so a disconnect during login does not start the reconnect
		// through dispatch in onDisconnect.
		loggedIn = false;
		NioByteBuffer localNioByteBuffer = BufferPool.getInstance().take();
		try {
			localNioByteBuffer.startWithId(1);
			localNioByteBuffer.putByte((byte) 0);
			localNioByteBuffer.putShort((short) 0);
			localNioByteBuffer.putInt(paramConnector.groupId); //区号
			localNioByteBuffer.putString(paramConnector.account);
			localNioByteBuffer.putString(paramConnector.secret);
			localNioByteBuffer.putInt(JniMgr.userId); //用户ID
			localNioByteBuffer.putInt(0);
			localNioByteBuffer.seal();
			paramConnector.sendBuffer(localNioByteBuffer.getBuffer());
		} catch (Exception localException) {
			return false;
		} finally {
			localNioByteBuffer.release();
		}
		return true;
	}

	@Override
	public final void onReconnect() {
        logger.debug("[网关]OnReconnect");
        // OnReconnect sits outside the try, so its exceptions reach the caller; only those from
        // OnConnect are logged.
        JniMgr.OnReconnect();
		try {
			JniMgr.OnConnect();
		} catch (Exception ex) {
			logger.error("not find native");
		}
	}

	@Override
	public final void onDisconnect(Connector paramConnector) {
		logger.error("[网关]OnDisconnect");
		// Set before the native call so DispatchFace treats a later refusal or drop as a dropped
		// gateway and schedules a reconnect.
		JniMgr.disconnected = true;
		JniMgr.gateReady = false;
		try {
			JniMgr.OnDisconnect();
			logger.error("[网关]OnDisconnect 调用本地JniMgr.OnDisconnect结束");
		} catch (Exception ex) {
			logger.error("not find native");
		}
		// Reconnects only after a completed login and only while closing is false; Close and
		// Connect0 set closing while they close connectors.
		if (!JniMgr.closing && loggedIn) {
			paramConnector.reconnect = false;
			logger.error("网关断开 重连分派");
			// The gateway connector carries the dispatch connector's id (0 from Connect0), so this
			// finds the stored dispatch connector and reconnects to its host and port.
			Connector localConnector = JniMgr.getDisCon(paramConnector.connectorId);
			JniMgr.Connect(localConnector.groupId, localConnector.account, localConnector.secret, localConnector.host, localConnector.port, JniMgr.autoReconnect);
		} else {
			logger.error("网关断开 不重连分派");
		}
	}

	@Override
	public final void onNetworkFail(Connector paramConnector, int paramInt) {
		logger.debug("[网关]OnNetworkFail");
		JniMgr.gateReady = false;
		paramConnector.reconnect = false;
		JniMgr.OnNetworkFail(0);
		try {
			JniMgr.OnConnect();
		} catch (Exception ex) {
			logger.error("not find native");
		}
	}

	@Override
	public final void onPacket(Connector paramConnector, DataPacket paramDataPacket) {
		int sessionId = paramDataPacket.sessionId;
		int packetId = paramDataPacket.packetId;
		// Login reply: the first byte is the result code, and the text chosen below only feeds the
		// debug log.
		if (packetId == 1) {
			byte code = paramConnector.getRecvType();
			// Codes without a case keep this text with the code appended, e.g. code 20 logs as the
			// unknown-error text followed by 20.
			String str = "未知错误" + code;
			switch (code) {
			case 1:
				str = "登录成功";
				break;
			case 2:
				str = "无此账号";
				break;
			case 3:
				str = "此账号已在线";
				break;
			case 4:
				str = "不合法用户";
				break;
			case 5:
				str = "用户或密码错误";
				break;
			case 6:
				str = "Can not keep conection.";
				break;
			case 7:
				str = "Credit points not enough";
				break;
			case 14:
				str = "异常:" + code;
				break;
			case 8:
				str = "玩家已满，请稍候再试";
				break;
			case 9:
				str = "版本号不对";
				break;
			case 10:
				str = "您的账号已被停用";
				break;
			case 11:
				str = "您的账号锁定";
				break;
			case 12:
				str = "您的账号异常";
				break;
			case 13:
				str = "客户端id错误";
				break;
			default:
			}
			logger.debug(str);
			if (code == 1) {
				// Only a successful login marks the connector active and sets gateReady, which
				// JniMgr.SendData requires.
				paramConnector.active = true;
				loggedIn = true;
				try {
					JniMgr.gateReady = true;
					JniMgr.OnReady();
				} catch (Exception ex) {
					logger.error("not find native");
				}
			} else {
				try {
					JniMgr.OnAccessDenied(code);
					logger.debug("[gate]OnAccessDenied " + code);
				} catch (Exception ex2) {
					logger.error("not find native");
				}
			}
		}
		// This chain is separate from the id 1 check above, so a login reply also falls to the
		// final else and is forwarded to OnCommand.
		if (packetId == 3) {
			logger.error(" OnOutPlayer (" + sessionId + ")");
			try {
				JniMgr.OnOutPlay(sessionId);
			} catch (Exception ex3) {
				logger.error("not find native");
			}
		} else if (packetId == 4) {
			logger.error("OnOutPlay NotFindServer (连线id" + sessionId + " 客户端类型:" + paramDataPacket.type + ")");
			// Unlike id 3, this native call has no try, so its exceptions propagate out of
			// onPacket.
			JniMgr.OnOutPlay(sessionId);
		} else {
			try {
				// Every id other than 3 and 4 goes to native code with its session id and the
				// received payload.
				JniMgr.OnCommand(sessionId, packetId, paramConnector.getRecvData());
			} catch (Exception ex4) {
				logger.error("not find native");
			}
		}
	}

	@Override
	public final void setConnectorMgr(ConnectorMgr paramConnectorMgr) {

	}

	@Override
	public final void onConnect(Connector paramConnector) {
		JniMgr.disconnected = false;
		logger.error("[网关]OnConnect");
		try {
			JniMgr.OnConnect();
		} catch (Exception ex) {
			logger.error("not find native");
		}
		requestGateLogin(paramConnector);
	}

}
