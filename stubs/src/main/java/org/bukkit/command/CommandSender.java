// Remplaçant (stand-in) de l'API Paper : seulement ce que le plugin appelle, pas le vrai serveur.
package org.bukkit.command;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    boolean hasPermission(String permission);
}
