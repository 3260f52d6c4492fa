/*
 * Runs the plugin end to end. A PaperServer built on a per-test temporary folder loads and enables
 * the plugin, and its JDA bot connects over local ports to one DiscordServer started for the whole
 * class. Tests drive players with server.run commands and drive Discord with the DiscordServer
 * console methods, then use await to wait for the bot's asynchronous effects. Static state
 * outlives each test: the DiscordServer with its roles and members, the member id counter, and the
 * captured log lines. clear empties the logs and the Discord output before each test, and stop
 * shuts the plugin and its bot down afterwards.
 */
package fr.selnono.discordwhitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.selnono.discordwhitelist.libs.jda.api.JDA;
import fr.selnono.discordwhitelist.managers.DatabaseManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.DiscordServer;
import stubs.PaperServer;

/** Le vrai plugin, chargé par le stand-in Paper, connecté par le vrai JDA au stand-in Discord. */
class DiscordWhitelistTest {

    /**
     * Fixed for the whole class: GUILD is the guild id the configs point at, and REQUIRED and
     * VERIFIED are the two roles created in startDiscord and written into every generated config.
     */
    static final String GUILD = "100", REQUIRED = "200", VERIFIED = "300";
    static final String REVOKED = "§cTon accès au serveur a été révoqué.";
    static final String IP_RESET = "§aIP de §fAlex §aréinitialisée. La prochaine connexion enregistrera sa nouvelle IP.";
    static final Logger LOGGER = Logger.getLogger("DiscordWhitelist");
    /**
     * Copy-on-write list so records logged from bot or server threads can be added while a test is
     * reading the list inside await.
     */
    static final List<String> logs = new CopyOnWriteArrayList<>();
    static DiscordServer discord;
    /**
     * Keeps counting across tests because DiscordServer members are never reset; each call to
     * member takes the next id, for example 1001, then 1002.
     */
    static int lastMember = 1000;

    @TempDir
    Path dir;
    PaperServer server;
    DiscordWhitelistPlugin plugin;

