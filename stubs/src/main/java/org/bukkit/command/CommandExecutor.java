// Remplaçant (stand-in) de l'API Paper : seulement ce que le plugin appelle, pas le vrai serveur.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
