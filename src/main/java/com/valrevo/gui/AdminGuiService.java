/*
 * Renders the admin inventory screens and turns clicks on them back into navigation, watchlist,
 * maintenance and config actions. Each public open method checks a permission and builds a
 * placeholder map. It then creates an inventory through GuiService with a fresh ValreVoHolder,
 * stores slot values (player names, report ids, config paths) and string attributes on that
 * holder, and opens it. handleClick switches on the holder type to a click method that reads those
 * values back and usually reopens a screen. Audit reads, maintenance, purge, export and config
 * writes return futures; their callbacks go through gui.runSync and check that the player is still
 * online before replying or reopening.
 */
package com.valrevo.gui;

import com.valrevo.ValreVoPlugin;
import com.valrevo.config.ConfigKey;
import com.valrevo.config.ConfigKeys;
import com.valrevo.config.ConfigLabels;
import com.valrevo.core.AuditEntry;
import com.valrevo.core.Page;
import com.valrevo.core.PlayerSummary;
import com.valrevo.core.Report;
import com.valrevo.core.ReportFilter;
import com.valrevo.core.ReportStats;
import com.valrevo.core.ReportStatus;
import com.valrevo.core.WatchEntry;
import com.valrevo.i18n.Messages;
import com.valrevo.service.ConfigEditService;
import com.valrevo.service.WatchlistService;
import com.valrevo.storage.AuditStorage;
import com.valrevo.util.TimeText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Builds and handles the admin GUI screens: the hub, the player analytics
 * area (player list, player detail, player reports, stats, watchlist), the
 * config editor and the maintenance tools. Each opened inventory carries its
 * own {@link ValreVoHolder}, so click handling reads its context from the
 * holder instead of any static state.
 */
public final class AdminGuiService {

    /**
     * 54 slots is a six-row chest, 6 × 9. Every slot constant below indexes into 0..53, counted
     * row by row from the top left.
     */
    private static final int SIZE = 54;

    // Shared navigation.
    private static final int CLOSE_SLOT = 50;
    /**
     * These navigation slots lie in the bottom row, which starts at 45 (5 × 9). The click handlers
     * compare raw slot numbers against them, while the matching buttons are placed by GuiService
     * calls whose slot notes appear next to them. If either side moves, the two must be kept in
     * step.
     */
    private static final int BACK_SLOT = 48;
    private static final int HUB_SLOT = 52;
    private static final int REFRESH_SLOT = 49;
    private static final int PREVIOUS_SLOT = 45;
    private static final int NEXT_SLOT = 53;
    private static final int ACTION_SLOT = 40;
    /**
     * Slot 22 is the centre of the third row (2 × 9 + 4). The list screens put their "nothing
     * here" notice there when a page has no items.
     */
    private static final int EMPTY_SLOT = 22;

    // Hub layout.
    private static final int HUB_REPORTS = 19;
    /**
     * The hub tiles sit in rows three and four, on every other column, so there is a gap between
     * tiles. clickHub switches on these same constants, so moving a tile here moves its click
     * target with it.
     */
    private static final int HUB_NEXT = 21;
    private static final int HUB_PLAYERS = 23;
    private static final int HUB_STATS = 25;
    private static final int HUB_WATCH = 28;
    private static final int HUB_CONFIG = 30;
    private static final int HUB_AUDIT = 32;
    private static final int HUB_MISC = 34;

    /** Config key slots of the list view, skipping the border columns. */
    private static final int[] CONFIG_GRID = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    /**
     * Twelve slots on every other column of rows three to five. This array length is the upper
     * bound for configSectionPageSize, so a section page never holds more than 12 entries.
     */
    private static final int[] CONFIG_SECTION_GRID = {
            19, 21, 23, 25, 28, 30, 32, 34, 37, 39, 41, 43
    };

    /**
     * Layout of the single-key detail screen: key info in the top-row centre (4) and the current
     * value right below it (13). The quick-change, exact-entry and reset buttons sit in the next
     * row at 20, 22 and 24. clickConfigKey checks these constants before falling through to the
     * step buttons.
     */
    private static final int CONFIG_INFO_SLOT = 4;
    private static final int CONFIG_VALUE_SLOT = 13;
    private static final int CONFIG_QUICK_SLOT = 20;
    private static final int CONFIG_EXACT_SLOT = 22;
    private static final int CONFIG_RESET_SLOT = 24;
    /**
     * Search and reload share the top row with the header item, one slot apart in its right part.
     * Both the section overview and the key list place the search button here, so
     * clickConfigSections and clickConfigKeys can test the same constant.
     */
    private static final int CONFIG_SEARCH_SLOT = 8;
    private static final int CONFIG_RELOAD_SLOT = 7;

    /**
     * Step buttons pair by index with the array from ConfigGuiSupport.adjustSteps. For a steps
     * array of {1, 10, 100}, slots 10, 11 and 12 subtract 1, 10 and 100, and slots 14, 15 and 16
     * add the same amounts. The value slot 13 sits between the two groups.
     */
    private static final int[] CONFIG_MINUS_SLOTS = {10, 11, 12};
    private static final int[] CONFIG_PLUS_SLOTS = {14, 15, 16};

    /**
     * Names of the string attributes kept on a holder. The open methods write them and the click
     * methods read them back, so both sides share these constants. Renaming one changes both ends
     * at once.
     */
    private static final String ATTR_PLAYER = "player";
    private static final String ATTR_SECTION = "section";
    private static final String ATTR_SCOPE = "scope";
    private static final String ATTR_ACTION = "action";
    private static final String ATTR_QUERY = "query";
    private static final String ATTR_PATH = "path";

    /**
     * Values stored under ATTR_ACTION on the confirmation holder. clickConfirm compares with
     * equals, so any other string stored there makes a "yes" click do nothing after the inventory
     * closes.
     */
    private static final String ACTION_MAINTENANCE = "maintenance";
    private static final String ACTION_PURGE = "purge";

    /**
     * Source of config, repository, watchlist, storage, messages and audit logging. Each screen
     * reads config values fresh when it opens, so a reload shows on the next open.
     */
    private final ValreVoPlugin plugin;
    /**
     * GuiService supplies item building, the shared navigation buttons, filling and runSync, and
     * it opens report lists and detail views.
     */
    private final GuiService gui;

    /** Last applied player search per viewer. */
    private final Map<UUID, String> playerQueries = new ConcurrentHashMap<>();

    public AdminGuiService(ValreVoPlugin plugin, GuiService gui) {
        this.plugin = plugin;
        this.gui = gui;
    }

    /**
     * Captures where config navigation started: section, search query and page. The detail screen
     * and the async write callbacks can then return to the same list page. openConfigOrigin gives
     * a non-blank query precedence over the section; with both blank it falls back to the section
     * overview.
     */
    private record ConfigOrigin(String section, String query, int page) {
        /**
         * Missing attributes read as empty strings rather than null, which openConfigOrigin treats
         * as "no query" and "no section".
         */
        static ConfigOrigin of(ValreVoHolder holder) {
            return new ConfigOrigin(
                    holder.attribute(ATTR_SECTION, ""),
                    holder.attribute(ATTR_QUERY, ""),
                    holder.page()
            );
        }
    }

    /** Drops the per-viewer search state of the given player. */
    public void forget(UUID playerId) {
        // ConcurrentHashMap rejects null keys, and remove(null) would throw a
        // NullPointerException. The guard therefore makes forget a no-op for a null id.
        if (playerId != null) {
            playerQueries.remove(playerId);
        }
    }

    /* ---------------------------------------------------------------------
     * Hub
     * --------------------------------------------------------------------- */

    public void openHub(Player player) {
        // The three gates run in this order: global GUI switch, admin-GUI switch, then permission.
        // Each failure sends its own message and opens nothing, so a player without valrevo.admin
        // still sees the "disabled" message first when the GUI is off.
        if (!plugin.config().gui().enabled()) {
            send(player, "report.gui-disabled", Map.of());
            return;
        }
        if (!plugin.config().gui().admin().enabled()) {
            send(player, "gui.admin.disabled", Map.of());
            return;
        }
        if (!require(player, "valrevo.admin")) {
            return;
        }

        // Statistics are computed from a full repository snapshot at open time. The numbers on the
        // hub are as of opening, and the refresh slot rebuilds them by calling openHub again.
        ReportStats stats = ReportStats.compute(plugin.repository().all());
        // Insertion-ordered map shared by the header and every hub tile. Each message key can use
        // any of these placeholders, such as {open} or {watching}.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("server", plugin.config().serverName());
        values.put("total", String.valueOf(stats.total()));
        values.put("open", String.valueOf(stats.open()));
        values.put("claimed", String.valueOf(stats.claimed()));
        values.put("closed", String.valueOf(stats.closed()));
        // The overdue count is not part of ReportStats. overdueCount scans the repository again
        // using the current clock.
        values.put("overdue", String.valueOf(overdueCount()));
        values.put("watching", String.valueOf(plugin.watchlist()
                .watchedBy(player.getUniqueId()).size()));
        values.put("config_keys", String.valueOf(ConfigKeys.all().size()));
        // Counts the keys that ConfigGuiSupport considers changed against the config editor's
        // defaults. The same helper feeds the {modified} placeholder on the config screens, so
        // both numbers agree.
        values.put("config_modified", String.valueOf(
                ConfigGuiSupport.modifiedCount(
                ConfigKeys.all(), plugin.config(), plugin.configEditor().defaults())));
        values.put("config_status", messages().plain(
                plugin.config().configEditor().enabled()
                ? "general.enabled"
                : "general.disabled"));

        // A holder without a page number. handleClick routes its clicks to clickHub by this type.
        ValreVoHolder holder = ValreVoHolder.of(ValreVoHolder.Type.ADMIN_HUB);
        Inventory inventory = gui.create(holder, "gui.admin.hub-title", values);

        inventory.setItem(GuiService.HEADER_SLOT, gui.item(Material.NETHER_STAR,
                messages().component("gui.admin.hub-info-name", values),
                messages().components("gui.admin.hub-info-lore", values)));

        inventory.setItem(HUB_REPORTS, gui.item(Material.CHEST,
                messages().component("gui.admin.hub-reports-name", values),
                messages().components("gui.admin.hub-reports-lore", values)));
        inventory.setItem(HUB_NEXT, gui.item(Material.SPECTRAL_ARROW,
                messages().component("gui.admin.hub-next-name", values),
                messages().components("gui.admin.hub-next-lore", values)));
        inventory.setItem(HUB_PLAYERS, gui.item(Material.PLAYER_HEAD,
                messages().component("gui.admin.hub-players-name", values),
                messages().components("gui.admin.hub-players-lore", values)));
        inventory.setItem(HUB_STATS, gui.item(Material.DIAMOND,
                messages().component("gui.admin.hub-stats-name", values),
                messages().components("gui.admin.hub-stats-lore", values)));
        // The watch and config tiles are placed only with their permissions. If a viewer without
        // them clicks those slots anyway, openWatchlist and openConfigSections run their own
        // permission check and send the no-permission message.
        if (player.hasPermission("valrevo.watch")) {
            inventory.setItem(HUB_WATCH, gui.item(Material.BELL,
                    messages().component("gui.admin.hub-watch-name", values),
                    messages().components("gui.admin.hub-watch-lore", values)));
        }
        if (player.hasPermission("valrevo.config")) {
            inventory.setItem(HUB_CONFIG, gui.item(Material.COMPARATOR,
                    messages().component("gui.admin.hub-config-name", values),
                    messages().components("gui.admin.hub-config-lore", values)));
        }
        inventory.setItem(HUB_AUDIT, gui.item(Material.WRITABLE_BOOK,
                messages().component("gui.admin.hub-audit-name", values),
                messages().components("gui.admin.hub-audit-lore", values)));
        inventory.setItem(HUB_MISC, gui.item(Material.HOPPER,
                messages().component("gui.admin.hub-misc-name", values),
                messages().components("gui.admin.hub-misc-lore", values)));

        // The slot notes are where GuiService puts these buttons. clickHub reacts to REFRESH_SLOT
        // (49) and CLOSE_SLOT (50) to match.
        gui.refreshButton(inventory); // 49
        gui.closeButton(inventory);   // 50
        gui.fill(inventory, holder);
        player.openInventory(inventory);
    }

