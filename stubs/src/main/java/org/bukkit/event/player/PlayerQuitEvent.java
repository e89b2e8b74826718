// Stand-in for the Bukkit API (stubs/): a player is leaving.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** Fired while the quitting player is still online; the quit message goes to the others. */
public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String quitMessage;

    public PlayerQuitEvent(Player player, String quitMessage) {
        super(player, false);
        this.quitMessage = quitMessage;
    }

    public String getQuitMessage() { return quitMessage; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
