/*
 * Owns the JDA connection to Discord and answers membership and role questions for both listeners.
 * start() connects on a background thread, waits for the session, finds the configured guild,
 * loads its full member list and queues the /verify registration. Only then does it mark the bot
 * ready, and any failure along the way leaves it not ready. The lookups resolve the guild again
 * from discord.guild-id on each call and read members from JDA's cache, so they return false or do
 * nothing when the connection, guild, member or role is missing.
 */
package fr.selnono.discordwhitelist.managers;

import fr.selnono.discordwhitelist.DiscordWhitelistPlugin;
import fr.selnono.discordwhitelist.libs.jda.api.JDA;
import fr.selnono.discordwhitelist.libs.jda.api.JDABuilder;
import fr.selnono.discordwhitelist.libs.jda.api.entities.Guild;
import fr.selnono.discordwhitelist.libs.jda.api.entities.Member;
import fr.selnono.discordwhitelist.libs.jda.api.entities.Role;
import fr.selnono.discordwhitelist.libs.jda.api.interactions.commands.OptionType;
import fr.selnono.discordwhitelist.libs.jda.api.interactions.commands.build.Commands;
import fr.selnono.discordwhitelist.libs.jda.api.requests.GatewayIntent;
import fr.selnono.discordwhitelist.libs.jda.api.requests.RestConfig;
import fr.selnono.discordwhitelist.libs.jda.api.utils.ConcurrentSessionController;
import fr.selnono.discordwhitelist.libs.jda.api.utils.MemberCachePolicy;
import fr.selnono.discordwhitelist.listeners.DiscordListener;

import java.util.concurrent.CompletableFuture;

public class BotManager {

    private final DiscordWhitelistPlugin plugin;
    /**
     * Assigned on the background thread in start(); stays null if the token check fails, which is
     * why the lookups check it first.
     */
    private JDA jda;
    /**
     * Set only after the member list has loaded; isReady also requires jda to be non-null.
     */
    private boolean ready = false;

