package com.ralsalin.autosense.tech;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// RokidGlasses — Capacitor bridge for the glasses. The CXR-M SDK is not
// integrated, so every method is a stub: status reports not connected,
// photo/preview calls are rejected, the rest resolve without doing anything.
@CapacitorPlugin(name = "RokidGlasses")
public class RokidGlassesPlugin extends Plugin {

    /**
     * Stays false while every method below is a stub; nothing reads it.
     */
    private static final boolean SDK_INTEGRATED = false;

    private JSObject statusJson(boolean connected, String deviceName) {
        JSObject ret = new JSObject();
        // sdkAvailable is always false here, whatever connected says.
        ret.put("sdkAvailable", false);
        ret.put("connected", connected);
        if (deviceName != null) ret.put("deviceName", deviceName);
        return ret;
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(statusJson(false, null));
    }

    @PluginMethod
    public void connect(PluginCall call) {
        // Resolves rather than rejects, so callers get a not-connected status instead of an error.
        call.resolve(statusJson(false, null));
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        call.resolve();
    }

    @PluginMethod
    public void takePhoto(PluginCall call) {
        // Rejected, unlike stopPreview and speak, because callers expect a photo or preview that
        // cannot be supplied.
        call.reject("CXR-M SDK 未集成");
    }

    @PluginMethod
    public void startPreview(PluginCall call) {
        call.reject("CXR-M SDK 未集成");
    }

    @PluginMethod
    public void stopPreview(PluginCall call) {
        call.resolve();
    }

    @PluginMethod
    public void speak(PluginCall call) {
        // No-op: the SDK is not integrated.
        call.resolve();
    }
}
