// Stand-in for the GoogleAuth Capacitor plug-in, a sign-in service that is not rebuilt here: it is
// only created and registered by the bridge.
package com.codetrixstudio.capacitor.GoogleAuth;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;

@NativePlugin
public class GoogleAuth extends Plugin {
}
