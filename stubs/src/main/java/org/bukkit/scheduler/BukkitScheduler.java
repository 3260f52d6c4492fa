// Stand-in de l'API Paper (stubs/) : pas le vrai serveur.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Sur le thread principal du serveur. */
    void runTask(Plugin plugin, Runnable task);
    void runTaskAsynchronously(Plugin plugin, Runnable task);
}
