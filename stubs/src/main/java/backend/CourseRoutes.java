// Replaces: the real backend's home and course endpoints: home page, notices, lesson cards,
// course path (major config / nodes), level and KET level pickers, theme lessons, picture
// books, the step-course page, lesson detail (466 when locked) and the lesson reports
// (finish, situation2, gen_report, feedback, encourage records and report).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static backend.Api.Auth.*;
import static backend.Api.Env.*;
import static backend.Api.map;

/**
 * Registers the home, course-path, picture-book, step-course and lesson-report handlers on Api,
 * each keyed by method and path with an auth mode and answer form, and sharing one State and
 * Catalog. Most answers are rebuilt on each request from the seed JSON and the account's progress,
 * and Catalog.lock decides locked cards, nodes and refusals. Writes to an account happen inside
 * synchronized (st). finish never lowers a lesson's saved stars, which are clamped to 0–5, or its
 * integrals. Reports saved through st.report are read back by encourage_report, which counts each
 * question once per lesson and account.
 */
final class CourseRoutes {
    private CourseRoutes() {}

    static final String PAGES = Seed.WEB + "/onlinepages/course_assist/";

    static void register(Api api) {
        State st = api.state;
        Catalog cat = api.catalog;

        // ---- home ----
        api.add("GET course_v2/course/page/homepage/home", OPTIONAL, RESULT, (r, a) -> {
            JsonObject home = Seed.get("home.json", "home").getAsJsonObject();
            // the seed's countDown.expire is the seconds left: both become server times in seconds
            long now = System.currentTimeMillis() / 1000;
            List<JsonElement> items = new ArrayList<>();
            home.getAsJsonArray("mainBanners").forEach(items::add);
            home.getAsJsonObject("homePageActivities").getAsJsonArray("activities").forEach(items::add);
            for (JsonElement e : items) {
                JsonElement c = e.getAsJsonObject().get("countDown");
                if (c == null || !c.isJsonObject()) continue;
                c.getAsJsonObject().addProperty("now", now);
                c.getAsJsonObject().addProperty("expire", now + c.getAsJsonObject().get("expire").getAsLong());
            }
            return home;
        });
        api.add("GET course_v2/activities/icon", OPTIONAL, RESULT, (r, a) -> Seed.get("home.json", "activityIcon"));
        api.add("GET course_v2/course/page/mycourse/pad/extension", OPTIONAL, RESULT, (r, a) -> Seed.get("home.json", "padExtension"));
        api.add("GET course_v2/subsidiary/picbook/v3/cardUrl", OPTIONAL, RESULT, (r, a) -> Seed.get("home.json", "cardUrl"));
        Api.Handler pathBanner = (r, a) -> {
            JsonArray banners = Seed.arr("home.json", "pathBanners");
            int level = r.intParam("level", -1);
            // a KET level the account has not opened gets the purchase banner
            if (ketLevels().contains(level) && !cat.opened(a, level))
                banners.add(Seed.GSON.toJsonTree(map("type", "ketPurchase", "pageUrl", PAGES + "ket_purchase.html?level=" + level,
                        "picUrl", Seed.CDN + "/img/ket_purchase.png", "landscape", false, "voiceAuth", false)));
            return map("banners", banners);
        };
        api.add("GET course_v2/course/path/pad/web", OPTIONAL, RESULT, pathBanner);
        api.add("GET course_v2/course/path/phone/web", OPTIONAL, RESULT, pathBanner);

        api.add("GET course_v2/course/page/mycourse/notice", OPTIONAL, RESULT, (r, a) -> {
            JsonObject l = cat.current(a);
            return map("title", "Next: " + l.get("title").getAsString(), "content", "Level " + l.get("level") + " Unit " + l.get("unit") + " Lesson " + l.get("lesson"),
                    "imageUrl", Catalog.image(l.get("cid").getAsString()), "toPage", 2, "type", "lesson", "landscape", true, "voiceAuth", true, "pageUrl", "");
        });

        // ---- lesson cards ----
        api.add("GET course_v2/course/page/mycourse/cards", OPTIONAL, RESULT, (r, a) -> {
            List<JsonObject> all = cat.lessons(cat.levelOf(a), 0);
            // cards are numbered from 1; cardNO 0 asks for the cards around the course position,
            // else slide 0 the cards before that card and slide 1 the ones after it
            int no = r.intParam("cardNO", 0), slide = r.intParam("slide", 1), cur = all.indexOf(cat.current(a)), at = no - 1;
            int from = no <= 0 ? Math.max(0, cur - 2) : slide == 0 ? Math.max(0, at - 4) : at + 1;
            int to = no <= 0 ? Math.min(all.size(), cur + 2) : slide == 0 ? Math.max(0, at) : Math.min(all.size(), at + 5);
            List<Map<String, Object>> groups = new ArrayList<>();
            Map<String, Object> group = null;
            for (int i = from; i < to; i++) {
                JsonObject l = all.get(i);
                // one lesson a day: the course position's lesson is today's
                long date = System.currentTimeMillis() + (i - cur) * 86_400_000L;
                String title = i == cur ? "今天" : new java.text.SimpleDateFormat("MM月dd日", java.util.Locale.CHINA).format(new java.util.Date(date));
                if (group == null || !title.equals(group.get("dateTitle"))) {
                    group = map("dateTitle", title, "date", date, "cardVOs", new ArrayList<>());
                    groups.add(group);
                }
                ((List<Object>) group.get("cardVOs")).add(card(cat, a, l, i + 1));
            }
            return map("myCoursePageVOS", groups, "residueCourseNum", 0);
        });

        api.add("GET course_v2/course/page/mycourse/cards/cids", OPTIONAL, RESULT, (r, a) -> {
            List<Object> out = new ArrayList<>();
            List<JsonObject> all = cat.lessons();
            for (String cid : r.get("cids", "").split("[,|]")) {
                JsonObject l = cat.lesson(cid.trim());
                if (l != null) out.add(card(cat, a, l, cat.lessons(l.get("level").getAsInt(), 0).indexOf(l) + 1));
            }
            return out;
        });

        // ---- course path ----
        api.add("GET course_v2/course/page/mycourse/major/config", OPTIONAL, RESULT, (r, a) -> {
            int level = r.intParam("level", cat.levelOf(a));
            List<List<Map<String, Object>>> rows = new ArrayList<>();
            for (int unit : cat.units(level)) {
                List<Map<String, Object>> row = new ArrayList<>();
                List<JsonObject> ls = cat.lessons(level, unit);
                List<JsonObject> vs = videos(level, unit);
                for (int i = 0; i < ls.size(); i++) {
                    JsonObject l = ls.get(i);
                    row.add(map("type", "lesson", "cid", nodeId(l), "unit", unit, "realLevel", level,
                            "detail", nodeDetail(cat, a, l), "index", i, "size", ls.size() + vs.size()));
                }
                for (JsonObject v : vs)
                    row.add(map("type", "video", "cid", v.get("id").getAsString(), "unit", unit, "realLevel", level,
                            "detail", videoDetail(v), "index", row.size(), "size", ls.size() + vs.size()));
                rows.add(row);
            }
            // the map's current node: the level's first lesson not finished
            JsonObject cur = null;
            for (JsonObject l : cat.lessons(level, 0)) if (cur == null && !cat.finished(a, l.get("cid").getAsString())) cur = l;
            return map("bizData", map("majorConfig", rows, "cid", cur == null ? "" : nodeId(cur), "residueCourseNum", 0,
                    "level", cat.levelOf(a), "ketLevelTitle", ketTitle(level)));
        });

        api.add("GET course_v2/course/page/mycourse/major", OPTIONAL, RESULT, (r, a) -> {
            List<Object> out = new ArrayList<>();
            int level = r.intParam("level", cat.levelOf(a)), unit = r.intParam("unit", 1);
            for (JsonObject l : cat.lessons(level, unit)) out.add(nodeDetail(cat, a, l));
            for (JsonObject v : videos(level, unit)) out.add(videoDetail(v)); // in the order of major/config's row
            return out;
        });

        api.add("GET course_v2/course/page/mycourse/levelInfos", OPTIONAL, RESULT, (r, a) -> {
            List<Object> out = new ArrayList<>();
            Map<String, Object> res = StartRoutes.majorResources(cat);
            for (JsonObject lv : cat.levels()) {
                int level = lv.get("level").getAsInt();
                out.add(map("level", level, "courseLevelSelectPage", res.get("courseLevelSelectPage"),
                        "levelInfo", map("title", lv.get("title").getAsString(), "subTitle", lv.get("subTitle").getAsString(),
                                "wordNum", lv.get("words").getAsString(), "wordUnits", "个", "wordName", "单词",
                                "sentenceNum", lv.get("sentences").getAsString(), "sentenceUnits", "句", "sentenceName", "句型",
                                "featureNum", lv.get("features").getAsString(), "featureUnits", "项", "featureName", "能力"),
                        "levelDescription", lv.get("description"), "selected", cat.levelOf(a) == level ? 1 : 0));
            }
            return out;
        });

        api.add("GET course_v2/course/page/mycourse/ketLevelInfos", OPTIONAL, RESULT, (r, a) -> {
            JsonObject k = Seed.get("lessons.json", "ket").getAsJsonObject();
            List<Object> infos = new ArrayList<>();
            int selected = 0;
            for (JsonElement e : k.getAsJsonArray("levels")) {
                JsonObject l = e.getAsJsonObject();
                int level = l.get("level").getAsInt();
                // the account's KET position: the first KET level, as nothing moves it
                boolean sel = a != null && level == ketLevels().get(0);
                if (sel) selected = level;
                infos.add(map("level", level, "selected", sel ? 1 : 0, "levelInfo", map("id", l.get("id").getAsInt(), "level", level,
                        "title", l.get("title").getAsString(), "padImageUrl", Seed.CDN + "/img/ket_pad_" + level + ".png",
                        "phoneImageUrl", Seed.CDN + "/img/ket_phone_" + level + ".png", "msg", cat.opened(a, level) ? null : "尚未开通")));
            }
            return map("selectedLevel", selected, "desc1", k.get("desc1").getAsString(), "desc2", k.get("desc2").getAsString(), "levelInfos", infos);
        });

        api.add("GET course_v2/course/page/mycourse/themeLesson", OPTIONAL, RESULT, (r, a) -> {
            List<Object> out = new ArrayList<>();
            int i = 0;
            for (JsonElement e : Seed.arr("lessons.json", "themeLessons")) {
                JsonObject t = e.getAsJsonObject(); i++;
                out.add(map("imageUrl", Seed.CDN + "/img/theme_" + i + ".png", "allLessonNum", t.get("allLessonNum").getAsString(),
                        "engTitle", t.get("engTitle").getAsString(), "chiTitle", t.get("chiTitle").getAsString(),
                        "pageUrl", PAGES + "theme_" + i + ".html", "type", t.get("type").getAsString(), "landscape", false,
                        "learnLessonNum", "0", "tagImgUrl", Seed.CDN + "/img/tag_theme.png", "learningProgress", "0/" + t.get("allLessonNum").getAsString(),
                        "buySituation", a != null && a.boughtThemes.contains(t.get("engTitle").getAsString()) ? "buy" : t.get("buySituation").getAsString()));
            }
            return out;
        });

        api.add("GET course_v2/course/page/mycourse/themeLessonTabbar", OPTIONAL, RESULT, (r, a) -> {
            List<Object> themes = new ArrayList<>();
            int i = 0;
            for (JsonElement e : Seed.arr("lessons.json", "themeLessons")) {
                JsonObject t = e.getAsJsonObject(); i++;
                themes.add(map("imageUrl", Seed.CDN + "/img/theme_" + i + ".png", "engTitle", t.get("engTitle").getAsString(),
                        "chiTitle", t.get("chiTitle").getAsString(), "pageUrl", PAGES + "theme_" + i + ".html", "landscape", false,
                        "learningProgress", "0/" + t.get("allLessonNum").getAsString(), "levelList", t.get("levels"),
                        "introList", List.of(t.get("allLessonNum").getAsString() + " lessons"), "sellPrice", "49", "originalPrice", "99",
                        "buySituation", a != null && a.boughtThemes.contains(t.get("engTitle").getAsString()) ? "buy" : t.get("buySituation").getAsString(), "spellGroupText", null));
            }
            return map("filterItems", List.of("1", "2", "3"), "themes", themes);
        });

        // ---- picture books ----
        api.add("GET course_v2/subsidiary/picbook/v3/type", OPTIONAL, RESULT, (r, a) -> {
            List<Object> out = new ArrayList<>();
            JsonObject b = Seed.obj("books.json");
            for (JsonElement e : b.getAsJsonArray("types")) {
                String type = e.getAsJsonObject().get("type").getAsString();
                out.add(map("type", type, "name", e.getAsJsonObject().get("name").getAsString(), "total", (long) books(null, type).size(),
                        "defaultLevel", b.getAsJsonArray("levels").get(0).getAsString(), "levelList", b.getAsJsonArray("levels")));
            }
            return out;
        });
        api.add("GET course_v2/subsidiary/picbook/v3/levelList", OPTIONAL, RESULT, (r, a) -> {
            JsonObject b = Seed.obj("books.json");
            return map("defaultLevel", b.getAsJsonArray("levels").get(0).getAsString(), "levelList", b.getAsJsonArray("levels"));
        });
        api.add("GET course_v2/subsidiary/picbook/v3/level", OPTIONAL, RESULT, (r, a) -> {
            List<Object> out = new ArrayList<>();
            for (JsonObject b : books(r.get("level"), r.get("type"))) out.add(book(a, b));
            return out;
        });
        api.add("GET course_v2/subsidiary/picbook/v3/padBookList", OPTIONAL, RESULT, (r, a) -> {
            List<Object> out = new ArrayList<>();
            for (JsonElement e : Seed.arr("books.json", "types")) {
                String type = e.getAsJsonObject().get("type").getAsString();
                List<Object> list = new ArrayList<>();
                for (JsonObject b : books(r.get("level"), type)) list.add(book(a, b));
                out.add(map("name", e.getAsJsonObject().get("name").getAsString(), "type", type, "bookList", list));
            }
            return out;
        });

        // ---- step course ----
        api.add("GET course_v2/course/path/lesson", OPTIONAL, RESULT, (r, a) -> stepLesson(cat, a, cat.lessonOrFail(r.get("cid"))));

        api.add("GET course_v2/course/lesson/lesson", REQUIRED, FLAT, (r, a) -> {
            JsonObject l = cat.lessonOrFail(r.get("cid"));
            Api.Fail lock = cat.lock(a, l);
            if (lock != null) throw lock.with("from", "step");
            return map("lesson", cat.source(l, a), "from", "step", "msgType", null);
        });

        api.add("GET course/app/v2/lesson/video/list", OPTIONAL, FLAT, (r, a) -> {
            List<Object> out = new ArrayList<>();
            List<JsonObject> all = cat.lessons();
            JsonObject start = cat.lesson(r.get("cid", ""));
            int from = start == null ? 0 : all.indexOf(start), n = r.intParam("length", 3);
            for (int i = from; i < Math.min(all.size(), from + n); i++) {
                String cid = all.get(i).get("cid").getAsString();
                out.add(map("cid", cid, "videoListUrl", Seed.CDN + "/lesson/" + cid + "/videos.json", "title", all.get(i).get("title").getAsString()));
            }
            return map("lessons", out);
        });

        api.add("GET course_v2/course/gift/finish", REQUIRED, RESULT, (r, a) -> {
            cat.lessonOrFail(r.get("cid"));
            synchronized (st) { a.giftLessons.add(r.get("cid")); }
            return null;
        });

        api.add("GET course_v2/situation/encourage_ability", REQUIRED, RESULT, (r, a) -> {
            List<Object> out = new ArrayList<>();
            for (JsonObject lv : cat.levels()) {
                int level = lv.get("level").getAsInt();
                boolean all = true;
                for (JsonObject l : cat.lessons(level, 0)) all &= cat.finished(a, l.get("cid").getAsString());
                if (all && !a.confirmedCertificates.contains(level))
                    out.add(map("medalId", level, "medalName", lv.get("title").getAsString() + " Graduate", "certificateId", level,
                            "msg", List.of("Well done, " + a.enName + "!", "You finished " + lv.get("title").getAsString()),
                            "certificateUrl", Seed.CDN + "/img/certificate_" + level + ".png", "imagePath", ""));
            }
            return map("abilityEncourages", out);
        });

        api.add("POST course_v2/situation/encourage_ability_confirm", REQUIRED, RESULT, (r, a) -> {
            synchronized (st) { a.confirmedCertificates.add(r.intParam("certificateId", 0)); }
            return null;
        });

        api.add("GET course_v2/situation/encourage_report", REQUIRED, RESULT, (r, a) -> {
            String cid = r.get("cid", "");
            int total = 0, speech = 0, screen = 0, right = 0;
            Map<String, Boolean> answers = new java.util.LinkedHashMap<>(); // question -> judged right
            for (Map<String, Object> rep : st.reports(null)) {
                Map<String, String> p = (Map<String, String>) rep.get("params");
                String t = (String) rep.get("type");
                // a spoken question counts once, by its pbs (lesson in courseID), however many intermediate results
                // it sends and encourage_records the room sends for them; one on screen by its report_record
                boolean spoken = t.equals("pb");
                if (!spoken && !(t.equals("report_record") && !p.getOrDefault("actionType", "").contains("ASR"))) continue;
                if (!cid.equals(p.get(spoken ? "courseID" : "cid")) || !String.valueOf(a.putaoid).equals(p.get("putaoid"))) continue;
                boolean ok = false;
                try { ok = Float.parseFloat(p.getOrDefault("score", "0")) > 0; } catch (NumberFormatException ignored) { }
                answers.merge((spoken ? "pb " + p.get("actionID") : p.get("actionId")), ok, Boolean::logicalOr);
            }
            for (Map.Entry<String, Boolean> e : answers.entrySet()) {
                total++;
                if (e.getKey().startsWith("pb ")) speech++; else screen++;
                if (e.getValue()) right++;
            }
            State.Finish f = a.finished.get(cid);
            return map("totalNum", total, "speechNum", speech, "screenNum", screen, "knowledgeRatio", total == 0 ? 0 : right * 100 / total,
                    "integrals", f == null ? 0 : f.integrals, "starNum", f == null ? 0 : f.stars, "medalIds", gainedMedals(cat, a));
        });

        // ---- lesson reports ----
        api.add("GET course/app/lesson/finish", REQUIRED, RESULT, (r, a) -> {
            JsonObject l = cat.lessonOrFail(r.get("cid"));
            Api.Fail lock = cat.lock(a, l);
            if (lock != null) throw lock;
            finish(st, a, r);
            st.report("finish", r.params, null);
            return map("stars", a.finished.get(r.get("cid")).stars, "integrals", a.integrals());
        });

        api.add("GET course/app/lesson/situation2", REQUIRED, RESULT, (r, a) -> {
            JsonObject l = cat.lessonOrFail(r.get("cid"));
            boolean done = "1".equals(r.get("isFinished"));
            Api.Fail lock = done ? cat.lock(a, l) : null;
            if (lock != null) throw lock;
            st.report("situation2", r.params, null);
            if (done) finish(st, a, r);
            return null;
        });

        api.add("GET course/app/lesson/gen_report", REQUIRED, FLAT, (r, a) -> { st.report("gen_report", r.params, null); return map(); });
        api.add("GET course/app/lesson/feedback", REQUIRED, FLAT, (r, a) -> { st.report("feedback", r.params, null); return map("vcode", null); });
        api.add("GET course/app/lesson/start", REQUIRED, FLAT, (r, a) -> {
            Api.Fail lock = cat.lock(a, cat.lessonOrFail(r.get("cid")));
            if (lock != null) throw lock;
            st.report("start", r.params, null);
            return map("vcode", null);
        });
        api.add("POST course_v2/situation/report_record", REQUIRED, RESULT, (r, a) -> { st.report("report_record", r.params, r.bodyText()); return null; });
        api.add("GET course_v2/situation/encourage_init", REQUIRED, NET, (r, a) -> medals(cat, a));
        api.add("POST course_v2/situation/encourage_record", REQUIRED, NET, (r, a) -> {
            st.report("encourage_record", r.params, r.bodyText());
            return medals(cat, a);
        });
    }

