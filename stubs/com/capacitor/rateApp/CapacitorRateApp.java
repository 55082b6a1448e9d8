// Stand-in for the CapacitorRateApp Capacitor plug-in, a store review service that is not rebuilt
// here: it is only created and registered by the bridge.
package com.capacitor.rateApp;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;

@NativePlugin
public class CapacitorRateApp extends Plugin {
}
