// Replaces: the outside speech services: Unisound phonics evaluation
// (edu.hivoice.cn:8085/eval/mp3), WeChat streaming voice evaluation (api.pr.weixin.qq.com
// wxvoicereco), the first-party streaming ASR (speechapp speechService) and answer judging
// (judgeSpeech). Answers are computed from the audio received (hivoice's MP3 decoded back to PCM, the
// streams' raw PCM as it is): silence gives no words and score 0; otherwise each reference word is
// scored from the energy of its share of the audio. The streaming ASR's middle results also tell
// when speech has ended.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static backend.Api.Resp;
import static backend.Api.map;

final class Speech {
    private final Map<String, ByteArrayOutputStream> streams = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> heardWords = new ConcurrentHashMap<>();

    Resp serve(Req r) {
        if (r.host.equals("edu.hivoice.cn") && r.path.equals("eval/mp3") && r.method.equals("POST")) return hivoice(r);
        if (r.host.equals("api.pr.weixin.qq.com") && r.path.equals("cgi-bin/wxvoicereco") && r.method.equals("POST")) return wechat(r);
        if (r.host.equals("www.speechapp.example") && r.path.equals("speechService") && r.method.equals("POST")) return speechService(r);
        if (r.host.equals("www.speechapp.example") && r.path.equals("judgeSpeech") && r.method.equals("POST")) return judge(r);
        return null;
    }

    // ---- Unisound ----
    private Resp hivoice(Req r) {
        if (r.header("appkey") == null) return Resp.json(200, map("errcode", 401, "errmsg", "missing appkey"));
        Req.Part voice = r.parts.get("voice");
        if (voice == null) return Resp.json(200, map("errcode", 400, "errmsg", "missing voice"));
        String ref = refText(r.get("text", ""));
        Result res = evaluate(pcm(voice.data, true), ref);
        List<Object> words = new ArrayList<>();
        for (int i = 0; i < res.words.size(); i++) words.add(map("text", res.words.get(i), "score", res.wordScores.get(i), "type", 7));
        return Resp.json(200, map("errcode", 0, "errmsg", "", "score", res.score, "mode", r.get("mode", ""),
                "lines", List.of(map("sample", ref, "usertext", res.text, "score", res.score, "fluency", res.score,
                        "integrity", res.integrity, "pronunciation", res.score, "words", words))));
    }

    // ---- WeChat ----
    private Resp wechat(Req r) {
        JsonObject q = JsonParser.parseString(r.bodyText()).getAsJsonObject();
        String session = str(q, "session_id"), mode = str(q, "mode");
        if (session.isEmpty()) return Resp.json(200, map("errcode", 40001, "errmsg", "missing session_id"));
        // Each answer streams under the same session with its own ref_text, and is scored on its own audio.
        String key = "wx:" + session + "\n" + str(q, "ref_text");
        if (mode.equals("init_stream")) {
            streams.put(key, new ByteArrayOutputStream());
            return Resp.json(200, map("errcode", 0, "errmsg", "ok", "session_id", session));
        }
        ByteArrayOutputStream buf = streams.computeIfAbsent(key, k -> new ByteArrayOutputStream());
        byte[] chunk = Base64.getDecoder().decode(str(q, "user_voice_form_data").replaceAll("\\s", ""));
        synchronized (buf) { buf.write(chunk, 0, chunk.length); }
        if (!"1".equals(str(q, "is_end"))) return Resp.json(200, map("errcode", 0, "errmsg", "ok", "session_id", session, "seq", str(q, "seq")));
        streams.remove(key);
        Result res = evaluate(pcm(buf.toByteArray(), false), str(q, "ref_text"));
        List<Object> words = new ArrayList<>();
        for (int i = 0; i < res.words.size(); i++) words.add(map("word", res.words.get(i), "score", res.wordScores.get(i)));
        return Resp.json(200, map("errcode", 0, "errmsg", "ok", "session_id", session, "is_end", 1,
                "result", map("total_score", res.score, "integrity", res.integrity, "text", res.text, "words", words)));
    }

