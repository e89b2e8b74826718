// Stand-in for the Bukkit API (stubs/): the server console as a command sender.
package org.bukkit.command;

/** The console: an operator holding every permission. */
public interface ConsoleCommandSender extends CommandSender {
}
