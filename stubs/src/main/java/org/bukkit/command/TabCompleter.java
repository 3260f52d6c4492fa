// Stand-in de l'API Paper (stubs/) : pas le vrai serveur.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
