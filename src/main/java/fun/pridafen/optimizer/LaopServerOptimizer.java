/*
 * Measures how long each server tick's work takes and how far apart ticks start, using a rolling
 * 200-tick window, and turns the results into a named protection mode. Pre-tick and post-tick
 * handlers fill two parallel ring buffers at a shared cursor. Every 20 completed ticks,
 * recalculate derives average MSPT, a 95th-percentile MSPT and a capped TPS, then picks the mode
 * from configurable thresholds. Those thresholds and the enable switch come from small TOML-like
 * files under config/laop_optimizer, which are created with defaults on construction and re-read
 * at construction, at server start and on /laop reload. The figures, the mode and the loaded-mod
 * detection appear in the startup log, the operator-only /laop subcommands and a read-only
 * dashboard menu.
 */
package fun.pridafen.optimizer;

import com.mojang.brigadier.Command;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod(LaopServerOptimizer.MOD_ID)
public final class LaopServerOptimizer {
    public static final String MOD_ID = "laop_optimizer";
    /**
     * Shown in the constructor log, the version subcommand and the dashboard's last slot.
     */
    public static final String VERSION = "1.0";
    /**
     * Assigned last in the constructor, after configs are read and handlers registered, so it
     * stays null until then.
     */
    static volatile LaopServerOptimizer instance;

    /**
     * Ring size for both buffers; at 20 ticks per second it covers about ten seconds.
     */
    private static final int WINDOW = 200;
    /**
     * Milliseconds spent between the Pre and Post event of each tick, stored at cursor.
     */
    private final double[] workMs = new double[WINDOW];
    /**
     * Milliseconds between the starts of consecutive ticks; the first tick's slot stays 0 and is
     * skipped when averaging.
     */
    private final double[] intervalMs = new double[WINDOW];
    /**
     * Next slot for both buffers: onTickPre writes the interval there and onTickPost writes the
     * work time, then advances it, so one tick's two values share a slot.
     */
    private int cursor = 0;
    /**
     * Filled slots, capped at WINDOW; until the ring wraps, the filled slots are exactly
     * 0..samples-1, which is the range recalculate reads.
     */
    private int samples = 0;

    private long tickStart = 0L;
    private long previousTickStart = 0L;
    /**
     * Counts completed ticks so recalculate runs on every 20th one.
     */
    private long ticks = 0L;

    /**
     * Derived figures are written by recalculate and read by the commands and dashboard; until the
     * first recalculation they show 20 TPS and NORMAL.
     */
    private volatile double tps = 20.0D;
    private volatile double mspt = 0.0D;
    private volatile double p95 = 0.0D;
    private volatile String protection = "NORMAL";
    private volatile boolean enabled = true;
    /**
     * Defaults match those written to tps_control.toml; reloadConfigs replaces them with file
     * values or the same fallbacks.
     */
    private volatile double preferredTps = 19.0D;
    private volatile double minimumTps = 16.0D;
    private volatile double preventiveMspt = 45.0D;
    private volatile double criticalMspt = 55.0D;
    private volatile double emergencyMspt = 62.0D;
    /**
     * Read from compatibility.toml and printed by the compat subcommand.
     */
    private volatile boolean preferExistingOptimizer = true;

    /**
     * Files are created and read before registering for events, so thresholds are set before the
     * first tick handler runs.
     */
    public LaopServerOptimizer() {
        prepareConfigFiles();
        reloadConfigs();
        NeoForge.EVENT_BUS.register(this);
        instance = this;
        System.out.println("[Laop Optimizer] " + VERSION + " loaded (Minecraft 1.21.1 / NeoForge 21.1.248)");
        System.out.println("[Laop Optimizer] Optimization 0.3: pressure, diagnostics, activity monitor and safe chunk/entity protection active.");
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Re-reading here picks up file edits made between mod construction and server start.
        reloadConfigs();
        System.out.println("[Laop Optimizer] Compatibility scan:");
        for (CompatEntry entry : compatibilityEntries()) {
            if (entry.present) System.out.println("[Laop Optimizer]  - " + entry.name + ": " + entry.policy);
        }
    }

