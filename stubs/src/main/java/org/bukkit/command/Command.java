// Stand-in de l'API Paper (stubs/) : pas le vrai serveur.
package org.bukkit.command;

public abstract class Command {
}
