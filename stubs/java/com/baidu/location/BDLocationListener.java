package com.baidu.location;

/**
 * Stand-in for the outside location SDK's com.baidu.location.BDLocationListener, which is not in
 * this tree. The stand-in LocationClient calls onReceiveLocation on the main thread; it never
 * calls onReceivePoi.
 */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
