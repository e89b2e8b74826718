// Stand-in for the Bukkit API (stubs/): anyone who can run commands.
package org.bukkit.command;

/** A player or the console. */
public interface CommandSender {
    void sendMessage(String message);

    default void sendMessage(String... messages) {
        for (String m : messages) {
            sendMessage(m);
        }
    }

    String getName();

    /** The sender's effective value for this permission node. */
    boolean hasPermission(String permission);

    boolean isOp();
}
