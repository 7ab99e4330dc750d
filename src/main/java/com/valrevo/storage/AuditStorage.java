/*
 * Appends audit entries as lines to one text file per local calendar day in an "audit" folder, and
 * reads them back newest first in pages. Appends, page reads and purges all run on one daemon
 * thread, one at a time in submission order, so a read submitted after an append sees that line.
 * Each operation returns a CompletableFuture. I/O errors go to the warning callback with an
 * "[audit]" prefix. shutdown() stops the thread after waiting a bounded time for queued work.
 */
package com.valrevo.storage;

import com.valrevo.core.AuditEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** Daily append-only audit log files. Writes and scans are executed on a daemon thread. */
public final class AuditStorage {
    /**
     * Reading stops at this many lines, but the check runs after each whole file, so a result can
     * exceed it by up to one file's lines.
     */
    private static final int MAX_READ_LINES = 10000;
    private final Path directory;
    private final boolean enabled;
    private final int shutdownTimeoutSeconds;
    private final Consumer<String> warning;
    private final ExecutorService executor;

    /**
     * The timeout is raised to at least 1 second, and a null warning callback becomes a no-op.
     */
    public AuditStorage(Path pluginDataFolder, boolean enabled, int shutdownTimeoutSeconds, Consumer<String> warning) {
        this.directory = pluginDataFolder.resolve("audit");
        this.enabled = enabled;
        this.shutdownTimeoutSeconds = Math.max(1, shutdownTimeoutSeconds);
        this.warning = warning == null ? ignored -> { } : warning;
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "ValreVo-Audit");
            // A daemon thread, so queued audit work does not keep the JVM running.
            thread.setDaemon(true);
            return thread;
        };
        this.executor = Executors.newSingleThreadExecutor(factory);
    }

    public boolean enabled() { return enabled; }

    public CompletableFuture<Void> append(AuditEntry entry) {
        // A disabled log or a null entry completes at once and writes nothing.
        if (!enabled || entry == null) return CompletableFuture.completedFuture(null);
        return CompletableFuture.runAsync(() -> {
            try {
                // The directory is created on every append, so a deleted folder is recreated.
                Files.createDirectories(directory);
                Path file = fileFor(entry.timestamp());
                // CREATE plus APPEND starts the day's file with its first entry and adds to it
                // after that.
                Files.writeString(file, entry.toLine() + System.lineSeparator(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
            } catch (IOException exception) {
                warn("Failed to append audit entry: " + exception.getMessage());
                // The failure is both logged and passed on, so the returned future completes
                // exceptionally.
                throw new CompletionException(exception);
            }
        }, executor);
    }

    /** A page of audit lines plus the page number and total page count. */
    public record AuditPage(List<String> lines, int page, int totalPages) {}

    public CompletableFuture<List<String>> readPage(int page, int pageSize) {
        return readPageInfo(page, pageSize).thenApply(AuditPage::lines);
    }

    /**
     * page is 1-based. A page out of range is clamped rather than rejected.
     */
    public CompletableFuture<AuditPage> readPageInfo(int page, int pageSize) {
        return CompletableFuture.supplyAsync(() -> {
            if (!Files.isDirectory(directory)) return new AuditPage(List.of(), 1, 1);
            List<Path> files;
            try (Stream<Path> stream = Files.list(directory)) {
                files = stream.filter(path -> path.getFileName().toString().endsWith(".log"))
                        .sorted(Comparator.comparing((Path path) -> path.getFileName().toString()).reversed())
                        .toList();
            } catch (IOException exception) {
                warn("Failed to list audit logs: " + exception.getMessage());
                return new AuditPage(List.of(), 1, 1);
            }
            // Files are newest-day-first; each file's lines are reversed so the result is newest first overall.
            List<String> lines = new ArrayList<>();
            for (Path file : files) {
                try {
                    List<String> fileLines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
                    Collections.reverse(fileLines);
                    lines.addAll(fileLines);
                }
                catch (IOException exception) { warn("Failed to read audit log " + file.getFileName() + ": " + exception.getMessage()); }
                if (lines.size() >= MAX_READ_LINES) break;
            }
            // A pageSize of zero or less is treated as 1.
            int size = Math.max(1, pageSize);
            // For example, 25 lines with size 10 gives 3 pages. No lines at all still gives 1
            // page.
            int totalPages = Math.max(1, (int) Math.ceil((double) lines.size() / size));
            // Continuing the example, asking for page 5 clamps to page 3, so from is 20 and to is
            // 25, and five lines are returned.
            int safePage = Math.max(1, Math.min(page, totalPages));
            int from = Math.min(lines.size(), (safePage - 1) * size);
            int to = Math.min(lines.size(), from + size);
            return new AuditPage(List.copyOf(lines.subList(from, to)), safePage, totalPages);
        }, executor);
    }

    /**
     * Decides by each file's last-modified time, not the date in its name. The count includes only
     * files that deleteIfExists actually removed.
     */
    public CompletableFuture<Integer> purgeBefore(long cutoffMillis) {
        return CompletableFuture.supplyAsync(() -> {
            if (!Files.isDirectory(directory)) return 0;
            int deleted = 0;
            try (Stream<Path> stream = Files.list(directory)) {
                for (Path file : stream.filter(path -> path.getFileName().toString().endsWith(".log")).toList()) {
                    try {
                        if (Files.getLastModifiedTime(file).toMillis() < cutoffMillis && Files.deleteIfExists(file))
                            deleted++;
                    } catch (IOException exception) { warn("Failed to purge audit file " + file.getFileName() + ": " + exception.getMessage()); }
                }
            } catch (IOException exception) { warn("Failed to scan audit directory: " + exception.getMessage()); }
            return deleted;
        }, executor);
    }

    public void shutdown() {
        executor.shutdown();
        try {
            // If the wait expires, shutdownNow interrupts the running task and drops tasks still
            // queued.
            if (!executor.awaitTermination(shutdownTimeoutSeconds, TimeUnit.SECONDS)) executor.shutdownNow();
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    private Path fileFor(long timestamp) {
        // The day is computed in the system default zone, so changing the zone changes which file
        // an entry goes to.
        LocalDate date = Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDate();
        return directory.resolve("audit-" + date + ".log");
    }

    private void warn(String message) { warning.accept("[audit] " + message); }
}
