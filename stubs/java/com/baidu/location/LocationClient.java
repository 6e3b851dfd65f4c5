// Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: only the members this app calls.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets fixes from Android's LocationManager: start() asks the network provider, and the GPS
 * provider too if the option has setOpenGps(true), for updates every scanSpan ms on the main
 * looper, and also hands on each provider's last known location. Every fix goes to the listeners
 * as a BDLocation (type 61 from GPS, 161 from the network).
 */
public class LocationClient {
	/*
	 * The address given with every fix. The device cannot know it (Baidu looks it up on its
	 * server), so it stays null unless a test sets it.
	 */
	public static volatile String province;
	public static volatile String city;
	public static volatile String district;
	public static volatile String street;
	public static volatile String streetNumber;

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private final LocationListener fixListener = this::deliver;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Handler main = new Handler(Looper.getMainLooper());
		List<String> providers = new ArrayList<String>();
		providers.add(LocationManager.NETWORK_PROVIDER);
		if (option.openGps) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		for (String provider : providers) {
			if (!manager.getAllProviders().contains(provider)) {
				continue;
			}
			try {
				// scanSpan goes to LocationManager as given, so 0 or anything under 1000 asks for
				// repeated updates, while Baidu's client locates only once for a span under 1000
				// ms.
				manager.requestLocationUpdates(provider, option.scanSpan, 0, fixListener, Looper.getMainLooper());
				final Location last = manager.getLastKnownLocation(provider);
				if (last != null) {
					main.post(() -> deliver(last));
				}
			} catch (SecurityException e) {
				Log.w("LocationClient", "no location permission for " + provider, e);
			}
		}
	}

	/** Ends the updates that start() asked for. */
	public void stop() {
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(fixListener);
	}

	private void deliver(Location fix) {
		BDLocation location = new BDLocation(fix);
		location.province = province;
		location.city = city;
		location.district = district;
		location.street = street;
		location.streetNumber = streetNumber;
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(location);
		}
	}
}
