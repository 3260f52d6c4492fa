/*
 * Keeps one SQLite database file in the plugin's data folder. It records which Minecraft UUID is
 * linked to which Discord id, and which IP each Minecraft account is locked to. initialize must
 * succeed first, because prepare uses the single connection it opens; close releases that
 * connection. Every public lookup or change goes through query or update, which bind each
 * parameter as text through prepare. Both helpers turn any SQLException into a logged error plus
 * null or 0, so callers only ever see failure as false, null or zero. Both helpers are
 * synchronized on the manager, so statements from different threads run one at a time on the
 * shared connection.
 */
package fr.selnono.discordwhitelist.managers;

import fr.selnono.discordwhitelist.DiscordWhitelistPlugin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

public class DatabaseManager {

    private final DiscordWhitelistPlugin plugin;
    /**
     * Shared by all statements and left null until initialize opens it; close accepts the null
     * case.
     */
    private Connection connection;

    public DatabaseManager(DiscordWhitelistPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Ouvre la base SQLite du dossier du plugin et crée les tables si besoin.
     *
     * @return false si la base n'a pas pu être ouverte
     */
    public boolean initialize() {
        try {
            // Creates the data folder on first start so SQLite has a directory to put database.db
            // in.
            plugin.getDataFolder().mkdirs();
            File file = new File(plugin.getDataFolder(), "database.db");
            // SQLite creates the file when it is absent; when a directory already sits at that
            // path, initialize returns false, which the tests use to disable the plugin.
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                // Liaison compte Minecraft ↔ compte Discord
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS links (uuid TEXT PRIMARY KEY, "
                        + "mc_name TEXT NOT NULL, discord_id TEXT NOT NULL UNIQUE, discord_tag TEXT)");
                // IP verrouillée : elle appartient au compte Minecraft et reste après un unlink
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS locked_ips (uuid TEXT PRIMARY KEY, "
                        + "mc_name TEXT NOT NULL, ip TEXT NOT NULL)");
            }
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Impossible d'ouvrir la base de données : " + e.getMessage());
            return false;
        }
    }

    public void close() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Erreur à la fermeture de la base de données : " + e.getMessage());
        }
    }

    // ─── LIAISONS DISCORD ────────────────────────────────────────────────────

    public boolean linkAccount(UUID uuid, String mcName, String discordId, String discordTag) {
        // No pre-check is done: a duplicate uuid or discord_id raises a constraint SQLException,
        // which update logs and turns into 0, so the method returns false.
        return update("INSERT INTO links (uuid, mc_name, discord_id, discord_tag) VALUES (?, ?, ?, ?)",
                uuid, mcName, discordId, discordTag) > 0;
    }

    public boolean isLinked(UUID uuid) {
        // Because of how query reports errors, a failed query also reads as not linked.
        return getDiscordId(uuid) != null;
    }

    public boolean isDiscordLinked(String discordId) {
        return getMinecraftUUID(discordId) != null;
    }

    public String getDiscordId(UUID uuid) {
        return query("SELECT discord_id FROM links WHERE uuid = ?", uuid);
    }

    public String getMinecraftUUID(String discordId) {
        return query("SELECT uuid FROM links WHERE discord_id = ?", discordId);
    }

    public boolean unlinkByUUID(UUID uuid) {
        return update("DELETE FROM links WHERE uuid = ?", uuid) > 0;
    }

    public boolean unlinkByDiscordId(String discordId) {
        return update("DELETE FROM links WHERE discord_id = ?", discordId) > 0;
    }

    public int getLinkedCount() {
        // COUNT(*) always yields exactly one row, so null only comes from a logged SQL error and
        // is read as 0.
        String count = query("SELECT COUNT(*) FROM links");
        return count == null ? 0 : Integer.parseInt(count);
    }

    // ─── IP VERROUILLÉE ──────────────────────────────────────────────────────

    public String getLockedIP(UUID uuid) {
        return query("SELECT ip FROM locked_ips WHERE uuid = ?", uuid);
    }

    public void lockIP(UUID uuid, String name, String ip) {
        // INSERT OR REPLACE keyed on uuid overwrites an earlier lock for the same account instead
        // of failing; the row count is discarded.
        update("INSERT OR REPLACE INTO locked_ips (uuid, mc_name, ip) VALUES (?, ?, ?)", uuid, name, ip);
    }

    public boolean resetIP(UUID uuid) {
        return update("DELETE FROM locked_ips WHERE uuid = ?", uuid) > 0;
    }

    public boolean resetIPByName(String name) {
        // Compares the mc_name stored at lockIP time with SQLite's default case-sensitive text
        // equality, and removes every row carrying that name.
        return update("DELETE FROM locked_ips WHERE mc_name = ?", name) > 0;
    }

    // ─── UTILITAIRES ─────────────────────────────────────────────────────────

    /** Première colonne de la première ligne, ou null (aucune ligne, ou erreur SQL). */
    private synchronized String query(String sql, Object... params) {
        // The ResultSet is declared after the statement, so try-with-resources closes it first; if
        // prepare throws, executeQuery never runs.
        try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
            // Only the first row's first column is read, as text: a COUNT(*) of 3 comes back as
            // "3".
            return result.next() ? result.getString(1) : null;
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur SQL : " + e.getMessage());
            return null;
        }
    }

    /** Nombre de lignes modifiées, ou 0 en cas d'erreur SQL. */
    private synchronized int update(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur SQL : " + e.getMessage());
            return 0;
        }
    }

    /**
     * Binds by position starting at 1, each value through toString, so a UUID is stored as its
     * text form; parameters must therefore be non-null.
     */
    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setString(i + 1, params[i].toString());
        }
        return statement;
    }
}
