/*
 * Immutable Bukkit event carrying a migration id, source type and a player count taken as given;
 * it does not implement Cancellable, so listeners can read it but not cancel it. One static
 * handler list serves all instances through both handler getters.
 */
package com.qualevel.auth.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Called before a migration process starts
 */
public class PreMigrationEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    
    private final String migrationId;
    private final String sourceType;
    private final int playersFound;
    
    public PreMigrationEvent(String migrationId, String sourceType, int playersFound) {
        this.migrationId = migrationId;
        this.sourceType = sourceType;
        this.playersFound = playersFound;
    }
    
    public String getMigrationId() {
        return migrationId;
    }
    
    public String getSourceType() {
        return sourceType;
    }
    
    public int getPlayersFound() {
        return playersFound;
    }
    
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
    
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
