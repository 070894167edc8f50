/*
 * Runs once per client tick to detect whether the local player is riding a ship mounting entity.
 * Depending on the configured HUD and player-model modes, it temporarily overrides Minecraft's
 * hideGui option and the VR settings' shouldRenderSelf flag. clientTick reads the game instance,
 * options and player through lazily cached reflection and publishes shipMounted and localPlayer
 * for the public query methods. It then applies or releases each override. Each override saves the
 * value in place when it is first forced and writes it back once the mode stops asking for it, and
 * any failure sends control through restoreBestEffort. Diagnostics and errors are throttled with
 * System.nanoTime stamps.
 */
package jp.braranor.vivecraftvscamerafix;

import static jp.braranor.vivecraftvscamerafix.VivecraftVSCameraFix.CLIENT_CONFIG;
import static jp.braranor.vivecraftvscamerafix.VivecraftVSCameraFix.LOGGER;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import jp.braranor.vivecraftvscamerafix.VivecraftVSCameraFix.MountedHudMode;
import jp.braranor.vivecraftvscamerafix.VivecraftVSCameraFix.MountedPlayerModelMode;
import net.minecraftforge.common.ForgeConfigSpec;

public final class MountedHudF1Controller {
    private static final String MINECRAFT_CLASS = "net.minecraft.client.Minecraft";
    private static final String MOUNT_ENTITY_CLASS = "org.valkyrienskies.mod.common.entity.ShipMountingEntity";
    private static final String VIVECRAFT_DATA_HOLDER_CLASS = "org.vivecraft.client_vr.ClientDataHolderVR";

    /**
     * True while this class owns hideGui; hideGuiBeforeMount holds the value captured when
     * ownership began and is written back on release.
     */
    private static boolean forcingHideGui;
    private static boolean hideGuiBeforeMount;
    /**
     * Same ownership pair for shouldRenderSelf; the captured value survives switches between
     * forced true and forced false while mounted.
     */
    private static boolean forcingRenderSelf;
    private static boolean renderSelfBeforeMount;
    /**
     * Last value pushed to shouldRenderSelf, or null while not forcing; it is only read by the
     * diagnostic log line.
     */
    private static Boolean lastForcedRenderSelf;
    /**
     * Written by clientTick and read by the public query methods; volatile so a reader on another
     * thread sees the latest tick's values.
     */
    private static volatile boolean shipMounted;
    private static volatile Object localPlayer;
    /**
     * Mount state of the previous successful tick, compared with shipMounted for the transition
     * log and the diagnostic throttle; a failing tick does not update it, so the change is
     * reported again later.
     */
    private static boolean lastMounted;
    /**
     * Both nanoTime stamps start at zero and are only compared by difference.
     */
    private static long lastDiagnosticNanos;
    private static long lastErrorNanos;

    /**
     * Reflection handles, resolved on first use and reused; a handle left null by a failed lookup
     * is retried on the next call.
     */
    private static Method minecraftGetInstanceMethod;
    private static Field minecraftPlayerField;
    private static Field minecraftOptionsField;
    private static Field optionsHideGuiField;
    private static Method playerGetVehicleMethod;
    private static Class<?> mountingEntityClass;
    private static Method vivecraftGetInstanceMethod;
    private static Field vivecraftSettingsField;
    private static Field shouldRenderSelfField;

    private MountedHudF1Controller() {
    }

    /**
     * Order matters: the player and vehicle are read before the overrides are applied, and
     * lastMounted is updated only after the transition log and logStatus, both of which compare it
     * with the new shipMounted. Any Throwable restores the saved values and is logged at most once
     * per five seconds.
     */
    public static void clientTick() {
        Object minecraft = null;
        try {
            minecraft = getMinecraftInstance();
            final Object options = getMinecraftOptions(minecraft);
            final Object player = getMinecraftPlayer(minecraft);
            // Published even when null, so isMountedLocalPlayer stops matching once there is no
            // player.
            localPlayer = player;

            final Object vehicle = getVehicle(player);
            // A null vehicle yields false, so dismounting clears the mounted state.
            shipMounted = isShipMountingEntity(vehicle);

            final MountedHudMode hudMode = getEnumConfig(CLIENT_CONFIG.mountedHudMode, MountedHudMode.LEFT_HAND);
            final MountedPlayerModelMode modelMode = getEnumConfig(CLIENT_CONFIG.mountedPlayerModelMode, MountedPlayerModelMode.VANILLA);

            // The HUD is hidden only for HIDDEN while mounted; LEFT_HAND, NORMAL or not mounted
            // all release an earlier override.
            applyHudState(options, shipMounted && hudMode == MountedHudMode.HIDDEN);
            // Example: mounted with HIDDEN gives FALSE, with ROOM_LOCAL or VANILLA gives TRUE, and
            // with NORMAL stays null so the pre-mount value is restored; not mounted always stays
            // null.
            Boolean desiredSelfRender = null;
            if (shipMounted) {
                if (modelMode == MountedPlayerModelMode.HIDDEN) {
                    desiredSelfRender = Boolean.FALSE;
                } else if (modelMode == MountedPlayerModelMode.ROOM_LOCAL || modelMode == MountedPlayerModelMode.VANILLA) {
                    desiredSelfRender = Boolean.TRUE;
                }
            }
            applySelfModelState(desiredSelfRender);

            if (lastMounted != shipMounted) {
                // Reads the live flag rather than the desired one, so the log shows what the
                // settings hold after applySelfModelState.
                final boolean actualRenderSelf = getShouldRenderSelf();
                LOGGER.info(
                    "VECF mount state changed mounted={} hudMode={} modelMode={} shouldRenderSelf={}",
                    shipMounted,
                    hudMode,
                    modelMode,
                    actualRenderSelf
                );
            }

            logStatus(hudMode, modelMode, vehicle, options);
            lastMounted = shipMounted;
        } catch (final Throwable error) {
            restoreBestEffort(minecraft);
            logError(error);
        }
    }

