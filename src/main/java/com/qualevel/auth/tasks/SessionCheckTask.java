/*
 * A Bukkit scheduler task that stores an AuthManager reference, but its run method has an empty
 * body, so each scheduled run performs no work.
 */
package com.qualevel.auth.tasks;

import com.qualevel.auth.managers.AuthManager;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Session check task; running it currently does nothing
 */
public class SessionCheckTask extends BukkitRunnable {
    
    private final AuthManager authManager;
    
    public SessionCheckTask(AuthManager authManager) {
        this.authManager = authManager;
    }
    
    @Override
    public void run() {
    }
}
