/*
 * Builds and routes the plugin's chest menus. On the player side, a wizard moves from target to
 * category, through an optional chat picker, to a confirmation that submits a report. On the
 * administrator side, the report queue can be paged and filtered, and detail, verdict, deletion,
 * note, reply, evidence and chat-review screens open from it. Each menu is a 54-slot inventory
 * made by create, whose ValreVoHolder records the menu type, page, report id and the value behind
 * each slot; handleClick reads that holder back and dispatches by type, and the click methods
 * usually render the next menu. Wizard, queue-filter, chat-review and cooldown state are kept per
 * player UUID in concurrent maps that forget clears, and evidence loads asynchronously before its
 * menu is opened through runSync on the server thread.
 */
package com.valrevo.gui;

import com.valrevo.ValreVoPlugin;
import com.valrevo.core.BreakSample;
import com.valrevo.core.ChatSample;
import com.valrevo.core.ChatSelectionSupport;
import com.valrevo.core.Evidence;
import com.valrevo.core.MoveSample;
import com.valrevo.core.Page;
import com.valrevo.core.Report;
import com.valrevo.core.ReportCategory;
import com.valrevo.core.ReportChatSelection;
import com.valrevo.core.ReportFilter;
import com.valrevo.core.ReportNote;
import com.valrevo.core.ReportReply;
import com.valrevo.core.ReportStats;
import com.valrevo.core.ReportStatus;
import com.valrevo.core.ReportSubmissionService;
import com.valrevo.core.Verdict;
import com.valrevo.service.NotificationService;
import com.valrevo.service.ReportService;
import com.valrevo.util.TimeText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The inventory user interface of {@code ValreVo}.
 *
 * <p>The service owns three cooperating menu families:
 * <ul>
 *     <li>player-facing report creation: target, category, confirmation, optional
 *     chat selection, and search;</li>
 *     <li>administrator queue, filter, statistics, detail, evidence, replies, note,
 *     verdict, and deletion actions;</li>
 *     <li>further administrator menus, delegated to {@link AdminGuiService}.</li>
 * </ul>
 *
 * <p>Mutable actions are mediated by an inventory holder, a required permission, and an
 * administrator cooldown where appropriate.
 */
public final class GuiService {
    /**
     * Six rows of nine slots; create passes this to every inventory, and handleClick ignores raw
     * slots at or above it, which belong to the player's own inventory.
     */
    private static final int SIZE = 54;
    /** Navigation controls in the bottom row of the 6×9 inventory. */
    private static final int PREVIOUS_SLOT = 45;
    /**
     * BACK_SLOT, REFRESH_SLOT, CLOSE_SLOT, HUB_SLOT and NEXT_SLOT sit in the bottom row (slots 45
     * to 53), so they never collide with the 28-slot LIST_GRID, whose last slot is 43.
     */
    private static final int BACK_SLOT = 48;
    private static final int REFRESH_SLOT = 49;
    private static final int CLOSE_SLOT = 50;
    private static final int HUB_SLOT = 52;
    private static final int NEXT_SLOT = 53;
    /**
     * The action slots fall in the fifth row; 40 is the same slot that openDetail uses for
     * deletion and 42 doubles as REPLIES_SLOT, so each menu gives them its own meaning.
     */
    private static final int ACTION_LEFT_SLOT = 38;
    private static final int ACTION_MIDDLE_SLOT = 40;
    private static final int ACTION_RIGHT_SLOT = 42;
    /** Slot of the administrator report reply history. */
    private static final int REPLIES_SLOT = ACTION_RIGHT_SLOT;
    /** Centered fallback for empty content surfaces. */
    private static final int EMPTY_SLOT = 22;

    /** Shared overview row for primary context, filtering, data, and search affordances. */
    static final int HEADER_SLOT = 4;
    /**
     * The top-row slots are package-visible so AdminGuiService can lay out its menus on the same
     * grid as the queue.
     */
    static final int TOP_LEFT_SLOT = 0;
    static final int TOP_MIDDLE_SLOT = 2;
    static final int TOP_RIGHT_SLOT = 6;
    static final int TOP_FAR_SLOT = 8;

    /** 28 document slots in the center of the 6×9 administrator queue. */
    static final int[] LIST_GRID = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    /**
     * Filter editor layout: the seven status toggles run from slot 10 to slot 16
     * (FILTER_STATUS_START plus the index into FILTER_STATUSES), and the remaining toggles sit on
     * even slots of the fourth and fifth rows.
     */
    private static final int FILTER_STATUS_START = 10;
    private static final int FILTER_CATEGORY_SLOT = 28;
    private static final int FILTER_MINE_SLOT = 30;
    private static final int FILTER_SORT_SLOT = 32;
    private static final int FILTER_PRIORITY_SLOT = 34;
    private static final int FILTER_OVERDUE_SLOT = 36;
    private static final int FILTER_RESET_SLOT = 38;

    /**
     * The leading null stands for "all statuses": renderFilter marks it selected when the filter's
     * status set is empty, and clickAdminFilter passes it to withStatus like any other entry.
     * Example: a click on slot 13 gives index 13 - 10 = 3, which is RESOLVED.
     */
    private static final ReportStatus[] FILTER_STATUSES = {
            null,
            ReportStatus.OPEN,
            ReportStatus.CLAIMED,
            ReportStatus.RESOLVED,
            ReportStatus.REJECTED,
            ReportStatus.DUPLICATE,
            ReportStatus.AUTO_CLOSED
    };

    /**
     * Source of configuration, messages, repository, evidence store and report service; every menu
     * reads through it at render time, so configuration changes show up on the next render.
     */
    private final ValreVoPlugin plugin;
    /** Additional administrator menus. */
    private final AdminGuiService adminGui;

    /** Mutable creation wizard state per player. */
    private static final class FlowState {
        /**
         * Wizard fields hold empty strings rather than null, which lets isBlank checks such as the
         * target guard in openCategorySelect and submitFlow work without null tests.
         */
        private String target = "";
        private String category = "";
        private String detail = "";
        private int page = 1;
        private String query = "";
        /** Snapshot displayed by the chat picker. */
        private List<ChatSample> chatSamples = List.of();
        /** Selected indexes in {@link #chatSamples}; iteration preserves selection order. */
        private final Set<Integer> selectedChat = new LinkedHashSet<>();
        /** Whether the current wizard submission includes embedded chat evidence. */
        private boolean chatFlow;

        /**
         * Clears the chat snapshot, its selection and the chat-flow flag together, so that a
         * changed target or category cannot carry over indexes into an older snapshot.
         */
        private void resetChat() {
            chatSamples = List.of();
            selectedChat.clear();
            chatFlow = false;
        }

        /**
         * Converts the selected indexes into report selections against the same snapshot the
         * player saw, which is why chatSamples is only replaced in beginChatSelect and never while
         * a selection is in progress.
         */
        private List<ReportChatSelection> selectedChatSelections() {
            return ChatSelectionSupport.fromSamples(chatSamples, selectedChat);
        }
    }

    /** Last paged chat-review operation for one administrator. */
    private static final class ChatReviewState {
        /**
         * The report whose timeline is cached in samples; clickAdminChat compares it with the
         * clicked holder's report id before reusing the cache for a page change.
         */
        private long reportId;
        private List<ChatSample> samples = List.of();
    }

    /** Mutable queue filter and page state per administrator. */
    private static final class AdminState {
        /**
         * Starts unfiltered on page 1; openAdminList, openFilter and the click handlers overwrite
         * both fields from the holder or the chosen action.
         */
        private ReportFilter filter = ReportFilter.all();
        private int page = 1;
    }

    /**
     * Each map is keyed by player UUID and shared between the click thread and async callbacks,
     * hence ConcurrentHashMap; entries remain until forget is called or, for flows, until submit
     * or cancel removes them.
     */
    private final Map<UUID, FlowState> flows = new ConcurrentHashMap<>();
    private final Map<UUID, AdminState> adminStates = new ConcurrentHashMap<>();
    /** Chronological chat-review snapshots keyed by administrator. */
    private final Map<UUID, ChatReviewState> chatReviews = new ConcurrentHashMap<>();
    /**
     * Timestamp in epoch milliseconds of the last permitted administrator action, read and written
     * only by adminActionAllowed.
     */
    private final Map<UUID, Long> lastAdminAction = new ConcurrentHashMap<>();

    /**
     * The admin menu service receives this instance so it can reuse the layout helpers such as
     * create, fill and pageNavigation, and forget delegates to it.
     */
    public GuiService(ValreVoPlugin plugin) {
        this.plugin = plugin;
        this.adminGui = new AdminGuiService(plugin, this);
    }

    /** The additional administrator menu service. */
    public AdminGuiService adminGui() {
        return adminGui;
    }

    /** Removes transient menu state for a player. */
    public void forget(UUID playerId) {
        // A null id returns early so that the callers do not need their own null checks; otherwise
        // all four maps here and the admin service's state are cleared.
        if (playerId == null) {
            return;
        }
        flows.remove(playerId);
        adminStates.remove(playerId);
        chatReviews.remove(playerId);
        lastAdminAction.remove(playerId);
        adminGui.forget(playerId);
    }

    // ---------------------------------------------------------------- player flow

    /** Begins the guided player report flow by selecting a target. */
    public void beginReport(Player player) {
        // With menus disabled, no flow is created, so a later click cannot find stale wizard state
        // from this call.
        if (!plugin.config().gui().enabled()) {
            send(player, "report.gui-disabled", Map.of());
            return;
        }
        // A fresh FlowState replaces any earlier wizard, which drops a previous search query,
        // target, detail and chat selection before the player list opens.
        FlowState flow = new FlowState();
        flow.category = plugin.config().defaultCategory();
        flows.put(player.getUniqueId(), flow);
        openPlayerSelect(player, 1);
    }

    /** Begins the guided flow with a known target and opens category selection. */
    public void beginReport(Player player, String target) {
        // Unlike the no-target overload, this reuses the existing flow (keeping its search query
        // and list page for the back button) but resets target, category, detail and chat so that
        // only the given target survives.
        if (!plugin.config().gui().enabled()) {
            send(player, "report.gui-disabled", Map.of());
            return;
        }
        FlowState flow = flow(player);
        // A null target becomes empty, and openCategorySelect then refuses to open and sends the
        // target-required message instead.
        flow.target = target == null ? "" : target.trim();
        flow.category = plugin.config().defaultCategory();
        flow.detail = "";
        flow.resetChat();
        flows.put(player.getUniqueId(), flow);
        openCategorySelect(player);
    }

    /**
     * Lazily creates the wizard state with the configured default category, so click handlers can
     * be called after a restart of the wizard without a null check.
     */
    private FlowState flow(Player player) {
        return flows.computeIfAbsent(player.getUniqueId(), ignored -> {
            FlowState state = new FlowState();
            state.category = plugin.config().defaultCategory();
            return state;
        });
    }

