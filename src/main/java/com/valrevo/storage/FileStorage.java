/*
 * Keeps reports, pending notices, watchlist entries, per-report evidence, the config text and CSV
 * exports as files under a data directory. Each public load, save, delete, purge and export call
 * runs as a task on one daemon thread, so file access happens in submission order. Reports use a
 * snapshot plus an append-only log: saveReport and deleteReport add one JSON line each,
 * loadReports replays the log over the snapshot, and compaction writes the merged result as a new
 * snapshot and deletes the log. Whole files are written to a temporary sibling and then moved over
 * the target. shutdown queues a final compaction before stopping the thread.
 */
package com.valrevo.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrevo.config.PluginConfig;
import com.valrevo.core.Evidence;
import com.valrevo.core.PendingNotice;
import com.valrevo.core.Report;
import com.valrevo.core.WatchEntry;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

public final class FileStorage {
    /**
     * Written into every JSON file this class produces: the report snapshot, both lists and each
     * evidence file.
     */
    private static final int SCHEMA_VERSION = 2;
    /**
     * Assumed when reports.json has no schema field; reading treats v1 and v2 alike and only warns
     * on any other number.
     */
    private static final int SCHEMA_VERSION_V1 = 1;
    private static final String REPORTS_FILE = "reports.json";
    /**
     * One JSON object per line, either a full report or a delete marker holding "op" and "id".
     */
    private static final String REPORTS_LOG_FILE = "reports.log";
    private static final String PENDING_FILE = "pending-notices.json";
    private static final String WATCHLIST_FILE = "watchlist.json";
    private static final String CONFIG_FILE = "config.yml";

    private final Path configFile;
    private final Path root;
    private final Path dataDir;
    private final Path evidenceDir;
    private final Path backupDir;
    private final Path exportDir;
    private final Consumer<String> warning;
    private final Gson gson;
    private final Gson compactGson;
    private final ExecutorService executor;
    private final long backupIntervalMillis;
    private final int maxBackups;
    private final int shutdownTimeoutSeconds;
    private final boolean backupOnSave;
    /**
     * Zero means no reports backup has been made by this instance, so the first snapshot write
     * backs up at once if a previous file exists.
     */
    private final AtomicLong lastBackupAt = new AtomicLong(0L);
    private final int compactAfterEntries;
    private final long compactIntervalMillis;

    /**
     * Zero means the compaction clock has not started; the first append or the first log clear
     * sets it.
     */
    private long lastCompactAt;
    /**
     * Counts log lines appended since the last clear. It starts at zero for each instance, even
     * when a log file already holds lines.
     */
    private int walEntriesSinceCompact;

