/*
 * One-shot locator for the editor: start asks Android's LocationManager for one fix, turns it
 * into an address with the Geocoder on a worker thread and reports on the main thread. States:
 * 0 idle, 1 locating, 2 located, 3 failed (no permission, no provider or no fix in time).
 * getLocInfo fills a format with the last address: {T} the town, {F} the place's feature name.
 */
package com.velsadex.slib.ad.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SPermissions;
import com.velsadex.slib.core.SHandler;

import java.util.List;
import java.util.Locale;

public class SLocation {
    private static final String TAG = "SLocation";
    private static final boolean DEBUG = false;

    public static final int STATE_IDLE = 0;
    public static final int STATE_LOCATING = 1;
    public static final int STATE_LOCATED = 2;
    public static final int STATE_FAILED = 3;

    /**
     * A fix not come within this many ms ends the attempt as failed.
     */
    private static final int TIMEOUT = 30 * 1000;

    public interface EventHandler {
        void onStateChanged(int state, Exception ex);
    }

    private final SActivityBase mHost;
    private final SHandler mHandler = new SHandler();
    private EventHandler mEventHandler;
    private int mState = STATE_IDLE;
    private String mTown = "";
    private String mFeature = "";

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            stopUpdates();
            resolve(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable mTimeout = () -> {
        stopUpdates();
        setState(STATE_FAILED, null);
    };

    public SLocation(SActivityBase host) {
        mHost = host;
    }

    /**
     * withGps other than 0 asks the GPS provider (fine location); 0 asks the network provider.
     */
    @SuppressLint("MissingPermission")
    public void start(EventHandler eventHandler, int withGps) {
        mEventHandler = eventHandler;
        stopUpdates();
        boolean gps = withGps != 0;
        if (!SPermissions.hasLocationPermission(mHost, gps)) {
            setState(STATE_FAILED, null);
            return;
        }
        LocationManager lm = (LocationManager) mHost.getSystemService(Context.LOCATION_SERVICE);
        String provider = gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (lm == null || !lm.isProviderEnabled(provider)) {
            setState(STATE_FAILED, null);
            return;
        }
        setState(STATE_LOCATING, null);
        try {
            lm.requestLocationUpdates(provider, 0, 0, mListener, Looper.getMainLooper());
            mHandler.postDelayed(mTimeout, TIMEOUT);
        } catch (Exception e) {
            setState(STATE_FAILED, e);
        }
    }

    /**
     * Ends a running attempt; a located address stays readable.
     */
    public void stop() {
        stopUpdates();
        if (mState == STATE_LOCATING) mState = STATE_IDLE;
    }

    public int getState() {
        return mState;
    }

    public String getLocInfo(String format) {
        if (format == null) return "";
        return format.replace("{T}", mTown).replace("{F}", mFeature).trim();
    }

    private void stopUpdates() {
        mHandler.removeCallbacks(mTimeout);
        LocationManager lm = (LocationManager) mHost.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) lm.removeUpdates(mListener);
    }

    /**
     * The Geocoder blocks, so it runs on its own thread. Without an address the coordinates stand
     * in for the feature name.
     */
    private void resolve(Location location) {
        Context context = mHost.getApplicationContext();
        new Thread(() -> {
            String town = "";
            String feature = String.format(Locale.US, "%.4f,%.4f", location.getLatitude(), location.getLongitude());
            Exception ex = null;
            try {
                if (Geocoder.isPresent()) {
                    List<Address> list = new Geocoder(context, Locale.getDefault())
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (list != null && !list.isEmpty()) {
                        Address a = list.get(0);
                        if (a.getLocality() != null) town = a.getLocality();
                        if (a.getFeatureName() != null) feature = a.getFeatureName();
                    }
                }
            } catch (Exception e) {
                ex = e;
                log("Exception: " + e.getMessage());
            }
            String t = town, f = feature;
            Exception e = ex;
            mHandler.post(() -> {
                if (mState != STATE_LOCATING) return;
                mTown = t;
                mFeature = f;
                setState(STATE_LOCATED, e);
            });
        }).start();
    }

    private void setState(int state, Exception ex) {
        mState = state;
        if (mEventHandler != null) mEventHandler.onStateChanged(state, ex);
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
