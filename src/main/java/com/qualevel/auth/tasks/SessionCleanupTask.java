/*
 * A Bukkit scheduler task whose run method only writes an info log line when the logging.debug
 * config flag is true. The database and auth managers passed to the constructor are stored but not
 * read by any code here.
 */
package com.qualevel.auth.tasks;

import com.qualevel.auth.AtlasAuthPro;
import com.qualevel.auth.database.DatabaseManager;
import com.qualevel.auth.managers.AuthManager;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Session cleanup task; currently only logs a debug message when run
 */
public class SessionCleanupTask extends BukkitRunnable {
    
    private final DatabaseManager databaseManager;
    private final AuthManager authManager;

    public SessionCleanupTask(DatabaseManager databaseManager, AuthManager authManager) {
        this.databaseManager = databaseManager;
        this.authManager = authManager;
    }

    @Override
    public void run() {
        try {
            if (AtlasAuthPro.getInstance().getConfig().getBoolean("logging.debug", false)) {
                AtlasAuthPro.getInstance().getLogger().info("Session cleanup task running...");
            }
        } catch (Exception e) {
            AtlasAuthPro.getInstance().getLogger().warning("Session cleanup failed: " + e.getMessage());
        }
    }
}
