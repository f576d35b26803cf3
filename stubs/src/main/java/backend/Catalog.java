// Replaces: the real backend's course catalogue logic. Reads lessons.json (levels, lessons,
// KET levels) and derives lesson sources, locks (466), progress and positions from State.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Catalog {
    final State state;

    Catalog(State state) { this.state = state; }

    int defaultLevel() { return Seed.obj("lessons.json").get("defaultLevel").getAsInt(); }

    List<JsonObject> levels() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : Seed.arr("lessons.json", "levels")) l.add(e.getAsJsonObject());
        return l;
    }

    List<JsonObject> lessons() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : Seed.arr("lessons.json", "lessons")) l.add(e.getAsJsonObject());
        return l;
    }

    List<JsonObject> lessons(int level, int unit) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : lessons())
            if (o.get("level").getAsInt() == level && (unit <= 0 || o.get("unit").getAsInt() == unit)) l.add(o);
        return l;
    }

    List<Integer> units(int level) {
        List<Integer> u = new ArrayList<>();
        for (JsonObject o : lessons(level, 0)) if (!u.contains(o.get("unit").getAsInt())) u.add(o.get("unit").getAsInt());
        return u;
    }

    JsonObject lesson(String cid) {
        for (JsonObject o : lessons()) if (o.get("cid").getAsString().equals(cid)) return o;
        return null;
    }

    JsonObject lessonOrFail(String cid) {
        JsonObject o = cid == null ? null : lesson(cid);
        if (o == null) throw new Api.Fail(404, "课程不存在: " + cid);
        return o;
    }

    int levelOf(State.Account a) { return a == null ? defaultLevel() : a.level; }

    boolean opened(State.Account a, int level) {
        return a == null ? level == defaultLevel() : a.openedLevels.contains(level);
    }

    boolean finished(State.Account a, String cid) { return a != null && a.finished.containsKey(cid); }

    int stars(State.Account a, String cid) {
        State.Finish f = a == null ? null : a.finished.get(cid);
        return f == null ? 0 : f.stars;
    }

    /** Null when the account may open the lesson; else a 466 failure with msgType toast/popup. */
    Api.Fail lock(State.Account a, JsonObject lesson) {
        int level = lesson.get("level").getAsInt();
        if (!opened(a, level))
            return new Api.Fail(466, "Level " + level + " 还没有开通哦").with("msgType", "popup");
        List<JsonObject> all = lessons(level, 0);
        int i = all.indexOf(lesson);
        if (i > 0 && !finished(a, all.get(i - 1).get("cid").getAsString()))
            return new Api.Fail(466, "请先完成上一课「" + all.get(i - 1).get("title").getAsString() + "」").with("msgType", "toast");
        return null;
    }

    boolean locked(State.Account a, JsonObject lesson) { return lock(a, lesson) != null; }

    /** The first unfinished open lesson of the account's level (the course position). */
    JsonObject current(State.Account a) {
        List<JsonObject> l = lessons(levelOf(a), 0);
        for (JsonObject o : l) if (!finished(a, o.get("cid").getAsString())) return o;
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    Map<String, Object> position(JsonObject lesson) {
        if (lesson == null) return null;
        return Api.map("level", lesson.get("level").getAsInt(), "unit", lesson.get("unit").getAsInt(), "lesson", lesson.get("lesson").getAsInt());
    }

    static String image(String cid) { return Seed.CDN + "/img/lesson_" + cid + ".png"; }

    /** The LessonSource bean (abc.bean.LessonSource) for a lesson. */
    Map<String, Object> source(JsonObject l, State.Account a) {
        String cid = l.get("cid").getAsString();
        return Api.map("lesson", l.get("lesson").getAsInt(), "resourceVersion", 1, "cid", cid,
                "level", l.get("level").getAsInt(), "status", finished(a, cid) ? 1 : 0,
                "id", Integer.parseInt(cid.replace("_", "")), "unit", l.get("unit").getAsInt(), "jsUrl", null,
                "image", image(cid), "loadVideo", "", "version", "1", "title", l.get("title").getAsString(),
                "startTime", System.currentTimeMillis() / 1000, "resourceUrl", Seed.CDN + "/lesson/" + cid + ".zip",
                "jsonUrl", Seed.CDN + "/lesson/" + cid + ".json", "headText", "Level " + l.get("level").getAsInt(),
                "teacherName", "Teacher Amy", "coursewareType", "native", "videoListUrl", Seed.CDN + "/lesson/" + cid + "/videos.json",
                "withXunFeiASR", 0);
    }

    JsonArray content(JsonObject l) { return l.getAsJsonArray("content"); }
}
