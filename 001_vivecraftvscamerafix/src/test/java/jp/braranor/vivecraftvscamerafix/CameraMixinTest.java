/*
 * Checks where the camera mixin moves a camera that Valkyrien Skies has put at a ship seat, for
 * each fix mode and for the cases it must leave alone. Each case writes a config, seats the player
 * through Scene and renders. Some cases reuse the seated state of the render before them.
 */
package jp.braranor.vivecraftvscamerafix;

import net.minecraft.client.Camera;

import org.junit.jupiter.api.Test;
import org.vivecraft.client_vr.render.XRCamera;
import org.vivecraft.client_xr.render_pass.RenderPassType;

import static jp.braranor.vivecraftvscamerafix.Scene.VR;
import static jp.braranor.vivecraftvscamerafix.Scene.assertVec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Shared by both parts: part 002 runs part 001's CameraMixin with its own config. */
class CameraMixinTest {
    /** Seated with offsets (1, 0.5, -1): the seat is at (100, 71, -52), the HMD at (100.5, 72.6, -52.1). */
    private static Camera seated(final String mode, final Camera camera) throws Exception {
        Scene.start("mode = \"" + mode + "\"", "offsetX = 1.0", "offsetY = 0.5", "offsetZ = -1.0");
        Scene.mount();
        // The mixin runs inside setupWithShipMounted, so the camera comes back already corrected.
        return Scene.render(camera);
    }

    @Test
    void eachModePlacesTheVrCamera() throws Exception {
        Camera camera = seated("VIVECRAFT_POSITION", new XRCamera());
        // HMD plus offsets: (100.5 + 1, 72.6 + 0.5, -52.1 - 1); this mode leaves yaw at 0.
        assertVec(101.5, 73.1, -53.1, camera.m_90583_());
        assertEquals(0.0F, camera.getYRot());
        camera = seated("FULL_VIVECRAFT_POSE", new XRCamera());
        assertVec(101.5, 73.1, -53.1, camera.m_90583_());
        assertEquals(30.0F, camera.getYRot());
        // Scene builds the HMD's pitch as -10, so xRot comes out with the opposite sign.
        assertEquals(10.0F, camera.getXRot());
        // Seat plus offsets, ignoring the HMD: (100 + 1, 71 + 0.5, -52 - 1).
        assertVec(101.0, 71.5, -53.0, seated("MANUAL_OFFSET", new XRCamera()).m_90583_());
        assertVec(100.0, 71.0, -52.0, seated("DISABLED", new XRCamera()).m_90583_());
    }

    @Test
    void plainCameraVanillaPassAndMissingVrDataAreLeftAsPlaced() throws Exception {
        assertVec(100.0, 71.0, -52.0, seated("VIVECRAFT_POSITION", new Camera()).m_90583_());
        RenderPassType.current = RenderPassType.VANILLA;
        // No restart here: the player is still seated with VIVECRAFT_POSITION, so only the VANILLA
        // pass keeps the camera at the seat.
        assertVec(100.0, 71.0, -52.0, Scene.render(new XRCamera()).m_90583_());
        RenderPassType.current = RenderPassType.WORLD_ONLY;
        VR.vrPlayer = null;
        assertVec(100.0, 71.0, -52.0, Scene.render(new XRCamera()).m_90583_());
    }

    @Test
    void aFailureIsLoggedAndLeavesTheCameraAsPlaced() throws Exception {
        seated("VIVECRAFT_POSITION", new XRCamera());
        // Without world data the correction throws, and the mixin catches and logs it.
        VR.vrPlayer.worldData = null;
        final Camera camera = new XRCamera();
        final String log = Scene.log(() -> Scene.render(camera));
        assertTrue(log.contains("Camera correction failed; leaving the Valkyrien Skies camera unchanged"), log);
        assertVec(100.0, 71.0, -52.0, camera.m_90583_());
    }

    @Test
    void diagnosticsAreThrottledByTheInterval() throws Exception {
        // No mode or offsets are given, so the defaults apply: MANUAL_OFFSET, and y 72.8 is the
        // seat's 71 plus an offsetY of 1.8.
        Scene.start("diagnostics = true");
        Scene.mount();
        final String log = Scene.log(() -> {
            Scene.render(new XRCamera());
            Scene.render(new XRCamera());
        });
        assertEquals(1, Scene.count(log, "VR ship camera mode=MANUAL_OFFSET entity=entity.minecraft.player ship=7"), log);
        assertTrue(log.contains("corrected=(100.000,72.800,-52.000)"), log);
    }
}