    public static boolean isShipMounted() {
        return shipMounted;
    }

    public static boolean isMountedLocalPlayer(final Object renderedPlayer) {
        // Identity comparison with the player captured on the last tick; any other rendered
        // player, or null, never counts as the mounted local one.
        return shipMounted && renderedPlayer != null && renderedPlayer == localPlayer;
    }

    public static boolean isRoomLocalModelActive(final Object renderedPlayer) {
        // Needs all three: the mounted local player, playerModelFix on (default true) and the
        // ROOM_LOCAL mode.
        return isMountedLocalPlayer(renderedPlayer)
            && getBooleanConfig(CLIENT_CONFIG.playerModelFix, true)
            && getEnumConfig(CLIENT_CONFIG.mountedPlayerModelMode, MountedPlayerModelMode.VANILLA)
                == MountedPlayerModelMode.ROOM_LOCAL;
    }

    public static boolean shouldUseVanillaRenderer(final Object renderedPlayer) {
        return isMountedLocalPlayer(renderedPlayer)
            && getEnumConfig(CLIENT_CONFIG.mountedPlayerModelMode, MountedPlayerModelMode.VANILLA)
                == MountedPlayerModelMode.VANILLA;
    }

    public static boolean diagnosticsEnabled() {
        return getBooleanConfig(CLIENT_CONFIG.diagnostics, false);
    }

    public static int diagnosticIntervalSeconds() {
        return getIntConfig(CLIENT_CONFIG.diagnosticIntervalSeconds, 5);
    }

    /**
     * Returns the fallback when the value object is null, when get yields null or when get throws;
     * the boolean and int readers below follow the same rule.
     */
    private static <T extends Enum<T>> T getEnumConfig(final ForgeConfigSpec.ConfigValue<T> value, final T fallback) {
        try {
            final T resolved = value == null ? null : value.get();
            return resolved == null ? fallback : resolved;
        } catch (final Throwable ignored) {
            return fallback;
        }
    }

    private static boolean getBooleanConfig(final ForgeConfigSpec.ConfigValue<Boolean> value, final boolean fallback) {
        try {
            final Boolean resolved = value == null ? null : value.get();
            return resolved == null ? fallback : resolved;
        } catch (final Throwable ignored) {
            return fallback;
        }
    }

    private static int getIntConfig(final ForgeConfigSpec.ConfigValue<Integer> value, final int fallback) {
        try {
            final Integer resolved = value == null ? null : value.get();
            return resolved == null ? fallback : resolved;
        } catch (final Throwable ignored) {
            return fallback;
        }
    }

    public static boolean isLeftHandHudActive() {
        // The fallback matches the config default, so an unreadable config still reports a
        // left-hand HUD while mounted.
        return shipMounted && getEnumConfig(CLIENT_CONFIG.mountedHudMode, MountedHudMode.LEFT_HAND) == MountedHudMode.LEFT_HAND;
    }

    /**
     * The first forced tick captures the current hideGui value; later ticks only rewrite it if it
     * has gone back to false. On release, the captured value is written once and ownership ends;
     * without ownership the options are left untouched.
     */
    private static void applyHudState(final Object options, final boolean hideWhileMounted) throws Exception {
        if (hideWhileMounted) {
            if (!forcingHideGui) {
                hideGuiBeforeMount = getHideGui(options);
                forcingHideGui = true;
            }
            if (!getHideGui(options)) {
                setHideGui(options, true);
            }
            return;
        }

        if (forcingHideGui) {
            setHideGui(options, hideGuiBeforeMount);
            forcingHideGui = false;
        }
    }

