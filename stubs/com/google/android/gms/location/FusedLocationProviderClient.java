// Stand-in for Google Play services' FusedLocationProviderClient, working through Android's own
// LocationManager and its "fused" provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A successful task with the provider's latest fix, or with no result when it has none.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        // Priority and token are ignored and the last known "fused" fix is returned at once,
        // unlike Play services, which obtains a current fix.
        return new Task<>(locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER));
    }

    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(location));
            }
        };
        listeners.put(callback, listener);
        locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, request.interval,
                request.smallestDisplacement, listener, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
