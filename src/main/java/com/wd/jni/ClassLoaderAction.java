/*
 * Wraps the lookup of the system class loader as a PrivilegedAction, so it can be run through
 * AccessController.doPrivileged.
 */
package com.wd.jni;

import java.security.PrivilegedAction;

/**
 * Gives ConnectorMgr the system class loader when a security manager is installed.
 */
final class ClassLoaderAction implements PrivilegedAction<ClassLoader> {
	private final ConnectorMgr connectorMgr;

	ClassLoaderAction(ConnectorMgr connectorMgr) {
		this.connectorMgr = connectorMgr;
	}

	@Override
	public ClassLoader run() {
		return ClassLoader.getSystemClassLoader();
	}
}
