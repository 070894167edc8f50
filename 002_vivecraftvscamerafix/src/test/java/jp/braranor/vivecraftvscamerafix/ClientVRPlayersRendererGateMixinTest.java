/*
 * Checks that, under the default VANILLA model mode, isVRPlayer reports the local player as not VR
 * only while it sits on a ship.
 */
package jp.braranor.vivecraftvscamerafix;

import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;
import org.vivecraft.client.ClientVRPlayers;

import static jp.braranor.vivecraftvscamerafix.Scene.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientVRPlayersRendererGateMixinTest {
    private static final ClientVRPlayers PLAYERS = ClientVRPlayers.getInstance();

    @Test
    void vanillaMakesTheMountedLocalPlayerANonVrPlayerLoggedOncePerMount() throws Exception {
        Scene.start();
        assertTrue(PLAYERS.isVRPlayer(PLAYER));
        // Two rounds show that the once-per-mount line is armed again after each dismount.
        for (int mount = 0; mount < 2; mount++) {
            Scene.mount();
            final String log = Scene.log(() -> {
                // Two calls in one mount still give one line.
                assertFalse(PLAYERS.isVRPlayer(PLAYER));
                assertFalse(PLAYERS.isVRPlayer(PLAYER));
            });
            assertEquals(1, Scene.count(log, "VECF mounted VANILLA renderer gate active"), log);
            assertFalse(PLAYERS.isVRPlayer(new LocalPlayer()));
            Scene.dismount();
            assertTrue(PLAYERS.isVRPlayer(PLAYER));
        }
        // ROOM_LOCAL turns the gate off, so the seated player stays a VR player.
        Scene.start("mountedPlayerModelMode = \"ROOM_LOCAL\"");
        Scene.mount();
        assertTrue(PLAYERS.isVRPlayer(PLAYER));
    }
}