    public FileStorage(Path pluginDataFolder, PluginConfig.Storage settings, Consumer<String> warning) {
        // Built-in defaults are used when no settings are given.
        PluginConfig.Storage effective = settings == null
                ? new PluginConfig.Storage("data", true, 5, 60L, 5, 50, 360L)
                : settings;
        // Clamped to at least 1, so a zero or negative setting compacts after every append.
        this.compactAfterEntries = Math.max(1, effective.compactAfterEntries());
        // Minutes become milliseconds, for example 60 gives 3,600,000. A negative value becomes 0,
        // which turns time-based compaction off.
        this.compactIntervalMillis = Math.max(0L, effective.compactIntervalMinutes()) * 60_000L;
        this.configFile = pluginDataFolder.resolve(CONFIG_FILE);
        // The data directory is resolved against the plugin folder. The config file is resolved
        // separately and stays in the plugin folder itself.
        this.root = pluginDataFolder.resolve(effective.directory()).normalize();
        this.dataDir = root;
        this.evidenceDir = root.resolve("evidence");
        this.backupDir = root.resolve("backups");
        this.exportDir = root.resolve("export");
        // A null sink becomes a no-op, so warn never has to check for null.
        this.warning = warning == null ? message -> {
        } : warning;
        // Pretty printing is for the snapshot and list files. serializeNulls keeps null fields
        // present in the output.
        this.gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
        // Log entries must fit on one line, so they use the non-pretty instance.
        this.compactGson = new GsonBuilder().serializeNulls().create();
        this.backupOnSave = effective.backupOnSave();
        this.maxBackups = effective.maxBackups();
        // A negative interval becomes 0, so every snapshot write makes a backup once the other
        // conditions hold.
        this.backupIntervalMillis = Math.max(0L, effective.backupIntervalMinutes()) * 60_000L;
        this.shutdownTimeoutSeconds = effective.shutdownTimeoutSeconds();
        // One thread means tasks run one at a time in order, so the compaction counters need no
        // locking. Being a daemon, it does not keep the JVM alive.
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "ValreVo-Storage");
            thread.setDaemon(true);
            return thread;
        };
        this.executor = Executors.newSingleThreadExecutor(factory);
    }

    public Path root() {
        return root;
    }

    public Path evidenceDirectory() {
        return evidenceDir;
    }

    public Path exportDirectory() {
        return exportDir;
    }

    /**
     * The snapshot is read, the log is replayed over it, and the result is sorted by id into an
     * immutable list. A snapshot that cannot be parsed makes the future fail instead of returning
     * an empty list.
     */
    public CompletableFuture<List<Report>> loadReports() {
        return supply(() -> {
            Map<Long, Report> merged = replayInto(readReportSnapshot(), readWalEntries());
            List<Report> reports = new ArrayList<>(merged.values());
            reports.sort(Comparator.comparingLong(Report::id));
            return List.copyOf(reports);
        });
    }

    /**
     * The collection is read on the calling thread. Ids of zero or less are dropped, and for a
     * duplicate id the later report wins.
     */
    public CompletableFuture<Void> saveReports(Collection<Report> reports) {
        Map<Long, Report> base = new LinkedHashMap<>();
        if (reports != null) {
            for (Report report : reports) {
                if (report != null && report.id() > 0L) {
                    base.put(report.id(), report);
                }
            }
        }
        return run(() -> {
            // Log lines not yet compacted are replayed over the given reports, so they take
            // precedence. For example, if the log holds a delete marker for #7, #7 is left out
            // even when it is in the collection. The log is cleared only after the snapshot write
            // succeeds.
            Map<Long, Report> merged = replayInto(base, readWalEntries());
            writeReportSnapshot(merged);
            clearWal();
        });
    }

    public CompletableFuture<List<PendingNotice>> loadPendingNotices() {
        // A missing file gives an empty list. A file that cannot be parsed at all makes the future
        // fail.
        return supply(() -> readList(dataDir.resolve(PENDING_FILE), "notices", PendingNotice.class,
                PendingNotice::valid, "pending notices"));
    }

    public CompletableFuture<Void> savePendingNotices(Collection<PendingNotice> notices) {
        // The copy is taken before queueing, so later changes to the caller's collection do not
        // affect the write. List.copyOf throws on a null element.
        List<PendingNotice> snapshot = notices == null ? List.of() : List.copyOf(notices);
        return run(() -> writeList(dataDir.resolve(PENDING_FILE), "notices", snapshot));
    }

    public CompletableFuture<List<WatchEntry>> loadWatchlist() {
        return supply(() -> readList(dataDir.resolve(WATCHLIST_FILE), "watches", WatchEntry.class,
                WatchEntry::valid, "watchlist entries"));
    }

    public CompletableFuture<Void> saveWatchlist(Collection<WatchEntry> entries) {
        List<WatchEntry> snapshot = entries == null ? List.of() : List.copyOf(entries);
        return run(() -> writeList(dataDir.resolve(WATCHLIST_FILE), "watches", snapshot));
    }

    /**
     * A missing report or an id of zero or less returns a completed future without touching disk.
     */
    public CompletableFuture<Void> saveReport(Report report) {
        if (report == null || report.id() <= 0L) {
            return CompletableFuture.completedFuture(null);
        }
        return appendWal(compactGson.toJson(report), report.id());
    }

    public CompletableFuture<Void> deleteReport(long reportId) {
        if (reportId <= 0L) {
            return CompletableFuture.completedFuture(null);
        }
        // Replay treats any object with an "op" field as a delete, whatever the value of that
        // field.
        JsonObject marker = new JsonObject();
        marker.addProperty("op", "delete");
        marker.addProperty("id", reportId);
        return appendWal(marker.toString(), reportId);
    }

    public CompletableFuture<Void> compactReports() {
        return run(this::compactInPlace);
    }

    /**
     * With an empty log nothing is written, so the snapshot, its savedAt and the backups stay as
     * they are.
     */
    private void compactInPlace() throws IOException {
        List<String> pending = readWalEntries();
        if (pending.isEmpty()) {
            return;
        }
        Map<Long, Report> merged = replayInto(readReportSnapshot(), pending);
        writeReportSnapshot(merged);
        clearWal();
    }

    /**
     * Either limit triggers compaction. With a limit of 50 entries, the 50th append compacts. With
     * a 60-minute interval, an append 61 minutes after the clock started compacts even if it is
     * the only entry.
     */
    private void maybeCompactAfterAppend() throws IOException {
        long now = System.currentTimeMillis();
        boolean entryThreshold = walEntriesSinceCompact >= compactAfterEntries;
        boolean timeThreshold = compactIntervalMillis > 0L
                && lastCompactAt > 0L
                && (now - lastCompactAt) >= compactIntervalMillis;
        if (entryThreshold || timeThreshold) {
            compactInPlace();
        }
    }

    private CompletableFuture<Void> appendWal(String line, long reportId) {
        return run(() -> {
            Path logFile = dataDir.resolve(REPORTS_LOG_FILE);
            Files.createDirectories(logFile.getParent());
            // Starting the clock at the first append measures the interval from that append, not
            // from time zero.
            if (lastCompactAt == 0L) {
                lastCompactAt = System.currentTimeMillis();
            }
            // The count goes up before the line is written, so it includes an append whose write
            // then fails.
            walEntriesSinceCompact++;
            appendLine(logFile, line);
            // Compaction runs inside the same task, after the line is on disk.
            maybeCompactAfterAppend();
        });
    }

    /**
     * Callers run this only after the snapshot has been written. A failed snapshot write throws
     * first, so the log survives.
     */
    private void clearWal() throws IOException {
        Files.deleteIfExists(dataDir.resolve(REPORTS_LOG_FILE));
        walEntriesSinceCompact = 0;
        lastCompactAt = System.currentTimeMillis();
    }

    /**
     * The previous file is backed up before it is replaced. Reports are written in ascending id
     * order whatever the map order.
     */
    private void writeReportSnapshot(Map<Long, Report> snapshot) throws IOException {
        Files.createDirectories(dataDir);
        Path target = dataDir.resolve(REPORTS_FILE);
        if (backupOnSave) {
            backupIfNeeded(target);
        }
        JsonObject rootObject = new JsonObject();
        rootObject.addProperty("schema", SCHEMA_VERSION);
        rootObject.addProperty("savedAt", Instant.now().toString());
        JsonArray array = new JsonArray();
        List<Long> ids = new ArrayList<>(snapshot.keySet());
        ids.sort(Long::compare);
        for (Long id : ids) {
            array.add(gson.toJsonTree(snapshot.get(id)));
        }
        rootObject.add("reports", array);
        writeAtomically(target, writer -> gson.toJson(rootObject, writer));
    }

    /**
     * The snapshot is copied into a new map, because readReportSnapshot may return an immutable
     * Map.of. Lines are applied in order, so the last one wins: saving #3, deleting #3 and saving
     * #3 again leaves #3 with its last content. Deleting an absent id changes nothing. Each line
     * fails on its own, so one bad line does not stop the replay.
     */
    private Map<Long, Report> replayInto(Map<Long, Report> snapshot, List<String> walLines) {
        Map<Long, Report> merged = new LinkedHashMap<>(snapshot);
        for (String line : walLines) {
            if (line.isBlank()) {
                continue;
            }
            try {
                JsonElement element = JsonParser.parseString(line);
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject object = element.getAsJsonObject();
                // Lines carrying an "op" field are delete markers
                if (object.has("op")) {
                    // A marker without "id" throws here; the catch below logs it as a corrupt
                    // line.
                    merged.remove(object.get("id").getAsLong());
                    continue;
                }
                Report report = gson.fromJson(object, Report.class);
                if (report == null || report.id() <= 0L || report.targetName().isBlank()) {
                    warn("Skipped an invalid write-ahead log entry");
                    continue;
                }
                merged.put(report.id(), report);
            } catch (RuntimeException exception) {
                warn("Skipped a corrupt write-ahead log line: " + exception.getMessage());
            }
        }
        return merged;
    }

    /**
     * A missing file gives an empty map. Bad entries are skipped one by one, but a file whose root
     * cannot be parsed throws.
     */
    private Map<Long, Report> readReportSnapshot() {
        Path file = dataDir.resolve(REPORTS_FILE);
        if (!Files.isRegularFile(file)) {
            return Map.of();
        }
        Map<Long, Report> snapshot = new LinkedHashMap<>();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject rootObject = JsonParser.parseReader(reader).getAsJsonObject();
            int version = rootObject.has("schema") ? rootObject.get("schema").getAsInt() : SCHEMA_VERSION_V1;
            // A missing or non-array "reports" field gives no reports and raises no error.
            JsonArray array = rootObject.has("reports") && rootObject.get("reports").isJsonArray()
                    ? rootObject.getAsJsonArray("reports") : new JsonArray();
            for (JsonElement element : array) {
                try {
                    Report report = gson.fromJson(element, Report.class);
                    if (report == null || report.id() <= 0L || report.targetName().isBlank()) {
                        warn("Skipped an invalid report entry in " + REPORTS_FILE);
                        continue;
                    }
                    snapshot.put(report.id(), report);
                } catch (RuntimeException exception) {
                    warn("Skipped a corrupt report entry: " + exception.getMessage());
                }
            }
            // An unknown schema is only warned about; its entries have already been parsed the
            // same way as v1 and v2.
            if (version != SCHEMA_VERSION && version != SCHEMA_VERSION_V1) {
                warn(REPORTS_FILE + " has unknown schema " + version + "; treating it as a v1 snapshot");
            }
        } catch (IOException | RuntimeException exception) {
            // Thrown, not taken as empty, so a compaction never writes over a file it could not read.
            throw new IllegalStateException("Failed to read " + REPORTS_FILE + ": " + exception.getMessage(), exception);
        }
        return snapshot;
    }

    /**
     * Unlike the snapshot, an unreadable log is reported and treated as empty.
     */
    private List<String> readWalEntries() {
        Path file = dataDir.resolve(REPORTS_LOG_FILE);
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        List<String> lines = new ArrayList<>();
        try {
            lines.addAll(Files.readAllLines(file, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            warn("Failed to read " + REPORTS_LOG_FILE + ": " + exception.getMessage());
            return List.of();
        }
        // Only trailing blank lines are trimmed. Blank lines between entries stay and are skipped
        // during replay.
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isBlank()) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    /**
     * Lines end with the platform separator; Files.readAllLines accepts both \n and \r\n when the
     * log is read back.
     */
    private void appendLine(Path target, String line) throws IOException {
        try (Writer output = Files.newBufferedWriter(
                target,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND,
                StandardOpenOption.WRITE)) {
            output.write(line);
            output.write(System.lineSeparator());
        }
    }

    /**
     * A missing config file gives an empty string. Read errors make the future fail.
     */
    public CompletableFuture<String> readConfigText() {
        return supply(() -> {
            try {
                return Files.isRegularFile(configFile)
                        ? Files.readString(configFile, StandardCharsets.UTF_8)
                        : "";
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
    }

    /**
     * A null text writes an empty file. A backup is made only when asked for, when the keep count
     * is positive and when the file already exists.
     */
    public CompletableFuture<Void> writeConfigText(String text, boolean backup, int keepBackups) {
        String content = text == null ? "" : text;
        return run(() -> {
            if (backup && keepBackups > 0 && Files.isRegularFile(configFile)) {
                backupConfig(keepBackups);
            }
            writeAtomically(configFile, writer -> writer.write(content));
        });
    }

    /**
     * The check runs inside the task, so invalid evidence still queues a task and then completes
     * normally without writing.
     */
    public CompletableFuture<Void> saveEvidence(Evidence evidence) {
        return run(() -> {
            if (evidence == null || evidence.reportId() <= 0L) {
                return;
            }
            Files.createDirectories(evidenceDir);
            JsonObject rootObject = new JsonObject();
            rootObject.addProperty("schema", SCHEMA_VERSION);
            rootObject.add("evidence", gson.toJsonTree(evidence));
            writeAtomically(evidenceFile(evidence.reportId()), writer -> gson.toJson(rootObject, writer));
        });
    }

    /**
     * Every failure becomes an empty Optional plus a warning, so this future never fails because
     * of a bad file. A missing or null "evidence" field is also empty.
     */
    public CompletableFuture<Optional<Evidence>> loadEvidence(long reportId) {
        return supply(() -> {
            Path file = evidenceFile(reportId);
            if (!Files.isRegularFile(file)) {
                return Optional.empty();
            }
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonObject rootObject = JsonParser.parseReader(reader).getAsJsonObject();
                JsonElement element = rootObject.get("evidence");
                if (element == null || element.isJsonNull()) {
                    return Optional.empty();
                }
                return Optional.ofNullable(gson.fromJson(element, Evidence.class));
            } catch (IOException | RuntimeException exception) {
                warn("Failed to read evidence #" + reportId + ": " + exception.getMessage());
                return Optional.empty();
            }
        });
    }

    /**
     * Returns true only if the file existed and was deleted; an I/O error gives false.
     */
    public CompletableFuture<Boolean> deleteEvidence(long reportId) {
        return supply(() -> {
            try {
                return Files.deleteIfExists(evidenceFile(reportId));
            } catch (IOException exception) {
                warn("Failed to delete evidence #" + reportId + ": " + exception.getMessage());
                return false;
            }
        });
    }

    /**
     * The age comes from each file's modification time, and the comparison is strict. Every
     * regular file in the directory is a candidate, whatever its name. A failure on one file is
     * warned about and does not stop the others.
     */
    public CompletableFuture<Integer> purgeEvidenceBefore(long cutoffMillis) {
        return supply(() -> {
            if (!Files.isDirectory(evidenceDir)) {
                return 0;
            }
            int deleted = 0;
            try (Stream<Path> stream = Files.list(evidenceDir)) {
                List<Path> files = stream.filter(Files::isRegularFile).toList();
                for (Path file : files) {
                    try {
                        if (Files.getLastModifiedTime(file).toMillis() < cutoffMillis
                                && Files.deleteIfExists(file)) {
                            deleted++;
                        }
                    } catch (IOException exception) {
                        warn("Failed to purge evidence " + file.getFileName() + ": " + exception.getMessage());
                    }
                }
            } catch (IOException exception) {
                warn("Failed to scan evidence directory: " + exception.getMessage());
            }
            return deleted;
        });
    }

    /**
     * The copy is taken on the calling thread. The file name has second precision, so two exports
     * in the same second write the same name and the later one replaces the earlier.
     */
    public CompletableFuture<Path> exportCsv(Collection<Report> reports) {
        List<Report> snapshot = reports == null ? List.of() : List.copyOf(reports);
        return supply(() -> {
            try {
                Files.createDirectories(exportDir);
                String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
                        .withZone(ZoneId.systemDefault())
                        .format(Instant.now());
                Path target = exportDir.resolve("reports-" + timestamp + ".csv");
                writeAtomically(target, writer -> {
                    // Byte order mark ahead of the CSV content
                    writer.write('\ufeff');
                    writer.write(CsvExporter.toCsv(snapshot));
                });
                return target;
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        });
    }

    /**
     * Only .json files are removed, which covers report backups but leaves the .yml config
     * backups. lastBackupAt is not reset, so the next backup still waits out the interval.
     */
    public CompletableFuture<Integer> purgeBackups() {
        return supply(() -> {
            if (!Files.isDirectory(backupDir)) {
                return 0;
            }
            int deleted = 0;
            try (Stream<Path> stream = Files.list(backupDir)) {
                for (Path file : stream.filter(path -> path.getFileName().toString().endsWith(".json")).toList()) {
                    if (Files.deleteIfExists(file)) {
                        deleted++;
                    }
                }
            } catch (IOException exception) {
                warn("Failed to purge backups: " + exception.getMessage());
            }
            return deleted;
        });
    }

    /**
     * The final compaction is queued behind every task already submitted. It is rejected only if
     * the executor is already shut down, so a repeated call does no harm.
     */
    public void shutdown() {
        try {
            compactReports();
        } catch (RejectedExecutionException ignored) {
        }
        executor.shutdown();
        try {
            // The wait is at least one second. On timeout, shutdownNow interrupts the running task
            // and drops any tasks still queued.
            if (!executor.awaitTermination(Math.max(1, shutdownTimeoutSeconds), TimeUnit.SECONDS)) {
                warn("Storage did not finish within " + shutdownTimeoutSeconds + "s; pending writes may be lost");
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    /**
     * awaitTermination returns true only after shutdown has been called and the queue has drained;
     * before that it waits out the full timeout and returns false.
     */
    public boolean awaitIdle(long timeout, TimeUnit unit) {
        try {
            return executor.awaitTermination(timeout, unit);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private Path evidenceFile(long reportId) {
        return evidenceDir.resolve("evidence-" + reportId + ".json");
    }

    /**
     * field names the JSON array to read, and label is used only in warnings. Entries that fail
     * valid are skipped, not kept.
     */
    private <T> List<T> readList(Path file, String field, Class<T> type, Predicate<T> valid, String label) {
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject rootObject = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray array = rootObject.has(field) && rootObject.get(field).isJsonArray()
                    ? rootObject.getAsJsonArray(field) : new JsonArray();
            List<T> values = new ArrayList<>();
            for (JsonElement element : array) {
                try {
                    T value = gson.fromJson(element, type);
                    // Invalid or corrupt entries are skipped one by one. A file that cannot be
                    // parsed at all fails the load, so it is not saved over as an empty list.
                    if (value == null || !valid.test(value)) {
                        warn("Skipped an invalid entry in " + label);
                        continue;
                    }
                    values.add(value);
                } catch (RuntimeException exception) {
                    warn("Skipped a corrupt entry in " + label + ": " + exception.getMessage());
                }
            }
            return List.copyOf(values);
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Failed to read " + label + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * Unlike report snapshots, list files get no backup before they are replaced.
     */
    private <T> void writeList(Path target, String field, Collection<T> values) throws IOException {
        JsonObject rootObject = new JsonObject();
        rootObject.addProperty("schema", SCHEMA_VERSION);
        rootObject.addProperty("savedAt", Instant.now().toString());
        JsonArray array = new JsonArray();
        for (T value : values) {
            array.add(gson.toJsonTree(value));
        }
        rootObject.add(field, array);
        writeAtomically(target, writer -> gson.toJson(rootObject, writer));
    }

    /**
     * Nothing is done when there is no previous file or backups are off. With a 60-minute interval
     * and a backup at 10:00, a save at 10:30 is skipped and one at 11:00 makes a new backup.
     * Failures are only warned about, so the snapshot write still goes ahead.
     */
    private void backupIfNeeded(Path reportsFile) {
        if (!Files.isRegularFile(reportsFile) || maxBackups <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        long last = lastBackupAt.get();
        if (last != 0L && now - last < backupIntervalMillis) {
            return;
        }
        try {
            Files.createDirectories(backupDir);
            String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(now));
            // The file name has second precision, so a second backup in the same second replaces
            // the first.
            Path backup = backupDir.resolve("reports-" + timestamp + ".json");
            Files.copy(reportsFile, backup, StandardCopyOption.REPLACE_EXISTING);
            lastBackupAt.set(now);
            rotateBackups();
        } catch (IOException exception) {
            warn("Failed to create reports backup: " + exception.getMessage());
        }
    }

    /**
     * The fixed-width timestamp makes name order chronological, so the reversed sort puts the
     * newest first. For example, with maxBackups 5 and seven files, positions 5 and 6, the two
     * oldest, are deleted. An I/O error stops the loop and is warned about.
     */
    private void rotateBackups() {
        try (Stream<Path> stream = Files.list(backupDir)) {
            List<Path> backups = stream
                    .filter(path -> path.getFileName().toString().startsWith("reports-"))
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing((Path path) -> path.getFileName().toString()).reversed())
                    .toList();
            for (int index = maxBackups; index < backups.size(); index++) {
                Files.deleteIfExists(backups.get(index));
            }
        } catch (IOException exception) {
            warn("Failed to rotate backups: " + exception.getMessage());
        }
    }

    /**
     * Millisecond names make clashes less likely than for report backups. Errors are thrown, so a
     * failed backup fails writeConfigText before the config is changed.
     */
    private void backupConfig(int keep) throws IOException {
        Files.createDirectories(backupDir);
        String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")
                .withZone(ZoneId.systemDefault())
                .format(Instant.now());
        Path backup = backupDir.resolve("config-" + timestamp + ".yml");
        Files.copy(configFile, backup, StandardCopyOption.REPLACE_EXISTING);
        try (Stream<Path> stream = Files.list(backupDir)) {
            List<Path> backups = stream
                    .filter(path -> path.getFileName().toString().startsWith("config-"))
                    .filter(path -> path.getFileName().toString().endsWith(".yml"))
                    .sorted(Comparator.comparing((Path path) -> path.getFileName().toString()).reversed())
                    .toList();
            for (int index = keep; index < backups.size(); index++) {
                Files.deleteIfExists(backups.get(index));
            }
        }
    }

    /**
     * The temporary file sits in the same directory, so the move can be atomic; a plain replacing
     * move is used where the file system does not support that. If the content writer throws, the
     * target is left as it was, and the partial temporary file is truncated by the next write.
     */
    private void writeAtomically(Path target, ContentWriter writer) throws IOException {
        Files.createDirectories(target.getParent());
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try (Writer output = Files.newBufferedWriter(
                temporary,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE)) {
            writer.write(output);
        }
        try {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file no longer exists; this removes it only
            // when the move failed.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Any throwable is warned about and completes the future exceptionally; the storage thread
     * carries on with later tasks. After shutdown, submitting throws RejectedExecutionException on
     * the caller.
     */
    private CompletableFuture<Void> run(IoRunnable task) {
        return CompletableFuture.runAsync(() -> {
            try {
                task.run();
            } catch (Throwable throwable) {
                warn("Storage write failed: " + throwable.getMessage());
                throw new CompletionException(throwable);
            }
        }, executor);
    }

    /**
     * Handles errors the same way as run, but with a read-failure message.
     */
    private <T> CompletableFuture<T> supply(Supplier<T> task) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return task.get();
            } catch (Throwable throwable) {
                warn("Storage read failed: " + throwable.getMessage());
                throw new CompletionException(throwable);
            }
        }, executor);
    }

    private void warn(String message) {
        warning.accept("[storage] " + message);
    }

    /**
     * Lets task lambdas throw IOException, which Runnable does not allow.
     */
    @FunctionalInterface
    private interface IoRunnable {
        void run() throws IOException;
    }

    /**
     * Lets a write callback throw IOException into writeAtomically.
     */
    @FunctionalInterface
    private interface ContentWriter {
        void write(Writer output) throws IOException;
    }
}
