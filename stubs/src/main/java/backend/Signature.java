// Replaces: the real backend's check of the request signature that the app's native
// NetSecret.stringFromJNI computes (the libdratavia.so stand-in): lowercase 16-hex-digit
// FNV-1a 64-bit of UTF-8 (uuid + putaoid + ts).
package backend;

import java.nio.charset.StandardCharsets;

final class Signature {
    private Signature() {}

    static String fnv1a64(String s) {
        long h = 0xcbf29ce484222325L;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) { h ^= (b & 0xff); h *= 0x100000001b3L; }
        return String.format("%016x", h);
    }

    /** Null when the request's sign matches uuid + putaoid + ts, else the refusal message. */
    static String check(Req r) {
        String sign = r.get("sign"), ts = r.get("ts");
        if (sign == null || sign.isEmpty()) return "缺少签名参数 sign";
        if (ts == null || ts.isEmpty()) return "缺少时间戳参数 ts";
        String want = fnv1a64(r.get("uuid", "") + r.get("putaoid", "") + ts);
        return want.equalsIgnoreCase(sign) ? null : "签名错误";
    }
}
