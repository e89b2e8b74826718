package com.qualevel.auth.gui;

import com.qualevel.auth.database.DatabaseManager;
import com.qualevel.auth.managers.AuthManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Admin GUI redirect - actual GUI is in GUIListener
 * This is just a helper class that redirects to the main GUI
 */
public class AdminGUI {
    
    private final AuthManager authManager;
    private final DatabaseManager databaseManager;
    
    public AdminGUI(AuthManager authManager, DatabaseManager databaseManager) {
        this.authManager = authManager;
        this.databaseManager = databaseManager;
    }
    
    /**
     * The menu opens on a later tick through the scheduler, not inside the caller. The plugin must
     * be loaded under the name "AtlasAuthPro", because getPlugin returns null for an unknown name
     * and the scheduler refuses a null plugin.
     */
    public void openMainMenu(Player player) {
        // Redirect to actual GUI implementation
        Bukkit.getScheduler().runTask(
                Bukkit.getPluginManager().getPlugin("AtlasAuthPro"),
                () -> {
                    // Every call builds a fresh GUIListener, so nothing carries over from an
                    // earlier opening.
                    GUIListener gui = new GUIListener(authManager, databaseManager);
                    gui.openMainMenu(player);
                });
    }
    
    /**
     * The page number is passed to GUIListener unchecked. Out-of-range values are left to
     * openPlayerList.
     */
    public void openPlayerList(Player player, int page) {
        Bukkit.getScheduler().runTask(
                Bukkit.getPluginManager().getPlugin("AtlasAuthPro"),
                () -> {
                    GUIListener gui = new GUIListener(authManager, databaseManager);
                    gui.openPlayerList(player, page);
                });
    }
    
    public void openStatistics(Player player) {
        Bukkit.getScheduler().runTask(
                Bukkit.getPluginManager().getPlugin("AtlasAuthPro"),
                () -> {
                    GUIListener gui = new GUIListener(authManager, databaseManager);
                    gui.openStatistics(player);
                });
    }
}
