/*
 * Callback that reports whether a socket connection succeeded or failed.
 */
package com.galdarix.internet.smartairV1.app.service;

public interface SocketConnectionListener {
	public void connectSuccess();
	public void connectFail();
}
