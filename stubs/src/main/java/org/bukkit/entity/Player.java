// Stand-in de l'API Paper (stubs/) : pas le vrai serveur.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    boolean isOnline();
    boolean isOp();
    void kick(Component message);
}
