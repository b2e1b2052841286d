// Stand-in for MineColonies' CitizenItemUtils (another mod, not served by any registry); the mod's pickup
// mixin targets pickupItems.
package com.minecolonies.core.util.citizenutils;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class CitizenItemUtils {
    public static long scans;
    public static int lastFound;

    private CitizenItemUtils() {
    }

    /** Scans the entities around the citizen for something to pick up. */
    public static void pickupItems(AbstractEntityCitizen citizen) {
        scans++;
        int found = 0;
        for (Entity entity : ((ServerLevel) citizen.level()).getAllEntities()) {
            if (entity != citizen && entity.distanceTo(citizen) < 3.0D) found++;
        }
        lastFound = found;
    }
}