    /** Opens the paginated online-player selector. */
    public void openPlayerSelect(Player player, int requestedPage) {
        // Builds the candidate list fresh on each render from the players online at that moment,
        // so paging can shift names if players join or leave between clicks.
        FlowState flow = flow(player);
        int pageSize = plugin.config().reports().guiPageSize();
        // The stored query is lowercased once and matched as a substring of each lowercased name;
        // for example, a query of "ste" matches "Steve" and "Kristen".
        String query = flow.query.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            // When self reports are blocked, the viewer is left out of their own target list.
            if (plugin.config().limits().blockSelfReport() && online.getUniqueId().equals(player.getUniqueId())) {
                continue;
            }
            if (!query.isEmpty() && !online.getName().toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            names.add(online.getName());
        }
        // Sorting ignores case, so "alex" and "Bob" sort as alex, Bob rather than by their code
        // points.
        names.sort(String.CASE_INSENSITIVE_ORDER);

        Page<String> page = Page.of(names, requestedPage, pageSize);
        // The page that Page returns is stored rather than the requested one, so the back button
        // from category selection and the previous/next arithmetic in clickPlayerSelect both start
        // from the page actually shown.
        flow.page = page.page();
        ValreVoHolder holder = ValreVoHolder.paged(ValreVoHolder.Type.PLAYER_SELECT, page.page());
        Inventory inventory = create(holder, "report.menu-title-players", Map.of());

        // Names fill slots from 0 upward in list order, and the holder maps each slot to its name
        // so that a click resolves to the player that was displayed, not to a recomputed list.
        int slot = 0;
        for (String name : page.items()) {
            if (slot >= pageSize) {
                break;
            }
            holder.putValue(slot, name);
            inventory.setItem(slot, item(Material.PLAYER_HEAD,
                    plugin.messages().component("report.player-item-name", Map.of("player", name)),
                    plugin.messages().components("report.player-item-lore",
                            Map.of("player", name, "online", String.valueOf(Bukkit.getOnlinePlayers().size())))));
            slot++;
        }
        // An empty page shows a placeholder in the centre slot; because the holder has no value
        // there, clicking it does nothing.
        if (page.items().isEmpty()) {
            inventory.setItem(EMPTY_SLOT, item(Material.PAPER, plugin.messages().component("gui.empty"), List.of()));
        }
        inventory.setItem(ACTION_RIGHT_SLOT, item(Material.COMPASS, component("gui.search-name"), components("gui.search-lore")));
        backButton(inventory);
        pageNavigation(inventory, page);
        closeButton(inventory);
        // fill runs last because it only fills slots that are still empty; calling it earlier
        // would cover the slots meant for content and controls.
        fill(inventory, holder);
        player.openInventory(inventory);
    }

    /** Opens the category selector from enabled configured categories. */
    public void openCategorySelect(Player player) {
        // A target is required because the confirmation and submission read flow.target; a blank
        // one stops here with a message and no menu.
        FlowState flow = flow(player);
        if (flow.target.isBlank()) {
            send(player, "report.target-required", Map.of());
            return;
        }
        ValreVoHolder holder = ValreVoHolder.of(ValreVoHolder.Type.CATEGORY_SELECT);
        Inventory inventory = create(holder, "report.menu-title-categories", Map.of());

        int pageSize = plugin.config().reports().guiPageSize();
        int slot = 0;
        // Only enabled categories are shown, highest priority first and then by id; for example,
        // priorities 5, 5 and 1 with ids "cheat", "abuse" and "spam" give abuse, cheat, spam.
        // enabledCategories applies the same ordering for the filter editor.
        for (ReportCategory category : plugin.config().categories().stream()
                .filter(ReportCategory::enabled)
                .sorted(Comparator.comparingInt(ReportCategory::priority).reversed()
                        .thenComparing(ReportCategory::id))
                .toList()) {
            if (slot >= pageSize) {
                break;
            }
            // The holder keeps the category id for each slot, and clickCategorySelect reads it
            // back; slots beyond the page size are not listed, so categories past that count
            // cannot be chosen here.
            holder.putValue(slot, category.id());
            List<Component> lore = new ArrayList<>();
            List<String> descriptionLines = plugin.messages().categoryDescription(category.id());
            // Localized description lines take precedence, and the category's configured
            // description is used only when the message file has none for this id.
            for (String line : descriptionLines.isEmpty() ? category.description() : descriptionLines) {
                lore.add(plugin.messages().render(line, Map.of()));
            }
            inventory.setItem(slot, item(material(category.icon(), Material.PAPER),
                    plugin.messages().render(plugin.categoryDisplay(category.id()), Map.of()), lore));
            slot++;
        }
        backButton(inventory);
        closeButton(inventory);
        fill(inventory, holder);
        player.openInventory(inventory);
    }

    /**
     * Opens the optional chat-snapshot picker, or the confirmation when no chat history
     * is available for the target.
     */
    private void beginChatSelect(Player player) {
        FlowState flow = flow(player);
        // When the selected category is not the chat category, the picker is skipped and the
        // wizard goes straight to the confirmation.
        if (!chatPickerEnabled(flow)) {
            openConfirm(player);
            return;
        }
        // The history is captured once here; messages sent later are not added while the player
        // pages through the picker, and the selected indexes always refer to this snapshot.
        List<ChatSample> history = plugin.evidence().chatHistory(flow.target);
        flow.chatSamples = history;
        flow.selectedChat.clear();
        flow.chatFlow = true;
        // With no chat to choose from, chatFlow is turned back off so the confirmation omits the
        // chat section and submission sends no selections.
        if (history.isEmpty()) {
            flow.chatFlow = false;
            play(player, plugin.config().gui().soundError());
            send(player, "report.chat-empty", Map.of("target", flow.target));
            openConfirm(player);
            return;
        }
        renderChatSelect(player, 1);
    }

    /** Renders one page of the chat snapshot for the active wizard. */
    private void renderChatSelect(Player player, int requestedPage) {
        FlowState flow = flow(player);
        // This guard covers holders that outlive the flow state, for example after the category
        // changed; the player is sent to the confirmation instead of a picker with no snapshot.
        if (!flow.chatFlow || !chatPickerEnabled(flow)) {
            openConfirm(player);
            return;
        }
        int pageSize = plugin.config().reports().guiPageSize();
        Page<ChatSample> page = Page.of(flow.chatSamples, requestedPage, pageSize);
        ValreVoHolder holder = ValreVoHolder.paged(ValreVoHolder.Type.CHAT_SELECT, page.page());
        Inventory inventory = create(holder, "report.chat-title", Map.of(
                "target", flow.target,
                "page", String.valueOf(page.page())));
        // Absolute snapshot index of the first sample on this page; with a page size of 28 on page
        // 2, base is 28 and the sample in slot 3 has index 31. That index, not the slot, is stored
        // in the holder and in selectedChat, so a selection survives paging.
        int base = (page.page() - 1) * pageSize;
        int slot = 0;
        for (ChatSample sample : page.items()) {
            if (slot >= pageSize) {
                break;
            }
            int index = base + slot;
            boolean selected = flow.selectedChat.contains(index);
            holder.putValue(slot, String.valueOf(index));
            Map<String, String> placeholders = Map.of(
                    "player", sample.playerName(),
                    "time", TimeText.absolute(sample.createdAt(), plugin.messages()),
                    "message", sample.message(),
                    "state", plugin.messages().plain(selected
                            ? "report.chat-state-selected"
                            : "report.chat-state-unselected"));
            inventory.setItem(slot, item(selected ? Material.WRITTEN_BOOK : Material.PAPER,
                    plugin.messages().component("report.chat-item-name", placeholders),
                    plugin.messages().components("report.chat-item-lore", placeholders)));
            slot++;
        }
        if (page.items().isEmpty()) {
            inventory.setItem(EMPTY_SLOT, item(Material.PAPER, plugin.messages().component("report.chat-empty", Map.of()), List.of()));
        }
        backButton(inventory);
        pageNavigation(inventory, page);
        inventory.setItem(ACTION_MIDDLE_SLOT,
                item(Material.BARRIER, component("report.chat-clear-name"), components("report.chat-clear-lore")));
        // The continue button shows the selection count against the configured maximum, for
        // example "2/5", and clickChatSelect refuses to continue with zero selected.
        inventory.setItem(ACTION_RIGHT_SLOT, item(Material.LIME_CONCRETE,
                plugin.messages().component("report.chat-continue", Map.of(
                        "count", String.valueOf(flow.selectedChat.size()),
                        "max", String.valueOf(plugin.config().reports().chatReport().maxSelected()))),
                plugin.messages().components("report.chat-continue-lore", Map.of(
                        "max", String.valueOf(plugin.config().reports().chatReport().maxSelected())))));
        closeButton(inventory);
        fill(inventory, holder);
        player.openInventory(inventory);
    }

    /**
     * Back returns to category selection without clearing the selection, but choosing a category
     * there calls resetChat, so the selection is lost at that point.
     */
    private void clickChatSelect(Player player, ValreVoHolder holder, int slot) {
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        FlowState flow = flow(player);
        if (slot == BACK_SLOT) {
            play(player, plugin.config().gui().soundClick());
            openCategorySelect(player);
            return;
        }
        if (slot == PREVIOUS_SLOT) {
            renderChatSelect(player, holder.page() - 1);
            return;
        }
        if (slot == NEXT_SLOT) {
            renderChatSelect(player, holder.page() + 1);
            return;
        }
        if (slot == ACTION_MIDDLE_SLOT) {
            play(player, plugin.config().gui().soundClick());
            flow.selectedChat.clear();
            // Clearing re-renders the same page so the player stays in place, with every sample
            // shown as unselected.
            renderChatSelect(player, holder.page());
            return;
        }
        if (slot == ACTION_RIGHT_SLOT) {
            if (flow.selectedChat.isEmpty()) {
                play(player, plugin.config().gui().soundError());
                send(player, "report.chat-select-none", Map.of());
                return;
            }
            play(player, plugin.config().gui().soundClick());
            openConfirm(player);
            return;
        }
        // Only content slots carry a holder value; filler panes and empty slots return null here
        // and are ignored.
        String raw = holder.value(slot);
        if (raw == null) {
            return;
        }
        int index;
        try {
            index = Integer.parseInt(raw);
        } catch (NumberFormatException exception) {
            return;
        }
        // Indexes are checked against the current snapshot, so a number that does not fit the
        // samples held now selects nothing.
        if (index < 0 || index >= flow.chatSamples.size()) {
            return;
        }
        if (flow.selectedChat.contains(index)) {
            // On a Set, remove takes an Object, so the int is boxed to Integer and removes that
            // element rather than a position.
            flow.selectedChat.remove(index);
            play(player, plugin.config().gui().soundClick());
        } else {
            // Adding is refused once the selection reaches the configured maximum; with a maximum
            // of 5 and five already chosen, a sixth click only sends the limit message, while
            // clicking a chosen sample still deselects it.
            int max = plugin.config().reports().chatReport().maxSelected();
            if (flow.selectedChat.size() >= max) {
                play(player, plugin.config().gui().soundError());
                send(player, "report.chat-limit", Map.of("limit", String.valueOf(max)));
                return;
            }
            flow.selectedChat.add(index);
            play(player, plugin.config().gui().soundSuccess());
        }
        renderChatSelect(player, holder.page());
    }

    /**
     * True only when chat reports are available in the configuration and the flow's category
     * matches the configured chat category ignoring case, so "chat" and "CHAT" both match.
     */
    private boolean chatPickerEnabled(FlowState flow) {
        if (flow == null || !plugin.config().chatReportAvailable()) {
            return false;
        }
        String configured = plugin.config().reports().chatReport().category();
        return flow.category != null && flow.category.equalsIgnoreCase(configured);
    }