    /**
     * Null means no override is wanted. The current value is read on every forced tick, but it is
     * stored only when forcing starts, and a write happens only when it differs from the desired
     * value.
     */
    private static void applySelfModelState(final Boolean desiredValue) throws Exception {
        if (desiredValue != null) {
            final boolean current = getShouldRenderSelf();
            if (!forcingRenderSelf) {
                renderSelfBeforeMount = current;
                forcingRenderSelf = true;
            }
            if (current != desiredValue) {
                setShouldRenderSelf(desiredValue);
            }
            lastForcedRenderSelf = desiredValue;
            return;
        }

        if (forcingRenderSelf) {
            setShouldRenderSelf(renderSelfBeforeMount);
            forcingRenderSelf = false;
            lastForcedRenderSelf = null;
        }
    }

    /**
     * Accepts only a static zero-argument method under either name; if none is found it throws,
     * which sends clientTick into restoreBestEffort.
     */
    private static Object getMinecraftInstance() throws Exception {
        if (minecraftGetInstanceMethod == null) {
            final Class<?> minecraftClass = Class.forName(MINECRAFT_CLASS);
            minecraftGetInstanceMethod = findStaticZeroArgMethod(minecraftClass, "getInstance", "m_91087_");
        }
        if (minecraftGetInstanceMethod == null) {
            throw new NoSuchMethodException("Minecraft.getInstance/m_91087_");
        }
        return minecraftGetInstanceMethod.invoke(null);
    }

    private static Object getMinecraftPlayer(final Object minecraft) throws Exception {
        if (minecraft == null) {
            return null;
        }
        if (minecraftPlayerField == null) {
            // Searches the runtime class and its superclasses under either name; if neither exists
            // the field stays null and this returns null.
            minecraftPlayerField = findField(minecraft.getClass(), "player", "f_91074_");
        }
        return minecraftPlayerField == null ? null : minecraftPlayerField.get(minecraft);
    }

    private static Object getMinecraftOptions(final Object minecraft) throws Exception {
        if (minecraft == null) {
            return null;
        }
        if (minecraftOptionsField == null) {
            minecraftOptionsField = findField(minecraft.getClass(), "options", "f_91066_");
        }
        return minecraftOptionsField == null ? null : minecraftOptionsField.get(minecraft);
    }

    private static Object getVehicle(final Object player) throws Exception {
        if (player == null) {
            return null;
        }
        // Re-resolved when the cached method's declaring class is not a supertype of the current
        // player's class.
        if (playerGetVehicleMethod == null || !playerGetVehicleMethod.getDeclaringClass().isAssignableFrom(player.getClass())) {
            playerGetVehicleMethod = findZeroArgMethod(player.getClass(), "getVehicle", "m_20202_");
        }
        return playerGetVehicleMethod == null ? null : playerGetVehicleMethod.invoke(player);
    }

    private static boolean isShipMountingEntity(final Object vehicle) throws Exception {
        if (vehicle == null) {
            return false;
        }
        if (mountingEntityClass == null) {
            // Loaded through the vehicle's class loader without initialization; if the class
            // cannot be found, Class.forName throws and the exception propagates to clientTick.
            mountingEntityClass = Class.forName(MOUNT_ENTITY_CLASS, false, vehicle.getClass().getClassLoader());
        }
        return mountingEntityClass.isInstance(vehicle);
    }

    /**
     * Null options read as false, but a missing field throws instead of returning a default.
     */
    private static boolean getHideGui(final Object options) throws Exception {
        if (options == null) {
            return false;
        }
        final Field field = getHideGuiField(options);
        if (field == null) {
            throw new NoSuchFieldException("Options.hideGui/f_92062_");
        }
        return field.getBoolean(options);
    }

    private static void setHideGui(final Object options, final boolean value) throws Exception {
        if (options == null) {
            return;
        }
        final Field field = getHideGuiField(options);
        if (field == null) {
            throw new NoSuchFieldException("Options.hideGui/f_92062_");
        }
        field.setBoolean(options, value);
    }

    private static Field getHideGuiField(final Object options) {
        if (optionsHideGuiField == null && options != null) {
            optionsHideGuiField = findField(options.getClass(), "hideGui", "f_92062_");
        }
        return optionsHideGuiField;
    }

    /**
     * Returns null when the holder is null or vrSettings is not found; callers then read
     * shouldRenderSelf as false and skip writes.
     */
    private static Object getVivecraftSettings() throws Exception {
        if (vivecraftGetInstanceMethod == null) {
            final Class<?> holderClass = Class.forName(VIVECRAFT_DATA_HOLDER_CLASS);
            vivecraftGetInstanceMethod = findStaticZeroArgMethod(holderClass, "getInstance");
        }
        if (vivecraftGetInstanceMethod == null) {
            throw new NoSuchMethodException("ClientDataHolderVR.getInstance");
        }
        final Object holder = vivecraftGetInstanceMethod.invoke(null);
        if (holder == null) {
            return null;
        }
        if (vivecraftSettingsField == null) {
            vivecraftSettingsField = findField(holder.getClass(), "vrSettings");
        }
        return vivecraftSettingsField == null ? null : vivecraftSettingsField.get(holder);
    }

