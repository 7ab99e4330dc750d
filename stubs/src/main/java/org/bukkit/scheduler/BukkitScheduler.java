// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** One main server thread and a pool beside it; a tick is 50 ms. */
public final class BukkitScheduler {
    private static final long TICK_MILLIS = 50L;
    private final Logger logger;
    private final ScheduledExecutorService main;
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "Async worker");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Thread mainThread;

    public BukkitScheduler(Logger logger) {
        this.logger = logger;
        this.main = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Server thread");
            thread.setDaemon(true);
            mainThread = thread;
            return thread;
        });
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return new BukkitTask(main.submit(guarded(plugin, task)));
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return new BukkitTask(main.scheduleAtFixedRate(guarded(plugin, task), Math.max(0L, delay) * TICK_MILLIS,
                Math.max(1L, period) * TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return new BukkitTask(async.scheduleAtFixedRate(guarded(plugin, task), Math.max(0L, delay) * TICK_MILLIS,
                Math.max(1L, period) * TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    /** Runs work on the main thread and waits for it, as the host does for each input line. */
    public <T> T callOnMain(Callable<T> work) {
        if (isPrimaryThread()) {
            try {
                return work.call();
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }
        try {
            return main.submit(work).get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(exception);
        } catch (ExecutionException exception) {
            throw new IllegalStateException(exception.getCause());
        }
    }

    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }

    /** A task that throws is logged and, for a timer, runs again at its next period. */
    private Runnable guarded(Plugin plugin, Runnable task) {
        return () -> {
            if (!plugin.isEnabled()) {
                return;
            }
            try {
                task.run();
            } catch (Throwable throwable) {
                logger.log(Level.WARNING, "Task of " + plugin.getName() + " threw an exception", throwable);
            }
        };
    }
}
