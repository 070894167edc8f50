package org.vivecraft.client_vr.gameplay;

import org.vivecraft.client_vr.VRData;

/** Stand-in for Vivecraft's VR player: the world-space VR data of this frame. */
public class VRPlayer {
    public VRData worldData;

    public VRData getVRDataWorld() {
        return worldData;
    }
}
