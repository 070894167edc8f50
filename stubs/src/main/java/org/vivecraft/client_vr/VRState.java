package org.vivecraft.client_vr;

/** Stand-in for Vivecraft's VRState: whether VR runs. */
public final class VRState {
    public static boolean VR_RUNNING;

    private VRState() {}
}
