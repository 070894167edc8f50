package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;

/** Stand-in for the Minecraft 1.20.1 client singleton, under its runtime (SRG) member names. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** player */
    public LocalPlayer f_91074_;
    /** options */
    public final Options f_91066_ = new Options();

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }
}
