/*
 * Receives diagnostic reports that one permitted external app sends in chunks over a bound
 * Messenger, reassembles and MD5-checks them, and forwards the results to JbtReportBridge as JSON
 * events. Each incoming message is first checked against the sender's system-supplied UID, package
 * and signing certificate. Stale partial reports are then swept before the message is dispatched.
 * Chunk buffers, the in-verification set and both character counters are changed only on the main
 * looper. The single background worker gets a copied chunk list and posts its outcome back to the
 * main thread, which releases the reserved characters and replies ACK or REQUEST_RESEND to the
 * sender's replyTo.
 */
package com.ralsalin.autosense.tech;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 数据上报服务：对方应用通过 Messenger 绑定本 Service 分片发送诊断报告。
 *
 * 协议：
 *   what   常量
 *   ──────────────────────────────────────────────
 *   0 ORDINARY      普通消息            （data.msg）
 *   1 REPORT_CHUNK  报告分片            （data: report_id/payload，arg1=序号，arg2=总数）
 *   2 REPORT_END    报告结束            （data: report_id，checksum=整包MD5）
 *   3 ERROR         对方上报错误        （data: report_id/msg）
 *   ── 以下由本端回复，仅对方 replyTo 有效 ──
 *   4 ACK           本端已收全并校验通过 （data: report_id）
 *   5 REQUEST_RESEND 要求对方重发报告   （data: report_id, 可带 msg 原因）
 *   6 EXIT_APP      告知对方可退出      （仅启用自动返回时发）
 *
 * 设计要点：
 * 1. 按 report_id 暂存分片；REPORT_END 时在主线程检查分片是否齐全且序号连续，
 *    再交给后台 worker 拼接并校验 UTF-8 大小与 MD5，主线程不承担大串拼接。
 * 2. 限制分片总数、单片大小、单个报告大小、同时接收与同时校验的报告数；
 *    超时残片与失败报告的缓存会被清理。
 */
public class JbtReportService extends Service {
    private static final String TAG = "JbtReportService";

    // ── what 常量 ──
    static final int MSG_ORDINARY = 0;
    static final int MSG_REPORT_CHUNK = 1;
    static final int MSG_REPORT_END = 2;
    static final int MSG_ERROR = 3;
    static final int REPLY_ACK = 4;
    static final int REPLY_REQUEST_RESEND = 5;
    static final int REPLY_EXIT_APP = 6;

    /**
     * Created on the first bind and reused for later binds, so every client talks to the same
     * IncomingHandler and shares the same buffers.
     */
    private Messenger messenger;
    /**
     * Partial reports keyed by the trimmed report_id; read and written only on the main thread.
     */
    private final Map<String, PendingReport> pending = new HashMap<>();
    /**
     * Report ids handed to the worker; chunks for these ids are ignored until the worker's result
     * is posted back and removes the id.
     */
    private final Set<String> processing = new HashSet<>();
    /**
     * The worker posts its results through this handler so that all shared state stays
     * single-threaded.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final int MAX_PENDING_REPORTS = 8;
    private static final int MAX_PROCESSING_REPORTS = 4;
    private static final int MAX_CHUNKS_PER_REPORT = 64;
    private static final int MAX_REPORT_ID_CHARS = 128;
    private static final int MAX_CHUNK_CHARS = 350_000;
    /**
     * Counted in UTF-16 chars on arrival; the UTF-8 byte cap can only be checked after reassembly,
     * because one char may encode to 3 bytes: 5,000,000 CJK chars would be 15,000,000 bytes, over
     * the 8,000,000 limit.
     */
    private static final long MAX_REPORT_CHARS = 5_000_000;
    private static final int MAX_REPORT_UTF8_BYTES = 8_000_000;
    /**
     * One budget for chunks still buffered plus reports under verification, so handing a report to
     * the worker does not free room for new chunks.
     */
    private static final long MAX_TOTAL_BUFFERED_CHARS = 8_000_000;
    /**
     * 120,000 ms, i.e. two minutes since the report last received a chunk.
     */
    private static final long STALE_REPORT_MS = 120_000;

    private static final Set<String> ALLOWED_PACKAGES = Collections.singleton("com.jbt.mds.shoot");
    // 为空时只校验包名，签名指纹仅记录到日志
    private static final Set<String> ALLOWED_SIG_SHA256 = Collections.emptySet();

