// Stand-in for the Bukkit API (stubs/): the item types the plugin's menus use.
package org.bukkit;

/** Item types. */
public enum Material {
    PLAYER_HEAD, BOOK, PAPER, ARROW, BARRIER, CLOCK, EMERALD, COMPASS, GRAY_STAINED_GLASS_PANE,
    DIAMOND, NAME_TAG, WRITABLE_BOOK
}