    /** Opens final confirmation with summarized target, category, and detail fields. */
    public void openConfirm(Player player) {
        // flows.get is used instead of flow(player) so that this call never creates state; without
        // a flow or target it sends the not-found message with "?" as the id.
        FlowState flow = flows.get(player.getUniqueId());
        if (flow == null || flow.target.isBlank()) {
            send(player, "general.report-not-found", Map.of("id", "?"));
            return;
        }
        ValreVoHolder holder = ValreVoHolder.of(ValreVoHolder.Type.CONFIRM);
        Inventory inventory = create(holder, "report.menu-title-confirm", Map.of());

        // The confirmation layout is fixed in slots 11, 13, 15, 22, 27, 29, 31 and 33, and
        // clickConfirm switches on the same literal slot numbers.
        inventory.setItem(11, item(Material.PLAYER_HEAD,
                plugin.messages().component("report.player-item-name", Map.of("player", flow.target)),
                List.of(plugin.messages().component("report.confirm-target", Map.of("target", flow.target)))));
        // The category shown falls back first to the configured default and then to a built-in
        // "other" category with a PAPER icon, so a category removed from the configuration during
        // the wizard still renders.
        ReportCategory category = plugin.config().category(flow.category)
                .orElseGet(() -> plugin.config().category(plugin.config().defaultCategory())
                        .orElse(new ReportCategory("other", "Other", "PAPER", List.of(), true, 0, List.of())));
        inventory.setItem(13, item(material(category.icon(), Material.PAPER),
                plugin.messages().render(plugin.categoryDisplay(category.id()), Map.of()),
                List.of(plugin.messages().component("report.confirm-category",
                        Map.of("category", plugin.categoryDisplay(category.id()))))));
        List<Component> detailLore = new ArrayList<>();
        if (flow.detail.isBlank()) {
            detailLore.add(plugin.messages().component("report.confirm-detail-empty"));
        } else {
            detailLore.add(plugin.messages().component("report.confirm-detail", Map.of("detail", flow.detail)));
        }
        inventory.setItem(15, item(Material.BOOK, component("general.detail"), detailLore));
        // The chat item and its edit button appear only during a chat flow; a click on slot 27
        // without that flow does nothing in clickConfirm.
        if (flow.chatFlow) {
            List<ReportChatSelection> selections = flow.selectedChatSelections();
            List<Component> chatLore = new ArrayList<>(components("report.confirm-chat-lore"));
            if (selections.isEmpty()) {
                chatLore.add(component("report.confirm-chat-empty"));
            } else {
                for (ReportChatSelection selection : selections) {
                    chatLore.add(plugin.messages().component("report.confirm-chat-line", Map.of(
                            "time", TimeText.absolute(selection.createdAt(), plugin.messages()),
                            "player", selection.playerName(),
                            "message", selection.message())));
                }
            }
            inventory.setItem(22, item(Material.WRITTEN_BOOK,
                    plugin.messages().component("report.confirm-chat-name", Map.of("count", String.valueOf(selections.size()))),
                    chatLore));
            inventory.setItem(27, item(Material.PAPER, component("report.confirm-chat-edit-name"),
                    components("report.confirm-chat-edit-lore")));
        }
        inventory.setItem(29, item(Material.LIME_CONCRETE, component("report.confirm-submit"),
                List.of(plugin.messages().component("general.confirm"))));
        inventory.setItem(31, item(Material.WRITABLE_BOOK, component("report.confirm-edit"),
                List.of(plugin.messages().component("report.detail-prompt"))));
        inventory.setItem(33, item(Material.RED_CONCRETE, component("report.confirm-cancel"),
                List.of(plugin.messages().component("general.cancel"))));
        closeButton(inventory);
        fill(inventory, holder);
        player.openInventory(inventory);
    }

    // ---------------------------------------------------------------- admin surfaces

    /** Opens the filtered, paged administrator queue. */
    public void openAdminList(Player player, ReportFilter filter, int requestedPage) {
        // A null filter resets to all reports and the page is raised to at least 1;
        // renderAdminList then stores the page that the repository actually returned.
        AdminState state = adminStates.computeIfAbsent(player.getUniqueId(), ignored -> new AdminState());
        state.filter = filter == null ? ReportFilter.all() : filter;
        state.page = Math.max(1, requestedPage);
        renderAdminList(player, state);
    }

    /** Re-opens the current queue with its last filter. */
    public void openAdminList(Player player) {
        // Reuses the stored filter and page, which is how back buttons return an administrator to
        // the queue view they left.
        AdminState state = adminStates.computeIfAbsent(player.getUniqueId(), ignored -> new AdminState());
        renderAdminList(player, state);
    }

    private void renderAdminList(Player player, AdminState state) {
        if (!plugin.config().gui().enabled()) {
            send(player, "report.gui-disabled", Map.of());
            return;
        }
        // The page size is capped at 28 because report items go into LIST_GRID; a configured size
        // of 45 still yields pages of 28.
        int pageSize = Math.min(plugin.config().reports().guiPageSize(), listCapacity());
        // The repository pages the filtered reports, while the header statistics below are
        // computed over all reports regardless of the filter.
        Page<Report> page = plugin.repository().page(state.filter, state.page, pageSize);
        state.page = page.page();
        ValreVoHolder holder = ValreVoHolder.list(state.filter, page.page());

        ReportStats stats = ReportStats.compute(plugin.repository().all());
        String filterLabel = plugin.view().filterLabel(state.filter);
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("total", String.valueOf(stats.total()));
        placeholders.put("open", String.valueOf(stats.open()));
        placeholders.put("claimed", String.valueOf(stats.claimed()));
        // Closed is derived as total minus open minus claimed; for example, 10 total, 3 open and 2
        // claimed give 5 closed.
        placeholders.put("closed", String.valueOf(stats.total() - stats.open() - stats.claimed()));
        placeholders.put("overdue", String.valueOf(overdueCount()));
        placeholders.put("filter", filterLabel);
        placeholders.put("query", state.filter.query().isBlank() ? "-" : state.filter.query());
        placeholders.put("page", String.valueOf(page.page()));
        placeholders.put("pages", String.valueOf(page.totalPages()));

        Inventory inventory = create(holder, "gui.admin.queue-title", placeholders);
        header(inventory, Material.BELL, "gui.admin.queue-header-name",
                plugin.messages().components("gui.admin.queue-header-lore", placeholders));
        Map<String, String> filterPlaceholders = Map.of("status", filterLabel);
        inventory.setItem(TOP_LEFT_SLOT, item(Material.HOPPER,
                plugin.messages().component("gui.filter-name", filterPlaceholders),
                plugin.messages().components("gui.filter-lore", filterPlaceholders)));
        inventory.setItem(TOP_MIDDLE_SLOT, item(Material.BOOK, plugin.messages().component("gui.stats-name"),
                plugin.messages().components("gui.stats-lore", Map.of(
                        "total", String.valueOf(stats.total()),
                        "open", String.valueOf(stats.open()),
                        "claimed", String.valueOf(stats.claimed()),
                        "closed", String.valueOf(stats.total() - stats.open() - stats.claimed())))));
        inventory.setItem(TOP_RIGHT_SLOT, item(Material.COMPASS, plugin.messages().component("gui.search-name"),
                plugin.messages().components("gui.search-lore")));
        inventory.setItem(TOP_FAR_SLOT, item(Material.SPECTRAL_ARROW,
                plugin.messages().component("gui.admin.quick-next-name"),
                plugin.messages().components("gui.admin.quick-next-lore")));

        // List position maps to a grid slot through listSlot, and each slot is tied to its report
        // id in the holder so that a click opens the report that was displayed.
        int index = 0;
        for (Report report : page.items()) {
            if (index >= pageSize) {
                break;
            }
            int slot = listSlot(index);
            holder.putReportId(slot, report.id());
            Map<String, String> itemPlaceholders = plugin.notification().placeholders(report);
            inventory.setItem(slot, item(statusMaterial(report.status()),
                    plugin.messages().component("gui.list-item-name", itemPlaceholders),
                    plugin.messages().components("gui.list-item-lore", itemPlaceholders)));
            index++;
        }
        if (page.items().isEmpty()) {
            inventory.setItem(EMPTY_SLOT, item(Material.PAPER, plugin.messages().component("gui.empty"), List.of()));
        }
        backButton(inventory);
        hubButton(inventory);
        refreshButton(inventory);
        pageNavigation(inventory, page);
        closeButton(inventory);
        fill(inventory, holder);
        player.openInventory(inventory);
    }

    /** Counts reports that are overdue. */
    private int overdueCount() {
        // One timestamp is shared for the whole scan so every report is judged against the same
        // moment; this walks all reports on each queue or filter render.
        long now = System.currentTimeMillis();
        int count = 0;
        for (Report report : plugin.repository().all()) {
            if (report.isOverdue(now)) {
                count++;
            }
        }
        return count;
    }

    /** Opens the administrator filter editor with the current filter and page preserved. */
    public void openFilter(Player player, ReportFilter filter, int page) {
        // Same normalization as openAdminList: null becomes all reports and the page is at least
        // 1, so that back can restore the queue page.
        AdminState state = adminStates.computeIfAbsent(player.getUniqueId(), ignored -> new AdminState());
        state.filter = filter == null ? ReportFilter.all() : filter;
        state.page = Math.max(1, page);
        renderFilter(player, state);
    }

    private void renderFilter(Player player, AdminState state) {
        if (!plugin.config().gui().enabled()) {
            send(player, "report.gui-disabled", Map.of());
            return;
        }
        // The filter and page travel in the holder, and clickAdminFilter copies them back into the
        // state before applying a toggle.
        ValreVoHolder holder = ValreVoHolder.filter(state.filter, state.page);
        ReportStats stats = ReportStats.compute(plugin.repository().all());
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("total", String.valueOf(stats.total()));
        placeholders.put("open", String.valueOf(stats.open()));
        placeholders.put("claimed", String.valueOf(stats.claimed()));
        placeholders.put("overdue", String.valueOf(overdueCount()));
        placeholders.put("filter", plugin.view().filterLabel(state.filter));
        Inventory inventory = create(holder, "gui.filter-menu-title", placeholders);
        header(inventory, Material.HOPPER, "gui.admin.filter-header-name",
                plugin.messages().components("gui.admin.filter-header-lore", placeholders));
        for (int index = 0; index < FILTER_STATUSES.length; index++) {
            ReportStatus status = FILTER_STATUSES[index];
            int slot = FILTER_STATUS_START + index;
            // The null entry counts as selected only when no status is set in the filter; each
            // other entry is selected when the filter's status set contains it.
            boolean selected = status == null
                    ? state.filter.statuses().isEmpty()
                    : state.filter.statuses().contains(status);
            List<Component> lore = new ArrayList<>(components("gui.filter-status-lore"));
            if (selected) {
                lore.add(component("gui.filter-selected"));
            }
            inventory.setItem(slot, item(status == null
                            ? Material.NETHER_STAR : statusMaterial(status),
                    status == null ? component("status.all")
                            : component(NotificationService.statusKey(status)), lore));
        }
        String category = state.filter.category().isBlank()
                ? plugin.messages().plain("gui.filter-all-categories")
                : plugin.categoryDisplay(state.filter.category());
        inventory.setItem(FILTER_CATEGORY_SLOT, item(Material.CHEST,
                plugin.messages().component("gui.filter-category-name", Map.of("category", category)),
                components("gui.filter-category-lore")));
        // The "mine" toggle is shown as enabled whenever any claimant id is set, since
        // clickAdminFilter only ever sets it to this viewer's id or clears it.
        String mine = state.filter.claimedBy() == null
                ? plugin.messages().plain("general.disabled")
                : plugin.messages().plain("general.enabled");
        inventory.setItem(FILTER_MINE_SLOT, item(Material.PLAYER_HEAD,
                plugin.messages().component("gui.filter-mine-name", Map.of("state", mine)),
                components("gui.filter-mine-lore")));
        // Sort labels fall back to "newest" for any order other than OLDEST and PRIORITY, matching
        // the cycle in clickAdminFilter.
        String sort = switch (state.filter.sort()) {
            case OLDEST -> plugin.messages().plain("gui.filter-sort-oldest");
            case PRIORITY -> plugin.messages().plain("gui.filter-sort-priority");
            default -> plugin.messages().plain("gui.filter-sort-newest");
        };
        inventory.setItem(FILTER_SORT_SLOT, item(Material.CLOCK,
                plugin.messages().component("gui.filter-sort-name", Map.of("sort", sort)),
                components("gui.filter-sort-lore")));
        // Only the first priority from the filter's set is named on the button; an empty set reads
        // as all priorities.
        String priority = state.filter.priorities().isEmpty()
                ? plugin.messages().plain("gui.filter-all-priorities")
                : plugin.messages().plain(NotificationService.priorityKey(state.filter.priorities().iterator().next()));
        inventory.setItem(FILTER_PRIORITY_SLOT, item(Material.EXPERIENCE_BOTTLE,
                plugin.messages().component("gui.filter-priority-name", Map.of("priority", priority)),
                components("gui.filter-priority-lore")));
        inventory.setItem(FILTER_OVERDUE_SLOT, item(Material.CLOCK,
                plugin.messages().component("gui.filter-overdue-name"),
                components("gui.filter-overdue-lore", Map.of(
                        "state", plugin.messages().plain(state.filter.overdueOnly()
                                ? "general.enabled" : "general.disabled")))));
        inventory.setItem(FILTER_RESET_SLOT, item(Material.BARRIER,
                component("gui.filter-reset-name"), components("gui.filter-reset-lore")));
        backButton(inventory);
        closeButton(inventory);
        fill(inventory, holder);
        player.openInventory(inventory);
    }

