// Stand-in de l'API Paper (stubs/) : pas le vrai serveur.
package org.bukkit.event;

/** Ordre d'appel des handlers : du premier au dernier. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
