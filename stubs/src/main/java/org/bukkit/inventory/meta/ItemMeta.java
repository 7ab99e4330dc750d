// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

/**
 * A mutable class whose enchantments are keyed by plain strings, where Paper's ItemMeta is an
 * interface keyed by Enchantment objects.
 */
public final class ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private final Map<String, Integer> enchants = new LinkedHashMap<>();

    public ItemMeta copy() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        copy.enchants.putAll(enchants);
        return copy;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        displayName = name;
    }

    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void lore(List<Component> lines) {
        lore = lines == null ? null : new ArrayList<>(lines);
    }

    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    /** Enchantment key to level. */
    public Map<String, Integer> getEnchants() {
        return Map.copyOf(enchants);
    }
}