    private static boolean getShouldRenderSelf() throws Exception {
        final Object settings = getVivecraftSettings();
        if (settings == null) {
            return false;
        }
        final Field field = getShouldRenderSelfField(settings);
        if (field == null) {
            throw new NoSuchFieldException("VRSettings.shouldRenderSelf");
        }
        return field.getBoolean(settings);
    }

    private static void setShouldRenderSelf(final boolean value) throws Exception {
        final Object settings = getVivecraftSettings();
        if (settings == null) {
            return;
        }
        final Field field = getShouldRenderSelfField(settings);
        if (field == null) {
            throw new NoSuchFieldException("VRSettings.shouldRenderSelf");
        }
        field.setBoolean(settings, value);
    }

    private static Field getShouldRenderSelfField(final Object settings) {
        if (shouldRenderSelfField == null && settings != null) {
            shouldRenderSelfField = findField(settings.getClass(), "shouldRenderSelf");
        }
        return shouldRenderSelfField;
    }

    /**
     * Each restore runs in its own try and its failures are swallowed. The forcing flags are
     * cleared regardless, so the next forced tick captures fresh values instead of restoring stale
     * ones.
     */
    private static void restoreBestEffort(final Object minecraft) {
        try {
            if (forcingHideGui && minecraft != null) {
                setHideGui(getMinecraftOptions(minecraft), hideGuiBeforeMount);
            }
        } catch (final Throwable ignored) {
        }
        forcingHideGui = false;

        try {
            if (forcingRenderSelf) {
                setShouldRenderSelf(renderSelfBeforeMount);
            }
        } catch (final Throwable ignored) {
        }
        forcingRenderSelf = false;
        lastForcedRenderSelf = null;
    }

    private static void logStatus(
        final MountedHudMode hudMode,
        final MountedPlayerModelMode modelMode,
        final Object vehicle,
        final Object options
    ) throws Exception {
        if (!diagnosticsEnabled()) {
            return;
        }
        // Example with a 5 s interval: while the mount state is unchanged, a line is logged at
        // most every 5 s; a tick where lastMounted differs from shipMounted passes both checks and
        // logs at once.
        final long now = System.nanoTime();
        // The config range of 1 to 60 s gives 1e9 to 6e10 ns; the long literal keeps the product
        // in long.
        final long interval = diagnosticIntervalSeconds() * 1_000_000_000L;
        if (!lastMounted && !shipMounted && now - lastDiagnosticNanos < interval) {
            return;
        }
        if (lastMounted == shipMounted && now - lastDiagnosticNanos < interval) {
            return;
        }

        lastDiagnosticNanos = now;
        final boolean actualRenderSelf = getShouldRenderSelf();
        LOGGER.info(
            "Mounted presentation mounted={} vehicle={} hudMode={} modelMode={} hideGui={} forcedRenderSelf={} shouldRenderSelf={}",
            shipMounted,
            vehicle == null ? "null" : vehicle.getClass().getName(),
            hudMode,
            modelMode,
            options != null && getHideGui(options),
            lastForcedRenderSelf,
            actualRenderSelf
        );
    }

    private static void logError(final Throwable error) {
        final long now = System.nanoTime();
        // Errors are logged at most once per five seconds; errors inside that window are dropped
        // without a log line.
        if (now - lastErrorNanos < 5_000_000_000L) {
            return;
        }
        lastErrorNanos = now;
        LOGGER.error("Mounted presentation controller failed; restored the previous HUD/model state where possible", error);
    }

    /**
     * Walks from the given class up through its superclasses and tries every name at each level,
     * so a declaration lower in the hierarchy wins. It returns the first match, made accessible,
     * or null.
     */
    private static Field findField(Class<?> type, final String... names) {
        while (type != null) {
            for (final String name : names) {
                try {
                    final Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (final ReflectiveOperationException ignored) {
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * getDeclaredMethod with no parameter types, so only zero-argument methods match; the search
     * order is the same as in findField.
     */
    private static Method findZeroArgMethod(Class<?> type, final String... names) {
        while (type != null) {
            for (final String name : names) {
                try {
                    final Method method = type.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return method;
                } catch (final ReflectiveOperationException ignored) {
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * A non-static first match is rejected rather than skipped, so the search does not continue to
     * superclasses.
     */
    private static Method findStaticZeroArgMethod(final Class<?> type, final String... names) {
        final Method method = findZeroArgMethod(type, names);
        return (method == null || !Modifier.isStatic(method.getModifiers())) ? null : method;
    }
}
