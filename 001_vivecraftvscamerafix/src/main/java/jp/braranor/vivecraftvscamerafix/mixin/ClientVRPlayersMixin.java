/*
 * Rewrites the local player's VR body pose returned by getMainPlayerRotInfo so that its positions
 * are measured in the axes of the ship the player is mounted on. The hook rotates the VR origin's
 * offset from the mount point into ship axes and keeps it as an anchor in static fields. It
 * re-anchors only when the ship id changes or the offset moves more than two blocks. Each tracked
 * device is then placed at the anchor plus its own offset from the origin, rotated into ship axes,
 * and the result is written into the returned RotInfo. Leaving any required state clears the
 * anchor, and errors are logged at most every five seconds.
 */
package jp.braranor.vivecraftvscamerafix.mixin;

import java.util.Locale;

import jp.braranor.vivecraftvscamerafix.VivecraftVSCameraFix;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.valkyrienskies.core.api.ships.ClientShip;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.entity.ShipMountedToData;
import org.vivecraft.api.data.FBTMode;
import org.vivecraft.client.ClientVRPlayers;
import org.vivecraft.client_vr.ClientDataHolderVR;
import org.vivecraft.client_vr.VRData;
import org.vivecraft.client_vr.VRState;

@Mixin(value = ClientVRPlayers.class, priority = 100)
public abstract class ClientVRPlayersMixin {
    /**
     * Return hook on a static method, unremapped and optional (require = 0); it edits the fields
     * of the returned RotInfo in place instead of replacing the return value.
     */
    @Inject(
            method = "getMainPlayerRotInfo",
            at = @At("RETURN"),
            remap = false,
            require = 0
    )
    private static void vivecraftVSCameraFix$stabilizeLocalVrPose(
            final LivingEntity entity,
            final float partialTick,
            final CallbackInfoReturnable<ClientVRPlayers.RotInfo> callback
    ) {
        // Turning the option off clears the anchor, so enabling it again starts from a fresh
        // anchor.
        if (!VivecraftVSCameraFix.CLIENT_CONFIG.playerModelFix.get()) {
            vivecraftVSCameraFix$clearAnchor();
            return;
        }

        try {
            // Clears the anchor and returns unless VR is running, the entity is the very object at
            // Minecraft.m_91087_().f_91074_, and m_20159_ returns true.
            if (!VRState.VR_RUNNING
                    || entity == null
                    || entity != Minecraft.m_91087_().f_91074_
                    || !entity.m_20159_()
            ) {
                vivecraftVSCameraFix$clearAnchor();
                return;
            }
            final ClientVRPlayers.RotInfo pose = callback.getReturnValue();
            // A null pose, like missing VR data further down, returns without clearing, so the
            // existing anchor survives a frame with no data.
            if (pose == null) {
                return;
            }

            // No mount data, or a mount that is not a ClientShip, counts as being off a ship and
            // clears the anchor.
            final ShipMountedToData data = VSGameUtilsKt.getShipMountedToData(entity, partialTick);
            if (data == null
                    || !(data.getShipMountedTo() instanceof ClientShip ship)
            ) {
                vivecraftVSCameraFix$clearAnchor();
                return;
            }

            final ClientDataHolderVR holder = ClientDataHolderVR.getInstance();
            if (holder == null || holder.vrPlayer == null) {
                return;
            }
            final VRData vr = holder.vrPlayer.getVRDataWorld();
            if (vr == null || vr.origin == null || vr.hmd == null) {
                return;
            }

            // One render transform maps the ship-space mount point into world space and rotates
            // every delta below, so all positions share one frame.
            final ShipTransform transform = ship.getRenderTransform();
            final Vector3d mount = transform.getShipToWorld()
                    .transformPosition(data.getMountPosInShip(), new Vector3d());
            // The origin-minus-mount delta is treated as a direction, so only the ship's rotation
            // applies, with no translation and no scaling.
            final Vector3d vivecraftOriginDelta = vivecraftVSCameraFix$worldDeltaToShipLocal(
                    transform,
                    vr.origin.f_82479_ - mount.x,
                    vr.origin.f_82480_ - mount.y,
                    vr.origin.f_82481_ - mount.z
            );

            final long shipId = ship.getId();
            // Re-anchor when the ship changes or the origin has drifted more than two blocks
            if (!vivecraftVSCameraFix$anchorValid
                    || vivecraftVSCameraFix$anchoredShipId != shipId
                    || vivecraftVSCameraFix$distanceSquared(
                    vivecraftVSCameraFix$originOffsetInShip,
                    vivecraftOriginDelta
            ) > 4.0
            ) {
                // The drift test compares squared distance with 4.0, which is two blocks. A stored
                // (0, 1, 0) against a new (0, 1, 1.5) gives 2.25 and keeps the anchor, while (0,
                // 1, 2.5) gives 6.25 and re-anchors. set copies into the shared vector rather than
                // replacing it.
                vivecraftVSCameraFix$originOffsetInShip.set(vivecraftOriginDelta);
                vivecraftVSCameraFix$anchoredShipId = shipId;
                vivecraftVSCameraFix$anchorValid = true;
            }

            // Keeps the returned head reference for the log; below it is replaced by a new vector,
            // not changed in place.
            final Vector3fc originalHead = pose.headPos;
            // Controller 1 feeds the off hand and controller 0 the main hand; each position is the
            // anchor plus that device's offset from the origin, rotated into ship axes.
            pose.offHandPos = vivecraftVSCameraFix$devicePositionInShip(vr.getController(1), vr.origin, transform);
            pose.mainHandPos = vivecraftVSCameraFix$devicePositionInShip(vr.getController(0), vr.origin, transform);
            pose.headPos = vivecraftVSCameraFix$devicePositionInShip(vr.hmd, vr.origin, transform);

            // ARMS_ONLY updates only head and hands. Other modes add the waist and feet from
            // devices 3 to 5, and WITH_JOINTS also adds knees (8, 9) and elbows (6, 7). Fields not
            // reached keep whatever getMainPlayerRotInfo returned.
            if (vr.fbtMode != FBTMode.ARMS_ONLY) {
                pose.waistPos = vivecraftVSCameraFix$devicePositionInShip(vr.getDevice(3), vr.origin, transform);
                pose.rightFootPos = vivecraftVSCameraFix$devicePositionInShip(vr.getDevice(4), vr.origin, transform);
                pose.leftFootPos = vivecraftVSCameraFix$devicePositionInShip(vr.getDevice(5), vr.origin, transform);
                if (vr.fbtMode == FBTMode.WITH_JOINTS) {
                    pose.rightKneePos = vivecraftVSCameraFix$devicePositionInShip(vr.getDevice(8), vr.origin, transform);
                    pose.leftKneePos = vivecraftVSCameraFix$devicePositionInShip(vr.getDevice(9), vr.origin, transform);
                    pose.rightElbowPos = vivecraftVSCameraFix$devicePositionInShip(vr.getDevice(6), vr.origin, transform);
                    pose.leftElbowPos = vivecraftVSCameraFix$devicePositionInShip(vr.getDevice(7), vr.origin, transform);
                }
            }

            vivecraftVSCameraFix$logDiagnostics(shipId, originalHead, pose.headPos);
        } catch (final Throwable t) {
            // Fields already written before a throwable stay written; the error is logged at most
            // once per five seconds.
            final long now = System.nanoTime();
            if (now - vivecraftVSCameraFix$lastErrorNanos > 5_000_000_000L) {
                vivecraftVSCameraFix$lastErrorNanos = now;
                VivecraftVSCameraFix.LOGGER.error(
                        "Vivecraft ship-local player pose correction failed; using the original pose for this frame",
                        t
                );
            }
        }
    }

