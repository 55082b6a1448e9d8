// Stand-in for Google Play services' LocationServices. The fused provider lives in the Google Play
// services app, which is not on this host; the stand-in client reads Android's own "fused" provider.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
