/*
 * Routes player join, move, chat, command and quit events to PlayerManager and AuthManager, and
 * turns away what a player may not yet do. Moves are cancelled on playerManager.isFrozen, while
 * chat and commands are cancelled on authManager.isLoggedIn. Each refusal sends the not-logged-in
 * message. A quit logs the player out if needed, then cleans up the player's state.
 */
package com.qualevel.auth.events;

import com.qualevel.auth.AtlasAuthPro;
import com.qualevel.auth.managers.AuthManager;
import com.qualevel.auth.managers.PlayerManager;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Locks players who are not logged in: no moving to another block, no chat and no commands but
 * the auth commands. A quit ends the session.
 */
public class PlayerListener implements Listener {

    /**
     * The auth commands and their aliases, usable before login.
     */
    private static final Set<String> AUTH_COMMANDS = Set.of(
        "login", "l", "register", "reg", "pin", "2fa", "resetpassword", "auth"
    );

    private final AuthManager authManager;
    private final PlayerManager playerManager;

    public PlayerListener(AuthManager authManager, PlayerManager playerManager) {
        this.authManager = authManager;
        this.playerManager = playerManager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        playerManager.onPlayerJoin(event.getPlayer());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // to can be null. The gate is the frozen state from PlayerManager, not the login state
        // used for chat and commands.
        if (to == null || !playerManager.isFrozen(event.getPlayer().getUniqueId())) {
            return;
        }
        // Only a change of block counts: moving from x 10.2 to 10.8 or turning the head passes,
        // while 10.9 to 11.1 is cancelled. Every cancelled event sends the message again.
        if (from.getBlockX() != to.getBlockX() || from.getBlockY() != to.getBlockY() || from.getBlockZ() != to.getBlockZ()) {
            event.setCancelled(true);
            sendNotLoggedIn(event.getPlayer());
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // AsyncPlayerChatEvent can fire off the main thread, so isLoggedIn is called from that
        // thread here.
        if (!authManager.isLoggedIn(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            sendNotLoggedIn(event.getPlayer());
        }
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (authManager.isLoggedIn(event.getPlayer().getUniqueId())) {
            return;
        }
        // substring(1) drops the slash, the split takes the first word, and lowercasing lets
        // "/LOGIN pw" match "login". A namespaced "/plugin:login" yields "plugin:login", which is
        // not in the set.
        String command = event.getMessage().substring(1).split(" ", 2)[0].toLowerCase();
        if (!AUTH_COMMANDS.contains(command)) {
            event.setCancelled(true);
            sendNotLoggedIn(event.getPlayer());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Logout runs only for a logged-in player, but cleanup runs on every quit.
        if (authManager.isLoggedIn(player.getUniqueId())) {
            authManager.logout(player);
        }
        playerManager.cleanupPlayer(player.getUniqueId());
    }

    private void sendNotLoggedIn(Player player) {
        player.sendMessage(AtlasAuthPro.getInstance().getLangManager().getMessage("not-logged-in"));
    }
}
