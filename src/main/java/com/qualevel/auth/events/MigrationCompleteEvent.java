/*
 * Immutable Bukkit event holding a migration's id, source type and three counts, all stored as
 * passed with no check on sign or total. Listeners read them through the getters; nothing in this
 * class fires the event.
 */
package com.qualevel.auth.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Called after a migration completes
 */
public class MigrationCompleteEvent extends Event {
    /**
     * One list per event class, shared by all instances; Bukkit registers listeners through the
     * static getHandlerList, so it and getHandlers must return this same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    
    private final String migrationId;
    private final String sourceType;
    private final int migratedCount;
    private final int skippedCount;
    private final int failedCount;
    
    public MigrationCompleteEvent(String migrationId, String sourceType, 
                                  int migratedCount, int skippedCount, int failedCount) {
        this.migrationId = migrationId;
        this.sourceType = sourceType;
        this.migratedCount = migratedCount;
        this.skippedCount = skippedCount;
        this.failedCount = failedCount;
    }
    
    public String getMigrationId() {
        return migrationId;
    }
    
    public String getSourceType() {
        return sourceType;
    }
    
    public int getMigratedCount() {
        return migratedCount;
    }
    
    public int getSkippedCount() {
        return skippedCount;
    }
    
    public int getFailedCount() {
        return failedCount;
    }
    
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
    
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
