// Replaces: the real backend's content store. Loads the seed data files beside these classes
// (resources/backend/*.json, *.lrc, lesson/*.json) and fills in the host placeholders.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Seed {
    static final String API = "https://www.app-host.example";
    static final String CDN = "https://courses.cdn.example";
    static final String WEB = "https://www.courses.example";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private Seed() {}

    /** The raw text of resources/backend/NAME with ${api}, ${cdn} and ${web} filled in, or null. */
    static String text(String name) {
        if (name.contains("..")) return null;
        String cached = CACHE.get(name);
        if (cached != null) return cached;
        try (InputStream in = Seed.class.getResourceAsStream("/backend/" + name)) {
            if (in == null) return null;
            String t = new String(Req.readAll(in), StandardCharsets.UTF_8)
                    .replace("${api}", API).replace("${cdn}", CDN).replace("${web}", WEB);
            CACHE.put(name, t);
            return t;
        } catch (IOException e) { return null; }
    }

    /** A fresh (mutable) copy of a seed JSON file. */
    static JsonElement json(String name) {
        String t = text(name);
        if (t == null) throw new IllegalStateException("seed file missing: backend/" + name);
        return JsonParser.parseString(t);
    }

    static JsonObject obj(String name) { return json(name).getAsJsonObject(); }

    /** Member MEMBER of seed file FILE (a fresh copy). */
    static JsonElement get(String file, String member) { return obj(file).get(member); }

    static JsonArray arr(String file, String member) { return obj(file).getAsJsonArray(member); }
}
