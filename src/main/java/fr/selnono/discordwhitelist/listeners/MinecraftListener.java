/*
 * Gatekeeps each player login using the link database and the Discord bot. A login is refused
 * while the bot is not ready, when the UUID has no linked Discord account, when the linked member
 * lacks the required role or has left the guild, or when the address differs from the one locked
 * on the first accepted login. The checks run in that order, and the first failure disallows the
 * event and returns. Operators skip every check only when settings.op-bypass is true.
 */
package fr.selnono.discordwhitelist.listeners;

import fr.selnono.discordwhitelist.DiscordWhitelistPlugin;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

public class MinecraftListener implements Listener {

    private final DiscordWhitelistPlugin plugin;

    public MinecraftListener(DiscordWhitelistPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST runs after lower priorities, so this refusal is applied late; the handler never
     * calls allow, so a refusal set earlier by another plugin stays in place.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerLogin(PlayerLoginEvent event) {
        // Bypass OPs si activé
        if (plugin.getConfig().getBoolean("settings.op-bypass", false)
                && event.getPlayer().isOp()) return;

        // Vérifier que le bot est prêt
        if (!plugin.getBotManager().isReady()) {
            // Until BotManager sets its ready flag, the guild and role lookups below cannot rely
            // on a loaded member cache, so every non-bypassed login is refused here.
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER,
                    Component.text(DiscordWhitelistPlugin.colorize(
                            "&cLe serveur démarre, réessaie dans quelques secondes.")));
            return;
        }

        UUID uuid   = event.getPlayer().getUniqueId();
        String name = event.getPlayer().getName();
        // The address is compared as a plain string, so the same machine reaching the server over
        // IPv4 and over IPv6 counts as two different addresses.
        String ip   = event.getAddress().getHostAddress();

        // ── 1. Joueur lié à Discord ?
        if (!plugin.getDatabaseManager().isLinked(uuid)) {
            String msg = plugin.getConfig().getString("messages.not-verified",
                    "&cTu dois lier ton compte Discord pour jouer !");
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER,
                    Component.text(DiscordWhitelistPlugin.colorize(msg)));
            plugin.getLogger().info(name + " bloqué : compte Discord non lié.");
            return;
        }

        // ── 2. Vérification Discord en temps réel
        String discordId = plugin.getDatabaseManager().getDiscordId(uuid);
        if (!plugin.getBotManager().hasRequiredRole(discordId)) {
            String requiredRoleId = plugin.getConfig().getString("discord.required-role-id", "");
            String msg;
            // The message depends only on whether a required role is configured, not on which
            // check failed: with a role set, a member who left the guild also gets the
            // role-removed text.
            if (requiredRoleId != null && !requiredRoleId.isEmpty()) {
                msg = plugin.getConfig().getString("messages.role-removed",
                        "&cTon accès au serveur a été révoqué.");
            } else {
                msg = plugin.getConfig().getString("messages.left-discord",
                        "&cTu as quitté notre Discord !");
            }
            // Si le joueur a quitté le Discord, supprimer aussi le lien dans la DB
            if (!plugin.getBotManager().isMemberInGuild(discordId)) {
                // Only a member missing from the guild cache is unlinked; a member who merely
                // lacks the role keeps the link and can log in again once the role returns.
                plugin.getDatabaseManager().unlinkByUUID(uuid);
            }
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER,
                    Component.text(DiscordWhitelistPlugin.colorize(msg)));
            plugin.getLogger().info(name + " bloqué : plus dans le Discord ou rôle manquant.");
            return;
        }

        // ── 3. Vérification IP
        String lockedIP = plugin.getDatabaseManager().getLockedIP(uuid);

        // A null lock means no address is stored yet, so this login is accepted and its address
        // becomes the only one allowed; for example, a first join from address A stores A, and a
        // later join from address B is refused.
        if (lockedIP == null) {
            // Première connexion → verrouiller l'IP
            plugin.getDatabaseManager().lockIP(uuid, name, ip);
            plugin.getLogger().info(name + " : IP " + ip + " enregistrée (première connexion).");
        } else if (!lockedIP.equals(ip)) {
            // IP différente → bloquer
            String msg = plugin.getConfig().getString("messages.wrong-ip",
                    "&cCette adresse IP n'est pas autorisée pour ce pseudo.\n&7Contacte un administrateur pour reset ton IP.");
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER,
                    Component.text(DiscordWhitelistPlugin.colorize(msg)));
            plugin.getLogger().warning(name + " bloqué : IP incorrecte (attendue: " + lockedIP + ", reçue: " + ip + ")");
        }
        // ✅ IP correspond → connexion autorisée
    }
}
