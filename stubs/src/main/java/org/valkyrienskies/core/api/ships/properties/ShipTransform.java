package org.valkyrienskies.core.api.ships.properties;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Stand-in for Valkyrien Skies' ShipTransform: ship space to world space from position, rotation and scale. */
public final class ShipTransform {
    private final Quaterniondc rotation;
    private final Matrix4d shipToWorld;

    public ShipTransform(final Vector3dc position, final Quaterniondc rotation, final Vector3dc scale) {
        this.rotation = rotation;
        // The ship-space origin maps to position, whereas Valkyrien Skies first subtracts the
        // ship's position in ship space.
        this.shipToWorld = new Matrix4d().translation(position).rotate(rotation).scale(scale);
    }

    public Matrix4dc getShipToWorld() {
        return shipToWorld;
    }

    public Vector3d transformDirectionNoScalingFromWorldToShip(final Vector3dc direction, final Vector3d dest) {
        return rotation.transformInverse(direction, dest);
    }
}
