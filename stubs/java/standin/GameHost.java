/*
 * Stand-in for the game's native side. The library "JniMgr" (stubs/jni/JniMgr.c) hands each native
 * method of com.wd.jni.JniMgr to the static method of the same name here: each callback is printed
 * and kept, and init plays the game's part once, from system properties.
 */
package standin;

import com.wd.jni.JniMgr;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class GameHost {
	public static final int COMMAND = 100;
	private static final Charset GB2312 = Charset.forName("GB2312");
	private static final List<String> events = new ArrayList<>();

	private static synchronized void record(String event) {
		System.out.println("GameHost: " + event);
		events.add(event);
		GameHost.class.notifyAll();
	}

	/** Takes the first callback kept that starts with one of the prefixes; null after millis without one. */
	public static synchronized String await(long millis, String... prefixes) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			for (String event : events) {
				for (String prefix : prefixes) {
					if (event.startsWith(prefix)) {
						events.remove(event);
						return event;
					}
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			GameHost.class.wait(left);
		}
	}

	public static synchronized void clear() {
		events.clear();
	}

	/** Logs in to the dispatch server the game.* properties name, sends game.command, waits for its answer, closes. */
	public static void init(int arg) throws InterruptedException {
		JniMgr.Connect(Integer.getInteger("game.group", 1), System.getProperty("game.account"),
				System.getProperty("game.password"), System.getProperty("game.host", "127.0.0.1"),
				Integer.getInteger("game.port"), true);
		String answer = await(10000, "OnReady", "OnAccessDenied");
		if (answer != null && answer.equals("OnReady")) {
			JniMgr.SendData(COMMAND, 1, 0, System.getProperty("game.command", "hello").getBytes(GB2312));
			await(10000, "OnCommand 1 " + COMMAND + " ");
		}
		JniMgr.Close();
	}

	public static void OnAccessDenied(int code) {
		record("OnAccessDenied " + code);
	}

	public static void OnCommand(int session, int packetId, byte[] body) {
		record("OnCommand " + session + " " + packetId + " " + new String(body, GB2312));
	}

	public static void OnConnect() {
		record("OnConnect");
	}

	public static void OnDisconnect() {
		record("OnDisconnect");
	}

	public static void OnNetworkFail(int code) {
		record("OnNetworkFail " + code);
	}

	public static void OnOutPlay(int session) {
		record("OnOutPlay " + session);
	}

	public static void OnReady() {
		record("OnReady");
	}

	public static void OnReconnect() {
		record("OnReconnect");
	}

	public static void OnTimeout() {
		record("OnTimeout");
	}
}
