package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.ClientShip;

/**
 * Stand-in for Minecraft 1.20.1's Camera, with the setupWithShipMounted method that Valkyrien
 * Skies adds to it in the game.
 */
public class Camera {
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private float yRot;
    private float xRot;

    /** getPosition */
    public final Vec3 m_90583_() {
        return position;
    }

    /** setPosition */
    protected void m_90584_(final double x, final double y, final double z) {
        position = new Vec3(x, y, z);
    }

    /** setRotation */
    protected void m_90572_(final float yaw, final float pitch) {
        yRot = yaw;
        xRot = pitch;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /** Places the camera at the ship seat position it is given. */
    public void setupWithShipMounted(final BlockGetter area, final Entity focusedEntity, final boolean thirdPerson,
            final boolean thirdPersonReverse, final float partialTicks, final ClientShip ship, final Vector3dc shipPos) {
        m_90584_(shipPos.x(), shipPos.y(), shipPos.z());
    }
}
