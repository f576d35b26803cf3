// Replaces: the real backend's account endpoints: SMS codes, code / password / third-party
// login, password set and reset, country codes, the user and child profile, kid names, avatar
// upload, devices and unbinding, closing the account.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static backend.Api.Auth.*;
import static backend.Api.Env.*;
import static backend.Api.map;

final class AccountRoutes {
    private AccountRoutes() {}

    static void register(Api api) {
        State st = api.state;
        Catalog cat = api.catalog;

        api.add("GET course_v2/user/country/codes", PUBLIC, RESULT, (r, a) -> Seed.obj("countries.json"));

        api.add("GET course_v2/user/messageCode", PUBLIC, RESULT, (r, a) -> {
            String phone = phone(r), cc = cc(r, "countryCode");
            String code = st.issueCode(cc, phone);
            BackendServer.log("SMS code for +" + cc + " " + phone + ": " + code);
            return map("expireSeconds", State.CODE_TTL_MS / 1000);
        });

        api.add("POST course_v2/user/phone/check", PUBLIC, RESULT, (r, a) -> {
            String phone = phone(r), cc = cc(r, "countryCode");
            return map("registered", st.byPhone(cc, phone) != null);
        });

        api.add("GET course_v2/user/messageCode/check", PUBLIC, RESULT, (r, a) -> {
            if (!st.checkCode(cc(r, "countryCode"), phone(r), r.get("vcode"), false)) throw new Api.Fail(401, "验证码错误或已过期");
            return null;
        });

        Api.Handler codeLogin = (r, a) -> {
            String phone = phone(r), cc = cc(r, "countryCode", "country_code");
            if (!st.checkCode(cc, phone, r.get("vcode"), true)) throw new Api.Fail(401, "验证码错误或已过期");
            return login(st, cat, r, cc, phone, true);
        };
        api.add("GET course_v2/user/login/messageCode", PUBLIC, RESULT, codeLogin);
        api.add("POST course_v2/user/reg/third", PUBLIC, RESULT, (r, a) -> {
            Map<String, Object> m = (Map<String, Object>) codeLogin.handle(r, a);
            // channel 0: the Huawei ID of the access token is bound to the phone's account
            if ("0".equals(r.get("channel")) && r.get("code") != null && !r.get("code").isEmpty())
                st.bindHuawei(r.get("code"), st.byId((Integer) m.get("putaoid")));
            return m;
        });
        api.add("GET course/auth/v2/login_phone", PUBLIC, FLAT, (r, a) -> {
            Map<String, Object> m = (Map<String, Object>) codeLogin.handle(r, a);
            m.put("url", ""); m.put("showActivityWind", false);
            m.put("getCourseUrl", Seed.WEB + "/onlinepages/course_assist/get_course.html");
            return m;
        });

        api.add("GET course_v2/user/login/pw", PUBLIC, RESULT, (r, a) -> {
            String phone = phone(r), cc = cc(r, "countryCode");
            State.Account acc = st.byPhone(cc, phone);
            if (acc == null || acc.password == null || !acc.password.equals(r.get("pw")))
                throw new Api.Fail(402, "手机号或密码错误");
            return login(st, cat, r, cc, phone, false);
        });

        api.add("GET course_v2/user/password/reset", PUBLIC, RESULT, (r, a) -> setPassword(st, r, null));
        api.add("GET course_v2/user/password/set", OPTIONAL, RESULT, (r, a) -> setPassword(st, r, a));

        api.add("POST course_v2/user/login/hw", PUBLIC, RESULT, (r, a) -> {
            String hwToken = r.get("code");
            if (hwToken == null || !hwToken.startsWith("hwat-")) throw new Api.Fail(401, "华为帐号授权无效");
            State.Account acc = st.byHuawei(hwToken);
            // a Huawei ID bound to no account yet: the app asks for a phone number to bind
            if (acc == null) return map("putaoid", 0, "token", "", "exist", false, "showPopUp", false, "hasPhoneNum", false);
            return login(st, cat, r, acc.countryCode, acc.phone, false);
        });
        api.add("GET course_v2/user/login/phoneVerification", PUBLIC, RESULT, (r, a) -> { throw new Api.Fail(501, "一键登录不可用"); });

        api.add("GET course/app/v3/user", REQUIRED, FLAT, (r, a) -> user(cat, a));

        api.add("GET course/app/add_user", REQUIRED, FLAT, (r, a) -> {
            synchronized (st) {
                String g = r.any("gender");
                if (g != null && !g.trim().isEmpty()) {
                    if (!g.trim().matches("[01]")) throw new Api.Fail(400, "性别只能是 0 (男孩) 或 1 (女孩)");
                    a.gender = Integer.parseInt(g.trim());
                }
                // callers rename the declared enName (engName, ename); NameFragment sends the
                // chosen name as chName with an empty engName and treats it as the English name
                String en = nonEmpty(r, "enName", "engName", "ename", "eng_name");
                String cn = r.any("chName", "cnName", "nickname");
                if (cn != null && !cn.isEmpty()) a.cnName = cn;
                if (en == null) en = cn;
                if (en != null && !en.isEmpty()) a.enName = en;
                String photo = r.any("photoUrl", "headImage", "photo");
                if (photo != null) a.photo = photo;
                String birth = r.any("birth", "birthday");
                if (birth != null && !birth.isEmpty()) a.birth = parseBirth(birth);
            }
            return map("msg", "保存成功");
        });

        api.add("GET course/app/kid_names/v2", OPTIONAL, FLAT, (r, a) -> {
            JsonObject k = Seed.obj("kidnames.json");
            for (String g : new String[]{"girl", "boy"})
                for (JsonElement group : k.getAsJsonArray(g))
                    for (JsonElement n : group.getAsJsonObject().getAsJsonArray("list"))
                        n.getAsJsonObject().addProperty("select", a != null && n.getAsJsonObject().get("enName").getAsString().equals(a.enName));
            return k;
        });

        api.add("POST course/app/upload_image", REQUIRED, FLAT, (r, a) -> {
            Req.Part p = r.parts.isEmpty() ? null : r.parts.values().iterator().next();
            if (p == null || p.data.length == 0) throw new Api.Fail(400, "没有收到图片");
            String name = p.fileName == null ? "image.png" : p.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
            String key = "upload/" + a.putaoid + "/" + StartRoutes.hex(6) + "_" + name;
            st.putBlob(key, p.data);
            return map("imageUrl", Seed.API + "/" + key);
        });

        api.add("GET course_v2/user/devices", REQUIRED, RESULT, (r, a) -> {
            List<Map<String, Object>> l = new ArrayList<>();
            synchronized (st) {
                for (State.Device d : a.devices.values())
                    l.add(map("deviceName", d.name, "firstLoginTime", d.firstLogin, "lastLoginTime", d.lastLogin, "uuid", d.uuid));
            }
            return map("deviceVOS", l);
        });

        api.add("GET course_v2/user/unBindDevice", REQUIRED, RESULT, (r, a) -> {
            String uuid = r.get("unBindUuid");
            if (uuid == null || !a.devices.containsKey(uuid)) throw new Api.Fail(404, "设备不存在");
            st.logoutDevice(a, uuid);
            return null;
        });

        // WeChat binding (WechatApiClient and its paths are missing from the tree; these
        // are the stand-in's paths). The access token comes from Speech's WeChat OAuth stand-in.
        api.add("GET course_v2/user/wechat/bind", REQUIRED, RESULT, (r, a) -> {
            String openId = st.wechatOpenId(r.any("access_token", "token_wx", "accessToken"));
            if (openId == null) throw new Api.Fail(401, "微信授权已失效");
            synchronized (st) { a.wechatOpenId = openId; }
            return map("hasWX", 1);
        });
        api.add("GET course_v2/user/wechat/unbind", REQUIRED, RESULT, (r, a) -> {
            if (a.wechatOpenId == null) throw new Api.Fail(400, "还没有绑定微信");
            synchronized (st) { a.wechatOpenId = null; }
            return map("hasWX", 0);
        });

        api.add("GET course_v2/user/closeUser", REQUIRED, RESULT, (r, a) -> { st.close(a); return null; });
    }

