/*
 * Keeps at most one attached plugin and a list of pending events, both guarded by the class lock
 * so that an emit running beside attach is neither lost nor reordered. The auto-return flag is
 * volatile and read without the lock.
 */
package com.ralsalin.autosense.tech;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity 与 JbtReportService 的事件经此交给已加载的 ExternalAppsPlugin；
 * 插件尚未加载时先暂存，加载后按序补发。
 */
final class JbtReportBridge {
    private static final List<JSObject> queued = new ArrayList<>();
    private static ExternalAppsPlugin plugin;
    private static volatile boolean autoReturn = false;

    private JbtReportBridge() {
    }

    static synchronized void emit(JSObject event) {
        if (plugin != null) {
            plugin.emitJbtReport(event);
        } else {
            queued.add(event);
        }
    }

    static synchronized void attach(ExternalAppsPlugin loaded) {
        plugin = loaded;
        for (JSObject event : queued) loaded.emitJbtReport(event);
        queued.clear();
    }

    static synchronized void detach(ExternalAppsPlugin destroyed) {
        // The identity check leaves a newer plugin attached when an older instance is destroyed
        // after it.
        if (plugin == destroyed) plugin = null;
    }

    /** 启用后，报告 ACK 之后再回复 EXIT_APP。 */
    static boolean isAutoReturn() {
        return autoReturn;
    }

    static void setAutoReturn(boolean enabled) {
        autoReturn = enabled;
    }
}
