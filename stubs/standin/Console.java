// Stand-in host: what the stand-in server offers its launcher and the tests (console lines and ticks).
package standin;

import java.util.List;

public interface Console {
    /** Runs one console line (laop ..., as PLAYER ..., set KNOB ...) and returns the replies as rendered text. */
    List<String> run(String line);

    /** Runs this many server ticks at once. */
    void tick(int count);

    /** Loads the mod: registers its event subscribers, constructs it, registers commands, starts the server. */
    void boot();

    void stop();
}
