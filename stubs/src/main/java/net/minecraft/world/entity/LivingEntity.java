package net.minecraft.world.entity;

/** Stand-in for Minecraft 1.20.1's LivingEntity. */
public class LivingEntity extends Entity {
    public LivingEntity(final EntityType type) {
        super(type);
    }
}
