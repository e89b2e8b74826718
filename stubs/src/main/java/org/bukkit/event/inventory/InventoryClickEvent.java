// Stand-in for the Bukkit API (stubs/): a click in an inventory window.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Fired when a slot of an open window is clicked; cancelling leaves the item in place. */
public class InventoryClickEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryView view;
    private final int rawSlot;
    private boolean cancelled;

    /** A click at the raw slot: slots below the top inventory's size belong to it. */
    public InventoryClickEvent(InventoryView view, int rawSlot) {
        this.view = view;
        this.rawSlot = rawSlot;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }

    public InventoryView getView() { return view; }

    /** The window's top inventory. */
    public Inventory getInventory() { return view.getTopInventory(); }

    /** The inventory holding the clicked slot, or null outside the top inventory. */
    public Inventory getClickedInventory() {
        return rawSlot >= 0 && rawSlot < getInventory().getSize() ? getInventory() : null;
    }

    public int getRawSlot() { return rawSlot; }

    /** The slot index within the clicked inventory. */

    /** The item in the clicked slot, or null. */
    public ItemStack getCurrentItem() {
        return getClickedInventory() == null ? null : getInventory().getItem(rawSlot);
    }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