    static String nonEmpty(Req r, String... names) {
        for (String n : names) { String v = r.get(n); if (v != null && !v.trim().isEmpty()) return v.trim(); }
        return null;
    }

    static String phone(Req r) {
        String p = r.get("phone");
        if (p == null || p.trim().isEmpty()) throw new Api.Fail(400, "请输入手机号");
        return p.trim();
    }

    /** The country code parameter (first present alias), checked against the seed's phone pattern. */
    static String cc(Req r, String... names) {
        String cc = r.any(names);
        cc = cc == null || cc.isEmpty() ? "86" : cc.replace("+", "");
        String phone = r.get("phone", "").trim();
        for (JsonElement e : Seed.arr("countries.json", "items")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("code").getAsString().equals(cc)) {
                if (!phone.matches(c.get("preg").getAsString())) throw new Api.Fail(400, "手机号格式不正确");
                return cc;
            }
        }
        throw new Api.Fail(400, "不支持的国家或地区代码: " + cc);
    }

    static Map<String, Object> login(State st, Catalog cat, Req r, String cc, String phone, boolean registerIfNew) {
        State.Account acc = st.byPhone(cc, phone);
        boolean exist = acc != null;
        if (!exist) {
            if (!registerIfNew) throw new Api.Fail(404, "账号不存在");
            acc = st.register(cc, phone, cat.defaultLevel());
        }
        State.Session s = st.login(acc, r.get("uuid"), r.any("NDevice", "device"));
        BackendServer.log("login putaoid=" + acc.putaoid + " phone=" + phone + " token=" + s.token);
        return map("putaoid", acc.putaoid, "token", s.token, "exist", exist, "showPopUp", !exist, "hasPhoneNum", true);
    }

    static Object setPassword(State st, Req r, State.Account self) {
        String phone = phone(r), cc = cc(r, "countryCode"), pw = r.get("pw");
        if (pw == null || pw.length() < 6) throw new Api.Fail(400, "密码至少 6 位");
        State.Account acc = st.byPhone(cc, phone);
        if (acc == null) acc = self;
        if (acc == null) throw new Api.Fail(404, "账号不存在");
        if (!st.checkCode(cc, phone, r.get("vcode"), true)) throw new Api.Fail(401, "验证码错误或已过期");
        synchronized (st) { acc.password = pw; }
        return null;
    }

    /** Epoch milliseconds from "yyyy-MM-dd", "yyyy.MM.dd", "yyyyMMdd" or a number (seconds or ms). */
    static long parseBirth(String s) {
        s = s.trim();
        if (s.matches("\\d{9,}")) { long v = Long.parseLong(s); return v < 100_000_000_000L ? v * 1000 : v; }
        for (String f : new String[]{"yyyy-MM-dd", "yyyy.MM.dd", "yyyy/MM/dd", "yyyyMMdd", "yyyy-MM"}) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(f);
                df.setLenient(false); // the default zone, as the app's own SimpleDateFormat uses
                return df.parse(s).getTime();
            } catch (ParseException ignored) { }
        }
        throw new Api.Fail(400, "生日格式不正确: " + s);
    }

    static String age(long birth) {
        if (birth <= 0) return "";
        Calendar b = Calendar.getInstance(), now = Calendar.getInstance();
        b.setTimeInMillis(birth);
        int y = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) y--;
        return String.valueOf(Math.max(0, y));
    }

    /** The flat User bean (abc.bean.User) computed from the account. */
    static Map<String, Object> user(Catalog cat, State.Account a) {
        String url = Seed.WEB + "/onlinepages/course_assist/";
        return map("gender", a.gender, "nickname", a.cnName, "photo", a.photo, "eng_name", a.enName,
                "age", age(a.birth), "birth", a.birth, "stars", a.stars(), "hasWX", a.wechatOpenId == null ? 0 : 1,
                "course_position", cat.position(cat.current(a)), "grapes", a.integrals(), "remaining", a.residueLessons,
                "phoneNum", a.phone, "learned", a.finished.size(), "pauseButton", a.pauseButton,
                "rewards_url", url + "rewards.html", "rewards_num", a.gifts.size(),
                "lessonSchedulingURL", url + "schedule.html", "residueCourseNum", a.residueLessons, "showLeaderBoard", false,
                "leaderBoardPageURL", null, "showMonthCard", false, "monthCardActivityUrl", "", "showRemaining", false,
                "encourageInfo", StartRoutes.encourageInfo(a), "hasHW", cat.state.hasHuawei(a) ? 1 : 0, "showCashback", false, "cashbackURL", null,
                "showPhoneNum", a.phone, "countryCode", a.countryCode, "padPage", 0, "ket_course_position", null,
                "putaoid", a.putaoid, "level", a.level);
    }
}
