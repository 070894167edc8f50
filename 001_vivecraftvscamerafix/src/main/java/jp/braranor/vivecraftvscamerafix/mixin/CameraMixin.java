/*
 * Runs after the ship-mounted camera setup on VR render passes and rewrites the camera position,
 * and optionally its rotation. The position comes from the Vivecraft eye pose or from the ship
 * camera, depending on the configured mode, and configured offsets are added to it. The injected
 * handler picks the source, passes it to the shadowed position method and, in the full-pose mode,
 * to the shadowed rotation method. It then hands every position to a throttled diagnostic logger.
 * Failures are caught and logged at most once per five seconds, and both throttles keep their
 * timestamps in static fields shared by every camera instance.
 */
package jp.braranor.vivecraftvscamerafix.mixin;

import java.util.Locale;

import jp.braranor.vivecraftvscamerafix.VivecraftVSCameraFix;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.valkyrienskies.core.api.ships.ClientShip;
import org.vivecraft.client_vr.ClientDataHolderVR;
import org.vivecraft.client_vr.VRData;
import org.vivecraft.client_vr.render.XRCamera;
import org.vivecraft.client_xr.render_pass.RenderPassType;

/**
 * Targets Camera at priority 100; the class is abstract so the shadowed methods below can be
 * declared without bodies.
 */
@Mixin(value = Camera.class, priority = 100)
public abstract class CameraMixin {
    /**
     * Shadowed Camera method taking three doubles; the handler passes it the chosen source
     * position with each configured offset added to the matching component.
     */
    @Shadow
    protected abstract void m_90584_(double x, double y, double z);

    /**
     * Shadowed Camera method taking two floats; it is called only in FULL_VIVECRAFT_POSE, with the
     * eye yaw and the negated eye pitch.
     */
    @Shadow
    protected abstract void m_90572_(float yaw, float pitch);

    /**
     * Hooks the TAIL of setupWithShipMounted without remapping; require = 0 lets the mixin load
     * without error when that method is absent, and then the fix simply never runs.
     */
    @Inject(
            method = "setupWithShipMounted",
            at = @At("TAIL"),
            remap = false,
            require = 0
    )
    private void vivecraftVSCameraFix$restoreVrCamera(
            final BlockGetter area,
            final Entity focusedEntity,
            final boolean thirdPerson,
            final boolean thirdPersonReverse,
            final float partialTicks,
            final ClientShip ship,
            final Vector3dc shipPos,
            final CallbackInfo ci
    ) {
        // The cast through Object is needed for the compiler to accept an instanceof test on the
        // mixin's this; non-XR cameras and vanilla render passes are left exactly as the ship
        // setup made them.
        if (!((Object) this instanceof XRCamera)
                || RenderPassType.isVanilla()
        ) {
            return;
        }

        // The mode is read from config on every call, so a change takes effect on the next frame;
        // DISABLED returns before any VR state is touched.
        final VivecraftVSCameraFix.FixMode mode = VivecraftVSCameraFix.CLIENT_CONFIG.mode.get();
        if (mode == VivecraftVSCameraFix.FixMode.DISABLED) {
            return;
        }

        try {
            final Camera camera = (Camera) (Object) this;
            // Read before either shadowed call runs, so MANUAL_OFFSET and the diagnostics use the
            // value as it stands when the handler starts.
            final Vec3 vsCameraPosition = camera.m_90583_();
            final ClientDataHolderVR holder = ClientDataHolderVR.getInstance();
            // Without a VR player or a current pass there is no eye pose to use, so the frame
            // keeps the ship camera.
            if (holder == null
                    || holder.vrPlayer == null
                    || holder.currentPass == null
            ) {
                return;
            }

            final VRData data = holder.vrPlayer.getVRDataWorld();
            // The eye is looked up for the current render pass, so each pass gets its own eye
            // position.
            final VRData.VRDevicePose pose = data.getEye(holder.currentPass);
            if (pose == null) {
                return;
            }

            final Vec3 vivecraftCameraPosition = pose.getPosition();
            final double offsetX = VivecraftVSCameraFix.CLIENT_CONFIG.offsetX.get();
            final double offsetY = VivecraftVSCameraFix.CLIENT_CONFIG.offsetY.get();
            final double offsetZ = VivecraftVSCameraFix.CLIENT_CONFIG.offsetZ.get();

            final Vec3 correctedPosition;
            // VIVECRAFT_POSITION and FULL_VIVECRAFT_POSE start from the eye position, and
            // MANUAL_OFFSET starts from the ship camera's own value; any other mode returns
            // without changes. Offsets apply in every branch, so MANUAL_OFFSET with a source of
            // (10, 64, 5) and offsetY 0.5 ends at (10, 64.5, 5).
            switch (mode) {
                case VIVECRAFT_POSITION, FULL_VIVECRAFT_POSE -> correctedPosition = vivecraftCameraPosition;
                case MANUAL_OFFSET -> correctedPosition = vsCameraPosition;
                default -> {
                    return;
                }
            }

            this.m_90584_(
                    correctedPosition.f_82479_ + offsetX,
                    correctedPosition.f_82480_ + offsetY,
                    correctedPosition.f_82481_ + offsetZ
            );
            // Only the full-pose mode also replaces rotation, and the pitch is flipped, so a pose
            // pitch of 20 is passed as -20.
            if (mode == VivecraftVSCameraFix.FixMode.FULL_VIVECRAFT_POSE) {
                this.m_90572_(
                        pose.getYaw(),
                        -pose.getPitch()
                );
            }

            // Diagnostics run only after the new position has been applied, and receive the mount
            // data, both candidate positions and the final value.
            vivecraftVSCameraFix$logDiagnostics(
                    mode,
                    focusedEntity,
                    ship,
                    shipPos,
                    vsCameraPosition,
                    vivecraftCameraPosition,
                    correctedPosition.m_82520_(offsetX, offsetY, offsetZ)
            );
        } catch (final Throwable t) {
            // Any throwable ends up here and is logged at most once per 5,000,000,000 ns (five
            // seconds), so a failure that repeats every frame does not flood the log.
            final long now = System.nanoTime();
            // Rate-limit error logging to once every five seconds
            if (now - vivecraftVSCameraFix$lastErrorNanos > 5_000_000_000L) {
                vivecraftVSCameraFix$lastErrorNanos = now;
                VivecraftVSCameraFix.LOGGER.error(
                        "Camera correction failed; leaving the Valkyrien Skies camera unchanged for this frame",
                        t
                );
            }
        }
    }

