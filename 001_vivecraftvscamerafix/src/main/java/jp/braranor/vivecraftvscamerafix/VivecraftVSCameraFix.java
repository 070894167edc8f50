/*
 * This Forge mod entry class builds the client config in a single builder pass. Its constructor
 * registers that config and forwards the end phase of each client tick to
 * MountedHudF1Controller.clientTick. The controller reads LOGGER and CLIENT_CONFIG by name through
 * reflection, and reads the config fields by their field names. It also compares mode values by
 * their constant names. Renaming any of these changes the controller's behaviour.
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
    public static final String MOD_ID = "vivecraft_vs_camera_fix";
    /**
     * The controller finds this by the name LOGGER. If it cannot, its log lines go to standard
     * output instead.
     */
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The controller reads this by reflection and throws NoSuchFieldException if it is absent.
     * That exception is caught each tick and the forced state is restored.
     */
    public static final ClientConfig CLIENT_CONFIG;
    public static final ForgeConfigSpec CLIENT_SPEC;

    static {
        // ClientConfig must define its values on the builder before build() runs, since build()
        // produces the spec from what has been defined so far.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        CLIENT_CONFIG = new ClientConfig(builder);
        CLIENT_SPEC = builder.build();
    }

    public VivecraftVSCameraFix() {
        // Registered as a CLIENT config, so the values come from the client-side config file. The
        // controller reads them through each value's get().
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, CLIENT_SPEC);
        // Forge posts ClientTickEvent at START and END of every client tick; the controller runs once
        // per tick, at END.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, event -> {
            if (event.phase == TickEvent.Phase.END) {
                MountedHudF1Controller.clientTick();
            }
        });
        LOGGER.info("Vivecraft Eureka Camera Fix 0.3.9-phase1-hotfix1 loaded");
    }

    /** Camera correction mode. */
    public enum FixMode {
        VIVECRAFT_POSITION,

        /** Also restores the VR HMD yaw and pitch. */
        FULL_VIVECRAFT_POSE,

        /** Keep Valkyrien Skies positions and add a fixed world-space offset. */
        MANUAL_OFFSET,

        DISABLED
    }

    /** Controls Minecraft's HUD only while directly seated on a ValkyrienSkies ship. */
    public enum MountedHudMode {
        /** Keep Vivecraft's configured HAND, WRIST, or HEAD HUD attachment. */
        NORMAL,

        /** Temporarily toggle Minecraft F1 hideGui while mounted. */
        HIDDEN
    }

    /** Controls the local Vivecraft full-body model only while mounted on a ValkyrienSkies ship. */
    public enum MountedPlayerModelMode {
        /** Keep Vivecraft's configured local full-body player model. */
        NORMAL,

        /** Cancel only the local Vivecraft full-body model render while mounted. */
        HIDDEN
    }

    /** Thin wrapper around Forge's type-safe client config value classes. */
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

        /**
         * All values sit inside the camera_fix section that push opens and pop closes. The push
         * and pop calls must stay balanced.
         */
        ClientConfig(ForgeConfigSpec.Builder builder) {
            builder.push("camera_fix");
            // Defaults to MANUAL_OFFSET. The comment lines become the documentation in the
            // generated config file.
            mode = builder
                    .comment(
                            "Camera correction mode.",
                            "MANUAL_OFFSET is the tested default for Eureka helm seats.",
                            "FULL_VIVECRAFT_POSE also restores HMD yaw/pitch.",
                            "MANUAL_OFFSET keeps the Valkyrien Skies camera and adds the XYZ offsets.",
                            "Restart Minecraft after changing this value.")
                    .defineEnum("mode", FixMode.MANUAL_OFFSET);
            offsetX = builder
                    .comment("Additional world-space X offset applied after the selected fix mode.")
                    .defineInRange("offsetX", 0.0D, -32.0D, 32.0D);
            // Unlike offsetX and offsetZ, this offset defaults to 1.8. All three offsets are
            // limited to the range -32 to 32.
            offsetY = builder
                    .comment("Additional world-space Y offset. The tested Eureka/Vivecraft default is 1.8.")
                    .defineInRange("offsetY", 1.8D, -32.0D, 32.0D);
            offsetZ = builder
                    .comment("Additional world-space Z offset applied after the selected fix mode.")
                    .defineInRange("offsetZ", 0.0D, -32.0D, 32.0D);
            playerModelFix = builder
                    .comment(
                            "Rebuild the local Vivecraft full-body pose in the mounted ship's render-local coordinate frame.",
                            "This reduces severe Vivecraft-model vibration on Eureka helm seats.",
                            "Disable this option if another player-model or animation mod behaves incorrectly.")
                    .define("playerModelFix", true);
            mountedPlayerModelMode = builder
                    .comment(
                            "How the local Vivecraft full-body player model behaves while riding a Valkyrien Skies ShipMountingEntity.",
                            "NORMAL: render the local Vivecraft player model normally.",
                            "HIDDEN: cancel only the local VRPlayerRenderer model while mounted. Other players, gameplay, collision, and controls are unchanged.",
                            "HIDDEN is the default because ship/model render updates can cause severe visible jitter or sliding.")
                    .defineEnum("mountedPlayerModelMode", MountedPlayerModelMode.HIDDEN);
            // The controller compares this value's name with "HIDDEN". Both this setting and
            // mountedPlayerModelMode default to HIDDEN, so forcing is on unless the user changes
            // them.
            mountedHudMode = builder
                    .comment(
                            "How Vivecraft's normal HUD behaves while mounted on a Valkyrien Skies ship.",
                            "NORMAL: keep Vivecraft's configured HAND, WRIST, or HEAD attachment.",
                            "HIDDEN: use Minecraft's built-in F1 hideGui flag while riding a Valkyrien Skies ShipMountingEntity. Inventory, chat, and other screens remain visible.",
                            "HIDDEN is the default because mounted HAND/WRIST HUD jitter could not be corrected reliably.")
                    .defineEnum("mountedHudMode", MountedHudMode.HIDDEN);
            // Off by default, so logStatus returns before doing any work.
            diagnostics = builder
                    .comment("Write throttled camera coordinates to latest.log while the fix runs.")
                    .define("diagnostics", false);
            // Limited to 1 to 60 seconds, which the controller multiplies into nanoseconds. Its
            // fallback of 5 matches this default.
            diagnosticIntervalSeconds = builder
                    .comment("Minimum interval between diagnostic log lines.")
                    .defineInRange("diagnosticIntervalSeconds", 5, 1, 60);
            builder.pop();
        }
    }
}
