/*
 * Moves the pose returned by getMainPlayerRotInfo when VR is running and the controller marks the
 * room-local model active for the rendered player. It reads the HMD position and origin from the
 * world VR data through cached reflected Vec3 fields. From these it computes one offset that
 * carries headPos to hmd minus origin, and adds that offset to every non-null position of a copied
 * RotInfo. Failures keep Vivecraft's own result, and static timestamps rate-limit both error and
 * diagnostic logging.
 */
package jp.braranor.vivecraftvscamerafix.mixin;

import java.lang.reflect.Field;
import java.util.Locale;

import jp.braranor.vivecraftvscamerafix.MountedHudF1Controller;
import jp.braranor.vivecraftvscamerafix.VivecraftVSCameraFix;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.vivecraft.client.ClientVRPlayers;
import org.vivecraft.client_vr.ClientDataHolderVR;
import org.vivecraft.client_vr.VRData;
import org.vivecraft.client_vr.VRState;

/**
 * Experimental Vivecraft model-pose correction for mounted ship seats.
 *
 * <p>The head position returned by {@code ClientVRPlayers.getMainPlayerRotInfo} is moved to the
 * room-local HMD position ({@code hmd - origin}) of the world VR data. Rotations are copied unchanged.
 * The HMD correction is applied as the same translation to all body points, preserving Vivecraft's
 * internal head-to-hand vectors.</p>
 */
@Mixin(value = ClientVRPlayers.class, priority = 100)
public abstract class ClientVRPlayersMixin {
    /**
     * System.nanoTime of the last diagnostic line, compared against the configured interval so the
     * pose log prints at most once per interval.
     */
    @Unique private static long vivecraftVSCameraFix$lastDiagnosticNanos = 0L;
    /**
     * System.nanoTime of the last logged failure, so an error that repeats every frame logs once
     * per five seconds.
     */
    @Unique private static long vivecraftVSCameraFix$lastErrorNanos = 0L;

    /**
     * Reflected x, y and z fields of Vec3, all resolved on the first vecComponent call and reused
     * afterward; null until then.
     */
    @Unique private static Field vivecraftVSCameraFix$vecX;
    @Unique private static Field vivecraftVSCameraFix$vecY;
    @Unique private static Field vivecraftVSCameraFix$vecZ;

