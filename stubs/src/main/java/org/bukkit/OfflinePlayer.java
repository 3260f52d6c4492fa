// Stand-in de l'API Paper (stubs/) : pas le vrai serveur.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
}
