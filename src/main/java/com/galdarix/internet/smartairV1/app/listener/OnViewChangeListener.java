/*
 * Callbacks for the start and end of a view change, and for the new view index with a light
 * status.
 */
package com.galdarix.internet.smartairV1.app.listener;

public interface OnViewChangeListener {
	public void onViewChangeStart(long period, int curMenuIndex);
	public void onViewChangeEnd(long period);
	public void OnViewChange(int currentViewIndex,boolean lightStatus);
}
