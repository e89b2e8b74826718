/*
 * Keeps each joining player locked until login: a join checks the database for registration, shows
 * a login or register title and chat line, applies long blindness and slowness, marks the player
 * frozen and starts a rotating action-bar reminder. onPlayerLogin undoes that, onPlayerLogout
 * reapplies it without the title or chat text, and cleanupPlayer drops only the in-memory state.
 * The reminder task reads frozenPlayers on each run and stops itself once the UUID is gone.
 * setDatabaseManager must be called before joins, or every player is treated as unregistered.
 */
package com.qualevel.auth.managers;

import com.qualevel.auth.AtlasAuthPro;
import com.qualevel.auth.database.DatabaseManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerManager {
    
    /**
     * UUIDs still awaiting login; the reminder task keeps running only while its player's UUID is
     * here, and isFrozen answers from this set.
     */
    private final Set<UUID> frozenPlayers;
    /**
     * Holds a UUID only when blindness was applied, which depends on the security.blindness-effect
     * setting at that moment.
     */
    private final Set<UUID> blindedPlayers;
    /**
     * UUID to scheduler task id; at most one entry per player, because startActionBarMessages
     * cancels any earlier task before storing a new one.
     */
    private final Map<UUID, Integer> actionBarTasks;
    
    /**
     * Null until setDatabaseManager runs; while null, registration lookups are skipped and
     * isRegistered stays false.
     */
    private DatabaseManager databaseManager;
    
    public PlayerManager() {
        this.frozenPlayers = new HashSet<>();
        this.blindedPlayers = new HashSet<>();
        this.actionBarTasks = new HashMap<>();
    }
    
    public void setDatabaseManager(DatabaseManager dbManager) {
        this.databaseManager = dbManager;
    }
    
    public void onPlayerJoin(Player player) {
        UUID uuid = player.getUniqueId();
        
        // Check if player is already registered
        boolean isRegistered = false;
        if (databaseManager != null) {
            // First try UUID lookup
            isRegistered = databaseManager.isPlayerRegistered(uuid);
            
            // If not found by UUID, try username lookup (for migrated accounts)
            if (!isRegistered) {
                // This is a fallback for accounts stored under another UUID. A name match counts
                // as registered; the UUID is bound only by a login with the account's password.
                Map<String, Object> migratedData = 
                    databaseManager.getPlayerDataByUsername(player.getName());
                
                // Any non-null result counts, even an empty map, so a name match alone switches
                // the player to the login prompts.
                if (migratedData != null) {
                    AtlasAuthPro.getInstance().getLogger().info("Detected migrated account on join for " + player.getName() + " using username lookup.");
                    isRegistered = true;
                }
            }
        }
        
        // Send title message
        boolean useTitleAnimation = AtlasAuthPro.getInstance().getConfig().getBoolean("ui.title-animation", true);
        if (useTitleAnimation) {
            String title;
            String subtitle;
            // Both branches read the same title key; only the subtitle differs between login and
            // register.
            if (isRegistered) {
                title = AtlasAuthPro.getInstance().getConfig().getString("messages.join-title", "&3&lATLAS AUTH");
                subtitle = AtlasAuthPro.getInstance().getConfig().getString("messages-v2.login-prompt", 
                    "&e⚠ &cPlease login with: &a/login <password>");
            } else {
                title = AtlasAuthPro.getInstance().getConfig().getString("messages.join-title", "&3&lATLAS AUTH");
                subtitle = AtlasAuthPro.getInstance().getConfig().getString("messages-v2.register-prompt", 
                    "&e⚠ &cPlease register: &a/register <password> <confirm>");
            }
            // Timings are ticks at 20 per second: fade in 10 (0.5 s), stay 60 (3 s), fade out 10
            // (0.5 s).
            player.sendTitle(
                colorize(title),
                colorize(subtitle),
                10, 60, 10
            );
        }
        
        // Start action bar reminders
        boolean actionBarEnabled = AtlasAuthPro.getInstance().getConfig().getBoolean("ui.actionbar-reminder", true);
        if (actionBarEnabled) {
            startActionBarMessages(player, isRegistered);
        }
        
        // Apply security effects
        if (AtlasAuthPro.getInstance().getConfig().getBoolean("security.blindness-effect", true)) {
            applyBlindness(player);
            blindedPlayers.add(uuid);
        }
        
        // Freeze player
        freezePlayer(player);
        // Marking frozen is unconditional, unlike blindness; the reminder scheduled above first
        // runs on a later tick, so this add still lands before its first check.
        frozenPlayers.add(uuid);
        
        // Send chat message
        String prefix = AtlasAuthPro.getInstance().getConfig().getString("messages.prefix", "&8[&3AtlasAuth&8] &7");
        boolean usePrefix = AtlasAuthPro.getInstance().getConfig().getBoolean("ui.use-prefix", true);
        
        // The setting only chooses between the prefixed text and the check-mark variant; both
        // message bodies are fixed here, not read from config.
        if (usePrefix) {
            if (isRegistered) {
                player.sendMessage(colorize(prefix + "&7Welcome back! &ePlease login with &a/login <password>"));
            } else {
                player.sendMessage(colorize(prefix + "&7Welcome! &ePlease register with &a/register <password> <confirm>"));
            }
        } else {
            if (isRegistered) {
                player.sendMessage(colorize("&a✔ Welcome back! &ePlease login with &a/login <password>"));
            } else {
                player.sendMessage(colorize("&a✔ Welcome! &ePlease register with &a/register <password> <confirm>"));
            }
        }
    }
    
    /**
     * Cancelling the reminder before the success message keeps a pending rotation from overwriting
     * it within the next 60 ticks.
     */
    public void onPlayerLogin(Player player) {
        UUID uuid = player.getUniqueId();
        
        // Remove blindness
        removeBlindness(player);
        blindedPlayers.remove(uuid);
        
        // Unfreeze player
        unfreezePlayer(player);
        frozenPlayers.remove(uuid);
        
        // Stop action bar messages
        stopActionBarMessages(player);
        
        // Send success action bar message
        sendActionBar(player, colorize("&a✓ Logged in successfully!"));
        
        // Reset movement restrictions
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.removePotionEffect(PotionEffectType.SLOWNESS);
    }
    
    /**
     * Uses only the UUID lookup, without the username fallback of onPlayerJoin, so an account
     * found only by name gets the register reminders here.
     */
    public void onPlayerLogout(Player player) {
        UUID uuid = player.getUniqueId();
        
        // Check if player is already registered
        boolean isRegistered = false;
        if (databaseManager != null) {
            isRegistered = databaseManager.isPlayerRegistered(uuid);
        }
        
        // Apply security effects again
        if (AtlasAuthPro.getInstance().getConfig().getBoolean("security.blindness-effect", true)) {
            applyBlindness(player);
            blindedPlayers.add(uuid);
        }
        
        // Freeze player again
        freezePlayer(player);
        frozenPlayers.add(uuid);
        
        // Start action bar reminders again
        boolean actionBarEnabled = AtlasAuthPro.getInstance().getConfig().getBoolean("ui.actionbar-reminder", true);
        if (actionBarEnabled) {
            startActionBarMessages(player, isRegistered);
        }
    }
    
    /**
     * Duration 999999 ticks is about 13.9 hours (999999 / 20 s); blindness amplifier 1 is level II
     * and slowness uses 255. The three false flags turn off ambient, particles and the icon.
     */
    private void applyBlindness(Player player) {
        // Apply blindness effect to hide world
        player.addPotionEffect(new PotionEffect(
            PotionEffectType.BLINDNESS,
            999999,
            1,
            false,
            false,
            false
        ));
        
        // Apply slowness to prevent movement
        player.addPotionEffect(new PotionEffect(
            PotionEffectType.SLOWNESS,
            999999,
            255,
            false,
            false,
            false
        ));
    }
    
    private void removeBlindness(Player player) {
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.removePotionEffect(PotionEffectType.SLOWNESS);
    }
    
    private void freezePlayer(Player player) {
        // No-op; frozen state is tracked by the caller
    }
    
    private void unfreezePlayer(Player player) {
        // No-op; frozen state is tracked by the caller
    }
    
    /**
     * Start persistent action bar messages
     * Sends reminder messages every 3 seconds while the player is frozen
     */
    private void startActionBarMessages(Player player, boolean isRegistered) {
        UUID uuid = player.getUniqueId();
        
        // Stop existing tasks
        stopActionBarMessages(player);
        
        String[] messages;
        if (isRegistered) {
            messages = new String[]{
                "&e⚠ &cYou must login to play!",
                "&eUse &a/login <password>&e to authenticate",
                "&eType &a/login &ein chat",
                "&cWrong password = account lockout!"
            };
        } else {
            messages = new String[]{
                "&e⚠ &cYou must register to play!",
                "&eUse &a/register <password> <confirm>",
                "&eType &a/register &ein chat",
                "&ePassword must be 6+ characters"
            };
        }
        
        // Delay 0 and period 60 ticks give one message every 3 s; the index cycles 0, 1, 2, 3, 0,
        // so with four messages each repeats every 12 s.
        int taskId = new BukkitRunnable() {
            int messageIndex = 0;
            
            @Override
            public void run() {
                // Self-cancel covers players who left or were unfrozen without
                // stopActionBarMessages; their stale id stays in actionBarTasks until stop or
                // cleanup removes it.
                if (!player.isOnline() || !frozenPlayers.contains(uuid)) {
                    cancel();
                    return;
                }
                
                sendActionBar(player, colorize(messages[messageIndex]));
                
                // Rotate through messages
                messageIndex = (messageIndex + 1) % messages.length;
            }
        }.runTaskTimer(AtlasAuthPro.getInstance(), 0L, 60L).getTaskId(); // Every 3 seconds
        
        actionBarTasks.put(uuid, taskId);
    }
    
    /**
     * Stop action bar messages for player
     */
    private void stopActionBarMessages(Player player) {
        UUID uuid = player.getUniqueId();
        
        // Checking first avoids unboxing a null Integer for cancelTask when no task was ever
        // stored.
        if (actionBarTasks.containsKey(uuid)) {
            Bukkit.getScheduler().cancelTask(actionBarTasks.get(uuid));
            actionBarTasks.remove(uuid);
        }
    }
    
    private void sendActionBar(Player player, String message) {
        // Send action bar message
        player.sendActionBar(message);
    }
    
    public boolean isFrozen(UUID uuid) {
        return frozenPlayers.contains(uuid);
    }
    
    public boolean isBlinded(UUID uuid) {
        return blindedPlayers.contains(uuid);
    }
    
    /**
     * Clears tracked state and the action bar task for a player
     */
    public void cleanupPlayer(UUID uuid) {
        // Unlike onPlayerLogin, this leaves potion effects on the player; it only forgets tracked
        // state and stops the reminder.
        frozenPlayers.remove(uuid);
        blindedPlayers.remove(uuid);
        
        if (actionBarTasks.containsKey(uuid)) {
            Bukkit.getScheduler().cancelTask(actionBarTasks.get(uuid));
            actionBarTasks.remove(uuid);
        }
    }
    
    /**
     * Turns each & code into a section-sign color code, so "&3&lATLAS" becomes dark aqua bold
     * text.
     */
    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