    /* ---------------------------------------------------------------------
     * Player analytics
     * --------------------------------------------------------------------- */

    public void openPlayers(Player player, int requestedPage) {
        // After the permission check, the repository must be ready. Until then the player gets the
        // loading message instead of a partial or empty list.
        if (!require(player, "valrevo.admin")) {
            return;
        }
        if (!plugin.repository().isReady()) {
            send(player, "general.loading", Map.of());
            return;
        }

        // The stored search is reused on every page and every reopen of this list, until a new
        // search replaces it or forget drops it. With no entry, the empty string is passed to
        // PlayerSummary.build.
        String query = playerQueries.getOrDefault(player.getUniqueId(), "");
        List<PlayerSummary> summaries = PlayerSummary.build(
                plugin.repository().all(), onlineNames(), query);
        // The page size is the smaller of the configured size and the number of list slots. With a
        // configured size of 50 and, say, 28 list slots, 28 players go on a page, so listSlot is
        // never asked for an index past the list area.
        int perPage = Math.min(plugin.config().reports().guiPageSize(), GuiService.listCapacity());
        // The holder and the placeholders use page.page() rather than the requested number. The
        // previous/next handlers therefore step from the page Page.of actually settled on.
        Page<PlayerSummary> page = Page.of(summaries, requestedPage, perPage);

        ValreVoHolder holder = ValreVoHolder.paged(ValreVoHolder.Type.ADMIN_PLAYERS, page.page());
        Map<String, String> values = new LinkedHashMap<>();
        values.put("page", String.valueOf(page.page()));
        values.put("pages", String.valueOf(page.totalPages()));
        values.put("query", query.isBlank()
                ? "-" : query);
        values.put("count", String.valueOf(summaries.size()));
        values.put("online", String.valueOf(Bukkit.getOnlinePlayers().size()));
        Inventory inventory = gui.create(holder, "gui.admin.players-title", values);

        gui.header(inventory, Material.PLAYER_HEAD, "gui.admin.players-header-name",
                messages().components("gui.admin.players-header-lore", values));

        int index = 0;
        for (PlayerSummary summary : page.items()) {
            // This second bound keeps the slot index within perPage even if the page hands back
            // more items.
            if (index >= perPage) {
                break;
            }
            int slot = GuiService.listSlot(index);
            // The raw name is what a click resolves later.
            holder.putValue(slot, summary.name());
            Map<String, String> placeholders = playerPlaceholders(summary);
            inventory.setItem(slot, gui.item(Material.PLAYER_HEAD,
                    messages().component("gui.admin.player-item-name", placeholders),
                    messages().components("gui.admin.player-item-lore", placeholders)));
            index++;
        }
        // When the page has no players, the notice goes to the centre slot and no player heads are
        // placed.
        if (page.items().isEmpty()) {
            inventory.setItem(EMPTY_SLOT, gui.item(Material.PAPER,
                    messages().component("gui.admin.players-empty"), List.of()));
        }

        // TOP_RIGHT_SLOT is the search button. clickPlayers handles that same slot.
        inventory.setItem(GuiService.TOP_RIGHT_SLOT, gui.item(Material.EMERALD,
                messages().component("gui.admin.players-search-name"),
                messages().components("gui.admin.players-search-lore", values)));

        // The slot notes show where GuiService puts each button. clickPlayers handles back and hub
        // the same way, both reopening the hub, and pageNavigation supplies the previous and next
        // buttons at 45 and 53.
        gui.backButton(inventory);
        gui.hubButton(inventory);   // 52
        gui.refreshButton(inventory); // 49
        gui.pageNavigation(inventory, page);
        gui.closeButton(inventory);   // 50
        gui.fill(inventory, holder);
        player.openInventory(inventory);
    }

    /**
     * Builds the placeholder map for one player entry, used by the list and by the detail screen.
     * {state} is a localized online/offline word, while {online} is the raw "true"/"false". The
     * map is a mutable LinkedHashMap, so openPlayer can append {uuid} and {watching}.
     */
    private Map<String, String> playerPlaceholders(PlayerSummary summary) {
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("player", summary.name());
        placeholders.put("state", summary.online()
                ? messages().plain("gui.admin.online")
                : messages().plain("gui.admin.offline"));
        placeholders.put("online", String.valueOf(summary.online()));
        placeholders.put("target", String.valueOf(summary.reportsAsTarget()));
        placeholders.put("reporter", String.valueOf(summary.reportsAsReporter()));
        placeholders.put("open", String.valueOf(summary.openAsTarget()));
        placeholders.put("resolved", String.valueOf(summary.resolvedAsTarget()));
        placeholders.put("total", String.valueOf(summary.totalReports()));
        placeholders.put("last", TimeText.absolute(summary.lastActivityAt(), messages()));
        return placeholders;
    }

    public void openPlayer(Player player, String name) {
        if (!require(player, "valrevo.admin")) {
            return;
        }
        // A null or blank name stops here with the invalid-input message. The reason text is the
        // localized "none" word.
        if (name == null || name.isBlank()) {
            send(player, "general.invalid-input", Map.of("reason", messages().plain("general.none")));
            return;
        }

        // The lookup is case-insensitive, so a name typed as "steve" finds the summary stored as
        // "Steve", and later steps use the summary's own spelling.
        PlayerSummary summary = summary(name);
        if (summary == null) {
            // No reports for this name yet: show an empty summary.
            summary = new PlayerSummary(
                    name.trim(), 0, 0, 0, 0, 0L, Bukkit.getPlayerExact(name) != null);
        }
        // The watch state is checked under summary.name(). When a summary was found, this is the
        // repository's spelling rather than the spelling the caller passed in.
        boolean watching = plugin.watchlist().isWatching(player.getUniqueId(), summary.name());
        Map<String, String> values = playerPlaceholders(summary);
        // The UUID is shown only for a player who is online right now; offline players get "-".
        values.put("uuid", onlineUuid(summary.name()));
        values.put("watching", String.valueOf(watching));

        ValreVoHolder holder = ValreVoHolder.of(ValreVoHolder.Type.ADMIN_PLAYER);
        // Persist the target name so later clicks can resolve it.
        holder.putAttribute(ATTR_PLAYER, summary.name());
        Inventory inventory = gui.create(holder, "gui.admin.player-title", values);

        inventory.setItem(GuiService.HEADER_SLOT, gui.item(Material.PLAYER_HEAD,
                messages().component("gui.admin.player-info-name", values),
                messages().components("gui.admin.player-info-lore", values)));
        // The four report tiles map to scopes in clickPlayer: 10 opens "open", 12 opens "all", 14
        // opens "target" and 16 opens "reporter". Changing a slot here means changing the matching
        // case there.
        inventory.setItem(10, gui.item(Material.LIME_DYE,
                messages().component("gui.admin.player-open-name", values),
                messages().components("gui.admin.player-open-lore", values)));
        inventory.setItem(12, gui.item(Material.BOOK,
                messages().component("gui.admin.player-all-name", values),
                messages().components("gui.admin.player-all-lore", values)));
        inventory.setItem(14, gui.item(Material.GREEN_DYE,
                messages().component("gui.admin.player-verdict-name", values),
                messages().components("gui.admin.player-verdict-lore", values)));
        inventory.setItem(16, gui.item(Material.WRITABLE_BOOK,
                messages().component("gui.admin.player-reporter-name", values),
                messages().components("gui.admin.player-reporter-lore", values)));
        // The teleport tile is placed whether or not the target is online. The click handler looks
        // the player up again and replies with "target not online" when needed.
        inventory.setItem(28, gui.item(Material.ENDER_PEARL,
                messages().component("gui.admin.player-tp-name", values),
                messages().components("gui.admin.player-tp-lore", values)));
        // The watch tile flips with the current state: a bell offers to watch, grey dye offers to
        // unwatch. clickPlayer reopens this screen after toggling, so the icon updates.
        if (player.hasPermission("valrevo.watch")) {
            inventory.setItem(30, gui.item(watching ? Material.GRAY_DYE : Material.BELL,
                    messages().component(watching
                    ? "gui.admin.player-unwatch-name" : "gui.admin.player-watch-name", values),
                    messages().components(watching
                    ? "gui.admin.player-unwatch-lore" : "gui.admin.player-watch-lore", values)));
        }

        gui.backButton(inventory, "gui.admin.back"); // 48 -> player list
        gui.refreshButton(inventory);   // 49
        gui.hubButton(inventory);       // 52
        gui.closeButton(inventory);     // 50
        gui.fill(inventory, holder);
        player.openInventory(inventory);
    }

    /* ---------------------------------------------------------------------
     * Player-scoped report list
     * --------------------------------------------------------------------- */

    public void openPlayerReports(Player player, String name, String scope, int requestedPage) {
        if (!require(player, "valrevo.admin")) {
            return;
        }
        // A null scope becomes "all". Lowercasing lets "Open" match the "open" case in
        // matchesScope. Unknown scope strings are kept as they are but behave like "all" there and
        // in scopeLabel.
        String safeScope = scope == null
                ? "all" : scope.toLowerCase(Locale.ROOT);

        // Scans the whole repository each time the screen opens, so the list reflects the reports
        // present at that moment.
        List<Report> matches = new ArrayList<>();
        for (Report report : plugin.repository().all()) {
            if (matchesScope(report, name, safeScope)) {
                matches.add(report);
            }
        }
        // Newest first by creation time; reports created at the same millisecond fall back to the
        // higher id first. For two reports both created at 1000 with ids 7 and 9, id 9 is listed
        // before id 7.
        matches.sort(Comparator
                .comparingLong(Report::createdAt).reversed()
                .thenComparing(Comparator.comparingLong(Report::id).reversed()));

        int perPage = Math.min(plugin.config().reports().guiPageSize(), GuiService.listCapacity());
        Page<Report> page = Page.of(matches, requestedPage, perPage);

        ValreVoHolder holder = ValreVoHolder.paged(
                ValreVoHolder.Type.ADMIN_PLAYER_REPORTS, page.page());
        // The name is stored exactly as passed in. Back, refresh and paging reuse it, falling back
        // to "?" if it is missing.
        holder.putAttribute(ATTR_PLAYER, name);
        holder.putAttribute(ATTR_SCOPE, safeScope);

        Map<String, String> values = new LinkedHashMap<>();
        values.put("player", name);
        values.put("page", String.valueOf(page.page()));
        values.put("pages", String.valueOf(page.totalPages()));
        values.put("scope", scopeLabel(safeScope));
        values.put("count", String.valueOf(matches.size()));
        Inventory inventory = gui.create(holder, "gui.admin.player-reports-title", values);

        gui.header(inventory, Material.PLAYER_HEAD, "gui.admin.player-reports-header-name",
                messages().components("gui.admin.player-reports-header-lore", values));

        int index = 0;
        for (Report report : page.items()) {
            if (index >= perPage) {
                break;
            }
            int slot = GuiService.listSlot(index);
            // Only the report id goes on the holder. The click passes that id to gui.openDetail,
            // so the detail screen reads the report as it is at click time, not as rendered here.
            holder.putReportId(slot, report.id());
            Map<String, String> placeholders = plugin.notification().placeholders(report);
            inventory.setItem(slot, gui.item(gui.statusMaterial(report.status()),
                    messages().component("gui.list-item-name", placeholders),
                    messages().components("gui.list-item-lore", placeholders)));
            index++;
        }
        if (page.items().isEmpty()) {
            inventory.setItem(EMPTY_SLOT, gui.item(Material.PAPER,
                    messages().component("gui.empty"), List.of()));
        }

        // In clickPlayerReports, back reopens the player detail for the stored name, not the
        // player list.
        gui.backButton(inventory);    // 48 -> player detail
        gui.hubButton(inventory);      // 52 -> hub
        gui.refreshButton(inventory);  // 49
        gui.pageNavigation(inventory, page);
        gui.closeButton(inventory);    // 50
        gui.fill(inventory, holder);
        player.openInventory(inventory);
    }