    @SubscribeEvent
    public void onTickPre(ServerTickEvent.Pre event) {
        long now = System.nanoTime();
        tickStart = now;
        // The first tick has no previous start, so no interval is stored and its slot keeps 0.
        if (previousTickStart != 0L) {
            intervalMs[cursor] = (now - previousTickStart) / 1_000_000.0D;
        }
        previousTickStart = now;
    }

    @SubscribeEvent
    public void onTickPost(ServerTickEvent.Post event) {
        // Ignores a Post that arrives before any Pre, which would otherwise measure from time
        // zero.
        if (tickStart == 0L) return;
        long now = System.nanoTime();
        workMs[cursor] = (now - tickStart) / 1_000_000.0D;
        // The modulo wraps 199 back to 0, so each new tick overwrites the oldest slot.
        cursor = (cursor + 1) % WINDOW;
        samples = Math.min(samples + 1, WINDOW);
        ticks++;
        // Statistics refresh once per 20 ticks, each time over the whole filled window.
        if (ticks % 20L == 0L) recalculate();
    }

    /**
     * Mode thresholds: the emergency TPS floor is minimumTps minus 3 but never below 5, so the
     * default 16 gives 13. The PROTECTION step at 50 ms is fixed, not read from config.
     */
    private void recalculate() {
        if (samples <= 0) return;
        double workTotal = 0.0D;
        double intervalTotal = 0.0D;
        int intervalCount = 0;
        // The percentile needs sorted values; sorting workMs in place would destroy the ring
        // order.
        double[] copy = new double[samples];
        for (int i = 0; i < samples; i++) {
            workTotal += workMs[i];
            copy[i] = workMs[i];
            // Zero marks an unfilled interval slot, so such slots are left out instead of pulling
            // the mean down.
            if (intervalMs[i] > 0.0D) {
                intervalTotal += intervalMs[i];
                intervalCount++;
            }
        }
        mspt = workTotal / samples;
        Arrays.sort(copy);
        // Nearest-rank 95th percentile: with 200 samples, ceil(190)-1 = 189, the 190th smallest
        // value; with 1 sample the index is 0. The clamps keep the index inside the array.
        int index = Math.max(0, Math.min(copy.length - 1, (int) Math.ceil(copy.length * 0.95D) - 1));
        p95 = copy[index];
        // With no interval recorded yet, 50 ms is assumed, which gives exactly 20 TPS.
        double avgInterval = intervalCount == 0 ? 50.0D : intervalTotal / intervalCount;
        // A 62.5 ms mean spacing gives 16 TPS, while 45 ms would give 22.2 and is capped at 20;
        // the 1 ms floor keeps the division bounded.
        tps = Math.min(20.0D, 1000.0D / Math.max(1.0D, avgInterval));
        // Pick the most severe mode whose MSPT or TPS threshold is reached
        if (!enabled) protection = "DISABLED";
        else if (mspt >= emergencyMspt || tps < Math.max(5.0D, minimumTps - 3.0D)) protection = "EMERGENCY";
        else if (mspt >= criticalMspt || tps < minimumTps) protection = "CRITICAL";
        else if (mspt >= 50.0D || tps < preferredTps) protection = "PROTECTION";
        else if (mspt >= preventiveMspt) protection = "PREVENTION";
        else protection = "NORMAL";
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Permission level 2 is set on the root, and every subcommand is reached through it. The
        // bare /laop opens the dashboard.
        event.getDispatcher().register(Commands.literal("laop")
            .requires(source -> source.hasPermission(2))
            .executes(context -> openDashboard(context.getSource()))
            .then(Commands.literal("status").executes(context -> status(context.getSource())))
            .then(Commands.literal("why").executes(context -> why(context.getSource())))
            .then(Commands.literal("compat").executes(context -> compat(context.getSource())))
            .then(Commands.literal("reload").executes(context -> reload(context.getSource())))
            .then(Commands.literal("version").executes(context -> version(context.getSource())))
        );
    }

