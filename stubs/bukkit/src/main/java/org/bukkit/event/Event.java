package org.bukkit.event;

/**
 * Stand-in: something that happened, handed to every listener method that takes its type.
 */
public abstract class Event {

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
