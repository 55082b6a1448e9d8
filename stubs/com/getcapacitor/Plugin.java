// Stand-in for Capacitor's Plugin base class: the bridge hands each plug-in its context.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Context context;

    public Context getContext() {
        return context;
    }
}
