package org.valkyrienskies.mod.common.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.Ship;

/** Stand-in for Valkyrien Skies' seat entity: the ship it belongs to and the seat's place in ship space. */
public class ShipMountingEntity extends Entity {
    public final Ship ship;
    public final Vector3dc mountPosInShip;

    public ShipMountingEntity(final Ship ship, final Vector3dc mountPosInShip) {
        super(new EntityType("entity.valkyrienskies.ship_mounting_entity"));
        this.ship = ship;
        this.mountPosInShip = mountPosInShip;
    }
}
