/*
 * Remplaçant (stand-in) des serveurs de Discord, pour que le vrai JDA du plugin s'y connecte :
 * REST (HttpServer du JDK) et gateway (Java-WebSocket) sur deux ports locaux, affichés au démarrage.
 * Un seul serveur Discord, dont l'id et le nom sont donnés ; ses rôles et membres sont créés à la console.
 *   java -cp stubs/target/stubs.jar stubs.DiscordServer <guildId> <nom>
 * Console : role <id> <nom> | member <id> <nom> [roleId...] | verify <memberId> <pseudo> | leave <memberId>
 *           | unrole <memberId> <roleId>
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class DiscordServer extends WebSocketServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final AtomicLong LAST_ID = new AtomicLong();

    /** Tout ce que le stand-in affiche : réponses du bot et changements de rôle. */
    public final List<String> out = Collections.synchronizedList(new ArrayList<>());

    private final String guildId;
    private final String guildName;
    private final String channelId = snowflake();
    private final Map<String, Object> bot = obj("id", snowflake(), "username", "Bot", "bot", true);
    private final Map<String, Object> botMember;
    private final List<Map<String, Object>> roles = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, Object>> members = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final CountDownLatch started = new CountDownLatch(1);
    private int sequence;

    public DiscordServer(String guildId, String guildName) throws IOException {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.guildId = guildId;
        this.guildName = guildName;
        // @everyone porte l'id du serveur ; le rôle du bot (MANAGE_ROLES) est au-dessus de tous les autres
        String botRoleId = snowflake();
        roles.add(role(guildId, "@everyone", 0, "0"));
        roles.add(role(botRoleId, "Bot", 1000, "268435456"));
        botMember = obj("user", bot, "roles", List.of(botRoleId));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/api/v10/", this::rest);
    }

    public static void main(String[] args) throws Exception {
        DiscordServer discord = new DiscordServer(args[0], String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        discord.open();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] w = line.strip().split(" +");
            try {
                switch (w[0]) {
                    case "role" -> discord.role(w[1], w[2]);
                    case "member" -> discord.member(w[1], w[2], Arrays.copyOfRange(w, 3, w.length));
                    case "verify" -> discord.verify(w[1], w[2]);
                    case "leave" -> discord.leave(w[1]);
                    case "unrole" -> discord.unrole(w[1], w[2]);
                    case "" -> { }
                    default -> System.out.println("Commandes : role, member, verify, leave, unrole");
                }
            } catch (RuntimeException e) {
                System.out.println("Erreur : " + e);
            }
        }
        System.exit(0);
    }

    /** Démarre REST et gateway, puis affiche leurs adresses. */
    public void open() throws InterruptedException {
        http.start();
        start();
        started.await();
        say("REST : " + apiUrl());
        say("Gateway : " + gatewayUrl());
    }

    public String apiUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v10/"; }
    public String gatewayUrl() { return "ws://127.0.0.1:" + getPort() + "/"; }

    // ─── CONSOLE ─────────────────────────────────────────────────────────────

    public void role(String id, String name) {
        Map<String, Object> role = role(id, name, roles.size(), "0");
        roles.add(role);
        broadcast("GUILD_ROLE_CREATE", obj("guild_id", guildId, "role", role));
    }

    public void member(String id, String name, String... roleIds) {
        Map<String, Object> member = obj("user", user(id, name), "roles", new CopyOnWriteArrayList<>(roleIds));
        members.put(id, member);
        Map<String, Object> event = new LinkedHashMap<>(member);
        event.put("guild_id", guildId);
        broadcast("GUILD_MEMBER_ADD", event);
    }

    /** Le membre lance /verify <pseudo>. */
    public void verify(String memberId, String pseudo) {
        String id = snowflake();
        broadcast("INTERACTION_CREATE", obj("id", id, "application_id", bot.get("id"), "token", "jeton" + id,
                "type", 2, "version", 1, "channel_id", channelId, "channel", obj("id", channelId, "type", 0),
                "guild", obj("id", guildId), "member", members.get(memberId), "context", 0,
                "authorizing_integration_owners", obj("0", guildId),
                "data", obj("id", snowflake(), "name", "verify", "type", 1,
                        "options", List.of(obj("name", "pseudo", "type", 3, "value", pseudo)))));
    }

    public void leave(String memberId) {
        broadcast("GUILD_MEMBER_REMOVE", obj("guild_id", guildId, "user", members.remove(memberId).get("user")));
    }

    public void unrole(String memberId, String roleId) {
        setRole(memberId, roleId, false);
    }

    /** Ids des rôles du membre. */
    @SuppressWarnings("unchecked")
    public List<String> roles(String memberId) {
        return (List<String>) members.get(memberId).get("roles");
    }

    private void setRole(String memberId, String roleId, boolean add) {
        List<String> list = roles(memberId);
        if (add) list.add(roleId); else list.remove(roleId);
        broadcast("GUILD_MEMBER_UPDATE", obj("guild_id", guildId, "user", members.get(memberId).get("user"), "roles", list));
    }

    // ─── GATEWAY ─────────────────────────────────────────────────────────────

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        send(socket, obj("op", 10, "d", obj("heartbeat_interval", 41250)));
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        JsonNode payload = parse(message);
        switch (payload.path("op").asInt()) {
            case 1 -> send(socket, obj("op", 11));
            case 2 -> {
                dispatch(socket, "READY", obj("v", 10, "user", bot, "session_id", "session" + snowflake(),
                        "guilds", List.of(obj("id", guildId, "unavailable", true)),
                        "private_channels", List.of(), "application", obj("id", bot.get("id"))));
                // Seul le bot est envoyé ici : les autres membres arrivent par loadMembers (op 8)
                dispatch(socket, "GUILD_CREATE", obj("id", guildId, "name", guildName,
                        "member_count", members.size() + 1, "afk_timeout", 300, "roles", roles,
                        "members", List.of(botMember), "channels", List.of(obj("id", channelId, "type", 0,
                                "name", "general", "position", 0, "permission_overwrites", List.of())),
                        "threads", List.of(), "emojis", List.of(), "voice_states", List.of(),
                        "guild_scheduled_events", List.of()));
            }
            // Answers a resume with RESUMED only; Discord first replays the events missed since
            // the given sequence.
            case 6 -> dispatch(socket, "RESUMED", obj());
            // Sends all members in a single chunk and ignores query, limit and user_ids; Discord
            // honours them and splits answers into chunks of at most 1000 members.
            case 8 -> dispatch(socket, "GUILD_MEMBERS_CHUNK", obj("guild_id", guildId,
                    "members", List.copyOf(members.values()), "chunk_index", 0, "chunk_count", 1,
                    "nonce", payload.path("d").path("nonce").asText()));
            default -> { }
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) { }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }

    private void broadcast(String type, Object data) {
        for (WebSocket socket : getConnections()) dispatch(socket, type, data);
    }

    private synchronized void dispatch(WebSocket socket, String type, Object data) {
        // One sequence counter shared by every connection and never reset; Discord numbers each
        // session's events separately from 1.
        send(socket, obj("op", 0, "t", type, "s", ++sequence, "d", data));
    }

    private static void send(WebSocket socket, Object payload) {
        socket.send(json(payload));
    }

    // ─── REST ────────────────────────────────────────────────────────────────

    private void rest(HttpExchange exchange) throws IOException {
        // No Authorization header is checked; Discord answers 401 to a missing or invalid bot
        // token.
        String[] path = exchange.getRequestURI().getPath().substring("/api/v10/".length()).split("/");
        JsonNode body = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int status = 200;
        Object answer = null;
        switch (path[0]) {
            // Any users route returns the bot user; Discord does so only for users/@me.
            case "users" -> answer = bot;
            case "applications" -> {
                // Enregistrement de la commande : renvoyée telle quelle, avec ses ids
                say("Commande /" + body.path("name").asText() + " enregistrée.");
                answer = ((ObjectNode) body).put("id", snowflake()).put("application_id", path[1])
                        .put("guild_id", path[3]).put("version", snowflake());
            }
            case "interactions" -> {
                say(body.path("type").asInt() == 5 ? "(réponse différée)" : reply(body.path("data")));
                status = 204;
            }
            case "webhooks" -> {
                say(reply(body));
                answer = obj("id", snowflake(), "type", 0, "channel_id", channelId, "author", bot,
                        "mentions", List.of(), "mention_roles", List.of(), "content", body.path("content").asText());
            }
            case "guilds" -> {
                // guilds/{g}/members/{membre}/roles/{rôle}
                boolean add = exchange.getRequestMethod().equals("PUT");
                // Every guilds route is handled as a role change on path parts 3 and 5, with no
                // check that the member or role exists; Discord has other guild routes and answers
                // 404 to unknown ones.
                setRole(path[3], path[5], add);
                say("Rôle " + path[5] + (add ? " donné à " : " retiré à ") + path[3]);
                status = 204;
            }
            default -> {
                status = 404;
                answer = obj("message", "Unknown route", "code", 0);
            }
        }
        byte[] bytes = answer == null ? new byte[0] : json(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String reply(JsonNode message) {
        return "Réponse du bot : " + message.path("content").asText();
    }

    // ─── UTILITAIRES ─────────────────────────────────────────────────────────

    private void say(String line) {
        out.add(line);
        System.out.println(line);
    }

    private static Map<String, Object> user(String id, String name) {
        return obj("id", id, "username", name);
    }

    private static Map<String, Object> role(String id, String name, int position, String permissions) {
        return obj("id", id, "name", name, "color", 0, "position", position, "permissions", permissions);
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Id Discord (snowflake) de l'instant présent. */
    private static String snowflake() {
        // The timestamp bits follow Discord ids, but here the low 22 bits are just a +1 counter,
        // not worker, process and increment fields.
        long now = (System.currentTimeMillis() - 1420070400000L) << 22;
        return Long.toString(LAST_ID.updateAndGet(last -> Math.max(last + 1, now)));
    }

    private static JsonNode parse(String text) {
        try {
            return JSON.readTree(text.isEmpty() ? "{}" : text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String json(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
