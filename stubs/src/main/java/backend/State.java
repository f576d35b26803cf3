// Replaces: the real backend's database. In-memory accounts, issued SMS codes, session tokens,
// child profiles, devices, opened levels, lesson progress and reports, gifts, songs, uploads.
package backend;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

final class State {
    static final long CODE_TTL_MS = 5 * 60_000L;
    static final int MAX_TRIES = 5;
    private static final SecureRandom RND = new SecureRandom();
    private final AtomicInteger nextId = new AtomicInteger(100_000 + RND.nextInt(800_000));

    static final class Device {
        String uuid, name, firstLogin, lastLogin;
    }

    static final class Finish {
        int stars, integrals; long startTime;
    }

    static final class Account {
        final int putaoid; String phone, countryCode, password;
        int gender; String enName = "", cnName = "", photo = ""; long birth;
        int level; final Set<Integer> openedLevels = new LinkedHashSet<>();
        final Map<String, Finish> finished = new LinkedHashMap<>();
        final Set<String> gifts = new LinkedHashSet<>();
        final Set<String> songs = new LinkedHashSet<>();
        final Set<String> giftLessons = new LinkedHashSet<>();
        final Set<Integer> confirmedCertificates = new LinkedHashSet<>();
        final Set<String> boughtThemes = new LinkedHashSet<>();
        final Map<String, Long> appointments = new LinkedHashMap<>(); // cid -> booked start (ms), a trial-camp lesson
        final Map<String, Device> devices = new LinkedHashMap<>();
        int pauseButton = 1; boolean closed; String wechatOpenId; String trialBirth;
        int residueLessons; // bought outside the app, not yet given to a level
        Account(int id) { putaoid = id; }
        int integrals() { int s = 0; for (Finish f : finished.values()) s += f.integrals; return s; }
        int stars() { int s = 0; for (Finish f : finished.values()) s += f.stars; return s; }
    }

    static final class Session {
        final String token; final int putaoid; final String uuid; boolean expired;
        Session(String token, int putaoid, String uuid) { this.token = token; this.putaoid = putaoid; this.uuid = uuid; }
    }

    private final Map<String, Account> byPhone = new LinkedHashMap<>();
    private final Map<Integer, Account> byId = new LinkedHashMap<>();
    private final List<Account> closed = new ArrayList<>();
    private final Map<String, String[]> codes = new LinkedHashMap<>(); // phone key -> {code, issuedAt, wrong tries}
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, byte[]> blobs = new LinkedHashMap<>();   // uploads and COS objects
    private final List<Map<String, Object>> reports = new ArrayList<>();
    final Set<String> activatedDevices = Collections.synchronizedSet(new LinkedHashSet<>());

    static String key(String countryCode, String phone) {
        String cc = countryCode == null || countryCode.isEmpty() ? "86" : countryCode.replace("+", "");
        return cc + "-" + (phone == null ? "" : phone.trim());
    }

    // ---- SMS codes ----
    synchronized String issueCode(String countryCode, String phone) {
        String code = String.format("%04d", RND.nextInt(10_000)); // four digits, as the app's code boxes take
        codes.put(key(countryCode, phone), new String[]{code, Long.toString(System.currentTimeMillis()), "0"});
        return code;
    }

    /** The last code issued for the phone (any country code), or null. */
    synchronized String lastCode(String phone) {
        String found = null;
        for (Map.Entry<String, String[]> e : codes.entrySet())
            if (e.getKey().endsWith("-" + phone) || e.getKey().equals(phone)) found = e.getValue()[0];
        return found;
    }

    synchronized boolean checkCode(String countryCode, String phone, String code, boolean consume) {
        String[] c = codes.get(key(countryCode, phone));
        if (c == null) return false;
        if (code == null || !c[0].equals(code.trim())) {
            // a code is dropped after MAX_TRIES wrong guesses, as a real SMS service would
            c[2] = String.valueOf(Integer.parseInt(c[2]) + 1);
            if (Integer.parseInt(c[2]) >= MAX_TRIES) codes.remove(key(countryCode, phone));
            return false;
        }
        if (System.currentTimeMillis() - Long.parseLong(c[1]) > CODE_TTL_MS) { codes.remove(key(countryCode, phone)); return false; }
        if (consume) codes.remove(key(countryCode, phone));
        return true;
    }

    // ---- accounts ----
    synchronized Account byPhone(String countryCode, String phone) { return byPhone.get(key(countryCode, phone)); }
    synchronized Account byId(int id) { return byId.get(id); }

