/*
 * Redirects field reads inside Vivecraft's applyGUIModelView. Each redirect asks
 * MountedHudF1Controller.isLeftHandHudActive on every read and otherwise returns the real setting,
 * so the override follows the HUD state call by call with no stored state beyond a diagnostic
 * timestamp. Only the second lock-mode redirect logs, and its diagnostic reads its switch and
 * interval straight from the client config.
 */
package jp.braranor.vivecraftvscamerafix.mixin;

import jp.braranor.vivecraftvscamerafix.MountedHudF1Controller;
import jp.braranor.vivecraftvscamerafix.VivecraftVSCameraFix;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.vivecraft.client_vr.gameplay.screenhandlers.GuiHandler;
import org.vivecraft.client_vr.settings.VRSettings;

/**
 * Experimental F1 support for the mounted passenger point model.
 *
 * <p>While the left-hand HUD is active, {@code applyGUIModelView} sees {@code shouldRenderSelf} as
 * false and both of its first two {@code vrHudLockMode} reads as {@code HAND}, so the GUI is placed
 * on Vivecraft's hand-attached path.</p>
 */
@Mixin(value = GuiHandler.class, priority = 100, remap = false)
public abstract class GuiHandlerMixin {
    /**
     * System.nanoTime of the last HUD diagnostic, shared by every call to throttle the log.
     */
    @Unique private static long vivecraftVSCameraFix$lastHudDiagnosticNanos = 0L;

    /**
     * require = 0 lets the mixin apply without error when applyGUIModelView or this field read is
     * not found.
     */
    @Redirect(
            method = "applyGUIModelView",
            at = @At(value = "FIELD",
                    target = "Lorg/vivecraft/client_vr/settings/VRSettings;shouldRenderSelf:Z"),
            remap = false,
            require = 0)
    private static boolean vivecraftVSCameraFix$forceControllerHudBranch(VRSettings settings) {
        if (MountedHudF1Controller.isLeftHandHudActive()) return false;
        return settings.shouldRenderSelf;
    }

    /**
     * Ordinal 0 targets the first read of vrHudLockMode in the method body and ordinal 1 below the
     * second; any later reads keep the real setting.
     */
    @Redirect(
            method = "applyGUIModelView",
            at = @At(value = "FIELD",
                    target = "Lorg/vivecraft/client_vr/settings/VRSettings;vrHudLockMode:Lorg/vivecraft/client_vr/settings/VRSettings$HUDLock;",
                    ordinal = 0),
            remap = false,
            require = 0)
    private static VRSettings.HUDLock vivecraftVSCameraFix$forceLeftHandHudLockHeadCheck(VRSettings settings) {
        if (MountedHudF1Controller.isLeftHandHudActive()) return VRSettings.HUDLock.HAND;
        return settings.vrHudLockMode;
    }

    @Redirect(
            method = "applyGUIModelView",
            at = @At(value = "FIELD",
                    target = "Lorg/vivecraft/client_vr/settings/VRSettings;vrHudLockMode:Lorg/vivecraft/client_vr/settings/VRSettings$HUDLock;",
                    ordinal = 1),
            remap = false,
            require = 0)
    private static VRSettings.HUDLock vivecraftVSCameraFix$forceLeftHandHudLockHandCheck(VRSettings settings) {
        // This is the only redirect that logs, so HUD diagnostics come from the second lock-mode
        // read alone.
        if (MountedHudF1Controller.isLeftHandHudActive()) {
            vivecraftVSCameraFix$logHudControllerPath();
            return VRSettings.HUDLock.HAND;
        }
        return settings.vrHudLockMode;
    }

    @Unique
    private static void vivecraftVSCameraFix$logHudControllerPath() {
        if (!VivecraftVSCameraFix.CLIENT_CONFIG.diagnostics.get()) return;
        long now = System.nanoTime();
        // Interval seconds become nanoseconds, e.g. 3 s is 3_000_000_000 ns; calls inside that
        // window return without logging.
        long interval = VivecraftVSCameraFix.CLIENT_CONFIG.diagnosticIntervalSeconds.get() * 1_000_000_000L;
        if (now - vivecraftVSCameraFix$lastHudDiagnosticNanos < interval) return;
        vivecraftVSCameraFix$lastHudDiagnosticNanos = now;
        VivecraftVSCameraFix.LOGGER.info(
                "Mounted Vivecraft HUD controller path active: lock=HAND controller=1 channel=hudControllerPath");
    }
}
