package fr.selnono.discordwhitelist.libs.jda.api;

/**
 * Represents the type of account used to log in.
 */
public enum AccountType
{
    /**
     * An account authenticated by {@code Bot} token.
     */
    BOT,

    /**
     * The trailing semicolon ends the constant list. It lets members be added later without
     * changing BOT.
     */
    ;
}
