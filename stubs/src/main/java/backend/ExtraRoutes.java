// Replaces: the real backend's gift, children's-song and reporting endpoints: gift list and
// saving, song list / collect / collections, and the pb / pb_monitor / pb_trace report sinks.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static backend.Api.Auth.*;
import static backend.Api.Env.*;
import static backend.Api.map;

final class ExtraRoutes {
    private ExtraRoutes() {}

    static void register(Api api) {
        State st = api.state;
        Catalog cat = api.catalog;

        // ---- gifts ----
        api.add("GET course/app/v2/gift/list", REQUIRED, FLAT, (r, a) -> {
            Map<Integer, List<Object>> byLevel = new TreeMap<>();
            for (JsonElement e : Seed.arr("gifts.json", "unitGifts")) {
                JsonObject g = e.getAsJsonObject();
                int level = g.get("level").getAsInt(), unit = g.get("unit").getAsInt();
                List<Object> lessons = new ArrayList<>();
                for (JsonObject l : cat.lessons(level, unit)) {
                    String cid = l.get("cid").getAsString();
                    lessons.add(map("lesson", l.get("lesson").getAsInt(), "imageUrl", Seed.CDN + "/img/gift_" + cid + ".png",
                            "imageId", l.get("lesson").getAsInt(), "locked", !cat.finished(a, cid), "finish", cat.finished(a, cid)));
                }
                byLevel.computeIfAbsent(level, k -> new ArrayList<>()).add(map("unit", unit,
                        "imageUrl", Seed.CDN + "/img/gift_unit_" + level + "_" + unit + ".png", "lessons", lessons, "level", level,
                        "finish", a.gifts.contains(level + "-" + unit), "name", g.get("name").getAsString()));
            }
            List<Object> gifts = new ArrayList<>();
            for (Map.Entry<Integer, List<Object>> e : byLevel.entrySet())
                gifts.add(map("level", e.getKey(), "userLevels", new ArrayList<>(a.openedLevels), "units", e.getValue()));
            return map("gift", gifts);
        });

        api.add("GET course/app/v2/saveGift", REQUIRED, RESULT, (r, a) -> {
            int level = r.intParam("level", -1), unit = r.intParam("unit", -1);
            List<JsonObject> ls = cat.lessons(level, unit);
            if (ls.isEmpty()) throw new Api.Fail(404, "没有这个单元");
            for (JsonObject l : ls) if (!cat.finished(a, l.get("cid").getAsString())) throw new Api.Fail(400, "完成本单元全部学习后才能领取礼物");
            synchronized (st) { a.gifts.add(level + "-" + unit); }
            return null;
        });

        // ---- children's songs ----
        api.add("GET course/app/childrensong/list", OPTIONAL, RESULT, (r, a) -> {
            Map<Integer, List<Object>> byLevel = new TreeMap<>();
            for (JsonObject s : songs()) byLevel.computeIfAbsent(s.get("level").getAsInt(), k -> new ArrayList<>()).add(song(a, s));
            List<Object> out = new ArrayList<>();
            for (Map.Entry<Integer, List<Object>> e : byLevel.entrySet()) out.add(map("list", e.getValue(), "level", e.getKey()));
            return out;
        });

        api.add("GET course/app/childrensong/collect", REQUIRED, RESULT, (r, a) -> {
            String id = r.any("songid", "songId");
            boolean known = false;
            for (JsonObject s : songs()) known |= s.get("songId").getAsString().equals(id);
            if (!known) throw new Api.Fail(404, "没有这首歌");
            String action = r.get("action", "add");
            synchronized (st) {
                if (action.equals("add")) a.songs.add(id);
                else if (action.equals("cancel") || action.equals("del") || action.equals("remove")) a.songs.remove(id);
                else throw new Api.Fail(400, "未知操作: " + action);
            }
            return null;
        });

        api.add("GET course/app/childrensong/collections", REQUIRED, RESULT, (r, a) -> {
            List<Object> out = new ArrayList<>();
            for (JsonObject s : songs()) if (a.songs.contains(s.get("songId").getAsString())) out.add(song(a, s));
            return out;
        });

        // ---- report sinks (always accepted, kept in State for inspection) ----
        api.add("POST pb/cl.gif", PUBLIC, RAW, (r, a) -> { st.report("pb", r.params, r.bodyText()); return map("code", 200, "msg", "success"); });
        api.add("GET pb_monitor/cl.gif", PUBLIC, RAW, (r, a) -> { st.report("pb_monitor", r.params, null); return "\"ok\""; });
        api.add("POST pb_monitor/cl.gif", PUBLIC, RAW, (r, a) -> { st.report("pb_monitor", r.params, r.bodyText()); return map("code", 200, "msg", "success"); });
        api.add("POST pb_trace/cl.gif", PUBLIC, RAW, (r, a) -> { st.report("pb_trace", r.params, r.bodyText()); return map("code", 200, "msg", "success"); });
    }

    static List<JsonObject> songs() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : Seed.arr("songs.json", "songs")) l.add(e.getAsJsonObject());
        return l;
    }

    /** A song's length as songs.json gives it, so its audio lasts that long. */
    static int songMillis(String id) {
        for (JsonObject s : songs()) if (s.get("songId").getAsString().equals(id)) return s.get("duration").getAsInt() * 1000;
        return 1000;
    }

    static Map<String, Object> song(State.Account a, JsonObject s) {
        String id = s.get("songId").getAsString();
        return map("songId", id, "level", s.get("level").getAsInt(), "unit", s.get("unit").getAsInt(), "title", s.get("title").getAsString(),
                "author", s.get("author").getAsString(), "duration", s.get("duration").getAsInt(),
                "audioUrl", Seed.CDN + "/audio/song_" + id + ".wav", "coverImgUrl", Seed.CDN + "/img/song_" + id + ".png",
                "lrcUrl", Seed.CDN + "/lrc/" + id + ".lrc", "isCollected", a != null && a.songs.contains(id), "isPlaying", false);
    }
}