    @Unique
    private static Vector3f vivecraftVSCameraFix$devicePositionInShip(
            final VRData.VRDevicePose pose,
            final Vec3 origin,
            final ShipTransform transform
    ) {
        // A missing device collapses onto the anchor itself, the origin's ship-local offset from
        // the mount.
        if (pose == null) {
            return new Vector3f(
                    (float) vivecraftVSCameraFix$originOffsetInShip.x,
                    (float) vivecraftVSCameraFix$originOffsetInShip.y,
                    (float) vivecraftVSCameraFix$originOffsetInShip.z
            );
        }

        final Vec3 position = pose.getPosition();
        // Device minus origin, rotated into ship axes; with anchor (0, 1, 0) and a local offset of
        // (0.2, 0.6, 0) the result is (0.2, 1.6, 0). The sums are done in double and narrowed to
        // float only at the end.
        final Vector3d local = vivecraftVSCameraFix$worldDeltaToShipLocal(
                transform,
                position.f_82479_ - origin.f_82479_,
                position.f_82480_ - origin.f_82480_,
                position.f_82481_ - origin.f_82481_
        );
        return new Vector3f(
                (float) (vivecraftVSCameraFix$originOffsetInShip.x + local.x),
                (float) (vivecraftVSCameraFix$originOffsetInShip.y + local.y),
                (float) (vivecraftVSCameraFix$originOffsetInShip.z + local.z)
        );
    }