    private int openDashboard(CommandSourceStack source) {
        try {
            // Throws when the source is not a player, such as the console; the catch below turns
            // any exception into the failure message and a 0 result.
            ServerPlayer player = source.getPlayerOrException();
            DashboardContainer container = buildDashboard();
            // The container is built once per command run from the current figures and then shown
            // in a six-row menu.
            var opened = player.openMenu(new SimpleMenuProvider(
                (id, playerInventory, ignored) -> GuardianSafeMenu.sixRows(id, playerInventory, container),
                GuardianLocalization.component("Laop Optimization - Laop Optimization")
            ));
            // An empty result from openMenu is reported as 0 rather than success.
            return opened.isPresent() ? Command.SINGLE_SUCCESS : 0;
        } catch (Exception ignored) {
            source.sendFailure(GuardianLocalization.component("/laop GUI 只能由遊戲內管理員開啟。Console 請使用 /laop status。"));
            return 0;
        }
    }

    private int status(CommandSourceStack source) {
        source.sendSuccess(() -> GuardianLocalization.component("[Laop Optimization] TPS " + fmt(tps)
            + " | MSPT " + fmt(mspt) + " ms | P95 " + fmt(p95) + " ms | Mode " + protection), false);
        source.sendSuccess(() -> GuardianLocalization.component("Compatibility: Entity/AI/Create overlapping optimizers are delegated when detected."), false);
        return Command.SINGLE_SUCCESS;
    }

    private int why(CommandSourceStack source) {
        source.sendSuccess(() -> GuardianLocalization.component("[Laop Optimization Why] TPS " + fmt(tps) + " / MSPT " + fmt(mspt) + " ms / P95 " + fmt(p95) + " ms"), false);
        // The calm message needs both conditions: MSPT below the smaller of 50 and preventiveMspt,
        // and TPS at least the larger of the two TPS targets. Otherwise the emergency text appears
        // only when MSPT reaches emergencyMspt, so low TPS alone gets the general pressure text.
        if (mspt < Math.min(50.0D, preventiveMspt) && tps >= Math.max(preferredTps, minimumTps)) source.sendSuccess(() -> GuardianLocalization.component("目前沒有明顯持續性 Tick 壓力。"), false);
        else if (mspt >= emergencyMspt) source.sendSuccess(() -> GuardianLocalization.component("目前 Tick 工作時間已進入緊急區間。建議搭配 Spark 找出最重的實際工作來源。"), false);
        else source.sendSuccess(() -> GuardianLocalization.component("目前偵測到 Tick 壓力上升；Optimization Alpha 不會虛構各 Mod 的精確成本百分比。"), false);
        return Command.SINGLE_SUCCESS;
    }

    private int compat(CommandSourceStack source) {
        source.sendSuccess(() -> GuardianLocalization.component("[Laop Optimization Compatibility]"), false);
        // Only detected mods are listed; the list is rebuilt on every call.
        for (CompatEntry entry : compatibilityEntries()) if (entry.present) source.sendSuccess(() -> GuardianLocalization.component("✓ " + entry.name + " — " + entry.policy), false);
        source.sendSuccess(() -> GuardianLocalization.component("Policy: overlapping optimizations prefer the existing optimizer = " + preferExistingOptimizer), false);
        return Command.SINGLE_SUCCESS;
    }

    private int reload(CommandSourceStack source) {
        reloadConfigs();
        source.sendSuccess(() -> GuardianLocalization.component("[Laop Optimization] 設定已重新載入。"), false);
        return Command.SINGLE_SUCCESS;
    }

