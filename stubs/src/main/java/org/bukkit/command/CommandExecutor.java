// Stand-in de l'API Paper (stubs/) : pas le vrai serveur.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
