/*
 * Checks that constructing the mod logs its load line, that the client config falls back on values
 * it rejects, and that the tick handler runs at the END phase.
 */
package jp.braranor.vivecraftvscamerafix;

import org.junit.jupiter.api.Test;

import static jp.braranor.vivecraftvscamerafix.VivecraftVSCameraFix.CLIENT_CONFIG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VivecraftVSCameraFixTest {
    @Test
    void loadReadsTheClientConfigWithFallbacksAndTicksAtTheEnd() throws Exception {
        // offsetY 40, the mode SIDEWAYS and an interval of 0 are rejected and come back as 1.8,
        // HIDDEN and 5; offsetX 2.5 is kept.
        Scene.start("mode = \"DISABLED\"", "offsetX = 2.5", "offsetY = 40.0", "mountedHudMode = \"SIDEWAYS\"",
                "diagnosticIntervalSeconds = 0");
        assertTrue(Scene.loadLog.contains("Vivecraft Eureka Camera Fix 0.3.9-phase1-hotfix1 loaded"), Scene.loadLog);
        assertEquals(VivecraftVSCameraFix.FixMode.DISABLED, CLIENT_CONFIG.mode.get());
        assertEquals(2.5, CLIENT_CONFIG.offsetX.get());
        assertEquals(1.8, CLIENT_CONFIG.offsetY.get());
        assertEquals(VivecraftVSCameraFix.MountedHudMode.HIDDEN, CLIENT_CONFIG.mountedHudMode.get());
        assertEquals(5, CLIENT_CONFIG.diagnosticIntervalSeconds.get());

        Scene.assertControllerRunsAtTickEnd();
    }
}
