// Stand-in de l'API Paper (stubs/) : pas le vrai serveur.
package org.bukkit.plugin;

public interface Plugin {
}