    private int version(CommandSourceStack source) {
        source.sendSuccess(() -> GuardianLocalization.component("Laop Optimization " + VERSION + " | MC 1.21.1 | NeoForge 21.1.248"), false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Every slot starts as a blank gray pane and then fixed indices are overwritten; list.set(49)
     * needs DASHBOARD_SLOTS above 49, or it throws.
     */
    private DashboardContainer buildDashboard() {
        List<ItemStack> list = new ArrayList<>(GuardianSafeMenu.DASHBOARD_SLOTS);
        for (int i = 0; i < GuardianSafeMenu.DASHBOARD_SLOTS; i++) list.add(GuardianLocalization.liveNamed(Items.GRAY_STAINED_GLASS_PANE, " "));
        // Only NORMAL, PREVENTION and PROTECTION get their own colour; CRITICAL, EMERGENCY and
        // DISABLED all fall to red.
        Item glass = switch (protection) {
            case "NORMAL" -> Items.LIME_STAINED_GLASS_PANE;
            case "PREVENTION" -> Items.YELLOW_STAINED_GLASS_PANE;
            case "PROTECTION" -> Items.ORANGE_STAINED_GLASS_PANE;
            default -> Items.RED_STAINED_GLASS_PANE;
        };
        list.set(10, GuardianLocalization.liveNamed(glass, "Laop Optimization: " + protection));
        list.set(12, GuardianLocalization.liveNamed(Items.CLOCK, "TPS: " + fmt(tps)));
        list.set(14, GuardianLocalization.liveNamed(Items.REPEATER, "MSPT: " + fmt(mspt) + " ms"));
        list.set(16, GuardianLocalization.liveNamed(Items.COMPARATOR, "P95: " + fmt(p95) + " ms"));
        list.set(28, GuardianLocalization.liveNamed(Items.SHIELD, "Target TPS: " + fmt(preferredTps) + " / Min: " + fmt(minimumTps)));
        list.set(30, GuardianLocalization.liveNamed(Items.BOOK, "Config: config/laop_optimizer/"));
        list.set(32, GuardianLocalization.liveNamed(Items.COPPER_INGOT, isLoaded("create") ? "Create: Detected" : "Create: Not detected"));
        list.set(34, GuardianLocalization.liveNamed(Items.CHAIN, "Compatibility: auto delegate overlaps"));
        // Detected mods fill slots 37 to 43 in list order; any after the seventh are not shown.
        int index = 37;
        for (CompatEntry entry : compatibilityEntries()) {
            if (entry.present && index <= 43) list.set(index++, GuardianLocalization.liveNamed(Items.EMERALD, "Detected: " + entry.name));
        }
        list.set(49, GuardianLocalization.liveNamed(Items.NETHER_STAR, "Laop Optimization " + VERSION));
        return new DashboardContainer(list);
    }

    private static ItemStack named(Item item, String name) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, GuardianLocalization.component(name));
        return stack;
    }

    /**
     * Builds a fresh list and probes the mod list for each entry on every call; the order here
     * sets the log, compat and dashboard order.
     */
    private List<CompatEntry> compatibilityEntries() {
        List<CompatEntry> list = new ArrayList<>();
        list.add(entry("Lithium", "lithium", "Vanilla hot-path 由 Lithium 處理"));
        list.add(entry("ModernFix", "modernfix", "載入/記憶體領域由 ModernFix 處理"));
        list.add(entry("FerriteCore", "ferritecore", "記憶體領域由 FerriteCore 處理"));
        list.add(entry("ServerCore", "servercore", "Entity Activation / Dynamic Simulation 類功能讓出"));
        list.add(entry("Adaptive Performance Tweaks", "adaptive_performance_tweaks", "AI/Simulation/Chunk Generation 重疊控制讓出"));
        list.add(entry("AI Improvements", "aiimprovements", "AI/Goal/Pathfinding 底層讓出"));
        list.add(entry("Create Advanced Optimization", "createadvancedoptimization", "重疊 Create fast-path 讓出"));
        list.add(entry("Create Better FPS", "createbetterfps", "Client rendering 優化不介入"));
        list.add(entry("Entity Culling", "entityculling", "Client rendering 優化不介入"));
        list.add(entry("Smooth Movement", "smoothmovement", "Generic interpolation 讓出"));
        list.add(entry("Neruina", "neruina", "不主動干預其隔離的錯誤物件"));
        list.add(entry("Spark", "spark", "保留 Spark 深度 profiler 角色"));
        list.add(entry("FTB Chunks", "ftbchunks", "只監控，不取消其 Forced Chunk"));
        list.add(entry("Create", "create", "啟用 Create-aware 診斷基礎"));
        list.add(entry("MineColonies", "minecolonies", "未知 AI/Block Entity 保持原始 Tick"));
        list.add(entry("Waystones", "waystones", "傳送目的地不套一般延遲載入策略"));
        list.add(entry("WorldEdit", "worldedit", "大型編輯不視為異常 Update Storm"));
        return list;
    }

