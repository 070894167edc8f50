package org.vivecraft.client_vr.settings;

/** Stand-in for Vivecraft's VR settings: the two the mod reads. */
public class VRSettings {
    public boolean shouldRenderSelf = true;
    public HUDLock vrHudLockMode = HUDLock.WRIST;

    public enum HUDLock {
        WRIST,
        HAND,
        HEAD
    }
}
