package net.minecraftforge.fml.config;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Forge 47's ConfigTracker: loads each registered config, and again when the host asks. */
public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final List<ModConfig> configs = new ArrayList<>();

    public void trackConfig(final ModConfig config) {
        configs.add(config);
        config.load();
    }

    /** As Forge does when a config file is edited. */
    public void loadConfigs() {
        configs.forEach(ModConfig::load);
    }
}
