// Stand-in for the Bukkit API (stubs/): something that owns an inventory.
package org.bukkit.inventory;

/** The owner of an inventory. */
public interface InventoryHolder {
    Inventory getInventory();
}
