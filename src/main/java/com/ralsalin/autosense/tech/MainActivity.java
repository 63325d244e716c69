/*
 * Hosts the Capacitor web app, registers two plugins, and turns a return from the external app
 * into a single "return" event on JbtReportBridge. A return is either a deep link using this app's
 * custom scheme or an Intent carrying a jbtReturn extra. Both cold starts and relaunches of a
 * running instance pass their Intent through the same check, and a marker extra keeps one Intent
 * from being reported twice.
 */
package com.ralsalin.autosense.tech;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

public class MainActivity extends BridgeActivity {
    /**
     * Extra written onto the Intent after emitting; checked first so a re-read of the same Intent
     * emits nothing.
     */
    private static final String CONSUMED = "autosense.jbtReturnConsumed";
    static final String RETURN_SCHEME = "autosensetech";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 插件须在 super.onCreate() 之前注册
        registerPlugin(RokidGlassesPlugin.class);
        registerPlugin(ExternalAppsPlugin.class);
        super.onCreate(savedInstanceState);
        // 冷启动即携带 JBT 回跳时投递
        emitJbtReturnIfAny(getIntent(), "create");
    }

    /**
     * 已运行实例被再次唤起时走本回调：setIntent 后再检测回跳。
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        emitJbtReturnIfAny(intent, "newIntent");
    }

    /**
     * 检测回跳：URL scheme 为 RETURN_SCHEME，或 Intent 带 jbtReturn extra。
     * 有任意回跳特征即解析 orderId / reportId 并投递。
     */
    private void emitJbtReturnIfAny(Intent intent, String via) {
        // Checking the marker first means re-running this on the same Intent is harmless.
        if (intent == null || intent.getBooleanExtra(CONSUMED, false)) return;
        Uri data = intent.getData();
        boolean schemeReturn = data != null
            && RETURN_SCHEME.equals(data.getScheme());
        boolean hasReturnExtra = intent.hasExtra("jbtReturn");
        if (!schemeReturn && !hasReturnExtra) return;

        JSObject payload = new JSObject();
        payload.put("type", "return");
        payload.put("via", via);
        payload.put("url", data != null ? data.toString() : "");
        // Each key tries the Intent extra before the URL query, so orderId in either source wins
        // over order_id.
        payload.put("orderId", pick(intent, data, "orderId", "order_id"));
        payload.put("reportId", pick(intent, data, "reportId", "report_id"));
        payload.put("receivedAt", System.currentTimeMillis());
        JbtReportBridge.emit(payload);
        intent.putExtra(CONSUMED, true); // 防同一 intent 重复投递
    }

    /** 取回跳参数:优先 Intent Extra,次取 URL query(scheme://return?k=v) */
    private static String pick(Intent intent, Uri data, String... keys) {
        for (String k : keys) {
            String e = intent.getStringExtra(k);
            if (e != null && !e.isEmpty()) return e;
            if (data != null) {
                String q = null;
                // getQueryParameter throws on opaque URIs such as scheme:value, so such links fall
                // through to the next key.
                try { q = data.getQueryParameter(k); } catch (Exception ignored) {}
                if (q != null && !q.isEmpty()) return q;
            }
        }
        return "";
    }
}
