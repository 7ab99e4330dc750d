// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

public final class BukkitTask {
    private final Future<?> future;

    public BukkitTask(Future<?> future) {
        this.future = future;
    }

    public void cancel() {
        future.cancel(false);
    }

    public boolean isCancelled() {
        return future.isCancelled();
    }
}
