// Stand-in for the Bukkit API (stubs/): a named command with permission and usage.
package org.bukkit.command;

/** A command's settings. */
public abstract class Command {
    private final String name;
    private final String usage;
    private String permission;
    private String permissionMessage;

    protected Command(String name, String usage) {
        this.name = name;
        this.usage = usage == null ? "/" + name : usage;
    }

    /** Runs the command for the sender; false when it was not handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public String getName() { return name; }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    public String getPermissionMessage() { return permissionMessage; }

    public void setPermissionMessage(String message) { this.permissionMessage = message; }

    public String getUsage() { return usage; }
}