    /** Opens the detail surface for a report identifier. */
    public void openDetail(Player player, long reportId) {
        // Reports are loaded by id on every open, so the detail always reflects the repository's
        // current state instead of a cached copy.
        Report report = plugin.repository().get(reportId).orElse(null);
        if (report == null) {
            send(player, "general.report-not-found", Map.of("id", String.valueOf(reportId)));
            return;
        }
        openDetail(player, report);
    }

    /**
     * Both overloads end here; this one is also used by afterDetailAction and openNextOpenReport,
     * which already hold a Report.
     */
    public void openDetail(Player player, Report report) {
        if (report == null) {
            send(player, "general.report-not-found", Map.of("id", "?"));
            return;
        }
        // The holder carries the report id, and every detail click reloads the report by that id
        // before acting.
        ValreVoHolder holder = ValreVoHolder.of(ValreVoHolder.Type.ADMIN_DETAIL, report.id());
        Map<String, String> placeholders = plugin.notification().placeholders(report);
        // The target counts are added to the notification placeholders so the info and reply items
        // can show how many reports, open and in total, name the same target.
        placeholders.put("target_open", String.valueOf(plugin.repository().countOpenForTarget(report.targetName())));
        placeholders.put("target_total", String.valueOf(plugin.repository().countForTarget(report.targetName())));

        Inventory inventory = create(holder, "gui.detail-title", placeholders);
        inventory.setItem(HEADER_SLOT, item(Material.BOOK,
                plugin.messages().component("gui.detail-info-name", placeholders),
                plugin.messages().components("gui.detail-info-lore", placeholders)));
        inventory.setItem(10, item(Material.WRITABLE_BOOK,
                plugin.messages().component("gui.detail-detail-name"),
                plugin.messages().components("gui.detail-detail-lore", Map.of(
                        "detail", report.detail().isBlank()
                                ? plugin.messages().plain("general.none") : report.detail()))));
        inventory.setItem(12, item(Material.SPYGLASS, plugin.messages().component("gui.detail-evidence-name"),
                plugin.messages().components("gui.detail-evidence-lore",
                        Map.of("state", plugin.messages().plain(plugin.config().evidence().enabled()
                                ? "general.enabled" : "general.disabled")))));
        inventory.setItem(14, item(Material.PAPER, plugin.messages().component("gui.detail-notes-name"),
                plugin.messages().components("gui.detail-notes-lore", Map.of("count", String.valueOf(report.notes().size())))));
        inventory.setItem(16, item(Material.NAME_TAG,
                plugin.messages().component("gui.detail-close-note-name"),
                plugin.messages().components("gui.detail-close-note-lore", Map.of(
                        "note", report.closeNote().isBlank()
                                ? plugin.messages().plain("general.none") : report.closeNote()))));
        // The chat-review item appears only when the reporter attached chat selections;
        // clickAdminDetail still handles slot 24 without it, and loadChatReview then answers with
        // the empty-chat message.
        if (!report.chatSelections().isEmpty()) {
            inventory.setItem(24, item(Material.WRITTEN_BOOK,
                    plugin.messages().component("gui.admin.chat-review-name", Map.of("count", String.valueOf(report.chatSelections().size()))),
                    plugin.messages().components("gui.admin.chat-review-lore", Map.of("count", String.valueOf(report.chatSelections().size())))));
        }
        inventory.setItem(28, item(Material.LIME_DYE,
                plugin.messages().component("gui.detail-claim-name"),
                plugin.messages().components("gui.detail-claim-lore")));
        inventory.setItem(29, item(Material.GRAY_DYE,
                plugin.messages().component("gui.detail-release-name"),
                plugin.messages().components("gui.detail-release-lore")));
        inventory.setItem(30, item(Material.ENDER_PEARL,
                plugin.messages().component("gui.detail-teleport-name"),
                plugin.messages().components("gui.detail-teleport-lore")));
        inventory.setItem(32, item(Material.REDSTONE,
                plugin.messages().component("gui.detail-close-name"),
                plugin.messages().components("gui.detail-close-lore")));
        inventory.setItem(34, item(Material.GREEN_DYE,
                plugin.messages().component("gui.detail-reopen-name"),
                plugin.messages().components("gui.detail-reopen-lore")));
        // The open-report count in the lore is taken from the repository on each render.
        inventory.setItem(36, item(Material.SPECTRAL_ARROW,
                plugin.messages().component("gui.detail-next-name"),
                plugin.messages().components("gui.detail-next-lore", Map.of(
                        "count", String.valueOf(plugin.repository().openReports().size())))));
        inventory.setItem(40, item(Material.BARRIER,
                plugin.messages().component("gui.detail-delete-name"),
                plugin.messages().components("gui.detail-delete-lore")));
        // REPLIES_SLOT is 42, and the refresh button sits in the bottom-row refresh slot,
        // replacing what refreshButton would place there.
        inventory.setItem(REPLIES_SLOT, item(Material.WRITABLE_BOOK,
                plugin.messages().component("gui.detail-replies-name", placeholders),
                plugin.messages().components("gui.detail-replies-lore", placeholders)));
        inventory.setItem(REFRESH_SLOT, item(Material.SUNFLOWER,
                component("gui.admin.refresh-name"), components("gui.admin.refresh-lore")));
        backButton(inventory);
        closeButton(inventory);
        fill(inventory, holder);
        player.openInventory(inventory);
    }

    /** Opens the verdict selector for one report. */
    public void openVerdict(Player player, long reportId) {
        Report report = plugin.repository().get(reportId).orElse(null);
        if (report == null) {
            send(player, "general.report-not-found", Map.of("id", String.valueOf(reportId)));
            return;
        }
        ValreVoHolder holder = ValreVoHolder.of(ValreVoHolder.Type.VERDICT, report.id());
        Inventory inventory = create(holder, "gui.verdict-title", Map.of("id", String.valueOf(report.id())));
        inventory.setItem(11, item(Material.LIME_CONCRETE,
                component("gui.verdict-resolved-name"), components("gui.verdict-resolved-lore")));
        inventory.setItem(13, item(Material.RED_CONCRETE,
                component("gui.verdict-rejected-name"), components("gui.verdict-rejected-lore")));
        inventory.setItem(15, item(Material.GRAY_CONCRETE,
                component("gui.verdict-duplicate-name"), components("gui.verdict-duplicate-lore")));
        inventory.setItem(17, item(Material.YELLOW_CONCRETE,
                component("gui.verdict-insufficient-name"), components("gui.verdict-insufficient-lore")));
        backButton(inventory);
        closeButton(inventory);
        fill(inventory, holder);
        player.openInventory(inventory);
    }

    /** Opens the two-step deletion confirmation. */
    public void openDelete(Player player, long reportId) {
        Report report = plugin.repository().get(reportId).orElse(null);
        if (report == null) {
            send(player, "general.report-not-found", Map.of("id", String.valueOf(reportId)));
            return;
        }
        ValreVoHolder holder = ValreVoHolder.of(ValreVoHolder.Type.DELETE, report.id());
        Inventory inventory = create(holder, "gui.delete-title",
                Map.of("id", String.valueOf(report.id())));
        inventory.setItem(11, item(Material.BARRIER, component("gui.delete-yes-name"),
                components("gui.delete-yes-lore")));
        inventory.setItem(15, item(Material.LIME_DYE, component("gui.delete-no-name"),
                components("gui.delete-no-lore")));
        backButton(inventory);
        closeButton(inventory);
        fill(inventory, holder);
        player.openInventory(inventory);
    }

    /** Opens the paginated internal note history and note creation entry point. */
    public void openNotes(Player player, long reportId, int requestedPage) {
        Report report = plugin.repository().get(reportId).orElse(null);
        if (report == null) {
            send(player, "general.report-not-found", Map.of("id", String.valueOf(reportId)));
            return;
        }
        int pageSize = plugin.config().reports().guiPageSize();
        Page<ReportNote> page = Page.of(report.notes(), requestedPage, pageSize);
        ValreVoHolder holder = ValreVoHolder.of(ValreVoHolder.Type.NOTES, report.id(), page.page());
        Inventory inventory = create(holder, "gui.notes-title",
                Map.of("id", String.valueOf(report.id())));
        int slot = 0;
        for (ReportNote note : page.items()) {
            if (slot >= pageSize) {
                break;
            }
            Map<String, String> placeholders = Map.of(
                    "author", note.authorName(),
                    "time", TimeText.absolute(note.createdAt(), plugin.messages()),
                    "text", note.text());
            inventory.setItem(slot, item(Material.PAPER,
                    plugin.messages().component("gui.notes-item-name", placeholders),
                    plugin.messages().components("gui.notes-item-lore", placeholders)));
            slot++;
        }
        if (page.items().isEmpty()) {
            inventory.setItem(EMPTY_SLOT, item(Material.PAPER, plugin.messages().component("gui.notes-empty"), List.of()));
        }
        inventory.setItem(ACTION_MIDDLE_SLOT, item(Material.EMERALD,
                component("gui.notes-add-name"), components("gui.notes-add-lore")));
        backButton(inventory);
        pageNavigation(inventory, page);
        closeButton(inventory);
        fill(inventory, holder);
        player.openInventory(inventory);
    }

    /** Opens the paginated reply history and administrator reply entry point. */
    public void openReplies(Player player, long reportId, int requestedPage) {
        Report report = plugin.repository().get(reportId).orElse(null);
        if (report == null) {
            send(player, "general.report-not-found", Map.of("id", String.valueOf(reportId)));
            return;
        }
        int pageSize = plugin.config().reports().guiPageSize();
        Page<ReportReply> page = Page.of(report.replies(), requestedPage, pageSize);
        ValreVoHolder holder = ValreVoHolder.of(ValreVoHolder.Type.REPLIES, report.id(), page.page());
        Map<String, String> title = Map.of("id", String.valueOf(report.id()), "target", report.targetName());
        Inventory inventory = create(holder, "gui.replies-title", title);
        int slot = 0;
        for (ReportReply reply : page.items()) {
            if (slot >= pageSize) {
                break;
            }
            Map<String, String> placeholders = Map.of(
                    "author", reply.authorName(),
                    "time", TimeText.absolute(reply.createdAt(), plugin.messages()),
                    "text", reply.text(),
                    "role", plugin.messages().plain(reply.staff()
                            ? "general.staff" : "general.reporter"));
            inventory.setItem(slot, item(reply.staff() ? Material.WRITTEN_BOOK : Material.PAPER,
                    plugin.messages().component("gui.replies-item-name", placeholders),
                    plugin.messages().components("gui.replies-item-lore", placeholders)));
            slot++;
        }
        if (page.items().isEmpty()) {
            inventory.setItem(EMPTY_SLOT, item(Material.PAPER, plugin.messages().component("gui.replies-empty"), List.of()));
        }
        inventory.setItem(ACTION_MIDDLE_SLOT, item(Material.EMERALD,
                component("gui.replies-add-name"), components("gui.replies-add-lore")));
        backButton(inventory);
        pageNavigation(inventory, page);
        closeButton(inventory);
        fill(inventory, holder);
        player.openInventory(inventory);
    }