    static void finish(State st, State.Account a, Req r) {
        synchronized (st) {
            String cid = r.get("cid");
            State.Finish f = a.finished.computeIfAbsent(cid, c -> new State.Finish());
            f.stars = Math.max(f.stars, Math.max(0, Math.min(5, r.intParam("stars", 0))));
            f.integrals = Math.max(f.integrals, r.intParam("integrals", r.intParam("score", 0)));
            f.startTime = Long.parseLong(r.get("starttime", r.get("beginTime", "0")).replaceAll("\\D", "0"));
        }
    }

    static List<Integer> gainedMedals(Catalog cat, State.Account a) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : Seed.arr("lessons.json", "medals"))
            if (a != null && a.finished.size() >= e.getAsJsonObject().get("needLessons").getAsInt()) ids.add(e.getAsJsonObject().get("medalId").getAsInt());
        return ids;
    }

    static Map<String, Object> medals(Catalog cat, State.Account a) {
        List<Object> l = new ArrayList<>();
        List<Integer> got = gainedMedals(cat, a);
        for (JsonElement e : Seed.arr("lessons.json", "medals")) {
            JsonObject m = e.getAsJsonObject();
            l.add(map("medalId", m.get("medalId").getAsInt(), "medalName", m.get("medalName").getAsString(), "gainFlg", got.contains(m.get("medalId").getAsInt()) ? 1 : 0));
        }
        return map("medalInfos", l, "integrals", a.integrals());
    }

    static Map<String, Object> card(Catalog cat, State.Account a, JsonObject l, int no) {
        String cid = l.get("cid").getAsString();
        Api.Fail lock = cat.lock(a, l);
        boolean cur = l.equals(cat.current(a));
        return map("title", l.get("title").getAsString(), "content", String.join(" · ", strings(l)), "imageUrl", Catalog.image(cid),
                "toPage", 1, "type", "lesson", "cardNO", no, "landscape", true, "voiceAuth", true, "cid", cid,
                "lessonStars", cat.stars(a, cid), "lessonStatus", cat.finished(a, cid) ? 1 : 0, "currentPosition", cur,
                "cardLock", lock == null ? 0 : 1, "lockMsg", lock == null ? null : lock.getMessage(), "lockImgUrl", Seed.CDN + "/img/lock.png",
                "info", "Unit " + l.get("unit").getAsInt() + " Lesson " + l.get("lesson").getAsInt(), "pageUrl", "",
                "smallImageUrl", Catalog.image(cid), "showColor", "#FF7043", "showTitle", "Lesson " + l.get("lesson").getAsInt(),
                "headId", Long.parseLong(cid.replace("_", "")), "dateTitle", "Unit " + l.get("unit").getAsInt(), "activityStars", null,
                "learningProgress", cat.finished(a, cid) ? "100%" : "0%", "systemTime", System.currentTimeMillis(), "startTime", 0L,
                "level", l.get("level").getAsInt(), "originalPrice", null, "sellPrice", "0", "adId", null,
                "buttonTitle", cat.finished(a, cid) ? "复习" : "去学习", "popUp", null);
    }

    static Map<String, Object> nodeDetail(Catalog cat, State.Account a, JsonObject l) {
        String cid = l.get("cid").getAsString();
        Api.Fail lock = cat.lock(a, l);
        // the node types the app dispatches on; a lock on a level not opened offers to buy it
        String type = lock != null ? "lockLesson" : cat.finished(a, cid) ? "learnedLesson" : "learningLesson";
        boolean buy = lock != null && "popup".equals(lock.extra.get("msgType"));
        return map("imageUrl", Catalog.image(cid), "type", type, "title", l.get("title").getAsString(), "configType", "lesson",
                "videoUrl", null, "videoName", null, "lessonStatus", cat.finished(a, cid) ? 1 : lock == null ? 0 : -1, "cid", cid,
                "landscape", true, "voiceAuth", true, "webUrl", "", "imgInfo", "", "notice", lock == null ? "" : lock.getMessage(),
                "activityUrl", buy ? PAGES + "trial.html?level=" + l.get("level").getAsInt() : "",
                "buyUrl", buy ? PAGES + "buy.html?level=" + l.get("level").getAsInt() : "", "lessonAppointmentUrl", "", "lessonStars", cat.stars(a, cid), "high", 0,
                "lockImgUrl", Seed.CDN + "/img/lock.png", "popUpType", lock == null ? "" : buy ? "buy" : "copywriter",
                "level", l.get("level").getAsInt(), "lessonTag", "L" + l.get("lesson").getAsInt(), "lessonMoreInfo", null,
                "popUp", null, "adId", null, "unitTag", "Unit " + l.get("unit").getAsInt(), "finishFlg", cat.finished(a, cid));
    }

    /** The video nodes (home.json pathVideos) that follow a unit's lessons on the course path. */
    static List<JsonObject> videos(int level, int unit) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : Seed.arr("home.json", "pathVideos"))
            if (e.getAsJsonObject().get("level").getAsInt() == level && e.getAsJsonObject().get("unit").getAsInt() == unit) l.add(e.getAsJsonObject());
        return l;
    }

    /** A video node's detail: the app plays its videoUrl (an HLS playlist Content serves) when tapped. */
    static Map<String, Object> videoDetail(JsonObject v) {
        return map("imageUrl", v.get("imageUrl").getAsString(), "type", "video", "title", v.get("title").getAsString(), "configType", "video",
                "videoUrl", v.get("videoUrl").getAsString(), "videoName", v.get("videoName").getAsString(), "lessonStatus", 0, "cid", v.get("id").getAsString(),
                "landscape", true, "voiceAuth", false, "webUrl", "", "imgInfo", "", "notice", "", "activityUrl", "", "buyUrl", "",
                "lessonAppointmentUrl", "", "lessonStars", 0, "high", 0, "lockImgUrl", "", "popUpType", "", "level", v.get("level").getAsInt(),
                "lessonTag", null, "lessonMoreInfo", null, "popUp", null, "adId", null, "unitTag", "Unit " + v.get("unit").getAsInt(), "finishFlg", false);
    }

    /** The StepLesson bean (abc.module.step.bean.StepLesson) for the step-course page. */
    static Map<String, Object> stepLesson(Catalog cat, State.Account a, JsonObject l) {
        String cid = l.get("cid").getAsString();
        Api.Fail lock = cat.lock(a, l);
        boolean locked = lock != null, done = cat.finished(a, cid);
        String msg = locked ? lock.getMessage() : "";
        String p = PAGES + "lesson_" + cid + "_";
        Long booked = a == null ? null : a.appointments.get(cid); // a booked lesson starts at its booked time
        Map<String, Object> node = map("nodeMsg", msg, "nodeMsgType", locked ? 1 : 0, "nodeMsgPhone", "", "nodeType", "lesson",
                "nodeGift", map("giftLocked", !done, "giftImgURL", Seed.CDN + "/img/gift_" + cid + ".png", "giftUsed", a != null && a.giftLessons.contains(cid),
                        "giftShow", true, "giftBoxImgURL", Seed.CDN + "/img/gift_box.png", "giftMsg", done ? "" : "完成学习后可以打开礼物"),
                "nodePreview", map("previewUrl", p + "preview.html", "previewName", "预习", "previewStatus", done, "previewLandscape", true,
                        "previewLocked", locked, "previewMsg", msg, "previewIntegral", 0),
                "nodeLesson", map("lessonImgURL", Catalog.image(cid), "lessonName", l.get("title").getAsString(), "lessonStatus", done,
                        "lessonStars", cat.stars(a, cid), "lessonLocked", locked, "lessonSystime", System.currentTimeMillis(),
                        "lessonStartTime", booked == null ? 0L : booked, "lessonAppointmentURL", booked == null ? "" : PAGES + "appointment.html?cid=" + cid,
                        "lessonLandscape", true, "lessonMsg", msg,
                        "lessonIntegral", a == null || !done ? 0 : a.finished.get(cid).integrals),
                "nodeHomework", map("homeworkURL", p + "homework.html", "homeworkName", "练习", "homeworkStatus", false, "homeworkGrapes", 0,
                        "homeworkLocked", !done, "homeworkLandscape", true, "homeworkMsg", done ? "" : "先完成学习", "homeworkIntegral", 0),
                "nodeReport", map("reportUrl", p + "report.html", "reportName", "报告", "reportStatus", done, "reportLocked", !done,
                        "reportLandscape", false, "reportMsg", done ? "" : "先完成学习", "reportStar", cat.stars(a, cid)),
                "nodeSummary", map("summaryUrl", p + "summary.html", "summaryName", "总结", "summaryLandscape", false, "summaryLocked", !done,
                        "summaryStatus", done, "summaryMsg", ""),
                "nodeLook", null, "nodeRead", null, "integral", a == null ? 0 : a.integrals(), "nodeKetExam", null);
        return map("lessonTitle", l.get("title").getAsString(), "lessonCid", cid, "lessonContentKey", "Words",
                "taotaoLocation", done ? 2 : 1, "lessonContent", cat.content(l), "lessonGiftImgURL", Seed.CDN + "/img/gift_" + cid + ".png",
                "lessonNode", node, "level", l.get("level").getAsInt());
    }

    static List<JsonObject> books(String level, String type) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : Seed.arr("books.json", "books")) {
            JsonObject b = e.getAsJsonObject();
            if ((level == null || level.isEmpty() || b.get("level").getAsString().equals(level)) && (type == null || type.isEmpty() || b.get("type").getAsString().equals(type))) l.add(b);
        }
        return l;
    }

    static Map<String, Object> book(State.Account a, JsonObject b) {
        String id = b.get("bookid").getAsString();
        boolean vip = b.get("isVIP").getAsBoolean();
        return map("bookid", id, "level", b.get("level").getAsString(), "image", Seed.CDN + "/img/book_" + id + ".png",
                "type", b.get("type").getAsString(), "landscape", true, "title", b.get("title").getAsString(), "isVIP", vip,
                "isUnlock", !vip, "isOpen", !vip, "isFinish", false, "isRecord", false, "score", "0", "star", 0, "voiceAuth", true,
                "pageURL", PAGES + "book_" + id + ".html", "readFinishCount", 0, "needLogin", a == null);
    }

    /** A path node's id as the app matches it with the course position: level_unit_lesson. */
    static String nodeId(JsonObject l) {
        return l.get("level").getAsInt() + "_" + l.get("unit").getAsInt() + "_" + l.get("lesson").getAsInt();
    }

    /** The KET level's title (the pad's level button shows it); null for the other levels. */
    static String ketTitle(int level) {
        for (JsonElement e : Seed.get("lessons.json", "ket").getAsJsonObject().getAsJsonArray("levels"))
            if (e.getAsJsonObject().get("level").getAsInt() == level) return e.getAsJsonObject().get("title").getAsString();
        return null;
    }

    static List<Integer> ketLevels() {
        List<Integer> l = new ArrayList<>();
        for (JsonElement e : Seed.get("lessons.json", "ket").getAsJsonObject().getAsJsonArray("levels")) l.add(e.getAsJsonObject().get("level").getAsInt());
        return l;
    }

    static List<String> strings(JsonObject l) {
        List<String> s = new ArrayList<>();
        for (JsonElement e : l.getAsJsonArray("content")) s.add(e.getAsString());
        return s;
    }
}
