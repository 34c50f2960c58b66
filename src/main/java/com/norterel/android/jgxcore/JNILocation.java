package com.norterel.android.jgxcore;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Location for the engine: LocationManager behind the location permission, Geocoder for names.
 * Status codes given to JNIApp.onLocationEvent:
 *   1  a new fix (read it with getLatitude/getLongitude/getAltitude and the name getters)
 *   0  the location permission was denied
 *  -1  no provider can give a fix (none exists, all disabled, or listening failed)
 */
public class JNILocation implements LocationListener {
	static public final int STATUS_FIX = 1;
	static public final int STATUS_DENIED = 0;
	static public final int STATUS_FAILED = -1;

	private static final String TAG = "JNILocation";
	private static final long MIN_TIME = 1000;		// ms between updates
	private static final float MIN_DISTANCE = 1.0f;	// meters between updates

	private JNIApp mMainApp = null;
	private LocationManager mManager = null;
	private final List<String> mProviders = new ArrayList<String>();
	// Set by start, cleared by stop, so a late permission answer after stop does nothing.
	private boolean mWanted = false;

	// The last fix is written on the UI thread and read from the engine's thread.
	private volatile Location mFix = null;
	// Geocoder result for mGeoFix; looked up on first read, once per fix.
	private Location mGeoFix = null;
	private Address mAddress = null;
	private Geocoder mGeocoder = null;

	public JNILocation(JNIApp app) {
		mMainApp = app;
		mGeocoder = new Geocoder(app.mMainActivity, Locale.getDefault());
	}

	/**
	 * Asks the permission, then listens to the GPS and network providers that exist. Runs on the
	 * UI thread, so the updates come on its looper.
	 */
	public void start() {
		mWanted = true;
		PermissionHelper.requestPermissions(new String[] {
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
				new PermissionHelper.PermissionCallback() {
					@Override
					public void onPermissionResult(boolean granted) {
						if (!mWanted) {
							return ;
						}
						// Coarse alone is enough for the network provider.
						boolean fine = PermissionHelper.checkPermissions(
								new String[] { Manifest.permission.ACCESS_FINE_LOCATION });
						boolean coarse = PermissionHelper.checkPermissions(
								new String[] { Manifest.permission.ACCESS_COARSE_LOCATION });
						if (fine || coarse) {
							listen(fine);
						} else {
							mMainApp.onLocationEvent(STATUS_DENIED);
						}
					}
				});
	}

	public void stop() {
		mWanted = false;
		removeUpdates();
	}

	private void listen(boolean fine) {
		removeUpdates();
		mManager = (LocationManager) mMainApp.mMainActivity.getSystemService(Context.LOCATION_SERVICE);
		if (null == mManager) {
			mMainApp.onLocationEvent(STATUS_FAILED);
			return ;
		}
		List<String> all = mManager.getAllProviders();
		// GPS needs the fine permission.
		if (fine && all.contains(LocationManager.GPS_PROVIDER)) {
			mProviders.add(LocationManager.GPS_PROVIDER);
		}
		if (all.contains(LocationManager.NETWORK_PROVIDER)) {
			mProviders.add(LocationManager.NETWORK_PROVIDER);
		}
		Location last = null;
		for (int i = mProviders.size() - 1; i >= 0; i --) {
			String provider = mProviders.get(i);
			try {
				mManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
				Location l = mManager.getLastKnownLocation(provider);
				if (null != l && (null == last || l.getTime() > last.getTime())) {
					last = l;
				}
			} catch (Exception e) {
				Log.w(TAG, "cannot listen to " + provider, e);
				mProviders.remove(i);
			}
		}
		if (!anyEnabled()) {
			// Still listening: the user may turn a provider on later.
			mMainApp.onLocationEvent(STATUS_FAILED);
		} else if (null != last) {
			// A known fix is given at once; newer ones follow.
			onLocationChanged(last);
		}
	}

	private void removeUpdates() {
		if (null != mManager) {
			try {
				mManager.removeUpdates(this);
			} catch (Exception e) {
			}
		}
		mProviders.clear();
	}

	private boolean anyEnabled() {
		for (String provider : mProviders) {
			if (mManager.isProviderEnabled(provider)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (null == location || !mWanted) {
			return ;
		}
		mFix = location;
		mMainApp.onLocationEvent(STATUS_FIX);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (mWanted && null != mManager && !anyEnabled()) {
			mMainApp.onLocationEvent(STATUS_FAILED);
		}
	}

	/** 0 until the first fix. */
	public double getLatitude() {
		Location fix = mFix;
		return null == fix ? 0 : fix.getLatitude();
	}

	public double getLongitude() {
		Location fix = mFix;
		return null == fix ? 0 : fix.getLongitude();
	}

	/** 0 when the fix has no altitude. */
	public double getAltitude() {
		Location fix = mFix;
		return null == fix ? 0 : fix.getAltitude();
	}

	/** The names below are "" when there is no fix or the Geocoder finds nothing. */
	public String getCountry() {
		Address a = address();
		return null == a ? "" : text(a.getCountryName());
	}

	public String getCity() {
		Address a = address();
		if (null == a) {
			return "";
		}
		String city = a.getLocality();
		if (null == city) {
			city = a.getSubAdminArea();
		}
		return text(city);
	}

	/** The address lines joined by ", ". */
	public String getAddress() {
		Address a = address();
		if (null == a) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= a.getMaxAddressLineIndex(); i ++) {
			String line = a.getAddressLine(i);
			if (null == line || line.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(line);
		}
		return sb.toString();
	}

	/**
	 * The Geocoder may block on the network, so it runs on the caller's (engine's) thread, not in
	 * onLocationChanged on the UI thread.
	 */
	private synchronized Address address() {
		Location fix = mFix;
		if (null == fix) {
			return null;
		}
		if (fix != mGeoFix) {
			mGeoFix = fix;
			mAddress = null;
			try {
				if (Geocoder.isPresent()) {
					List<Address> list = mGeocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
					if (null != list && !list.isEmpty()) {
						mAddress = list.get(0);
					}
				}
			} catch (Exception e) {
				Log.w(TAG, "geocoder failed", e);
			}
		}
		return mAddress;
	}

	private static String text(String s) {
		return null == s ? "" : s;
	}
}