    public BotManager(DiscordWhitelistPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        String token = plugin.getConfig().getString("discord.token", "");

        // An empty token or the literal TON_TOKEN_ICI stops start() before any connection, leaving
        // jda null and ready false.
        if (token.isEmpty() || token.equals("TON_TOKEN_ICI")) {
            plugin.getLogger().severe("Token Discord non configuré dans config.yml !");
            return;
        }

        // Adresses de Discord (un serveur de test peut les remplacer)
        String apiUrl     = plugin.getConfig().getString("discord.api-url", "https://discord.com/api/v10/");
        String gatewayUrl = plugin.getConfig().getString("discord.gateway-url", "wss://gateway.discord.gg/");

        // runAsync runs on the common fork-join pool, so start() returns at once and the blocking
        // waits below do not hold up the caller.
        CompletableFuture.runAsync(() -> {
            try {
                // GUILD_MEMBERS with MemberCachePolicy.ALL lets JDA deliver member leave and role
                // events and keep every member cached, which the getMemberById lookups rely on.
                jda = JDABuilder.createDefault(token)
                        .enableIntents(
                                GatewayIntent.GUILD_MEMBERS,
                                GatewayIntent.GUILD_MESSAGES,
                                GatewayIntent.MESSAGE_CONTENT
                        )
                        .setMemberCachePolicy(MemberCachePolicy.ALL)
                        .addEventListeners(new DiscordListener(plugin))
                        .setRestConfig(new RestConfig().setBaseUrl(apiUrl))
                        .setSessionController(new ConcurrentSessionController() {
                            @Override
                            public String getGateway() {
                                // Overrides the session controller so JDA connects to the
                                // configured gateway address instead of the one it would otherwise
                                // use.
                                return gatewayUrl;
                            }
                        })
                        .build();

                // Blocks this worker until the session is connected and guilds are available, so
                // getGuildById below can find the guild.
                jda.awaitReady();

                String guildId = plugin.getConfig().getString("discord.guild-id", "");
                Guild guild = jda.getGuildById(guildId);
                // With a wrong guild-id the method returns here and ready stays false, so
                // MinecraftListener refuses every non-bypassed login until the bot is started
                // again.
                if (guild == null) {
                    plugin.getLogger().severe("Serveur Discord introuvable ! Vérifie le guild-id dans config.yml");
                    return;
                }

                // Charger tous les membres du serveur
                guild.loadMembers().get();

                // Enregistrer la slash command /verify
                guild.upsertCommand(
                        Commands.slash("verify", "Lier ton compte Minecraft à Discord")
                                .addOption(OptionType.STRING, "pseudo", "Ton pseudo Minecraft exact", true)
                ).queue(cmd -> plugin.getLogger().info("Slash command /verify enregistrée."));

                // The blocking get() on loadMembers has already filled the cache, but the /verify
                // registration is only queued, so the bot can be ready before the command appears.
                ready = true;
                plugin.getLogger().info("Bot Discord connecté sur : " + guild.getName()
                        + " (" + guild.getMemberCount() + " membres)");

            } catch (Exception e) {
                // Any failure in login, the ready wait or the member load ends here; ready stays
                // false, though jda may already be set if build() succeeded.
                plugin.getLogger().severe("Impossible de démarrer le bot Discord : " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    public void shutdown() {
        // Nothing to close when start() never built a client.
        if (jda != null) {
            jda.shutdown();
            plugin.getLogger().info("Bot Discord déconnecté.");
        }
    }

    // ─── VÉRIFICATION ROLE ───────────────────────────────────────────────────

    /**
     * Vérifie si le membre est toujours présent dans le serveur.
     */
    public boolean isMemberInGuild(String discordId) {
        Guild guild = getGuild();
        if (guild == null) return false;
        // Answers from the member cache filled in start(); a null guild, whether the bot has not
        // started or guild-id is wrong, counts as absent.
        return guild.getMemberById(discordId) != null;
    }

    public boolean hasRequiredRole(String discordId) {
        String requiredRoleId = plugin.getConfig().getString("discord.required-role-id", "");

        // Pas de rôle requis → juste vérifier la présence dans le serveur
        if (requiredRoleId == null || requiredRoleId.isEmpty()) {
            // With no role configured, being in the guild is enough.
            return isMemberInGuild(discordId);
        }

        Guild guild = getGuild();
        if (guild == null) return false;

        Member member = guild.getMemberById(discordId);
        if (member == null) return false;

        // Compares role IDs as strings; a member holding roles 111 and 222 passes only if
        // required-role-id is 111 or 222.
        return member.getRoles().stream()
                .anyMatch(r -> r.getId().equals(requiredRoleId));
    }

    // ─── ATTRIBUTION / RETRAIT RÔLE VÉRIFIÉ ─────────────────────────────────

    public void addVerifiedRole(String discordId) {
        String verifiedRoleId = plugin.getConfig().getString("discord.verified-role-id", "");
        // Does nothing, without logging, when verified-role-id is unset or the guild, cached
        // member or role is missing; /verify still reports success in those cases.
        if (verifiedRoleId == null || verifiedRoleId.isEmpty()) return;

        Guild guild = getGuild();
        if (guild == null) return;

        Member member = guild.getMemberById(discordId);
        Role role     = guild.getRoleById(verifiedRoleId);
        if (member == null || role == null) return;

        // Queued, not awaited: the caller continues at once and the outcome only reaches the log.
        guild.addRoleToMember(member, role).queue(
                s -> plugin.getLogger().info("Rôle vérifié attribué à " + member.getUser().getName()),
                e -> plugin.getLogger().warning("Impossible d'attribuer le rôle : " + e.getMessage())
        );
    }

    public void removeVerifiedRole(String discordId) {
        String verifiedRoleId = plugin.getConfig().getString("discord.verified-role-id", "");
        if (verifiedRoleId == null || verifiedRoleId.isEmpty()) return;

        Guild guild = getGuild();
        if (guild == null) return;

        Member member = guild.getMemberById(discordId);
        Role role     = guild.getRoleById(verifiedRoleId);
        if (member == null || role == null) return;

        // Unlike addVerifiedRole, no callbacks are given, so the outcome is not logged here.
        guild.removeRoleFromMember(member, role).queue();
    }

    // ─── GETTERS ─────────────────────────────────────────────────────────────

    public Guild getGuild() {
        if (jda == null) return null;
        // Looked up from the current config value on each call rather than stored, so this depends
        // on the bot already being a member of that guild.
        return jda.getGuildById(plugin.getConfig().getString("discord.guild-id", ""));
    }

    public JDA getJDA() { return jda; }
    public boolean isReady() { return ready && jda != null; }
}
