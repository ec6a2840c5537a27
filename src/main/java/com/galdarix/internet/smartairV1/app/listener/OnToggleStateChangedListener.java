/*
 * Callback giving a toggle's new boolean state.
 */
package com.galdarix.internet.smartairV1.app.listener;

public interface OnToggleStateChangedListener {
	void onToggleStateChanged(boolean isState);
}
