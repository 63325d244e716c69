package com.ralsalin.autosense.tech;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: starts MainActivity and talks to Capacitor's bridge as the web layer does. */
final class WebLayer {
    /**
     * mark() evaluates this; if it is still the last script evaluated, lastSent returns null.
     */
    private static final String NOTHING = "/* nothing sent */";
    /**
     * Answers and events arrive as "window.Capacitor.fromNative(json)". Stripping the prefix and
     * the final ")" leaves the JSON.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * Static, so ids keep increasing across calls and tests in one JVM.
     */
    private static int callbackId;

    private WebLayer() {
    }

    static MainActivity start(Intent intent) {
        // Robolectric reports no WebView package of its own, so one is registered before the
        // activity starts.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Calls a plugin method and returns what the bridge sent back, or null when it sent nothing. */
    static JSONObject call(MainActivity activity, String pluginId, String method, String options)
            throws Exception {
        mark(activity);
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        // The message is built by hand: pluginId and method are not escaped, so they must be plain
        // names, and options must already be JSON.
        handler.postMessage("{\"callbackId\":\"" + (++callbackId) + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        idle();
        return lastSent(activity);
    }

    static JSONObject listen(MainActivity activity) throws Exception {
        return call(activity, "ExternalApps", "addListener", "{\"eventName\":\"jbtReport\"}");
    }

    /** The last answer or event that reached the web layer since the last call or mark(). */
    static JSONObject lastSent(MainActivity activity) throws Exception {
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        if (NOTHING.equals(js)) return null;
        return new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
    }

    static void mark(MainActivity activity) {
        activity.getBridge().getWebView().evaluateJavascript(NOTHING, null);
    }

    /** Runs, in three rounds, what the plugin thread and the main looper have queued. */
    static void idle() {
        // One round can queue work for another looper (the plugin thread posts to main and back),
        // so three rounds are run.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Robolectric has no WebView provider to answer ServiceWorkerController.getInstance(). */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Returns no settings and ignores the client; this is just enough for the bridge to
            // start.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
