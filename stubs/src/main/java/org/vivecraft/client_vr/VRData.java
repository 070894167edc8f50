package org.vivecraft.client_vr;

import net.minecraft.world.phys.Vec3;

import org.vivecraft.api.data.FBTMode;
import org.vivecraft.client_vr.render.RenderPass;

/**
 * Stand-in for Vivecraft's VRData: the room origin and the device poses in world space. Devices 0
 * and 1 are the controllers, 3 to 9 the trackers (waist, feet, elbows, knees).
 */
public class VRData {
    public Vec3 origin;
    public VRDevicePose hmd;
    public FBTMode fbtMode = FBTMode.ARMS_ONLY;
    public final VRDevicePose[] devices = new VRDevicePose[10];

    /** Both eyes of this stand-in sit at the HMD. */
    public VRDevicePose getEye(final RenderPass pass) {
        return hmd;
    }

    public VRDevicePose getController(final int controller) {
        return devices[controller];
    }

    public VRDevicePose getDevice(final int device) {
        return devices[device];
    }

    public static class VRDevicePose {
        private final Vec3 position;
        private final float yaw;
        private final float pitch;

        public VRDevicePose(final Vec3 position, final float yaw, final float pitch) {
            this.position = position;
            this.yaw = yaw;
            this.pitch = pitch;
        }

        public Vec3 getPosition() {
            return position;
        }

        public float getYaw() {
            return yaw;
        }

        public float getPitch() {
            return pitch;
        }
    }
}
