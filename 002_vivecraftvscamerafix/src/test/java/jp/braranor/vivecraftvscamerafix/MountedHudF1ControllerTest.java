/*
 * Checks how each mounted HUD mode places Vivecraft's GUI and sets hideGui, and how each model
 * mode forces shouldRenderSelf while seated and restores it after. gui() asks GuiHandler which
 * device pose the GUI uses for the current pass. The tests compare that pose by identity with
 * controller and HMD poses.
 */
package jp.braranor.vivecraftvscamerafix;

import org.junit.jupiter.api.Test;
import org.vivecraft.client_vr.VRData;
import org.vivecraft.client_vr.gameplay.screenhandlers.GuiHandler;
import org.vivecraft.client_vr.settings.VRSettings;

import static jp.braranor.vivecraftvscamerafix.Scene.GAME;
import static jp.braranor.vivecraftvscamerafix.Scene.VR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

class MountedHudF1ControllerTest {
    private static VRData.VRDevicePose gui() {
        return GuiHandler.applyGUIModelView(VR.currentPass);
    }

    private static VRData.VRDevicePose controller(final int controller) {
        return VR.vrPlayer.getVRDataWorld().getController(controller);
    }

    @Test
    void hudModes() throws Exception {
        Scene.start("mountedHudMode = \"HIDDEN\"");
        Scene.assertHudHiddenWhileMounted(false);

        // With no setting the HUD mode is LEFT_HAND: standing, the WRIST lock keeps the GUI on
        // controller 0, and seated it moves to controller 1.
        Scene.start();
        assertSame(controller(0), gui());
        Scene.mount();
        assertSame(controller(1), gui());
        // Seated, LEFT_HAND overrides even a HEAD lock and does not set hideGui.
        VR.vrSettings.vrHudLockMode = VRSettings.HUDLock.HEAD;
        assertSame(controller(1), gui());
        assertFalse(GAME.f_91066_.f_92062_);

        Scene.start("mountedHudMode = \"NORMAL\"");
        Scene.mount();
        assertSame(controller(0), gui());
        // NORMAL keeps Vivecraft's own choice: the HMD under a HEAD lock.
        VR.vrSettings.vrHudLockMode = VRSettings.HUDLock.HEAD;
        assertSame(VR.vrPlayer.getVRDataWorld().hmd, gui());
        assertFalse(GAME.f_91066_.f_92062_);
    }

    @Test
    void hudControllerPathLineIsThrottled() throws Exception {
        Scene.start("diagnostics = true");
        Scene.mount();
        final String log = Scene.log(() -> {
            gui();
            gui();
        });
        // Two gui calls in one interval log the path once.
        assertEquals(1, Scene.count(log, "lock=HAND controller=1 channel=hudControllerPath"), log);
    }

    @Test
    void modelModesForceShouldRenderSelfWhileMountedAndThePreMountValueComesBack() throws Exception {
        // Each row holds a mode, shouldRenderSelf before mounting and shouldRenderSelf while
        // mounted: HIDDEN forces false, ROOM_LOCAL and VANILLA force true, NORMAL keeps the
        // pre-mount value.
        final Object[][] cases = {{"HIDDEN", true, false}, {"ROOM_LOCAL", false, true}, {"VANILLA", false, true},
                {"NORMAL", false, false}, {"NORMAL", true, true}};
        for (final Object[] modeBeforeMounted : cases) {
            Scene.start("mountedPlayerModelMode = \"" + modeBeforeMounted[0] + "\"");
            // Set after start, whose reset sets true, and before mount, so this is the value
            // dismount must give back.
            VR.vrSettings.shouldRenderSelf = (Boolean) modeBeforeMounted[1];
            Scene.mount();
            assertEquals(modeBeforeMounted[2], VR.vrSettings.shouldRenderSelf, modeBeforeMounted[0] + " mounted");
            Scene.dismount();
            assertEquals(modeBeforeMounted[1], VR.vrSettings.shouldRenderSelf, modeBeforeMounted[0] + " dismounted");
        }
    }

    @Test
    void mountChangesAreLoggedAndThePresentationLineComesWithDiagnosticsOncePerInterval() throws Exception {
        Scene.start();
        String log = Scene.log(Scene::mount);
        assertEquals(1, Scene.count(log, "VECF mount state changed mounted=true hudMode=LEFT_HAND modelMode=VANILLA"), log);
        // The presentation line needs diagnostics; the mount-change line does not.
        assertEquals(0, Scene.count(log, "Mounted presentation"), log);
        assertEquals(1, Scene.count(Scene.log(Scene::dismount), "VECF mount state changed mounted=false"));

        Scene.start("diagnostics = true", "diagnosticIntervalSeconds = 1");
        log = Scene.log(() -> {
            Scene.mount();
            Scene.tick();
        });
        assertEquals(1, Scene.count(log, "Mounted presentation mounted=true"), log);
        // This is past the 1 s interval, so the next tick logs the line again.
        Thread.sleep(1_100L);
        assertEquals(1, Scene.count(Scene.log(Scene::tick), "Mounted presentation mounted=true"));
        assertEquals(1, Scene.count(Scene.log(Scene::dismount), "Mounted presentation mounted=false"));
    }
}
