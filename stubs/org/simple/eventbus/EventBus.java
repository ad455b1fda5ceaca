/*
 * Stand-in for the event bus org.simple.eventbus, which no registry serves: post(event, tag) calls,
 * on the main thread, each registered @Subscriber method with that tag whose parameter takes the
 * event.
 */
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    private static final EventBus defaultBus = new EventBus();
    // Each entry is { subscriber, method }.
    private final List<Object[]> subscribers = new CopyOnWriteArrayList<>();

    public static EventBus getDefault() {
        return defaultBus;
    }

    public void register(Object subscriber) {
        for (Method method : subscriber.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(Subscriber.class)) {
                method.setAccessible(true);
                subscribers.add(new Object[]{subscriber, method});
            }
        }
    }

    public void unregister(Object subscriber) {
        subscribers.removeIf(entry -> entry[0] == subscriber);
    }

    public void post(Object event, String tag) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Object[] entry : subscribers) {
                Method method = (Method) entry[1];
                Class<?> type = method.getParameterTypes()[0];
                if (method.getAnnotation(Subscriber.class).tag().equals(tag)
                        && (type == int.class ? Integer.class : type).isInstance(event)) {
                    try {
                        method.invoke(entry[0], event);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }
}
