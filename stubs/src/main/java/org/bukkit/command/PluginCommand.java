// Stand-in de l'API Paper (stubs/) : pas le vrai serveur.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {
    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // Skips Bukkit's permission check and usage message.
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    /** Comme sur un vrai serveur : sans TabCompleter défini, l'exécuteur complète s'il le peut. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return executor instanceof TabCompleter completer ? completer.onTabComplete(sender, this, alias, args) : List.of();
    }
}
