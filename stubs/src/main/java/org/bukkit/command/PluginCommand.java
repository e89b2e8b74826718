// Stand-in for the Bukkit API (stubs/): a command declared in a plugin's plugin.yml.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A plugin's command: checks the permission, runs the executor, shows the usage on false. */
public class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;

    public PluginCommand(String name, String usage, Plugin plugin) {
        super(name, usage);
        this.plugin = plugin;
    }

    public Plugin getPlugin() { return plugin; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // For a disabled plugin this stub sends a message and returns true; Bukkit throws a
        // CommandException.
        if (!plugin.isEnabled()) {
            sender.sendMessage("Cannot run /" + label + ": plugin " + plugin.getName() + " is disabled.");
            return true;
        }
        String perm = getPermission();
        if (perm != null && !perm.isEmpty() && !sender.hasPermission(perm)) {
            String msg = getPermissionMessage();
            if (msg == null || !msg.isEmpty()) {
                sender.sendMessage(msg == null ? "You do not have permission to use this command." : msg);
            }
            return true;
        }
        // No executor means unhandled here; Bukkit defaults to the plugin.
        boolean handled = executor != null && executor.onCommand(sender, this, label, args);
        if (!handled && !getUsage().isEmpty()) {
            sender.sendMessage(getUsage().replace("<command>", label));
        }
        return handled;
    }
}
