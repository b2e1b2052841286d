// Stand-in for Minecraft's chat Component (host API, not served by any registry).
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args, null);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(null, null, text);
    }

    /** The text as a player would read it, translated through the lang files. */
    String getString();
}
