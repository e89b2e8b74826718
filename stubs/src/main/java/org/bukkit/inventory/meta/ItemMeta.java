// Stand-in for the Bukkit API (stubs/): an item's name and lore.
package org.bukkit.inventory.meta;

import java.util.List;

/** Display name and lore of an item; edit a copy, then store it with setItemMeta. */
public interface ItemMeta {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    /** A copy of the lore lines, or null when there is none. */
    List<String> getLore();

    void setLore(List<String> lore);
}
