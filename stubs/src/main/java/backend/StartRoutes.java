// Replaces: the real backend's start-up endpoints: template_info, level page configs, audit
// control, device activation, keep_alive, pop-ups, default level / open level, COS credentials,
// instruction acks, device checks, settings page, encourage info, trial lesson, discount goods.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static backend.Api.Auth.*;
import static backend.Api.Env.*;
import static backend.Api.map;

final class StartRoutes {
    private StartRoutes() {}

    static void register(Api api) {
        State st = api.state;
        Catalog cat = api.catalog;

        Api.Handler template = (r, a) -> {
            JsonObject t = Seed.get("template.json", "template").getAsJsonObject();
            // recommend an update when the client is older than the seed's version
            String v = r.get("appVersion", "");
            String have = t.getAsJsonObject("update_info").get("version").getAsString();
            boolean newer = !v.isEmpty() && v.matches("[0-9.]+") && compare(v, have) < 0;
            t.getAsJsonObject("update_info").addProperty("needToUpdate", newer);
            synchronized (st) {
                if (st.releaseCode > 0) { // a published release: the app sends its version code
                    JsonObject u = t.getAsJsonObject("update_info");
                    u.addProperty("version", st.releaseName);
                    u.addProperty("isForceUpdate", st.releaseForced);
                    newer = v.matches("\\d+") && Integer.parseInt(v) < st.releaseCode;
                    u.addProperty("needToUpdate", newer);
                }
            }
            // the app updates when either flag is 1: forced only for a newer forced release
            t.addProperty("recommend_update", newer ? 1 : 0);
            t.addProperty("force_update", newer && t.getAsJsonObject("update_info").get("isForceUpdate").getAsBoolean() ? 1 : 0);
            return t;
        };
        api.add("GET course/auth/template_info", OPTIONAL, FLAT, template);

        Api.Handler levelConfigs = (r, a) -> majorResources(cat);
        api.add("GET course_v2/course/page/mycourse/levelConfigs/v2", PUBLIC, RESULT, levelConfigs);
        api.add("GET course_v2/course/page/mycourse/levelConfigs", PUBLIC, RESULT, levelConfigs);

        api.add("GET course_v2/course/vesion/control/audit", PUBLIC, RESULT, (r, a) -> Seed.get("template.json", "audit"));

        api.add("GET course_v2/activities/activate", PUBLIC, RESULT, (r, a) -> {
            String id = r.any("openudid", "uuid");
            if (id == null || id.isEmpty()) throw new Api.Fail(400, "缺少设备号");
            boolean first = st.activatedDevices.add(id + "#" + r.get("type", "0"));
            st.report("activate", r.params, null);
            return map("firstActivation", first);
        });

        api.add("GET course/app/keep_alive", REQUIRED, RESULT, (r, a) -> map("putaoid", a.putaoid, "alive", true));

        api.add("GET course_v2/course/app/popUp", OPTIONAL, RESULT, (r, a) -> {
            String from = r.get("fromPage", "");
            boolean newUser = "1".equals(r.get("newUser")) || (a != null && a.finished.isEmpty());
            List<JsonElement> out = new ArrayList<>();
            for (JsonElement e : Seed.arr("popups.json", "popups")) {
                JsonObject p = e.getAsJsonObject();
                if (!p.get("fromPage").getAsString().equals(from)) continue;
                if (p.has("newUser") && !newUser) continue;
                p.remove("fromPage"); p.remove("newUser");
                out.add(p);
            }
            return out;
        });

        api.add("GET course/order/app/defaultLevel", OPTIONAL, NET, (r, a) -> {
            int level = cat.levelOf(a);
            List<Map<String, Object>> advice = new ArrayList<>();
            for (JsonObject l : cat.levels()) advice.add(map(l.get("title").getAsString() + ",Unit " + cat.units(l.get("level").getAsInt()).get(0), l.get("level").getAsInt()));
            return map("level", level, "levelAdvice", advice, "levelString", "Level " + level,
                    "residueCourseNum", a == null ? 0 : a.residueLessons, "levelUrl", Seed.WEB + "/onlinepages/course_assist/level.html");
        });

        api.add("GET course/order/app/openCourse", REQUIRED, NET, (r, a) -> {
            int level = r.intParam("level", r.intParam("lessonUnit", -1));
            boolean known = false;
            for (JsonObject l : cat.levels()) known |= l.get("level").getAsInt() == level;
            if (!known) throw new Api.Fail(400, "没有这个级别: " + r.any("level", "lessonUnit"));
            synchronized (st) { a.openedLevels.add(level); a.level = level; a.residueLessons = 0; }
            return map("level", level, "openedLevels", new ArrayList<>(a.openedLevels));
        });

        // The session token and secret keys are random hex generated on each call, whereas the
        // real backend hands out temporary keys issued by Tencent Cloud, which the real COS
        // service checks.
        api.add("GET course/live/get_secret", REQUIRED, RAW, (r, a) -> {
            long now = System.currentTimeMillis() / 1000;
            return map("startDateTime", now, "data", map("credentials", map("sessionToken", hex(24),
                    "tmpSecretId", "AKID" + hex(12), "tmpSecretKey", hex(16)), "expiredTime", now + 1800));
        });

        api.add("GET course/auth/instruction_finished", OPTIONAL, NET, (r, a) -> {
            st.report("instruction_finished", r.params, null);
            return map("instructionID", r.any("instructionID", "id"));
        });

        api.add("GET course_v2/activities/deviceCheck", OPTIONAL, RAW, (r, a) -> {
            st.report("deviceCheck", r.params, null);
            return map("code", 200, "msg", "success");
        });

        api.add("GET course/app/pause_button", REQUIRED, FLAT, (r, a) -> {
            a.pauseButton = r.intParam("value", a.pauseButton);
            return map("pauseButton", a.pauseButton);
        });

        Api.Handler encourage = (r, a) -> encourageInfo(a);
        api.add("GET course_v2/situation/encourage_info", OPTIONAL, RESULT, encourage);

        api.add("GET course_v2/course/settingPage/settingV2", REQUIRED, NET, (r, a) -> {
            JsonObject s = Seed.get("template.json", "settingPage").getAsJsonObject();
            String url = Seed.WEB + "/onlinepages/course_assist/";
            s.add("remainingLessons", Api.tree(map("value", String.valueOf(a.residueLessons), "url", url + "remaining.html", "landscape", false)));
            s.add("integrals", Api.tree(map("value", String.valueOf(a.integrals()), "url", url + "integrals.html", "landscape", false)));
            s.add("encourage", Api.tree(map("value", String.valueOf(a.stars()), "url", url + "encourage.html", "landscape", false)));
            s.addProperty("abilityMedalId", a.confirmedCertificates.isEmpty() ? 0 : a.confirmedCertificates.iterator().next());
            s.add("notify", Api.tree(map("url", url + "notify.html", "notifyNum", 0, "landscape", false)));
            for (JsonElement g : s.getAsJsonArray("settingItems")) // the WeChat switch is on while the account has WeChat bound
                for (JsonElement i : g.getAsJsonArray())
                    if (i.getAsJsonObject().get("type").getAsString().equals("list_weixin")) i.getAsJsonObject().addProperty("open", a.wechatOpenId != null);
            return s;
        });

        // The first request books the trial and answers its booking page; once booked, the
        // trial lesson's cid comes back (the app then offers the experience camp again).
        api.add("GET course_v2/course/trial/userTrialLesson", OPTIONAL, FLAT, (r, a) -> {
            JsonObject trial = Seed.get("template.json", "trialLesson").getAsJsonObject();
            if (a == null) return map("data", trial);
            String birth = r.get("info", "");
            AccountRoutes.parseBirth(birth);
            synchronized (st) {
                if (a.trialBirth == null) { a.trialBirth = birth; trial.add("cid", null); }
            }
            st.report("trial", r.params, null);
            return map("data", trial);
        });

        // A limited-time offer (discounts.json) runs from the account's first look at it; payments
        // stay unpaid, so it is never used.
        Map<String, Long> offerStart = new java.util.concurrent.ConcurrentHashMap<>();
        api.add("GET course/goods/goods/discountGood", REQUIRED, RESULT, (r, a) -> {
            List<Map<String, Object>> out = new ArrayList<>();
            long now = System.currentTimeMillis() / 1000;
            for (JsonElement e : Seed.arr("discounts.json", "offers")) {
                JsonObject o = e.getAsJsonObject();
                int id = o.get("goodsId").getAsInt();
                if (id != r.intParam("goodsId", -1)) continue;
                long start = offerStart.computeIfAbsent(a.putaoid + "-" + id, k -> now);
                out.add(map("goodsName", o.get("goodsName").getAsString(), "originalPrice", o.get("originalPrice").getAsInt(),
                        "detail", o.get("detail").getAsString(), "sellPrice", o.get("sellPrice").getAsInt(),
                        "activityEndSecond", start + o.get("seconds").getAsLong(), "sysTimeSecond", now,
                        "discountBuyRecordId", a.putaoid * 1000 + id, "id", id, "isUsed", 0,
                        "payUrl", Seed.WEB + "/onlinepages/course_assist/pay.html?goodsId=" + id + "&putaoid=" + a.putaoid));
            }
            return out;
        });

        api.add("GET course_v2/course/camp/lessonPath", OPTIONAL, RESULT, (r, a) -> {
            JsonObject l = cat.lesson(r.get("cid", ""));
            // a known lesson opens its step page, a level alone its course path, anything else the camp's web page
            int toPage = l != null ? 1 : r.intParam("level", 0) > 0 ? 0 : 2;
            if (l == null) l = cat.current(a);
            return map("toPage", toPage, "pageUrl", toPage == 2 ? Seed.WEB + "/onlinepages/course_assist/camp.html" : null, "landscape", true, "voiceAuth", true,
                    "unit", l.get("unit").getAsInt(), "level", l.get("level").getAsInt(), "cid", l.get("cid").getAsString());
        });
    }

