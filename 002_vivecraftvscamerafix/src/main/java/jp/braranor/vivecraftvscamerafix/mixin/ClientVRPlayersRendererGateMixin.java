/*
 * Forces Vivecraft's isVRPlayer check to answer false for entities the controller selects while
 * the local player is ship-mounted, so those entities take the normal renderer; a static flag
 * limits the notice to one log line per mount.
 */
package jp.braranor.vivecraftvscamerafix.mixin;

import jp.braranor.vivecraftvscamerafix.MountedHudF1Controller;
import jp.braranor.vivecraftvscamerafix.VivecraftVSCameraFix;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps Vivecraft's VR-specific body rendering out of the way while the local player is ship-mounted.
 *
 * <p>Returning false for {@code isVRPlayer(Entity)} makes mounted Vivecraft use the normal renderer
 * for entities selected by {@code MountedHudF1Controller.shouldUseVanillaRenderer}.</p>
 */
@Mixin(targets = "org.vivecraft.client.ClientVRPlayers", priority = 2000)
public abstract class ClientVRPlayersRendererGateMixin {
    /**
     * Set on the first forced answer of a mount and cleared whenever isVRPlayer runs while not
     * mounted.
     */
    @Unique private static boolean vivecraftVSCameraFix$loggedForCurrentMount = false;

    @Inject(method = "isVRPlayer(Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0)
    private void vivecraftVSCameraFix$useVanillaRendererWhileMounted(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Not mounted: Vivecraft's own answer stands and the next mount may log again.
        if (!MountedHudF1Controller.isShipMounted()) {
            vivecraftVSCameraFix$loggedForCurrentMount = false;
            return;
        }
        if (!MountedHudF1Controller.shouldUseVanillaRenderer(entity)) return;

        if (!vivecraftVSCameraFix$loggedForCurrentMount) {
            vivecraftVSCameraFix$loggedForCurrentMount = true;
            VivecraftVSCameraFix.LOGGER.info(
                    "VECF mounted VANILLA renderer gate active: treating mounted local player as non-VR for Entity renderer/model queries");
        }
        // Setting the return value at HEAD cancels the original method for this entity.
        cir.setReturnValue(Boolean.FALSE);
    }
}
