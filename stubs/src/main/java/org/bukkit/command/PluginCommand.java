// Stand-in for the Paper server API: only the members the plugin calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public class PluginCommand extends Command {

    private final String usage;
    private CommandExecutor executor;

    public PluginCommand(String name, String usage) {
        super(name);
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** As on the real server, a false from the executor sends the usage line of plugin.yml. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        boolean success = executor.onCommand(sender, this, commandLabel, args);
        if (!success && usage != null) {
            sender.sendMessage(Component.text(usage.replace("<command>", commandLabel)));
        }
        return success;
    }
}
