package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft 1.20.1's Entity: position, vehicle and type as plain state, under runtime names. */
public class Entity {
    private final EntityType type;
    public Vec3 position = new Vec3(0.0, 0.0, 0.0);
    public Entity vehicle;

    public Entity(final EntityType type) {
        this.type = type;
    }

    /** getType */
    public EntityType m_6095_() {
        return type;
    }

    /** getVehicle */
    public Entity m_20202_() {
        return vehicle;
    }

    /** isPassenger */
    public boolean m_20159_() {
        return vehicle != null;
    }

    /** position */
    public final Vec3 m_20182_() {
        return position;
    }
}