    /**
     * Runs at the return of getMainPlayerRotInfo and may replace its result; require = 0 lets
     * loading continue without error when the target method is not found.
     */
    @Inject(method = "getMainPlayerRotInfo",
            at = @At("RETURN"),
            cancellable = true,
            remap = false,
            require = 0)
    private static void vivecraftVSCameraFix$roomLocalMountedPose(
            LivingEntity renderedPlayer,
            float partialTick,
            CallbackInfoReturnable<ClientVRPlayers.RotInfo> cir) {
        // Outside VR, or when the room-local model is off for this player, Vivecraft's pose is
        // returned unchanged.
        if (!VRState.VR_RUNNING || !MountedHudF1Controller.isRoomLocalModelActive(renderedPlayer)) return;

        ClientVRPlayers.RotInfo original = cir.getReturnValue();
        // Without a head position there is no point to measure the offset from, so the original
        // stays.
        if (original == null || original.headPos == null) return;

        try {
            ClientDataHolderVR holder = ClientDataHolderVR.getInstance();
            // Any missing link in the holder, player, VR data, origin or HMD chain skips
            // correction for this frame instead of throwing.
            if (holder == null || holder.vrPlayer == null) return;
            VRData data = holder.vrPlayer.getVRDataWorld();
            if (data == null || data.origin == null || data.hmd == null) return;

            Vec3 hmdWorld = data.hmd.getPosition();
            if (hmdWorld == null) return;

            double hx = vivecraftVSCameraFix$vecComponent(hmdWorld, 0);
            double hy = vivecraftVSCameraFix$vecComponent(hmdWorld, 1);
            double hz = vivecraftVSCameraFix$vecComponent(hmdWorld, 2);
            double ox = vivecraftVSCameraFix$vecComponent(data.origin, 0);
            double oy = vivecraftVSCameraFix$vecComponent(data.origin, 1);
            double oz = vivecraftVSCameraFix$vecComponent(data.origin, 2);

            // Delta is the room-local head target (hmd - origin) minus the current headPos.
            // Example: hmd (10, 65, 20), origin (9, 64, 18) and headPos (0.2, 1.6, 0.1) give
            // target (1, 1, 2) and delta (0.8, -0.6, 1.9).
            float deltaX = (float) (hx - ox - original.headPos.x());
            float deltaY = (float) (hy - oy - original.headPos.y());
            float deltaZ = (float) (hz - oz - original.headPos.z());

            // The returned RotInfo object is not modified; the corrected points go into a copy.
            ClientVRPlayers.RotInfo corrected = vivecraftVSCameraFix$copyRotInfo(original);
            // Adding one delta to every point puts the head exactly on the target while each hand,
            // waist, foot, knee and elbow keeps its offset from the head.
            corrected.headPos = vivecraftVSCameraFix$translate(original.headPos, deltaX, deltaY, deltaZ);
            corrected.mainHandPos = vivecraftVSCameraFix$translate(original.mainHandPos, deltaX, deltaY, deltaZ);
            corrected.offHandPos = vivecraftVSCameraFix$translate(original.offHandPos, deltaX, deltaY, deltaZ);
            corrected.waistPos = vivecraftVSCameraFix$translate(original.waistPos, deltaX, deltaY, deltaZ);
            corrected.rightFootPos = vivecraftVSCameraFix$translate(original.rightFootPos, deltaX, deltaY, deltaZ);
            corrected.leftFootPos = vivecraftVSCameraFix$translate(original.leftFootPos, deltaX, deltaY, deltaZ);
            corrected.rightKneePos = vivecraftVSCameraFix$translate(original.rightKneePos, deltaX, deltaY, deltaZ);
            corrected.leftKneePos = vivecraftVSCameraFix$translate(original.leftKneePos, deltaX, deltaY, deltaZ);
            corrected.rightElbowPos = vivecraftVSCameraFix$translate(original.rightElbowPos, deltaX, deltaY, deltaZ);
            corrected.leftElbowPos = vivecraftVSCameraFix$translate(original.leftElbowPos, deltaX, deltaY, deltaZ);
            // Rotations remain untouched.

            cir.setReturnValue(corrected);
            vivecraftVSCameraFix$logDiagnostics(original, corrected, deltaX, deltaY, deltaZ);
        } catch (Throwable error) {
            long now = System.nanoTime();
            // 5_000_000_000 ns is five seconds; failures inside that window after the last logged
            // one stay silent.
            if (now - vivecraftVSCameraFix$lastErrorNanos > 5_000_000_000L) {
                vivecraftVSCameraFix$lastErrorNanos = now;
                VivecraftVSCameraFix.LOGGER.error("Mounted room-local Vivecraft model correction failed; using Vivecraft's original RotInfo for this frame",
                        error);
            }
        }
    }

    /**
     * Builds a new RotInfo with each listed field assigned from src by reference, so rotations,
     * quaternions and scales are shared objects; the caller then replaces the position fields with
     * new vectors.
     */
    @Unique
    private static ClientVRPlayers.RotInfo vivecraftVSCameraFix$copyRotInfo(ClientVRPlayers.RotInfo src) {
        ClientVRPlayers.RotInfo dst = new ClientVRPlayers.RotInfo();
        dst.seated = src.seated;
        dst.leftHanded = src.leftHanded;
        dst.hmd = src.hmd;
        dst.offHandQuat = src.offHandQuat;
        dst.mainHandQuat = src.mainHandQuat;
        dst.headQuat = src.headQuat;
        dst.offHandRot = src.offHandRot;
        dst.mainHandRot = src.mainHandRot;
        dst.headRot = src.headRot;
        dst.offHandPos = src.offHandPos;
        dst.mainHandPos = src.mainHandPos;
        dst.headPos = src.headPos;
        dst.worldScale = src.worldScale;
        dst.heightScale = src.heightScale;
        dst.fbtMode = src.fbtMode;
        dst.waistPos = src.waistPos;
        dst.waistQuat = src.waistQuat;
        dst.rightFootPos = src.rightFootPos;
        dst.rightFootQuat = src.rightFootQuat;
        dst.leftFootPos = src.leftFootPos;
        dst.leftFootQuat = src.leftFootQuat;
        dst.rightKneePos = src.rightKneePos;
        dst.rightKneeQuat = src.rightKneeQuat;
        dst.leftKneePos = src.leftKneePos;
        dst.leftKneeQuat = src.leftKneeQuat;
        dst.rightElbowPos = src.rightElbowPos;
        dst.rightElbowQuat = src.rightElbowQuat;
        dst.leftElbowPos = src.leftElbowPos;
        dst.leftElbowQuat = src.leftElbowQuat;
        return dst;
    }

