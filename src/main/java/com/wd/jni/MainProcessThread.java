/*
 * Daemon thread that calls JniMgr.MainProcess and then MainProcessHeart in an endless loop,
 * printing any exception and carrying on.
 */
package com.wd.jni;

/**
 * Polls, flushes and heartbeats every connection, so the native side need not call in.
 */
final class MainProcessThread extends Thread {
	MainProcessThread(String name) {
		super(name);
		// Being a daemon, this loop never keeps the JVM alive once other threads end.
		setDaemon(true);
	}

	@Override
	public void run() {
		while (true) {
			try {
				JniMgr.MainProcess();
				JniMgr.MainProcessHeart();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