    // ---- first-party streaming ASR ----
    private Resp speechService(Req r) {
        JsonObject q = JsonParser.parseString(r.bodyText()).getAsJsonObject();
        String session = r.get("sessionID", str(q, "sessionID"));
        ByteArrayOutputStream buf = streams.computeIfAbsent("sa:" + session, k -> new ByteArrayOutputStream());
        byte[] chunk = Base64.getDecoder().decode(str(q, "voiceDataInBase64").replaceAll("\\s", ""));
        synchronized (buf) { buf.write(chunk, 0, chunk.length); }
        String ref = q.has("speechInfo") ? refText(str(q, "speechInfo")) : "";
        if (!"1".equals(str(q, "isEnd"))) {
            // The words heard so far, as the service's middle results: each reference word with hit 1 once heard.
            short[] sofar;
            synchronized (buf) { sofar = pcm(buf.toByteArray(), false); }
            Result res = evaluate(sofar, ref);
            List<Object> hits = new ArrayList<>(), increased = new ArrayList<>();
            Set<String> before = heardWords.computeIfAbsent(session, k -> ConcurrentHashMap.newKeySet());
            for (String w : words(ref)) {
                boolean hit = words(res.text).contains(w);
                hits.add(map("word", w, "hit", hit ? 1 : 0));
                if (hit && before.add(w)) increased.add(map("word", w, "hit", 1));
            }
            return Resp.json(200, map("code", 100, "msg", "continue", "data", map("sessionID", session, "seqID", str(q, "seqID")),
                    "speechResultMiddle", res.text, "speechResultMiddle_Hit", hits, "speechResultMiddle_Hit_increased", increased,
                    "speechResultMiddle_info", endInfo(sofar)));
        }
        streams.remove("sa:" + session);
        heardWords.remove(session);
        Result res = evaluate(pcm(buf.toByteArray(), false), ref);
        return Resp.json(200, map("code", 200, "msg", "success", "data", map("sessionID", session, "result", res.text,
                "refText", ref, "score", res.score, "words", res.words, "wordScores", res.wordScores)));
    }

    /** Judges the recognised text against the expected answers: hit words and whether it is right. */
    private Resp judge(Req r) {
        JsonObject q = JsonParser.parseString(r.bodyText()).getAsJsonObject();
        List<String> answers = new ArrayList<>();
        collect(q.get("destStr"), answers);
        Set<String> said = new LinkedHashSet<>(heard(str(q, "srcStr")));
        List<String> hits = new ArrayList<>();
        boolean right = false;
        int best = 0;
        for (String a : answers) {
            List<String> w = words(a);
            int h = 0;
            for (String x : w) if (said.contains(x)) { h++; if (!hits.contains(x)) hits.add(x); }
            int pct = w.isEmpty() ? 0 : h * 100 / w.size();
            best = Math.max(best, pct);
            right |= pct >= 60;
        }
        return Resp.json(200, map("code", 200, "msg", "success", "requestID", str(q, "requestID"),
                "data", map("isRight", right, "score", best, "hitWords", hits, "totalHit", hits.size())));
    }

