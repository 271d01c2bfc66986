// Stand-in server (not the real server): plug-in registry and event bus. registerEvents finds @EventHandler methods
// by reflection and files each under the HandlerList of its parameter's "handler-list class" (nearest class declaring
// a static getHandlerList()); callEvent runs the handlers of the event's handler-list class whose parameter type
// accepts the event, by priority, honouring ignoreCancelled. A handler's exception is logged, never thrown.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;

public final class StandinPluginManager implements PluginManager {
    private static final Map<Class<?>, Optional<HandlerList>> LISTS = new ConcurrentHashMap<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** The HandlerList of the nearest class (this one or a superclass) declaring a static getHandlerList(), or null. */
    public static HandlerList handlerListOf(Class<?> eventClass) {
        return LISTS.computeIfAbsent(eventClass, c -> {
            for (Class<?> k = c; k != null && Event.class.isAssignableFrom(k); k = k.getSuperclass()) {
                try {
                    Method m = k.getDeclaredMethod("getHandlerList");
                    if (Modifier.isStatic(m.getModifiers())) {
                        m.setAccessible(true);
                        return Optional.ofNullable((HandlerList) m.invoke(null));
                    }
                } catch (NoSuchMethodException ignored) {
                    // look in the superclass
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("getHandlerList of " + k.getName() + " failed", e);
                }
            }
            return Optional.empty();
        }).orElse(null);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \"" + method + "\" in "
                        + listener.getClass());
                continue;
            }
            Class<? extends Event> eventType = params[0].asSubclass(Event.class);
            HandlerList list = handlerListOf(eventType);
            if (list == null) {
                plugin.getLogger().severe("Unable to find handler list for event " + eventType.getName()
                        + ". Static getHandlerList method required!");
                continue;
            }
            list.register(new RegisteredListener(listener, method, eventType, handler.priority(), plugin,
                    handler.ignoreCancelled()));
        }
    }

    /**
     * There is no thread check here: the server throws when a synchronous event is called off the
     * main thread or an asynchronous one on it, but this stub runs both on any thread.
     */
    @Override
    public void callEvent(Event event) {
        // Handlers come from the event class's static getHandlerList, found by reflection, where
        // the server reads event.getHandlers(); an event class without that static method throws
        // here instead.
        HandlerList list = handlerListOf(event.getClass());
        if (list == null) {
            throw new IllegalStateException(event.getEventName() + " has no static getHandlerList()");
        }
        for (RegisteredListener registration : list.getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled() || !registration.getEventType().isInstance(event)) {
                continue;
            }
            if (registration.isIgnoringCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                StandinServer.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), ex);
            }
        }
    }
}