    /**
     * Name matching ignores case and treats a null target or reporter name as no match. For a
     * report with target "Steve" and reporter "Alex", the name "alex" matches under "reporter" and
     * "all" but not under "open" or "target". "open" also needs report.isOpen().
     */
    private boolean matchesScope(Report report, String name, String scope) {
        boolean asTarget = report.targetName() != null && report.targetName().equalsIgnoreCase(name);
        boolean asReporter = report.reporterName() != null && report.reporterName().equalsIgnoreCase(name);
        return switch (scope) {
            case "open" -> asTarget && report.isOpen();
            case "target" -> asTarget;
            case "reporter" -> asReporter;
            default -> asTarget || asReporter;
        };
    }

    /**
     * Uses the same four scope strings as matchesScope with the same "all" fallback, so the title
     * label and the filtering agree.
     */
    private String scopeLabel(String scope) {
        return messages().plain(switch (scope) {
            case "open" -> "gui.admin.scope-open";
            case "target" -> "gui.admin.scope-target";
            case "reporter" -> "gui.admin.scope-reporter";
            default -> "gui.admin.scope-all";
        });
    }

    /* ---------------------------------------------------------------------
     * Statistics
     * --------------------------------------------------------------------- */

    public void openStats(Player player) {
        if (!require(player, "valrevo.admin")) {
            return;
        }
        // The overdue count is again computed separately from ReportStats by overdueCount.
        ReportStats stats = ReportStats.compute(plugin.repository().all());
        Map<String, String> values = new LinkedHashMap<>();
        values.put("total", String.valueOf(stats.total()));
        values.put("open", String.valueOf(stats.open()));
        values.put("claimed", String.valueOf(stats.claimed()));
        values.put("closed", String.valueOf(stats.closed()));
        values.put("resolved", String.valueOf(stats.resolved()));
        values.put("rejected", String.valueOf(stats.rejected()));
        values.put("duplicate", String.valueOf(stats.duplicate()));
        values.put("auto-closed", String.valueOf(stats.autoClosed()));
        // The average handling time comes out of ReportStats in milliseconds and is formatted as a
        // localized duration.
        values.put("average", TimeText.duration(stats.averageHandlingMillis(), messages()));
        values.put("overdue", String.valueOf(overdueCount()));
        // {targets} and {staff} show the configured list limits that topLore applies below, not
        // the number of lines actually shown.
        values.put("targets", String.valueOf(plugin.config().reports().statsTopTargets()));
        values.put("staff", String.valueOf(plugin.config().reports().staffStatsTop()));

        ValreVoHolder holder = ValreVoHolder.of(ValreVoHolder.Type.ADMIN_STATS);
        Inventory inventory = gui.create(holder, "gui.admin.stats-title", values);

        inventory.setItem(GuiService.HEADER_SLOT, gui.item(Material.DIAMOND,
                messages().component("gui.admin.stats-overview-name", values),
                messages().components("gui.admin.stats-overview-lore", values)));

        // The status breakdown is built line by line from status labels rather than taken from a
        // message list. Its six lines are always in this fixed order.
        List<Component> statusLore = new ArrayList<>();
        statusLore.add(statsLine("status.open", stats.open()));
        statusLore.add(statsLine("status.claimed", stats.claimed()));
        statusLore.add(statsLine("status.resolved", stats.resolved()));
        statusLore.add(statsLine("status.rejected", stats.rejected()));
        statusLore.add(statsLine("status.duplicate", stats.duplicate()));
        statusLore.add(statsLine("status.auto-closed", stats.autoClosed()));
        inventory.setItem(10, gui.item(Material.CHEST,
                messages().component("gui.admin.stats-status-name", values), statusLore));

        // Categories and targets share the statsTopTargets limit; the staff list uses
        // staffStatsTop.
        inventory.setItem(12, gui.item(Material.GOLD_INGOT,
                messages().component("gui.admin.stats-categories-name", values),
                topLore(stats.byCategory(), plugin.config().reports().statsTopTargets())));
        inventory.setItem(14, gui.item(Material.IRON_SWORD,
                messages().component("gui.admin.stats-targets-name", values),
                topLore(stats.byTarget(), plugin.config().reports().statsTopTargets())));
        inventory.setItem(16, gui.item(Material.NAME_TAG,
                messages().component("gui.admin.stats-staff-name", values),
                topLore(stats.byStaff(), plugin.config().reports().staffStatsTop())));

        inventory.setItem(28, gui.item(Material.CLOCK,
                messages().component("gui.admin.stats-avg-name", values),
                messages().components("gui.admin.stats-avg-lore", values)));
        // Slot 30 is clickable: clickStats opens the report list filtered to overdue reports,
        // starting on page 1.
        inventory.setItem(30, gui.item(Material.REDSTONE_TORCH,
                messages().component("gui.admin.stats-overdue-name", values),
                messages().components("gui.admin.stats-overdue-lore", values)));

        gui.backButton(inventory); // 48
        gui.refreshButton(inventory);
        gui.hubButton(inventory);
        gui.closeButton(inventory);
        gui.fill(inventory, holder);
        player.openInventory(inventory);
    }

    /**
     * The status label is resolved to plain text first and then passed into the shared
     * "stats-line" template as {key}.
     */
    private Component statsLine(String labelKey, int value) {
        return messages().component("gui.admin.stats-line",
                Map.of("key", messages().plain(labelKey), "value", String.valueOf(value)));
    }

