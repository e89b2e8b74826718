package com.qualevel.auth.utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/**
 * Sanitized logger that filters out sensitive information before logging.
 * Prevents accidental exposure of passwords, hashes, 2FA codes, and other sensitive data.
 */
public class SanitizedLogger {
    
    private final Logger bukkitLogger;
    private final Logger fileLogger;
    private final Logger securityLogger; // Dedicated security log file
    private final SimpleDateFormat dateFormat;
    private boolean fileLoggingEnabled;
    private boolean securityLoggingEnabled;
    
    // Patterns for sanitization
    private static final Pattern PASSWORD_PATTERN = Pattern.compile(
        "(password|pwd|pass)\\s*[:=]\\s*[^\\s]+(\\s|$)", Pattern.CASE_INSENSITIVE
    );
    
    private static final Pattern HASH_PATTERN = Pattern.compile(
        "(hash|bcrypt|token|secret|key)\\s*[:=]\\s*[^\\s]+(\\s|$)", Pattern.CASE_INSENSITIVE
    );
    
    private static final Pattern PIN_PATTERN = Pattern.compile(
        "(pin|2fa|totp|secret|code)\\s*[:=]\\s*\\d{4,10}(\\s|$)", Pattern.CASE_INSENSITIVE
    );
    
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
        "\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Z|a-z]{2,}\\b"
    );
    
    private static final Pattern IP_ADDRESS_PATTERN = Pattern.compile(
        "\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b"
    );
    
    // Patterns for sensitive commands
    private static final Pattern SENSITIVE_COMMAND_PATTERN = Pattern.compile(
        "(?i)/(login|l|register|reg|pin|registerpin|changepassword|changepass|cp|resetpassword|rp)(\\s+[^\\r\\n]*)?"
    );
    
    private static final Pattern SENSITIVE_AUTH_SUBCOMMAND_PATTERN = Pattern.compile(
        "(?i)/(auth|2fa)\\s+(login|register|pin|disable|unlink|resetpassword|changepassword)(\\s+[^\\r\\n]*)?"
    );
    
    // List of sensitive keywords whose values are redacted
    private static final Set<String> SENSITIVE_KEYWORDS = new HashSet<>(Arrays.asList(
        "password", "pwd", "pass", "hash", "token", "secret", "key", "bcrypt",
        "2fa", "totp", "pin", "recovery", "backup", "code", "discord", "email"
    ));
    
    public SanitizedLogger(Logger bukkitLogger) {
        this.bukkitLogger = bukkitLogger;
        // Named loggers are shared across the JVM, so handlers added here persist, until the next
        // setup replaces them, for every instance of this class and any other code using the name.
        this.fileLogger = Logger.getLogger("AtlasAuthPro-Sanitized");
        this.securityLogger = Logger.getLogger("AtlasAuthPro-Security");
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.fileLoggingEnabled = false;
        this.securityLoggingEnabled = false;
    }
    
    /**
     * Setup file logging for sanitized logs
     */
    public void setupFileLogging(File logsDir) {
        try {
            // The result of mkdirs is ignored; a missing directory surfaces as an IOException from
            // FileHandler.
            if (!logsDir.exists()) {
                logsDir.mkdirs();
            }
            
            // Create file handler for daily logs
            String logFileName = "AtlasAuth_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
            // The date is fixed when this runs, so the file name does not change at midnight.
            // Append mode keeps earlier lines across restarts. A handler from an earlier setup (a
            // reload) is closed first, so records are written once and the file is not locked.
            closeHandlers(fileLogger);
            FileHandler fileHandler = new FileHandler(logsDir + "/" + logFileName, true);
            
            // Custom formatter
            fileHandler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(record.getMillis()));
                    // Records are sanitized again here, so anything logged straight to this named
                    // logger is still masked.
                    String message = sanitizeMessage(record.getMessage());
                    return "[" + timestamp + "] " + record.getLevel().getName() + ": " + message + "\n";
                }
            });
            
            fileLogger.addHandler(fileHandler);
            fileLogger.setLevel(Level.ALL);
            fileLoggingEnabled = true;
            
            // Setup security log file
            setupSecurityFileLogging(logsDir);
            
        } catch (IOException e) {
            bukkitLogger.warning("Failed to setup file logging: " + e.getMessage());
            fileLoggingEnabled = false;
        }
    }
    
    /**
     * Setup security-specific file logging (security.log)
     */
    public void setupSecurityFileLogging(File logsDir) {
        try {
            if (!logsDir.exists()) {
                logsDir.mkdirs();
            }
            
            // Create security log file
            File securityFile = new File(logsDir, "security.log");
            closeHandlers(securityLogger);
            FileHandler securityHandler = new FileHandler(securityFile.getAbsolutePath(), true);
            
            // Custom formatter for security logs
            securityHandler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(record.getMillis()));
                    String message = sanitizeMessage(record.getMessage());
                    return "[" + timestamp + "] " + record.getLevel().getName() + ": " + message + "\n";
                }
            });
            
            securityLogger.addHandler(securityHandler);
            securityLogger.setLevel(Level.ALL);
            securityLoggingEnabled = true;
            
        } catch (IOException e) {
            bukkitLogger.warning("Failed to setup security file logging: " + e.getMessage());
            securityLoggingEnabled = false;
        }
    }
    
    private void closeHandlers(Logger logger) {
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
            handler.close();
        }
    }
    
    /**
     * Sanitize log message by removing sensitive information
     */
    public String sanitizeMessage(String message) {
        if (message == null || message.isEmpty()) {
            return message;
        }
        
        // Order matters: command masking runs before the key/value patterns, so command arguments
        // become "****" before any of them can match.
        String result = message;
        
        // Replace sensitive commands first with command name only
        result = SENSITIVE_AUTH_SUBCOMMAND_PATTERN.matcher(result).replaceAll("/$1 $2 ****");
        result = SENSITIVE_COMMAND_PATTERN.matcher(result).replaceAll("/$1 ****");
        
        // Replace patterns with redacted versions
        result = PASSWORD_PATTERN.matcher(result).replaceAll("password=[REDACTED] ");
        result = HASH_PATTERN.matcher(result).replaceAll("$1=[REDACTED] ");
        // Only 4 to 10 digit values match. "secret" values are already redacted by the hash
        // pattern above.
        result = PIN_PATTERN.matcher(result).replaceAll("$1=[REDACTED] ");
        result = EMAIL_PATTERN.matcher(result).replaceAll("[EMAIL-REDACTED]");

        // Do not redact IPs in messages containing a "login-ip:" field
        if (!result.toLowerCase().contains("login-ip:")) {
            result = IP_ADDRESS_PATTERN.matcher(result).replaceAll("[IP-REDACTED]");
        }
        
        // Remove any remaining sensitive keywords with values
        for (String keyword : SENSITIVE_KEYWORDS) {
            // Keywords have no word boundary, so "key" also matches inside longer words such as
            // "monkey=...". Set order is unspecified, but "keyword=[REDACTED]" is left unchanged
            // by every later pass, so sanitizing twice gives the same text.
            result = result.replaceAll("(?i)" + keyword + "\\s*[:=]\\s*[^\\s]+", keyword + "=[REDACTED]");
        }
        
        // Remove bcrypt hashes
        result = result.replaceAll("\\$2[aby]\\$\\d{2}\\$.{53}", "[HASH-REDACTED]");
        
        // Remove argon2 hashes
        result = result.replaceAll("\\$argon2[a-z0-9_$=,+/.-]+", "[HASH-REDACTED]");
        
        Pattern uuidPattern = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}",
            Pattern.CASE_INSENSITIVE
        );
        
        // Only redact UUIDs if there are more than three
        int uuidCount = 0;
        Matcher m = uuidPattern.matcher(result);
        while (m.find()) {
            uuidCount++;
        }
        
        // Up to three UUIDs stay readable; from four on, every one is replaced.
        if (uuidCount > 3) {
            result = uuidPattern.matcher(result).replaceAll("[UUID]");
        }
        
        return result;
    }
    
    /**
     * Log info message (sanitized)
     */
    public void info(String message) {
        String sanitized = sanitizeMessage(message);
        // Color codes are stripped only for the console copy; the file keeps the sanitized text as
        // given.
        bukkitLogger.info(ChatColor.stripColor(sanitized));
        
        if (fileLoggingEnabled) {
            fileLogger.info(sanitized);
        }
    }
    
    /**
     * Log warning message (sanitized)
     */
    public void warning(String message) {
        String sanitized = sanitizeMessage(message);
        bukkitLogger.warning(ChatColor.stripColor(sanitized));
        
        if (fileLoggingEnabled) {
            fileLogger.warning(sanitized);
        }
    }
    
    /**
     * Log severe message (sanitized)
     */
    public void severe(String message) {
        String sanitized = sanitizeMessage(message);
        bukkitLogger.severe(ChatColor.stripColor(sanitized));
        
        if (fileLoggingEnabled) {
            fileLogger.severe(sanitized);
        }
    }
    
    /**
     * Log exception (sanitized)
     */
    public void logException(String context, Exception e) {
        // Only the exception message is logged, not its stack trace. A null message shows as
        // "null".
        String sanitized = sanitizeMessage(context + ": " + e.getMessage());
        bukkitLogger.log(Level.SEVERE, sanitized);
        
        if (fileLoggingEnabled) {
            fileLogger.log(Level.SEVERE, sanitized);
        }
    }
    
    /**
     * Log authentication event (sanitized)
     */
    public void logAuthEvent(String player, String eventType, boolean success) {
        String status = success ? "SUCCESS" : "FAILED";
        String message = String.format("AUTH_EVENT: %s - Type: %s - Status: %s", 
            player, eventType, status);
        info(message);
    }
    
    /**
     * Log security event (for suspicious activity)
     */
    public void logSecurityEvent(String player, String eventType, String details) {
        String message = String.format("SECURITY_EVENT: %s - Type: %s - Details: %s", 
            player, eventType, sanitizeMessage(details));
        security(message);
    }
    
    /**
     * Log security message (write to security.log)
     */
    public void security(String message) {
        String sanitized = sanitizeMessage(message);
        // Security lines always reach the console; security.log gets them only after a successful
        // setup.
        bukkitLogger.info(ChatColor.stripColor(sanitized));
        
        if (securityLoggingEnabled) {
            securityLogger.info(sanitized);
        }
    }
    
    /**
     * Log admin action (sanitized)
     */
    public void logAdminAction(String admin, String action, String target) {
        String message = String.format("ADMIN_ACTION: %s performed '%s' on %s", 
            admin, action, target);
        info(message);
    }
    
    /**
     * Debug message (only if debug enabled)
     */
    public void debug(String message, boolean debugEnabled) {
        if (debugEnabled) {
            String sanitized = sanitizeMessage(message);
            bukkitLogger.info("[DEBUG] " + ChatColor.stripColor(sanitized));
            
            if (fileLoggingEnabled) {
                fileLogger.info("[DEBUG] " + sanitized);
            }
        }
    }
    
    /**
     * Get underlying Bukkit logger
     */
    public Logger getUnderlyingLogger() {
        return bukkitLogger;
    }
}
