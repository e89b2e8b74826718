/*
 * Immutable Bukkit event tagging a migration id and source type with a status given as a plain
 * string, so any value is accepted and listeners must compare text. The single static handler list
 * is what both getHandlerList and getHandlers return.
 */
package com.qualevel.auth.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Called after a migration process completes
 */
public class PostMigrationEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    
    private final String migrationId;
    private final String sourceType;
    private final String migrationStatus;
    
    public PostMigrationEvent(String migrationId, String sourceType, String migrationStatus) {
        this.migrationId = migrationId;
        this.sourceType = sourceType;
        this.migrationStatus = migrationStatus;
    }
    
    public String getMigrationId() {
        return migrationId;
    }
    
    public String getSourceType() {
        return sourceType;
    }
    
    public String getMigrationStatus() {
        return migrationStatus;
    }
    
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
    
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
