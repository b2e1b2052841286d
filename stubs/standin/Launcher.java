// Stand-in host: starts the stand-in server the way NeoForge starts a dedicated server. The mod and the game
// classes load through a transforming class loader that hides the classes of mods that are not loaded and
// merges the mod's mixins into their targets. Each launch gets a fresh loader, so fresh static state.
// Usage: Launcher WORLD_FILE, then type console lines; `stop` ends.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

public final class Launcher {
    private Launcher() {
    }

    /** Builds the server, applies the world file's lines, then boots the mod. */
    public static Console launch(List<String> world) throws Exception {
        Set<String> mods = ConcurrentHashMap.newKeySet();
        ModLoader loader = new ModLoader(Launcher.class.getClassLoader(), mods);
        Console server = (Console) loader.loadClass("standin.StandInServer").getConstructor(Set.class).newInstance(mods);
        for (String line : world) {
            if (!line.isBlank() && !line.trim().startsWith("#")) server.run(line).forEach(System.out::println);
        }
        server.boot();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Console server = launch(Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8));
        Thread ticker = new Thread(() -> {
            long next = System.nanoTime();
            while (!Thread.currentThread().isInterrupted()) {
                server.tick(1);
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) LockSupport.parkNanos(wait);
                else next = System.nanoTime();
            }
        }, "Server thread");
        ticker.setDaemon(true);
        ticker.start();
        System.out.println("[Host] Done. Type console lines: laop ..., as <player> laop ..., set <knob> <value>, stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) server.run(line).forEach(System.out::println);
        }
        ticker.interrupt();
        server.stop();
    }

    /** Child-first loader over the launcher's class path, like the game's transforming module loader. */
    static final class ModLoader extends ClassLoader {
        private final Set<String> mods;
        private final MixinTransformer mixins;

        ModLoader(ClassLoader parent, Set<String> mods) throws IOException {
            super("laop-game", parent);
            this.mods = mods;
            this.mixins = new MixinTransformer(parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (shared(name)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null) {
                    if (name.startsWith("com.simibubi.create.") && !mods.contains("create")
                            || name.startsWith("com.minecolonies.") && !mods.contains("minecolonies")) throw new ClassNotFoundException(name);
                    byte[] bytes;
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        if (in == null) throw new ClassNotFoundException(name);
                        bytes = mixins.transform(name, in.readAllBytes());
                    } catch (IOException exception) {
                        throw new ClassNotFoundException(name, exception);
                    }
                    type = defineClass(name, bytes, 0, bytes.length);
                }
                if (resolve) resolveClass(type);
                return type;
            }
        }

        private static boolean shared(String name) {
            return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.") || name.startsWith("sun.")
                    || name.startsWith("com.sun.") || name.startsWith("org.junit.") || name.startsWith("org.opentest4j.")
                    || name.startsWith("org.objectweb.asm.") || name.equals("standin.Console") || name.startsWith("standin.Launcher")
                    || name.startsWith("standin.MixinTransformer") || name.equals("standin.WebhookReceiver");
        }
    }
}
