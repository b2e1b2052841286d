// Stand-in for NeoForge's ChunkTicketLevelUpdatedEvent (host API, not served by any registry).
package net.neoforged.neoforge.event.level;

import net.neoforged.bus.api.Event;

public class ChunkTicketLevelUpdatedEvent extends Event {
}
