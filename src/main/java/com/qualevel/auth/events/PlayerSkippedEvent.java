/*
 * Immutable Bukkit event with the same shape as the failure event: migration id, source type,
 * player name and a reason string, all stored unchecked. Only the event class differs, so
 * listeners tell skips from failures by the type they subscribe to. Handlers live in one static
 * list returned by both handler accessors.
 */
package com.qualevel.auth.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Called when a player is skipped during migration
 */
public class PlayerSkippedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    
    private final String migrationId;
    private final String sourceType;
    private final String playerName;
    private final String reason;
    
    public PlayerSkippedEvent(String migrationId, String sourceType, String playerName, String reason) {
        this.migrationId = migrationId;
        this.sourceType = sourceType;
        this.playerName = playerName;
        this.reason = reason;
    }
    
    public String getMigrationId() {
        return migrationId;
    }
    
    public String getSourceType() {
        return sourceType;
    }
    
    public String getPlayerName() {
        return playerName;
    }
    
    public String getReason() {
        return reason;
    }
    
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
    
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
