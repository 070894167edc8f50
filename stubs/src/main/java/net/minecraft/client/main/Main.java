/*
 * Drives the mod through one ride. Each step rebuilds the VR data around the player's feet and
 * posts a START and an END tick. It then renders a frame that runs the camera setup, reads
 * Vivecraft's pose and GUI pose, and prints them with hideGui, shouldRenderSelf and isVRPlayer.
 */
package net.minecraft.client.main;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoadingContext;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3fc;
import org.valkyrienskies.core.api.ships.ClientShip;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.mod.common.entity.ShipMountingEntity;
import org.vivecraft.api.data.FBTMode;
import org.vivecraft.client.ClientVRPlayers;
import org.vivecraft.client_vr.ClientDataHolderVR;
import org.vivecraft.client_vr.VRData;
import org.vivecraft.client_vr.VRState;
import org.vivecraft.client_vr.gameplay.VRPlayer;
import org.vivecraft.client_vr.gameplay.screenhandlers.GuiHandler;
import org.vivecraft.client_vr.render.RenderPass;
import org.vivecraft.client_vr.render.XRCamera;
import org.vivecraft.client_xr.render_pass.RenderPassType;

/**
 * Example: the host's part of one short ride, standing in for the game. It constructs the @Mod
 * class named by its argument as Forge would, then ticks and renders a VR player who stands, sits
 * down on a rotated ship, presses F1 and gets up again. All it prints is what the mod made of it.
 */
public final class Main {
    private static final Minecraft GAME = Minecraft.m_91087_();
    private static final ClientDataHolderVR VR = ClientDataHolderVR.getInstance();
    private static final XRCamera CAMERA = new XRCamera();

    private Main() {}

    public static void main(final String[] args) throws ReflectiveOperationException {
        // Takes the mod's class name as its only argument, unlike Minecraft's Main, which parses
        // launcher options and starts the client.
        ModLoadingContext.constructMod(Class.forName(args[0]));
        final LocalPlayer player = new LocalPlayer();
        GAME.f_91074_ = player;
        VRState.VR_RUNNING = true;
        VR.vrPlayer = new VRPlayer();
        VR.currentPass = RenderPass.CENTER;
        final ClientShip ship = new ClientShip(7L, new ShipTransform(new Vector3d(100.0, 70.0, -50.0),
                new Quaterniond().rotationY(Math.toRadians(90.0)), new Vector3d(1.0, 1.0, 1.0)));
        final ShipMountingEntity seat = new ShipMountingEntity(ship, new Vector3d(2.0, 1.0, 0.0));
        final Vector3dc seatInWorld = ship.getRenderTransform().getShipToWorld().transformPosition(seat.mountPosInShip, new Vector3d());

        moveTo(player, new Vector3d(10.0, 64.0, 20.0));
        tick();
        frame("standing", player, ship);
        player.vehicle = seat;
        moveTo(player, seatInWorld);
        tick();
        frame("mounted", player, ship);
        GAME.f_91066_.f_92062_ = false;
        tick();
        frame("mounted after F1", player, ship);
        player.vehicle = null;
        moveTo(player, new Vector3d(10.0, 64.0, 20.0));
        tick();
        frame("dismounted", player, ship);
    }

    /** The player stands at the given point, the room origin a little beside it; the devices keep their places in the room. */
    private static void moveTo(final LocalPlayer player, final Vector3dc feet) {
        player.position = new Vec3(feet.x(), feet.y(), feet.z());
        final VRData data = new VRData();
        data.origin = player.position.m_82520_(0.3, 0.0, -0.2);
        data.fbtMode = FBTMode.WITH_JOINTS;
        data.hmd = new VRData.VRDevicePose(data.origin.m_82520_(0.2, 1.6, 0.1), 30.0F, -10.0F);
        final double[][] devices = {{0.4, 1.1, -0.3}, {-0.4, 1.1, -0.2}, {0, 0, 0}, {0.0, 1.0, 0.0}, {0.1, 0.1, 0.0},
                {-0.1, 0.1, 0.0}, {0.3, 1.3, 0.0}, {-0.3, 1.3, 0.0}, {0.1, 0.5, 0.1}, {-0.1, 0.5, 0.1}};
        for (int i = 0; i < devices.length; i++) {
            data.devices[i] = new VRData.VRDevicePose(data.origin.m_82520_(devices[i][0], devices[i][1], devices[i][2]), 30.0F, 0.0F);
        }
        VR.vrPlayer.worldData = data;
    }

    private static void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private static void frame(final String label, final LocalPlayer player, final ClientShip ship) {
        RenderPassType.current = RenderPassType.WORLD_ONLY;
        final Vec3 feet = player.m_20182_();
        CAMERA.setupWithShipMounted(null, player, false, false, 1.0F, ship, new Vector3d(feet.f_82479_, feet.f_82480_, feet.f_82481_));
        final ClientVRPlayers.RotInfo pose = ClientVRPlayers.getMainPlayerRotInfo(player, 1.0F);
        final VRData data = VR.vrPlayer.getVRDataWorld();
        final VRData.VRDevicePose gui = GuiHandler.applyGUIModelView(VR.currentPass);
        System.out.printf(Locale.ROOT, "[%s] camera=%s yaw=%.1f pitch=%.1f head=%s mainHand=%s hideGui=%b shouldRenderSelf=%b isVRPlayer=%b gui=%s%n",
                label, CAMERA.m_90583_(), CAMERA.getYRot(), CAMERA.getXRot(), format(pose.headPos), format(pose.mainHandPos),
                GAME.f_91066_.f_92062_, VR.vrSettings.shouldRenderSelf, ClientVRPlayers.getInstance().isVRPlayer(player),
                gui == data.hmd ? "HMD" : gui == data.getController(1) ? "controller 1" : "controller 0");
    }

    private static String format(final Vector3fc vector) {
        return String.format(Locale.ROOT, "(%.3f, %.3f, %.3f)", vector.x(), vector.y(), vector.z());
    }
}
