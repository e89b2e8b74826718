// Stand-in for the Bukkit API (stubs/): a player has joined.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** Fired when a player joins; the join message (null for none) is shown to everyone online. */
public class PlayerJoinEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String joinMessage;

    public PlayerJoinEvent(Player player, String joinMessage) {
        super(player, false);
        this.joinMessage = joinMessage;
    }

    public String getJoinMessage() { return joinMessage; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
