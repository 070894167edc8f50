package org.vivecraft.client_vr.gameplay.screenhandlers;

import org.vivecraft.client_vr.ClientDataHolderVR;
import org.vivecraft.client_vr.VRData;
import org.vivecraft.client_vr.render.RenderPass;
import org.vivecraft.client_vr.settings.VRSettings;

/** Stand-in for Vivecraft's GuiHandler: picks the device the GUI is placed on. */
public final class GuiHandler {
    private GuiHandler() {}

    /** The HMD for HEAD, controller 1 for HAND or without the self model, else controller 0. */
    public static VRData.VRDevicePose applyGUIModelView(final RenderPass currentPass) {
        final ClientDataHolderVR holder = ClientDataHolderVR.getInstance();
        final VRData data = holder.vrPlayer.getVRDataWorld();
        if (holder.vrSettings.vrHudLockMode == VRSettings.HUDLock.HEAD) {
            return data.getEye(currentPass);
        }
        if (holder.vrSettings.vrHudLockMode == VRSettings.HUDLock.HAND || !holder.vrSettings.shouldRenderSelf) {
            return data.getController(1);
        }
        return data.getController(0);
    }
}