    @Unique
    private static void vivecraftVSCameraFix$logDiagnostics(
            final VivecraftVSCameraFix.FixMode mode,
            final Entity entity,
            final ClientShip ship,
            final Vector3dc shipPos,
            final Vec3 vsCamera,
            final Vec3 vrCamera,
            final Vec3 finalCamera
    ) {
        // Logs only when diagnostics are enabled and at least diagnosticIntervalSeconds have
        // passed since the last line; an interval of 5 becomes 5,000,000,000 ns, and 0 lets every
        // call log.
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
        // The last three values are the VR eye position minus the ship camera value, per
        // component.
        VivecraftVSCameraFix.LOGGER.info(
                "VR ship camera mode={} entity={} ship={} mount=({},{},{}) vs=({},{},{}) vr=({},{},{}) corrected=({},{},{}) deltaVrVs=({},{},{})",
                mode,
                entity == null ? "null" : entity.m_6095_().toString(),
                ship == null ? "null" : ship.getId(),
                shipPos == null ? "null" : vivecraftVSCameraFix$fmt(shipPos.x()),
                shipPos == null ? "null" : vivecraftVSCameraFix$fmt(shipPos.y()),
                shipPos == null ? "null" : vivecraftVSCameraFix$fmt(shipPos.z()),
                vivecraftVSCameraFix$fmt(vsCamera.f_82479_),
                vivecraftVSCameraFix$fmt(vsCamera.f_82480_),
                vivecraftVSCameraFix$fmt(vsCamera.f_82481_),
                vivecraftVSCameraFix$fmt(vrCamera.f_82479_),
                vivecraftVSCameraFix$fmt(vrCamera.f_82480_),
                vivecraftVSCameraFix$fmt(vrCamera.f_82481_),
                vivecraftVSCameraFix$fmt(finalCamera.f_82479_),
                vivecraftVSCameraFix$fmt(finalCamera.f_82480_),
                vivecraftVSCameraFix$fmt(finalCamera.f_82481_),
                vivecraftVSCameraFix$fmt(vrCamera.f_82479_ - vsCamera.f_82479_),
                vivecraftVSCameraFix$fmt(vrCamera.f_82480_ - vsCamera.f_82480_),
                vivecraftVSCameraFix$fmt(vrCamera.f_82481_ - vsCamera.f_82481_)
        );
    }

    @Unique
    private static String vivecraftVSCameraFix$fmt(final double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale; 1.23456
        // becomes "1.235".
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Both timestamps are static and start at zero, so a single throttle covers all camera
     * instances.
     */
    @Unique
    private static long vivecraftVSCameraFix$lastDiagnosticNanos;

    @Unique
    private static long vivecraftVSCameraFix$lastErrorNanos;
}
