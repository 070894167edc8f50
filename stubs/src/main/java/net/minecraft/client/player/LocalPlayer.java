/*
 * Takes no arguments, unlike Minecraft's LocalPlayer constructor.
 */
package net.minecraft.client.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft 1.20.1's LocalPlayer. */
public class LocalPlayer extends LivingEntity {
    public LocalPlayer() {
        super(new EntityType("entity.minecraft.player"));
    }
}
