/*
 * Starts the Capacitor bridge activity and passes it three plugin classes when the activity is
 * created.
 */
package com.bravevel;

import android.os.Bundle;

import com.capacitor.rateApp.CapacitorRateApp;
import com.norbevan.offlineservices.NorbevanOfflineService;
import com.codetrixstudio.capacitor.GoogleAuth.GoogleAuth;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The double-brace initializer builds an anonymous ArrayList subclass holding the plugin
        // classes, and init runs only after super.onCreate has run.
        this.init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
            add(NorbevanOfflineService.class);
            add(GoogleAuth.class);
            add(CapacitorRateApp.class);
        }});
    }
}