    @BeforeAll
    static void startDiscord() throws Exception {
        // Captures every message logged on the DiscordWhitelist logger; all assertions on plugin
        // log lines read this list.
        LOGGER.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { logs.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        discord = new DiscordServer(GUILD, "Serveur Test");
        // open waits until the gateway socket is listening, so the REST and gateway URLs are valid
        // when config builds them.
        discord.open();
        discord.role(REQUIRED, "Joueur");
        discord.role(VERIFIED, "Vérifié");
    }

    @BeforeEach
    void clear() {
        logs.clear();
        // Only the captured output is cleared; members and roles made by earlier tests stay in the
        // DiscordServer.
        discord.out.clear();
    }

    @AfterEach
    void stop() throws Exception {
        // There is nothing to stop when no plugin was started or when it disabled itself, as in
        // the database failure test.
        if (plugin == null || !plugin.isEnabled()) return;
        server.run("stop");
        // Waits for JDA to finish shutting down so its gateway connection is gone before the next
        // test, since the DiscordServer broadcasts each event to every open connection.
        if (plugin.getBotManager().getJDA() != null) plugin.getBotManager().getJDA().awaitShutdown();
    }

    // ─── UTILITAIRES ─────────────────────────────────────────────────────────

    /** Écrit ce config.yml (null : celui du jar) puis charge et active le plugin. */
    void start(String config) throws Exception {
        // With null the plugin folder is left empty, so the plugin has to write its own default
        // config, as the first test checks.
        if (config != null) {
            Files.createDirectories(dir.resolve("plugins/DiscordWhitelist"));
            Files.writeString(dir.resolve("plugins/DiscordWhitelist/config.yml"), config);
        }
        server = new PaperServer(dir.toFile());
        // Cast to the concrete plugin class so tests can reach its bot and database managers.
        plugin = (DiscordWhitelistPlugin) server.load(getClass().getClassLoader());
    }

    static String config(String guildId, String settings) {
        // settings is spliced into a YAML flow map: "op-bypass: true" becomes settings:
        // {op-bypass: true}, and an empty string gives an empty map.
        return """
                discord:
                  token: "test"
                  guild-id: "%s"
                  required-role-id: "%s"
                  verified-role-id: "%s"
                  api-url: "%s"
                  gateway-url: "%s"
                settings: {%s}
                """.formatted(guildId, REQUIRED, VERIFIED, discord.apiUrl(), discord.gatewayUrl(), settings);
    }

    void startReady(String settings) throws Exception {
        start(config(GUILD, settings));
        // Blocks until the bot manager reports ready, or fails after await's time limit.
        await(() -> plugin.getBotManager().isReady());
    }

    static String member(String... roles) {
        String id = String.valueOf(++lastMember);
        // Creating the member also broadcasts GUILD_MEMBER_ADD to the connected bot.
        discord.member(id, "membre" + id, roles);
        return id;
    }

    void link(String memberId, String pseudo) throws Exception {
        discord.verify(memberId, pseudo);
        // The bot writes the link asynchronously, so the method polls the database until the link
        // is there.
        await(() -> plugin.getDatabaseManager().isLinked(uuid(pseudo)));
    }

    /** Deux joueurs liés, avec le rôle requis, connectés. */
    String[] alexAndBobOnline() throws Exception {
        String[] ids = {member(REQUIRED), member(REQUIRED)};
        link(ids[0], "Alex");
        link(ids[1], "Bob");
        // Distinct IPs, so each player's first join locks a different address.
        server.run("join Alex 10.0.0.5");
        server.run("join Bob 10.0.0.6");
        return ids;
    }

    static UUID uuid(String name) {
        // Goes through Bukkit so the UUID matches the one the server gives that name.
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    static List<String> console(String... messages) {
        // Adds the console sender tag and the plugin prefix: console("x") gives "[CONSOLE]
        // §8[§bDiscord§8] §rx".
        return List.of(messages).stream().map(m -> "[CONSOLE] §8[§bDiscord§8] §r" + m).toList();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 300 tries (about 15 seconds), then asserts once more so a
        // timeout fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    // ─── DÉMARRAGE / ARRÊT ───────────────────────────────────────────────────

    @Test
    void firstStartWritesDefaultConfigAndRefusesLoginsWithoutBot() throws Exception {
        start(null);
        assertTrue(Files.exists(dir.resolve("plugins/DiscordWhitelist/config.yml")));
        assertTrue(Files.exists(dir.resolve("plugins/DiscordWhitelist/database.db")));
        assertTrue(logs.contains("Token Discord non configuré dans config.yml !"));
        // With no token the bot never becomes ready, so the join is refused with the startup
        // message before any link check.
        assertEquals(List.of("Alex refusé : §cLe serveur démarre, réessaie dans quelques secondes."),
                server.run("join Alex 10.0.0.5"));
        assertEquals("[CONSOLE] §8▬▬▬ §bDiscordWhitelist §8▬▬▬", server.run("dwl").get(0));
    }

    @Test
    void botConnectsRegistersVerifyAndStopsBeforeDatabase() throws Exception {
        startReady("");
        // Command registration reaches the REST applications route, which records this line in
        // discord.out.
        await(() -> discord.out.contains("Commande /verify enregistrée."));
        // Read from JDA instead of fixed, because members added by earlier tests are still in the
        // guild.
        int members = plugin.getBotManager().getGuild().getMemberCount();
        assertEquals(console("§7Bot Discord : §aConnecté", "§7Serveur : §fServeur Test §7(" + members + " membres)",
                "§7Comptes liés : §f0"), server.run("dwl status"));

        JDA jda = plugin.getBotManager().getJDA();
        server.run("stop");
        // The bot disconnect line has to come before the final disable line.
        assertTrue(logs.indexOf("Bot Discord déconnecté.") < logs.indexOf("DiscordWhitelist désactivé."));
        // jda is captured before stop so its status can still be polled after the plugin is gone.
        await(() -> jda.getStatus() == JDA.Status.SHUTDOWN);
    }

    @Test
    void databaseThatCannotOpenDisablesPlugin() throws Exception {
        // A directory named database.db makes the database fail to open.
        Files.createDirectories(dir.resolve("plugins/DiscordWhitelist/database.db"));
        start(null);
        assertFalse(plugin.isEnabled());
        // A null bot manager shows that enabling stopped before the bot was set up.
        assertNull(plugin.getBotManager());
        assertTrue(logs.contains("Impossible d'initialiser la base de données ! Désactivation du plugin."));
    }

    @Test
    void otherGuildLeavesBotNotReadyAndItsVerifyIsIgnored() throws Exception {
        // Guild 999 does not exist on the DiscordServer, so the bot connects but never finds its
        // guild.
        start(config("999", ""));
        await(() -> logs.contains("Serveur Discord introuvable ! Vérifie le guild-id dans config.yml"));
        assertFalse(plugin.getBotManager().isReady());

        String steve = member(REQUIRED);
        discord.verify(steve, "Alex");
        // Les événements arrivent dans l'ordre : quand JDA voit le membre suivant, le /verify est passé
        String next = member();
        await(() -> plugin.getBotManager().getJDA().getGuildById(GUILD).getMemberById(next) != null);
        assertFalse(plugin.getDatabaseManager().isDiscordLinked(steve));
        // The ignored interaction led to no REST call, so nothing was recorded.
        assertTrue(discord.out.isEmpty());
    }

    // ─── /verify ─────────────────────────────────────────────────────────────

    @Test
    void verifyLinksGivesRoleAndRefusesLinkedAccounts() throws Exception {
        startReady("");
        String steve = member(REQUIRED), bob = member(REQUIRED);
        discord.verify(steve, "Alex");
        // The bot's reply reaches the DiscordServer through REST, which records it in out.
        await(() -> discord.out.contains("Réponse du bot : ✅ Compte lié avec succès ! Tu peux maintenant rejoindre le serveur Minecraft."));
        assertEquals(steve, plugin.getDatabaseManager().getDiscordId(uuid("Alex")));
        // The role is given through a PUT on the member role route, so it shows up in the member's
        // role list.
        await(() -> discord.roles(steve).contains(VERIFIED));

        // Refused because this Discord id is already linked, whatever the pseudo.
        discord.verify(steve, "Autre");
        await(() -> discord.out.contains("Réponse du bot : ⚠️ Ton compte Discord est déjà lié à un compte Minecraft. Contacte un admin si besoin."));
        discord.verify(bob, "Alex");
        await(() -> discord.out.contains("Réponse du bot : ⚠️ Ce pseudo Minecraft est déjà lié à un autre compte Discord. Contacte un admin."));
        // The refused attempt must leave bob without any link.
        assertFalse(plugin.getDatabaseManager().isDiscordLinked(bob));

        // Called directly to check that the DELETE role route takes the role away again.
        plugin.getBotManager().removeVerifiedRole(steve);
        await(() -> !discord.roles(steve).contains(VERIFIED));
    }

    // ─── CONNEXION ───────────────────────────────────────────────────────────

    @Test
    void loginNeedsLinkAndRoleThenLocksFirstIp() throws Exception {
        startReady("");
        // Before any link, the refusal is about linking rather than IP or role.
        assertEquals(List.of("Alex refusé : §cTu dois lier ton compte Discord pour jouer !"), server.run("join Alex 10.0.0.5"));
        link(member(REQUIRED), "Alex");
        // Bob is linked, but his member was created without REQUIRED, so his join is refused with
        // REVOKED.
        link(member(), "Bob");
        assertEquals(List.of("Bob refusé : " + REVOKED), server.run("join Bob 10.0.0.5"));

        assertEquals(List.of("Alex a rejoint le serveur."), server.run("join Alex 10.0.0.5"));
        assertEquals("10.0.0.5", plugin.getDatabaseManager().getLockedIP(uuid("Alex")));
        server.run("quit Alex");
        // A different IP for the same name is refused until an admin resets it.
        assertEquals(List.of("Alex refusé : §cCette adresse IP n'est pas autorisée pour ce pseudo.\n"
                + "§7Contacte un administrateur pour reset ton IP."), server.run("join Alex 10.0.0.6"));
        assertEquals(List.of("Alex a rejoint le serveur."), server.run("join Alex 10.0.0.5"));
    }

    @Test
    void losingRoleOrLeavingDiscordKicksOnlinePlayer() throws Exception {
        startReady("");
        String[] ids = alexAndBobOnline();
        // Removing the role sends GUILD_MEMBER_UPDATE; the plugin kicks the online player without
        // any server command.
        discord.unrole(ids[0], REQUIRED);
        await(() -> server.out.contains("Alex expulsé : " + REVOKED));
        discord.leave(ids[1]);
        await(() -> server.out.contains("Bob expulsé : §cTu as quitté notre Discord !"));
        // Leaving Discord also deletes Bob's link.
        assertFalse(plugin.getDatabaseManager().isLinked(uuid("Bob")));
    }

    @Test
    void settingsTurnKicksOffAndLetOpsIn() throws Exception {
        startReady("op-bypass: true, kick-on-discord-leave: false, check-role-realtime: false");
        // Notch has no link; with op-bypass on, the op flag alone lets him in.
        assertEquals(List.of("Notch a rejoint le serveur."), server.run("join Notch 10.0.0.9 op"));
        String[] ids = alexAndBobOnline();
        int members = plugin.getBotManager().getGuild().getMemberCount();
        discord.unrole(ids[0], REQUIRED);
        discord.leave(ids[1]);
        // Le nombre de membres baisse une fois les listeners passés
        await(() -> plugin.getBotManager().getGuild().getMemberCount() < members);
        assertEquals(4, server.run("dwl list").size());
        // With kick-on-discord-leave off, leaving Discord did not remove Bob's link.
        assertTrue(plugin.getDatabaseManager().isLinked(uuid("Bob")));

        // À la connexion suivante, le membre parti est refusé et délié
        server.run("quit Bob");
        assertEquals(List.of("Bob refusé : " + REVOKED), server.run("join Bob 10.0.0.6"));
        assertFalse(plugin.getDatabaseManager().isLinked(uuid("Bob")));
    }

    // ─── /dwl ────────────────────────────────────────────────────────────────

    @Test
    void adminCommands() throws Exception {
        startReady("");
        String steve = alexAndBobOnline()[0];
        assertEquals(List.of("[Alex] §8[§bDiscord§8] §r§cPermission refusée."), server.run("as Alex dwl status"));
        assertEquals(List.of(console("§7Joueurs en ligne liés :").get(0),
                "[CONSOLE]   §fAlex §8- §a✔ §7Discord: §f" + steve + " §7IP: §f10.0.0.5",
                "[CONSOLE]   §fBob §8- §a✔ §7Discord: §f" + (Integer.parseInt(steve) + 1) + " §7IP: §f10.0.0.6"),
                server.run("dwl list"));
        assertEquals(List.of(console("§7Statut de §fAlex §8:").get(0), "[CONSOLE]   §7Lié Discord : §aOui",
                "[CONSOLE]   §7Discord ID : §f" + steve, "[CONSOLE]   §7Dans le Discord : §aOui",
                "[CONSOLE]   §7Rôle requis : §aOui", "[CONSOLE]   §7IP verrouillée : §f10.0.0.5"), server.run("dwl check Alex"));
        // Only subcommands starting with "re" are offered.
        assertEquals(List.of("[reload, resetip]"), server.run("tab dwl re"));
        assertEquals(List.of("[Alex]"), server.run("tab dwl check A"));

        // The reset is confirmed to the console and also announced to Alex, who is online.
        assertEquals(List.of(console(IP_RESET).get(0), "[Alex] §8[§bDiscord§8] §r§aTon IP a été réinitialisée par un administrateur."),
                server.run("dwl resetip Alex"));
        assertEquals(List.of(console("§aLiaison de §fAlex §asupprimée.").get(0),
                "[Alex] §8[§bDiscord§8] §r§cTon compte Discord a été délié par un administrateur."), server.run("dwl unlink Alex"));
        // The second unlink finds no row, so a different message is shown.
        assertEquals(console("§cAlex n'avait pas de compte lié."), server.run("dwl unlink Alex"));

        Files.writeString(dir.resolve("plugins/DiscordWhitelist/config.yml"), "messages: {prefix: '[DWL] '}");
        // Reload reads the rewritten file, so the custom prefix appears in its own reply.
        assertEquals(List.of("[CONSOLE] [DWL] §aConfiguration rechargée."), server.run("dwl reload"));
    }

    @Test
    void commandsWithoutPlayerOrOfflinePlayer() throws Exception {
        // start(null) leaves the token unset, and these commands are checked without a bot.
        start(null);
        for (String sub : List.of("unlink", "resetip", "check")) {
            assertEquals(console("§cUsage : /dwl " + sub + " <joueur>"), server.run("dwl " + sub));
        }
        assertEquals(console("§cJoueur non connecté."), server.run("dwl check Alex"));
        // Writes the lock row directly, so resetip is exercised on a player who is not online.
        plugin.getDatabaseManager().lockIP(uuid("Alex"), "Alex", "10.0.0.5");
        assertEquals(console(IP_RESET), server.run("dwl resetip Alex"));
        // The second reset finds nothing to delete.
        assertEquals(console("§cAucune IP enregistrée pour §fAlex§c."), server.run("dwl resetip Alex"));
    }

    // ─── BASE DE DONNÉES ─────────────────────────────────────────────────────

    @Test
    void databaseRefusesDoubleLinksAndKeepsIpAfterUnlink() throws Exception {
        start(null);
        DatabaseManager db = plugin.getDatabaseManager();
        UUID alex = uuid("Alex");
        assertTrue(db.linkAccount(alex, "Alex", "1", "steve"));
        // The second link reuses the uuid and the third reuses Discord id 1, so the key and UNIQUE
        // constraints make both return false.
        assertFalse(db.linkAccount(alex, "Alex", "2", "bob"));
        assertFalse(db.linkAccount(uuid("Bob"), "Bob", "1", "steve"));

        db.lockIP(alex, "Alex", "10.0.0.5");
        // Unlinking deletes only from links, so the IP lock survives.
        assertTrue(db.unlinkByDiscordId("1"));
        assertEquals("10.0.0.5", db.getLockedIP(alex));
    }
}
