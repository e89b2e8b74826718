// Stand-in for the Bukkit API (stubs/): the sounds the plugin plays.
package org.bukkit;

/** Sounds a player can be made to hear. */
public enum Sound {
    ENTITY_PLAYER_LEVELUP, BLOCK_NOTE_BLOCK_PLING, ENTITY_ENDER_DRAGON_GROWL, UI_BUTTON_CLICK
}
