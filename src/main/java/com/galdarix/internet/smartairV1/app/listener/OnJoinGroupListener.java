/*
 * Callback giving a position and whether its border should show.
 */
package com.galdarix.internet.smartairV1.app.listener;

public interface OnJoinGroupListener {
	public void showOrHiddenBorder(int pos, boolean state);
}