    /** Opens a table-like summary of captured context. */
    public void openEvidence(Player player, Report report, Evidence evidence) {
        // A missing report uses id 0 in the holder and a placeholder title, so back from such a
        // view finds no report.
        ValreVoHolder holder = ValreVoHolder.of(ValreVoHolder.Type.EVIDENCE,
                report == null ? 0L : report.id());
        Map<String, String> titlePlaceholders = report == null
                ? Map.of("id", "?", "target", "") : plugin.notification().placeholders(report);
        Inventory inventory = create(holder, "gui.detail-title", titlePlaceholders);
        // Without evidence, only a message and the close button are placed; no back button is
        // added in this case.
        if (evidence == null) {
            inventory.setItem(EMPTY_SLOT, item(Material.PAPER,
                    plugin.messages().component("evidence.not-captured"), List.of()));
            closeButton(inventory);
            fill(inventory, holder);
            player.openInventory(inventory);
            return;
        }
        inventory.setItem(HEADER_SLOT, item(Material.PLAYER_HEAD,
                plugin.messages().component("general.evidence"),
                plugin.view().evidenceSummary(evidence)));
        // Location and game mode appear only when non-blank; health, inventory, chat, block breaks
        // and movement always get an item, with an empty-state line where there is nothing to
        // list.
        if (!evidence.world().isBlank()) {
            inventory.setItem(10, item(Material.GRASS_BLOCK, plugin.messages().component("evidence.location", Map.of(
                    "world", evidence.world(), "x", format(evidence.x()), "y", format(evidence.y()), "z", format(evidence.z()))),
                    List.of()));
        }
        if (!evidence.gameMode().isBlank()) {
            inventory.setItem(12, item(Material.COMMAND_BLOCK, plugin.messages().component("evidence.game-mode",
                    Map.of("mode", evidence.gameMode())), List.of()));
        }
        inventory.setItem(14, item(Material.GOLDEN_APPLE, plugin.messages().component("evidence.health", Map.of(
                "health", format(evidence.health()), "food", String.valueOf(evidence.foodLevel()),
                "level", String.valueOf(evidence.expLevel()), "ping", String.valueOf(evidence.ping()))), List.of()));
        // Inventory and armor lines are shown as plain text components, so they are not parsed as
        // message markup.
        List<Component> inventoryLore = new ArrayList<>();
        for (String line : evidence.inventory()) {
            inventoryLore.add(Component.text(line));
        }
        if (inventoryLore.isEmpty()) {
            inventoryLore.add(plugin.messages().component("evidence.inventory-empty"));
        }
        // The items placeholder is passed empty because the entries appear as lore lines instead
        // of inside the name.
        inventory.setItem(20, item(Material.CHEST, plugin.messages().component("evidence.inventory",
                Map.of("count", String.valueOf(evidence.inventory().size()), "items", "")), inventoryLore));
        if (!evidence.armor().isEmpty()) {
            List<Component> armorLore = new ArrayList<>();
            for (String line : evidence.armor()) {
                armorLore.add(Component.text(line));
            }
            inventory.setItem(22, item(Material.IRON_CHESTPLATE,
                    plugin.messages().component("evidence.armor", Map.of("items", "")), armorLore));
        }
        List<Component> chatLore = new ArrayList<>();
        for (ChatSample sample : evidence.chat()) {
            chatLore.add(plugin.messages().component("evidence.chat-line", Map.of(
                    "time", TimeText.absolute(sample.createdAt(), plugin.messages()),
                    "player", sample.playerName(), "message", sample.message())));
        }
        if (chatLore.isEmpty()) {
            chatLore.add(plugin.messages().component("evidence.chat-empty"));
        }
        inventory.setItem(24, item(Material.WRITABLE_BOOK,
                plugin.messages().component("evidence.chat"), chatLore));
        List<Component> breakLore = new ArrayList<>();
        for (BreakSample sample : evidence.blockBreaks()) {
            breakLore.add(plugin.messages().component("evidence.block-break-line", Map.of(
                    "time", TimeText.absolute(sample.createdAt(), plugin.messages()),
                    "world", sample.world(), "x", String.valueOf(sample.x()),
                    "y", String.valueOf(sample.y()), "z", String.valueOf(sample.z()),
                    "material", sample.material())));
        }
        inventory.setItem(30, item(Material.IRON_PICKAXE, plugin.messages().component("evidence.block-break",
                Map.of("count", String.valueOf(evidence.blockBreaks().size()))), breakLore));
        List<Component> moveLore = new ArrayList<>();
        for (MoveSample sample : evidence.movement()) {
            moveLore.add(plugin.messages().component("evidence.movement-line", Map.of(
                    "time", TimeText.absolute(sample.createdAt(), plugin.messages()),
                    "world", sample.world(), "x", format(sample.x()),
                    "y", format(sample.y()), "z", format(sample.z()),
                    "ground", plugin.messages().plain(sample.onGround()
                            ? "general.yes" : "general.no"))));
        }
        inventory.setItem(32, item(Material.FEATHER, plugin.messages().component("evidence.movement",
                Map.of("count", String.valueOf(evidence.movement().size()))), moveLore));
        backButton(inventory);
        closeButton(inventory);
        fill(inventory, holder);
        player.openInventory(inventory);
    }

    /** Loads evidence asynchronously and opens its read-only detail surface on the main thread. */
    public void loadEvidence(Player player, Report report) {
        // Three checks run before any load: evidence enabled, a report given, and evidence
        // recorded as present for it; each failure sends its own message and stops.
        if (!plugin.config().evidence().enabled()) {
            send(player, "admin.evidence-disabled", Map.of());
            return;
        }
        if (report == null) {
            send(player, "general.report-not-found", Map.of("id", "?"));
            return;
        }
        if (!report.evidence().present()) {
            send(player, "admin.evidence-empty", Map.of("id", String.valueOf(report.id())));
            return;
        }
        send(player, "gui.evidence-loading", Map.of());
        // The load completes on an unspecified thread, so the callback is handed to runSync and
        // the inventory is opened on the server thread.
        plugin.evidence().load(report.id()).whenComplete((loaded, throwable) -> runSync(() -> {
            // The administrator may have logged out while the load ran; an offline player gets no
            // message and no menu.
            if (!player.isOnline()) {
                return;
            }
            // A failed load is logged and shown as empty evidence; the exception is not rethrown,
            // so the future's failure stops here.
            if (throwable != null) {
                plugin.getLogger().warning("Failed to load evidence #" + report.id() + ": " + throwable.getMessage());
                send(player, "admin.evidence-empty", Map.of("id", String.valueOf(report.id())));
                return;
            }
            if (loaded.isEmpty()) {
                send(player, "admin.evidence-empty", Map.of("id", String.valueOf(report.id())));
                return;
            }
            openEvidence(player, report, loaded.get());
        }));
    }

    /** Loads the evidence snapshot and opens chronological chat review. */
    public void loadChatReview(Player player, Report report) {
        if (!plugin.config().evidence().enabled()) {
            send(player, "admin.evidence-disabled", Map.of());
            return;
        }
        if (report == null) {
            send(player, "general.report-not-found", Map.of("id", "?"));
            return;
        }
        if (report.chatSelections().isEmpty()) {
            send(player, "gui.admin.chat-empty", Map.of());
            return;
        }
        if (!report.evidence().present()) {
            send(player, "admin.evidence-empty", Map.of("id", String.valueOf(report.id())));
            return;
        }
        send(player, "gui.evidence-loading", Map.of());
        plugin.evidence().load(report.id()).whenComplete((loaded, throwable) -> runSync(() -> {
            if (!player.isOnline()) {
                return;
            }
            if (throwable != null) {
                plugin.getLogger().warning("Failed to load chat evidence #" + report.id() + ": " + throwable.getMessage());
                send(player, "admin.evidence-empty", Map.of("id", String.valueOf(report.id())));
                return;
            }
            if (loaded.isEmpty()) {
                send(player, "admin.evidence-empty", Map.of("id", String.valueOf(report.id())));
                return;
            }
            openChatReview(player, report, loaded.get(), 1);
        }));
    }

    /** Opens a paged, ascending chat timeline with the reporter's selections highlighted. */
    public void openChatReview(Player player, Report report, Evidence evidence, int requestedPage) {
        // Either argument missing sends the empty-evidence message with "?" as the id.
        if (report == null || evidence == null) {
            send(player, "admin.evidence-empty", Map.of("id", "?"));
            return;
        }
        // The chat history is ordered chronologically with the report's target name passed in, and
        // cached per administrator so page flips in clickAdminChat do not reload the evidence.
        List<ChatSample> history = ChatSelectionSupport.chronological(evidence.chat(), report.targetName());
        ChatReviewState state = chatReviews.computeIfAbsent(player.getUniqueId(), ignored -> new ChatReviewState());
        state.reportId = report.id();
        state.samples = history;
        renderChatReview(player, report, state, requestedPage);
    }

    private void renderChatReview(Player player, Report report, ChatReviewState state, int requestedPage) {
        // Uses the 28-slot grid like the queue, so pages hold at most 28 lines even if the
        // configured page size is larger.
        int pageSize = Math.min(plugin.config().reports().guiPageSize(), listCapacity());
        Page<ChatSample> page = Page.of(state.samples, requestedPage, pageSize);
        ValreVoHolder holder = ValreVoHolder.of(ValreVoHolder.Type.ADMIN_CHAT,
                report.id(), page.page());
        Map<String, String> title = Map.of("target", report.targetName(),
                "page", String.valueOf(page.page()), "pages", String.valueOf(page.totalPages()));
        Inventory inventory = create(holder, "gui.admin.chat-title", title);
        Map<String, String> summary = Map.of(
                "total", String.valueOf(state.samples.size()),
                "selected", String.valueOf(report.chatSelections().size()),
                "page", String.valueOf(page.page()),
                "pages", String.valueOf(page.totalPages()));
        inventory.setItem(HEADER_SLOT, item(Material.WRITTEN_BOOK,
                plugin.messages().component("gui.admin.chat-summary-name", summary),
                plugin.messages().components("gui.admin.chat-summary-lore", summary)));
        int slot = 0;
        for (ChatSample sample : page.items()) {
            if (slot >= pageSize) {
                break;
            }
            // A sample is highlighted when it matches one of the reporter's stored selections,
            // which gives it a written-book icon and the selected message keys.
            boolean selected = ChatSelectionSupport.isSelected(report.chatSelections(), sample);
            Map<String, String> placeholders = Map.of(
                    "player", sample.playerName(),
                    "time", TimeText.absolute(sample.createdAt(), plugin.messages()),
                    "message", sample.message());
            inventory.setItem(listSlot(slot), item(selected ? Material.WRITTEN_BOOK : Material.PAPER,
                    plugin.messages().component(selected
                            ? "gui.admin.chat-selected-name" : "gui.admin.chat-item-name", placeholders),
                    plugin.messages().components(selected
                            ? "gui.admin.chat-selected-lore" : "gui.admin.chat-item-lore", placeholders)));
            slot++;
        }
        if (page.items().isEmpty()) {
            inventory.setItem(EMPTY_SLOT, item(Material.PAPER,
                    plugin.messages().component("gui.admin.chat-empty"), List.of()));
        }
        pageNavigation(inventory, page);
        backButton(inventory);
        closeButton(inventory);
        fill(inventory, holder);
        player.openInventory(inventory);
    }

