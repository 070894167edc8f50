package org.valkyrienskies.mod.common;

import net.minecraft.world.entity.Entity;

import org.valkyrienskies.mod.common.entity.ShipMountedToData;
import org.valkyrienskies.mod.common.entity.ShipMountingEntity;

/** Stand-in for Valkyrien Skies' game utilities: answers from the passenger's seat entity. */
public final class VSGameUtilsKt {
    private VSGameUtilsKt() {}

    public static ShipMountedToData getShipMountedToData(final Entity passenger, final Float partialTicks) {
        return passenger.m_20202_() instanceof ShipMountingEntity seat
                ? new ShipMountedToData(seat.ship, seat.mountPosInShip)
                : null;
    }
}
