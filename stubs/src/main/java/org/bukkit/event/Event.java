// Stand-in for the Bukkit API (stubs/): the base of all events.
package org.bukkit.event;

/** Something that happened; each event class keeps a static {@link HandlerList}. */
public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    /** An async event is fired off the main thread, a sync one only on it. */
    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    /** The handlers registered for this event's class. */
    public abstract HandlerList getHandlers();

    public String getEventName() { return getClass().getSimpleName(); }

    public final boolean isAsynchronous() { return async; }
}
