/*
 * Asks the location service for one fix and hands it to a LocationResult callback. getLocation
 * starts updates on whichever of the GPS and network providers are enabled, then schedules
 * GetLastLocation to run after TIMEOUT_MS. Whichever finishes first, a fix from either listener or
 * the timeout, cancels the timer and removes both listeners. On timeout, the newer last-known
 * location is delivered instead, or null if there is none. The manager, provider flags, callback
 * and timer are shared fields, so a second call to getLocation before the first finishes
 * overwrites the callback and timer.
 */
package com.solmevia.client;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class LocationFetcher {
	
	// Timeout to use while searching for location
	private static final int TIMEOUT_MS = 10000;
	
	private LocationManager mLocationManager;
	
	private boolean mIsGpsEnabled=false;

	private boolean mIsNetworkEnabled=false;
	
	private LocationResult mLocationResult;
	
	private Timer mTimer;

	public void getLocation(Context context, LocationResult result) {
		mLocationResult=result;
		if (mLocationManager==null)
		{
			mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}

		//exceptions will be thrown if provider is not permitted.
		try {
			mIsGpsEnabled=mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch(Exception ex) {
			
		}
		
		try {
			mIsNetworkEnabled=mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch(Exception ex) {
			
		}

		// don't start listeners if no provider is enabled
		if(!mIsGpsEnabled && !mIsNetworkEnabled) {
			// With neither provider enabled, the callback gets null at once and no timer is
			// created.
			mLocationResult.gotLocation(null);
			return;
		}

		// A minimum time and distance of 0 take the first update available; that update ends the
		// search.
		if(mIsGpsEnabled)
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListenerGps);
		if(mIsNetworkEnabled)
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListenerNetwork);
		
		// wait for a number of seconds for updates, if not available, send last known location
		mTimer = new Timer();
		// GetLastLocation runs on the timer's own thread, so a timeout result reaches the callback
		// on that thread.
		mTimer.schedule(new GetLastLocation(), TIMEOUT_MS);
	}

	private LocationListener mLocationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Cancelling first keeps GetLastLocation from also delivering a result if it has not
			// started yet.
			mTimer.cancel();
			mLocationResult.gotLocation(location);
			mLocationManager.removeUpdates(this);
			// The other provider's listener is removed too, so a later fix from it cannot call the
			// callback a second time.
			mLocationManager.removeUpdates(mLocationListenerNetwork);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	private LocationListener mLocationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			mTimer.cancel();
			mLocationResult.gotLocation(location);
			mLocationManager.removeUpdates(this);
			mLocationManager.removeUpdates(mLocationListenerGps);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	private class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			// Ends the timer's thread once this task is done.
			mTimer.cancel();
			mLocationManager.removeUpdates(mLocationListenerGps);
			mLocationManager.removeUpdates(mLocationListenerNetwork);

			Location net_loc=null;
			Location gps_loc=null;
			if(mIsGpsEnabled)
				gps_loc=mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(mIsNetworkEnabled)
				net_loc=mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			//if there are both values use the latest one
			if(gps_loc!=null && net_loc!=null){
				// The newer fix wins by its time; on equal times, for example both 5000, the
				// network fix is used.
				if(gps_loc.getTime()>net_loc.getTime())
					mLocationResult.gotLocation(gps_loc);
				else
					mLocationResult.gotLocation(net_loc);
				return;
			}

			if(gps_loc!=null){
				mLocationResult.gotLocation(gps_loc);
				return;
			}
			if(net_loc!=null){
				mLocationResult.gotLocation(net_loc);
				return;
			}
			mLocationResult.gotLocation(null);
		}
	}

	/**
	 * Callers subclass this to receive the single result, which may be null.
	 */
	public static abstract class LocationResult{
		public abstract void gotLocation(Location location);
	}
}
