/*
 * Holds the data for one chat webhook message and builds its JSON-ready map: top-level username,
 * optional avatar URL and content, and a single embed with title, color and fields. The map is a
 * LinkedHashMap, so keys come out in insertion order. Strings are cut to per-field length limits
 * when toMap() runs, not when the record is created.
 */
package com.valrevo.webhook;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record WebhookPayload(
    String username,
    String avatarUrl,
    String content,
    String title,
    int color,
    List<Field> fields
) {

    public record Field(String name, String value, boolean inline) {
    }

    /**
     * Null components become defaults, so toMap() can call isBlank() and iterate without null
     * checks. List.copyOf gives an unmodifiable copy that later changes to the caller's list do
     * not affect.
     */
    public WebhookPayload {
        username = username == null ? "ValreVo" : username;
        avatarUrl = avatarUrl == null ? "" : avatarUrl;
        content = content == null ? "" : content;
        title = title == null ? "" : title;
        fields = fields == null ? List.of() : List.copyOf(fields);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("username", truncate(username, 80));
        if (!avatarUrl.isBlank()) {
            root.put("avatar_url", avatarUrl);
        }
        root.put("content", truncate(content, 1900));

        Map<String, Object> embed = new LinkedHashMap<>();
        embed.put("title", truncate(title, 256));
        embed.put("color", color);

        List<Map<String, Object>> embedFields = new ArrayList<>();
        for (Field field : fields) {
            // Nameless fields are dropped rather than sent with an empty name; a null value is
            // sent as an empty string by truncate().
            if (field == null || field.name() == null || field.name().isBlank()) {
                continue;
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", truncate(field.name(), 256));
            entry.put("value", truncate(field.value(), 1024));
            entry.put("inline", field.inline());
            embedFields.add(entry);
        }
        embed.put("fields", embedFields);

        root.put("embeds", List.of(embed));
        return root;
    }

    private static String truncate(String value, int max) {
        if (value == null) {
            return "";
        }
        // The ellipsis takes the last allowed slot, so a 2000-character content cut at 1900 keeps
        // 1899 characters plus the ellipsis.
        return value.length() <= max ? value : value.substring(0, Math.max(0, max - 1)) + "…";
    }
}
