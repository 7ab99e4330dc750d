/*
 * Edits config.yml from inside the game one key at a time. load reads the file through storage,
 * parses it and marks the service ready. set and reset check their input and hand a value to
 * apply, which builds a candidate config, rejects it if the loader changed the value or added
 * warnings, applies it to the plugin and writes the file asynchronously. document and values
 * describe the last file read or written, and the saving flag lets only one edit run at a time.
 */
package com.valrevo.service;

import com.valrevo.ValreVoPlugin;
import com.valrevo.config.ConfigKey;
import com.valrevo.config.ConfigLoader;
import com.valrevo.config.MapConfigSource;
import com.valrevo.config.PluginConfig;
import com.valrevo.config.YamlDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;

public final class ConfigEditService {
    /**
     * DISABLED means the editor is off and the key is outside config-editor., LOADING that no load
     * has succeeded yet, BUSY that another edit is still saving, and REJECTED that the loader
     * altered the value or added warnings.
     */
    public enum Status {
        OK,
        DISABLED,
        LOADING,
        BUSY,
        UNKNOWN,
        INVALID,
        REJECTED,
        WRITE_FAILED
    }

    public record Result(
            Status status,
            String key,
            String oldValue,
            String newValue,
            String reason,
            boolean reset,
            boolean restartRequired
    ) {
        public boolean ok() { return status == Status.OK; }

        static Result changed(String key, String oldValue, String newValue,
                              boolean reset, boolean restartRequired) {
            return new Result(Status.OK, key, oldValue, newValue, "", reset, restartRequired);
        }

        /**
         * Failed results carry blank old and new values, and a null reason becomes "".
         */
        static Result failed(Status status, String key, String reason) {
            return new Result(status, key, "", "", reason == null ? "" : reason, false, false);
        }
    }

    private final ValreVoPlugin plugin;
    /**
     * Loaded from an empty map, so each key holds whatever the loader produces when nothing is
     * set; reset uses it as the fallback, and the no-op consumer discards the warnings this
     * produces.
     */
    private final PluginConfig defaults;
    /**
     * Stays false after a failed read or parse, so every edit returns LOADING until a later load
     * succeeds.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);
    private final AtomicBoolean saving = new AtomicBoolean(false);
    /**
     * The raw text and parsed tree of config.yml; apply works on copies and replaces both only
     * after a successful write.
     */
    private volatile String document = "";
    private volatile Map<String, Object> values = Map.of();

    public ConfigEditService(ValreVoPlugin plugin) {
        this.plugin = plugin;
        this.defaults = new ConfigLoader(ignored -> {})
                .load(new MapConfigSource(Map.of()));
    }

    public void load() {
        // Cleared before the read starts, so edits made while the read is pending get LOADING
        // instead of using the old text.
        ready.set(false);
        // The callback can run on whichever thread completes the storage future; document and
        // values are volatile so other threads see the new pair.
        plugin.storage().readConfigText().whenComplete((text, error) -> {
            if (error != null) {
                plugin.warning("Failed to read config.yml for the online editor: "
                        + rootMessage(error));
                return;
            }
            if (text == null || text.isBlank()) {
                plugin.warning("config.yml is empty; online editing is disabled until it exists");
                return;
            }
            try {
                Map<String, Object> parsed = YamlDocument.parse(text);
                // Assigned only after parsing succeeds, so an unparsable file leaves the previous
                // text and values in place.
                document = text;
                values = parsed;
                ready.set(true);
            } catch (RuntimeException exception) {
                plugin.warning("config.yml cannot be edited in game: " + exception.getMessage());
            }
        });
    }

    public boolean ready() { return ready.get(); }
    public PluginConfig defaults() { return defaults; }

    public CompletableFuture<Result> set(ConfigKey key, String raw) {
        if (key == null) {
            return CompletableFuture.completedFuture(Result.failed(Status.UNKNOWN, "", ""));
        }
        if (!ready.get()) {
            return CompletableFuture.completedFuture(Result.failed(Status.LOADING, key.path(), ""));
        }
        if (!allowed(key)) {
            return CompletableFuture.completedFuture(Result.failed(Status.DISABLED, key.path(), ""));
        }
        // Example: with maxValueLength 256, a 300-character value returns INVALID before parsing;
        // a null raw skips this check and goes to key.parse.
        int maxLength = plugin.config().configEditor().maxValueLength();
        if (raw != null && raw.length() > maxLength) {
            return CompletableFuture.completedFuture(Result.failed(Status.INVALID, key.path(),
                    "value is longer than " + maxLength + " characters"));
        }
        Object parsed;
        try {
            parsed = key.parse(raw);
        } catch (IllegalArgumentException exception) {
            return CompletableFuture.completedFuture(
                    Result.failed(Status.INVALID, key.path(), exception.getMessage()));
        }
        return apply(key, parsed, false);
    }

