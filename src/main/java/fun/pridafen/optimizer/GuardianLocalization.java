/*
 * Turns English status strings, which may carry § color codes, into translatable chat components,
 * and names GUI items with them. component strips the colors and tries exact labels, prefixes, two
 * regexes and three fixed-layout multi-line reports in a set order, taking the first match.
 * Anything unmatched comes back as a literal of the original text. liveNamed swaps three fixed
 * labels for names built from live runtime getters and otherwise defers to named, which goes
 * through component. Small helpers map state, module, mode, owner and boolean values to
 * translation keys.
 */
package fun.pridafen.optimizer;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class GuardianLocalization {
    /**
     * For [Laop Optimization] TPS 19.8 | MSPT 42.1 ms | P95 55.0 ms | Mode critical the groups are
     * 19.8 with a trailing space, 42.1, 55.0 and critical; that trailing space is why group 1 is
     * trimmed when used. WHY has the same shape with / separators.
     */
    private static final Pattern STATUS = Pattern.compile("\\[Laop Optimization] TPS ([^|]+) \\| MSPT ([^ ]+) ms \\| P95 ([^ ]+) ms \\| Mode (.+)");
    private static final Pattern WHY = Pattern.compile("\\[Laop Optimization Why] TPS ([^/]+) / MSPT ([^ ]+) ms / P95 ([^ ]+) ms");

    private GuardianLocalization() {
    }

    public static MutableComponent tr(String key, Object... args) {
        return Component.translatable(key, args);
    }

    /**
     * Matched case-insensitively after trimming. Unknown text comes back unchanged as a literal,
     * and null reaches the default by way of unknown and yields an empty literal.
     */
    public static MutableComponent state(String value) {
        return switch (value == null ? "unknown" : value.trim().toLowerCase(Locale.ROOT)) {
            case "normal" -> tr("guardian.state.normal");
            case "prevention" -> tr("guardian.state.prevention");
            case "protection" -> tr("guardian.state.protection");
            case "critical" -> tr("guardian.state.critical");
            case "emergency" -> tr("guardian.state.emergency");
            case "disabled" -> tr("guardian.state.disabled");
            default -> Component.literal(value == null ? "" : value);
        };
    }

    /**
     * The legacy text goes through component, so known labels become translated names and anything
     * else keeps its original text.
     */
    public static ItemStack named(Item item, String legacyName) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, component(legacyName));
        return stack;
    }

    /**
     * Only these three exact, case-sensitive labels get names built from live runtime state. Any
     * other text, including null, is passed unchanged to named.
     */
    public static ItemStack liveNamed(Item item, String raw) {
        if ("Config: config/laop_optimizer/".equals(raw)) {
            return namedComponent(item, tr("guardian.gui.beta3.config", boolComponent(GuardianV09Runtime.isSafeMode()), GuardianV09Runtime.getSafeModeReason()));
        }
        if ("Create: Detected".equals(raw) || "Create: Not detected".equals(raw)) {
            return namedComponent(item, tr("guardian.gui.beta3.create", boolComponent(GuardianCreateIntegration.isCreatePresent()), owner(GuardianV09Runtime.getCreateFunnelOwner()), owner(GuardianV09Runtime.getDisplayLinkOwner())));
        }
        if ("Compatibility: auto delegate overlaps".equals(raw)) {
            return namedComponent(item, tr("guardian.gui.beta3.ownership", owner(GuardianV09Runtime.getSimulationOwner()), owner(GuardianV09Runtime.getEntityOwner()), owner(GuardianV09Runtime.getChunkOwner()), boolComponent(GuardianDiscordRuntime.isEnabled() && GuardianDiscordRuntime.isConfigured())));
        }
        return named(item, raw);
    }

    private static ItemStack namedComponent(Item item, MutableComponent component) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, component);
        return stack;
    }

    /**
     * Checks run top to bottom and the first hit wins, so a broader prefix must not move above a
     * narrower one. Matching uses the trimmed text with colors stripped, but the final fallback
     * returns the original text with its codes.
     */
    public static MutableComponent component(String text) {
        if (text == null || text.isEmpty()) {
            return Component.literal("");
        }
        String plain = stripColors(text).trim();
        if (plain.equals("Laop Optimization - Laop Optimization")) return tr("guardian.gui.title");
        // This must stay ahead of the plain "Laop Optimization 1." check, which would otherwise
        // take these lines as well.
        if (plain.startsWith("Laop Optimization 1.") && plain.contains(" | MC 1.21.1 | NeoForge 21.1.248"))
            return tr("guardian.command.version", currentVersion(plain));
        if (plain.startsWith("Laop Optimization 1.")) return tr("guardian.gui.version", currentVersion(plain));
        if (plain.equals("Config: config/laop_optimizer/")) return tr("guardian.gui.config");
        if (plain.equals("Create: Detected")) return tr("guardian.gui.create_detected");
        if (plain.equals("Create: Not detected")) return tr("guardian.gui.create_not_detected");
        if (plain.equals("Compatibility: auto delegate overlaps")) return tr("guardian.gui.compatibility");
        // Each substring offset equals its prefix length: Detected: is 10 characters, TPS: 5,
        // MSPT: 6 and P95: 5, and the trailing ms takes 3.
        if (plain.startsWith("Detected: ")) return tr("guardian.gui.compat_mod", plain.substring(10));
        if (plain.startsWith("Laop Optimization: "))
            return tr("guardian.gui.guardian_state", state(plain.substring("Laop Optimization: ".length())));
        if (plain.startsWith("TPS: ")) return tr("guardian.gui.tps", plain.substring(5));
        if (plain.startsWith("MSPT: ") && plain.endsWith(" ms")) return tr("guardian.gui.mspt", plain.substring(6, plain.length() - 3));
        if (plain.startsWith("P95: ") && plain.endsWith(" ms")) return tr("guardian.gui.p95", plain.substring(5, plain.length() - 3));
        // Target TPS: 20 / Min: 15 gives the tail 20 / Min: 15, separator 2, and the arguments 20
        // and 15; without the separator, matching falls through to the checks below.
        if (plain.startsWith("Target TPS: ")) {
            String tail = plain.substring(12);
            int separator = tail.indexOf(" / Min: ");
            if (separator > 0) return tr("guardian.gui.target_tps", tail.substring(0, separator), tail.substring(separator + 8));
        }

        Matcher status = STATUS.matcher(plain);
        if (status.matches()) return tr("guardian.command.status", status.group(1).trim(), status.group(2), status.group(3), state(status.group(4)));
        Matcher why = WHY.matcher(plain);
        if (why.matches()) return tr("guardian.command.why_summary", why.group(1).trim(), why.group(2), why.group(3));
        if (plain.equals("[Laop Optimization Compatibility]")) return tr("guardian.command.compat_title");
        if (plain.startsWith("Policy: overlapping optimizations prefer the existing optimizer = "))
            return tr("guardian.command.compat_policy", boolComponent(plain.endsWith("true")));
        if (plain.equals("Compatibility: Entity/AI/Create overlapping optimizers are delegated when detected."))
            return tr("guardian.command.compat_summary");
        if (plain.startsWith("Laop Optimization performance report queued in laop-reports/"))
            return tr("guardian.command.report_queued");

        if (plain.startsWith("Laop Optimization Performance")) return parsePerf(plain);
        if (plain.startsWith("Laop Optimization Modules")) return parseModules(plain);
        if (plain.startsWith("Laop Optimization Activity (last tick)")) return parseActivity(plain);
        // Compatibility lines start with a check mark and a space. A known name gets its own key
        // and the text after the dash is dropped; an unknown name with a dash keeps both parts in
        // a generic entry; an unknown name without one falls through to the literal.
        if (plain.startsWith("✓ ") || plain.startsWith("✔ ")) {
            String body = plain.substring(2).trim();
            int separator = body.indexOf(" — ");
            String name = separator > 0 ? body.substring(0, separator) : body;
            MutableComponent exact = compatEntry(name);
            if (exact != null) return exact;
            if (separator > 0) return tr("guardian.command.compat_entry", name, body.substring(separator + 3));
        }
        return Component.literal(text);
    }

    /**
     * Expects the report header plus six lines in a fixed order: pressure, four MSPT figures split
     * on slashes, overhead with a selfProtect flag, chunks and pending tasks,
     * entities/mobs/players, and the hottest dimension. A short array or any other failure returns
     * the whole text as a literal. Because valueAfter returns the whole line when a prefix is
     * missing, lines in the wrong order can give wrong values rather than an error.
     */
    private static MutableComponent parsePerf(String text) {
        String[] lines = text.split("\\n");
        if (lines.length < 7) return Component.literal(text);
        try {
            String state = valueAfter(lines[1], "Pressure: ");
            String[] mspt = valueAfter(lines[2], "MSPT avg/p95/p99/max: ").split(" / ");
            // Keeps only the number before ms, so 0.8 ms (selfProtect=false) gives 0.8.
            String overhead = valueAfter(lines[3], "Laop Optimization overhead: ").split(" ms")[0];
            String selfProtect = lines[3].contains("selfProtect=true") ? "true" : "false";
            String[] chunks = valueAfter(lines[4], "Loaded chunks / pending tasks: ").split(" / ");
            String[] entities = valueAfter(lines[5], "Entities / mobs / players: ").split(" / ");
            String dimension = valueAfter(lines[6], "Hottest dimension: ");
            return tr("guardian.command.perf", state(state), mspt[0], mspt[1], mspt[2], mspt[3], overhead,
                    boolComponent(Boolean.parseBoolean(selfProtect)), chunks[0], chunks[1],
                    entities[0], entities[1], entities[2], dimension);
        } catch (Throwable ignored) {
            return Component.literal(text);
        }
    }

    private static MutableComponent parseModules(String text) {
        String[] lines = text.split("\\n");
        if (lines.length < 6) return Component.literal(text);
        try {
            return tr("guardian.command.modules",
                    moduleState(valueAfter(lines[1], "Dynamic Simulation: ")),
                    moduleState(valueAfter(lines[2], "Entity Pressure: ")),
                    moduleState(valueAfter(lines[3], "Chunk View Pressure: ")),
                    moduleState(valueAfter(lines[4], "Runtime Diagnostics: ")),
                    moduleState(valueAfter(lines[5], "World Activity Monitor: ")));
        } catch (Throwable ignored) {
            return Component.literal(text);
        }
    }

    /**
     * Neighbor updates: 120 storm=false splits into 120 and false, and Entity join/leave: 5 / 3
     * burst=true into 5 / 3 and true, then into 5 and 3. A missing storm= or burst= leaves one
     * part, and the index error falls back to the literal.
     */
    private static MutableComponent parseActivity(String text) {
        String[] lines = text.split("\\n");
        if (lines.length < 5) return Component.literal(text);
        try {
            String[] loads = valueAfter(lines[1], "Chunk load/unload/new: ").split(" / ");
            String tickets = valueAfter(lines[2], "Ticket updates: ");
            String[] neighbor = valueAfter(lines[3], "Neighbor updates: ").split(" storm=");
            String[] entityJoin = valueAfter(lines[4], "Entity join/leave: ").split(" burst=");
            String[] entityParts = entityJoin[0].split(" / ");
            return tr("guardian.command.activity_v04",
                    loads[0], loads[1], loads[2], tickets,
                    neighbor[0], boolComponent(Boolean.parseBoolean(neighbor[1])),
                    entityParts[0], entityParts[1],
                    boolComponent(Boolean.parseBoolean(entityJoin[1])));
        } catch (Throwable ignored) {
            return Component.literal(text);
        }
    }

    /**
     * Matched case-insensitively; unknown values show as a literal of the original text, and null
     * as an empty one.
     */
    public static MutableComponent createMode(String value) {
        return switch (value == null ? "" : value.trim().toUpperCase(Locale.ROOT)) {
            case "SAFE_TRACKING" -> tr("guardian.create_mode.safe_tracking");
            case "SAFE_BACKOFF" -> tr("guardian.create_mode.safe_backoff");
            case "NOT_PRESENT" -> tr("guardian.create_mode.not_present");
            default -> Component.literal(value == null ? "" : value);
        };
    }

    /**
     * Names must match exactly, case included; null tells component to use the generic entry or
     * the literal.
     */
    private static MutableComponent compatEntry(String name) {
        return switch (name) {
            case "Lithium" -> tr("guardian.compat.lithium");
            case "ModernFix" -> tr("guardian.compat.modernfix");
            case "FerriteCore" -> tr("guardian.compat.ferritecore");
            case "ServerCore" -> tr("guardian.compat.servercore");
            case "Adaptive Performance Tweaks" -> tr("guardian.compat.apt");
            case "AI Improvements" -> tr("guardian.compat.ai_improvements");
            case "Create Advanced Optimization" -> tr("guardian.compat.create_advanced");
            case "Create Better FPS" -> tr("guardian.compat.create_better_fps");
            case "Entity Culling" -> tr("guardian.compat.entity_culling");
            case "Smooth Movement" -> tr("guardian.compat.smooth_movement");
            case "Neruina" -> tr("guardian.compat.neruina");
            case "Spark" -> tr("guardian.compat.spark");
            case "FTB Chunks" -> tr("guardian.compat.ftb_chunks");
            case "Create" -> tr("guardian.compat.create");
            case "MineColonies" -> tr("guardian.compat.minecolonies");
            case "Waystones" -> tr("guardian.compat.waystones");
            case "WorldEdit" -> tr("guardian.compat.worldedit");
            default -> null;
        };
    }

    /**
     * Substring tests run in priority order, so a value that mentions both FAULTED and ACTIVE
     * reads as faulted. Unmatched values are shown with colors stripped.
     */
    public static MutableComponent moduleState(String value) {
        String plain = stripColors(value).trim().toUpperCase(Locale.ROOT);
        if (plain.contains("FAULTED")) return tr("guardian.module.faulted");
        if (plain.contains("DELEGATED")) return tr("guardian.module.delegated");
        if (plain.contains("ACTIVE")) return tr("guardian.module.active");
        if (plain.contains("DISABLED")) return tr("guardian.module.disabled");
        return Component.literal(stripColors(value));
    }

    private static MutableComponent boolComponent(boolean value) {
        return tr(value ? "guardian.bool.true" : "guardian.bool.false");
    }

    /**
     * The owner id is lower-cased into the key, and null maps to the disabled key.
     */
    private static MutableComponent owner(String owner) {
        return tr("guardian.owner." + (owner == null ? "disabled" : owner.toLowerCase(Locale.ROOT)));
    }

    /**
     * The prefix may appear anywhere in the line; when it is absent the whole line comes back
     * untrimmed instead of an error.
     */
    private static String valueAfter(String line, String prefix) {
        int index = line.indexOf(prefix);
        return index < 0 ? line : line.substring(index + prefix.length()).trim();
    }

    /**
     * Removes § followed by one formatting code: a digit, a to f, k to o, or r, in either case.
     */
    private static String stripColors(String value) {
        return value.replaceAll("§[0-9A-FK-ORa-fk-or]", "");
    }

    private static String currentVersion(String plain) {
        // "Laop Optimization 0.4.2-alpha.3" yields "0.4.2-alpha.3". Text without that shape gives
        // the mod's VERSION, "1.0".
        Matcher matcher = Pattern.compile("(0\\.[0-9]+\\.[0-9]+-alpha\\.[0-9]+)").matcher(plain);
        return matcher.find() ? matcher.group(1) : LaopServerOptimizer.VERSION;
    }
}