    /**
     * Only close, back and page arrows act here; the chat lines are display only.
     */
    private void clickAdminChat(Player player, ValreVoHolder holder, int slot) {
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        if (slot == BACK_SLOT) {
            play(player, plugin.config().gui().soundClick());
            openDetail(player, holder.reportId());
            return;
        }
        if (slot != PREVIOUS_SLOT && slot != NEXT_SLOT) {
            return;
        }
        Report report = plugin.repository().get(holder.reportId()).orElse(null);
        if (report == null) {
            player.closeInventory();
            send(player, "general.report-not-found", Map.of("id", String.valueOf(holder.reportId())));
            return;
        }
        // The cached timeline is reused only when it belongs to this report and is non-empty;
        // otherwise the evidence is loaded again and the review restarts on page 1.
        ChatReviewState state = chatReviews.get(player.getUniqueId());
        if (state == null || state.reportId != report.id() || state.samples.isEmpty()) {
            loadChatReview(player, report);
            return;
        }
        // The target page is relative to the page in the holder, the one actually displayed.
        int targetPage = slot == PREVIOUS_SLOT ? holder.page() - 1 : holder.page() + 1;
        renderChatReview(player, report, state, targetPage);
    }

    /** Closes the menu and sends the statistics report. */
    public void showStats(Player player) {
        // Closes the menu first so that the statistics sent as chat are visible to the player.
        if (player == null) {
            return;
        }
        player.closeInventory();
        plugin.view().sendStats(player);
    }

    // ---------------------------------------------------------------- click routing

