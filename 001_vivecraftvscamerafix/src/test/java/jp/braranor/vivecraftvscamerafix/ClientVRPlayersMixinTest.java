package jp.braranor.vivecraftvscamerafix;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3d;
import org.joml.Vector3fc;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.mod.common.entity.ShipMountingEntity;
import org.vivecraft.api.data.FBTMode;
import org.vivecraft.client.ClientVRPlayers;

import static jp.braranor.vivecraftvscamerafix.Scene.PLAYER;
import static jp.braranor.vivecraftvscamerafix.Scene.SEAT_IN_WORLD;
import static jp.braranor.vivecraftvscamerafix.Scene.VR;
import static jp.braranor.vivecraftvscamerafix.Scene.assertVec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The ship is turned 90 degrees about Y, so a world offset (x, y, z) is (-z, y, x) in ship space.
 * Seated, the room origin is (0.3, 0, -0.2) from the seat: the anchor is (0.2, 0, 0.3).
 */
class ClientVRPlayersMixinTest {
    private static ClientVRPlayers.RotInfo pose() {
        return ClientVRPlayers.getMainPlayerRotInfo(PLAYER, 1.0F);
    }

    /** Moves the room origin to this offset from the seat. */
    private static Vector3fc headWithOriginAt(final double x, final double z) {
        Scene.room(SEAT_IN_WORLD.m_82520_(x, 0.0, z));
        return pose().headPos;
    }

    @Test
    void mountedLocalPlayerIsRebuiltInTheShipFrame() throws Exception {
        Scene.start();
        Scene.mount();
        final ClientVRPlayers.RotInfo pose = pose();
        assertVec(0.1, 1.6, 0.5, pose.headPos);
        assertVec(0.5, 1.1, 0.7, pose.mainHandPos);
        assertVec(0.4, 1.1, -0.1, pose.offHandPos);
        assertVec(0.2, 1.0, 0.3, pose.waistPos);
        assertVec(0.1, 0.5, 0.4, pose.rightKneePos);

        // Left alone: Vivecraft's head is the HMD less the entity's position.
        final LivingEntity other = new LivingEntity(new EntityType("entity.minecraft.zombie"));
        other.position = SEAT_IN_WORLD;
        other.vehicle = Scene.SEAT;
        assertVec(0.5, 1.6, -0.1, ClientVRPlayers.getMainPlayerRotInfo(other, 1.0F).headPos);
        Scene.start("playerModelFix = false");
        Scene.mount();
        assertVec(0.5, 1.6, -0.1, pose().headPos);
        Scene.start();
        assertVec(0.5, 1.6, -0.1, pose().headPos);
    }

    @Test
    void armsOnlyKeepsTheTrackersAndOnlyWithJointsReplacesTheJoints() throws Exception {
        Scene.start();
        Scene.mount();
        VR.vrPlayer.getVRDataWorld().fbtMode = FBTMode.ARMS_ONLY;
        assertNull(pose().waistPos);
        VR.vrPlayer.getVRDataWorld().fbtMode = FBTMode.ARMS_LEGS;
        assertVec(0.2, 1.0, 0.3, pose().waistPos);
        assertVec(0.2, 0.1, 0.4, pose().rightFootPos);
        assertNull(pose().rightKneePos);
    }

    @Test
    void anchorKeptUnderTwoBlocksOfDriftAndResetOverItOnAnotherShipOrAfterDismount() throws Exception {
        Scene.start();
        Scene.mount();
        assertVec(0.1, 1.6, 0.5, pose().headPos);
        // One block of drift keeps the anchor, so the model does not move.
        assertVec(0.1, 1.6, 0.5, headWithOriginAt(1.3, -0.2));
        // 1.5 blocks on two axes is over two blocks: the anchor becomes (-1.3, 0, 1.8).
        assertVec(-1.4, 1.6, 2.0, headWithOriginAt(1.8, 1.3));
        // One block, but on another ship.
        PLAYER.vehicle = new ShipMountingEntity(Scene.ship(8L), new Vector3d(2.0, 1.0, 0.0));
        assertVec(-0.4, 1.6, 2.0, headWithOriginAt(1.8, 0.3));
        // Standing clears the anchor, so sitting down again one block away anchors anew.
        final ShipMountingEntity seat = (ShipMountingEntity) PLAYER.vehicle;
        PLAYER.vehicle = null;
        pose();
        PLAYER.vehicle = seat;
        assertVec(-1.4, 1.6, 2.0, headWithOriginAt(1.8, 1.3));
    }

    @Test
    void diagnosticsAreThrottledByTheInterval() throws Exception {
        Scene.start("diagnostics = true");
        Scene.mount();
        final String log = Scene.log(() -> {
            pose();
            pose();
        });
        assertEquals(1, Scene.count(log, "VR ship-local pose ship=7 anchor=(0.2000,0.0000,0.3000)"), log);
        assertEquals(1, Scene.count(log, "originalHead=(0.5000,1.6000,-0.1000) correctedHead=(0.1000,1.6000,0.5000)"), log);
    }
}
