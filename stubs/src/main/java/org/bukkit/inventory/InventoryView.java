// Stand-in for the Bukkit API (stubs/): an inventory window open for a player.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An open window: its title, its inventory and its viewer. */
public interface InventoryView {
    String getTitle();

    Inventory getTopInventory();

    HumanEntity getPlayer();
}
