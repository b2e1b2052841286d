// Stand-in for MineColonies' AbstractEntityCitizen (another mod, not served by any registry): each tick a
// citizen scans for items to pick up.
package com.minecolonies.api.entity.citizen;

import com.minecolonies.core.util.citizenutils.CitizenItemUtils;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class AbstractEntityCitizen extends Mob {
    public AbstractEntityCitizen(Level level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Override
    public void tick() {
        super.tick();
        CitizenItemUtils.pickupItems(this);
    }
}
