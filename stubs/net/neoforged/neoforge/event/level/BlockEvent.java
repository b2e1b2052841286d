// Stand-in for NeoForge's BlockEvent (host API, not served by any registry).
package net.neoforged.neoforge.event.level;

import net.neoforged.bus.api.Event;

public abstract class BlockEvent extends Event {
    public static class NeighborNotifyEvent extends BlockEvent {
    }
}
