package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.Locale;

import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraftforge.common.ForgeConfigSpec;

/** Stand-in for Forge 47's ModConfig: config/<modid>-<type>.toml under the game directory. */
public class ModConfig {
    private final ForgeConfigSpec spec;
    private final Path file;

    public ModConfig(final Type type, final ForgeConfigSpec spec, final String modId) {
        this.spec = spec;
        this.file = Path.of("config", modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
    }

    /** A missing file reads as empty, so every value takes its default. */
    void load() {
        spec.setConfig(new TomlParser().parse(file, FileNotFoundAction.READ_NOTHING));
    }

    public enum Type {
        CLIENT
    }
}
