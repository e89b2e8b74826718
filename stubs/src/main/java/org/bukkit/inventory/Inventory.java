// Stand-in for the Bukkit API (stubs/): a set of numbered item slots.
package org.bukkit.inventory;

/** Numbered slots holding items (null for empty). */
public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** A copy of all slots. */
    ItemStack[] getContents();

    void clear();

    /** The owner given at creation, or null. */
    InventoryHolder getHolder();
}
