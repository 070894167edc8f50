package org.vivecraft.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.vivecraft.api.data.FBTMode;
import org.vivecraft.client_vr.ClientDataHolderVR;
import org.vivecraft.client_vr.VRData;
import org.vivecraft.client_vr.VRState;

/** Stand-in for Vivecraft's ClientVRPlayers: the local player's model pose and the VR-player check. */
public class ClientVRPlayers {
    private static final ClientVRPlayers INSTANCE = new ClientVRPlayers();

    public static ClientVRPlayers getInstance() {
        return INSTANCE;
    }

    public boolean isVRPlayer(final Entity entity) {
        // Only the local player counts here, whereas Vivecraft also reports other players it has
        // VR data for.
        return VRState.VR_RUNNING && entity == Minecraft.m_91087_().f_91074_;
    }

    /** Positions relative to the player's position, rotations from the device poses. */
    public static RotInfo getMainPlayerRotInfo(final LivingEntity player, final float partialTick) {
        final VRData data = ClientDataHolderVR.getInstance().vrPlayer.getVRDataWorld();
        final Vec3 base = player.m_20182_();
        // seated, leftHanded, hmd, worldScale and heightScale keep their field defaults here,
        // whereas Vivecraft fills them from the player's data.
        final RotInfo info = new RotInfo();
        info.fbtMode = data.fbtMode;
        info.headPos = position(data.hmd, base);
        info.headQuat = rotation(data.hmd);
        info.headRot = info.headQuat.transform(new Vector3f(0.0F, 0.0F, -1.0F));
        info.mainHandPos = position(data.getController(0), base);
        info.mainHandQuat = rotation(data.getController(0));
        info.mainHandRot = info.mainHandQuat.transform(new Vector3f(0.0F, 0.0F, -1.0F));
        info.offHandPos = position(data.getController(1), base);
        info.offHandQuat = rotation(data.getController(1));
        info.offHandRot = info.offHandQuat.transform(new Vector3f(0.0F, 0.0F, -1.0F));
        if (data.fbtMode != FBTMode.ARMS_ONLY) {
            info.waistPos = position(data.getDevice(3), base);
            info.waistQuat = rotation(data.getDevice(3));
            info.rightFootPos = position(data.getDevice(4), base);
            info.rightFootQuat = rotation(data.getDevice(4));
            info.leftFootPos = position(data.getDevice(5), base);
            info.leftFootQuat = rotation(data.getDevice(5));
        }
        if (data.fbtMode == FBTMode.WITH_JOINTS) {
            info.rightElbowPos = position(data.getDevice(6), base);
            info.rightElbowQuat = rotation(data.getDevice(6));
            info.leftElbowPos = position(data.getDevice(7), base);
            info.leftElbowQuat = rotation(data.getDevice(7));
            info.rightKneePos = position(data.getDevice(8), base);
            info.rightKneeQuat = rotation(data.getDevice(8));
            info.leftKneePos = position(data.getDevice(9), base);
            info.leftKneeQuat = rotation(data.getDevice(9));
        }
        return info;
    }

    private static Vector3f position(final VRData.VRDevicePose pose, final Vec3 base) {
        final Vec3 position = pose.getPosition();
        return new Vector3f((float) (position.f_82479_ - base.f_82479_), (float) (position.f_82480_ - base.f_82480_),
                (float) (position.f_82481_ - base.f_82481_));
    }

    private static Quaternionf rotation(final VRData.VRDevicePose pose) {
        // Roll is always zero here, whereas Vivecraft's quaternions come from each device's full
        // orientation.
        return new Quaternionf().rotationYXZ((float) Math.toRadians(-pose.getYaw()), (float) Math.toRadians(pose.getPitch()), 0.0F);
    }

    public static class RotInfo {
        public boolean seated;
        public boolean leftHanded;
        public int hmd;
        public Quaternionfc offHandQuat;
        public Quaternionfc mainHandQuat;
        public Quaternionfc headQuat;
        public Vector3fc offHandRot;
        public Vector3fc mainHandRot;
        public Vector3fc headRot;
        public Vector3fc offHandPos;
        public Vector3fc mainHandPos;
        public Vector3fc headPos;
        public float worldScale = 1.0F;
        public float heightScale = 1.0F;
        public FBTMode fbtMode;
        public Vector3fc waistPos;
        public Quaternionfc waistQuat;
        public Vector3fc rightFootPos;
        public Quaternionfc rightFootQuat;
        public Vector3fc leftFootPos;
        public Quaternionfc leftFootQuat;
        public Vector3fc rightKneePos;
        public Quaternionfc rightKneeQuat;
        public Vector3fc leftKneePos;
        public Quaternionfc leftKneeQuat;
        public Vector3fc rightElbowPos;
        public Quaternionfc rightElbowQuat;
        public Vector3fc leftElbowPos;
        public Quaternionfc leftElbowQuat;
    }
}
