// Stand-in for the Bukkit API (not served by any registry here): registers listeners and hands
// events to their @EventHandler methods.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import stubserver.StubServer;

public class PluginManager {
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Method> handlers = new ArrayList<>();

    /** Every public method of the listener that is marked @EventHandler and takes one event. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                listeners.add(listener);
                handlers.add(method);
            }
        }
    }

    /** Calls each handler of the event's type in turn; a handler that throws does not stop the rest. */
    public void callEvent(Object event) {
        for (int i = 0; i < handlers.size(); i++) {
            Method method = handlers.get(i);
            if (!method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                method.invoke(listeners.get(i), event);
            } catch (InvocationTargetException e) {
                StubServer.current().report("passing " + event.getClass().getSimpleName() + " to "
                        + method.getDeclaringClass().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                StubServer.current().report("passing " + event.getClass().getSimpleName(), e);
            }
        }
    }
}