    /** Routes an inventory click based on the top inventory's typed holder. */
    public void handleClick(InventoryClickEvent event) {
        // Only menus whose top inventory is held by a ValreVoHolder are handled; any other
        // inventory's clicks pass through unchanged.
        if (!(event.getView().getTopInventory().getHolder() instanceof ValreVoHolder holder)) {
            return;
        }
        // The click is cancelled before any further check, so while one of these menus is open
        // even clicks in the player's own inventory and clicks by non-player entities move no
        // items.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // After cancelling, only clicks inside the top inventory are routed; clicks in the bottom
        // inventory stop here.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
            return;
        }
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= SIZE) {
            return;
        }
        // This is the only permission gate for administrator menus. A type missing from
        // isAdminType is routed without requiring valrevo.admin.
        if (isAdminType(holder.type()) && !player.hasPermission("valrevo.admin")) {
            player.closeInventory();
            send(player, "general.no-permission", Map.of());
            return;
        }
        // Each type goes to its own handler, and the hub and other extended administrator types go
        // to AdminGuiService along with the right- and shift-click flags.
        switch (holder.type()) {
            case PLAYER_SELECT -> clickPlayerSelect(player, holder, slot);
            case CATEGORY_SELECT -> clickCategorySelect(player, holder, slot);
            case CHAT_SELECT -> clickChatSelect(player, holder, slot);
            case CONFIRM -> clickConfirm(player, slot);
            case ADMIN_LIST -> clickAdminList(player, holder, slot);
            case ADMIN_FILTER -> clickAdminFilter(player, holder, slot);
            case ADMIN_DETAIL -> clickAdminDetail(player, holder, slot);
            case VERDICT -> clickVerdict(player, holder, slot);
            case DELETE -> clickDelete(player, holder, slot);
            case NOTES -> clickNotes(player, holder, slot);
            case EVIDENCE -> clickEvidence(player, holder, slot);
            case REPLIES -> clickReplies(player, holder, slot);
            case ADMIN_CHAT -> clickAdminChat(player, holder, slot);
            case ADMIN_HUB, ADMIN_PLAYERS, ADMIN_PLAYER, ADMIN_PLAYER_REPORTS,
                    ADMIN_STATS, ADMIN_WATCHLIST, ADMIN_CONFIG_SECTIONS,
                    ADMIN_CONFIG_KEYS, ADMIN_CONFIG_KEY, ADMIN_MISC, ADMIN_AUDIT,
                    ADMIN_CONFIRM ->
                    adminGui.handleClick(player, holder, slot,
                            event.isRightClick(), event.isShiftClick());
            default -> {
            }
        }
    }

    /**
     * Back here means leaving the wizard: the menu closes and a cancellation message is sent,
     * while the flow itself stays in the map.
     */
    private void clickPlayerSelect(Player player, ValreVoHolder holder, int slot) {
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        if (slot == BACK_SLOT) {
            player.closeInventory();
            send(player, "general.cancelled", Map.of());
            return;
        }
        FlowState flow = flow(player);
        if (slot == ACTION_RIGHT_SLOT) {
            player.closeInventory();
            // The search prompt closes the menu and waits for chat input; the callback checks that
            // the player is still online and that the query passes validation before storing it
            // and reopening page 1.
            plugin.chatInput().request(player, "report.search-prompt", Map.of(), text -> {
                if (!player.isOnline()) {
                    return;
                }
                if (!plugin.validator().validateQuery(text).valid()) {
                    send(player, "general.invalid-input", Map.of("reason", "illegal_characters"));
                    return;
                }
                flow.query = text.trim();
                flow.page = 1;
                openPlayerSelect(player, 1);
            });
            return;
        }
        if (slot == PREVIOUS_SLOT) {
            openPlayerSelect(player, holder.page() - 1);
            return;
        }
        if (slot == NEXT_SLOT) {
            openPlayerSelect(player, holder.page() + 1);
            return;
        }
        // A name click selects that player as target and starts the category step with defaults,
        // discarding any earlier detail and chat selection.
        String target = holder.value(slot);
        if (target == null) {
            return;
        }
        play(player, plugin.config().gui().soundClick());
        flow.target = target;
        flow.category = plugin.config().defaultCategory();
        flow.detail = "";
        flow.resetChat();
        openCategorySelect(player);
    }

    /**
     * Back reopens the player list on the page last stored in the flow.
     */
    private void clickCategorySelect(Player player, ValreVoHolder holder, int slot) {
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        if (slot == BACK_SLOT) {
            openPlayerSelect(player, flow(player).page);
            return;
        }
        String category = holder.value(slot);
        if (category == null) {
            return;
        }
        play(player, plugin.config().gui().soundClick());
        FlowState flow = flow(player);
        flow.category = category;
        flow.resetChat();
        // Choosing a category clears any chat selection; the chat category leads to the picker and
        // any other category goes straight to the confirmation.
        if (chatPickerEnabled(flow)) {
            beginChatSelect(player);
        } else {
            openConfirm(player);
        }
    }

    private void clickConfirm(Player player, int slot) {
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        FlowState flow = flow(player);
        // These literal slots match the layout placed by openConfirm: 29 submits, 27 returns to
        // the chat picker, 31 asks for detail text and 33 cancels the wizard.
        switch (slot) {
            case 29 -> submitFlow(player, flow);
            case 27 -> {
                if (flow.chatFlow) {
                    play(player, plugin.config().gui().soundClick());
                    renderChatSelect(player, 1);
                }
            }
            // The detail prompt replaces the stored detail with the text as typed; this method
            // does no validation of it, and the confirmation reopens showing it.
            case 31 -> {
                player.closeInventory();
                plugin.chatInput().request(player, "report.detail-prompt", Map.of(), text -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    // The flow is read again when the text arrives; if it was removed meanwhile,
                    // flow(player) creates a fresh one with a blank target and openConfirm sends
                    // the not-found message instead of opening.
                    FlowState current = flow(player);
                    current.detail = text;
                    openConfirm(player);
                });
            }
            // Cancelling removes the flow entirely, so the next beginReport starts with no target,
            // query or selection.
            case 33 -> {
                flows.remove(player.getUniqueId());
                player.closeInventory();
                send(player, "general.cancelled", Map.of());
            }
            default -> {
            }
        }
    }

    private void submitFlow(Player player, FlowState flow) {
        if (flow.target.isBlank()) {
            send(player, "report.target-required", Map.of());
            return;
        }
        // The bypass flag comes from the configured permission and is passed to the submission
        // service, which decides which limits it lifts.
        boolean bypass = player.hasPermission(plugin.config().limits().bypassPermission());
        // Chat selections are sent only for a chat flow; otherwise an empty list is passed even if
        // indexes remained from an earlier attempt.
        List<ReportChatSelection> selections = flow.chatFlow ? flow.selectedChatSelections() : List.of();
        ReportSubmissionService.SubmitResult result = plugin.reportService().submit(player, flow.target, flow.category, flow.detail, bypass, selections);
        String key = ReportService.messageKey(result.reason());
        // The wizard's target and display category are written over any same-named placeholders
        // from the result, so the message always names what the player chose.
        Map<String, String> placeholders = new LinkedHashMap<>(result.placeholders());
        placeholders.put("player", flow.target);
        placeholders.put("target", flow.target);
        placeholders.put("category", plugin.categoryDisplay(flow.category));
        // The invalid-input message needs a reason placeholder; "illegal_characters" is added only
        // when the result did not supply one.
        if (!result.success() && "general.invalid-input".equals(key)) {
            placeholders.putIfAbsent("reason", "illegal_characters");
        }
        // On success the wizard is discarded and the menu closed; on failure both remain so the
        // player can change detail or selections and submit again.
        if (result.success()) {
            flows.remove(player.getUniqueId());
            play(player, plugin.config().gui().soundSuccess());
            player.closeInventory();
        } else {
            play(player, plugin.config().gui().soundError());
        }
        send(player, key, placeholders);
    }

    private void clickAdminList(Player player, ValreVoHolder holder, int slot) {
        // The holder's filter and page are copied into the state first, so the state matches the
        // view clicked even if another queue was opened since.
        AdminState state = adminStates.computeIfAbsent(player.getUniqueId(), ignored -> new AdminState());
        state.filter = holder.filter();
        state.page = holder.page();
        switch (slot) {
            case CLOSE_SLOT -> player.closeInventory();
            case TOP_LEFT_SLOT -> {
                play(player, plugin.config().gui().soundClick());
                openFilter(player, state.filter, state.page);
            }
            case TOP_MIDDLE_SLOT -> showStats(player);
            case TOP_RIGHT_SLOT -> {
                player.closeInventory();
                plugin.chatInput().request(player, "gui.search-prompt", Map.of(), text -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    if (!plugin.validator().validateQuery(text).valid()) {
                        send(player, "general.invalid-input", Map.of("reason", "illegal_characters"));
                        return;
                    }
                    // The search text is stored in the filter through withQuery and the list
                    // restarts at page 1, because the filtered result count changes.
                    state.filter = state.filter.withQuery(text.trim());
                    state.page = 1;
                    renderAdminList(player, state);
                });
            }
            case TOP_FAR_SLOT -> {
                play(player, plugin.config().gui().soundClick());
                // The quick-next button opens the oldest open report, or if none remain the oldest
                // claimed one; unlike openNextOpenReport, it does not skip any report.
                Report next = plugin.repository().filter(ReportFilter.ofStatus(ReportStatus.OPEN)
                                .withSort(ReportFilter.SortOrder.OLDEST)).stream()
                        .findFirst()
                        .orElseGet(() -> plugin.repository()
                                .filter(ReportFilter.ofStatus(ReportStatus.CLAIMED)
                                        .withSort(ReportFilter.SortOrder.OLDEST))
                                .stream().findFirst().orElse(null));
                if (next == null) {
                    send(player, "gui.admin.no-open", Map.of());
                } else {
                    openDetail(player, next.id());
                }
            }
            // Previous never goes below page 1; next simply increments, and renderAdminList stores
            // the page that the repository actually returned.
            case PREVIOUS_SLOT -> {
                state.page = Math.max(1, state.page - 1);
                renderAdminList(player, state);
            }
            case NEXT_SLOT -> {
                state.page++;
                renderAdminList(player, state);
            }
            // Back and hub both lead to the administrator hub.
            case BACK_SLOT, HUB_SLOT -> {
                play(player, plugin.config().gui().soundClick());
                adminGui.openHub(player);
            }
            case REFRESH_SLOT -> {
                play(player, plugin.config().gui().soundClick());
                renderAdminList(player, state);
            }
            default -> {
                // Any other slot is looked up as a report slot; filler panes and empty slots have
                // no id and are ignored.
                Long reportId = holder.reportId(slot);
                if (reportId != null) {
                    play(player, plugin.config().gui().soundClick());
                    openDetail(player, reportId);
                }
            }
        }
    }

    /**
     * The holder's filter and page are copied back first, so each toggle builds on the filter that
     * was displayed, and every change below resets the page to 1 because the result count can
     * change.
     */
    private void clickAdminFilter(Player player, ValreVoHolder holder, int slot) {
        AdminState state = adminStates.computeIfAbsent(player.getUniqueId(), ignored -> new AdminState());
        state.filter = holder.filter();
        state.page = holder.page();
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        if (slot == BACK_SLOT) {
            play(player, plugin.config().gui().soundClick());
            openAdminList(player, state.filter, state.page);
            return;
        }
        // Cycles through enabled categories in display order and then back to all. Example with
        // ids a, b, c: all goes to a, a to b, b to c, and c back to all; a category id no longer
        // enabled also restarts at a.
        if (slot == FILTER_CATEGORY_SLOT) {
            List<String> ids = enabledCategories().stream().map(ReportCategory::id).toList();
            int current = ids.indexOf(state.filter.category());
            String next;
            if (current < 0) {
                next = ids.isEmpty() ? "" : ids.get(0);
            } else if (current + 1 >= ids.size()) {
                next = "";
            } else {
                next = ids.get(current + 1);
            }
            state.filter = state.filter.withCategory(next);
            state.page = 1;
            play(player, plugin.config().gui().soundClick());
            renderFilter(player, state);
            return;
        }
        // The "mine" toggle sets the claimant filter to this viewer's id or clears it.
        if (slot == FILTER_MINE_SLOT) {
            state.filter = state.filter.claimedBy() == null
                    ? state.filter.withClaimedBy(player.getUniqueId())
                    : state.filter.withClaimedBy(null);
            state.page = 1;
            play(player, plugin.config().gui().soundClick());
            renderFilter(player, state);
            return;
        }
        if (slot == FILTER_SORT_SLOT) {
            // The sort cycles NEWEST to PRIORITY to OLDEST and back to NEWEST; the default arm
            // also covers any other order.
            state.filter = state.filter.withSort(switch (state.filter.sort()) {
                case PRIORITY -> ReportFilter.SortOrder.OLDEST;
                case NEWEST -> ReportFilter.SortOrder.PRIORITY;
                default -> ReportFilter.SortOrder.NEWEST;
            });
            state.page = 1;
            play(player, plugin.config().gui().soundClick());
            renderFilter(player, state);
            return;
        }
        if (slot == FILTER_PRIORITY_SLOT) {
            state.filter = state.filter.cyclePriority();
            state.page = 1;
            play(player, plugin.config().gui().soundClick());
            renderFilter(player, state);
            return;
        }
        if (slot == FILTER_OVERDUE_SLOT) {
            state.filter = state.filter.withOverdueOnly(!state.filter.overdueOnly());
            state.page = 1;
            play(player, plugin.config().gui().soundClick());
            renderFilter(player, state);
            return;
        }
        if (slot == FILTER_RESET_SLOT) {
            state.filter = ReportFilter.all();
            state.page = 1;
            play(player, plugin.config().gui().soundClick());
            renderFilter(player, state);
            return;
        }
        // Slots 10 to 16 map to FILTER_STATUSES; for example, slot 10 gives index 0, the null
        // "all" entry. Any other slot yields an index outside the array and nothing changes.
        int index = slot - FILTER_STATUS_START;
        if (index >= 0 && index < FILTER_STATUSES.length) {
            state.filter = state.filter.withStatus(FILTER_STATUSES[index]);
            state.page = 1;
            play(player, plugin.config().gui().soundClick());
            renderFilter(player, state);
        }
    }

    /**
     * The report is reloaded by the holder's id on every click; if it was deleted meanwhile, the
     * menu closes with a not-found message.
     */
    private void clickAdminDetail(Player player, ValreVoHolder holder, int slot) {
        Report report = plugin.repository().get(holder.reportId()).orElse(null);
        if (report == null) {
            player.closeInventory();
            send(player, "general.report-not-found", Map.of("id", String.valueOf(holder.reportId())));
            return;
        }
        // Slots match the items placed by openDetail.
        switch (slot) {
            case 28 -> {
                // Claim and release rely on the valrevo.admin check in handleClick and apply
                // only the cooldown.
                if (!adminActionAllowed(player)) {
                    return;
                }
                ReportService.OpResult result = plugin.reportService().claim(report, player);
                notifyResult(player, result);
                afterDetailAction(player, result);
            }
            case 29 -> {
                if (!adminActionAllowed(player)) {
                    return;
                }
                ReportService.OpResult result = plugin.reportService().release(report, player);
                notifyResult(player, result);
                afterDetailAction(player, result);
            }
            // Teleport checks valrevo.admin through requirePermission and then the cooldown, which
            // checks the same permission again; the target must be online under the report's exact
            // target name.
            case 30 -> {
                if (!requirePermission(player, "valrevo.admin")) {
                    return;
                }
                if (!adminActionAllowed(player)) {
                    return;
                }
                Player target = Bukkit.getPlayerExact(report.targetName());
                if (target == null) {
                    play(player, plugin.config().gui().soundError());
                    send(player, "admin.target-not-online", Map.of());
                    return;
                }
                // The teleport goes to the target's location at click time and is audited with the
                // target's current name.
                player.teleport(target.getLocation());
                play(player, plugin.config().gui().soundSuccess());
                send(player, "admin.teleported", Map.of("target", target.getName()));
                plugin.audit("TELEPORT", player, report, target.getName());
            }
            // Opening the verdict menu needs the close permission but spends no cooldown; the
            // cooldown applies when a verdict is chosen in clickVerdict.
            case 32 -> {
                if (!requirePermission(player, "valrevo.admin.close")) {
                    return;
                }
                play(player, plugin.config().gui().soundClick());
                openVerdict(player, report.id());
            }
            case 34 -> {
                if (!requirePermission(player, "valrevo.admin.close")) {
                    return;
                }
                if (!adminActionAllowed(player)) {
                    return;
                }
                ReportService.OpResult result = plugin.reportService().reopen(report, player);
                notifyResult(player, result);
                afterDetailAction(player, result);
            }
            // Moves on to the oldest open report other than the current one, and otherwise the
            // oldest claimed one.
            case 36 -> {
                play(player, plugin.config().gui().soundClick());
                openNextOpenReport(player, report.id());
            }
            // The view is audited before the load starts, so it is recorded even when the load
            // later finds no evidence or fails.
            case 12 -> {
                if (!requirePermission(player, "valrevo.evidence")) {
                    return;
                }
                if (!adminActionAllowed(player)) {
                    return;
                }
                plugin.audit("VIEW_EVIDENCE", player, report, "");
                loadEvidence(player, report);
            }
            case 24 -> {
                if (!requirePermission(player, "valrevo.evidence")) {
                    return;
                }
                if (!adminActionAllowed(player)) {
                    return;
                }
                plugin.audit("VIEW_CHAT", player, report, "");
                loadChatReview(player, report);
            }
            case REPLIES_SLOT -> {
                play(player, plugin.config().gui().soundClick());
                openReplies(player, report.id(), 1);
            }
            case 14 -> {
                play(player, plugin.config().gui().soundClick());
                openNotes(player, report.id(), 1);
            }
            // Opening the deletion confirmation needs the delete permission; the cooldown is spent
            // only on the final confirmation in clickDelete.
            case 40 -> {
                if (!requirePermission(player, "valrevo.admin.delete")) {
                    return;
                }
                play(player, plugin.config().gui().soundClick());
                openDelete(player, report.id());
            }
            // Back returns to the queue with the administrator's stored filter and page.
            case BACK_SLOT -> openAdminList(player);
            case REFRESH_SLOT -> {
                play(player, plugin.config().gui().soundClick());
                openDetail(player, report.id());
            }
            case CLOSE_SLOT -> player.closeInventory();
            default -> {
            }
        }
    }

    /** Opens the oldest open report, or the oldest claimed one when no open report remains. */
    private void openNextOpenReport(Player player, long currentId) {
        // currentId is excluded in both searches so that the report being viewed is not reopened
        // as the next one.
        Report next = firstOpenReport(ReportStatus.OPEN, currentId);
        if (next == null) {
            next = firstOpenReport(ReportStatus.CLAIMED, currentId);
        }
        if (next == null) {
            send(player, "general.no-open-reports", Map.of());
            return;
        }
        openDetail(player, next);
    }

    /**
     * Takes the first report with the given status in oldest-first order, skipping excludeId; null
     * when there is none.
     */
    private Report firstOpenReport(ReportStatus status, long excludeId) {
        return plugin.repository().filter(ReportFilter.ofStatus(status)
                        .withSort(ReportFilter.SortOrder.OLDEST)).stream()
                .filter(report -> report.id() != excludeId)
                .findFirst()
                .orElse(null);
    }

    /**
     * Same ordering as openCategorySelect, so the filter's category cycle follows the order in
     * which players see categories.
     */
    private List<ReportCategory> enabledCategories() {
        return plugin.config().categories().stream()
                .filter(ReportCategory::enabled)
                .sorted(Comparator.comparingInt(ReportCategory::priority).reversed()
                        .thenComparing(ReportCategory::id))
                .toList();
    }

    private void clickVerdict(Player player, ValreVoHolder holder, int slot) {
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        if (slot == BACK_SLOT) {
            openDetail(player, holder.reportId());
            return;
        }
        // These slots match the layout in openVerdict: 11 resolved, 13 rejected, 15 duplicate, 17
        // insufficient; any other slot falls through to null and is ignored.
        Verdict verdict = switch (slot) {
            case 11 -> Verdict.RESOLVED;
            case 13 -> Verdict.REJECTED;
            case 15 -> Verdict.DUPLICATE;
            case 17 -> Verdict.INSUFFICIENT;
            default -> null;
        };
        if (verdict == null) {
            return;
        }
        // The permission and cooldown are checked before the report is reloaded, so a refused
        // click does not touch the repository.
        if (!requirePermission(player, "valrevo.admin.close")) {
            return;
        }
        if (!adminActionAllowed(player)) {
            return;
        }
        // The report is reloaded just before closing so the verdict applies to its current state;
        // the result message and the follow-up come from the service's OpResult.
        Report report = plugin.repository().get(holder.reportId()).orElse(null);
        ReportService.OpResult result = plugin.reportService().close(report, verdict, player, "");
        notifyResult(player, result);
        afterDetailAction(player, result);
    }

    private void clickDelete(Player player, ValreVoHolder holder, int slot) {
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        // Slot 15 is the "no" button and behaves like back, returning to the detail.
        if (slot == BACK_SLOT || slot == 15) {
            openDetail(player, holder.reportId());
            return;
        }
        // Deletion needs the delete permission and spends the cooldown; on success the menu closes
        // because the detail no longer exists, and on failure the confirmation stays open.
        if (slot == 11) {
            if (!requirePermission(player, "valrevo.admin.delete")) {
                return;
            }
            if (!adminActionAllowed(player)) {
                return;
            }
            Report report = plugin.repository().get(holder.reportId()).orElse(null);
            ReportService.OpResult result = plugin.reportService().delete(report, player);
            notifyResult(player, result);
            if (result.success()) {
                player.closeInventory();
            }
        }
    }

    private void clickNotes(Player player, ValreVoHolder holder, int slot) {
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        if (slot == BACK_SLOT) {
            openDetail(player, holder.reportId());
            return;
        }
        if (slot == ACTION_MIDDLE_SLOT) {
            player.closeInventory();
            // The note text arrives later through chat; the callback checks that the player is
            // online and spends the cooldown at that moment, not at the click.
            plugin.chatInput().request(player, "gui.notes-add-prompt", Map.of(), text -> {
                if (!player.isOnline()) {
                    return;
                }
                if (!adminActionAllowed(player)) {
                    return;
                }
                // The report is reloaded by id when the text arrives, and on success the notes
                // reopen on the page the administrator was viewing.
                Report report = plugin.repository().get(holder.reportId()).orElse(null);
                ReportService.OpResult result = plugin.reportService().addNote(report, player, text);
                notifyResult(player, result);
                if (result.success()) {
                    openNotes(player, holder.reportId(), holder.page());
                }
            });
            return;
        }
        if (slot == PREVIOUS_SLOT) {
            openNotes(player, holder.reportId(), holder.page() - 1);
            return;
        }
        if (slot == NEXT_SLOT) {
            openNotes(player, holder.reportId(), holder.page() + 1);
        }
    }

    private void clickReplies(Player player, ValreVoHolder holder, int slot) {
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        if (slot == BACK_SLOT) {
            openDetail(player, holder.reportId());
            return;
        }
        if (slot == ACTION_MIDDLE_SLOT) {
            player.closeInventory();
            plugin.chatInput().request(player, "gui.replies-add-prompt", Map.of(), text -> {
                if (!player.isOnline()) {
                    return;
                }
                if (!adminActionAllowed(player)) {
                    return;
                }
                Report report = plugin.repository().get(holder.reportId()).orElse(null);
                // The final true flag is passed to the service for every reply written here;
                // openReplies later shows replies whose staff flag is set with a written-book icon
                // and the staff role.
                ReportService.OpResult result = plugin.reportService().addReply(report, player, text, true);
                notifyResult(player, result);
                if (result.success()) {
                    openReplies(player, holder.reportId(), holder.page());
                }
            });
            return;
        }
        if (slot == PREVIOUS_SLOT) {
            openReplies(player, holder.reportId(), holder.page() - 1);
            return;
        }
        if (slot == NEXT_SLOT) {
            openReplies(player, holder.reportId(), holder.page() + 1);
        }
    }

    /**
     * The evidence view is read only, so only close and back act.
     */
    private void clickEvidence(Player player, ValreVoHolder holder, int slot) {
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        if (slot == BACK_SLOT) {
            openDetail(player, holder.reportId());
        }
    }

    /**
     * Failures and results without a report leave the current menu as it is; successes close it or
     * reopen the detail from the updated report, depending on the closeOnAction setting.
     */
    private void afterDetailAction(Player player, ReportService.OpResult result) {
        if (!result.success() || result.report() == null) {
            return;
        }
        if (plugin.config().gui().closeOnAction()) {
            player.closeInventory();
        } else {
            openDetail(player, result.report());
        }
    }

    /**
     * Plays the success or error sound to match the result, then sends the service's message key
     * with its placeholders.
     */
    private void notifyResult(Player player, ReportService.OpResult result) {
        play(player, result.success() ? plugin.config().gui().soundSuccess() : plugin.config().gui().soundError());
        send(player, result.messageKey(), result.placeholders());
    }

    /**
     * Checks valrevo.admin, then the shared cooldown. The timestamp is recorded only when the
     * action is allowed, so refused clicks do not extend the wait. The timestamp is spent before
     * the action runs, whether or not that action then succeeds. A cooldown of zero or less
     * disables the check.
     */
    boolean adminActionAllowed(Player player) {
        if (!player.hasPermission("valrevo.admin")) {
            send(player, "general.no-permission", Map.of());
            return false;
        }
        long cooldown = plugin.config().security().adminCooldownMillis();
        long now = System.currentTimeMillis();
        Long last = lastAdminAction.get(player.getUniqueId());
        // Example with a 2000 ms cooldown and a last action at 10000: a click at 11500 is refused
        // (1500 < 2000), and one at 12000 is allowed and stores 12000.
        if (cooldown > 0 && last != null && now - last < cooldown) {
            send(player, "general.action-cooldown", Map.of());
            return false;
        }
        lastAdminAction.put(player.getUniqueId(), now);
        return true;
    }

    /**
     * Sends the no-permission message on refusal, so callers only need to return.
     */
    private boolean requirePermission(Player player, String permission) {
        if (player.hasPermission(permission)) {
            return true;
        }
        send(player, "general.no-permission", Map.of());
        return false;
    }

    /**
     * The default arm returns false, so a type listed here is what makes handleClick require
     * valrevo.admin.
     */
    private boolean isAdminType(ValreVoHolder.Type type) {
        return switch (type) {
            case ADMIN_LIST, ADMIN_FILTER, ADMIN_DETAIL, VERDICT, DELETE,
                    NOTES, EVIDENCE, REPLIES, ADMIN_CHAT, ADMIN_HUB, ADMIN_PLAYERS,
                    ADMIN_PLAYER, ADMIN_PLAYER_REPORTS,
                    ADMIN_STATS, ADMIN_WATCHLIST, ADMIN_CONFIG_SECTIONS,
                    ADMIN_CONFIG_KEYS, ADMIN_CONFIG_KEY, ADMIN_MISC,
                    ADMIN_AUDIT, ADMIN_CONFIRM -> true;
            default -> false;
        };
    }

    // ---------------------------------------------------------------- UI primitives

    Inventory create(ValreVoHolder holder, String titleKey, Map<String, String> placeholders) {
        // The holder is given to Bukkit as the inventory holder and also keeps the inventory,
        // which is how handleClick recognizes these menus from the click event.
        Inventory inventory = Bukkit.createInventory(holder, SIZE,
                plugin.messages().component(titleKey, placeholders));
        holder.setInventory(inventory);
        return inventory;
    }

    /** Places previous/next controls in the bottom row. */
    void pageNavigation(Inventory inventory, Page<?> page) {
        pageNavigation(inventory, page.page(), page.totalPages());
    }

    /**
     * Arrows appear only where a neighbouring page exists; on page 1 of 3 only next is shown, on
     * page 3 of 3 only previous, and on a single page neither. Both carry a "page/pages" line in
     * their lore.
     */
    void pageNavigation(Inventory inventory, int page, int totalPages) {
        Map<String, String> placeholders = Map.of(
                "page", String.valueOf(page),
                "pages", String.valueOf(totalPages));
        if (page > 1) {
            List<Component> lore = new ArrayList<>(plugin.messages().components("general.previous-lore"));
            lore.add(plugin.messages().component("gui.page-name", placeholders));
            inventory.setItem(PREVIOUS_SLOT, item(Material.ARROW, component("general.previous"), lore));
        }
        if (page < totalPages) {
            List<Component> lore = new ArrayList<>(plugin.messages().components("general.next-lore"));
            lore.add(plugin.messages().component("gui.page-name", placeholders));
            inventory.setItem(NEXT_SLOT, item(Material.ARROW, component("general.next"), lore));
        }
    }

    void closeButton(Inventory inventory) {
        inventory.setItem(CLOSE_SLOT, item(Material.BARRIER, component("general.close"), List.of()));
    }

    static int listCapacity() {
        return LIST_GRID.length;
    }

    static int listSlot(int index) {
        // The index is clamped into the grid, so 30 maps to the last grid slot, 43, and a negative
        // index maps to slot 10; callers stop at the page size, which is capped at the grid
        // length.
        return LIST_GRID[Math.max(0, Math.min(index, LIST_GRID.length - 1))];
    }

    void backButton(Inventory inventory) {
        backButton(inventory, "general.back");
    }

    /**
     * The back button always uses the oak-door icon in BACK_SLOT; only its label key varies.
     */
    void backButton(Inventory inventory, String messageKey) {
        inventory.setItem(BACK_SLOT, item(Material.OAK_DOOR, component(messageKey), List.of()));
    }

    void refreshButton(Inventory inventory) {
        inventory.setItem(REFRESH_SLOT, item(Material.SUNFLOWER,
                component("gui.admin.refresh-name"), components("gui.admin.refresh-lore")));
    }

    void hubButton(Inventory inventory) {
        inventory.setItem(HUB_SLOT, item(Material.COMPASS, component("gui.admin.hub-back"), List.of()));
    }

    void header(Inventory inventory, Material material, String nameKey, List<Component> lore) {
        inventory.setItem(HEADER_SLOT, item(material, component(nameKey), lore));
    }

    /**
     * This overload renders the header name with placeholders, whereas the other uses the plain
     * message.
     */
    void header(Inventory inventory, Material material, String nameKey,
                List<Component> lore, Map<String, String> placeholders) {
        inventory.setItem(HEADER_SLOT, item(material,
                plugin.messages().component(nameKey, placeholders), lore));
    }

    /**
     * Only slots still empty are filled, and CLOSE_SLOT is left untouched, so this must run after
     * all content and controls are placed; it does nothing when filling is disabled in the
     * configuration.
     */
    void fill(Inventory inventory, ValreVoHolder holder) {
        if (!plugin.config().gui().fillEmptySlots()) {
            return;
        }
        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, Component.text(" "), List.of());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (slot != CLOSE_SLOT && inventory.getItem(slot) == null) {
                inventory.setItem(slot, filler);
            }
        }
    }

    /**
     * A null material becomes PAPER and a null name an empty component; lore is set only when
     * non-empty, and the meta is applied only when the stack provides one.
     */
    ItemStack item(Material material, Component name, List<Component> lore) {
        ItemStack stack = new ItemStack(material == null ? Material.PAPER : material);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(name == null ? Component.empty() : name);
            if (lore != null && !lore.isEmpty()) {
                meta.lore(lore);
            }
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private Component component(String key) {
        return plugin.messages().component(key);
    }

    private List<Component> components(String key) {
        return plugin.messages().components(key, Map.of());
    }

    private List<Component> components(String key, Map<String, String> placeholders) {
        return plugin.messages().components(key, placeholders);
    }

    /**
     * The switch expression has no default, so Java requires every ReportStatus constant to be
     * listed; adding a status without a case here fails compilation.
     */
    Material statusMaterial(ReportStatus status) {
        return switch (status) {
            case OPEN -> Material.LIME_DYE;
            case CLAIMED -> Material.CYAN_DYE;
            case RESOLVED -> Material.GREEN_DYE;
            case REJECTED -> Material.RED_DYE;
            case DUPLICATE -> Material.GRAY_DYE;
            case AUTO_CLOSED -> Material.BLACK_DYE;
        };
    }

    /**
     * Icon names from configuration are trimmed and upper-cased before lookup, so " diamond_sword
     * " resolves to DIAMOND_SWORD; blank or unknown names give the fallback.
     */
    private Material material(String name, Material fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        try {
            return Material.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    /**
     * Messages go only to online players, which lets delayed callbacks call this without checking
     * first.
     */
    private void send(Player player, String key, Map<String, String> placeholders) {
        if (player != null && player.isOnline()) {
            player.sendMessage(plugin.messages().prefixed(key, placeholders));
        }
    }

    /**
     * Plays a configured sound name at the player's location with volume 0.7 and pitch 1.0; a null
     * or blank name, or sounds disabled in the configuration, plays nothing.
     */
    void play(Player player, String sound) {
        if (player == null || sound == null || sound.isBlank() || !plugin.config().gui().soundsEnabled()) {
            return;
        }
        try {
            player.playSound(player.getLocation(), sound, 0.7F, 1.0F);
        } catch (RuntimeException ignored) {
            // The configured sound is cosmetic and must never affect administration behavior.
        }
    }

    /**
     * Hands a task to the server's main thread; when the plugin is disabled it returns without
     * scheduling, because Bukkit refuses tasks for disabled plugins.
     */
    void runSync(Runnable task) {
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            // A scheduling failure is logged as a warning and the task is dropped rather than run
            // on the calling thread.
            Bukkit.getScheduler().runTask(plugin, task);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not run GUI task: " + exception.getMessage());
        }
    }

    /**
     * Formats coordinates and health with one decimal place in the root locale, so 64.0 prints as
     * "64.0" with a dot in every server locale.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
