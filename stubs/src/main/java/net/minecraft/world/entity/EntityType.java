package net.minecraft.world.entity;

/** Stand-in for Minecraft 1.20.1's EntityType: its name. */
public final class EntityType {
    private final String name;

    public EntityType(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
