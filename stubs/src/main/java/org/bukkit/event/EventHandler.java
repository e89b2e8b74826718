// Stand-in for the Bukkit API (stubs/): marks a listener method as an event handler.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A method taking one event; called for each event of that type. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    /** When true, the handler is skipped for events already cancelled. */
    boolean ignoreCancelled() default false;
}
