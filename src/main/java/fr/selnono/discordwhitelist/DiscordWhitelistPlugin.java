package fr.selnono.discordwhitelist;

import fr.selnono.discordwhitelist.commands.DWLCommand;
import fr.selnono.discordwhitelist.listeners.MinecraftListener;
import fr.selnono.discordwhitelist.managers.BotManager;
import fr.selnono.discordwhitelist.managers.DatabaseManager;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Classe principale du plugin DiscordWhitelist.
 *
 * Cycle de vie :
 *   onEnable()  → Connecte la DB, lance le bot Discord, enregistre les listeners
 *   onDisable() → Ferme proprement le bot et la DB
 *
 * Pattern Singleton via getInstance() pour accéder au plugin depuis n'importe où.
 */
public class DiscordWhitelistPlugin extends JavaPlugin {

    // ------------------------------------------------------------------ //
    //  Singleton
    // ------------------------------------------------------------------ //
    private static DiscordWhitelistPlugin instance;

    // ------------------------------------------------------------------ //
    //  Managers
    // ------------------------------------------------------------------ //
    private DatabaseManager databaseManager;
    private BotManager      botManager;

    // ------------------------------------------------------------------ //
    //  Cycle de vie Bukkit
    // ------------------------------------------------------------------ //

    @Override
    public void onEnable() {
        // Set first so that code reached from the managers and listeners below can already use
        // getInstance().
        instance = this;

        // 1. Créer le dossier et le config.yml si absent
        saveDefaultConfig();

        // 2. Initialiser la base de données
        databaseManager = new DatabaseManager(this);
        // If initialization fails, the plugin disables itself and returns before the bot, the
        // listener and /dwl are set up. That leaves botManager null, and onDisable checks for
        // that.
        if (!databaseManager.initialize()) {
            getLogger().severe("Impossible d'initialiser la base de données ! Désactivation du plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // 3. Démarrer le bot Discord
        botManager = new BotManager(this);
        botManager.start();

        // 4. Enregistrer le listener Minecraft
        getServer().getPluginManager().registerEvents(new MinecraftListener(this), this);

        // 5. Enregistrer la commande /dwl
        getCommand("dwl").setExecutor(new DWLCommand(this));

        getLogger().info("DiscordWhitelist activé avec succès !");
    }

    /**
     * Each manager may be null when enabling stopped early, so each one is checked before it is
     * closed. The bot is stopped before the database is closed.
     */
    @Override
    public void onDisable() {
        // Fermeture propre du bot
        if (botManager != null) {
            botManager.shutdown();
        }

        // Fermeture de la base de données
        if (databaseManager != null) {
            databaseManager.close();
        }

        getLogger().info("DiscordWhitelist désactivé.");
    }

    // ------------------------------------------------------------------ //
    //  Getters
    // ------------------------------------------------------------------ //

    public static DiscordWhitelistPlugin getInstance() {
        return instance;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public BotManager getBotManager() {
        return botManager;
    }

    /**
     * Formate un message avec le préfixe et les codes couleur "&".
     *
     * @param message Le message à formater
     * @return La chaîne formatée prête à envoyer
     */
    public String format(String message) {
        // The prefix is read again on every call, so a /dwl reload applies immediately. If the key
        // is absent, this default is used.
        String prefix = getConfig().getString("messages.prefix", "&8[&bDiscord&8] &r");
        return colorize(prefix + message);
    }

    /**
     * Traduit les codes couleur '&' en codes '§' Bukkit.
     */
    public static String colorize(String message) {
        // Every '&' is replaced, including one that is not followed by a colour code. For example,
        // "A&B" becomes "A§B".
        return message.replace("&", "§");
    }
}
