// Stand-in for the Paper/Bukkit server API (not the real server): one @EventHandler method of a listener.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class RegisteredListener {
    private final Listener listener;
    private final Method method;
    private final Class<? extends Event> eventType;
    private final EventPriority priority;
    private final Plugin plugin;
    private final boolean ignoreCancelled;

    public RegisteredListener(Listener listener, Method method, Class<? extends Event> eventType, EventPriority priority,
                              Plugin plugin, boolean ignoreCancelled) {
        this.listener = listener;
        this.method = method;
        this.eventType = eventType;
        this.priority = priority;
        this.plugin = plugin;
        this.ignoreCancelled = ignoreCancelled;
        method.setAccessible(true);
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public EventPriority getPriority() {
        return priority;
    }

    public boolean isIgnoringCancelled() {
        return ignoreCancelled;
    }

    public Class<? extends Event> getEventType() {
        return eventType;
    }

    /** Runs the handler; an exception thrown by it is rethrown as is. */
    public void callEvent(Event event) throws Throwable {
        try {
            // Unlike Bukkit's callEvent, which skips the handler when isIgnoringCancelled is true
            // and the event is a cancelled Cancellable, this stub never checks that flag.
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
