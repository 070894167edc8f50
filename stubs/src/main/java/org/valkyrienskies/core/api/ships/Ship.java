package org.valkyrienskies.core.api.ships;

/** Stand-in for Valkyrien Skies' Ship: its id. */
public interface Ship {
    long getId();
}
