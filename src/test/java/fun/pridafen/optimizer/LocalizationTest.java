package fun.pridafen.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LocalizationTest {
    private static String render(String text) {
        return GuardianLocalization.component(text).getString();
    }

    @Test
    void knownLinesAreTranslatedAndUnknownTextStaysLiteral() {
        // Colour codes are ignored for matching; the mode is matched case-insensitively, an unknown mode stays as typed.
        assertEquals("[Laop Optimization] TPS 19.50 | MSPT 40.00 ms | P95 50.00 ms | Mode Critical",
                render("§a[Laop Optimization] TPS 19.50 | MSPT 40.00 ms | P95 50.00 ms | Mode critical"));
        assertEquals("[Laop Optimization] TPS 19.50 | MSPT 40.00 ms | P95 50.00 ms | Mode Custom",
                render("[Laop Optimization] TPS 19.50 | MSPT 40.00 ms | P95 50.00 ms | Mode Custom"));
        assertEquals("Laop Optimization: Paused", render("Laop Optimization: Paused"));
        // Known compat names use their own line, whatever policy text follows; unknown ones keep name and policy.
        assertEquals("✓ Lithium — vanilla hot paths are handled by Lithium", render("✓ Lithium — something else"));
        assertEquals("✓ Create — Create-aware diagnostics enabled", render("✔ Create"));
        assertEquals("✓ SomeMod — its own policy", render("✔ SomeMod — its own policy"));
        // Fallbacks: a target line without its separator, an unknown name without policy, unknown text with colours.
        assertEquals("Target TPS: 19.00", render("Target TPS: 19.00"));
        assertEquals("✔ SomeMod", render("✔ SomeMod"));
        assertEquals("§cNot a known line", render("§cNot a known line"));
        assertEquals("", render(null));
    }
}