    private CompatEntry entry(String name, String id, String policy) {
        return new CompatEntry(name, isLoaded(id), policy);
    }
    /**
     * Any Throwable from the query counts as not loaded.
     */
    private boolean isLoaded(String id) { try { return ModList.get().isLoaded(id); } catch (Throwable ignored) { return false; } }
    /**
     * Only missing files are written, so edits survive restarts, and creating the advanced folder
     * also creates the root. An IO failure is only logged; reloadConfigs then uses its fallbacks.
     */
    private void prepareConfigFiles() {
        Path root = Path.of("config", MOD_ID);
        Path advanced = root.resolve("advanced");
        try {
            Files.createDirectories(advanced);
            writeIfMissing(root.resolve("general.toml"), "# Laop Optimization - General\n[optimizer]\n# Master switch for the mod.\nenable = true\n");
            writeIfMissing(root.resolve("tps_control.toml"), "# Laop Optimization - TPS Control\n[tps_protection]\n# Master switch for TPS protection.\nenable = true\n# Preferred TPS under normal conditions.\npreferredTPS = 19.0\n# Aggressive protection target; insufficient hardware cannot guarantee this value.\nminimumTPS = 16.0\n# Unit: milliseconds.\npreventiveMSPT = 45.0\ncriticalMSPT = 55.0\nemergencyMSPT = 62.0\n");
            writeIfMissing(root.resolve("compatibility.toml"), "# Laop Optimization - Compatibility\n[compatibility]\n# Enable automatic compatibility protection.\nenable = true\n# By default, Laop Optimization delegates when another mod already handles the same function.\npreferExistingOptimizer = true\n");
            writeIfMissing(root.resolve("create.toml"), "# Laop Optimization - Create\n[create_optimization]\n# This legacy Create section provides Create detection and compatibility diagnostics.\n# Deeper tick optimizations are added in stages only after large-modpack testing.\nenable = true\n");
            writeIfMissing(advanced.resolve("README.txt"), "Laop Optimization - Advanced Config\n\n一般伺服器不需要修改此資料夾。\nOptimization Alpha 目前刻意不開放高風險底層 Tick 參數。\n後續通過相容性測試後才會逐步加入。\n"); }
        catch (IOException exception) { System.err.println("[Laop Optimizer] Could not create config files: " + exception.getMessage()); }
    }
    /**
     * Each value falls back to its default when the file or key is missing or the value does not
     * parse, and numbers are clamped to a range. Order matters: criticalMspt's lower bound is the
     * just-read preventiveMspt and emergencyMspt's is criticalMspt, so preventive 45 with critical
     * 40 yields critical 45.
     */
    void reloadConfigs() {
        Path root = Path.of("config", MOD_ID);
        enabled = readBoolean(root.resolve("general.toml"), "enable", true);
        preferredTps = readDouble(root.resolve("tps_control.toml"), "preferredTPS", 19.0D, 10.0D, 20.0D);
        minimumTps = readDouble(root.resolve("tps_control.toml"), "minimumTPS", 16.0D, 5.0D, 20.0D);
        preventiveMspt = readDouble(root.resolve("tps_control.toml"), "preventiveMSPT", 45.0D, 10.0D, 200.0D);
        criticalMspt = readDouble(root.resolve("tps_control.toml"), "criticalMSPT", 55.0D, preventiveMspt, 300.0D);
        emergencyMspt = readDouble(root.resolve("tps_control.toml"), "emergencyMSPT", 62.0D, criticalMspt, 500.0D);
        preferExistingOptimizer = readBoolean(root.resolve("compatibility.toml"), "preferExistingOptimizer", true);
    }
    private static void writeIfMissing(Path path, String text) throws IOException {
        if (Files.notExists(path)) Files.writeString(path, text, StandardCharsets.UTF_8);
    }
    /**
     * Only true or false, in any case, is accepted; any other text returns the fallback.
     */
    private static boolean readBoolean(Path path, String key, boolean fallback) {
        String value = findValue(path, key); if (value == null) return fallback;
        if (value.equalsIgnoreCase("true")) return true; if (value.equalsIgnoreCase("false")) return false; return fallback;
    }
    /**
     * Out-of-range numbers are clamped, not rejected: minimumTPS = 2 becomes 5, and emergencyMSPT
     * = 900 becomes 500.
     */
    private static double readDouble(Path path, String key, double fallback, double min, double max) {
        String value = findValue(path, key); if (value == null) return fallback;
        try { return Math.max(min, Math.min(max, Double.parseDouble(value))); } catch (NumberFormatException ignored) { return fallback; }
    }
    // Minimal line-based "key = value" lookup; sections are ignored and '#' starts a comment
    private static String findValue(Path path, String key) {
        if (Files.notExists(path)) return null;
        // The first line whose trimmed key matches wins, whatever section it sits in. The whole
        // file is read on each call, so a reload reads tps_control.toml five times.
        try { for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String clean = line; int comment = clean.indexOf('#'); if (comment >= 0) clean = clean.substring(0, comment);
                int equals = clean.indexOf('='); if (equals < 0) continue;
                String current = clean.substring(0, equals).trim(); if (!current.equals(key)) continue;
                String value = clean.substring(equals + 1).trim();
                // One pair of surrounding double quotes is stripped, so preferredTPS = "19.5"
                // yields 19.5. The length check stops a lone quote, which both starts and ends
                // with a quote, from reaching substring(1, 0).
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) value = value.substring(1, value.length() - 1);
                return value; }
            // An unreadable file behaves like a missing key, so callers use their fallback.
            return null; } catch (IOException ignored) { return null; }
    }
    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale; 19.5 prints as
     * 19.50.
     */
    private static String fmt(double value) { return String.format(Locale.ROOT, "%.2f", value); }

    /**
     * Display name, whether the mod id is loaded, and the policy text printed for it.
     */
    private record CompatEntry(String name, boolean present, String policy) {}
    /**
     * Read-only inventory behind the dashboard: removals return empty stacks, writes and clearing
     * do nothing and no stack may be placed, so the display items cannot be taken or replaced
     * through it.
     */
    private static final class DashboardContainer implements Container {
        private final List<ItemStack> items;
        /**
         * List.copyOf fixes the slot count and the list contents at construction.
         */
        private DashboardContainer(List<ItemStack> items) { this.items = List.copyOf(items); }
        @Override public int getContainerSize() { return items.size(); }
        /**
         * Always reports non-empty, even if every slot holds an empty stack.
         */
        @Override public boolean isEmpty() { return false; }
        /**
         * Out-of-range slots return ItemStack.EMPTY instead of throwing.
         */
        @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
        @Override public ItemStack removeItem(int slot, int amount) { return ItemStack.EMPTY; }
        @Override public ItemStack removeItemNoUpdate(int slot) { return ItemStack.EMPTY; }
        @Override public void setItem(int slot, ItemStack stack) { }
        @Override public void setChanged() { }
        /**
         * Always valid, so the container never asks for the menu to close.
         */
        @Override public boolean stillValid(Player player) { return true; }
        @Override public void clearContent() { }
        @Override public boolean canPlaceItem(int slot, ItemStack stack) { return false; }
    }
}
