// Stand-in for Capacitor's JSObject: a JSON object passed between the web layer and a plug-in.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }
}
