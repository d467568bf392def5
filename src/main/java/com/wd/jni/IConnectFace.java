/*
 * Callback contract through which a connector reports its connection lifecycle and each decoded
 * packet to its context; setConnectorMgr gives the implementation its manager.
 */
package com.wd.jni;

import com.wd.nio.DataPacket;

/**
 * What a connector reports to its context: the dispatch server's (DispatchFace) or the gateway's
 * (JniConnectFace).
 */
public interface IConnectFace {
	void onConnect(Connector connector);

	void onDisconnect(Connector connector);

	void onNetworkFail(Connector connector, int code);

	void onPacket(Connector connector, DataPacket packet);

	void onReconnect();

	void setConnectorMgr(ConnectorMgr connectorMgr);
}