    /**
     * One static thread shared by all service instances, so completed reports are reassembled and
     * hashed one at a time in submission order, at slightly below normal priority.
     */
    private static final ExecutorService REPORT_WORKER =
        Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "jbt-report-worker");
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        });

    // 暂存分片与校验中的报告共用同一字符总量上限。
    private long totalBufferedChars = 0;
    /**
     * Reserved when a report is handed to the worker and released only in the main-thread callback
     * that finishes it.
     */
    private long processingChars = 0;

    @Override
    public IBinder onBind(Intent intent) {
        if (messenger == null) {
            messenger = new Messenger(new IncomingHandler());
        }
        Log.i(TAG, "onBind: " + intent);
        return messenger.getBinder();
    }

    /**
     * Bound to the main looper, so every message handler runs serially on the main thread, which
     * is why the maps and counters need no locks.
     */
    private final class IncomingHandler extends Handler {
        IncomingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // 调用方身份由系统填充 sendingUid；不能相信 message 内自报的 package
            int uid = msg.sendingUid;
            String callerPackage = packageForUid(uid);
            String callerSig = signatureSha256(callerPackage);
            // Unauthorised senders get no reply or event, only a log line.
            if (!callerAllowed(uid, callerPackage, callerSig)) {
                Log.w(TAG, "拒绝未授权调用方 uid=" + uid
                    + " pkg=" + callerPackage + " sig=" + callerSig);
                return;
            }
            // Sweeping first frees the character budget held by expired entries before a new chunk
            // is checked against it.
            sweepStale();
            // 未知 what 交给默认处理
            switch (msg.what) {
                case MSG_ORDINARY:     onOrdinary(msg); break;
                case MSG_REPORT_CHUNK: onChunk(msg, callerPackage, callerSig); break;
                case MSG_REPORT_END:   onEnd(msg); break;
                case MSG_ERROR:        onError(msg); break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Chunks keyed by their index; totalChunks stays -1 until the first accepted chunk fixes it.
     * Caller identity is overwritten by each chunk, so the report carries the last sender's
     * values.
     */
    private static final class PendingReport {
        final SparseArray<String> chunks = new SparseArray<>();
        int totalChunks = -1;
        long lastTouchMs = System.currentTimeMillis();
        long totalChars = 0;
        String callerPackage = "";
        String callerSigSha256 = "";
    }

    // ────────────── 分片累积 ──────────────

    private void onChunk(Message msg, String callerPackage, String callerSig) {
        Bundle data = msg.getData();
        if (data == null) return;
        String reportId = safe(data.getString("report_id"));
        String payload = data.getString("payload");
        if (reportId.isEmpty() || payload == null) {
            Log.w(TAG, "CHUNK 缺 report_id/payload,忽略");
            return;
        }
        if (reportId.length() > MAX_REPORT_ID_CHARS) {
            rejectTransfer(msg, reportId, "invalid_report_id", "报告标识过长");
            return;
        }
        int index = msg.arg1;
        int total = msg.arg2;
        // index may equal total because both 0-based (0..total-1) and 1-based (1..total) numbering
        // are accepted; with total 3, indexes 0–3 pass here, and contiguity is enforced only at
        // END.
        if (total <= 0 || total > MAX_CHUNKS_PER_REPORT || index < 0 || index > total) {
            rejectTransfer(msg, reportId, "invalid_chunk_meta", "报告分片序号或总数非法");
            return;
        }
        if (payload.length() > MAX_CHUNK_CHARS) {
            rejectTransfer(msg, reportId, "chunk_too_large", "报告单个分片超过接收上限");
            return;
        }
        // A report under verification no longer has a pending entry, so without this check a late
        // chunk would start a fresh buffer under the same id.
        if (processing.contains(reportId)) {
            Log.w(TAG, "报告正在校验,忽略重复分片 report=" + reportId);
            return;
        }
        PendingReport entry = pending.get(reportId);
        if (entry == null) {
            // The cap applies only when a new report id appears; chunks for known ids bypass it.
            if (pending.size() >= MAX_PENDING_REPORTS) {
                rejectTransfer(msg, reportId, "too_many_reports", "同时接收的报告过多");
                return;
            }
            entry = new PendingReport();
            pending.put(reportId, entry);
        }
        // Skipped for a brand-new entry, whose totalChunks is still -1.
        if (entry.totalChunks > 0 && entry.totalChunks != total) {
            rejectTransfer(msg, reportId, "total_changed", "同一报告的分片总数中途变化");
            return;
        }
        // An identical repeat is treated as a retransmission: it passes, adds no characters and
        // only refreshes the timestamp.
        String previous = entry.chunks.get(index);
        if (previous != null && !previous.equals(payload)) {
            rejectTransfer(msg, reportId, "duplicate_conflict", "同一分片序号收到不同内容");
            return;
        }
        long addedChars = previous == null ? payload.length() : 0;
        // Example: with 7,900,000 chars already held across buffers and verification, a new
        // 200,000-char chunk makes 8,100,000 and rejects the whole report even if the report
        // itself is small.
        if (entry.totalChars + addedChars > MAX_REPORT_CHARS
                || totalBufferedChars + processingChars + addedChars > MAX_TOTAL_BUFFERED_CHARS) {
            rejectTransfer(msg, reportId, "report_too_large", "报告累计大小超过接收上限");
            return;
        }
        if (previous == null) {
            entry.chunks.put(index, payload);
            entry.totalChars += addedChars;
            totalBufferedChars += addedChars;
        }
        // Also refreshed for duplicates, so retransmissions keep an entry from being swept as
        // stale.
        entry.totalChunks = total;
        entry.lastTouchMs = System.currentTimeMillis();
        entry.callerPackage = callerPackage;
        entry.callerSigSha256 = callerSig;
        Log.i(TAG, "CHUNK report=" + reportId + " index=" + index + "/" + total
            + " size=" + payload.length());
    }

    private void onEnd(Message msg) {
        Bundle data = msg.getData();
        if (data == null) return;
        String reportId = safe(data.getString("report_id"));
        String checksum = safe(data.getString("checksum"));
        if (reportId.isEmpty() || reportId.length() > MAX_REPORT_ID_CHARS) {
            rejectTransfer(msg, reportId, "invalid_report_id", "END 缺少合法 report_id");
            return;
        }
        PendingReport entry = pending.get(reportId);
        // An unknown id has nothing to discard, so this replies directly instead of calling
        // rejectTransfer.
        if (entry == null || entry.chunks.size() == 0) {
            Log.w(TAG, "END 但无分片 report=" + reportId + ",请求重发");
            reply(msg, REPLY_REQUEST_RESEND, reportId, "no_chunks");
            emitTransferError(reportId, "报告数据缺失(未收到任何分片)");
            return;
        }
        // Requires exactly 32 hex digits in either case; an absent checksum becomes an empty
        // string and fails here.
        if (!checksum.matches("(?i)^[0-9a-f]{32}$")) {
            rejectTransfer(msg, reportId, "checksum_invalid", "报告缺少合法的 MD5 校验值");
            return;
        }
        if (entry.chunks.size() != entry.totalChunks || !hasContiguousChunkIndexes(entry)) {
            Log.w(TAG, "END 但分片不全 " + entry.chunks.size() + "/" + entry.totalChunks
                + ",请求重发");
            rejectTransfer(msg, reportId, "missing_chunks",
                "报告分片不完整或序号不连续("
                    + entry.chunks.size() + "/" + entry.totalChunks + ")");
            return;
        }
        // The rejection also drops the buffered chunks, so the sender must resend the full report.
        if (processing.size() >= MAX_PROCESSING_REPORTS) {
            rejectTransfer(msg, reportId, "processor_busy", "待校验报告过多");
            return;
        }
        // SparseArray keeps keys in ascending order, so the list is in index order whatever order
        // the chunks arrived in.
        List<String> chunks = new ArrayList<>(entry.chunks.size());
        for (int i = 0; i < entry.chunks.size(); i++) {
            chunks.add(entry.chunks.valueAt(i));
        }
        int chunkCount = entry.chunks.size();
        // The cast cannot overflow because totalChars never exceeds MAX_REPORT_CHARS, 5,000,000.
        int payloadChars = (int) entry.totalChars;
        String callerPackage = entry.callerPackage;
        String callerSigSha256 = entry.callerSigSha256;
        Messenger replyTo = msg.replyTo;
        // Moves the report's characters from the buffered total to the processing total rather
        // than freeing them.
        discardPending(reportId);
        processing.add(reportId);
        processingChars += payloadChars;
        // The lambda captures only copies, so the worker never touches the pending map or the
        // counters.
        REPORT_WORKER.execute(() -> processCompletedReport(reportId, checksum, chunks,
            chunkCount, payloadChars, callerPackage, callerSigSha256, replyTo));
    }

    /**
     * Runs on the worker thread; every outcome path hands back to the main thread so processing
     * and processingChars are released exactly there.
     */
    private void processCompletedReport(String reportId, String checksum, List<String> chunks,
                                        int chunkCount, int payloadChars,
                                        String callerPackage, String callerSigSha256,
                                        Messenger replyTo) {
        try {
            StringBuilder sb = new StringBuilder(payloadChars);
            for (String chunk : chunks) sb.append(chunk);
            String payload = sb.toString();
            // Encoded once; the same bytes feed the size check, the MD5 and the byteLength field.
            byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
            if (payloadBytes.length > MAX_REPORT_UTF8_BYTES) {
                finishProcessingError(reportId, payloadChars, replyTo,
                    "report_too_large", "报告 UTF-8 大小超过接收上限");
                return;
            }
            String actualChecksum = digestHex("MD5", payloadBytes);
            // A failed digest returns an empty string, which can never equal the 32-digit
            // checksum, so it is also answered with a resend request.
            if (!checksum.equalsIgnoreCase(actualChecksum)) {
                Log.w(TAG, "MD5 不匹配 report=" + reportId + " 收到=" + checksum
                    + " 实算=" + actualChecksum + ",请求重发");
                finishProcessingError(reportId, payloadChars, replyTo, "checksum_mismatch",
                    "报告完整性校验未通过(MD5 不匹配)");
                return;
            }
            // ACK is sent only after the main thread has released the reservation, then the event
            // is emitted.
            mainHandler.post(() -> {
                processing.remove(reportId);
                processingChars = Math.max(0, processingChars - payloadChars);
                reply(replyTo, REPLY_ACK, reportId, "ok");
                JSObject event = new JSObject();
                event.put("type", "report");
                event.put("reportId", reportId);
                event.put("payload", payload);
                event.put("checksum", checksum);
                event.put("checksumVerified", true);
                event.put("checksumAlgo", "md5");
                event.put("chunkCount", chunkCount);
                event.put("byteLength", payloadBytes.length);
                event.put("callerPackage", callerPackage);
                event.put("callerSigSha256", callerSigSha256);
                event.put("receivedAt", System.currentTimeMillis());
                Log.i(TAG, "报告接收完成 report=" + reportId + " bytes=" + payloadBytes.length
                    + " checksumVerified=true caller=" + callerPackage);
                JbtReportBridge.emit(event);
                // EXIT_APP always follows ACK and carries no msg, because an empty note is not
                // added to the Bundle.
                if (JbtReportBridge.isAutoReturn()) {
                    reply(replyTo, REPLY_EXIT_APP, reportId, "");
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG, "报告处理异常 report=" + reportId, e);
            finishProcessingError(reportId, payloadChars, replyTo, "processing_failed",
                "报告重组或校验失败");
        }
    }

    /**
     * Posted to the main thread so the reservation release, resend request and error event keep
     * the same ordering rules as the success path.
     */
    private void finishProcessingError(String reportId, int payloadChars, Messenger replyTo,
                                       String code, String message) {
        mainHandler.post(() -> {
            processing.remove(reportId);
            processingChars = Math.max(0, processingChars - payloadChars);
            reply(replyTo, REPLY_REQUEST_RESEND, reportId, code);
            emitTransferError(reportId, message);
        });
    }

    /**
     * Requires keys exactly 0..n-1 or 1..n. With totalChunks 3, keys {0,1,2} or {1,2,3} pass,
     * while {0,2,3} fails both and triggers missing_chunks.
     */
    private boolean hasContiguousChunkIndexes(PendingReport entry) {
        if (entry.totalChunks <= 0 || entry.chunks.size() != entry.totalChunks) return false;
        boolean zeroBased = true;
        boolean oneBased = true;
        for (int i = 0; i < entry.totalChunks; i++) {
            if (entry.chunks.keyAt(i) != i) zeroBased = false;
            if (entry.chunks.keyAt(i) != i + 1) oneBased = false;
        }
        return zeroBased || oneBased;
    }

    /**
     * Discards everything buffered for the id before asking for a resend, so a rejected report
     * always restarts from its first chunk.
     */
    private void rejectTransfer(Message message, String reportId, String code, String note) {
        discardPending(reportId);
        reply(message, REPLY_REQUEST_RESEND, reportId, code);
        emitTransferError(reportId, note);
    }

    // ────────────── 其它消息类型 ──────────────

    private void onOrdinary(Message msg) {
        Bundle data = msg.getData();
        JSObject event = new JSObject();
        event.put("type", "message");
        event.put("message", data != null ? safe(data.getString("msg")) : "");
        Log.i(TAG, "对方普通消息: " + event.getString("message"));
        JbtReportBridge.emit(event);
    }

    private void onError(Message msg) {
        Bundle data = msg.getData();
        JSObject event = new JSObject();
        event.put("type", "error");
        event.put("reportId", data != null ? safe(data.getString("report_id")) : "");
        event.put("message", data != null ? safe(data.getString("msg")) : "");
        Log.w(TAG, "对方上报错误: " + event.getString("message"));
        JbtReportBridge.emit(event);
    }

    // ────────────── 回复 ──────────────

    private void reply(Message incoming, int what, String reportId, String note) {
        reply(incoming.replyTo, what, reportId, note);
    }

    /**
     * Clamped at zero so the shared counter cannot go negative after a sweep has already
     * subtracted the same entry.
     */
    private void discardPending(String reportId) {
        PendingReport removed = pending.remove(reportId);
        if (removed != null) {
            totalBufferedChars = Math.max(0, totalBufferedChars - removed.totalChars);
        }
    }

    private void reply(Messenger replyTo, int what, String reportId, String note) {
        if (replyTo == null) return;
        try {
            // Delivery failures are only logged; the report state has already been updated, so no
            // retry happens here.
            Message out = Message.obtain(null, what);
            Bundle data = new Bundle();
            data.putString("report_id", reportId);
            if (!note.isEmpty()) data.putString("msg", note);
            out.setData(data);
            replyTo.send(out);
        } catch (RemoteException e) {
            Log.w(TAG, "回复 what=" + what + " 失败: " + e.getMessage());
        }
    }

    /** 包名须在白名单内；签名白名单为空时仅凭包名放行，否则还须匹配签名指纹。 */
    private boolean callerAllowed(int uid, String callerPackage, String callerSig) {
        // Message.sendingUid is -1 when the system did not record a sender, and packageForUid
        // returns an empty string for it.
        if (uid <= 0 || callerPackage.isEmpty()) {
            Log.w(TAG, "无法确认调用方身份 uid=" + uid + ",拒绝消息");
            return false;
        }
        if (!ALLOWED_PACKAGES.contains(callerPackage)) return false;
        if (ALLOWED_SIG_SHA256.isEmpty()) {
            Log.w(TAG, "签名白名单为空,放行 " + callerPackage + " 实测指纹=" + callerSig);
            return true;
        }
        return ALLOWED_SIG_SHA256.contains(callerSig);
    }

    /**
     * A shared UID may map to several packages; the allowed package is preferred, otherwise the
     * first is used for logging.
     */
    private String packageForUid(int uid) {
        if (uid <= 0) return "";
        String[] packages = getPackageManager().getPackagesForUid(uid);
        if (packages == null || packages.length == 0) return "";
        for (String candidate : packages) {
            if (ALLOWED_PACKAGES.contains(candidate)) return candidate;
        }
        return packages[0];
    }

    /** 返回首张签名的 SHA-256(hex)；无包名/签名读取失败返回空串。API 28 以下用
     *  GET_SIGNATURES，28+ 改用 GET_SIGNING_CERTIFICATES(apk content signers)。 */
    private String signatureSha256(String callerPackage) {
        if (callerPackage.isEmpty()) return "";
        try {
            Signature[] sigs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = getPackageManager()
                    .getPackageInfo(callerPackage, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo info = pi.signingInfo;
                sigs = info != null ? info.getApkContentsSigners() : null;
            } else {
                PackageInfo pi = getPackageManager()
                    .getPackageInfo(callerPackage, PackageManager.GET_SIGNATURES);
                sigs = pi.signatures;
            }
            if (sigs == null || sigs.length == 0) return "";
            // Only the first signer is hashed, as lowercase hex of the DER certificate bytes.
            return digestHex("SHA-256", sigs[0].toByteArray());
        } catch (Exception e) {
            return "";
        }
    }

    private static String digestHex(String algorithm, byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] d = digest.digest(bytes);
            StringBuilder sb = new StringBuilder(d.length * 2);
            // %02x on a byte prints negative values as their unsigned two-digit form, so each byte
            // always yields two characters.
            for (byte b : d) sb.append(String.format(Locale.ROOT, "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The fixed suffix tells the user to resend from the sending app if no automatic
     * retransmission follows.
     */
    private void emitTransferError(String reportId, String message) {
        JSObject event = new JSObject();
        event.put("type", "error");
        event.put("reportId", reportId);
        event.put("message", message + ",已请求重发;若未自动重传,请在金奔腾应用内重新点「发送报告数据」");
        JbtReportBridge.emit(event);
    }

    /** 清理长时间没新分片的残片，免占内存。 */
    private void sweepStale() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, PendingReport>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, PendingReport> e = it.next();
            // Runs only when a message arrives, so an idle service keeps its buffers until the
            // next call; reports in processing are not affected.
            if (now - e.getValue().lastTouchMs > STALE_REPORT_MS) {
                Log.w(TAG, "丢弃超时残片 report=" + e.getKey());
                totalBufferedChars = Math.max(0, totalBufferedChars - e.getValue().totalChars);
                it.remove();
            }
        }
    }

    /**
     * Trims as well as null-guards, so report ids differing only in surrounding whitespace share
     * one buffer.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
