/*
 * Stand-in for the Baidu location SDK (com.baidu.location.LocationClient), a device stand-in: the
 * device's position is the one the Java system properties "shuyou.location.latitude" and
 * "shuyou.location.longitude" give. start() locates once and requestLocation() once more while
 * started; each fix reaches the registered listeners on the main thread as a BDLocation with that
 * position (loc type 61, a GPS fix). With no setting the device has no fix: the listeners get a
 * BDLocation with loc type 62 (TypeCriteriaException) and no position.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option;
	private boolean started;

	/**
	 * The context is ignored here, while the Baidu SDK's client uses it to run its location
	 * service.
	 */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		locate();
	}

	public void stop() {
		started = false;
		handler.removeCallbacksAndMessages(null);
	}

	/** Asks for one more fix: 0 when asked, 1 when the client is not started. */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		locate();
		return 0;
	}

	private void locate() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				BDLocation location = new BDLocation();
				String latitude = System.getProperty("shuyou.location.latitude");
				String longitude = System.getProperty("shuyou.location.longitude");
				if (latitude != null && longitude != null) {
					location.setLatitude(Double.parseDouble(latitude));
					location.setLongitude(Double.parseDouble(longitude));
					location.setLocType(BDLocation.TypeGpsLocation);
				} else {
					location.setLocType(BDLocation.TypeCriteriaException);
				}
				for (BDLocationListener listener : listeners) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}
}
