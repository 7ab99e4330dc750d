// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/** Event handlers and permissions of the stand-in server. */
public final class PluginManager {
    /**
     * Keeps handlers and permissions in memory with no record of which plugin registered them,
     * while Paper's PluginManager is an interface.
     */
    private record Handler(Listener listener, Method method, EventHandler settings) {
    }

    private final Logger logger;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    public PluginManager(Logger logger) {
        this.logger = logger;
    }

    /** Registers each public method of the listener that bears @EventHandler and takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored, so a disabled plugin can register, where Paper throws.
        // Only public methods are scanned, while Bukkit also finds private declared ones, and bad
        // signatures are skipped without a log.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, settings));
            }
        }
    }

    public void unregisterEvents(Listener listener) {
        handlers.removeIf(handler -> handler.listener() == listener);
    }

    /** Calls the handlers that take this event, in priority order; a cancelled event skips ignoreCancelled ones. */
    public void callEvent(Event event) {
        List<Handler> ordered = handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(handler -> handler.settings().priority()))
                .toList();
        for (Handler handler : ordered) {
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.listener().getClass().getName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName(), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined");
        }
    }

    public Permission getPermission(String name) {
        return permissions.get(name);
    }
}
