package fr.selnono.discordwhitelist.libs.jda.api;

/**
 * The encoding format used for gateway payloads.
 */
public enum GatewayEncoding
{
    /**
     * Payloads are encoded as JSON.
     */
    JSON,
    /**
     * Payloads are encoded using the <b>E</b>rlang <b>T</b>erm <b>F</b>ormat.
     */
    ETF,
    
}
