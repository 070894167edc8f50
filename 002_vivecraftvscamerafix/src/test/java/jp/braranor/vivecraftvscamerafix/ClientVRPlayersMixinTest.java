/*
 * Checks the ROOM_LOCAL player model. With the player seated on a ship, the mixin shifts every
 * point of Vivecraft's pose so the head lands at the HMD less the room origin, and it leaves
 * rotations alone. The raw pose comes from the same call with VR_RUNNING off.
 */
package jp.braranor.vivecraftvscamerafix;

import java.util.List;

import org.joml.Vector3fc;
import org.junit.jupiter.api.Test;
import org.vivecraft.client.ClientVRPlayers;
import org.vivecraft.client_vr.VRState;

import static jp.braranor.vivecraftvscamerafix.Scene.PLAYER;
import static jp.braranor.vivecraftvscamerafix.Scene.assertVec;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Seated, Vivecraft's head is (0.5, 1.6, -0.1) from the player, and (0.2, 1.6, 0.1) from the room origin. */
class ClientVRPlayersMixinTest {
    private static ClientVRPlayers.RotInfo pose() {
        return ClientVRPlayers.getMainPlayerRotInfo(PLAYER, 1.0F);
    }

    /**
     * List.of rejects null, so this also requires all ten points to be present, as they are with
     * Scene's WITH_JOINTS data.
     */
    private static List<Vector3fc> positions(final ClientVRPlayers.RotInfo pose) {
        return List.of(pose.headPos, pose.mainHandPos, pose.offHandPos, pose.waistPos, pose.rightFootPos,
                pose.leftFootPos, pose.rightKneePos, pose.leftKneePos, pose.rightElbowPos, pose.leftElbowPos);
    }

    @Test
    void roomLocalMovesEveryPointByTheDeltaThatPutsTheHeadAtHmdLessOrigin() throws Exception {
        Scene.start("mountedPlayerModelMode = \"ROOM_LOCAL\"");
        Scene.mount();
        VRState.VR_RUNNING = false;
        final ClientVRPlayers.RotInfo raw = pose();
        VRState.VR_RUNNING = true;
        final ClientVRPlayers.RotInfo room = pose();
        assertVec(0.5, 1.6, -0.1, raw.headPos);
        assertVec(0.2, 1.6, 0.1, room.headPos);
        for (int i = 0; i < 10; i++) {
            final Vector3fc from = positions(raw).get(i);
            // The shift is room head less raw head: (0.2 - 0.5, 0, 0.1 - -0.1) = (-0.3, 0, +0.2).
            assertVec(from.x() - 0.3, from.y(), from.z() + 0.2, positions(room).get(i));
        }
        assertEquals(raw.headQuat, room.headQuat);
        assertEquals(raw.mainHandRot, room.mainHandRot);

        // The first string closes the quote and adds a playerModelFix = false line, so ROOM_LOCAL
        // is tried with the fix off, then NORMAL.
        for (final String mode : new String[] {"ROOM_LOCAL\"\nplayerModelFix = false", "NORMAL\""}) {
            Scene.start("mountedPlayerModelMode = \"" + mode);
            Scene.mount();
            assertVec(0.5, 1.6, -0.1, pose().headPos);
        }
    }

    @Test
    void theOriginalRotInfoIsLeftAsItWasAndTheLineIsThrottled() throws Exception {
        Scene.start("mountedPlayerModelMode = \"ROOM_LOCAL\"", "diagnostics = true");
        Scene.mount();
        final String log = Scene.log(() -> {
            pose();
            pose();
        });
        // Two calls within one interval give one line.
        assertEquals(1, Scene.count(log, "rawHead=(0.5000,1.6000,-0.1000) roomHead=(0.2000,1.6000,0.1000)"), log);
    }
}
