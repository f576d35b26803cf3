// Replaces: the request side of the app's real backend and outside HTTP services. One parsed
// request: host, method, normalised path, query + form parameters, raw body and multipart parts.
package backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Req {
    final HttpExchange ex;
    final String host, method, path, rawQuery;
    final byte[] body;
    final Map<String, String> params = new LinkedHashMap<>();
    /** Multipart parts by field name: file name (may be null) and bytes. */
    final Map<String, Part> parts = new LinkedHashMap<>();

    static final class Part {
        final String fileName; final byte[] data;
        Part(String fileName, byte[] data) { this.fileName = fileName; this.data = data; }
        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) h = "localhost";
        if (h.startsWith("[")) h = h.substring(0, h.indexOf(']') + 1);
        else if (h.contains(":")) h = h.substring(0, h.indexOf(':'));
        host = h.toLowerCase();
        method = ex.getRequestMethod().toUpperCase();
        path = normalise(ex.getRequestURI().getRawPath());
        rawQuery = ex.getRequestURI().getRawQuery();
        body = readAll(ex.getRequestBody());
        parseForm(rawQuery);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8));
        if (ct != null && ct.startsWith("multipart/")) parseMultipart(ct);
    }

    /** "/ /course_v2//x/" and "%20/course_v2/x" both become "course_v2/x". */
    static String normalise(String raw) {
        String p = raw == null ? "" : raw.replace("%20", "");
        p = p.replaceAll("/+", "/").trim();
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    String get(String name) { return params.get(name); }
    String get(String name, String def) { String v = params.get(name); return v == null ? def : v; }

    /** First present parameter among aliases (callers rename some of the declared ones). */
    String any(String... names) {
        for (String n : names) { String v = params.get(n); if (v != null) return v; }
        return null;
    }

    int intParam(String name, int def) {
        try { return Integer.parseInt(params.get(name).trim()); } catch (RuntimeException e) { return def; }
    }

    String header(String name) { return ex.getRequestHeaders().getFirst(name); }

    String bodyText() { return new String(body, StandardCharsets.UTF_8); }

    private void parseForm(String q) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = dec(i < 0 ? kv : kv.substring(0, i)), v = i < 0 ? "" : dec(kv.substring(i + 1));
            params.putIfAbsent(k, v);
        }
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private void parseMultipart(String ct) {
        int b = ct.indexOf("boundary=");
        if (b < 0) return;
        String boundary = ct.substring(b + 9).replace("\"", "");
        if (boundary.contains(";")) boundary = boundary.substring(0, boundary.indexOf(';'));
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + 4, dataEnd = next - 2; // strip the CRLF before the delimiter
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = attr(head, "name"), file = attr(head, "filename");
            if (name != null) {
                parts.put(name, new Part(file, data));
                if (file == null) params.putIfAbsent(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
