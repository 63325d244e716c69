/*
 * Checks generated PDF reports and names their files. The Base64 check needs only the encoded
 * string, so it can run before decoding. The byte check then confirms the size, the %PDF- header
 * and an %%EOF marker near the end. The name cleaner turns any requested name into a .pdf file
 * name.
 */
package com.ralsalin.autosense.tech;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class ReportPdfFile {
    static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * The largest Base64 length that can decode to at most MAX_BYTES: (16777216 + 2) / 3 =
     * 5592406, and 5592406 * 4 = 22369624 characters.
     */
    private static final int MAX_BASE64_LENGTH = ((MAX_BYTES + 2) / 3) * 4;

    private ReportPdfFile() {
    }

    static void validateBase64Length(String base64) {
        if (base64 == null || base64.isEmpty()) {
            throw new IllegalArgumentException("PDF 内容为空，请重新生成");
        }
        if (base64.length() > MAX_BASE64_LENGTH) {
            throw new IllegalArgumentException("PDF 超过 16MB，请在网页版下载或减少报告照片后重试");
        }
    }

    static void validatePdf(byte[] bytes) {
        if (bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("PDF 超过 16MB，请在网页版下载或减少报告照片后重试");
        }
        if (bytes.length < 12
            || bytes[0] != '%'
            || bytes[1] != 'P'
            || bytes[2] != 'D'
            || bytes[3] != 'F'
            || bytes[4] != '-') {
            throw new IllegalArgumentException("文件不是有效的 PDF，请重新生成");
        }
        int tailStart = Math.max(0, bytes.length - 1024);
        // Only the last 1024 bytes are searched, or the whole file if it is shorter. ISO-8859-1
        // maps each byte to one char, so the match is byte for byte.
        String tail = new String(bytes, tailStart, bytes.length - tailStart, StandardCharsets.ISO_8859_1);
        if (!tail.contains("%%EOF")) {
            throw new IllegalArgumentException("PDF 文件不完整，请重新生成");
        }
    }

    static String safeFileName(String requested) {
        String source = requested == null ? "" : requested.trim();
        source = source.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "_");
        // Example: " ..Report.PDF" trims, loses its leading dots and its extension, and becomes
        // "Report.pdf".
        source = source.replaceAll("^\\.+", "");
        if (source.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            source = source.substring(0, source.length() - 4);
        }
        source = source.replaceAll("[. ]+$", "");
        if (source.isEmpty()) source = "车辆报告";
        // The name is cut at 60 code points, not chars, so a surrogate pair is never split.
        if (source.codePointCount(0, source.length()) > 60) {
            source = source.substring(0, source.offsetByCodePoints(0, 60));
        }
        return source + ".pdf";
    }
}
