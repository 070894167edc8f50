package net.minecraftforge.eventbus.api;

/** Stand-in for Forge's listener priorities; this bus calls listeners in the order they were added. */
public enum EventPriority {
    NORMAL
}
