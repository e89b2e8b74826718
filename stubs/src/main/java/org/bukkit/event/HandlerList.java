// Stand-in for the Bukkit API (stubs/): the handlers registered for one event class.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

/** Registered handlers, called in priority order. */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** One registered handler: the plugin, when to call it, and what to call. */
    public record Handler(Plugin plugin, EventPriority priority, boolean ignoreCancelled, Body body) {
    }

    /** The code of a handler. */
    public interface Body {
        void call(Event event) throws Exception;
    }

    public HandlerList() {
        ALL.add(this);
    }

    public void register(Handler handler) { handlers.add(handler); }

    /** The handlers, lowest priority first. */
    public List<Handler> getHandlers() {
        List<Handler> list = new ArrayList<>(handlers);
        list.sort(Comparator.comparing(Handler::priority));
        return list;
    }

    /** Removes the plugin's handlers from every event. */
    public static void unregisterAll(Plugin plugin) {
        ALL.forEach(l -> l.handlers.removeIf(h -> h.plugin() == plugin));
    }
}