    /**
     * Takes the first limit entries in the map's own iteration order, so ranking depends on how
     * ReportStats ordered it. With limit 3 and five entries, three lines come out. With an empty
     * map or a limit of 0 or less, the lore is the single "none" line.
     */
    private List<Component> topLore(Map<String, Integer> counts, int limit) {
        List<Component> lore = new ArrayList<>();
        int shown = 0;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (shown >= limit) {
                break;
            }
            lore.add(messages().component("gui.admin.stats-line",
                    Map.of("key", categoryOrName(entry.getKey()), "value", String.valueOf(entry.getValue()))));
            shown++;
        }
        if (lore.isEmpty()) {
            lore.add(messages().component("gui.admin.stats-none"));
        }
        return lore;
    }

    /**
     * A value that names a configured category is shown with its display name; anything else, such
     * as a player name, is shown as it is.
     */
    private String categoryOrName(String value) {
        return plugin.config().category(value)
                .isPresent() ? plugin.categoryDisplay(value)
                : value;
    }

    /* ---------------------------------------------------------------------
     * Watchlist
     * --------------------------------------------------------------------- */

    public void openWatchlist(Player player, int requestedPage) {
        // This screen needs valrevo.watch rather than valrevo.admin.
        if (!require(player, "valrevo.watch")) {
            return;
        }
        // With the watchlist off, a page-1 screen with only a notice, back, hub and close is
        // shown. It keeps the watchlist holder type, so clickWatchlist still handles its buttons;
        // there is no add button or entry to click.
        if (!plugin.watchlist().enabled()) {
            ValreVoHolder disabledHolder = ValreVoHolder.paged(
                    ValreVoHolder.Type.ADMIN_WATCHLIST, 1);
            Inventory disabled = gui.create(disabledHolder,
                    "gui.admin.watchlist-title", Map.of("page", "1", "pages", "1"));
            disabled.setItem(EMPTY_SLOT, gui.item(Material.BARRIER,
                    messages().component("gui.admin.watchlist-disabled"), List.of()));
            gui.backButton(disabled);
            gui.hubButton(disabled);
            gui.closeButton(disabled);
            gui.fill(disabled, disabledHolder);
            player.openInventory(disabled);
            return;
        }

        // Only the viewer's own watch entries are listed.
        List<WatchEntry> entries = plugin.watchlist().watchedBy(player.getUniqueId());
        int perPage = Math.min(plugin.config().reports().guiPageSize(), GuiService.listCapacity());
        Page<WatchEntry> page = Page.of(entries, requestedPage, perPage);

        ValreVoHolder holder = ValreVoHolder.paged(
                ValreVoHolder.Type.ADMIN_WATCHLIST, page.page());
        Map<String, String> values = new LinkedHashMap<>();
        values.put("page", String.valueOf(page.page()));
        values.put("pages", String.valueOf(page.totalPages()));
        values.put("count", String.valueOf(entries.size()));
        // {max} is the configured per-viewer target limit, the same value quoted in the
        // limit-reached message.
        values.put("max", String.valueOf(plugin.config().notifications().watchlistMaxTargets()));
        Inventory inventory = gui.create(holder, "gui.admin.watchlist-title", values);

        gui.header(inventory, Material.BELL, "gui.admin.watchlist-header-name",
                messages().components("gui.admin.watchlist-header-lore", values));

        int index = 0;
        for (WatchEntry entry : page.items()) {
            if (index >= perPage) {
                break;
            }
            int slot = GuiService.listSlot(index);
            // Clicking an entry removes it, so the click needs the raw target.
            holder.putValue(slot, entry.targetName());
            // Online state is checked at render time by exact name, so it can be out of date until
            // the page is refreshed.
            boolean online = Bukkit.getPlayerExact(entry.targetName()) != null;
            Map<String, String> placeholders = Map.of(
                    "player", entry.targetName(),
                    "state", online
                    ? messages().plain("gui.admin.online")
                    : messages().plain("gui.admin.offline"),
                    "created", TimeText.absolute(entry.createdAt(), messages()));
            inventory.setItem(slot, gui.item(Material.PLAYER_HEAD,
                    messages().component("gui.admin.watchlist-item-name", placeholders),
                    messages().components("gui.admin.watchlist-item-lore", placeholders)));
            index++;
        }
        if (page.items().isEmpty()) {
            inventory.setItem(EMPTY_SLOT, gui.item(Material.PAPER,
                    messages().component("gui.admin.watchlist-empty"), List.of()));
        }

        // Adds a target via chat input.
        inventory.setItem(GuiService.TOP_RIGHT_SLOT, gui.item(Material.EMERALD,
                messages().component("gui.admin.watchlist-add-name"),
                messages().components("gui.admin.watchlist-add-lore")));

        // The slot notes show GuiService's placement. In clickWatchlist, back and hub both open
        // the hub, and refresh keeps the current page.
        gui.backButton(inventory); // 48 -> hub
        gui.hubButton(inventory);  // 52
        gui.refreshButton(inventory);
        gui.pageNavigation(inventory, page);
        gui.closeButton(inventory);
        gui.fill(inventory, holder);
        player.openInventory(inventory);
    }

    /* ---------------------------------------------------------------------
     * Config editor
     * --------------------------------------------------------------------- */

    public void openConfigSections(Player player) {
        // Entry point from the hub, which always starts on the first page.
        openConfigSections(player, 1);
    }

    public void openConfigSections(Player player, int requestedPage) {
        if (!require(player, "valrevo.config")) {
            return;
        }

        // The page size is capped at 12 by configSectionPageSize, the number of section grid
        // slots.
        List<String> sections = ConfigKeys.sections();
        Page<String> page = Page.of(sections, requestedPage, configSectionPageSize());
        ValreVoHolder holder = ValreVoHolder.paged(
                ValreVoHolder.Type.ADMIN_CONFIG_SECTIONS, page.page());
        // Header counts cover the whole key catalog, not just the sections on this page.
        Map<String, String> values = configHeaderPlaceholders(ConfigKeys.all());
        Inventory inventory = gui.create(holder, "gui.admin.config-title", values);

        inventory.setItem(GuiService.HEADER_SLOT, gui.item(Material.COMPARATOR,
                messages().component("gui.admin.config-sections-header-name", values),
                messages().components("gui.admin.config-sections-header-lore", values)));

        int index = 0;
        for (String section : page.items()) {
            // Stops at the end of the grid so a page never writes past the twelfth section slot.
            if (index >= CONFIG_SECTION_GRID.length) {
                break;
            }
            int slot = CONFIG_SECTION_GRID[index++];
            // The section id is stored as the slot value; the default branch of
            // clickConfigSections reads it to open that section's keys.
            holder.putValue(slot, section);
            List<ConfigKey> keys = ConfigKeys.inSection(section);
            // Each section tile gets its own key count, modified count and restart count from
            // configHeaderPlaceholders.
            Map<String, String> placeholders = configHeaderPlaceholders(keys);
            placeholders.put("section", sectionDisplay(section));
            placeholders.put("description",
                    ConfigLabels.sectionDescription(messages(), section));
            inventory.setItem(slot, gui.item(sectionMaterial(section),
                    messages().component("gui.admin.config-section-name", placeholders),
                    messages().components("gui.admin.config-entry-section-lore", placeholders)));
        }
        // An empty page puts its notice in the header slot, replacing the header item placed
        // above, rather than in EMPTY_SLOT.
        if (page.items().isEmpty()) {
            inventory.setItem(GuiService.HEADER_SLOT, gui.item(Material.PAPER,
                    messages().component("gui.empty"), List.of()));
        }

        // Search spans the full catalog, not only the selected section.
        inventory.setItem(CONFIG_SEARCH_SLOT, gui.item(Material.COMPASS,
                messages().component("gui.admin.config-search-name"),
                messages().components("gui.admin.config-entry-search-lore",
                        Map.of("query", "-"))));

        gui.backButton(inventory);
        gui.pageNavigation(inventory, page);
        gui.refreshButton(inventory);
        // The reload button is shown only with valrevo.reload, and reloadConfig checks the
        // permission again on click.
        if (player.hasPermission("valrevo.reload")) {
            inventory.setItem(CONFIG_RELOAD_SLOT, gui.item(Material.HOPPER,
                    messages().component("gui.admin.config-reload-name"),
                    messages().components("gui.admin.config-reload-lore")));
        }
        gui.hubButton(inventory);
        gui.closeButton(inventory);
        gui.fill(inventory, holder);
        player.openInventory(inventory);
    }

    /**
     * Browsing by section passes an empty query, so openConfigList lists that section's keys.
     */
    public void openConfigKeys(Player player, String section, int requestedPage) {
        openConfigList(player, section, "", requestedPage);
    }

    /**
     * Searching passes an empty section, so the origin of any later edit is the search rather than
     * a section.
     */
    public void openConfigSearch(Player player, String query, int requestedPage) {
        openConfigList(player, "", query, requestedPage);
    }

    private void openConfigList(
            Player player, String section, String query, int requestedPage) {
        if (!require(player, "valrevo.config")) {
            return;
        }

        // Both inputs are null-safe and trimmed, so "  " counts as empty.
        String safeSection = section == null ? "" : section.trim();
        String safeQuery = query == null ? "" : query.trim();
        // With neither a section nor a query, nothing can be listed, so the section overview opens
        // instead.
        if (safeSection.isEmpty() && safeQuery.isEmpty()) {
            openConfigSections(player, 1);
            return;
        }

        // A non-empty query takes precedence and searches the whole catalog, even if a section was
        // also given. The key, the live config and the localized label and description of each key
        // are handed to ConfigGuiSupport.matchesQuery.
        List<ConfigKey> matches = safeQuery.isEmpty()
                ? ConfigKeys.inSection(safeSection)
                : ConfigKeys.all().stream()
                .filter(key -> ConfigGuiSupport.matchesQuery(
                        key,
                        plugin.config(),
                        safeQuery,
                        ConfigLabels.label(messages(), key.path()),
                        ConfigLabels.description(messages(), key.path())))
                .toList();
        // configPageSize caps the page at the 28 grid slots.
        Page<ConfigKey> page = Page.of(matches, requestedPage, configPageSize());
        ValreVoHolder holder = ValreVoHolder.paged(
                ValreVoHolder.Type.ADMIN_CONFIG_KEYS, page.page());
        // Both attributes are always written, one of them empty. ConfigOrigin.of and
        // openConfigOrigin use that to reopen the right mode after a change.
        holder.putAttribute(ATTR_SECTION, safeSection);
        holder.putAttribute(ATTR_QUERY, safeQuery);

        Map<String, String> values = configHeaderPlaceholders(matches);
        // The scope line names the section for browsing or shows the search text for searching.
        values.put("scope", safeQuery.isEmpty()
                ? sectionDisplay(safeSection)
                : messages().plain("gui.admin.config-search-scope",
                        Map.of("query", safeQuery)));
        values.put("query", safeQuery.isEmpty() ? "-" : safeQuery);
        values.put("page", String.valueOf(page.page()));
        values.put("pages", String.valueOf(page.totalPages()));
        String titleKey = safeQuery.isEmpty()
                ? "gui.admin.config-keys-title"
                : "gui.admin.config-search-title";
        Inventory inventory = gui.create(holder, titleKey, values);

        // An empty result shows its notice in the header slot. A search gets its own "no results"
        // key, which can use the {query} placeholder from values.
        if (page.items().isEmpty()) {
            inventory.setItem(GuiService.HEADER_SLOT, gui.item(Material.PAPER, messages().component(
                    safeQuery.isEmpty() ? "gui.empty" : "gui.admin.config-search-empty",
                    values), List.of()));
        } else {
            inventory.setItem(GuiService.HEADER_SLOT, gui.item(Material.COMPARATOR,
                    messages().component("gui.admin.config-list-header-name", values),
                    messages().components("gui.admin.config-list-header-lore", values)));
        }

        int index = 0;
        for (ConfigKey key : page.items()) {
            if (index >= CONFIG_GRID.length) {
                break;
            }
            int slot = CONFIG_GRID[index++];
            // The slot value is the key path. clickConfigKeys looks it up again with
            // ConfigKeys.find and reports "unknown" if the catalog no longer has it.
            holder.putValue(slot, key.path());
            Map<String, String> placeholders = configPlaceholders(key);
            inventory.setItem(slot, gui.item(configMaterial(key),
                    messages().component("gui.admin.config-entry-name", placeholders),
                    configLore(key, placeholders)));
        }

        gui.backButton(inventory); // 48
        // The search button is placed again here with the active query in its lore, so the viewer
        // sees what is being searched.
        inventory.setItem(CONFIG_SEARCH_SLOT, gui.item(Material.COMPASS,
                messages().component("gui.admin.config-search-name"),
                messages().components("gui.admin.config-entry-search-lore", Map.of(
                        "query", safeQuery.isEmpty() ? "-" : safeQuery))));
        gui.pageNavigation(inventory, page);
        gui.refreshButton(inventory);
        gui.hubButton(inventory);
        gui.closeButton(inventory);
        gui.fill(inventory, holder);
        player.openInventory(inventory);
    }

    private void openConfigKeyDetail(
            Player player, ConfigKey key, ConfigOrigin origin) {
        if (!require(player, "valrevo.config")) {
            return;
        }

        Map<String, String> placeholders = configPlaceholders(key);
        // {path} is added for the detail title and lore; configPlaceholders already holds the same
        // text as {key}.
        placeholders.put("path", key.path());
        // The holder keeps the origin's page rather than a page of its own. Back and post-save
        // reopen then land on the same list page the key was picked from.
        ValreVoHolder holder = ValreVoHolder.paged(
                ValreVoHolder.Type.ADMIN_CONFIG_KEY, origin.page());
        holder.putAttribute(ATTR_SECTION, origin.section());
        holder.putAttribute(ATTR_QUERY, origin.query());
        holder.putAttribute(ATTR_PATH, key.path());
        Inventory inventory = gui.create(
                holder, "gui.admin.config-entry-detail-title", placeholders);

        // The info lore follows configLore but leaves out the click hints, since this screen has
        // separate buttons.
        List<Component> infoLore = new ArrayList<>(messages().components(
                "gui.admin.config-entry-detail-info-lore", placeholders));
        if (key.kind() == ConfigKey.Kind.CHOICE) {
            infoLore.add(messages().component(
                    "gui.admin.config-entry-choices", placeholders));
        }
        infoLore.add(messages().component("gui.admin.config-entry-divider"));
        infoLore.add(messages().component(ConfigGuiSupport.isDefault(
                key, plugin.config(), plugin.configEditor().defaults())
                ? "gui.admin.config-entry-state-default"
                : "gui.admin.config-entry-state-modified"));
        if (key.restartRequired()) {
            infoLore.add(messages().component("config.restart"));
        }
        inventory.setItem(CONFIG_INFO_SLOT, gui.item(configMaterial(key),
                messages().component("gui.admin.config-entry-detail-info-name", placeholders),
                infoLore));
        inventory.setItem(CONFIG_VALUE_SLOT, gui.item(configMaterial(key),
                messages().component("gui.admin.config-entry-current-name", placeholders),
                List.of()));

        // Quick change applies to boolean and choice keys, and only when quickChange yields a next
        // value. Otherwise slot 20 stays empty, and clickConfigKey checks quickChange again before
        // doing anything.
        if (key.kind() == ConfigKey.Kind.BOOLEAN
                || key.kind() == ConfigKey.Kind.CHOICE) {
            ConfigGuiSupport.quickChange(key, plugin.config()).ifPresent(next -> {
                // {next} is put into the shared placeholder map here, so only items built from
                // this point on (quick, exact and reset) can show it.
                placeholders.put("next", next);
                boolean toggle = key.kind() == ConfigKey.Kind.BOOLEAN;
                inventory.setItem(CONFIG_QUICK_SLOT, gui.item(
                        toggle ? Material.LEVER : Material.HOPPER,
                        messages().component(toggle
                                ? "gui.admin.config-detail-toggle-name"
                                : "gui.admin.config-detail-next-name", placeholders),
                        messages().components(toggle
                                ? "gui.admin.config-detail-toggle-lore"
                                : "gui.admin.config-detail-next-lore", placeholders)));
            });
        }

        // Step buttons appear for INTEGER and LONG keys only. Both loops stop at the shorter of
        // the steps array and the three-slot arrays, so extra steps get no button.
        if (key.kind() == ConfigKey.Kind.INTEGER || key.kind() == ConfigKey.Kind.LONG) {
            long[] steps = ConfigGuiSupport.adjustSteps(key);
            for (int index = 0; index < steps.length && index < CONFIG_MINUS_SLOTS.length; index++) {
                inventory.setItem(CONFIG_MINUS_SLOTS[index],
                        adjustmentItem(placeholders, -steps[index]));
            }
            for (int index = 0; index < steps.length && index < CONFIG_PLUS_SLOTS.length; index++) {
                inventory.setItem(CONFIG_PLUS_SLOTS[index],
                        adjustmentItem(placeholders, steps[index]));
            }
        }

        // Exact value entry via chat input.
        inventory.setItem(CONFIG_EXACT_SLOT, gui.item(Material.NAME_TAG,
                messages().component("gui.admin.config-detail-exact-name", placeholders),
                messages().components("gui.admin.config-detail-exact-lore", placeholders)));
        inventory.setItem(CONFIG_RESET_SLOT, gui.item(Material.GRAY_DYE,
                messages().component("gui.admin.config-detail-reset-name", placeholders),
                messages().components("gui.admin.config-detail-reset-lore", placeholders)));

        gui.backButton(inventory, "gui.admin.config-detail-back"); // 48
        gui.refreshButton(inventory); // 49
        gui.hubButton(inventory);     // 52
        gui.closeButton(inventory);   // 50
        gui.fill(inventory, holder);
        player.openInventory(inventory);
    }

    /**
     * Formats the signed amount and copies the placeholders so each button gets its own {amount}.
     * 10 becomes "+10" and -10 becomes "-10", whose minus comes from Long's toString. Zero shows
     * "0" with red dye.
     */
    private ItemStack adjustmentItem(Map<String, String> placeholders, long amount) {
        String signed = (amount > 0 ? "+" : "") + amount;
        Map<String, String> values = new LinkedHashMap<>(placeholders);
        values.put("amount", signed);
        return gui.item(amount > 0 ? Material.LIME_DYE : Material.RED_DYE,
                messages().component("gui.admin.config-detail-adjust-name", values),
                messages().components("gui.admin.config-entry-detail-adjust-lore", values));
    }

    /**
     * Header numbers for a list of keys: total, modified against defaults, and how many need a
     * restart. The map is mutable so callers can add {section}, {scope} and paging values.
     */
    private Map<String, String> configHeaderPlaceholders(List<ConfigKey> keys) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("count", String.valueOf(keys.size()));
        values.put("modified", String.valueOf(ConfigGuiSupport.modifiedCount(
                keys, plugin.config(), plugin.configEditor().defaults())));
        values.put("restart", String.valueOf(
                keys.stream().filter(ConfigKey::restartRequired).count()));
        values.put("ready", configReadyLabel());
        return values;
    }

    /**
     * Reflects plugin.configEditor().ready() at render time; it is not updated until the screen is
     * reopened.
     */
    private String configReadyLabel() {
        return messages().plain(plugin.configEditor().ready()
                ? "gui.admin.config-ready" : "gui.admin.config-not-ready");
    }

    /**
     * Clamps the configured page size to 1..28, the grid length. A size of 45 gives 28, and 0 or a
     * negative size gives 1, so Page.of never receives a page size of zero.
     */
    private int configPageSize() {
        return Math.max(1, Math.min(
                plugin.config().reports().guiPageSize(), CONFIG_GRID.length));
    }

    /**
     * The same clamp for the section grid, giving 1..12.
     */
    private int configSectionPageSize() {
        return Math.max(1, Math.min(
                plugin.config().reports().guiPageSize(), CONFIG_SECTION_GRID.length));
    }

    /**
     * Shared placeholders for one key. The current value and the default both go through
     * key.display. The default is read from the editor's defaults rather than the live config, and
     * choices are joined with " / ", or "-" when a key has none.
     */
    private Map<String, String> configPlaceholders(ConfigKey key) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("key", key.path());
        values.put("label", ConfigLabels.label(messages(), key.path()));
        values.put("description", ConfigLabels.description(messages(), key.path()));
        values.put("value", key.display(key.current(plugin.config())));
        values.put("default", key.display(key.current(plugin.configEditor().defaults())));
        values.put("type", ConfigLabels.typeName(messages(), key.kind()));
        values.put("choices", key.suggestions().isEmpty()
                ? "-" : String.join(" / ", key.suggestions()));
        return values;
    }

    /**
     * Order of the list lore: base lines, choices for CHOICE keys, a divider, default/modified
     * state, a blank line, the kind-specific click hint, the shift and reset hints, then the
     * restart note. These hints describe clickConfigKeys: left-click quick-changes or prompts,
     * shift opens the detail screen, right-click resets.
     */
    private List<Component> configLore(ConfigKey key, Map<String, String> placeholders) {
        List<Component> lore = new ArrayList<>(
                messages().components("gui.admin.config-entry-lore", placeholders));
        if (key.kind() == ConfigKey.Kind.CHOICE) {
            lore.add(messages().component("gui.admin.config-entry-choices", placeholders));
        }
        lore.add(messages().component("gui.admin.config-entry-divider"));
        lore.add(messages().component(ConfigGuiSupport.isDefault(
                key, plugin.config(), plugin.configEditor().defaults())
                ? "gui.admin.config-entry-state-default"
                : "gui.admin.config-entry-state-modified"));
        lore.add(Component.empty());
        lore.add(messages().component(configHintKey(key)));
        lore.add(messages().component("gui.admin.config-key-hint-shift"));
        lore.add(messages().component("gui.admin.config-key-hint-reset"));
        if (key.restartRequired()) {
            lore.add(messages().component("config.restart"));
        }
        return lore;
    }

    /**
     * INTEGER, LONG and any other kind share the generic value hint, since for them a left-click
     * opens the chat prompt.
     */
    private String configHintKey(ConfigKey key) {
        return switch (key.kind()) {
            case BOOLEAN -> "gui.admin.config-key-hint-boolean";
            case CHOICE -> "gui.admin.config-key-hint-choice";
            default -> "gui.admin.config-key-hint-value";
        };
    }

    /* ---------------------------------------------------------------------
     * Maintenance
     * --------------------------------------------------------------------- */

    public void openMisc(Player player) {
        if (!require(player, "valrevo.admin")) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("server", plugin.config().serverName());
        // The version comes from the plugin's own metadata.
        values.put("version", plugin.getPluginMeta().getVersion());
        values.put("language", plugin.config().language());
        values.put("storage", plugin.config().storage().directory());
        // The total here is repository.size(); the hub uses ReportStats.total() instead.
        values.put("total", String.valueOf(plugin.repository().size()));
        values.put("online", String.valueOf(Bukkit.getOnlinePlayers().size()));
        values.put("audit", messages().plain(plugin.config().audit().enabled()
                ? "general.enabled" : "general.disabled"));
        values.put("days", String.valueOf(plugin.config().reports().retentionDays()));

        ValreVoHolder holder = ValreVoHolder.of(ValreVoHolder.Type.ADMIN_MISC);
        Inventory inventory = gui.create(holder, "gui.admin.misc-title", values);

        inventory.setItem(GuiService.HEADER_SLOT, gui.item(Material.BOOK,
                messages().component("gui.admin.misc-info-name", values),
                messages().components("gui.admin.misc-info-lore", values)));
        inventory.setItem(10, gui.item(Material.WRITABLE_BOOK,
                messages().component("gui.admin.misc-audit-name", values),
                messages().components("gui.admin.misc-audit-lore", values)));
        inventory.setItem(12, gui.item(Material.MAP,
                messages().component("gui.admin.misc-export-name", values),
                messages().components("gui.admin.misc-export-lore", values)));

        // Destructive maintenance actions need the delete permission.
        if (player.hasPermission("valrevo.admin.delete")) {
            // clickMisc checks valrevo.admin.delete again on slots 14 and 16, because the slots
            // still receive clicks when these tiles are absent.
            inventory.setItem(14, gui.item(Material.ANVIL,
                    messages().component("gui.admin.misc-maintenance-name", values),
                    messages().components("gui.admin.misc-maintenance-lore", values)));
            inventory.setItem(16, gui.item(Material.LAVA_BUCKET,
                    messages().component("gui.admin.misc-purge-name", values),
                    messages().components("gui.admin.misc-purge-lore", values)));
        }
        // The reload tile is shown only with valrevo.reload, and the slot-28 click checks the
        // permission again.
        if (player.hasPermission("valrevo.reload")) {
            inventory.setItem(28, gui.item(Material.REDSTONE,
                    messages().component("gui.admin.misc-reload-name", values),
                    messages().components("gui.admin.misc-reload-lore", values)));
        }
        inventory.setItem(30, gui.item(Material.KNOWLEDGE_BOOK,
                messages().component("gui.admin.misc-help-name", values),
                messages().components("gui.admin.misc-help-lore", values)));

        gui.backButton(inventory); // 48 -> hub
        gui.hubButton(inventory);  // 52
        gui.closeButton(inventory);
        gui.fill(inventory, holder);
        player.openInventory(inventory);
    }

    /* ---------------------------------------------------------------------
     * Audit log viewer
     * --------------------------------------------------------------------- */

    public void openAudit(Player player, int requestedPage) {
        if (!require(player, "valrevo.admin")) {
            return;
        }
        // With auditing off nothing is read, and the player gets a message instead of an empty
        // screen.
        if (!plugin.config().audit().enabled()) {
            send(player, "gui.admin.audit-disabled", Map.of());
            return;
        }

        // The inventory opens only after the asynchronous read, so the loading message is the
        // immediate feedback.
        send(player, "gui.loading", Map.of());

        int size = auditGuiPageSize();
        // Page numbers below 1 are raised to 1, so "previous" on page 1 asks for page 1 again
        // instead of page 0.
        int requested = Math.max(1, requestedPage);
        var handle = plugin.auditStorage().readPageInfo(requested, size);
        // The read completes on a thread chosen by the future, so rendering is handed to
        // gui.runSync before touching inventories. The online check covers players who logged out
        // while the read was running.
        handle.whenComplete((result, throwable) -> gui.runSync(() -> {
            if (!player.isOnline()) {
                return;
            }
            // A thrown error or a missing result is logged with its message (or "no result"), and
            // the player gets a failure message; no screen opens.
            if (throwable != null || result == null) {
                plugin.getLogger().warning("Audit GUI read failed: "
                        + (throwable == null ? "no result" : throwable.getMessage()));
                send(player, "gui.admin.audit-read-failed", Map.of());
                return;
            }
            renderAudit(player, result);
        }));
    }

    private void renderAudit(Player player, AuditStorage.AuditPage result) {
        // The page and total come from the storage result, so the holder keeps the page the
        // storage actually returned. {count} is the number of lines on this page, not the size of
        // the whole log.
        ValreVoHolder holder = ValreVoHolder.paged(
                ValreVoHolder.Type.ADMIN_AUDIT, result.page());
        Map<String, String> headerValues = new LinkedHashMap<>();
        headerValues.put("page", String.valueOf(result.page()));
        headerValues.put("pages", String.valueOf(result.totalPages()));
        headerValues.put("count", String.valueOf(result.lines().size()));
        Inventory inventory = gui.create(holder, "gui.admin.audit-title", headerValues);

        gui.header(inventory, Material.WRITABLE_BOOK, "gui.admin.audit-header-name",
                messages().components("gui.admin.audit-header-lore", headerValues));

        // The page size is recomputed at render time, so a config change during the read still
        // keeps the loop within the list slots.
        int perPage = auditGuiPageSize();
        int shown = 0;
        for (String line : result.lines()) {
            if (shown >= perPage) {
                break;
            }
            // Lines that AuditEntry cannot parse are skipped without using a slot. Of three lines
            // with an unparsable middle one, the first and third land in listSlot(0) and
            // listSlot(1).
            AuditEntry entry = AuditEntry.fromLine(line);
            if (entry == null) {
                continue;
            }
            // A report id of 0 or less shows "-". The maintenance, export, reload and watch audits
            // in this class log 0.
            Map<String, String> placeholders = Map.of(
                    "action", entry.action(),
                    "actor", entry.actorName(),
                    "time", TimeText.absolute(entry.timestamp(), messages()),
                    "report", entry.reportId() <= 0
                    ? "-" : String.valueOf(entry.reportId()));
            inventory.setItem(GuiService.listSlot(shown), gui.item(Material.PAPER,
                    messages().component("gui.admin.audit-item-name", placeholders),
                    auditLore(entry, placeholders)));
            shown++;
        }
        // The notice depends on parsed entries, so a page whose lines all fail to parse also shows
        // it.
        if (shown == 0) {
            inventory.setItem(EMPTY_SLOT, gui.item(Material.PAPER,
                    messages().component("admin.audit-empty"), List.of()));
        }

        gui.backButton(inventory); // 48 -> maintenance
        gui.hubButton(inventory);  // 52
        gui.refreshButton(inventory);
        // The audit page has no Page object, so the overload taking explicit page and total
        // numbers is used. No slot values are stored, which leaves the entries themselves not
        // clickable.
        gui.pageNavigation(inventory, result.page(), result.totalPages());
        gui.closeButton(inventory);
        gui.fill(inventory, holder);
        player.openInventory(inventory);
    }

    /**
     * A non-blank detail is appended after the templated lore as plain, unformatted text, wrapped
     * to 48 characters per line.
     */
    private List<Component> auditLore(AuditEntry entry, Map<String, String> placeholders) {
        List<Component> lore = new ArrayList<>(
                messages().components("gui.admin.audit-item-lore", placeholders));
        if (entry.detail() != null && !entry.detail().isBlank()) {
            for (String line : wrap(entry.detail(), 48)) {
                lore.add(Component.text(line));
            }
        }
        return lore;
    }

    /* ---------------------------------------------------------------------
     * Confirmation dialog
     * --------------------------------------------------------------------- */

    public void openConfirm(Player player, String action) {
        if (!require(player, "valrevo.admin")) {
            return;
        }
        // Only "purge" selects the purge label. Any other action string is labelled as
        // maintenance, although clickConfirm runs nothing for unknown strings.
        boolean purge = ACTION_PURGE.equals(action);
        ValreVoHolder holder = ValreVoHolder.of(ValreVoHolder.Type.ADMIN_CONFIRM);
        holder.putAttribute(ATTR_ACTION, action);

        String days = String.valueOf(plugin.config().reports().retentionDays());
        // {days} is offered both inside the action label and on its own, so either template can
        // quote the retention period.
        Map<String, String> values = Map.of(
                "action", messages().plain(purge ? "gui.admin.action-purge"
                        : "gui.admin.action-maintenance", Map.of("days", days)),
                "days", days);
        Inventory inventory = gui.create(holder, "gui.admin.confirm-title", values);

        // The yes button (11) and no button (15) match the slot checks in clickConfirm.
        inventory.setItem(11, gui.item(Material.LIME_CONCRETE,
                messages().component("gui.admin.confirm-yes-name", values),
                messages().components("gui.admin.confirm-yes-lore", values)));
        inventory.setItem(15, gui.item(Material.RED_CONCRETE,
                messages().component("gui.admin.confirm-no-name", values),
                messages().components("gui.admin.confirm-no-lore", values)));

        gui.backButton(inventory); // 48 -> maintenance
        gui.closeButton(inventory);
        gui.fill(inventory, holder);
        player.openInventory(inventory);
    }

    /* ---------------------------------------------------------------------
     * Maintenance actions
     * --------------------------------------------------------------------- */

    private void runMaintenance(Player player) {
        // The started message goes out before the future, which can take a while.
        send(player, "gui.admin.maintenance-started", Map.of());
        plugin.maintenance().runOnce().whenComplete((result, throwable) -> gui.runSync(() -> {
            if (!player.isOnline()) {
                return;
            }
            if (throwable != null || result == null) {
                plugin.getLogger().warning("Maintenance from GUI failed: "
                        + (throwable == null ? "no result" : throwable.getMessage()));
                send(player, "general.unknown-error", Map.of());
                return;
            }
            send(player, "gui.admin.maintenance-done", Map.of(
                    "auto", String.valueOf(result.autoClosed()),
                    "reports", String.valueOf(result.purgedReports()),
                    "evidence", String.valueOf(result.purgedEvidence()),
                    "audit", String.valueOf(result.purgedAudit())));
            // The audit record keeps only the auto-closed and purged report counts; evidence and
            // audit counts appear just in the chat message.
            plugin.audit("MAINTENANCE", player, 0L, "auto="
                    + result.autoClosed() + " reports=" + result.purgedReports());
        }));
    }

    private void runPurge(Player player) {
        // The retention days are read again at execution time, so a value changed between the
        // confirmation dialog and the click takes effect here. Zero or less means purging is off,
        // and no future is started.
        int days = plugin.config().reports().retentionDays();
        if (days <= 0) {
            send(player, "admin.purge-none", Map.of());
            return;
        }
        send(player, "gui.loading", Map.of());
        plugin.maintenance().purgeOlderThan(days).whenComplete((result, throwable) -> gui.runSync(() -> {
            if (!player.isOnline()) {
                return;
            }
            if (throwable != null || result == null) {
                plugin.getLogger().warning("Purge from GUI failed: "
                        + (throwable == null ? "no result" : throwable.getMessage()));
                send(player, "general.unknown-error", Map.of());
                return;
            }
            send(player, "admin.purged", Map.of(
                    "reports", String.valueOf(result.purgedReports()),
                    "evidence", String.valueOf(result.purgedEvidence()),
                    "audit", String.valueOf(result.purgedAudit())));
            plugin.audit("MANUAL_PURGE", player, 0L,
                    "days=" + days + " reports=" + result.purgedReports());
        }));
    }

    private void runExport(Player player) {
        send(player, "admin.export-started", Map.of());
        // Exports a snapshot of every report in the repository as CSV; the future yields the
        // written file's path.
        plugin.storage().exportCsv(plugin.repository().all())
                .whenComplete((path, throwable) -> gui.runSync(() -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    if (throwable != null || path == null) {
                        plugin.getLogger().warning("Export from GUI failed: "
                                + (throwable == null ? "no result" : throwable.getMessage()));
                        send(player, "admin.export-failed", Map.of());
                        return;
                    }
                    // Chat gets only the relative path, never the absolute
                    // server/plugin directory.
                    String display;
                    try {
                        // Path.relativize makes the path relative to the plugin data folder. A
                        // file at /srv/plugin/exports/a.csv under data folder /srv/plugin shows as
                        // "exports/a.csv". When relativize throws IllegalArgumentException, for
                        // example with paths of different kinds, only the file name is shown.
                        display = plugin.getDataFolder().toPath().relativize(path).toString();
                    } catch (IllegalArgumentException ignored) {
                        display = path.getFileName().toString();
                    }
                    send(player, "admin.export-done", Map.of("file", display));
                    // The audit entry stores the same display string the player saw, not the full
                    // path.
                    plugin.audit("EXPORT", player, 0L, display);
                }));
    }

    /* ---------------------------------------------------------------------
     * Click handling — all reads go through the holder of the clicked inventory
     * --------------------------------------------------------------------- */

    public void handleClick(Player player, ValreVoHolder holder, int slot,
                            boolean rightClick, boolean shiftClick) {
        // Only the config key list uses the right-click and shift-click flags; other screens react
        // to the slot alone.
        switch (holder.type()) {
            case ADMIN_HUB -> clickHub(player, slot);
            case ADMIN_PLAYERS -> clickPlayers(player, holder, slot);
            case ADMIN_PLAYER -> clickPlayer(player, holder, slot);
            case ADMIN_PLAYER_REPORTS -> clickPlayerReports(player, holder, slot);
            case ADMIN_STATS -> clickStats(player, holder, slot);
            case ADMIN_WATCHLIST -> clickWatchlist(player, holder, slot);
            case ADMIN_CONFIG_SECTIONS -> clickConfigSections(player, holder, slot);
            case ADMIN_CONFIG_KEYS -> clickConfigKeys(
                    player, holder, slot, rightClick, shiftClick);
            case ADMIN_CONFIG_KEY -> clickConfigKey(player, holder, slot);
            case ADMIN_MISC -> clickMisc(player, slot);
            case ADMIN_AUDIT -> clickAudit(player, holder, slot);
            case ADMIN_CONFIRM -> clickConfirm(player, holder, slot);
            default -> {
                // Not an admin holder — nothing to handle here.
            }
        }
    }

    /**
     * Tile clicks play the click sound before opening the next screen; refresh and close do not.
     */
    private void clickHub(Player player, int slot) {
        switch (slot) {
            case HUB_REPORTS -> {
                click(player);
                gui.openAdminList(player);
            }
            case HUB_NEXT -> {
                click(player);
                openNextOpen(player);
            }
            case HUB_PLAYERS -> {
                click(player);
                openPlayers(player, 1);
            }
            case HUB_STATS -> {
                click(player);
                openStats(player);
            }
            case HUB_WATCH -> {
                click(player);
                openWatchlist(player, 1);
            }
            case HUB_CONFIG -> {
                click(player);
                openConfigSections(player);
            }
            case HUB_AUDIT -> {
                click(player);
                openAudit(player, 1);
            }
            case HUB_MISC -> {
                click(player);
                openMisc(player);
            }
            case REFRESH_SLOT -> openHub(player);
            case CLOSE_SLOT -> player.closeInventory();
            default -> {
            }
        }
    }

    /** Jumps straight to the oldest OPEN (then CLAIMED) report's detail. */
    private void openNextOpen(Player player) {
        // Takes the oldest OPEN report, or, when none exist, the oldest CLAIMED one. The CLAIMED
        // filter runs only on that fallback path, via orElseGet.
        Report next = plugin.repository().filter(
                ReportFilter.ofStatus(ReportStatus.OPEN).withSort(ReportFilter.SortOrder.OLDEST))
                .stream().findFirst()
                .orElseGet(() -> plugin.repository().filter(
                        ReportFilter.ofStatus(ReportStatus.CLAIMED).withSort(ReportFilter.SortOrder.OLDEST))
                        .stream().findFirst().orElse(null));
        if (next == null) {
            send(player, "gui.admin.no-open", Map.of());
            return;
        }
        gui.openDetail(player, next);
    }

    /**
     * Checks run in a fixed order: close, search, back/hub, refresh, paging, then the stored
     * player name. Fixed buttons therefore win over any value stored on the same slot.
     */
    private void clickPlayers(Player player, ValreVoHolder holder, int slot) {
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        if (slot == GuiService.TOP_RIGHT_SLOT) {
            // Search persists across pages; reset back to page 1.
            player.closeInventory();
            // The callback can run after the player left, hence the online check. Input that
            // validateQuery rejects leaves the stored search unchanged.
            plugin.chatInput().request(player, "gui.admin.players-search-prompt", Map.of(),
                    input -> {
                        if (!player.isOnline()) {
                            return;
                        }
                        if (!plugin.validator().validateQuery(input).valid()) {
                            send(player, "general.invalid-input",
                                    Map.of("reason", "illegal_characters"));
                            return;
                        }
                        // The trimmed input replaces the stored search, and the list reopens on
                        // page 1 because the old page number may not exist in the new results.
                        playerQueries.put(player.getUniqueId(), input.trim());
                        openPlayers(player, 1);
                    });
            return;
        }
        if (slot == BACK_SLOT || slot == HUB_SLOT) {
            openHub(player);
            return;
        }
        if (slot == REFRESH_SLOT) {
            openPlayers(player, holder.page());
            return;
        }
        if (slot == PREVIOUS_SLOT) {
            openPlayers(player, holder.page() - 1);
            return;
        }
        if (slot == NEXT_SLOT) {
            openPlayers(player, holder.page() + 1);
            return;
        }

        // Filler and header slots have no stored value and are ignored.
        String name = holder.value(slot);
        if (name != null) {
            click(player);
            openPlayer(player, name);
        }
    }

    private void clickPlayer(Player player, ValreVoHolder holder, int slot) {
        // The name comes from the holder, not from any item text. Navigation slots are handled
        // before the null check, so back and hub still work without a stored name.
        String name = holder.attribute(ATTR_PLAYER);
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        if (slot == HUB_SLOT) {
            openHub(player);
            return;
        }
        if (slot == BACK_SLOT) {
            // Back to the first page of the player list.
            openPlayers(player, 1);
            return;
        }
        if (slot == REFRESH_SLOT && name != null) {
            openPlayer(player, name);
            return;
        }
        if (name == null) {
            player.closeInventory();
            return;
        }

        switch (slot) {
            case 10 -> {
                click(player);
                openPlayerReports(player, name, "open", 1);
            }
            case 12 -> {
                click(player);
                openPlayerReports(player, name, "all", 1);
            }
            case 14 -> {
                click(player);
                openPlayerReports(player, name, "target", 1);
            }
            case 16 -> {
                click(player);
                openPlayerReports(player, name, "reporter", 1);
            }
            case 28 -> {
                // The target is looked up again at click time, since the detail screen may be
                // stale.
                Player target = Bukkit.getPlayerExact(name);
                if (target == null) {
                    send(player, "admin.target-not-online", Map.of());
                    return;
                }
                // The teleport stops when gui.adminActionAllowed returns false. On success it is
                // audited and the detail screen reopens with fresh data.
                if (!gui.adminActionAllowed(player)) {
                    return;
                }
                player.teleport(target.getLocation());
                plugin.audit("TELEPORT", player, 0L, name);
                send(player, "admin.teleported", Map.of("target", target.getName()));
                openPlayer(player, name);
            }
            case 30 -> {
                // Watch toggling needs valrevo.watch on top of the admin permission of this
                // screen, and then gui.adminActionAllowed.
                if (!require(player, "valrevo.watch")) {
                    return;
                }
                if (!gui.adminActionAllowed(player)) {
                    return;
                }
                // An existing entry is removed explicitly. Otherwise toggle is called only for a
                // name not yet watched, so its ADDED, LIMIT_REACHED and DISABLED results each get
                // their own message.
                if (plugin.watchlist().isWatching(player.getUniqueId(), name)) {
                    var result = plugin.watchlist().remove(player, name);
                    send(player, result == WatchlistService.ToggleResult.REMOVED
                            ? "admin.watch-removed" : "admin.watch-not-found",
                            Map.of("target", name));
                    plugin.audit("UNWATCH", player, 0L, name);
                } else {
                    var result = plugin.watchlist().toggle(player, name);
                    switch (result) {
                        case ADDED -> {
                            send(player, "admin.watch-added", Map.of("target", name));
                            plugin.audit("WATCH", player, 0L, name);
                        }
                        case LIMIT_REACHED -> send(player, "admin.watch-limit", Map.of(
                                "limit", String.valueOf(plugin.config()
                                        .notifications().watchlistMaxTargets())));
                        case DISABLED -> send(player, "admin.watch-disabled", Map.of());
                        default -> send(player, "gui.admin.watchlist-already", Map.of("target", name));
                    }
                }
                // Reopening flips the watch tile between bell and grey dye.
                openPlayer(player, name);
            }
            default -> {
            }
        }
    }

    private void clickPlayerReports(Player player, ValreVoHolder holder, int slot) {
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        if (slot == HUB_SLOT) {
            openHub(player);
            return;
        }
        if (slot == BACK_SLOT) {
            // A missing player attribute falls back to "?", which openPlayer shows as an empty
            // summary.
            openPlayer(player, holder.attribute(ATTR_PLAYER, "?"));
            return;
        }
        if (slot == REFRESH_SLOT) {
            openPlayerReports(player, holder.attribute(ATTR_PLAYER, "?"),
                    holder.attribute(ATTR_SCOPE, "all"), holder.page());
            return;
        }
        if (slot == PREVIOUS_SLOT) {
            openPlayerReports(player, holder.attribute(ATTR_PLAYER, "?"),
                    holder.attribute(ATTR_SCOPE, "all"), holder.page() - 1);
            return;
        }
        if (slot == NEXT_SLOT) {
            openPlayerReports(player, holder.attribute(ATTR_PLAYER, "?"),
                    holder.attribute(ATTR_SCOPE, "all"), holder.page() + 1);
            return;
        }

        // Only report tiles carry an id; other slots return null and are ignored.
        Long reportId = holder.reportId(slot);
        if (reportId != null) {
            click(player);
            gui.openDetail(player, reportId);
        }
    }

    private void clickStats(Player player, ValreVoHolder holder, int slot) {
        switch (slot) {
            case 30 -> {
                click(player);
                // Opens the shared admin report list with an overdue-only filter on page 1; this
                // matches the overdue tile placed at slot 30.
                gui.openAdminList(player, ReportFilter.all().withOverdueOnly(true), 1);
            }
            case BACK_SLOT, HUB_SLOT -> openHub(player);
            case REFRESH_SLOT -> openStats(player);
            case CLOSE_SLOT -> player.closeInventory();
            default -> {
            }
        }
    }

    private void clickWatchlist(Player player, ValreVoHolder holder, int slot) {
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        if (slot == BACK_SLOT || slot == HUB_SLOT) {
            openHub(player);
            return;
        }
        // TOP_RIGHT_SLOT is the add button placed by openWatchlist. The inventory is closed before
        // the chat prompt.
        if (slot == GuiService.TOP_RIGHT_SLOT) {
            player.closeInventory();
            plugin.chatInput().request(player, "gui.admin.watchlist-add-prompt", Map.of(),
                    input -> {
                        if (!player.isOnline()) {
                            return;
                        }
                        // Names are checked with the player-name validator rather than the search
                        // validator, and then trimmed.
                        if (!plugin.validator().validatePlayerName(input).valid()) {
                            send(player, "general.invalid-input",
                                    Map.of("reason", "illegal_characters"));
                            return;
                        }
                        String name = input.trim();
                        // Names already watched are answered without calling toggle, so toggle
                        // runs only for new names. The list reopens on page 1 in every branch.
                        if (plugin.watchlist().isWatching(player.getUniqueId(), name)) {
                            send(player, "gui.admin.watchlist-already", Map.of("target", name));
                            openWatchlist(player, 1);
                            return;
                        }
                        var result = plugin.watchlist().toggle(player, name);
                        switch (result) {
                            case ADDED -> {
                                send(player, "admin.watch-added", Map.of("target", name));
                                plugin.audit("WATCH", player, 0L, name);
                            }
                            case LIMIT_REACHED -> send(player, "admin.watch-limit", Map.of(
                                    "limit", String.valueOf(plugin.config()
                                            .notifications().watchlistMaxTargets())));
                            case DISABLED -> send(player, "admin.watch-disabled", Map.of());
                            // Any remaining toggle result is reported with the invalid-input
                            // message.
                            default -> send(player, "general.invalid-input",
                                    Map.of("reason", "illegal_characters"));
                        }
                        openWatchlist(player, 1);
                    });
            return;
        }
        if (slot == REFRESH_SLOT) {
            openWatchlist(player, holder.page());
            return;
        }
        if (slot == PREVIOUS_SLOT) {
            openWatchlist(player, holder.page() - 1);
            return;
        }
        if (slot == NEXT_SLOT) {
            openWatchlist(player, holder.page() + 1);
            return;
        }

        // Clicking an entry removes it straight away with no confirmation; the list then reopens
        // on the same page.
        String target = holder.value(slot);
        if (target == null) {
            return;
        }
        click(player);
        var result = plugin.watchlist().remove(player, target);
        if (result == WatchlistService.ToggleResult.REMOVED) {
            send(player, "admin.watch-removed", Map.of("target", target));
            plugin.audit("UNWATCH", player, 0L, target);
        } else if (result == WatchlistService.ToggleResult.DISABLED) {
            send(player, "admin.watch-disabled", Map.of());
        } else {
            send(player, "admin.watch-not-found", Map.of("target", target));
        }
        openWatchlist(player, holder.page());
    }

    private void clickConfigSections(Player player, ValreVoHolder holder, int slot) {
        switch (slot) {
            case CLOSE_SLOT -> player.closeInventory();
            case REFRESH_SLOT -> openConfigSections(player, holder.page());
            case CONFIG_SEARCH_SLOT -> promptConfigSearch(player);
            case CONFIG_RELOAD_SLOT -> reloadConfig(player);
            case BACK_SLOT, HUB_SLOT -> openHub(player);
            case PREVIOUS_SLOT -> openConfigSections(player, holder.page() - 1);
            case NEXT_SLOT -> openConfigSections(player, holder.page() + 1);
            default -> {
                // Any slot not matched above is treated as a possible section tile; slots without
                // a stored section are ignored.
                String section = holder.value(slot);
                if (section == null) {
                    return;
                }
                click(player);
                openConfigKeys(player, section, 1);
            }
        }
    }

    private void clickConfigKeys(Player player, ValreVoHolder holder, int slot,
                                 boolean rightClick, boolean shiftClick) {
        // The origin is taken from this holder, so a change made from this list returns to the
        // same section or search and page.
        String section = holder.attribute(ATTR_SECTION, "");
        String query = holder.attribute(ATTR_QUERY, "");
        ConfigOrigin origin = ConfigOrigin.of(holder);
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        if (slot == HUB_SLOT) {
            openHub(player);
            return;
        }
        // Back goes to the first page of the section overview, whether the list came from a
        // section or from a search.
        if (slot == BACK_SLOT) {
            openConfigSections(player, 1);
            return;
        }
        if (slot == CONFIG_SEARCH_SLOT) {
            promptConfigSearch(player);
            return;
        }
        if (slot == REFRESH_SLOT) {
            openConfigOrigin(player, new ConfigOrigin(section, query, holder.page()));
            return;
        }
        if (slot == PREVIOUS_SLOT) {
            openConfigOrigin(player, new ConfigOrigin(section, query, holder.page() - 1));
            return;
        }
        if (slot == NEXT_SLOT) {
            openConfigOrigin(player, new ConfigOrigin(section, query, holder.page() + 1));
            return;
        }

        String path = holder.value(slot);
        if (path == null) {
            return;
        }
        ConfigKey key = ConfigKeys.find(path).orElse(null);
        if (key == null) {
            send(player, "config.unknown", Map.of("key", path));
            return;
        }

        // Right-click resets the key even when shift is also held. Shift then opens the detail
        // screen, and a plain click quick-changes or asks for input in chat.
        if (rightClick) {
            resetConfig(player, key, origin, false);
            return;
        }
        if (shiftClick) {
            click(player);
            openConfigKeyDetail(player, key, origin);
            return;
        }

        Optional<String> quickChange = ConfigGuiSupport.quickChange(key, plugin.config());
        if (quickChange.isPresent()) {
            click(player);
            // returnToDetail is false for list clicks, so the result reopens this list at the
            // origin.
            setConfig(player, key, quickChange.get(), origin, false);
        } else {
            promptConfig(player, key, origin, false);
        }
    }

    private void clickConfigKey(Player player, ValreVoHolder holder, int slot) {
        // The key path comes from the holder; if the catalog no longer knows it, the player gets a
        // message and the screen stays open.
        String path = holder.attribute(ATTR_PATH, "");
        ConfigKey key = ConfigKeys.find(path).orElse(null);
        if (key == null) {
            send(player, "config.unknown", Map.of("key", path));
            return;
        }
        ConfigOrigin origin = ConfigOrigin.of(holder);
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        if (slot == HUB_SLOT) {
            openHub(player);
            return;
        }
        if (slot == BACK_SLOT) {
            openConfigOrigin(player, origin);
            return;
        }
        if (slot == REFRESH_SLOT) {
            openConfigKeyDetail(player, key, origin);
            return;
        }
        if (slot == CONFIG_QUICK_SLOT) {
            // quickChange is evaluated again rather than trusting the rendered button, so a key
            // whose value changed meanwhile still gets a valid next value.
            ConfigGuiSupport.quickChange(key, plugin.config()).ifPresent(next -> {
                click(player);
                setConfig(player, key, next, origin, true);
            });
            return;
        }
        if (slot == CONFIG_EXACT_SLOT) {
            promptConfig(player, key, origin, true);
            return;
        }
        if (slot == CONFIG_RESET_SLOT) {
            resetConfig(player, key, origin, true);
            return;
        }

        // Matches the clicked slot to a step by index, so slot 11 applies -steps[1] and slot 15
        // applies +steps[1]. Slots outside both groups do nothing.
        long[] steps = ConfigGuiSupport.adjustSteps(key);
        for (int index = 0; index < steps.length; index++) {
            if (slot == CONFIG_MINUS_SLOTS[index]) {
                adjustConfig(player, key, -steps[index], origin);
                return;
            }
            if (slot == CONFIG_PLUS_SLOTS[index]) {
                adjustConfig(player, key, steps[index], origin);
                return;
            }
        }
    }

    private void adjustConfig(
            Player player, ConfigKey key, long delta, ConfigOrigin origin) {
        // When ConfigGuiSupport cannot compute the adjusted value, no write happens and the player
        // gets a failure message.
        ConfigGuiSupport.adjustedValue(key, plugin.config(), delta).ifPresentOrElse(
                value -> {
                    click(player);
                    setConfig(player, key, value, origin, true);
                },
                () -> send(player, "gui.admin.config-detail-adjust-failed", Map.of()));
    }

    private void promptConfig(
            Player player, ConfigKey key, ConfigOrigin origin, boolean returnToDetail) {
        // The inventory closes first so the player can type. The raw chat text goes unchanged to
        // setConfig, and the config editor's result reports invalid input.
        player.closeInventory();
        Map<String, String> placeholders = configPlaceholders(key);
        plugin.chatInput().request(player, "gui.admin.config-entry-prompt", placeholders,
                input -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    setConfig(player, key, input, origin, returnToDetail);
                });
    }

    private void promptConfigSearch(Player player) {
        player.closeInventory();
        plugin.chatInput().request(player, "gui.admin.config-search-prompt", Map.of(),
                input -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    // Rejected search text sends the player back to the section overview instead
                    // of leaving them without a screen.
                    if (!plugin.validator().validateQuery(input).valid()) {
                        send(player, "general.invalid-input",
                                Map.of("reason", "illegal_characters"));
                        openConfigSections(player, 1);
                        return;
                    }
                    openConfigSearch(player, input.trim(), 1);
                });
    }

    private void setConfig(
            Player player,
            ConfigKey key,
            String raw,
            ConfigOrigin origin,
            boolean returnToDetail) {
        // Both the write and the reset finish asynchronously and go through handleConfigResult,
        // differing only in the audit action name.
        plugin.configEditor().set(key, raw).whenComplete((result, throwable) ->
                handleConfigResult(player, key, result, throwable, origin,
                        returnToDetail, "CONFIG_SET"));
    }

    private void resetConfig(
            Player player, ConfigKey key, ConfigOrigin origin, boolean returnToDetail) {
        plugin.configEditor().reset(key).whenComplete((result, throwable) ->
                handleConfigResult(player, key, result, throwable, origin,
                        returnToDetail, "CONFIG_RESET"));
    }

    /**
     * This runs on the future's thread, so all work is moved to the main thread with runSync. The
     * result message comes first, an audit entry is written only for a successful change, and then
     * the screen reopens whether or not the change succeeded.
     */
    private void handleConfigResult(
            Player player,
            ConfigKey key,
            ConfigEditService.Result result,
            Throwable throwable,
            ConfigOrigin origin,
            boolean returnToDetail,
            String auditAction) {
        gui.runSync(() -> {
            if (!player.isOnline()) {
                return;
            }
            sendConfigResult(player, result, throwable);
            if (result != null && result.ok()) {
                plugin.audit(auditAction, player, 0L,
                        result.key() + "=" + result.newValue());
            }
            if (returnToDetail) {
                openConfigKeyDetail(player, key, origin);
            } else {
                openConfigOrigin(player, origin);
            }
        });
    }

    /**
     * Precedence is query, then section, then the overview. ConfigOrigin("reports", "", 3) reopens
     * the "reports" keys at page 3, while ConfigOrigin("", "", 0) opens overview page 1 through
     * the clamp.
     */
    private void openConfigOrigin(Player player, ConfigOrigin origin) {
        if (origin.query() != null && !origin.query().isBlank()) {
            openConfigSearch(player, origin.query(), origin.page());
        } else if (origin.section() != null && !origin.section().isBlank()) {
            openConfigKeys(player, origin.section(), origin.page());
        } else {
            openConfigSections(player, Math.max(1, origin.page()));
        }
    }

    private void reloadConfig(Player player) {
        if (!require(player, "valrevo.reload")) {
            return;
        }
        // The inventory closes before the reload runs synchronously on this thread. A
        // RuntimeException from reloadAll is logged with its message and reported to the player
        // instead of escaping the click handler.
        player.closeInventory();
        try {
            plugin.reloadAll();
            send(player, "admin.reloaded", Map.of());
            plugin.audit("RELOAD", player, 0L, "");
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Reload failed: "
                    + exception.getMessage());
            send(player, "general.reload-failed", Map.of());
        }
    }

    private void sendConfigResult(
            Player player,
            ConfigEditService.Result result,
            Throwable throwable) {
        // A thrown error or a missing result is logged and plays the error sound, and no status
        // message is sent.
        if (throwable != null || result == null) {
            plugin.getLogger().warning("Config GUI action failed: "
                    + (throwable == null ? "no result" : throwable.getMessage()));
            send(player, "general.unknown-error", Map.of());
            gui.play(player, plugin.config().gui().soundError());
            return;
        }
        // The sound follows result.ok(), so every non-OK status plays the error sound even though
        // it gets its own message below.
        gui.play(player, result.ok()
                ? plugin.config().gui().soundSuccess()
                : plugin.config().gui().soundError());
        switch (result.status()) {
            // The same message call serves both set and reset; "new" and "value" carry the same
            // text for templates that use either name.
            case OK -> send(player, result.reset() ? "config.reset" : "config.applied", Map.of(
                    "key", result.key(),
                    "old", result.oldValue(),
                    "new", result.newValue(),
                    "value", result.newValue()));
            case DISABLED -> send(player, "config.disabled", Map.of());
            case LOADING -> send(player, "config.loading", Map.of());
            case BUSY -> send(player, "config.busy", Map.of());
            case UNKNOWN -> send(player, "config.unknown", Map.of("key", result.key()));
            case INVALID, REJECTED -> send(player, "config.rejected",
                    Map.of("reason", result.reason()));
            case WRITE_FAILED -> send(player, "config.write-failed",
                    Map.of("reason", result.reason()));
            default -> {
            }
        }
    }

    private void clickMisc(Player player, int slot) {
        switch (slot) {
            case 10 -> {
                click(player);
                openAudit(player, 1);
            }
            case 12 -> {
                click(player);
                runExport(player);
            }
            // Slots 14 and 16 check the delete permission again. With confirmDestructive on they
            // open the confirmation dialog; otherwise they run straight away.
            case 14 -> {
                if (!require(player, "valrevo.admin.delete")) {
                    return;
                }
                click(player);
                if (plugin.config().gui().admin().confirmDestructive()) {
                    openConfirm(player, ACTION_MAINTENANCE);
                } else {
                    runMaintenance(player);
                }
            }
            case 16 -> {
                if (!require(player, "valrevo.admin.delete")) {
                    return;
                }
                click(player);
                // A purge with retention off is refused before any dialog opens, so the viewer is
                // not asked to confirm an action that would do nothing.
                if (plugin.config().reports().retentionDays() <= 0) {
                    send(player, "admin.purge-none", Map.of());
                    return;
                }
                if (plugin.config().gui().admin().confirmDestructive()) {
                    openConfirm(player, ACTION_PURGE);
                } else {
                    runPurge(player);
                }
            }
            case 28 -> {
                if (!require(player, "valrevo.reload")) {
                    return;
                }
                // Same reload sequence as reloadConfig: close, reload synchronously, then report
                // the outcome and audit success.
                player.closeInventory();
                try {
                    plugin.reloadAll();
                    send(player, "admin.reloaded", Map.of());
                    plugin.audit("RELOAD", player, 0L, "");
                } catch (RuntimeException exception) {
                    plugin.getLogger().warning("Reload failed: " + exception.getMessage());
                    send(player, "general.reload-failed", Map.of());
                }
            }
            case 30 -> {
                player.closeInventory();
                // Runs the help command as the player, so the output and permission checks are
                // those of that command.
                player.performCommand("reports help");
            }
            case BACK_SLOT, HUB_SLOT -> openHub(player);
            case CLOSE_SLOT -> player.closeInventory();
            default -> {
            }
        }
    }

    private void clickAudit(Player player, ValreVoHolder holder, int slot) {
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        if (slot == HUB_SLOT) {
            openHub(player);
            return;
        }
        if (slot == BACK_SLOT) {
            openMisc(player);
            return;
        }
        if (slot == REFRESH_SLOT) {
            openAudit(player, holder.page());
            return;
        }
        // On page 1, "previous" asks for page 0, which openAudit raises back to 1.
        if (slot == PREVIOUS_SLOT) {
            openAudit(player, holder.page() - 1);
            return;
        }
        if (slot == NEXT_SLOT) {
            openAudit(player, holder.page() + 1);
        }
    }

    private void clickConfirm(Player player, ValreVoHolder holder, int slot) {
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        if (slot == BACK_SLOT) {
            openMisc(player);
            return;
        }
        // The no button (15) and back both return to the maintenance screen. Any slot other than
        // 11 then does nothing.
        if (slot == 15) {
            openMisc(player);
            return;
        }
        if (slot != 11) {
            return;
        }
        // The action is read before the inventory closes and gui.adminActionAllowed is checked. A
        // missing attribute yields "", which matches neither action.
        String action = holder.attribute(ATTR_ACTION, "");
        player.closeInventory();
        if (!gui.adminActionAllowed(player)) {
            return;
        }
        if (ACTION_PURGE.equals(action)) {
            runPurge(player);
        } else if (ACTION_MAINTENANCE.equals(action)) {
            runMaintenance(player);
        }
    }

    /* ---------------------------------------------------------------------
     * Helpers
     * --------------------------------------------------------------------- */

    private PlayerSummary summary(String name) {
        // Builds summaries for every player in the repository with no search filter, then picks
        // the first whose name matches ignoring case. It returns null when the name has no
        // reports.
        for (PlayerSummary summary : PlayerSummary.build(
                plugin.repository().all(), onlineNames())) {
            if (summary.name().equalsIgnoreCase(name)) {
                return summary;
            }
        }
        return null;
    }

    /**
     * Passed to PlayerSummary.build so it can mark summaries online; the names are taken as
     * reported by the server.
     */
    private List<String> onlineNames() {
        List<String> names = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            names.add(online.getName());
        }
        return names;
    }

    /**
     * Exact-name lookup of an online player only, so offline players show "-".
     */
    private String onlineUuid(String name) {
        Player online = Bukkit.getPlayerExact(name);
        return online == null
                ? "-" : online.getUniqueId().toString();
    }

    private int overdueCount() {
        // One timestamp is used for the whole scan, so each report is judged against the same
        // moment.
        long now = System.currentTimeMillis();
        int count = 0;
        for (Report report : plugin.repository().all()) {
            if (report.isOverdue(now)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Takes the smallest of the audit page size, the GUI page size and the list capacity, and at
     * least 1. With an audit size of 10, a GUI size of 45 and more list slots than 10, ten entries
     * go on a page.
     */
    private int auditGuiPageSize() {
        return Math.max(1, Math.min(plugin.config().audit().pageSize(),
                Math.min(plugin.config().reports().guiPageSize(), GuiService.listCapacity())));
    }

    /**
     * Localized section name, used for tile names and the scope line of a section list.
     */
    private String sectionDisplay(String section) {
        return ConfigLabels.sectionLabel(messages(), section);
    }

    private Material sectionMaterial(String section) {
        // Section ids without a mapping here fall back to paper.
        return switch (section) {
            case "general" -> Material.NAME_TAG;
            case "limits" -> Material.IRON_DOOR;
            case "reports" -> Material.BOOK;
            case "security" -> Material.SHIELD;
            case "notifications" -> Material.BELL;
            case "gui" -> Material.PAINTING;
            case "evidence" -> Material.SPYGLASS;
            case "punishments" -> Material.IRON_SWORD;
            case "audit" -> Material.WRITABLE_BOOK;
            case "storage" -> Material.CHEST;
            case "config-editor" -> Material.COMPARATOR;
            default -> Material.PAPER;
        };
    }

    private Material configMaterial(ConfigKey key) {
        // Integer and long keys share the repeater icon; kinds not listed fall back to paper.
        return switch (key.kind()) {
            case BOOLEAN -> Material.LEVER;
            case CHOICE -> Material.BOOKSHELF;
            case INTEGER, LONG -> Material.REPEATER;
            default -> Material.PAPER;
        };
    }

    /**
     * Plays the configured click sound through GuiService.
     */
    private void click(Player player) {
        gui.play(player, plugin.config().gui().soundClick());
    }

    /**
     * Sends the shared no-permission message on failure, so callers just return.
     */
    private boolean require(Player player, String permission) {
        if (player.hasPermission(permission)) {
            return true;
        }
        send(player, "general.no-permission", Map.of());
        return false;
    }

    private Messages messages() {
        return plugin.messages();
    }

    private void send(Player player, String key, Map<String, String> placeholders) {
        // The online check lets async callbacks call this safely after the player left; for a null
        // or offline player the message is dropped.
        if (player != null && player.isOnline()) {
            player.sendMessage(messages().prefixed(key, placeholders));
        }
    }

    /** Word-wraps text into lines of at most the given width for lore; newlines become spaces. */
    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }
        // Carriage returns and newlines become spaces before trimming, so a multi-line detail
        // wraps as a single paragraph.
        String rest = text.replace('\n', ' ').replace('\r', ' ').trim();
        while (rest.length() > width) {
            // The break is sought backwards from index width, inclusive. "alpha beta gamma" at
            // width 10 has a space at index 10, giving "alpha beta" and then "gamma".
            int cut = rest.lastIndexOf(' ', width);
            // With no space to break at, the text is cut hard at width. "abcdefghijklmno" at width
            // 10 becomes "abcdefghij" and "klmno".
            if (cut <= 0) {
                cut = width;
            }
            lines.add(rest.substring(0, cut));
            // Trimming drops the space the cut stopped on, so the next line starts at a word.
            rest = rest.substring(cut).trim();
        }
        if (!rest.isEmpty()) {
            lines.add(rest);
        }
        return lines;
    }
}
