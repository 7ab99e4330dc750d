/*
 * Holds the state of one plugin inventory screen. The screen type, report id, page and report
 * filter are fixed when the holder is created. Per-slot strings, per-slot report ids and named
 * attributes are filled in while the menu is built. A click handler can then read back what each
 * slot stands for. GuiClickListener cancels every click and drag in views whose top inventory has
 * this holder.
 */
package com.valrevo.gui;

import com.valrevo.core.ReportFilter;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class ValreVoHolder implements InventoryHolder {

    /**
     * Picks which screen a holder describes. One holder class serves every screen, so handlers
     * branch on this value.
     */
    public enum Type {
        PLAYER_SELECT,
        CATEGORY_SELECT,
        CHAT_SELECT,
        CONFIRM,
        ADMIN_LIST,
        ADMIN_FILTER,
        ADMIN_DETAIL,
        VERDICT,
        DELETE,
        NOTES,
        EVIDENCE,
        REPLIES,
        ADMIN_HUB,
        ADMIN_PLAYERS,
        ADMIN_PLAYER,
        ADMIN_PLAYER_REPORTS,
        ADMIN_STATS,
        ADMIN_WATCHLIST,
        ADMIN_CONFIG_SECTIONS,
        ADMIN_CONFIG_KEYS,
        ADMIN_CONFIG_KEY,
        ADMIN_MISC,
        ADMIN_AUDIT,
        ADMIN_CONFIRM,
        ADMIN_CHAT
    }

    private final Type type;
    private final long reportId;
    private final int page;
    private final ReportFilter filter;
    /**
     * Maps keyed by slot or by name. A later put on the same key replaces the earlier value.
     */
    private final Map<Integer, String> values = new HashMap<>();
    private final Map<Integer, Long> reportIds = new HashMap<>();
    private final Map<String, String> attributes = new HashMap<>();
    private Inventory inventory;

    private ValreVoHolder(Type type, long reportId, int page, ReportFilter filter) {
        this.type = type;
        this.reportId = reportId;
        this.page = page;
        this.filter = filter;
    }

    /**
     * Report id 0, page 1 and ReportFilter.all() are the defaults used by the shorter factories.
     */
    public static ValreVoHolder of(Type type) {
        return new ValreVoHolder(type, 0L, 1, ReportFilter.all());
    }

    public static ValreVoHolder of(Type type, long reportId) {
        return new ValreVoHolder(type, reportId, 1, ReportFilter.all());
    }

    public static ValreVoHolder of(Type type, long reportId, int page) {
        return new ValreVoHolder(type, reportId, page, ReportFilter.all());
    }

    /**
     * A null filter is replaced with ReportFilter.all().
     */
    public static ValreVoHolder list(ReportFilter filter, int page) {
        return new ValreVoHolder(Type.ADMIN_LIST, 0L, page, filter == null ? ReportFilter.all() : filter);
    }

    public static ValreVoHolder filter(ReportFilter filter, int page) {
        return new ValreVoHolder(Type.ADMIN_FILTER, 0L, page, filter == null ? ReportFilter.all() : filter);
    }

    public static ValreVoHolder paged(Type type, int page) {
        return new ValreVoHolder(type, 0L, page, ReportFilter.all());
    }

    public Type type() {
        return type;
    }

    public long reportId() {
        return reportId;
    }

    public int page() {
        return page;
    }

    public ReportFilter filter() {
        return filter;
    }

    /**
     * A null value is ignored, so value(slot) returns null both for a slot never set and for one
     * given null.
     */
    public void putValue(int slot, String value) {
        if (value != null) {
            values.put(slot, value);
        }
    }

    public String value(int slot) {
        return values.get(slot);
    }

    public void putReportId(int slot, long id) {
        reportIds.put(slot, id);
    }

    /**
     * Returns null, not 0, for a slot with no id, so unboxing the result without a check throws.
     */
    public Long reportId(int slot) {
        return reportIds.get(slot);
    }

    /**
     * Calls with a null key or a null value are dropped without any change.
     */
    public void putAttribute(String key, String value) {
        if (key != null && value != null) {
            attributes.put(key, value);
        }
    }

    public String attribute(String key) {
        return key == null ? null : attributes.get(key);
    }

    public String attribute(String key, String fallback) {
        String value = attribute(key);
        return value == null ? fallback : value;
    }

    /**
     * Until this is called, getInventory returns null.
     */
    void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
