package jp.braranor.vivecraftvscamerafix;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ConfigTracker;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3fc;
import org.valkyrienskies.core.api.ships.ClientShip;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.mod.common.entity.ShipMountingEntity;
import org.vivecraft.api.data.FBTMode;
import org.vivecraft.client_vr.ClientDataHolderVR;
import org.vivecraft.client_vr.VRData;
import org.vivecraft.client_vr.VRState;
import org.vivecraft.client_vr.gameplay.VRPlayer;
import org.vivecraft.client_vr.render.RenderPass;
import org.vivecraft.client_vr.settings.VRSettings;
import org.vivecraft.client_xr.render_pass.RenderPassType;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The host's side of the tests, shared by both parts: Forge constructs the mod once, a VR player
 * stands at (10, 64, 20) and can sit on a ship turned 90 degrees about Y, whose seat is at
 * (100, 71, -52) in the world. The room origin stands 0.3 east and 0.2 north of the player.
 */
final class Scene {
    static final Minecraft GAME = Minecraft.m_91087_();
    static final LocalPlayer PLAYER = new LocalPlayer();
    static final ClientDataHolderVR VR = ClientDataHolderVR.getInstance();
    static final ClientShip SHIP = ship(7L);
    static final ShipMountingEntity SEAT = new ShipMountingEntity(SHIP, new Vector3d(2.0, 1.0, 0.0));
    static final Vec3 SEAT_IN_WORLD = new Vec3(100.0, 71.0, -52.0);
    /** Device offsets from the room origin: controllers 0 and 1, then trackers 3 to 9. */
    static final double[][] DEVICES = {{0.4, 1.1, -0.3}, {-0.4, 1.1, -0.2}, {0, 0, 0}, {0.0, 1.0, 0.0}, {0.1, 0.1, 0.0},
            {-0.1, 0.1, 0.0}, {0.3, 1.3, 0.0}, {-0.3, 1.3, 0.0}, {0.1, 0.5, 0.1}, {-0.1, 0.5, 0.1}};
    static String loadLog;

    private Scene() {}

    static ClientShip ship(final long id) {
        return new ClientShip(id, new ShipTransform(new Vector3d(100.0, 70.0, -50.0),
                new Quaterniond().rotationY(Math.toRadians(90.0)), new Vector3d(1.0, 1.0, 1.0)));
    }

    /** Writes the config file with these [camera_fix] lines, constructs the mod or reloads it, then resets the scene. */
    static void start(final String... settings) throws Exception {
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config", VivecraftVSCameraFix.MOD_ID + "-client.toml"),
                "[camera_fix]\n" + String.join("\n", settings) + "\n");
        if (loadLog == null) {
            loadLog = log(() -> {
                try {
                    ModLoadingContext.constructMod(VivecraftVSCameraFix.class);
                } catch (final ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        ConfigTracker.INSTANCE.loadConfigs();
        reset();
    }

    /** Standing, VR running, nothing forced: a tick first lets the mod give back what it forced. */
    static void reset() {
        GAME.f_91074_ = PLAYER;
        ClientDataHolderVR.instance = VR;
        VRState.VR_RUNNING = true;
        VR.vrPlayer = new VRPlayer();
        VR.currentPass = RenderPass.CENTER;
        moveTo(null, new Vec3(10.0, 64.0, 20.0));
        GAME.f_91066_.f_92062_ = false;
        VR.vrSettings.shouldRenderSelf = true;
        VR.vrSettings.vrHudLockMode = VRSettings.HUDLock.WRIST;
        RenderPassType.current = RenderPassType.WORLD_ONLY;
    }

    static void moveTo(final Entity vehicle, final Vec3 feet) {
        PLAYER.vehicle = vehicle;
        PLAYER.position = feet;
        room(feet.m_82520_(0.3, 0.0, -0.2));
        tick();
    }

    static void mount() {
        moveTo(SEAT, SEAT_IN_WORLD);
    }

    static void dismount() {
        moveTo(null, new Vec3(10.0, 64.0, 20.0));
    }

    /** The VR devices, placed around this room origin; the HMD looks 30 degrees left and 10 up. */
    static void room(final Vec3 origin) {
        final VRData data = new VRData();
        data.origin = origin;
        data.fbtMode = FBTMode.WITH_JOINTS;
        data.hmd = new VRData.VRDevicePose(origin.m_82520_(0.2, 1.6, 0.1), 30.0F, -10.0F);
        for (int i = 0; i < DEVICES.length; i++) {
            data.devices[i] = new VRData.VRDevicePose(origin.m_82520_(DEVICES[i][0], DEVICES[i][1], DEVICES[i][2]), 0.0F, 0.0F);
        }
        VR.vrPlayer.worldData = data;
    }

    static void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Valkyrien Skies places the camera at the seated player's feet, then the mod corrects it. */
    static Camera render(final Camera camera) {
        final Vec3 feet = PLAYER.m_20182_();
        camera.setupWithShipMounted(null, PLAYER, false, false, 1.0F, SHIP, new Vector3d(feet.f_82479_, feet.f_82480_, feet.f_82481_));
        return camera;
    }

    /** With mountedHudMode=HIDDEN: a tick's START leaves hideGui alone, its END forces it. */
    static void assertControllerRunsAtTickEnd() {
        PLAYER.vehicle = SEAT;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        assertFalse(GAME.f_91066_.f_92062_);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertTrue(GAME.f_91066_.f_92062_);
    }

    /** With mountedHudMode=HIDDEN: hideGui forced while mounted, also after F1, and back as it was on dismount. */
    static void assertHudHiddenWhileMounted(final boolean before) {
        GAME.f_91066_.f_92062_ = before;
        mount();
        assertTrue(GAME.f_91066_.f_92062_);
        GAME.f_91066_.f_92062_ = false; // F1
        tick();
        assertTrue(GAME.f_91066_.f_92062_);
        dismount();
        assertEquals(before, GAME.f_91066_.f_92062_);
    }

    static String log(final Runnable action) {
        final PrintStream err = System.err;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    static int count(final String text, final String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    static void assertVec(final double x, final double y, final double z, final Vector3fc actual) {
        assertArrayEquals(new double[] {x, y, z}, new double[] {actual.x(), actual.y(), actual.z()}, 1e-4);
    }

    static void assertVec(final double x, final double y, final double z, final Vec3 actual) {
        assertArrayEquals(new double[] {x, y, z}, new double[] {actual.f_82479_, actual.f_82480_, actual.f_82481_}, 1e-6);
    }
}
