package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

/** Stand-in for Forge 47's mod loading: constructs a @Mod class and takes the configs it registers. */
public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private String activeModId;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Constructs the mod as Forge does, with its mod id active while the constructor runs. */
    public static <T> T constructMod(final Class<T> modClass) throws ReflectiveOperationException {
        INSTANCE.activeModId = modClass.getAnnotation(Mod.class).value();
        try {
            return modClass.getConstructor().newInstance();
        } finally {
            INSTANCE.activeModId = null;
        }
    }

    public void registerConfig(final ModConfig.Type type, final ForgeConfigSpec spec) {
        ConfigTracker.INSTANCE.trackConfig(new ModConfig(type, spec, activeModId));
    }
}
