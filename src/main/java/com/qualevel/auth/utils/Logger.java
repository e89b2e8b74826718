/*
 * Wraps a SanitizedLogger around the plugin's Java logger and gates output on config flags. Info,
 * warning and severe messages get the configured prefix and have their '&' codes translated, then
 * all color codes are stripped before forwarding; debug output keeps its colors. Login,
 * registration and admin-action events are forwarded only when their logging.* flag is on, and
 * each flag defaults to true. Security events, security messages and exceptions are forwarded
 * unconditionally.
 */
package com.qualevel.auth.utils;

import com.qualevel.auth.AtlasAuthPro;

import java.io.File;

import org.bukkit.ChatColor;

/**
 * Logger utility for formatted plugin logs, backed by a SanitizedLogger
 */
public class Logger {
    
    private final AtlasAuthPro plugin;
    private final SanitizedLogger sanitizedLogger;
    
    public Logger(AtlasAuthPro plugin) {
        this.plugin = plugin;
        // All output except getUnderlyingLogger goes through this wrapper around the plugin's own
        // Java logger.
        this.sanitizedLogger = new SanitizedLogger(plugin.getLogger());
        
        // Setup file logging if enabled
        if (plugin.getConfig().getBoolean("logging.file-logging", true)) {
            File logsDir = new File(plugin.getDataFolder(), "logs");
            sanitizedLogger.setupFileLogging(logsDir);
        }
    }
    
    /**
     * Log an info message
     */
    public void info(String message) {
        String formatted = formatMessage(message);
        // The prefix is translated to color codes and then stripped again, so plain text reaches
        // the console and log file.
        sanitizedLogger.info(ChatColor.stripColor(formatted));
    }
    
    /**
     * Log a warning message
     */
    public void warning(String message) {
        String formatted = formatMessage(message);
        sanitizedLogger.warning(ChatColor.stripColor(formatted));
    }
    
    /**
     * Log a severe message
     */
    public void severe(String message) {
        String formatted = formatMessage(message);
        sanitizedLogger.severe(ChatColor.stripColor(formatted));
    }
    
    /**
     * Log a debug message
     */
    public void debug(String message) {
        // The debug flag is read on every call, so toggling it in a reloaded config takes effect
        // without rebuilding the Logger.
        if (plugin.getConfig().getBoolean("logging.debug", false)) {
            String formatted = formatMessage(message);
            sanitizedLogger.debug(formatted, true);
        }
    }
    
    /**
     * Log admin action
     */
    public void logAdminAction(String admin, String action, String target) {
        if (plugin.getConfig().getBoolean("logging.log-admin-actions", true)) {
            sanitizedLogger.logAdminAction(admin, action, target);
        }
    }
    
    /**
     * Log login event
     */
    public void logLogin(String player, String ip, boolean success) {
        // The ip argument is not forwarded. Only the player, the event name "LOGIN" and the
        // success flag reach SanitizedLogger.
        if (plugin.getConfig().getBoolean("logging.log-logins", true)) {
            sanitizedLogger.logAuthEvent(player, "LOGIN", success);
        }
    }
    
    /**
     * Log registration event
     */
    public void logRegistration(String player, String ip) {
        if (plugin.getConfig().getBoolean("logging.log-registrations", true)) {
            // Registrations are always recorded as successful, and the ip argument is likewise not
            // forwarded.
            sanitizedLogger.logAuthEvent(player, "REGISTER", true);
        }
    }
    
    /**
     * Log security event
     */
    public void logSecurityEvent(String player, String eventType, String details) {
        sanitizedLogger.logSecurityEvent(player, eventType, details);
    }
    
    /**
     * Log security warning
     */
    public void security(String message) {
        sanitizedLogger.security(message);
    }
    
    /**
     * Log an exception with context
     */
    public void logException(String context, Exception e) {
        sanitizedLogger.logException(context, e);
    }
    
    /**
     * Get the underlying Java logger
     */
    public java.util.logging.Logger getUnderlyingLogger() {
        // This returns the plugin's logger directly, so messages written through it skip the
        // prefix, the color stripping and the SanitizedLogger.
        return plugin.getLogger();
    }
    
    /**
     * Format message with prefix
     */
    private String formatMessage(String message) {
        // The prefix is read from messages.prefix in the main config, not from the prefix key
        // written to the language files.
        String prefix = plugin.getConfig().getString("messages.prefix", "&8[&3AtlasAuth&8] &7");
        return ChatColor.translateAlternateColorCodes('&', prefix) + ChatColor.translateAlternateColorCodes('&', message);
    }
}
