// Stand-in de l'API Paper (stubs/) : pas le vrai serveur.
package org.bukkit.command;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    boolean hasPermission(String permission);
}
