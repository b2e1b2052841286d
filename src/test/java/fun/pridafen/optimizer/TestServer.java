package fun.pridafen.optimizer;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import standin.Console;
import standin.Launcher;

/**
 * Starts the stand-in server in-process from a fresh config folder (the working directory is
 * target/test-server) and a fresh class loader, so every test sees fresh static state. Log lines
 * the mod prints are kept for the test to read.
 */
final class TestServer implements AutoCloseable {
    private static final PrintStream ORIGINAL_OUT = System.out;
    private static final PrintStream ORIGINAL_ERR = System.err;
    private final List<String> log = new ArrayList<>();
    private final Console console;

    private TestServer(String... world) throws Exception {
        System.setOut(tee(ORIGINAL_OUT));
        System.setErr(tee(ORIGINAL_ERR));
        console = Launcher.launch(List.of(world));
    }

    /** Clears config/ and laop-reports/ so the next server starts from defaults. */
    static void fresh() throws IOException {
        for (String dir : new String[] {"config", "laop-reports"}) {
            Path path = Path.of(dir);
            if (!Files.exists(path)) continue;
            try (Stream<Path> files = Files.walk(path)) {
                for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(file);
            }
        }
    }

    /** A fresh server: the folders cleared, then the world lines applied and the mod loaded. */
    static TestServer start(String... world) throws Exception {
        fresh();
        return new TestServer(world);
    }

    /** A server on the config files already written (for example by {@link #write}). */
    static TestServer keepConfig(String... world) throws Exception {
        return new TestServer(world);
    }

    static void write(String file, String text) throws IOException {
        Path path = Path.of("config", "laop_optimizer").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text, StandardCharsets.UTF_8);
    }

    static String read(String file) throws IOException {
        return Files.readString(Path.of("config", "laop_optimizer").resolve(file), StandardCharsets.UTF_8);
    }

    /** Runs a console line; every reply must be rendered, with no raw key or unfilled placeholder. */
    String run(String line) {
        String reply = String.join("\n", console.run(line));
        assertFalse(reply.contains("guardian."), () -> "raw key in: " + reply);
        assertFalse(reply.matches("(?s).*%(\\d+\\$)?s.*"), () -> "unfilled placeholder in: " + reply);
        return reply;
    }

    void tick(int count) {
        console.tick(count);
    }

    /** Everything the server and the mod printed so far. */
    String log() {
        synchronized (log) {
            return String.join("\n", log);
        }
    }

    /** The reports written so far, waiting up to five seconds for at least {@code atLeast} finished ones. */
    static List<String> reports(int atLeast) throws Exception {
        for (int i = 0; i < 100; i++) {
            Path dir = Path.of("laop-reports");
            List<Path> files = new ArrayList<>();
            if (Files.isDirectory(dir)) try (Stream<Path> list = Files.list(dir)) { list.sorted().forEach(files::add); }
            List<String> texts = new ArrayList<>();
            for (Path file : files) texts.add(Files.readString(file));
            if (files.size() >= atLeast && texts.stream().allMatch(text -> text.endsWith("}\n"))) return texts;
            Thread.sleep(50);
        }
        return List.of();
    }

    @Override
    public void close() {
        console.stop();
        System.setOut(ORIGINAL_OUT);
        System.setErr(ORIGINAL_ERR);
    }

    private PrintStream tee(PrintStream target) {
        return new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                target.write(b);
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                synchronized (log) {
                    log.add(line.toString(StandardCharsets.UTF_8));
                }
                line.reset();
            }
        }, true, StandardCharsets.UTF_8);
    }
}
