// Stand-in for the Bukkit API (stubs/): a human: identity and inventory window.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A human with a name, an id and an inventory window. */
public interface HumanEntity extends CommandSender {
    UUID getUniqueId();

    /** Opens the inventory in a window and returns that window. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** The open window; when none is open, the player's own crafting view. */
    InventoryView getOpenInventory();
}
