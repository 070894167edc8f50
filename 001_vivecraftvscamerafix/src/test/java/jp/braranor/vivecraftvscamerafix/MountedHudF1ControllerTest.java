/*
 * Checks the tick handler that, while the local player sits on a ship, forces hideGui and
 * Vivecraft's self-model setting and gives back their pre-mount values on dismount. Mounting and
 * dismounting each post one END tick, so the handler sees every change on that tick.
 */
package jp.braranor.vivecraftvscamerafix;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;
import org.vivecraft.client_vr.ClientDataHolderVR;

import static jp.braranor.vivecraftvscamerafix.Scene.GAME;
import static jp.braranor.vivecraftvscamerafix.Scene.PLAYER;
import static jp.braranor.vivecraftvscamerafix.Scene.VR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MountedHudF1ControllerTest {
    @Test
    void hiddenHudIsForcedWhileMountedAndThePreMountValueComesBack() throws Exception {
        // Both starting values are tried, since the restore must give back false as well as true.
        for (final boolean before : new boolean[] {false, true}) {
            Scene.start();
            Scene.assertHudHiddenWhileMounted(before);
        }
        // NORMAL leaves hideGui as the reset set it, false.
        Scene.start("mountedHudMode = \"NORMAL\"");
        Scene.mount();
        assertFalse(GAME.f_91066_.f_92062_);
    }

    @Test
    void hiddenSelfModelIsForcedOffWhileMountedAndThePreMountValueComesBack() throws Exception {
        Scene.start();
        Scene.mount();
        assertFalse(VR.vrSettings.shouldRenderSelf);
        Scene.dismount();
        assertTrue(VR.vrSettings.shouldRenderSelf);
        Scene.start("mountedPlayerModelMode = \"NORMAL\"");
        Scene.mount();
        assertTrue(VR.vrSettings.shouldRenderSelf);
    }

    @Test
    void aFailingTickRestoresTheForcedSettingsAndLogsOncePerFiveSeconds() throws Exception {
        Scene.start();
        Scene.mount();
        // m_20202_ throws for this player, so the handler fails on every tick.
        GAME.f_91074_ = new LocalPlayer() {
            @Override
            public Entity m_20202_() {
                throw new IllegalStateException("no vehicle");
            }
        };
        final String log = Scene.log(() -> {
            Scene.tick();
            Scene.tick();
        });
        // Two failing ticks give one line, because the failure log is throttled.
        assertEquals(1, Scene.count(log, "Mounted HUD/model ClientTickEvent handler failed"), log);
        // The failure gives back the pre-mount values and drops the mounted state instead of
        // leaving them forced.
        assertFalse(GAME.f_91066_.f_92062_);
        assertTrue(VR.vrSettings.shouldRenderSelf);
        assertFalse(MountedHudF1Controller.isShipMounted());

        // Without Vivecraft's data holder the HUD comes back at once, the self model once it is back.
        GAME.f_91074_ = PLAYER;
        // The real player is still on the seat, so the next tick forces the HUD again.
        Scene.tick();
        assertTrue(GAME.f_91066_.f_92062_);
        ClientDataHolderVR.instance = null;
        Scene.tick();
        assertFalse(GAME.f_91066_.f_92062_);
        assertFalse(MountedHudF1Controller.isShipMounted());
        ClientDataHolderVR.instance = VR;
        Scene.dismount();
        assertTrue(VR.vrSettings.shouldRenderSelf);
    }

    @Test
    void statusLineOnEachMountChangeAndOncePerIntervalAndMountedStateFromTheLastTick() throws Exception {
        // An interval of 1 second, so that the sleep below crosses it.
        Scene.start("diagnostics = true", "diagnosticIntervalSeconds = 1");
        String log = Scene.log(() -> {
            Scene.mount();
            Scene.tick();
        });
        // The mount and the extra tick within the interval give one line, the one written for the
        // mount change.
        assertEquals(1, Scene.count(log, "Mounted state eventSeen=true shipMounted=true hudEnabled=true hudMounted=true"), log);
        assertTrue(MountedHudF1Controller.isShipMounted());
        assertTrue(MountedHudF1Controller.isMountedLocalPlayer(PLAYER));
        assertFalse(MountedHudF1Controller.isMountedLocalPlayer(new LocalPlayer()));
        // 1.1 s is past the 1 s interval, so the next tick logs once more.
        Thread.sleep(1_100L);
        assertEquals(1, Scene.count(Scene.log(Scene::tick), "Mounted state"));
        log = Scene.log(Scene::dismount);
        assertEquals(1, Scene.count(log, "Mounted state eventSeen=true shipMounted=false"), log);
        assertFalse(MountedHudF1Controller.isMountedLocalPlayer(PLAYER));
    }
}
