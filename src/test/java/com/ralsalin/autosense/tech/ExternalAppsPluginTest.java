/*
 * Robolectric tests call the ExternalApps plugin through WebLayer.call, which posts a bridge
 * message as the web layer would and returns the JSON answer. Before openApp is called, the
 * launcher activity is registered with the shadow package manager; the test then checks the
 * started intent and its extras, and a package that is absent. The sharePdf tests check the
 * written bytes, the cleaned file name, the chooser and its send intent, the URI authority, and
 * one rejection message for each kind of bad input.
 */
package com.ralsalin.autosense.tech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ExternalAppsPluginTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // Each test gets a fresh activity whose bridge has already loaded both plugins.
        activity = WebLayer.start(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void openAppStartsDiagnosisAppWithExtras() throws Exception {
        ComponentName launcher = new ComponentName("com.jbt.mds.shoot", "com.jbt.mds.shoot.Main");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // getLaunchIntentForPackage finds only activities with a MAIN/LAUNCHER filter, so the
        // activity and the filter are both registered.
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);

        JSONObject answer = WebLayer.call(activity, "ExternalApps", "openApp",
            "{\"packageName\":\"com.jbt.mds.shoot\",\"extras\":{\"orderId\":\"O-9\"}}");
        assertTrue(answer.getBoolean("success"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        assertEquals("O-9", started.getStringExtra("orderId"));

        answer = WebLayer.call(activity, "ExternalApps", "openApp", "{\"packageName\":\"com.absent.app\"}");
        // No launcher is registered for this package, so the plugin rejects and the answer has
        // success false.
        assertFalse(answer.getBoolean("success"));
    }

    // FileProvider keeps the first cache folder it sees for the whole JVM, and Robolectric gives
    // each test another one: only this test shares a file.
    @Test
    public void sharePdfWritesFileUnderSafeNameAndOffersIt() throws Exception {
        // ISO_8859_1 maps each character to one byte, so the expected bytes match exactly; the
        // text ends with %%EOF, which the incomplete case below lacks.
        byte[] pdf = "%PDF-1.4\n1 0 obj << >> endobj\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1);
        // The slash, the colon and the ". " run are cleaned so that "a/b:c. .pdf" becomes
        // "a_b_c.pdf".
        JSONObject data = sharePdf(Base64.getEncoder().encodeToString(pdf), "a/b:c. .pdf").getJSONObject("data");
        assertEquals("a_b_c.pdf", data.getString("fileName"));
        File file = new File(activity.getCacheDir(), "reports/a_b_c.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // createChooser wraps the send intent under EXTRA_INTENT, so the send intent is read from
        // there.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/pdf", send.getType());
        // The URI resolved to the web layer and the one attached to the send intent must be the
        // same.
        assertEquals(Uri.parse(data.getString("uri")), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("com.ralsalin.autosense.tech.fileprovider", Uri.parse(data.getString("uri")).getAuthority());
    }

    @Test
    public void sharePdfRejectsWhatIsNotAWholePdf() throws Exception {
        // Five characters cannot form complete base64 groups, so the Android decoder throws and
        // the decode message is returned.
        assertEquals("PDF 内容为空，请重新生成", rejection(""));
        assertEquals("PDF 内容无法解码，请重新生成", rejection("QUJDR"));
        assertEquals("文件不是有效的 PDF，请重新生成", rejection(encode("<html>not a pdf</html>")));
        // Valid PDF header but no closing %%EOF, so it is rejected as incomplete rather than as
        // not a PDF.
        assertEquals("PDF 文件不完整，请重新生成", rejection(encode("%PDF-1.4\n1 0 obj << >> endobj\n")));
    }

    private JSONObject sharePdf(String base64, String fileName) throws Exception {
        return WebLayer.call(activity, "ExternalApps", "sharePdf",
            new JSONObject().put("base64", base64).put("fileName", fileName).toString());
    }

    /**
     * Sends with a fixed name, asserts the call failed and returns error.message from the bridge
     * answer.
     */
    private String rejection(String base64) throws Exception {
        JSONObject answer = sharePdf(base64, "r.pdf");
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private static String encode(String text) {
        // java.util.Base64 encodes without line breaks, and the plugin's Android decoder accepts
        // that form.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
