// Stand-in for a MineColonies pathfinding job (another mod, not served by any registry): runs on a worker
// thread until interrupted.
package com.minecolonies.core.entity.pathfinding;

public final class PathfindingJob implements Runnable {
    @Override
    public void run() {
        try {
            while (true) Thread.sleep(50);
        } catch (InterruptedException done) {
            Thread.currentThread().interrupt();
        }
    }
}
