/*
 * Robolectric tests of MainActivity: both plugins are registered on the bridge, return requests
 * reach the web layer as "return" events, and RokidGlasses answers as written. A return request
 * arrives once as a deep link at start and once through extras passed to onNewIntent. Sending the
 * same extras again produces no event.
 */
package com.ralsalin.autosense.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsBridgeWithBothPlugins() {
        MainActivity activity = WebLayer.start(new Intent(Intent.ACTION_MAIN));
        assertNotNull(activity.getBridge().getPlugin("RokidGlasses"));
        assertNotNull(activity.getBridge().getPlugin("ExternalApps"));
    }

    @Test
    public void returnLinkReachesWebLayerOnce() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW,
            Uri.parse("autosensetech://return?orderId=O-1&reportId=R-1"));
        MainActivity activity = WebLayer.start(link);
        // The event was emitted before any listener existed, so it is the retained event delivered
        // when listen registers.
        JSONObject data = WebLayer.listen(activity).getJSONObject("data");
        assertEquals("return", data.getString("type"));
        assertEquals("O-1", data.getString("orderId"));
        assertEquals("R-1", data.getString("reportId"));

        // The extras route is marked by the jbtReturn flag; with no reportId extra the event
        // carries an empty string.
        Intent extras = new Intent().putExtra("jbtReturn", true).putExtra("orderId", "O-2");
        WebLayer.mark(activity);
        activity.onNewIntent(extras);
        WebLayer.idle();
        data = WebLayer.lastSent(activity).getJSONObject("data");
        assertEquals("O-2", data.getString("orderId"));
        assertEquals("", data.getString("reportId"));

        WebLayer.mark(activity);
        activity.onNewIntent(extras);
        WebLayer.idle();
        // The identical intent a second time sends nothing to the web layer.
        assertNull(WebLayer.lastSent(activity));
    }

    @Test
    public void rokidGlassesAnswersAsWritten() throws Exception {
        MainActivity activity = WebLayer.start(new Intent(Intent.ACTION_MAIN));
        JSONObject status = WebLayer.call(activity, "RokidGlasses", "getStatus", "{}");
        assertTrue(status.getBoolean("success"));
        // sdkAvailable is false here, and takePhoto is rejected with the matching message.
        assertFalse(status.getJSONObject("data").getBoolean("sdkAvailable"));
        assertFalse(status.getJSONObject("data").getBoolean("connected"));
        JSONObject photo = WebLayer.call(activity, "RokidGlasses", "takePhoto", "{}");
        assertFalse(photo.getBoolean("success"));
        assertEquals("CXR-M SDK 未集成", photo.getJSONObject("error").getString("message"));
    }
}
