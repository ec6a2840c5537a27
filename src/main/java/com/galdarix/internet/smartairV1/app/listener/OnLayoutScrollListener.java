/*
 * Callback with no arguments, invoked while a layout scrolls.
 */
package com.galdarix.internet.smartairV1.app.listener;

public interface OnLayoutScrollListener {
	void onScrolling();
}
