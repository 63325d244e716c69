/*
 * Capacitor plugin "ExternalApps" that lets the web layer launch another installed app with string
 * extras, write a base64 PDF into the cache and offer it through a share chooser, and switch the
 * auto-return flag kept in JbtReportBridge. The plugin attaches itself to JbtReportBridge on load
 * and detaches on destroy. While attached, the bridge pushes "jbtReport" events through
 * emitJbtReport. sharePdf relies on ReportPdfFile for its checks and file name, and on a
 * FileProvider registered under the package name plus ".fileprovider".
 */
package com.ralsalin.autosense.tech;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

// ExternalApps — 打开外部应用（金奔腾诊断应用）、分享报告 PDF，并向网页层转发 "jbtReport" 事件。
@CapacitorPlugin(name = "ExternalApps")
public class ExternalAppsPlugin extends Plugin {
    /**
     * Event name the web layer passes to addListener; WebLayer.listen in the tests uses the same
     * string.
     */
    static final String EVENT_JBT_REPORT = "jbtReport";

    @Override
    public void load() {
        // Attaching replays every event queued before this plugin loaded, so they reach the web
        // layer through emitJbtReport in arrival order.
        JbtReportBridge.attach(this);
    }

    @Override
    protected void handleOnDestroy() {
        // The bridge clears its reference only if this instance is still the attached one, so
        // later events are queued again.
        JbtReportBridge.detach(this);
    }

    /** 事件保留到网页层注册监听为止。 */
    void emitJbtReport(JSObject event) {
        notifyListeners(EVENT_JBT_REPORT, event, true);
    }

    @PluginMethod
    public void setAutoReturn(PluginCall call) {
        // A missing "enabled" option counts as false, so calling with {} turns auto-return off.
        JbtReportBridge.setAutoReturn(call.getBoolean("enabled", false));
        call.resolve();
    }

    @PluginMethod
    public void openApp(PluginCall call) {
        String packageName = call.getString("packageName");
        if (packageName == null || packageName.isEmpty()) {
            call.reject("缺少应用包名");
            return;
        }
        // Returns null when the package is absent or has no launcher activity; both cases get the
        // same rejection.
        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            call.reject("未安装该应用: " + packageName);
            return;
        }
        JSObject extras = call.getObject("extras");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns every value into a string, so numbers or booleans arrive as
                // String extras; {"orderId":"O-9"} becomes the extra orderId = "O-9".
                intent.putExtra(key, extras.optString(key));
            }
        }
        // The launch goes through getContext() rather than the activity, so the target is started
        // in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void sharePdf(PluginCall call) {
        String base64 = call.getString("base64");
        try {
            // The ReportPdfFile checks signal bad input with IllegalArgumentException, whose
            // message is handed to reject unchanged by the outer catch.
            ReportPdfFile.validateBase64Length(base64);
            byte[] bytes;
            try {
                // Kept in its own try so a decoding failure gets its own message instead of the
                // decoder's text from the outer catch.
                bytes = Base64.decode(base64, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                call.reject("PDF 内容无法解码，请重新生成");
                return;
            }
            ReportPdfFile.validatePdf(bytes);
            String fileName = ReportPdfFile.safeFileName(call.getString("fileName"));
            // Files go to cacheDir/reports; FileOutputStream overwrites an earlier report that has
            // the same cleaned name.
            File dir = new File(getContext().getCacheDir(), "reports");
            // A directory that cannot be created becomes an IOException, so the call is rejected
            // with the save-failed message.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("mkdirs " + dir);
            File file = new File(dir, fileName);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            // The authority must match the provider declared for this app; the test expects
            // com.ralsalin.autosense.tech.fileprovider.
            Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", file);
            Intent send = new Intent(Intent.ACTION_SEND)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The call resolves as soon as the chooser starts; it does not wait for the user to
            // pick a target.
            getActivity().startActivity(Intent.createChooser(send, fileName));
            JSObject ret = new JSObject();
            ret.put("uri", uri.toString());
            ret.put("fileName", fileName);
            call.resolve(ret);
        } catch (IllegalArgumentException e) {
            call.reject(e.getMessage());
        } catch (IOException e) {
            call.reject("PDF 保存失败，请重试", e);
        }
    }
}
