package org.valkyrienskies.mod.common.entity;

import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.Ship;

/** Stand-in for Valkyrien Skies' answer to "which ship is this entity seated on, and where". */
public final class ShipMountedToData {
    private final Ship shipMountedTo;
    private final Vector3dc mountPosInShip;

    public ShipMountedToData(final Ship shipMountedTo, final Vector3dc mountPosInShip) {
        this.shipMountedTo = shipMountedTo;
        this.mountPosInShip = mountPosInShip;
    }

    public Ship getShipMountedTo() {
        return shipMountedTo;
    }

    public Vector3dc getMountPosInShip() {
        return mountPosInShip;
    }
}
