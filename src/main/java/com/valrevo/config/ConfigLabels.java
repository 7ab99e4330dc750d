package com.valrevo.config;

import com.valrevo.i18n.Messages;

import java.util.Locale;

/**
 * Resolves the localized labels and descriptions for the config editor's keys and sections.
 *
 * <p>Each {@link ConfigKey} path and section name has a namespaced language entry —
 * {@code gui.admin.config-label.*}, {@code gui.admin.config-desc.*}, {@code gui.admin.section[-desc].*}
 * — and a missing entry falls back gracefully instead of throwing. This class holds no state; every
 * method is a pure lookup against a {@link com.valrevo.i18n.Messages} instance.
 */
public final class ConfigLabels {

    /**
     * This holds no state and is never instantiated.
     */
    private ConfigLabels() {
    }

    /** Language-path prefix holding per-key friendly names. */
    public static final String LABEL_PREFIX = "gui.admin.config-label.";

    /** Language-path prefix holding per-key descriptions. */
    public static final String DESCRIPTION_PREFIX = "gui.admin.config-desc.";

    /** Language-path prefix holding per-section friendly names. */
    public static final String SECTION_LABEL_PREFIX = "gui.admin.section.";

    /** Language-path prefix holding per-section descriptions. */
    public static final String SECTION_DESCRIPTION_PREFIX = "gui.admin.section-desc.";

    /** Language-path prefix holding per-type friendly names. */
    public static final String TYPE_NAME_PREFIX = "gui.admin.config-type-name.";

    /** The entry message key carrying the friendly name for {@code path}. */
    public static String labelKey(String path) {
        return key(LABEL_PREFIX, path);
    }

    /** The entry message key carrying the longer description for {@code path}. */
    public static String descriptionKey(String path) {
        return key(DESCRIPTION_PREFIX, path);
    }

    /** The entry message key carrying the friendly name for a section. */
    public static String sectionLabelKey(String section) {
        return key(SECTION_LABEL_PREFIX, section);
    }

    /** The entry message key carrying the description for a section. */
    public static String sectionDescriptionKey(String section) {
        return key(SECTION_DESCRIPTION_PREFIX, section);
    }

    /** The entry message key carrying the friendly name for a value-kind. */
    public static String typeNameKey(ConfigKey.Kind kind) {
        // kind.name() is upper-case, and key() lowers it: INTEGER gives
        // "gui.admin.config-type-name.integer".
        return key(TYPE_NAME_PREFIX, kind == null ? "" : kind.name());
    }

    /**
     * The friendly name for {@code path}, or the path itself (normalized) when no entry exists. Never
     * returns blank.
     */
    public static String label(Messages messages, String path) {
        String key = labelKey(path);
        // has() is checked before plain(). An entry that exists but is blank falls through to the
        // path, so the result is never blank.
        if (messages != null && messages.has(key)) {
            String label = messages.plain(key);
            if (!label.isBlank()) {
                return label;
            }
        }
        String normalized = normalize(path);
        // "-" covers a null or blank path, which would otherwise leave an empty label.
        return normalized.isEmpty() ? "-" : normalized;
    }

    /** The description for {@code path}, or an empty string when none is defined. */
    public static String description(Messages messages, String path) {
        String key = descriptionKey(path);
        // Unlike label, a defined but blank description is returned as is.
        return messages != null && messages.has(key) ? messages.plain(key) : "";
    }

    /** The friendly name for {@code section}, or the section itself when no entry exists. */
    public static String sectionLabel(Messages messages, String section) {
        String key = sectionLabelKey(section);
        if (messages != null && messages.has(key)) {
            String label = messages.plain(key);
            if (!label.isBlank()) {
                return label;
            }
        }
        String normalized = normalize(section);
        // As with label, "-" stands in for a null or blank section.
        return normalized.isEmpty() ? "-" : normalized;
    }

    /** The description for {@code section}, or an empty string when none is defined. */
    public static String sectionDescription(Messages messages, String section) {
        String key = sectionDescriptionKey(section);
        return messages != null && messages.has(key) ? messages.plain(key) : "";
    }

    /** The friendly name for a value-kind, or its lower-cased enum name when no entry exists. */
    public static String typeName(Messages messages, ConfigKey.Kind kind) {
        String key = typeNameKey(kind);
        if (messages != null && messages.has(key)) {
            String name = messages.plain(key);
            if (!name.isBlank()) {
                return name;
            }
        }
        // The fallback is the lower-cased enum name, e.g. "choice", and "-" for a null kind.
        return kind == null ? "-" : kind.name().toLowerCase(Locale.ROOT);
    }

    private static String key(String prefix, String value) {
        String normalized = normalize(value);
        // A null or blank value yields the bare prefix, e.g. "gui.admin.config-label.". Otherwise
        // the value is trimmed and lower-cased: " GUI.Enabled " gives
        // "gui.admin.config-label.gui.enabled".
        return normalized.isEmpty() ? prefix : prefix + normalized;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
