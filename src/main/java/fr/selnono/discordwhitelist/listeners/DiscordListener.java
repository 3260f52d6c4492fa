/*
 * Handles Discord events for the configured guild: the /verify slash command links a Discord user
 * to the offline-mode UUID derived from a typed Minecraft name, and leaving the guild or losing
 * the required role revokes access. Each handler compares the event's guild ID with
 * discord.guild-id and ignores any other guild. The /verify database work runs on a Bukkit async
 * task after the reply is deferred. Kicks are handed to the Bukkit main thread through runTask,
 * because player objects are read and kicked there while these callbacks arrive on JDA's threads.
 */
package fr.selnono.discordwhitelist.listeners;

import fr.selnono.discordwhitelist.DiscordWhitelistPlugin;
import fr.selnono.discordwhitelist.libs.jda.api.events.guild.member.GuildMemberRemoveEvent;
import fr.selnono.discordwhitelist.libs.jda.api.events.guild.member.GuildMemberRoleRemoveEvent;
import fr.selnono.discordwhitelist.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import fr.selnono.discordwhitelist.libs.jda.api.hooks.ListenerAdapter;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class DiscordListener extends ListenerAdapter {

    private final DiscordWhitelistPlugin plugin;

    public DiscordListener(DiscordWhitelistPlugin plugin) {
        this.plugin = plugin;
    }

    // ─── COMMANDE /verify ────────────────────────────────────────────────────

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Any other slash command is ignored, so this handler reacts only to the command name
        // registered in BotManager.
        if (!event.getName().equals("verify")) return;

        // Vérifier que c'est dans le bon serveur
        String configGuildId = plugin.getConfig().getString("discord.guild-id", "");
        // getGuild() is null for a command used outside a guild, such as in direct messages; that
        // case and other guilds exit without any reply.
        if (event.getGuild() == null || !event.getGuild().getId().equals(configGuildId)) return;

        String discordId  = event.getUser().getId();
        String discordTag = event.getUser().getName();
        // Trimmed so stray spaces do not change the derived UUID; case is kept, so "Steve" and
        // "steve" produce different UUIDs.
        String mcName     = event.getOption("pseudo").getAsString().trim();

        // Vérifier si le Discord est déjà lié
        if (plugin.getDatabaseManager().isDiscordLinked(discordId)) {
            // This check runs before deferReply because a direct reply is only possible while the
            // interaction is still unanswered; after deferring, only the hook can send messages.
            event.reply("⚠️ Ton compte Discord est déjà lié à un compte Minecraft. Contacte un admin si besoin.")
                    .setEphemeral(true).queue();
            return;
        }

        // Reply éphémère (visible que par l'utilisateur)
        event.deferReply(true).queue();

        // Résoudre l'UUID via le nom dans une tâche asynchrone
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // Runs on a Bukkit async worker, so the database calls below do not block the main
            // thread; the ephemeral deferral sent just before lets the hook messages arrive later,
            // visible only to this user.
            UUID uuid = getUUIDFromName(mcName);

            if (uuid == null) {
                event.getHook().sendMessage(
                        "❌ Pseudo Minecraft introuvable : `" + mcName + "`\n"
                        + "Vérifie l'orthographe (respecte les majuscules)."
                ).queue();
                return;
            }

            // Vérifier si cet UUID est déjà lié
            if (plugin.getDatabaseManager().isLinked(uuid)) {
                // The earlier check ruled out this Discord ID, so a UUID already in the database
                // means a different Discord account owns this name.
                event.getHook().sendMessage(
                        "⚠️ Ce pseudo Minecraft est déjà lié à un autre compte Discord. Contacte un admin."
                ).queue();
                return;
            }

            // ✅ Tout est bon → lier les comptes
            boolean success = plugin.getDatabaseManager().linkAccount(uuid, mcName, discordId, discordTag);

            // linkAccount signals failure with false rather than an exception; the user is told to
            // retry and no role is granted.
            if (!success) {
                event.getHook().sendMessage("❌ Erreur interne. Réessaie dans quelques instants.").queue();
                return;
            }

            // Donner le rôle "Vérifié" sur Discord
            plugin.getBotManager().addVerifiedRole(discordId);

            // addVerifiedRole only queues the role request and returns, so this success message
            // can be sent before the role is actually on the member.
            event.getHook().sendMessage(
                    "✅ Compte lié avec succès ! Tu peux maintenant rejoindre le serveur Minecraft."
            ).queue();

            plugin.getLogger().info(mcName + " (" + uuid + ") lié au Discord " + discordTag);
        });
    }

    // ─── LEAVE DISCORD ───────────────────────────────────────────────────────

    @Override
    public void onGuildMemberRemove(GuildMemberRemoveEvent event) {
        String configGuildId = plugin.getConfig().getString("discord.guild-id", "");
        if (!event.getGuild().getId().equals(configGuildId)) return;
        // kick-on-discord-leave defaults to true when absent, so leaving the guild revokes access
        // unless it is explicitly disabled.
        if (!plugin.getConfig().getBoolean("settings.kick-on-discord-leave", true)) return;

        String discordId = event.getUser().getId();
        String minecraftUUIDStr = plugin.getDatabaseManager().getMinecraftUUID(discordId);
        if (minecraftUUIDStr == null) return; // Pas lié, rien à faire

        // Supprimer la liaison en DB
        plugin.getDatabaseManager().unlinkByDiscordId(discordId);

        // Kicker le joueur s'il est en ligne
        final UUID minecraftUUID = UUID.fromString(minecraftUUIDStr);
        // The link is deleted on this JDA thread before the kick is scheduled; even if the player
        // is offline, the missing link makes the next login fail the link check in
        // MinecraftListener.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(minecraftUUID);
            if (player != null && player.isOnline()) {
                String msg = plugin.getConfig().getString("messages.left-discord", "&cTu as quitté notre Discord !");
                player.kick(Component.text(DiscordWhitelistPlugin.colorize(msg)));
                plugin.getLogger().info(player.getName() + " kické : a quitté le Discord.");
            }
        });
    }

    // ─── LEAVE ROLE ──────────────────────────────────────────────────────────

    @Override
    public void onGuildMemberRoleRemove(GuildMemberRoleRemoveEvent event) {
        if (!plugin.getConfig().getBoolean("settings.check-role-realtime", true)) return;

        String requiredRoleId = plugin.getConfig().getString("discord.required-role-id", "");
        // With no required role configured, losing a role cannot revoke access, so nothing is
        // checked.
        if (requiredRoleId == null || requiredRoleId.isEmpty()) return;

        String configGuildId = plugin.getConfig().getString("discord.guild-id", "");
        if (!event.getGuild().getId().equals(configGuildId)) return;

        // The event carries only the roles just removed, so this is true only when the required
        // role is among them; other role removals are ignored.
        boolean lostRequired = event.getRoles().stream()
                .anyMatch(r -> r.getId().equals(requiredRoleId));

        if (!lostRequired) return;

        String discordId = event.getUser().getId();
        String minecraftUUIDStr = plugin.getDatabaseManager().getMinecraftUUID(discordId);
        // Unlike a guild leave, losing the role keeps the database link, so giving the role back
        // restores access without a new /verify.
        if (minecraftUUIDStr == null) return;

        final UUID minecraftUUID = UUID.fromString(minecraftUUIDStr);
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(minecraftUUID);
            if (player != null && player.isOnline()) {
                String msg = plugin.getConfig().getString("messages.role-removed", "&cTon accès au serveur a été révoqué.");
                player.kick(Component.text(DiscordWhitelistPlugin.colorize(msg)));
                plugin.getLogger().info(player.getName() + " kické : rôle requis retiré.");
            }
        });
    }

    // ─── UTILITAIRES ─────────────────────────────────────────────────────────

    /**
     * Calcule l'UUID hors ligne d'un joueur depuis son pseudo
     * (UUID basé sur "OfflinePlayer:" + pseudo).
     */
    private UUID getUUIDFromName(String name) {
        // Builds a version 3 (MD5 name-based) UUID, the scheme an offline-mode server uses, so it
        // equals Player.getUniqueId() at login only for this exact spelling; no account service is
        // contacted.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
