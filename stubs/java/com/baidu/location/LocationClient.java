package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the outside location SDK's com.baidu.location.LocationClient, which is not in this
 * tree. A fix is the phone's newest last known location from Android's LocationManager, turned
 * into a city name by android.location.Geocoder in Simplified Chinese (the SDK reports names such
 * as "青岛市"). When there is no location, no permission or no geocoder answer, the city is null.
 * requestLocation() looks it up off the main thread and hands a BDLocation to every registered
 * listener on the main thread; with a scan span of 1000 ms or more this repeats every scan span
 * until stop().
 */
public class LocationClient {

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable scan = new Runnable() {

		@Override
		public void run() {
			requestLocation();
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
		mainHandler.removeCallbacks(scan);
	}

	/**
	 * @return 0 when a fix was asked for, 1 when the client is not started
	 */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		mainHandler.removeCallbacks(scan);
		new Thread(new Runnable() {

			@Override
			public void run() {
				final String city = findCity();
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						deliver(city);
					}
				});
			}
		}).start();
		return 0;
	}

	private void deliver(String city) {
		if (!started) {
			return;
		}
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(new BDLocation(city));
		}
		int scanSpan = option.getScanSpan();
		if (started && scanSpan >= 1000) {
			mainHandler.removeCallbacks(scan);
			mainHandler.postDelayed(scan, scanSpan);
		}
	}

	/** The city of the newest last known location, or null. Blocks on the geocoder. */
	private String findCity() {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		Location best = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (SecurityException e) {
			return null;
		}
		if (best == null || !Geocoder.isPresent()) {
			return null;
		}
		try {
			List<Address> addresses = new Geocoder(context, Locale.SIMPLIFIED_CHINESE)
					.getFromLocation(best.getLatitude(), best.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				String city = addresses.get(0).getLocality();
				if (city != null && city.length() > 0) {
					return city;
				}
			}
		} catch (IOException e) {
		}
		return null;
	}
}
