package org.vivecraft.client_vr;

import org.vivecraft.client_vr.gameplay.VRPlayer;
import org.vivecraft.client_vr.render.RenderPass;
import org.vivecraft.client_vr.settings.VRSettings;

/** Stand-in for Vivecraft's client data holder: the VR player, the current render pass and the settings. */
public class ClientDataHolderVR {
    /** The host may set it to null, as before Vivecraft has started. */
    public static ClientDataHolderVR instance = new ClientDataHolderVR();

    public VRPlayer vrPlayer;
    public RenderPass currentPass;
    public final VRSettings vrSettings = new VRSettings();

    public static ClientDataHolderVR getInstance() {
        return instance;
    }
}
