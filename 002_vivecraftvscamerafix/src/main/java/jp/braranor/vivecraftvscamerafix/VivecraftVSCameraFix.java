/*
 * Forge mod entry point. A static initializer builds the client config spec once, and the
 * constructor registers it as a CLIENT config and adds a listener so that
 * MountedHudF1Controller.clientTick runs at the end of each client tick. Nested enums name the
 * camera-fix, mounted HUD and mounted player-model modes. ClientConfig defines their entries,
 * defaults and ranges, and the controller reads them through CLIENT_CONFIG.
 */
package jp.braranor.vivecraftvscamerafix;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(VivecraftVSCameraFix.MOD_ID)
public final class VivecraftVSCameraFix {
    public static final String MOD_ID = "vecf";
    public static final Logger LOGGER = LogUtils.getLogger();

    public static final ClientConfig CLIENT_CONFIG;
    public static final ForgeConfigSpec CLIENT_SPEC;

    static {
        final ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // ClientConfig must define its entries before build(), because build() turns the entries
        // defined on the builder into the spec.
        CLIENT_CONFIG = new ClientConfig(builder);
        CLIENT_SPEC = builder.build();
    }

    public VivecraftVSCameraFix() {
        // Registers CLIENT_SPEC as the mod's CLIENT config, so the ConfigValue fields of
        // CLIENT_CONFIG read from that file.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, CLIENT_SPEC);
        // Forge posts ClientTickEvent at START and END of every client tick; the controller runs once
        // per tick, at END.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, event -> {
            if (event.phase == TickEvent.Phase.END) {
                MountedHudF1Controller.clientTick();
            }
        });
        LOGGER.info("Vivecraft Eureka Camera Fix (VECF) 1.1.0-phase3 loaded");
    }

    /**
     * Modes for the mode entry, whose default is MANUAL_OFFSET.
     */
    public enum FixMode {
        VIVECRAFT_POSITION,
        FULL_VIVECRAFT_POSE,
        MANUAL_OFFSET,
        DISABLED
    }

    /**
     * The controller forces hideGui only for HIDDEN and reports LEFT_HAND through
     * isLeftHandHudActive; NORMAL triggers neither.
     */
    public enum MountedHudMode {
        NORMAL,
        LEFT_HAND,
        HIDDEN
    }

    /**
     * While mounted, the controller forces shouldRenderSelf to false for HIDDEN and true for
     * ROOM_LOCAL and VANILLA, and leaves it at its pre-mount value for NORMAL.
     */
    public enum MountedPlayerModelMode {
        NORMAL,
        ROOM_LOCAL,
        VANILLA,
        HIDDEN
    }

    /**
     * The entries live under the camera_fix section; push and pop bracket it, so every define must
     * stay between them.
     */
    public static final class ClientConfig {
        public final ForgeConfigSpec.EnumValue<FixMode> mode;
        public final ForgeConfigSpec.DoubleValue offsetX;
        public final ForgeConfigSpec.DoubleValue offsetY;
        public final ForgeConfigSpec.DoubleValue offsetZ;
        public final ForgeConfigSpec.BooleanValue playerModelFix;
        public final ForgeConfigSpec.EnumValue<MountedPlayerModelMode> mountedPlayerModelMode;
        public final ForgeConfigSpec.EnumValue<MountedHudMode> mountedHudMode;
        public final ForgeConfigSpec.BooleanValue diagnostics;
        public final ForgeConfigSpec.IntValue diagnosticIntervalSeconds;

        ClientConfig(final ForgeConfigSpec.Builder builder) {
            builder.push("camera_fix");
            mode = builder
                .comment(
                    "Camera position correction mode.",
                    "MANUAL_OFFSET is the tested baseline for Eureka helm seats.",
                    "VECF 1.0.0 does not attempt to fix the view-direction snap when mounting or dismounting.",
                    "Restart Minecraft after changing this value."
                )
                .defineEnum("mode", FixMode.MANUAL_OFFSET);
            // All three offsets are bounded to -32..32 by defineInRange; the default is 0 for X
            // and Z and 1.8 for Y.
            offsetX = builder
                .comment("Additional world-space X offset applied after the selected camera fix mode.")
                .defineInRange("offsetX", 0.0, -32.0, 32.0);
            offsetY = builder
                .comment("Additional world-space Y offset. The tested Eureka/Vivecraft baseline is 1.8.")
                .defineInRange("offsetY", 1.8, -32.0, 32.0);
            offsetZ = builder
                .comment("Additional world-space Z offset applied after the selected camera fix mode.")
                .defineInRange("offsetZ", 0.0, -32.0, 32.0);
            // Read by isRoomLocalModelActive with a fallback of true, so it only matters when the
            // model mode is ROOM_LOCAL.
            playerModelFix = builder
                .comment(
                    "Enable the legacy ROOM_LOCAL Vivecraft player-model position correction.",
                    "This option only affects mountedPlayerModelMode=ROOM_LOCAL.",
                    "VANILLA bypasses Vivecraft VRPlayerRenderer instead and does not use RotInfo correction."
                )
                .define("playerModelFix", true);
            mountedPlayerModelMode = builder
                .comment(
                    "How the local player model behaves while riding a Valkyrien Skies ShipMountingEntity.",
                    "VANILLA: bypass Vivecraft's VRPlayerRenderer only for the mounted local player, allowing Minecraft's normal PlayerRenderer path and other later renderer hooks to continue.",
                    "ROOM_LOCAL: legacy experimental Vivecraft RotInfo room-local correction.",
                    "NORMAL: keep Vivecraft's normal mounted VR model path.",
                    "HIDDEN: stable rollback behavior from 0.3.9; hide the complete local self model while mounted.",
                    "VANILLA is the VECF 1.1.0-phase3 default."
                )
                .defineEnum("mountedPlayerModelMode", MountedPlayerModelMode.VANILLA);
            mountedHudMode = builder
                .comment(
                    "How Vivecraft's HUD behaves while mounted on a Valkyrien Skies ship.",
                    "LEFT_HAND: force only Vivecraft's GUI/HUD consumer onto its native controller-1 HAND path while mounted.",
                    "NORMAL: keep Vivecraft's configured HAND, WRIST, or HEAD path.",
                    "HIDDEN: stable rollback behavior from 0.3.9; use Minecraft's F1 hideGui flag while mounted.",
                    "LEFT_HAND does not globally rotate VR poses or mutate the saved Vivecraft HUD-lock setting."
                )
                .defineEnum("mountedHudMode", MountedHudMode.LEFT_HAND);
            // Read by diagnosticsEnabled with a fallback of false; when off, logStatus returns
            // before any timing check.
            diagnostics = builder
                .comment("Write throttled mounted camera/model/HUD diagnostics to latest.log.")
                .define("diagnostics", false);
            // Range 1 to 60 seconds, default 5; the controller converts it to nanoseconds, and the
            // lower bound keeps the interval from reaching zero.
            diagnosticIntervalSeconds = builder
                .comment("Minimum interval between diagnostic log lines.")
                .defineInRange("diagnosticIntervalSeconds", 5, 1, 60);
            builder.pop();
        }
    }
}
