/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves:
 * a device's location service. It hands the work to Android's own LocationManager: start()
 * asks every provider but the passive one for updates, and each location Android reports
 * reaches the registered listeners as a BDLocation; stop() ends the updates.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager mManager;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();

	private final LocationListener mUpdates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			for (BDLocationListener listener : mListeners) {
				listener.onReceiveLocation(new BDLocation(location));
			}
		}
	};

	public LocationClient(Context context) {
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		for (String provider : mManager.getAllProviders()) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				mManager.requestLocationUpdates(provider, mOption.scanSpan, 0, mUpdates);
			}
		}
	}

	public void stop() {
		mManager.removeUpdates(mUpdates);
	}
}