    synchronized Account register(String countryCode, String phone, int defaultLevel) {
        Account a = new Account(nextId.getAndIncrement());
        a.phone = phone; a.countryCode = countryCode == null || countryCode.isEmpty() ? "86" : countryCode;
        a.level = defaultLevel; a.openedLevels.add(defaultLevel);
        byPhone.put(key(countryCode, phone), a); byId.put(a.putaoid, a);
        return a;
    }

    synchronized void close(Account a) {
        a.closed = true;
        byPhone.values().remove(a); byId.remove(a.putaoid); closed.add(a);
        sessions.values().removeIf(s -> s.putaoid == a.putaoid);
    }

    synchronized List<Integer> closedIds() {
        List<Integer> l = new ArrayList<>();
        for (Account a : closed) l.add(a.putaoid);
        return l;
    }

    // ---- sessions ----
    synchronized Session login(Account a, String uuid, String deviceName) {
        byte[] b = new byte[16]; RND.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        Session s = new Session(t.toString(), a.putaoid, uuid == null ? "" : uuid);
        sessions.put(s.token, s);
        if (uuid != null && !uuid.isEmpty()) {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            Device d = a.devices.computeIfAbsent(uuid, u -> { Device n = new Device(); n.uuid = u; n.firstLogin = now; return n; });
            d.name = deviceName == null || deviceName.isEmpty() ? "Android" : deviceName;
            d.lastLogin = now;
        }
        return s;
    }

    /** The live session for the token, or null when unknown, expired or its account is gone. */
    synchronized Session session(String token) {
        Session s = token == null ? null : sessions.get(token);
        if (s == null || s.expired || !byId.containsKey(s.putaoid)) return null;
        return s;
    }

    synchronized boolean expire(String token) {
        Session s = sessions.get(token);
        if (s == null) return false;
        s.expired = true;
        return true;
    }

    synchronized void logoutDevice(Account a, String uuid) {
        a.devices.remove(uuid);
        for (Session s : sessions.values()) if (s.putaoid == a.putaoid && s.uuid.equals(uuid)) s.expired = true;
    }

    synchronized List<String> tokens(int putaoid) {
        List<String> l = new ArrayList<>();
        for (Session s : sessions.values()) if (s.putaoid == putaoid && !s.expired) l.add(s.token);
        return l;
    }

    // ---- app releases (template_info's update_info) ----
    int releaseCode; String releaseName; boolean releaseForced;

    synchronized void publish(int versionCode, String versionName, boolean forced) {
        releaseCode = versionCode; releaseName = versionName; releaseForced = forced;
    }

    // ---- WeChat OAuth (code -> access token -> open id) ----
    private final Map<String, String> wxTokens = new LinkedHashMap<>();

    synchronized String wechatToken(String code) {
        String token = "wx" + Long.toHexString(RND.nextLong()), openId = "o" + Integer.toHexString(code.hashCode());
        wxTokens.put(token, openId);
        return token;
    }

    synchronized String wechatOpenId(String token) { return token == null ? null : wxTokens.get(token); }

    // ---- Huawei ID bindings (the HMS stand-in's access token -> account) ----
    private final Map<String, Integer> huaweiIds = new LinkedHashMap<>();

    synchronized void bindHuawei(String accessToken, Account a) { huaweiIds.put(accessToken, a.putaoid); }

    synchronized boolean hasHuawei(Account a) { return huaweiIds.containsValue(a.putaoid); }

    synchronized Account byHuawei(String accessToken) {
        Integer id = accessToken == null ? null : huaweiIds.get(accessToken);
        return id == null ? null : byId.get(id);
    }

    // ---- blobs (avatar uploads, COS objects) ----
    synchronized void putBlob(String key, byte[] data) { blobs.put(key, data); }
    synchronized byte[] blob(String key) { return blobs.get(key); }
    synchronized List<String> blobKeys(String prefix) {
        List<String> l = new ArrayList<>();
        for (String k : blobs.keySet()) if (k.startsWith(prefix)) l.add(k);
        return l;
    }

    // ---- reports (situation2, pb, monitors, feedback...) ----
    synchronized void report(String type, Map<String, String> params, String body) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("type", type); r.put("time", System.currentTimeMillis());
        r.put("params", new LinkedHashMap<>(params)); r.put("body", body);
        reports.add(r);
        if (reports.size() > 2000) reports.remove(0);
    }

    synchronized List<Map<String, Object>> reports(String type) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> r : reports) if (type == null || type.equals(r.get("type"))) l.add(r);
        return l;
    }
}
