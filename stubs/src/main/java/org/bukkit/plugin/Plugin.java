// Remplaçant (stand-in) de l'API Paper : seulement ce que le plugin appelle, pas le vrai serveur.
package org.bukkit.plugin;

public interface Plugin {
}
