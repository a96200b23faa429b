/*
 * Allows exporting a blob only from a page that passes ServerPolicy.isTrusted and only for a blob
 * of the configured origin, and names the saved file by its MIME type.
 */
package net.dordetor.dongdian;

final class BlobExportPolicy {
    static final int MAX_BYTES = 4 * 1024 * 1024;
    static boolean allowed(String blobUrl, String pageUrl) {
        // The trailing slash stops a longer host that merely begins with ORIGIN from matching.
        return ServerPolicy.isTrusted(pageUrl) && blobUrl != null
                && blobUrl.startsWith("blob:" + ServerPolicy.ORIGIN + '/');
    }
    static String defaultName(String mime) {
        // A null or unlisted MIME type falls through to .bin.
        String ext = "application/pdf".equals(mime) ? ".pdf" : "text/plain".equals(mime) ? ".txt"
                : "text/csv".equals(mime) ? ".csv"
                : "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mime) ? ".docx" : ".bin";
        return "\u61c2\u70b9AI-\u5b66\u4e60\u8d44\u6599" + ext;
    }
}
