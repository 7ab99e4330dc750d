/*
 * Starts the reporting plugin, builds everything it needs and hands the pieces to each other.
 * onEnable runs in a fixed order: it writes the default files, loads config and messages, creates
 * storage, builds the core services and then the rest, registers commands, permissions and
 * listeners, starts the timers, and finally loads saved reports asynchronously. Services get the
 * plugin itself and reach one another through its accessors. reloadAll and applyConfig swap in a
 * new config and rebuild the core services, evidence listeners and timers. onDisable cancels the
 * timers, then saves state and shuts storage down.
 */
package com.valrevo;

import com.valrevo.command.CommandRegistrar;
import com.valrevo.command.ReportCommand;
import com.valrevo.command.ReportsCommand;
import com.valrevo.config.BukkitConfigSource;
import com.valrevo.config.ConfigLoader;
import com.valrevo.config.PluginConfig;
import com.valrevo.core.AuditEntry;
import com.valrevo.core.CategoryRegistry;
import com.valrevo.core.InputValidator;
import com.valrevo.core.RateLimiter;
import com.valrevo.core.Report;
import com.valrevo.core.ReportRepository;
import com.valrevo.core.ReportSubmissionService;
import com.valrevo.gui.GuiClickListener;
import com.valrevo.gui.GuiService;
import com.valrevo.i18n.Messages;
import com.valrevo.listener.BlockBreakEvidenceListener;
import com.valrevo.listener.ChatEvidenceListener;
import com.valrevo.listener.ChatInputListener;
import com.valrevo.listener.MovementEvidenceListener;
import com.valrevo.listener.PlayerSessionListener;
import com.valrevo.service.AutoDetectService;
import com.valrevo.service.ChatInputService;
import com.valrevo.service.ConfigEditService;
import com.valrevo.service.EvidenceService;
import com.valrevo.service.MaintenanceService;
import com.valrevo.service.NotificationService;
import com.valrevo.service.PendingNoticeService;
import com.valrevo.service.PunishmentService;
import com.valrevo.service.ReportService;
import com.valrevo.service.ReportViewService;
import com.valrevo.service.WatchlistService;
import com.valrevo.service.WebhookService;
import com.valrevo.storage.AuditStorage;
import com.valrevo.storage.FileStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class ValreVoPlugin extends JavaPlugin {
    /**
     * These fields are replaced whenever config changes, so they are volatile: asynchronous timer
     * tasks then see the newest instance and never a half-published one.
     */
    private volatile PluginConfig config;
    private volatile Messages messages;
    private volatile InputValidator validator;
    private volatile RateLimiter rateLimiter;
    private volatile ReportSubmissionService submissionService;
    private ReportRepository repository;
    private FileStorage storage;
    private AuditStorage auditStorage;
    private EvidenceService evidence;
    private NotificationService notification;
    private PendingNoticeService offlineNotices;
    private WatchlistService watchlist;
    private ConfigEditService configEditor;
    private WebhookService webhook;
    private PunishmentService punishment;
    private ChatInputService chatInput;
    private ReportService reportService;
    private AutoDetectService autoDetect;
    private MaintenanceService maintenance;
    private GuiService gui;
    private ReportViewService view;

    /**
     * Holds exactly the evidence listeners this class registered, so applyEvidenceListeners can
     * unregister them on reapply without touching the base listeners.
     */
    private final List<Listener> evidenceListeners = new ArrayList<>();
    /**
     * Timer handles are kept so cancelTasks can stop them before rescheduling. A handle stays null
     * while its timer is not scheduled.
     */
    private BukkitTask chatExpiryTask;
    private BukkitTask maintenanceTask;
    private BukkitTask autoDetectTask;
    private BukkitTask overdueTask;

    @Override
    public void onEnable() {
        // Default files must exist on disk before loadConfiguration reads config.yml and the
        // language files.
        saveDefaultResources();
        loadConfiguration();

        // The repository starts empty, so the rate limiter seeding in rebuildCoreServices sees no
        // reports here. Saved reports arrive later through loadData.
        repository = new ReportRepository();
        // Storage reads its settings from config.storage(), so it can only be built after
        // loadConfiguration has set config.
        storage = new FileStorage(getDataFolder().toPath(), config.storage(), this::warning);
        auditStorage = new AuditStorage(
                getDataFolder().toPath(),
                true,
                config.storage().shutdownTimeoutSeconds(),
                this::warning
        );

        rebuildCoreServices();
        // Evidence is built before autoDetect because AutoDetectService receives it directly
        // rather than through the accessor.
        evidence = new EvidenceService(this);

        webhook = new WebhookService(this);
        offlineNotices = new PendingNoticeService(this);
        watchlist = new WatchlistService(this);
        configEditor = new ConfigEditService(this);
        notification = new NotificationService(this);
        punishment = new PunishmentService(this);
        chatInput = new ChatInputService(this);
        autoDetect = new AutoDetectService(this, evidence);
        maintenance = new MaintenanceService(this);
        reportService = new ReportService(this);
        // gui must exist before registerBaseListeners, which hands it straight to
        // GuiClickListener.
        gui = new GuiService(this);
        view = new ReportViewService(this);

        // Registration comes after every service is constructed, because commands and listeners
        // are built with this plugin and its services.
        registerPermissions();
        registerCommands();
        registerBaseListeners();
        applyEvidenceListeners();
        scheduleTasks();
        // loadData completes asynchronously, so for a short time after enable the repository may
        // still be empty while commands are already live.
        loadData();
        offlineNotices.load();
        watchlist.load();
        configEditor.load();

        getLogger().info("ValreVo enabled with " + config.categories().size()
                + " categories; evidence layer " + (config.evidence().enabled() ? "enabled" : "disabled"));
    }

    @Override
    public void onDisable() {
        // Timers are cancelled first so no maintenance or auto-detect run overlaps the flushing
        // and shutdown below. The null checks let this run after an onEnable that stopped partway.
        cancelTasks();
        if (chatInput != null) {
            chatInput.clear();
        }
        if (evidence != null) {
            evidence.shutdown();
        }
        // Reports, notices and the watchlist are saved before the audit and file storage shut
        // down.
        if (reportService != null && repository != null) {
            reportService.flush();
        }
        if (offlineNotices != null) {
            offlineNotices.save();
        }
        if (watchlist != null) {
            watchlist.save();
        }
        if (auditStorage != null) {
            auditStorage.shutdown();
        }
        if (storage != null) {
            storage.shutdown();
        }
    }

    private void saveDefaultResources() {
        // saveDefaultConfig leaves an existing config.yml untouched, so admin edits survive
        // restarts.
        saveDefaultConfig();
        saveResourceIfMissing("lang/zh_CN.yml");
        saveResourceIfMissing("lang/en_US.yml");
    }

    /**
     * Copies a bundled file into the data folder only when no regular file is already there. If
     * saveResource rejects the path because the jar lacks it, a warning is logged and enable
     * carries on.
     */
    private void saveResourceIfMissing(String resourcePath) {
        Path target = getDataFolder().toPath().resolve(resourcePath);
        if (Files.isRegularFile(target)) {
            return;
        }
        try {
            saveResource(resourcePath, false);
        } catch (IllegalArgumentException exception) {
            getLogger().warning("Bundled resource " + resourcePath + " is missing: " + exception.getMessage());
        }
    }

    private void loadConfiguration() {
        // reloadConfig re-reads config.yml from disk so that getConfig reflects manual edits.
        // ConfigLoader reports problems through warning instead of failing.
        reloadConfig();
        PluginConfig loaded = new ConfigLoader(this::warning).load(new BukkitConfigSource(getConfig()));
        this.config = loaded;
        loadMessages(loaded);
    }

    /**
     * Resolves lang/<language>.yml, for example language zh_CN gives lang/zh_CN.yml. If that file
     * is missing, en_US.yml serves as the primary file. The en_US file is always passed as the
     * fallback too.
     */
    private void loadMessages(PluginConfig loaded) {
        Path primary = getDataFolder().toPath().resolve("lang").resolve(loaded.language() + ".yml");
        Path fallback = getDataFolder().toPath().resolve("lang").resolve("en_US.yml");
        if (!Files.isRegularFile(primary)) {
            warning("Language file " + primary.getFileName() + " not found; using en_US.yml");
            primary = fallback;
        }
        this.messages = Messages.load(primary, fallback, this::warning);
    }

    private void rebuildCoreServices() {
        // All three core objects are built from one config snapshot, so a concurrent config swap
        // cannot mix settings among them.
        PluginConfig current = config;
        validator = new InputValidator(current.validatorSettings());
        rateLimiter = new RateLimiter(current.rateLimitPolicy(), Clock.systemDefaultZone(), ZoneId.systemDefault());
        if (repository != null) {
            // Seeding with the current reports keeps existing submissions counting toward limits
            // after a rebuild. Without it, a reload would reset every player's quota.
            rateLimiter.seed(repository.all());
        }
        submissionService = new ReportSubmissionService(repository, rateLimiter, validator,
                current.categoryRegistry(), current.submissionSettings(), Clock.systemDefaultZone());
    }

    private void loadData() {
        // The callback runs on whichever thread completes the future. On failure the repository is
        // still seeded, with an empty list, so it is initialised either way, but the rate limiter
        // is not seeded.
        storage.loadReports().whenComplete((loaded, throwable) -> {
            if (throwable != null) {
                warning("Failed to load reports: " + rootMessage(throwable));
                repository.seed(List.of());
                return;
            }
            repository.seed(loaded);
            rateLimiter.seed(loaded);
            getLogger().info("Loaded " + loaded.size() + " reports");
        });
    }

    /**
     * Re-reads everything from disk. Commands, permissions and base listeners are not
     * re-registered, and storage keeps the directory it opened at enable, which is why a directory
     * change only warns.
     */
    public void reloadAll() {
        PluginConfig previous = config;
        loadConfiguration();
        PluginConfig updated = config;
        if (!previous.storage().directory().equals(updated.storage().directory())) {
            warning("storage.directory changed; a server restart is required to move existing data");
        }
        rebuildCoreServices();
        applyEvidenceListeners();
        scheduleTasks();
        if (configEditor != null) {
            configEditor.load();
        }
    }

    /**
     * Installs a config object built elsewhere and ignores null. Messages are reloaded only when
     * the language differs, so changing another setting keeps the loaded message files. Unlike
     * reloadAll, this does not reload configEditor.
     */
    public void applyConfig(PluginConfig updated) {
        if (updated == null) {
            return;
        }
        PluginConfig previous = config;
        config = updated;
        if (previous == null || !previous.language().equals(updated.language())) {
            loadMessages(updated);
        }
        rebuildCoreServices();
        applyEvidenceListeners();
        scheduleTasks();
    }

    /**
     * TRUE grants a node to everyone, OP only to operators, and FALSE to nobody unless it is given
     * explicitly.
     */
    private void registerPermissions() {
        permission("valrevo.report", "Create player reports", PermissionDefault.TRUE);
        permission("valrevo.admin", "Access the ValreVo admin workflow", PermissionDefault.OP);
        permission("valrevo.admin.close", "Close and reopen reports", PermissionDefault.OP);
        permission("valrevo.admin.delete", "Delete and purge reports", PermissionDefault.OP);
        permission("valrevo.notify", "Receive new report notifications", PermissionDefault.OP);
        permission("valrevo.watch", "Follow players with the report watchlist", PermissionDefault.OP);
        permission("valrevo.evidence", "Read captured evidence", PermissionDefault.OP);
        permission("valrevo.reload", "Reload ValreVo", PermissionDefault.OP);
        permission("valrevo.config", "View and edit ValreVo settings in game", PermissionDefault.OP);
        permission("valrevo.bypass.limits", "Bypass report limits", PermissionDefault.FALSE);
        permission("valrevo.bypass.evidence", "Excluded from evidence capture", PermissionDefault.FALSE);
    }

    /**
     * Bukkit's addPermission throws when a node is already defined, for example after a plugin
     * reload. An existing definition is therefore kept as is.
     */
    private void permission(String name, String description, PermissionDefault defaultValue) {
        if (Bukkit.getPluginManager().getPermission(name) != null) {
            return;
        }
        Bukkit.getPluginManager().addPermission(new Permission(name, description, defaultValue));
    }

    private void registerCommands() {
        ReportCommand reportCommand = new ReportCommand(this);
        ReportsCommand reportsCommand = new ReportsCommand(this);

        // The command object serves as both executor and tab completer, and the aliases,
        // description and usage are passed along.
        CommandRegistrar.register(
                this,
                "report",
                reportCommand,
                reportCommand,
                List.of("rdreport", "jb"),
                "Open the report desk or report a player.",
                "/report [player] [category] [details...]"
        );
        CommandRegistrar.register(
                this,
                "reports",
                reportsCommand,
                reportsCommand,
                List.of("valrevo", "rd"),
                "Manage player reports.",
                "/reports help"
        );

        // Bind any alias that resolves to its own command entry to the matching executor.
        for (String alias : List.of("rdreport", "jb")) {
            PluginCommand command = CommandRegistrar.findCommand(this, alias);
            // The identity check skips aliases already wired to this instance, and a null result
            // means the alias has no entry of its own.
            if (command != null && command.getExecutor() != reportCommand) {
                command.setExecutor(reportCommand);
                command.setTabCompleter(reportCommand);
            }
        }
        for (String alias : List.of("valrevo", "rd")) {
            PluginCommand command = CommandRegistrar.findCommand(this, alias);
            if (command != null && command.getExecutor() != reportsCommand) {
                command.setExecutor(reportsCommand);
                command.setTabCompleter(reportsCommand);
            }
        }
    }

    /**
     * Registered once at enable. Reloads leave these listeners in place.
     */
    private void registerBaseListeners() {
        getServer().getPluginManager().registerEvents(new ChatInputListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerSessionListener(this), this);
        getServer().getPluginManager().registerEvents(new GuiClickListener(gui), this);
    }

    private void applyEvidenceListeners() {
        // Every old evidence listener is unregistered before new ones are chosen, so a reload
        // never leaves duplicates or listeners for features now disabled.
        for (Listener listener : new ArrayList<>(evidenceListeners)) {
            HandlerList.unregisterAll(listener);
        }
        evidenceListeners.clear();
        // The master switch comes first. Example: evidence enabled with block-break on, movement
        // off and chat log on registers two listeners.
        if (!config.evidence().enabled()) {
            return;
        }
        if (config.evidence().blockBreak().enabled()) {
            registerEvidenceListener(new BlockBreakEvidenceListener(this));
        }
        if (config.evidence().movement().enabled()) {
            registerEvidenceListener(new MovementEvidenceListener(this));
        }
        if (config.evidence().captureChatLog()) {
            registerEvidenceListener(new ChatEvidenceListener(this));
        }
    }

    private void registerEvidenceListener(Listener listener) {
        getServer().getPluginManager().registerEvents(listener, this);
        evidenceListeners.add(listener);
    }

    private void scheduleTasks() {
        // Cancelling first makes rescheduling on reload idempotent; otherwise each reload would
        // stack another set of timers.
        cancelTasks();
        // Expires pending chat input every 20 ticks on the main thread, starting 20 ticks after
        // scheduling.
        chatExpiryTask = Bukkit.getScheduler().runTaskTimer(
                this, () -> chatInput.expire(), 20L, 20L);
        int maintenanceMinutes = config.reports().maintenanceIntervalMinutes();
        // Minutes are converted to ticks at 20 per second with a floor of one minute: 30 gives
        // 36000 ticks, and 0 or a negative value gives 1200. The 60L keeps the product in long
        // arithmetic.
        long maintenanceTicks = Math.max(20L * 60L, maintenanceMinutes * 60L * 20L);
        maintenanceTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            // The try block catches exceptions thrown before a future is returned, while
            // whenComplete reports failures of the future itself. Both paths only log.
            try {
                maintenance.runOnce().whenComplete((result, throwable) -> {
                    if (throwable != null) {
                        warning("Maintenance task failed: " + rootMessage(throwable));
                    } else if (result != null && result.changed()) {
                        getLogger().info("Maintenance: auto-closed " + result.autoClosed()
                                + ", purged reports " + result.purgedReports()
                                + ", evidence " + result.purgedEvidence()
                                + ", audit files " + result.purgedAudit());
                    }
                });
            } catch (RuntimeException exception) {
                warning("Maintenance task failed: " + exception.getMessage());
            }
        }, maintenanceTicks, maintenanceTicks);

        PluginConfig.Priority priority = config.reports().priority();
        // Overdue alerts need both the priority feature and its alert flag. They use the same
        // one-minute floor as maintenance.
        if (priority.enabled() && priority.overdueAlertEnabled()) {
            long overdueTicks = Math.max(20L * 60L, priority.overdueCheckMinutes() * 60L * 20L);
            overdueTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
                try {
                    maintenance.alertOverdue().whenComplete((count, throwable) -> {
                        if (throwable != null) {
                            warning("Overdue check failed: " + rootMessage(throwable));
                        } else if (count != null && count > 0) {
                            getLogger().info("Sent overdue alerts for " + count + " report(s)");
                        }
                    });
                } catch (RuntimeException exception) {
                    warning("Overdue check failed: " + exception.getMessage());
                }
            }, overdueTicks, overdueTicks);
        }

        PluginConfig.AutoDetect auto = config.evidence().autoDetect();
        // Auto-detection runs only when evidence, auto-detect and block-break capture are all
        // enabled. The interval is seconds times 20 with a floor of 20 ticks, so 15 seconds gives
        // 300 ticks.
        if (config.evidence().enabled() && auto.enabled() && config.evidence().blockBreak().enabled()) {
            long autoTicks = Math.max(20L, auto.checkIntervalSeconds() * 20L);
            autoDetectTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
                try {
                    autoDetect.check();
                } catch (RuntimeException exception) {
                    warning("Auto-detection task failed: " + exception.getMessage());
                }
            }, autoTicks, autoTicks);
        }
    }

    /**
     * Clearing the handles makes repeated calls harmless and marks each timer as not scheduled.
     */
    private void cancelTasks() {
        cancelTask(chatExpiryTask);
        cancelTask(maintenanceTask);
        cancelTask(autoDetectTask);
        cancelTask(overdueTask);
        chatExpiryTask = null;
        maintenanceTask = null;
        autoDetectTask = null;
        overdueTask = null;
    }

    private void cancelTask(BukkitTask task) {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * The accessors return the current instance. Callers should fetch again rather than keep
     * references, since config, messages, validator, rateLimiter and submissionService are
     * replaced on reload.
     */
    public PluginConfig config() {
        return config;
    }

    public Messages messages() {
        return messages;
    }

    public InputValidator validator() {
        return validator;
    }

    public RateLimiter rateLimiter() {
        return rateLimiter;
    }

    public ReportRepository repository() {
        return repository;
    }

    public ReportSubmissionService submissionService() {
        return submissionService;
    }

    public FileStorage storage() {
        return storage;
    }

    public AuditStorage auditStorage() {
        return auditStorage;
    }

    public EvidenceService evidence() {
        return evidence;
    }

    public NotificationService notification() {
        return notification;
    }

    public PendingNoticeService offlineNotices() {
        return offlineNotices;
    }

    public WatchlistService watchlist() {
        return watchlist;
    }

    public ConfigEditService configEditor() {
        return configEditor;
    }

    public WebhookService webhook() {
        return webhook;
    }

    public PunishmentService punishment() {
        return punishment;
    }

    public ChatInputService chatInput() {
        return chatInput;
    }

    public ReportService reportService() {
        return reportService;
    }

    public AutoDetectService autoDetect() {
        return autoDetect;
    }

    public MaintenanceService maintenance() {
        return maintenance;
    }

    public GuiService gui() {
        return gui;
    }

    public ReportViewService view() {
        return view;
    }

    /**
     * Live category view read from the current config; avoid caching it, since a config
     * change replaces the whole config object.
     */
    public CategoryRegistry categories() {
        return config.categoryRegistry();
    }

    /** Localized category name first, then the category's configured display, then the id. */
    public String categoryDisplay(String id) {
        String localized = id == null ? null : messages.categoryName(id);
        if (localized != null) {
            return localized;
        }
        return config.category(id)
                .map(category -> messages.plain(messages.render(category.display(), Map.of())))
                .filter(value -> !value.isBlank())
                .orElse(id == null ? "" : id);
    }

    public void audit(String action, Player staff, long reportId, String detail) {
        // Nothing is recorded when auditing is disabled or storage is absent, so callers may call
        // this unconditionally.
        if (config == null || !config.audit().enabled() || auditStorage == null) {
            return;
        }
        UUID actorId = staff == null ? new UUID(0L, 0L) : staff.getUniqueId();
        // With no staff player, the actor name comes from the admin.console-actor message.
        String actorName = staff == null ? messages.plain("admin.console-actor", Map.of()) : staff.getName();
        AuditEntry entry = new AuditEntry(
                System.currentTimeMillis(),
                actorId,
                actorName,
                action,
                reportId,
                detail
        );
        // The append is asynchronous and its failure is only logged. The caller's action is never
        // rolled back or blocked by an audit write.
        auditStorage.append(entry).whenComplete((ignored, throwable) -> {
            if (throwable != null) {
                warning("Failed to write audit entry: " + rootMessage(throwable));
            }
        });
    }

    public void audit(String action, Player staff, Report report, String detail) {
        // A null report is recorded under id 0.
        audit(action, staff, report == null ? 0L : report.id(), detail);
    }

    public void warning(String message) {
        getLogger().warning(message);
    }

    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        // Unwraps nested CompletionException layers down to the real cause. Example: a
        // CompletionException wrapping an IOException with message disk full yields disk full. A
        // cause with no message yields its simple class name instead.
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /**
     * Reads alternating key and value arguments into an ordered map. A trailing unpaired key is
     * ignored, a null value becomes an empty string, and a repeated key keeps its last value.
     * Example: ("player", "Steve", "count") gives {player=Steve}.
     */
    public static Map<String, String> placeholders(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int index = 0; index + 1 < keyValues.length; index += 2) {
            map.put(keyValues[index], keyValues[index + 1] == null ? "" : keyValues[index + 1]);
        }
        return map;
    }
}
