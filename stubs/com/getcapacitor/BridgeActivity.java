// Stand-in for Capacitor's BridgeActivity, the host that runs the web layer and loads plug-ins; its
// Android core is not served in a runnable form. It creates and keeps the plug-ins and lets the web
// layer's part call a @PluginMethod by plug-in and method name.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final Map<String, Plugin> plugins = new HashMap<>();

    protected void init(Bundle savedInstanceState, List<Class<? extends Plugin>> pluginClasses) {
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.context = this;
                plugins.put(pluginClass.getSimpleName(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + pluginClass.getName(), e);
            }
        }
    }

    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    /**
     * Calls the plug-in method as the web layer does and returns the call, which tells how it ended.
     */
    public PluginCall callPluginMethod(String pluginName, String methodName, JSObject data) throws ReflectiveOperationException {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            throw new ClassNotFoundException("No plug-in " + pluginName);
        }
        Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) {
            throw new NoSuchMethodException(methodName + " is not a @PluginMethod");
        }
        PluginCall call = new PluginCall(data);
        method.invoke(plugin, call);
        return call;
    }
}
