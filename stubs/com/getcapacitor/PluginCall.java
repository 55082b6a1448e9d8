// Stand-in for Capacitor's PluginCall: the web layer's arguments, and how the call ended.
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private JSObject result;
    private String errorMessage;
    private String errorCode;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return data.isNull(name) ? null : data.optString(name);
    }

    public void success() {
        success(new JSObject());
    }

    public void success(JSObject result) {
        this.result = result;
    }

    public void error(String message) {
        error(message, null, null);
    }

    public void error(String message, Exception exception) {
        error(message, null, exception);
    }

    public void error(String message, String code, Exception exception) {
        this.errorMessage = message;
        this.errorCode = code;
    }

    /** What the call resolved with, or null while it has not resolved. */
    public JSObject getResult() {
        return result;
    }

    /** The message the call was rejected with, or null while it has not been rejected. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
