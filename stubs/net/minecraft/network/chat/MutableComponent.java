// Stand-in for Minecraft's MutableComponent (host API, not served by any registry). A translatable one keeps
// its key and arguments and renders through the en_us lang files of the loaded mods: %s and %1$s are filled
// in order, component arguments rendered in turn; a missing key renders as the key, a missing argument as
// its placeholder.
package net.minecraft.network.chat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static Map<String, String> language;
    private final String key;
    private final Object[] args;
    private final String text;

    MutableComponent(String key, Object[] args, String text) {
        this.key = key;
        this.args = args;
        this.text = text;
    }

    @Override
    public String getString() {
        if (key == null) return text;
        String format = language().getOrDefault(key, key);
        Matcher matcher = FORMAT.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            if (matcher.group(2).equals("%")) { matcher.appendReplacement(out, "%"); continue; }
            int index = matcher.group(1) == null ? next++ : Integer.parseInt(matcher.group(1)) - 1;
            String value = index < args.length ? render(args[index]) : matcher.group();
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String render(Object arg) {
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    @Override
    public String toString() {
        return getString();
    }

    /**
     * Reads, once per run, only the en_us.json of each modId named in a neoforge.mods.toml on the
     * classpath, so keys from the game's own lang file render as the bare key here, unlike
     * Minecraft, which loads its own en_us strings too.
     */
    private static synchronized Map<String, String> language() {
        if (language != null) return language;
        language = new HashMap<>();
        ClassLoader loader = MutableComponent.class.getClassLoader();
        try {
            for (URL mods : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                try (InputStream in = mods.openStream()) {
                    Matcher id = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (id.find()) {
                        URL lang = loader.getResource("assets/" + id.group(1) + "/lang/en_us.json");
                        if (lang == null) continue;
                        try (InputStreamReader reader = new InputStreamReader(lang.openStream(), StandardCharsets.UTF_8)) {
                            language.putAll(new Gson().<Map<String, String>>fromJson(reader, new TypeToken<Map<String, String>>() {}.getType()));
                        }
                    }
                }
            }
        } catch (Exception exception) {
            System.err.println("[Host] Could not read lang files: " + exception);
        }
        return language;
    }
}
