/*
 * Remplaçant (stand-in) d'un serveur Paper : pas Minecraft, seulement l'hôte qui charge le jar du plugin
 * (d'après son plugin.yml), l'active et le pilote depuis la console.
 *   java -jar stubs/target/stubs.jar target/DiscordWhitelist.jar
 * Console : dwl <args> | as <joueur> dwl <args> | tab dwl <args> | join <joueur> <ip> [op] | quit <joueur> | stop
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class PaperServer implements Server, PluginManager, BukkitScheduler {

    /** Tout ce que le serveur affiche, dans l'ordre. */
    public final List<String> out = Collections.synchronizedList(new ArrayList<>());

    private record Handler(EventPriority priority, Listener listener, Method method) {}

    private final File root;
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final Map<String, Joueur> online = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Joueur console = new Joueur("CONSOLE", true);
    private JavaPlugin plugin;

    public PaperServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s : %5$s%6$s%n");
        PaperServer server = new PaperServer(new File("."));
        server.load(new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, PaperServer.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            if (line.isBlank()) continue;
            try {
                server.run(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        server.run("stop");
        System.exit(0);
    }

    /** Charge le plugin décrit par le plugin.yml du class loader et l'active. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        Map<String, PluginCommand> commands = new HashMap<>();
        ((Map<String, Object>) yml.get("commands")).keySet().forEach(c -> commands.put(c, new PluginCommand()));
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name), commands);
        mainThread.submit(() -> plugin.setEnabled(true)).get();
        return plugin;
    }

    /** Exécute une ligne de console sur le thread principal et rend ce qu'elle a affiché. */
    public List<String> run(String line) throws Exception {
        int from = out.size();
        mainThread.submit(() -> {
            handle(line.stripLeading().split(" +", -1));
            return null;
        }).get();
        synchronized (out) {
            return new ArrayList<>(out.subList(from, out.size()));
        }
    }

    private void handle(String[] w) throws Exception {
        switch (w[0]) {
            case "join" -> {
                Joueur player = new Joueur(w[1], w.length > 3 && w[3].equals("op"));
                PlayerLoginEvent event = new PlayerLoginEvent(player, InetAddress.getByName(w[2]));
                callEvent(event);
                if (event.getResult() == PlayerLoginEvent.Result.ALLOWED) {
                    online.put(w[1].toLowerCase(), player);
                    say(w[1] + " a rejoint le serveur.");
                } else {
                    say(w[1] + " refusé : " + text(event.kickMessage()));
                }
            }
            case "quit" -> {
                online.remove(w[1].toLowerCase());
                say(w[1] + " a quitté le serveur.");
            }
            case "as" -> command(online.get(w[1].toLowerCase()), Arrays.copyOfRange(w, 2, w.length));
            case "tab" -> {
                String typed = w[w.length - 1];
                say(plugin.getCommand(w[1]).tabComplete(console, w[1], Arrays.copyOfRange(w, 2, w.length)).stream()
                        .filter(s -> s.startsWith(typed)).toList().toString());
            }
            case "stop" -> {
                disablePlugin(plugin);
                mainThread.shutdown();
                async.shutdown();
            }
            default -> command(console, w);
        }
    }

    private void command(Joueur sender, String[] w) {
        PluginCommand command = plugin.getCommand(w[0]);
        if (sender == null || command == null) {
            say("Joueur hors ligne ou commande inconnue.");
            return;
        }
        String[] args = Arrays.stream(w, 1, w.length).filter(a -> !a.isEmpty()).toArray(String[]::new);
        command.execute(sender, w[0], args);
    }

    private void say(String line) {
        out.add(line);
        System.out.println(line);
    }

    private static String text(Component component) {
        return ((TextComponent) component).content();
    }

    // ─── Server ──────────────────────────────────────────────────────────────

    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public Player getPlayerExact(String name) { return online.get(name.toLowerCase()); }
    @Override public Collection<? extends Player> getOnlinePlayers() { return online.values(); }
    /**
     * A fresh non-op player is built on each call, unlike Bukkit, whose offline player reports op
     * status from the server's operator list.
     */
    @Override public OfflinePlayer getOfflinePlayer(String name) { return new Joueur(name, false); }

    @Override
    public Player getPlayer(UUID id) {
        return online.values().stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
    }

    // ─── PluginManager ───────────────────────────────────────────────────────

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods, inherited ones included, are scanned here, unlike Bukkit, which
        // also registers the listener class's own non-public handler methods; ignoreCancelled is
        // never read either.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null) handlers.add(new Handler(handler.priority(), listener, method));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    @Override
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                // An exception thrown inside a handler comes back wrapped in
                // InvocationTargetException and is rethrown, which stops the remaining handlers
                // and reaches the caller, unlike Bukkit, which logs the handler's exception and
                // goes on to the next handler.
                handler.method.invoke(handler.listener, event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin target) {
        ((JavaPlugin) target).setEnabled(false);
        handlers.clear();
    }

    // ─── BukkitScheduler ─────────────────────────────────────────────────────

    @Override public void runTask(Plugin owner, Runnable task) { mainThread.execute(task); }
    @Override public void runTaskAsynchronously(Plugin owner, Runnable task) { async.execute(task); }

    /** Joueur en mode hors ligne (UUID tiré du pseudo) ; un op a toutes les permissions. */
    private class Joueur implements Player {
        private final String name;
        private final boolean op;
        private final UUID id;

        Joueur(String name, boolean op) {
            this.name = name;
            this.op = op;
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name; }
        @Override public boolean isOp() { return op; }
        /**
         * Every permission check answers with op status alone, unlike Bukkit, where a permission
         * is resolved through its declared default and any attachments, so an op can still lack a
         * permission whose default is false and a non-op can hold one granted to everyone.
         */
        @Override public boolean hasPermission(String permission) { return op; }
        @Override public boolean isOnline() { return online.get(name.toLowerCase()) == this; }
        @Override public void sendMessage(String message) { say("[" + name + "] " + message); }

        @Override
        public void kick(Component message) {
            online.remove(name.toLowerCase());
            say(name + " expulsé : " + text(message));
        }
    }
}