    public CompletableFuture<Result> reset(ConfigKey key) {
        if (key == null) {
            return CompletableFuture.completedFuture(Result.failed(Status.UNKNOWN, "", ""));
        }
        if (!ready.get()) {
            return CompletableFuture.completedFuture(Result.failed(Status.LOADING, key.path(), ""));
        }
        if (!allowed(key)) {
            return CompletableFuture.completedFuture(Result.failed(Status.DISABLED, key.path(), ""));
        }
        // The fallback is the value the loader gives with every key absent, not anything read from
        // the file.
        Object fallback = key.current(defaults);
        if (fallback == null) {
            return CompletableFuture.completedFuture(
                    Result.failed(Status.INVALID, key.path(), "no default value"));
        }
        return apply(key, fallback, true);
    }

    private CompletableFuture<Result> apply(ConfigKey key, Object parsed, boolean reset) {
        // compareAndSet claims the single edit slot. Every path after it clears saving, either at
        // once or when the write finishes.
        if (!saving.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(Result.failed(Status.BUSY, key.path(), ""));
        }
        PluginConfig previous = plugin.config();
        String oldText = document;
        try {
            // A deep copy is edited, so a rejected value leaves values untouched.
            Map<String, Object> candidate = YamlDocument.deepCopy(values);
            YamlDocument.setValue(candidate, key.path(), parsed);

            // Warnings the current file already produces are not blamed on the new value
            List<String> baselineWarnings = new ArrayList<>();
            // Loading the current values gives the baseline warnings, and only warnings missing
            // from it count against the edit.
            new ConfigLoader(baselineWarnings::add).load(new MapConfigSource(values));

            List<String> warnings = new ArrayList<>();
            PluginConfig updated = new ConfigLoader(warnings::add)
                    .load(new MapConfigSource(candidate));
            // Example: if the current file already warns about key a and the new value adds a
            // warning about key b, introduced holds only the b warning.
            List<String> introduced = warnings.stream()
                    .filter(warning -> !baselineWarnings.contains(warning))
                    .toList();

            Object effective = key.current(updated);
            // matches compares the requested value with what the loader kept, so a value it
            // clamped or replaced is rejected even without a new warning.
            if (!key.matches(parsed, effective) || !introduced.isEmpty()) {
                saving.set(false);
                return CompletableFuture.completedFuture(Result.failed(Status.REJECTED, key.path(),
                        rejectionReason(warnings, introduced, key.path())));
            }

            // The new text comes from editing the last file text at the key's path and is parsed
            // again, so values will match what is written to disk.
            String newText = YamlDocument.set(oldText, key.path(), effective);
            Map<String, Object> normalized = YamlDocument.parse(newText);
            // The old display value is read from the live config before applyConfig replaces it.
            String oldDisplay = key.display(key.current(previous));
            String newDisplay = key.display(effective);

            // The new config takes effect before the write finishes; if the write then fails,
            // revert schedules the previous config back.
            plugin.applyConfig(updated);
            // Backup settings come from the updated config, so an edit to them already applies to
            // this save.
            PluginConfig.ConfigEditor editor = updated.configEditor();
            CompletableFuture<Void> write = plugin.storage().writeConfigText(
                    newText, editor.backupOnSave(), editor.maxBackups());
            return write.handle((ignored, error) -> {
                saving.set(false);
                if (error != null) {
                    String reason = rootMessage(error);
                    revert(previous);
                    return Result.failed(Status.WRITE_FAILED, key.path(), reason);
                }
                // document and values advance only on a successful write, so a failed write leaves
                // the editor on the old file text.
                document = newText;
                values = normalized;
                return Result.changed(key.path(), oldDisplay, newDisplay,
                        reset, key.restartRequired());
            });
        } catch (RuntimeException exception) {
            saving.set(false);
            return CompletableFuture.completedFuture(
                    Result.failed(Status.INVALID, key.path(), rootMessage(exception)));
        }
    }

    private boolean allowed(ConfigKey key) {
        // Keys under config-editor. stay editable while the editor is disabled, so it can be
        // switched back on in game.
        return plugin.config().configEditor().enabled()
                || key.path().startsWith("config-editor.");
    }

    private void revert(PluginConfig previous) {
        // Nothing is restored once the plugin is disabled, since the Bukkit scheduler rejects
        // tasks from a disabled plugin.
        if (previous == null || !plugin.isEnabled()) return;
        try {
            // The restore runs on the main server thread, because the write callback may complete
            // on another thread.
            Bukkit.getScheduler().runTask(plugin, () -> plugin.applyConfig(previous));
        } catch (RuntimeException exception) {
            plugin.warning("Could not restore the previous config: " + exception.getMessage());
        }
    }

    private static String rejectionReason(List<String> warnings, List<String> introduced, String path) {
        // Preference order: a new warning naming the key's path, then any new warning, then any
        // warning naming the path, then a generic message.
        for (String warning : introduced) {
            if (warning.contains(path)) return clean(warning);
        }
        if (!introduced.isEmpty()) return clean(introduced.get(0));
        for (String warning : warnings) {
            if (warning.contains(path)) return clean(warning);
        }
        return "value was clamped or replaced by validation";
    }

    private static String clean(String warning) {
        // Removes the "[config] " tag so the reason shown to the player is just the warning text.
        return warning == null ? "" : warning.replace("[config] ", "").trim();
    }

    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        // Unwraps CompletionException layers added by the futures so the reason names the
        // underlying error; an exception without a message falls back to its class's simple name.
        while (current instanceof CompletionException
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null
                ? current.getClass().getSimpleName()
                : current.getMessage();
    }
}