    /**
     * Returns a new vector offset by the delta, or null for a null source so untracked points stay
     * absent.
     */
    @Unique
    private static Vector3fc vivecraftVSCameraFix$translate(Vector3fc src, float deltaX, float deltaY, float deltaZ) {
        if (src == null) return null;
        return new Vector3f(src.x() + deltaX, src.y() + deltaY, src.z() + deltaZ);
    }

    /**
     * Reads component 0, 1 or 2 of a Vec3 by reflection; any other index reads z. The three fields
     * are looked up from the class of the first vector passed and cached for all later calls;
     * lookup or access failures propagate to the caller's catch.
     */
    @Unique
    private static double vivecraftVSCameraFix$vecComponent(Vec3 vec, int index) throws Exception {
        if (vivecraftVSCameraFix$vecX == null) {
            Class<?> type = vec.getClass();
            vivecraftVSCameraFix$vecX = vivecraftVSCameraFix$findVecField(type, "x", "f_82479_");
            vivecraftVSCameraFix$vecY = vivecraftVSCameraFix$findVecField(type, "y", "f_82480_");
            vivecraftVSCameraFix$vecZ = vivecraftVSCameraFix$findVecField(type, "z", "f_82481_");
        }
        Field field = index == 0 ? vivecraftVSCameraFix$vecX
                : index == 1 ? vivecraftVSCameraFix$vecY
                : vivecraftVSCameraFix$vecZ;
        return field.getDouble(vec);
    }

    /**
     * Tries the public field under the first name, then under the second on NoSuchFieldException;
     * a miss on both propagates that exception.
     */
    @Unique
    private static Field vivecraftVSCameraFix$findVecField(Class<?> type, String official, String srg) throws Exception {
        try {
            Field field = type.getField(official);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException ignored) {
            Field field = type.getField(srg);
            field.setAccessible(true);
            return field;
        }
    }

    /**
     * Prints raw and corrected head and main-hand positions plus the delta, only when diagnostics
     * are on and the configured interval has passed.
     */
    @Unique
    private static void vivecraftVSCameraFix$logDiagnostics(
            ClientVRPlayers.RotInfo raw,
            ClientVRPlayers.RotInfo room,
            float deltaX,
            float deltaY,
            float deltaZ) {
        if (!MountedHudF1Controller.diagnosticsEnabled()) return;
        long now = System.nanoTime();
        // Seconds become nanoseconds, e.g. 2 s is 2_000_000_000 ns; an interval of zero or less
        // lets every call log.
        long interval = MountedHudF1Controller.diagnosticIntervalSeconds() * 1_000_000_000L;
        if (now - vivecraftVSCameraFix$lastDiagnosticNanos < interval) return;
        vivecraftVSCameraFix$lastDiagnosticNanos = now;

        // Both headPos values are non-null here because the caller returned earlier otherwise;
        // absent main-hand points print as null.
        VivecraftVSCameraFix.LOGGER.info(
                "Mounted Vivecraft model room-local path active rawHead=({},{},{}) roomHead=({},{},{}) rawMainHand=({},{},{}) roomMainHand=({},{},{}) delta=({},{},{}) channel=rotInfoRoomLocal",
                vivecraftVSCameraFix$fmt(raw.headPos.x()), vivecraftVSCameraFix$fmt(raw.headPos.y()), vivecraftVSCameraFix$fmt(raw.headPos.z()),
                vivecraftVSCameraFix$fmt(room.headPos.x()), vivecraftVSCameraFix$fmt(room.headPos.y()), vivecraftVSCameraFix$fmt(room.headPos.z()),
                raw.mainHandPos == null ? "null" : vivecraftVSCameraFix$fmt(raw.mainHandPos.x()),
                raw.mainHandPos == null ? "null" : vivecraftVSCameraFix$fmt(raw.mainHandPos.y()),
                raw.mainHandPos == null ? "null" : vivecraftVSCameraFix$fmt(raw.mainHandPos.z()),
                room.mainHandPos == null ? "null" : vivecraftVSCameraFix$fmt(room.mainHandPos.x()),
                room.mainHandPos == null ? "null" : vivecraftVSCameraFix$fmt(room.mainHandPos.y()),
                room.mainHandPos == null ? "null" : vivecraftVSCameraFix$fmt(room.mainHandPos.z()),
                vivecraftVSCameraFix$fmt(deltaX), vivecraftVSCameraFix$fmt(deltaY), vivecraftVSCameraFix$fmt(deltaZ));
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot, e.g. 1.5 prints as 1.5000.
     */
    @Unique
    private static String vivecraftVSCameraFix$fmt(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }
}
