// Replaces: the outside HTTP content the app fetches without Retrofit: lesson
// timeline JSON and resource archives, song lyrics, the APK download,
// speed-test files, connectivity and web pages, images and audio,
// Tencent COS object PUT/GET, a recorded lesson for its replay, the avatar uploads the API hands out, and the WeChat OAuth
// code -> access token exchange (api.weixin.qq.com/sns/oauth2/access_token).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;

import static backend.Api.Resp;

final class Content {
    private final State state;
    private final Catalog catalog;

    Content(State state, Catalog catalog) { this.state = state; this.catalog = catalog; }

    Resp serve(Req r) {
        if (r.host.endsWith(".cos.ap-beijing.myqcloud.com")) return cos(r);
        // Any non-empty code is accepted here, and appid, secret and grant_type are never read,
        // whereas the WeChat endpoint refuses the exchange unless the app's credentials are valid.
        if (r.host.equals("api.weixin.qq.com") && r.path.equals("sns/oauth2/access_token")) {
            String code = r.get("code");
            if (code == null || code.isEmpty()) return Resp.json(200, Api.map("errcode", 40029, "errmsg", "invalid code"));
            String token = state.wechatToken(code);
            return Resp.json(200, Api.map("access_token", token, "expires_in", 7200, "refresh_token", "r" + token,
                    "openid", state.wechatOpenId(token), "scope", "snsapi_userinfo"));
        }
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) return Resp.text(405, "text/plain", "method not allowed");
        String p = r.path;
        if (p.startsWith("upload/")) {
            byte[] b = state.blob(p);
            return b == null ? notFound(r) : new Resp(200, Media.contentType(p), b);
        }
        if (p.startsWith("lesson/")) return lesson(r, p.substring(7));
        if (p.startsWith("replay/")) return replay(r, p.substring(7));
        if (p.startsWith("lrc/")) {
            String t = Seed.text("lrc/" + p.substring(4));
            return t == null ? notFound(r) : Resp.text(200, "text/plain; charset=utf-8", t);
        }
        if (p.contains("for_speed_test/")) return new Resp(200, Media.contentType(p), Media.filler(512 * 1024, p));
        if (p.endsWith(".apk")) return apk();
        if (p.matches(".*\\.(png|jpg|jpeg|gif|webp)")) return new Resp(200, "image/png", Media.png(p));
        if (p.matches("audio/song_.*\\.wav")) return new Resp(200, "audio/wav", Media.silentWav(ExtraRoutes.songMillis(p.substring(11, p.length() - 4))));
        if (p.matches(".*\\.(wav|mp3|aac|m4a)")) return new Resp(200, "audio/wav", Media.silentWav(1000));
        if (p.startsWith("video/hls/") && p.endsWith(".m3u8")) return Resp.text(200, Media.contentType(p), Media.playlist("https://" + r.host + "/" + p.substring(0, p.length() - 5), 2));
        if (p.startsWith("video/hls/") && p.endsWith(".mp4")) return new Resp(200, "video/mp4", Media.mp4(2000, 640, 360));
        if (p.endsWith(".mp4")) return new Resp(200, "video/mp4", Media.filler(64 * 1024, p));
        if (BackendServer.isApiHost(r.host) && !r.path.startsWith("onlinepages/"))
            return Resp.json(404, Api.map("code", 404, "msg", "no such api: " + r.method + " /" + r.path));
        if (p.endsWith("meet_gift.html") && r.get("info") != null) return meetGift(r);
        if (isWebHost(r.host)) return page(r);
        return notFound(r);
    }

    static Resp notFound(Req r) { return Resp.text(404, "text/plain; charset=utf-8", "not found: " + r.host + "/" + r.path); }

    static boolean isWebHost(String host) {
        for (JsonElement h : Seed.arr("pages.json", "hosts")) if (h.getAsString().equals(host)) return true;
        return false;
    }

    /** A plain HTML page: title and text from pages.json when listed, else named after the path. */
    private Resp page(Req r) {
        JsonObject pages = Seed.obj("pages.json").getAsJsonObject("pages");
        JsonObject known = pages.has(r.path) ? pages.getAsJsonObject(r.path) : null;
        String title = known != null ? known.get("title").getAsString()
                : r.path.isEmpty() ? r.host : r.path.substring(r.path.lastIndexOf('/') + 1).replaceAll("\\.html?$", "");
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(title)).append("</title></head><body><h1>").append(esc(title)).append("</h1>");
        if (known != null) b.append("<p>").append(esc(known.get("text").getAsString())).append("</p>");
        b.append("<p>").append(esc(r.host + "/" + r.path)).append("</p>");
        if (!r.params.isEmpty()) {
            b.append("<ul>");
            for (Map.Entry<String, String> e : r.params.entrySet())
                if (!e.getKey().equals("token") && !e.getKey().equals("sign")) b.append("<li>").append(esc(e.getKey())).append(" = ").append(esc(e.getValue())).append("</li>");
            b.append("</ul>");
        }
        return Resp.text(200, "text/html; charset=utf-8", b.append("</body></html>").toString());
    }

    /** The first-gift booking: the account (putaoid) books the trial for the child's birth date (info). */
    private Resp meetGift(Req r) {
        State.Account a = state.byId(r.intParam("putaoid", -1));
        if (a == null) return Resp.json(200, Api.map("code", 404, "msg", "账号不存在"));
        try { AccountRoutes.parseBirth(r.get("info")); } catch (Api.Fail f) { return Resp.json(200, Api.map("code", f.code, "msg", f.getMessage())); }
        synchronized (state) { a.trialBirth = r.get("info"); }
        state.report("trial", r.params, null);
        JsonObject trial = Seed.get("template.json", "trialLesson").getAsJsonObject();
        return Resp.json(200, Api.map("code", 200, "msg", "success", "data",
                Api.map("trialURL", trial.get("trialURL").getAsString(), "landscape", trial.get("landscape").getAsBoolean())));
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    /** lesson/CID.json (timeline), lesson/CID.zip (resources), lesson/CID/videos.json, lesson/CID/qr.json, lesson/CID/resource/... */
    private Resp lesson(Req r, String rest) {
        String cid = rest.replaceAll("[./].*$", "");
        JsonObject l = catalog.lesson(cid);
        if (l == null) return notFound(r);
        if (rest.equals(cid + ".json")) return Resp.json(200, timeline(l));
        if (rest.equals(cid + ".zip")) return new Resp(200, "application/zip", resources(l));
        // what the test panel's QR code points at: the course list of a lesson
        if (rest.equals(cid + "/qr.json")) return Resp.json(200, "{\"courseList\":[" + timeline(l) + "]}");
        if (rest.equals(cid + "/videos.json"))
            return Resp.json(200, Api.map("videos", java.util.List.of(Api.map("url", Seed.CDN + "/lesson/" + cid + "/intro.mp4", "version", "1"))));
        if (rest.endsWith(".png")) return new Resp(200, "image/png", Media.png(rest));
        if (rest.endsWith(".wav")) return new Resp(200, "audio/wav", Media.silentWav(800));
        if (rest.endsWith(".mp4")) return new Resp(200, "video/mp4", Media.filler(64 * 1024, rest));
        return notFound(r);
    }

    /**
     * A recorded lesson, from what the room put into the replay bucket under DEVICE/CID/ID/SESSION/json/:
     * replay/DEVICE/CID/ID/SESSION.json is its course.json with the scene files 0.json, 1.json ... as
     * sceneList; replay/DEVICE/CID/ID/SESSION is the lesson answer (LessonLesson) whose jsonUrl is that.
     */
    private Resp replay(Req r, String session) {
        boolean json = session.endsWith(".json");
        if (json) session = session.substring(0, session.length() - 5);
        String dir = "cos/courses-replay-your_app_id/" + session + "/json/";
        String[] parts = session.split("/");
        JsonObject l = parts.length == 4 ? catalog.lesson(parts[1]) : null;
        byte[] course = state.blob(dir + "course.json");
        if (l == null || course == null) return notFound(r);
        if (!json) {
            Map<String, Object> source = new LinkedHashMap<>(catalog.source(l, null));
            source.put("jsonUrl", Seed.CDN + "/replay/" + session + ".json");
            return Resp.json(200, Api.map("code", 200, "lesson", source));
        }
        JsonObject lesson = Seed.GSON.fromJson(new String(course, java.nio.charset.StandardCharsets.UTF_8), JsonObject.class);
        com.google.gson.JsonArray scenes = new com.google.gson.JsonArray();
        for (byte[] b; (b = state.blob(dir + scenes.size() + ".json")) != null; )
            scenes.add(Seed.GSON.fromJson(new String(b, java.nio.charset.StandardCharsets.UTF_8), JsonObject.class));
        lesson.add("sceneList", scenes);
        return Resp.json(200, lesson.toString());
    }

    static String timeline(JsonObject l) {
        return Seed.text("lesson/timeline.json").replace("{cid}", l.get("cid").getAsString()).replace("{title}", l.get("title").getAsString())
                .replace("{word}", l.getAsJsonArray("content").get(0).getAsString());
    }

    /** The resource archive: every resource the timeline names, as a silent WAV or a PNG. */
    static byte[] resources(JsonObject l) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        JsonObject t = Seed.GSON.fromJson(timeline(l), JsonObject.class);
        files.put("resource/" + t.getAsJsonObject("background").get("resourceID").getAsString(), Media.png("bg" + l));
        for (JsonElement scene : t.getAsJsonArray("sceneList"))
            for (JsonElement node : scene.getAsJsonObject().getAsJsonObject("timeline").getAsJsonArray("nodes"))
                for (JsonElement action : node.getAsJsonObject().getAsJsonArray("actions")) {
                    JsonObject a = action.getAsJsonObject();
                    if (!a.getAsJsonObject("detail").has("resourceID")) continue;
                    String id = a.getAsJsonObject("detail").get("resourceID").getAsString();
                    if (a.get("actionType").getAsString().equals("PlayAudio_")) files.put("resource/audio/" + id, Media.silentWav(800));
                    else files.put("resource/" + id, Media.png(id));
                }
        files.put("Interaction_Info.mdl", Seed.text("lesson/Interaction_Info.mdl").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        files.put("lesson.json", timeline(l).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return Media.zip(files);
    }

    private static Resp apk() {
        Map<String, byte[]> f = new LinkedHashMap<>();
        f.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nCreated-By: backend stand-in\r\n\r\n".getBytes());
        f.put("AndroidManifest.xml", new byte[0]);
        f.put("classes.dex", new byte[0]);
        return new Resp(200, "application/vnd.android.package-archive", Media.zip(f));
    }

    /** Tencent COS: PUT stores the body under bucket/key, GET and HEAD serve it, DELETE removes it. */
    private Resp cos(Req r) {
        // The bucket is the first label of the host, so the key is "cos/" + bucket + "/" + path.
        // No Authorization header or signature is checked here, while COS refuses unsigned writes
        // unless the bucket allows anonymous ones.
        String key = "cos/" + r.host.substring(0, r.host.indexOf('.')) + "/" + r.path;
        // Only PUT, GET, HEAD and DELETE are handled. A POST form upload, which COS accepts, gets
        // 405 here.
        switch (r.method) {
            case "PUT": {
                state.putBlob(key, r.body);
                state.report("cos", java.util.Map.of("key", key), null);
                Resp ok = new Resp(200, "application/xml", new byte[0]);
                // This ETag is the hex of Arrays.hashCode of the body. COS gives the MD5 hex of
                // the body for a simple upload, so a client that compares the ETag with its own
                // MD5 will see a mismatch.
                ok.headers.put("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(r.body)) + "\"");
                return ok;
            }
            case "GET": case "HEAD": {
                byte[] b = state.blob(key);
                if (b == null) return Resp.text(404, "application/xml", "<Error><Code>NoSuchKey</Code><Key>" + esc(r.path) + "</Key></Error>");
                // The content type comes from the key's extension through Media.contentType, and
                // the Content-Type sent with the PUT is ignored. COS instead returns the type that
                // was stored with the object.
                return new Resp(200, Media.contentType(r.path), b);
            }
            case "DELETE": state.putBlob(key, null); return new Resp(204, "application/xml", new byte[0]);
            default: return Resp.text(405, "application/xml", "<Error><Code>MethodNotAllowed</Code></Error>");
        }
    }
}
