// Stand-in de l'API Paper (stubs/) : pas le vrai serveur.
package org.bukkit.event;

public abstract class Event {
}
