// Stand-in host: a dedicated server with one overworld, loaded through the launcher's mod loader. It boots the
// mod as NeoForge does (constructs the @Mod class, registers the @EventBusSubscriber classes on the game bus,
// posts RegisterCommandsEvent and ServerStartingEvent), ticks posting the events the mod subscribes to, and
// answers console lines: `laop ...` as the console (permission 4), `as PLAYER laop ...` / `as PLAYER click N`
// / `as PLAYER shiftclick N` as an online player, and `set KNOB ...` to change the world.
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.core.entity.pathfinding.PathfindingJob;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.logistics.funnel.FunnelBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkTicketLevelUpdatedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class StandInServer extends MinecraftServer implements Console {
    private static final Item INGREDIENT = new Item("Raw Iron");
    private static final Item FUEL = new Item("Coal");
    private final Set<String> mods;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /**
     * Only this overworld exists. A dedicated server also loads the Nether and the End, so code
     * that loops over levels sees one level here.
     */
    private final ServerLevel overworld = new ServerLevel("minecraft:overworld");
    private final Map<String, List<Entity>> mobs = new HashMap<>();
    private final Map<String, ChunkAccess> chunks = new HashMap<>();
    private final Map<ChunkAccess, List<Runnable>> tickers = new HashMap<>();
    private final List<Thread> pathJobs = new ArrayList<>();
    private final Set<String> operators = new HashSet<>();
    private final Map<String, Integer> perTick = new HashMap<>();
    private final Map<ChunkAccess, ChunkAccess> clientChunks = new IdentityHashMap<>();
    private Level client;
    private WebhookReceiver receiver;
    private long workMs;
    private long spikeMs;

    public StandInServer(Set<String> mods) {
        this.mods = mods;
        ModList.setLoadedMods(mods);
        levels.add(overworld);
    }

    @Override
    public synchronized void boot() {
        try {
            Path root = Path.of(getClass().getClassLoader().getResource("META-INF/neoforge.mods.toml").toURI()).getParent().getParent();
            List<Class<?>> subscribers = new ArrayList<>();
            Class<?> mod = null;
            try (Stream<Path> files = Files.walk(root)) {
                // Subscribers are found by walking the mod's class files and loading each one
                // without initialising it. Classes that fail to load or link, such as those that
                // need an absent mod, are skipped.
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class")).sorted()::iterator) {
                    String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                    Class<?> type;
                    try {
                        type = Class.forName(name, false, getClass().getClassLoader());
                    } catch (ClassNotFoundException | LinkageError absent) {
                        continue;
                    }
                    EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                    if (subscriber != null && subscriber.modid().equals("laop_optimizer")) subscribers.add(type);
                    Mod annotation = type.getAnnotation(Mod.class);
                    if (annotation != null && annotation.value().equals("laop_optimizer")) mod = type;
                }
            }
            // Only a no-argument constructor is used. NeoForge can also pass the mod's event bus
            // or container to the @Mod constructor.
            mod.getDeclaredConstructor().newInstance();
            // Every matching subscriber goes on the game bus whatever its bus or side setting,
            // whereas NeoForge routes mod-bus subscribers to the mod's own bus and skips those
            // meant for the other side.
            for (Class<?> type : subscribers) NeoForge.EVENT_BUS.register(type);
        } catch (Exception exception) {
            throw new IllegalStateException("The mod could not be loaded", exception);
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        // The world's chunks load once the server has started.
        for (ChunkAccess chunk : overworld.chunks) post(new ChunkEvent.Load(overworld, chunk, false));
    }

    @Override
    public synchronized void tick(int count) {
        for (int i = 0; i < count; i++) tickOnce();
    }

    private void tickOnce() {
        post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels) {
            post(new LevelTickEvent.Pre(level));
            // No world work is done: the tick sleeps for workMs, plus spikeMs once, because the
            // spike is cleared right after.
            work(workMs + spikeMs);
            spikeMs = 0;
            for (Entity entity : new ArrayList<>(level.getAllEntities())) {
                if (!post(new EntityTickEvent.Pre(entity)).isCanceled()) entity.tick();
            }
            for (ChunkAccess chunk : level.chunks) tickers.getOrDefault(chunk, List.of()).forEach(Runnable::run);
            List<ChunkAccess> loaded = new ArrayList<>();
            // Each tick loads max(chunkloads, newchunks) empty chunks, flags the first newchunks
            // of them as new, and unloads them all before LevelTickEvent.Post. For example,
            // chunkloads 3 and newchunks 1 give three loads, one of them new.
            for (int i = 0; i < Math.max(perTick("chunkloads"), perTick("newchunks")); i++) {
                loaded.add(new ChunkAccess());
                post(new ChunkEvent.Load(level, loaded.get(i), i < perTick("newchunks")));
            }
            // These events are posted without any data, while NeoForge's versions carry the level,
            // the position and more.
            for (int i = 0; i < perTick("tickets"); i++) post(new ChunkTicketLevelUpdatedEvent());
            for (int i = 0; i < perTick("neighbors"); i++) post(new BlockEvent.NeighborNotifyEvent());
            for (int i = 0; i < perTick("joins"); i++) {
                // Each visitor joins and leaves within the same tick and is never added to the
                // level, so it is never ticked.
                Entity visitor = new Entity(level, 0, 64, 0);
                post(new EntityJoinLevelEvent(visitor));
                post(new EntityLeaveLevelEvent(visitor));
            }
            for (ChunkAccess chunk : loaded) post(new ChunkEvent.Unload(level, chunk));
            post(new LevelTickEvent.Post(level));
        }
        post(new ServerTickEvent.Post(this));
    }

    private <T extends Event> T post(T event) {
        // Client copies fire on this same thread just before the server event, whereas a
        // single-player client posts them on its own thread.
        if (client != null) mirror(event);
        return NeoForge.EVENT_BUS.post(event);
    }

    /** set client: as in a single-player game, the client's own copy of each chunk and entity fires the events too. */
    private void mirror(Event event) {
        if (event instanceof ChunkEvent.Load load) {
            ChunkAccess copy = new ChunkAccess();
            copy.getBlockEntities().putAll(load.getChunk().getBlockEntities());
            clientChunks.put(load.getChunk(), copy);
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(client, copy, load.isNewChunk()));
        } else if (event instanceof ChunkEvent.Unload unload && clientChunks.containsKey(unload.getChunk())) {
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(client, clientChunks.remove(unload.getChunk())));
        } else if (event instanceof EntityJoinLevelEvent) {
            // The client-side entity is always a fresh one at the spawn, not a copy of the
            // server's entity.
            NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(new Entity(client, 0, 64, 0)));
        } else if (event instanceof EntityLeaveLevelEvent) {
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(new Entity(client, 0, 64, 0)));
        }
    }

    private int perTick(String knob) {
        return perTick.getOrDefault(knob, 0);
    }

    /** The tick's own work: sleeps, as a heavy world would keep the server thread busy. */
    private static void work(long ms) {
        try {
            if (ms > 0) Thread.sleep(ms);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public synchronized List<String> run(String line) {
        List<String> out = new ArrayList<>();
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        try {
            switch (words[0]) {
                case "laop" -> execute(new CommandSourceStack(4, null, reply -> out.add(reply.getString())), String.join(" ", words));
                case "as" -> asPlayer(words, out);
                case "set" -> set(words, out);
                default -> out.add("Unknown console line: " + line);
            }
        } catch (RuntimeException | LinkageError exception) {
            out.add("Invalid line '" + line + "': " + exception);
        }
        return out;
    }

    private void execute(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
        } catch (RuntimeException exception) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + exception));
        }
    }

    private void asPlayer(String[] words, List<String> out) {
        ServerPlayer player = getPlayerList().getPlayers().stream().filter(p -> p.getName().equals(words[1])).findFirst().orElse(null);
        if (player == null) {
            out.add("No player named " + words[1] + " is online");
            return;
        }
        AbstractContainerMenu before = player.containerMenu;
        if (words[2].equals("click") || words[2].equals("shiftclick")) {
            int slot = Integer.parseInt(words[3]);
            player.containerMenu.clicked(slot, 0, words[2].equals("click") ? ClickType.PICKUP : ClickType.QUICK_MOVE, player);
            out.add("slot " + slot + ": " + name(player.containerMenu.slots.get(slot).getItem()));
            out.add("carried: " + name(player.containerMenu.getCarried()));
            return;
        }
        boolean op = operators.contains(player.getName());
        execute(new CommandSourceStack(op ? 4 : 0, player, reply -> out.add(reply.getString())), String.join(" ", List.of(words).subList(2, words.length)));
        if (player.containerMenu != null && player.containerMenu != before) {
            out.add("Menu: " + player.menuTitle.getString());
            for (int i = 0; i < player.containerMenu.slots.size(); i++) {
                ItemStack stack = player.containerMenu.slots.get(i).getItem();
                if (!stack.isEmpty() && !name(stack).isBlank()) out.add("slot " + i + ": " + name(stack));
            }
        }
    }

    private static String name(ItemStack stack) {
        return stack.isEmpty() ? "empty" : stack.getHoverName().getString();
    }

    private void set(String[] words, List<String> out) {
        String knob = words[1];
        switch (knob) {
            case "mods" -> mods.addAll(List.of(words).subList(2, words.length));
            case "work" -> workMs = Long.parseLong(words[2]);
            case "spike" -> spikeMs = Long.parseLong(words[2]);
            case "viewdistance" -> getPlayerList().setViewDistance(Integer.parseInt(words[2]));
            case "simulationdistance" -> getPlayerList().setSimulationDistance(Integer.parseInt(words[2]));
            // The client level only overrides isClientSide and shares the overworld's dimension.
            case "client" -> client = new Level(overworld.dimension()) {
                @Override
                public boolean isClientSide() { return true; }
            };
            case "pending" -> overworld.getChunkSource().pendingTasks = Integer.parseInt(words[2]);
            case "chunkloads", "newchunks", "tickets", "neighbors", "joins" -> perTick.put(knob, Integer.parseInt(words[2]));
            case "player" -> addPlayer(words);
            case "mobs" -> setMobs(words[2], Integer.parseInt(words[3]));
            case "furnaces", "brewing", "campfires", "funnels", "displaylinks", "create" -> setBlockEntities(knob, words[2], Integer.parseInt(words[3]));
            case "citizens" -> setMobs("citizen", Integer.parseInt(words[2]));
            case "pathjobs" -> setPathJobs(Integer.parseInt(words[2]));
            case "webhook" -> {
                if (receiver != null) receiver.stop();
                receiver = WebhookReceiver.start(Integer.parseInt(words[2]));
            }
            default -> {
                out.add("Unknown knob: " + knob);
                return;
            }
        }
        out.add("[Host] " + String.join(" ", List.of(words).subList(1, words.length)));
    }

    /** set player NAME [op|noop]: an online player at the spawn, holding one stack of bread. */
    private void addPlayer(String[] words) {
        ServerPlayer player = new ServerPlayer(overworld, words[2], 0, 64, 0);
        if (words.length < 4 || words[3].equals("op")) operators.add(words[2]);
        player.getInventory().setItem(0, new ItemStack(new Item("Bread"), 16));
        getPlayerList().getPlayers().add(player);
        overworld.getAllEntities().add(player);
    }

    /** set mobs KIND COUNT: that many mobs of the kind, far from the spawn unless the kind is `near`. */
    private void setMobs(String kind, int count) {
        List<Entity> old = mobs.remove(kind);
        if (old != null) overworld.getAllEntities().removeAll(old);
        List<Entity> added = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double x = kind.equals("near") ? 10 + i : 1000 + i * 2;
            double z = kind.equals("near") ? 0 : 1000;
            Mob mob = switch (kind) {
                case "tamed" -> new TamableAnimal(overworld, x, 64, z);
                case "villager" -> new Villager(overworld, x, 64, z);
                case "citizen" -> ColonyParts.citizen(overworld, x, z);
                default -> new Mob(overworld, x, 64, z);
            };
            switch (kind) {
                case "plain", "near", "tamed", "villager", "citizen" -> { }
                case "targeted" -> mob.target = new Entity(overworld, x + 1, 64, z);
                case "named" -> mob.customName = "Named " + i;
                case "persistent" -> mob.persistenceRequired = true;
                case "ridden" -> mob.getPassengers().add(new Entity(overworld, x, 65, z));
                case "strong" -> mob.maxHealth = 100.0F;
                case "effected" -> mob.getActiveEffects().add("speed");
                case "burning" -> mob.remainingFireTicks = 1_000_000;
                case "wet" -> mob.inWater = true;
                default -> throw new IllegalArgumentException("unknown mob kind " + kind);
            }
            added.add(mob);
        }
        mobs.put(kind, added);
        overworld.getAllEntities().addAll(added);
    }

    /** set TYPE STATE COUNT: one chunk holding that many block entities, replacing the chunk of an earlier line. */
    private void setBlockEntities(String type, String state, int count) {
        String key = type + " " + state;
        ChunkAccess old = chunks.remove(key);
        if (old != null) {
            overworld.chunks.remove(old);
            tickers.remove(old);
            post(new ChunkEvent.Unload(overworld, old));
        }
        ChunkAccess chunk = new ChunkAccess();
        List<Runnable> ticking = new ArrayList<>();
        boolean on = state.equals("busy") || state.equals("powered");
        if (!on && !state.equals("idle") && !state.equals("unpowered") && !type.equals("create")) throw new IllegalArgumentException("unknown state " + state);
        for (int i = 0; i < count; i++) {
            BlockPos pos = new BlockPos(chunks.size() * 16 + i % 16, 64, i / 16);
            BlockState blockState = new BlockState(type).setValue(BlockStateProperties.POWERED, on);
            BlockEntity blockEntity = switch (type) {
                case "furnaces" -> {
                    FurnaceBlockEntity furnace = new FurnaceBlockEntity(overworld, pos, blockState);
                    if (on) furnace.items.set(0, new ItemStack(INGREDIENT, 64));
                    if (on) furnace.items.set(1, new ItemStack(FUEL, 64));
                    // Every block entity set here ticks on every server tick whatever the view or
                    // simulation distance, while the game ticks block entities only in ticking
                    // chunks.
                    ticking.add(() -> AbstractFurnaceBlockEntity.serverTick(overworld, pos, blockState, furnace));
                    yield furnace;
                }
                case "brewing" -> {
                    BrewingStandBlockEntity stand = new BrewingStandBlockEntity(overworld, pos, blockState);
                    if (on) stand.items.set(3, new ItemStack(INGREDIENT));
                    ticking.add(() -> BrewingStandBlockEntity.serverTick(overworld, pos, blockState, stand));
                    yield stand;
                }
                case "campfires" -> {
                    CampfireBlockEntity campfire = new CampfireBlockEntity(overworld, pos, blockState);
                    if (on) campfire.items.set(0, new ItemStack(INGREDIENT));
                    ticking.add(() -> CampfireBlockEntity.cookTick(overworld, pos, blockState, campfire));
                    yield campfire;
                }
                case "funnels" -> CreateParts.funnel(overworld, pos, blockState, ticking);
                case "displaylinks" -> CreateParts.displayLink(overworld, pos, blockState, ticking);
                default -> CreateParts.kinetic(overworld, pos, blockState);
            };
            chunk.getBlockEntities().put(pos, blockEntity);
        }
        chunks.put(key, chunk);
        tickers.put(chunk, ticking);
        overworld.chunks.add(chunk);
        post(new ChunkEvent.Load(overworld, chunk, false));
    }

    /** set pathjobs COUNT: that many MineColonies pathfinding jobs running on worker threads. */
    private void setPathJobs(int count) {
        pathJobs.forEach(Thread::interrupt);
        pathJobs.clear();
        for (int i = 0; i < count; i++) {
            Thread worker = new Thread(ColonyParts.pathfindingJob(), "Pathfinding worker " + i);
            worker.setDaemon(true);
            worker.start();
            pathJobs.add(worker);
        }
    }

    @Override
    public synchronized void stop() {
        pathJobs.forEach(Thread::interrupt);
        if (receiver != null) receiver.stop();
    }

    /** Create's classes are reached only from here, so a world without Create never loads them. */
    private static final class CreateParts {
        static BlockEntity funnel(ServerLevel level, BlockPos pos, BlockState state, List<Runnable> ticking) {
            FunnelBlockEntity funnel = new FunnelBlockEntity(level, pos, state);
            ticking.add(funnel::tick);
            return funnel;
        }

        static BlockEntity displayLink(ServerLevel level, BlockPos pos, BlockState state, List<Runnable> ticking) {
            DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(level, pos, state);
            ticking.add(link::tick);
            return link;
        }

        static BlockEntity kinetic(ServerLevel level, BlockPos pos, BlockState state) {
            return new KineticBlockEntity(level, pos, state);
        }

    }

    /** MineColonies' classes are reached only from here, so a world without MineColonies never loads them. */
    private static final class ColonyParts {
        static Mob citizen(ServerLevel level, double x, double z) {
            return new AbstractEntityCitizen(level, x, 64, z);
        }

        static Runnable pathfindingJob() {
            return new PathfindingJob();
        }
    }

    /** A villager as the world holds it; the mod recognises villagers by class name. */
    public static class Villager extends Mob {
        public Villager(Level level, double x, double y, double z) {
            super(level, x, y, z);
        }
    }
}
