/*
 * Checks what the controller does before the client config is loaded, then that loading rejects
 * bad values and that the tick handler runs at END.
 */
package jp.braranor.vivecraftvscamerafix;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static jp.braranor.vivecraftvscamerafix.Scene.PLAYER;
import static jp.braranor.vivecraftvscamerafix.Scene.VR;
import static jp.braranor.vivecraftvscamerafix.VivecraftVSCameraFix.CLIENT_CONFIG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** First of all test classes (junit-platform.properties): the mod is not constructed yet. */
@Order(1)
class VivecraftVSCameraFixTest {
    @Test
    void gettersFallBackUntilLoadReadsTheClientConfigThenTicksAtTheEnd() throws Exception {
        // A Forge config value that is not loaded throws on get, so each getter below must fall
        // back.
        assertThrows(IllegalStateException.class, CLIENT_CONFIG.mountedHudMode::get);
        // Sets up the scene without writing or loading a config.
        Scene.reset();
        PLAYER.vehicle = Scene.SEAT;
        VR.vrSettings.shouldRenderSelf = false;
        // Called directly; the fallbacks give a left-hand HUD, the vanilla renderer gate and a
        // self model forced on.
        MountedHudF1Controller.clientTick();
        assertTrue(MountedHudF1Controller.isLeftHandHudActive());
        assertTrue(MountedHudF1Controller.shouldUseVanillaRenderer(PLAYER));
        assertTrue(VR.vrSettings.shouldRenderSelf);
        assertFalse(MountedHudF1Controller.isRoomLocalModelActive(PLAYER));
        assertFalse(MountedHudF1Controller.diagnosticsEnabled());
        assertEquals(5, MountedHudF1Controller.diagnosticIntervalSeconds());

        // offsetY -33, the model mode SIDEWAYS and an interval of 61 are rejected and come back as
        // 1.8, VANILLA and 5.
        Scene.start("mode = \"VIVECRAFT_POSITION\"", "offsetY = -33.0", "mountedHudMode = \"HIDDEN\"",
                "mountedPlayerModelMode = \"SIDEWAYS\"", "diagnosticIntervalSeconds = 61");
        assertTrue(Scene.loadLog.contains("Vivecraft Eureka Camera Fix (VECF) 1.1.0-phase3 loaded"), Scene.loadLog);
        assertEquals(VivecraftVSCameraFix.FixMode.VIVECRAFT_POSITION, CLIENT_CONFIG.mode.get());
        assertEquals(1.8, CLIENT_CONFIG.offsetY.get());
        assertEquals(VivecraftVSCameraFix.MountedPlayerModelMode.VANILLA, CLIENT_CONFIG.mountedPlayerModelMode.get());
        assertEquals(5, CLIENT_CONFIG.diagnosticIntervalSeconds.get());

        // Relies on the HIDDEN HUD mode just loaded.
        Scene.assertControllerRunsAtTickEnd();
    }
}
