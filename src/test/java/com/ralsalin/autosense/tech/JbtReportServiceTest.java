/*
 * Robolectric tests drive JbtReportService through the Messenger returned by onBind, recording
 * each reply as "what:report_id" plus ":msg" when a note is present. setUp installs two packages
 * under their own uids, makes calls appear to come from the first, starts MainActivity and
 * registers the jbtReport listener, so service events can be read back through WebLayer. Cases
 * cover chunks sent out of order and joined back together, the MD5 check, the acknowledgement, the
 * extra reply under auto-return, resend replies on a bad checksum or missing chunks, silence
 * towards another uid, and plain and error messages. The auto-return flag is a static field in
 * JbtReportBridge, so tearDown sets it back to false.
 */
package com.ralsalin.autosense.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JbtReportServiceTest {
    private static final int JBT_UID = 10123;
    private static final int OTHER_UID = 10124;

    private final List<String> replies = new ArrayList<>();
    /**
     * The handler runs on the main looper, so replies are recorded only when WebLayer.idle drains
     * that looper.
     */
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String note = msg.getData().getString("msg");
            replies.add(msg.what + ":" + msg.getData().getString("report_id") + (note != null ? ":" + note : ""));
        }
    });
    private MainActivity activity;
    private Messenger service;

    @Before
    public void setUp() throws Exception {
        install("com.jbt.mds.shoot", JBT_UID);
        install("com.example.other", OTHER_UID);
        // The service sees every following send as coming from this uid until another test step
        // changes it.
        ShadowBinder.setCallingUid(JBT_UID);
        activity = WebLayer.start(new Intent(Intent.ACTION_MAIN));
        // Without a registered listener, events would only be retained and the results of lastSent
        // could not show them.
        WebLayer.listen(activity);
        // Wrapping the binder from onBind in a Messenger lets the test send messages as a bound
        // client would.
        service = new Messenger(Robolectric.setupService(JbtReportService.class).onBind(new Intent()));
    }

    @After
    public void tearDown() {
        JbtReportBridge.setAutoReturn(false);
    }

    @Test
    public void reportInChunksIsAcknowledgedAndReachesWebLayer() throws Exception {
        // transfer sends the chunks last first, so the payload comes out in order only if it is
        // joined by index; the checksum covers the joined text in UTF-8.
        JSONObject event = transfer("r1", md5("第一段第二段第三段"), "第一段", "第二段", "第三段");
        assertEquals(List.of("4:r1:ok"), replies);
        assertEquals("report", event.getString("type"));
        assertEquals("第一段第二段第三段", event.getString("payload"));
        assertTrue(event.getBoolean("checksumVerified"));
    }

    @Test
    public void autoReturnAddsExitApp() throws Exception {
        // Set through the plugin method, as the web layer would, so the flag reaches
        // JbtReportBridge and the service sends a second reply, with no note, after the
        // acknowledgement.
        WebLayer.call(activity, "ExternalApps", "setAutoReturn", "{\"enabled\":true}");
        transfer("r2", md5("abcdef"), "abc", "def");
        assertEquals(List.of("4:r2:ok", "6:r2"), replies);
    }

    @Test
    public void badTransfersAskForResendAndOthersAreRefused() throws Exception {
        assertEquals("error", transfer("r3", md5("other"), "abc", "def").getString("type"));
        assertEquals(List.of("5:r3:checksum_mismatch"), replies);

        replies.clear();
        // Only chunk 0 of 2 is sent before END, which yields an error event and a missing_chunks
        // reply.
        send(chunk("r4", 0, 2, "abc"));
        assertEquals("error", send(end("r4", md5("abc"))).getString("type"));
        assertEquals(List.of("5:r4:missing_chunks"), replies);

        replies.clear();
        // From a uid that maps to another package, the service produces neither an event nor a
        // reply.
        ShadowBinder.setCallingUid(OTHER_UID);
        send(chunk("r5", 0, 1, "abc"));
        assertNull(send(end("r5", md5("abc"))));
        assertEquals(List.of(), replies);

        ShadowBinder.setCallingUid(JBT_UID);
        assertEquals("message", send(message(JbtReportService.MSG_ORDINARY, "hi")).getString("type"));
        assertEquals("error", send(message(JbtReportService.MSG_ERROR, "failed")).getString("type"));
    }

    /** Sends the parts last first, each under its place in the report, then END. */
    private JSONObject transfer(String reportId, String checksum, String... parts) throws Exception {
        // With three parts this sends indexes 2, 1 and 0, each with total 3, then END.
        for (int i = parts.length - 1; i >= 0; i--) send(chunk(reportId, i, parts.length, parts[i]));
        return send(end(reportId, checksum));
    }

    /** Sends one message as com.jbt.mds.shoot would and returns the event that reached the web layer, if any. */
    private JSONObject send(Message message) throws Exception {
        // The mark makes lastSent return null when this send produces no event.
        WebLayer.mark(activity);
        service.send(message);
        WebLayer.idle();
        // The MD5 check runs on the service's worker, which then posts back to the main looper.
        java.lang.reflect.Field worker = JbtReportService.class.getDeclaredField("REPORT_WORKER");
        worker.setAccessible(true);
        ((java.util.concurrent.ExecutorService) worker.get(null)).submit(() -> { }).get();
        WebLayer.idle();
        JSONObject sent = WebLayer.lastSent(activity);
        return sent == null ? null : sent.getJSONObject("data");
    }

    private Message chunk(String reportId, int index, int total, String payload) {
        Message message = message(JbtReportService.MSG_REPORT_CHUNK, null);
        // arg1 carries the chunk index and arg2 the total chunk count.
        message.arg1 = index;
        message.arg2 = total;
        message.getData().putString("report_id", reportId);
        message.getData().putString("payload", payload);
        return message;
    }

    private Message end(String reportId, String checksum) {
        Message message = message(JbtReportService.MSG_REPORT_END, null);
        message.getData().putString("report_id", reportId);
        message.getData().putString("checksum", checksum);
        return message;
    }

    private Message message(int what, String text) {
        Message message = Message.obtain(null, what);
        Bundle data = new Bundle();
        if (text != null) data.putString("msg", text);
        message.setData(data);
        message.replyTo = replyTo;
        return message;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, ...) reads the digest as positive, and %032x zero-pads it to 32 lowercase
        // hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static void install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Mapping the uid to the package lets the service resolve the calling uid set through
        // ShadowBinder.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid, packageName);
    }
}
