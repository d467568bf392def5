/*
 * Holds one outgoing packet's header values and body in final fields; the body array is stored as
 * passed, not copied.
 */
package com.wd.jni;

/**
 * One packet queued by Connector.sendPacket.
 */
public class JniData {
	public final int packetId;
	public final int sessionId;
	public final byte type;
	public final int code;
	public final byte[] data;

	public JniData(int packetId, int sessionId, byte type, int code, byte[] data) {
		this.packetId = packetId;
		this.sessionId = sessionId;
		this.type = type;
		this.code = code;
		this.data = data;
	}
}
