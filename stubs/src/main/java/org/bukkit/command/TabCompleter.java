// Remplaçant (stand-in) de l'API Paper : seulement ce que le plugin appelle, pas le vrai serveur.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
