// Stand-in for Minecraft's net.minecraft.network.chat.Component. A translatable component resolves
// its key from assets/<namespace>/lang/en_us.json on the class path (the namespace is the key's
// second segment, then minecraft), and shows the key itself when no file holds it.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(() -> text);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(() -> {
            String[] parts = key.split("\\.");
            String pattern = Lang.lookup(parts.length > 1 ? parts[1] : "minecraft", key);
            if (pattern == null) pattern = Lang.lookup("minecraft", key);
            if (pattern == null) return key;
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
            // String.format takes any Java format and throws on a bad one; Minecraft reads only
            // %s, %n$s and %% and shows a bad pattern as plain text.
            return String.format(pattern, shown);
        });
    }

    final class Lang {
        private static final Map<String, JsonObject> FILES = new HashMap<>();

        private Lang() {}

        static synchronized String lookup(String namespace, String key) {
            JsonObject file = FILES.computeIfAbsent(namespace, Lang::load);
            return file.has(key) ? file.get(key).getAsString() : null;
        }

        private static JsonObject load(String namespace) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try (InputStream in = loader.getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
                return in == null ? new JsonObject() : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                return new JsonObject();
            }
        }
    }
}
