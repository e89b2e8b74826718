package com.qualevel.auth.utils;

import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;

/**
 * Small shared helpers for messages and events
 */
public final class Utils {

    private Utils() {}

    /**
     * Translates '&' colour codes into section-sign codes for chat.
     */
    public static String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Fires the event on the main server thread, so listeners may be called from async tasks.
     */
    public static void callSync(Plugin plugin, Event event) {
        plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getServer().getPluginManager().callEvent(event));
    }

    /**
     * Replaces each {key} with its value, e.g. "{player}" with the player's name.
     */
    public static String replacePlaceholders(String message, Map<String, String> placeholders) {
        if (message == null || placeholders == null) {
            return message;
        }
        String result = message;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return result;
    }
}
