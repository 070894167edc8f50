package org.valkyrienskies.core.api.ships;

import org.valkyrienskies.core.api.ships.properties.ShipTransform;

/** Stand-in for Valkyrien Skies' client-side ship: an id and the transform it is rendered with. */
public class ClientShip implements Ship {
    private final long id;
    public ShipTransform renderTransform;

    public ClientShip(final long id, final ShipTransform renderTransform) {
        this.id = id;
        this.renderTransform = renderTransform;
    }

    @Override
    public long getId() {
        return id;
    }

    public ShipTransform getRenderTransform() {
        return renderTransform;
    }
}
