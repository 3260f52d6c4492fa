/*
 * Handles the /dwl admin command and its tab completion. onCommand checks the admin permission,
 * then picks a branch from the lower-cased first argument. Each branch reads or changes link and
 * IP records through the plugin's DatabaseManager, and asks the BotManager for Discord state.
 * Replies go through plugin.format when they need the configured prefix, or through colorize for
 * indented detail lines without it. onTabComplete uses the same permission and subcommand names,
 * and suggests online player names for the three subcommands that take a player.
 */
package fr.selnono.discordwhitelist.commands;

import fr.selnono.discordwhitelist.DiscordWhitelistPlugin;
import fr.selnono.discordwhitelist.libs.jda.api.entities.Guild;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Commande principale du plugin : /dwl
 *
 * Commandes admin disponibles :
 *   /dwl reload           → Recharge la config.yml
 *   /dwl status           → État du bot Discord
 *   /dwl list             → Liste les joueurs en ligne et leur statut
 *   /dwl unlink <joueur>  → Supprime la liaison d'un joueur avec Discord
 *   /dwl resetip <joueur> → Supprime l'IP enregistrée (prochain login = nouvelle IP)
 *   /dwl check <joueur>   → Vérifie si un joueur est bien configuré
 */
public class DWLCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared plugin instance. The managers are fetched through its getters on each use rather than
     * stored here.
     */
    private final DiscordWhitelistPlugin plugin;

    public DWLCommand(DiscordWhitelistPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so Bukkit never prints the plugin.yml usage text; bad input is
     * answered by sendHelp or an explicit usage line instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Vérification permission
        if (!sender.hasPermission("discordwhitelist.admin")) {
            sender.sendMessage(plugin.format("&cPermission refusée."));
            return true;
        }

        // A bare /dwl shows the help, just as an unknown subcommand does through the default
        // branch.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lower-casing makes matching case-insensitive, so "/dwl RELOAD" reaches the reload
        // branch.
        switch (args[0].toLowerCase()) {

            // ---------------------------------------------------------- //
            case "reload" -> {
                // format reads messages.prefix from the config on every call, so a changed prefix
                // shows up from the confirmation line right after the reload.
                plugin.reloadConfig();
                sender.sendMessage(plugin.format("&aConfiguration rechargée."));
            }

            // ---------------------------------------------------------- //
            case "status" -> {
                boolean ready = plugin.getBotManager().isReady();
                Guild guild = plugin.getBotManager().getGuild();
                sender.sendMessage(plugin.format("&7Bot Discord : " + (ready ? "&aConnecté" : "&cDéconnecté")));
                // The server name and member count are printed only when getGuild returns a guild;
                // the linked-account total is always printed.
                if (guild != null) {
                    sender.sendMessage(plugin.format("&7Serveur : &f" + guild.getName()
                            + " &7(" + guild.getMemberCount() + " membres)"));
                }
                sender.sendMessage(plugin.format("&7Comptes liés : &f"
                        + plugin.getDatabaseManager().getLinkedCount()));
            }

            // ---------------------------------------------------------- //
            case "list" -> {
                sender.sendMessage(plugin.format("&7Joueurs en ligne liés :"));
                // With nobody online, only the heading line is sent.
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // The Discord id and locked IP are looked up only for linked players, so an
                    // unlinked player costs one database call and a linked one three.
                    boolean linked = plugin.getDatabaseManager().isLinked(p.getUniqueId());
                    String  discordId = linked
                            ? plugin.getDatabaseManager().getDiscordId(p.getUniqueId())
                            : null;
                    String  lockedIP  = linked
                            ? plugin.getDatabaseManager().getLockedIP(p.getUniqueId())
                            : null;

                    String status = linked
                            ? "&a✔ &7Discord: &f" + discordId + " &7IP: &f" + (lockedIP != null ? lockedIP : "non enregistrée")
                            : "&c✘ Non lié";

                    // colorize without format keeps the prefix off each entry, so entries read as
                    // indented items under the heading.
                    sender.sendMessage(DiscordWhitelistPlugin.colorize("  &f" + p.getName() + " &8- " + status));
                }
            }

            // ---------------------------------------------------------- //
            case "unlink" -> {
                if (args.length < 2) {
                    sender.sendMessage(plugin.format("&cUsage : /dwl unlink <joueur>"));
                    return true;
                }
                // On cherche le joueur même hors-ligne via Bukkit.getOfflinePlayer
                String targetName = args[1];
                // An online player's UUID is taken directly; otherwise the name is resolved
                // through getOfflinePlayer so offline accounts can still be unlinked.
                Player target = Bukkit.getPlayerExact(targetName);
                UUID uuid = (target != null) ? target.getUniqueId() : getOfflineUUID(targetName);

                // The boolean from the database decides which reply is sent, so a name that was
                // never linked gets the "no linked account" message.
                boolean unlinked = plugin.getDatabaseManager().unlinkByUUID(uuid);
                if (unlinked) {
                    sender.sendMessage(plugin.format("&aLiaison de &f" + targetName + " &asupprimée."));
                    // Only an online target can be told about the unlink.
                    if (target != null) {
                        target.sendMessage(plugin.format("&cTon compte Discord a été délié par un administrateur."));
                    }
                } else {
                    sender.sendMessage(plugin.format("&c" + targetName + " n'avait pas de compte lié."));
                }
            }

            // ---------------------------------------------------------- //
            case "resetip" -> {
                if (args.length < 2) {
                    sender.sendMessage(plugin.format("&cUsage : /dwl resetip <joueur>"));
                    return true;
                }
                String targetName = args[1];
                Player target = Bukkit.getPlayerExact(targetName);
                boolean reset;

                // Unlike unlink, an offline target is not resolved to a UUID here; the database is
                // searched by the player name instead.
                if (target != null) {
                    reset = plugin.getDatabaseManager().resetIP(target.getUniqueId());
                } else {
                    // Joueur hors-ligne : on cherche par nom dans la DB
                    reset = plugin.getDatabaseManager().resetIPByName(targetName);
                }

                if (reset) {
                    sender.sendMessage(plugin.format("&aIP de &f" + targetName + " &aréinitialisée. "
                            + "La prochaine connexion enregistrera sa nouvelle IP."));
                    if (target != null) {
                        target.sendMessage(plugin.format("&aTon IP a été réinitialisée par un administrateur."));
                    }
                } else {
                    sender.sendMessage(plugin.format("&cAucune IP enregistrée pour &f" + targetName + "&c."));
                }
            }

            // ---------------------------------------------------------- //
            case "check" -> {
                if (args.length < 2) {
                    sender.sendMessage(plugin.format("&cUsage : /dwl check <joueur>"));
                    return true;
                }
                // Check needs the player to be online and has no offline fallback.
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    sender.sendMessage(plugin.format("&cJoueur non connecté."));
                    return true;
                }

                boolean linked    = plugin.getDatabaseManager().isLinked(target.getUniqueId());
                // The locked IP is fetched even for unlinked players, so the final line is printed
                // in both cases and shows "aucune" when it is null.
                String  lockedIP  = plugin.getDatabaseManager().getLockedIP(target.getUniqueId());

                sender.sendMessage(plugin.format("&7Statut de &f" + target.getName() + " &8:"));
                sender.sendMessage(DiscordWhitelistPlugin.colorize("  &7Lié Discord : " + (linked ? "&aOui" : "&cNon")));

                if (linked) {
                    String discordId   = plugin.getDatabaseManager().getDiscordId(target.getUniqueId());
                    // Both Discord checks use the stored Discord id and run only when the player
                    // is linked.
                    boolean inGuild    = plugin.getBotManager().isMemberInGuild(discordId);
                    boolean hasRole    = plugin.getBotManager().hasRequiredRole(discordId);

                    sender.sendMessage(DiscordWhitelistPlugin.colorize("  &7Discord ID : &f" + discordId));
                    sender.sendMessage(DiscordWhitelistPlugin.colorize("  &7Dans le Discord : " + (inGuild ? "&aOui" : "&cNon")));
                    sender.sendMessage(DiscordWhitelistPlugin.colorize("  &7Rôle requis : " + (hasRole ? "&aOui" : "&cNon")));
                }

                sender.sendMessage(DiscordWhitelistPlugin.colorize("  &7IP verrouillée : &f" +
                        (lockedIP != null ? lockedIP : "&7aucune")));
            }

            // ---------------------------------------------------------- //
            default -> sendHelp(sender);
        }

        return true;
    }

    /** Affiche l'aide de la commande */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(DiscordWhitelistPlugin.colorize("&8▬▬▬ &bDiscordWhitelist &8▬▬▬"));
        sender.sendMessage(DiscordWhitelistPlugin.colorize("  &e/dwl reload &7- Recharge la config"));
        sender.sendMessage(DiscordWhitelistPlugin.colorize("  &e/dwl status &7- État du bot Discord"));
        sender.sendMessage(DiscordWhitelistPlugin.colorize("  &e/dwl list &7- Joueurs en ligne liés"));
        sender.sendMessage(DiscordWhitelistPlugin.colorize("  &e/dwl unlink <joueur> &7- Délie un compte"));
        sender.sendMessage(DiscordWhitelistPlugin.colorize("  &e/dwl resetip <joueur> &7- Reset l'IP d'un joueur"));
        sender.sendMessage(DiscordWhitelistPlugin.colorize("  &e/dwl check <joueur> &7- Vérifie le statut"));
        // The footer bar uses the same bar character as the header, written as Unicode escapes.
        sender.sendMessage(DiscordWhitelistPlugin.colorize("&8\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac"));
    }

    /**
     * Récupère l'UUID d'un joueur hors-ligne via son nom.
     */
    private UUID getOfflineUUID(String name) {
        // getOfflinePlayer returns a player object for any name, so unlink always has a UUID to
        // pass; the database lookup then decides whether anything was linked.
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    // ------------------------------------------------------------------ //
    //  Tab Completion
    // ------------------------------------------------------------------ //

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returns an empty list rather than null, since null makes Bukkit fall back to suggesting
        // online player names.
        if (!sender.hasPermission("discordwhitelist.admin")) return List.of();

        if (args.length == 1) {
            // All six subcommands are returned whatever prefix has been typed so far.
            return Arrays.asList("reload", "status", "list", "unlink", "resetip", "check");
        }
        // Completion is a case-insensitive prefix match on online names. For example, with Steve
        // and alex online, "/dwl check st" suggests only Steve. Any further argument gets no
        // suggestions.
        if (args.length == 2 && List.of("unlink", "resetip", "check").contains(args[0].toLowerCase())) {
            // Suggestions : joueurs en ligne
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                    .toList();
        }
        return List.of();
    }
}
