/*
 * Immutable Bukkit event describing one player by UUID and name, tagged with the migration id and
 * source type it belongs to. Fields are set once in the constructor with no validation. As with
 * any Bukkit event, the static getHandlerList and the instance getHandlers return one shared list,
 * which is where registered listeners end up.
 */
package com.qualevel.auth.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Called when a player is successfully migrated
 */
public class PlayerMigrationEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    
    private final String migrationId;
    private final String sourceType;
    private final UUID playerUuid;
    private final String playerName;
    
    public PlayerMigrationEvent(String migrationId, String sourceType, UUID playerUuid, String playerName) {
        this.migrationId = migrationId;
        this.sourceType = sourceType;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
    }
    
    public String getMigrationId() {
        return migrationId;
    }
    
    public String getSourceType() {
        return sourceType;
    }
    
    public UUID getPlayerUuid() {
        return playerUuid;
    }
    
    public String getPlayerName() {
        return playerName;
    }
    
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
    
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
