package litebans.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in: the LiteBans event bus; registered listeners hear of every entry added.
 */
public final class Events {

    private static final Events INSTANCE = new Events();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private Events() {
    }

    public static Events get() {
        return INSTANCE;
    }

    public void register(Listener listener) {
        listeners.add(listener);
    }

    public void unregister(Listener listener) {
        listeners.remove(listener);
    }

    /** Hands a new entry to each registered listener. */
    public void fireEntryAdded(Entry entry) {
        for (Listener listener : listeners) {
            listener.entryAdded(entry);
        }
    }

    /** Stand-in: a LiteBans event listener; override what you listen to. */
    public abstract static class Listener {

        public void entryAdded(Entry entry) {
        }
    }
}