    static Map<String, Object> encourageInfo(State.Account a) {
        int stars = a == null ? 0 : a.stars();
        String url = Seed.WEB + "/onlinepages/course_assist/";
        return map("encourageNum", a == null ? 0 : a.finished.size(), "integrals", a == null ? 0 : a.integrals(),
                "abilityMedalId", null, "starNum", stars, "aimStarNum", (stars / 10 + 1) * 10,
                "name", a == null ? null : a.enName, "encourageListUrl", url + "encourage_list.html",
                "encourageMedalUrl", url + "encourage_medal.html", "listLandscape", false, "medalLandscape", false);
    }

    /** MajorResources: every page's per-level config, expanded from the templates in template.json. */
    static Map<String, Object> majorResources(Catalog cat) {
        JsonObject t = Seed.get("template.json", "pageTemplates").getAsJsonObject();
        Map<String, Object> out = map();
        for (String page : new String[]{"coursePathPage", "courseLevelSelectPage", "courseDetailPage", "courseMinePage"})
            out.put(page, map("levelConfigs", perLevel(cat, t.get(page).toString(), page)));
        for (JsonElement p : t.getAsJsonArray("padPages"))
            out.put(p.getAsString(), map("levelConfigs", perLevel(cat, t.get("pad").toString(), p.getAsString())));
        out.put("version", 1);
        return out;
    }

    private static List<JsonElement> perLevel(Catalog cat, String template, String page) {
        List<JsonElement> l = new ArrayList<>();
        for (JsonObject lv : cat.levels()) {
            int level = lv.get("level").getAsInt();
            JsonObject o = Seed.GSON.fromJson(template.replace("{level}", "" + level).replace("{page}", page), JsonObject.class);
            o.addProperty("level", level);
            l.add(o);
        }
        return l;
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static final SecureRandom RND = new SecureRandom();

    static String hex(int bytes) {
        byte[] b = new byte[bytes]; RND.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