    @Unique
    private static Vector3d vivecraftVSCameraFix$worldDeltaToShipLocal(
            final ShipTransform transform,
            final double x,
            final double y,
            final double z
    ) {
        // Writes into a fresh Vector3d, so each caller gets its own result.
        return transform.transformDirectionNoScalingFromWorldToShip(new Vector3d(x, y, z), new Vector3d());
    }

    @Unique
    private static double vivecraftVSCameraFix$distanceSquared(final Vector3d a, final Vector3d b) {
        final double x = a.x - b.x;
        final double y = a.y - b.y;
        final double z = a.z - b.z;
        return x * x + y * y + z * z;
    }

    @Unique
    private static void vivecraftVSCameraFix$clearAnchor() {
        vivecraftVSCameraFix$anchorValid = false;
        vivecraftVSCameraFix$anchoredShipId = Long.MIN_VALUE;
        vivecraftVSCameraFix$originOffsetInShip.set(0.0, 0.0, 0.0);
    }

    @Unique
    private static void vivecraftVSCameraFix$logDiagnostics(
            final long shipId,
            final Vector3fc originalHead,
            final Vector3fc correctedHead
    ) {
        // Logs only when diagnostics are enabled and the configured interval, in seconds times
        // 1,000,000,000 ns, has passed since the last logged line.
        if (!VivecraftVSCameraFix.CLIENT_CONFIG.diagnostics.get()) {
            return;
        }

        final long now = System.nanoTime();
        final long interval = VivecraftVSCameraFix.CLIENT_CONFIG
                .diagnosticIntervalSeconds.get().longValue() * 1_000_000_000L;
        if (now - vivecraftVSCameraFix$lastDiagnosticNanos < interval) {
            return;
        }

        vivecraftVSCameraFix$lastDiagnosticNanos = now;
        VivecraftVSCameraFix.LOGGER.info(
                "VR ship-local pose ship={} anchor=({},{},{}) originalHead=({},{},{}) correctedHead=({},{},{})",
                shipId,
                vivecraftVSCameraFix$fmt(vivecraftVSCameraFix$originOffsetInShip.x),
                vivecraftVSCameraFix$fmt(vivecraftVSCameraFix$originOffsetInShip.y),
                vivecraftVSCameraFix$fmt(vivecraftVSCameraFix$originOffsetInShip.z),
                originalHead == null ? "null" : vivecraftVSCameraFix$fmt(originalHead.x()),
                originalHead == null ? "null" : vivecraftVSCameraFix$fmt(originalHead.y()),
                originalHead == null ? "null" : vivecraftVSCameraFix$fmt(originalHead.z()),
                correctedHead == null ? "null" : vivecraftVSCameraFix$fmt(correctedHead.x()),
                correctedHead == null ? "null" : vivecraftVSCameraFix$fmt(correctedHead.y()),
                correctedHead == null ? "null" : vivecraftVSCameraFix$fmt(correctedHead.z())
        );
    }

    @Unique
    private static String vivecraftVSCameraFix$fmt(final double value) {
        // Four decimals under Locale.ROOT: 1.23456 becomes "1.2346" whatever the default locale.
        return String.format(Locale.ROOT, "%.4f", value);
    }

    /**
     * Ship id the current anchor belongs to; Long.MIN_VALUE while no anchor is held.
     */
    @Unique
    private static long vivecraftVSCameraFix$anchoredShipId = Long.MIN_VALUE;

    /**
     * Origin offset from the mount in ship axes, shared by every call and changed in place; it
     * also stands in for the position of any missing device.
     */
    @Unique
    private static final Vector3d vivecraftVSCameraFix$originOffsetInShip = new Vector3d();

    /**
     * False until the first anchor is taken and after each clear, which forces re-anchoring on the
     * next valid frame.
     */
    @Unique
    private static boolean vivecraftVSCameraFix$anchorValid;

    /**
     * Throttle timestamps, static and starting at zero, separate from those of the camera hook.
     */
    @Unique
    private static long vivecraftVSCameraFix$lastDiagnosticNanos;

    @Unique
    private static long vivecraftVSCameraFix$lastErrorNanos;
}
