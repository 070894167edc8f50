package net.minecraftforge.eventbus.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Stand-in for Forge's event bus: typed listeners, and post handing an event to those of its type. */
public interface IEventBus {
    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer);

    /** Returns whether the event was cancelled, which no event of this stand-in is. */
    boolean post(Event event);

    final class Bus implements IEventBus {
        private final List<Consumer<Event>> listeners = new ArrayList<>();

        @Override
        public <T extends Event> void addListener(final EventPriority priority, final boolean receiveCancelled,
                final Class<T> eventType, final Consumer<T> consumer) {
            listeners.add(event -> {
                if (eventType.isInstance(event)) {
                    consumer.accept(eventType.cast(event));
                }
            });
        }

        @Override
        public boolean post(final Event event) {
            listeners.forEach(listener -> listener.accept(event));
            return false;
        }
    }
}