    private static void collect(JsonElement e, List<String> out) {
        if (e == null || e.isJsonNull()) return;
        if (e.isJsonArray()) { for (JsonElement x : e.getAsJsonArray()) collect(x, out); return; }
        if (e.isJsonObject()) { for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) collect(x.getValue(), out); return; }
        String s = e.getAsString().trim();
        if (s.startsWith("[") || s.startsWith("{")) {
            try { collect(JsonParser.parseString(s), out); return; } catch (RuntimeException ignored) { }
        }
        for (String part : s.split("[|#]")) if (!part.trim().isEmpty()) out.add(part.trim());
    }

    /** The words the engines recognised: the text fields of their answers (srcStr is the app's map of engine results), or plain text. */
    static List<String> heard(String src) {
        List<String> out = new ArrayList<>();
        try {
            JsonElement e = JsonParser.parseString(src);
            if (e.isJsonObject() || e.isJsonArray()) { recognised(e, out); return out; }
        } catch (RuntimeException ignored) { }
        return words(src);
    }

    private static void recognised(JsonElement e, List<String> out) {
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) recognised(x, out);
        if (!e.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
            JsonElement v = x.getValue();
            boolean text = x.getKey().equals("result") || x.getKey().equals("text") || x.getKey().equals("usertext");
            if (text && v.isJsonPrimitive()) out.addAll(heard(v.getAsString()));
            else if (!x.getKey().equals("words") && (v.isJsonObject() || v.isJsonArray())) recognised(v, out);
        }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The reference text from the "text" part: a grammar's alternatives, a JSON object's text-like field, or the raw string. */
    static String refText(String t) {
        try {
            JsonElement e = JsonParser.parseString(t);
            // a JSGF grammar (hivoice mode D): its alternatives "<s>"(a|b)"</s>" are the reference
            java.util.regex.Matcher g = java.util.regex.Pattern.compile("\\(([^)]*)\\)").matcher(e.isJsonObject() ? str(e.getAsJsonObject(), "Grammar") : "");
            if (g.find()) return g.group(1).replace('|', ' ');
            if (e.isJsonObject()) for (String k : new String[]{"text", "refText", "content", "sample"})
                if (e.getAsJsonObject().has(k)) return str(e.getAsJsonObject(), k);
            if (e.isJsonPrimitive()) return e.getAsString();
        } catch (RuntimeException ignored) { }
        return t;
    }

    static List<String> words(String s) {
        List<String> l = new ArrayList<>();
        for (String w : s.toLowerCase().split("[^a-z0-9']+")) if (!w.isEmpty()) l.add(w);
        return l;
    }

    // ---- audio analysis ----
    static final class Result {
        int score, integrity; String text = "";
        final List<String> words = new ArrayList<>();
        final List<Integer> wordScores = new ArrayList<>();
    }

    /** Scores the audio's samples against the reference text from their energy. */
    static Result evaluate(short[] pcm, String ref) {
        Result res = new Result();
        List<String> refWords = words(ref);
        int n = Math.max(1, refWords.size());
        int[] seg = new int[n];
        for (int i = 0; i < n; i++) seg[i] = levelScore(rms(pcm, i * pcm.length / n, (i + 1) * pcm.length / n));
        int total = 0;
        if (pcm.length > 0) for (int s : seg) total += s;
        total /= n;
        if (total == 0) return res; // silence: no words, score 0
        List<String> said = new ArrayList<>();
        for (int i = 0; i < refWords.size(); i++) {
            res.words.add(refWords.get(i));
            res.wordScores.add(seg[i]);
            if (seg[i] >= SAID) said.add(refWords.get(i));
        }
        res.score = total;
        res.integrity = refWords.isEmpty() ? 0 : said.size() * 100 / refWords.size();
        res.text = String.join(" ", said);
        return res;
    }

    /** A stretch of audio scoring this much is loud enough to count as said. */
    static final int SAID = 60;

    /**
     * The end-of-speech info of a stream, from its audio so far in 100 ms frames: start-over while no voiced frame was heard,
     * end-over once voice was heard and the stream has gone quiet, sil-dur the seconds of trailing quiet.
     */
    static Map<String, Object> endInfo(short[] pcm) {
        boolean voiced = false;
        int quiet = 0;
        for (int i = 0; i + 1600 <= pcm.length; i += 1600) {
            if (levelScore(rms(pcm, i, i + 1600)) >= SAID) { voiced = true; quiet = 0; } else quiet++;
        }
        return map("start-over", voiced ? 0 : 1, "end-over", voiced && quiet > 0 ? 1 : 0, "sil-dur", quiet / 10.0);
    }

    /** 16-bit PCM samples from a RIFF/WAVE file, else raw little-endian PCM, or MP3 decoded where mp3 says the audio arrives as MP3. */
    static short[] pcm(byte[] a, boolean mp3) {
        int off = 0;
        if (a.length >= 12 && a[0] == 'R' && a[1] == 'I' && a[2] == 'F' && a[3] == 'F') {
            off = 12;
            while (off + 8 <= a.length) {
                int len = ByteBuffer.wrap(a, off + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (a[off] == 'd' && a[off + 1] == 'a' && a[off + 2] == 't' && a[off + 3] == 'a') { off += 8; break; }
                off += 8 + Math.max(0, len);
            }
        } else if (mp3) {
            return mp3(a);
        }
        int count = Math.max(0, (a.length - off) / 2);
        short[] s = new short[count];
        ByteBuffer.wrap(a, off, count * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    static double rms(short[] s, int from, int to) {
        if (to <= from) return 0;
        double sum = 0;
        for (int i = from; i < to; i++) sum += (double) s[i] * s[i];
        return Math.sqrt(sum / (to - from)) / 32768.0;
    }

    /** -50 dBFS and below scores 0, -10 dBFS and above 100. */
    static int levelScore(double rms) {
        if (rms <= 0) return 0;
        double db = 20 * Math.log10(rms);
        return (int) Math.max(0, Math.min(100, Math.round((db + 50) * 2.5)));
    }

    /** The MP3's (first channel's) samples, decoded with jump3r's port of LAME's decoder. */
    static short[] mp3(byte[] a) {
        MPGLib mpg = new MPGLib(); Interface intf = new Interface(); Common common = new Common();
        mpg.setModules(intf, common); intf.setModules(new VBRTag(), common);
        MPGLib.mpstr_tag mp = mpg.hip_decode_init();
        MP3Data info = new MP3Data();
        short[] l = new short[1152], r = new short[1152], out = new short[0];
        // The first call takes the whole file (its first frame may be the encoder's tag, with no samples); each later one decodes a frame.
        int n = Math.max(0, mpg.hip_decode1_headers(mp, a, a.length, l, r, info));
        do {
            out = Arrays.copyOf(out, out.length + n);
            System.arraycopy(l, 0, out, out.length - n, n);
        } while ((n = mpg.hip_decode1_headers(mp, a, 0, l, r, info)) > 0);
        return out;
    }
}
