/*
 * Runs as a started service that asks the system for GPS fixes and passes each one to the app's
 * local broadcast receivers as an intent with action "location" and a "lat#lon" string extra.
 * onCreate registers the service itself as the listener and onDestroy unregisters it, so fixes
 * flow only while the service lives. FIRST is set back to true on every creation, so each new run
 * starts as if no fix had come yet.
 */
package pt.aldalor.utad_innovation.bengala;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Broadcasts each GPS fix locally as a "location" intent whose "location" extra is "lat#lon".
 */
public class GPSListener extends Service implements LocationListener {

    /**
     * True until the first fix has been received.
     */
    public static boolean FIRST = true;

    private LocationManager locationManager;

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        FIRST = true;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The minimum interval is 1000 ms and the minimum distance is 0 m, so a fix may arrive
        // every second even when the phone has not moved. The permission lint is suppressed here,
        // so location permission must already be granted before the service starts, or the request
        // throws a SecurityException.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops further callbacks into a destroyed service.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so the service is used by starting it.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent intent = new Intent("location");
        // Both values use Double's default text, joined by '#'. For example, 41.3 and -7.74 give
        // "41.3#-7.74", so receivers must split on '#'.
        intent.putExtra("location", location.getLatitude() + "#" + location.getLongitude());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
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
}
