/*
 * Stand-in for Forge's event bus (Forge is not served by any registry here): register finds an
 * object's @SubscribeEvent methods; post hands an event to every listener whose parameter type
 * accepts it, higher priority first, then in the order they were registered. A listener that returns
 * true cancels the event: the listeners after it don't get it, and post returns true.
 */
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.listener.SubscribeEvent;

public class EventBus {

    private record Listener(Object owner, Method method, int priority) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void register(Object owner) {
        for (Method method : owner.getClass().getMethods()) {
            SubscribeEvent subscription = method.getAnnotation(SubscribeEvent.class);
            if (subscription != null && method.getParameterCount() == 1) {
                listeners.add(new Listener(owner, method, subscription.priority()));
            }
        }
        listeners.sort(Comparator.comparingInt(Listener::priority).reversed());
    }

    public boolean post(Object event) {
        for (Listener listener : listeners) {
            if (listener.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    if (Boolean.TRUE.equals(listener.method().invoke(listener.owner(), event))) {
                        return true;
                    }
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return false;
    }
}
