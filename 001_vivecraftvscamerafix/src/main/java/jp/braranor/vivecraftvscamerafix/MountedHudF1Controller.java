/*
 * Each client tick, this class works out whether the local player sits directly on a ship mounting
 * entity. If so, and the config asks for it, it forces Minecraft's hideGui option on and
 * Vivecraft's shouldRenderSelf setting off. It saves each original value on the first forced tick
 * and writes it back once forcing ends. Every lookup is reflective, trying a readable name and
 * then an alternate name, and found members are cached in static fields. A throwable anywhere in
 * the tick leads to a best-effort restore and rate-limited error logging. The volatile mount state
 * is exposed through two public accessors.
 */
package jp.braranor.vivecraftvscamerafix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.regex.Matcher;

/** Applies F1 hideGui only while directly seated on a ValkyrienSkies ShipMountingEntity. */
public final class MountedHudF1Controller {
    private static final String MINECRAFT_CLASS = "net.minecraft.client.Minecraft";
    private static final String MOUNT_ENTITY_CLASS = "org.valkyrienskies.mod.common.entity.ShipMountingEntity";
    private static final String MOD_MAIN_CLASS = "jp.braranor.vivecraftvscamerafix.VivecraftVSCameraFix";
    private static final String VIVECRAFT_DATA_HOLDER_CLASS = "org.vivecraft.client_vr.ClientDataHolderVR";
    /**
     * While forcingHideGui is true, this class owns hideGui, and hideGuiBeforeMount holds the
     * value to put back. That saved value only means something while the flag is set.
     */
    private static boolean forcingHideGui;
    private static boolean hideGuiBeforeMount;
    private static boolean forcingHideSelfModel;
    private static boolean renderSelfBeforeMount;
    /**
     * These are volatile so that callers of isShipMounted and isMountedLocalPlayer see the latest
     * tick's write without locking.
     */
    private static volatile boolean shipMounted;
    private static volatile Object localPlayer;
    /**
     * Holds the mount state from the last tick that finished without error, so logStatus can log
     * at once when the state changes.
     */
    private static boolean lastMounted;
    /**
     * Set on every tick and only reported in the diagnostic line.
     */
    private static boolean eventSeen;
    /**
     * System.nanoTime stamps used to throttle the diagnostic log and the error log.
     */
    private static long lastDiagnosticNanos;
    private static long lastErrorNanos;

    // Reflection lookups are cached across ticks.
    private static Method minecraftGetInstanceMethod;
    private static Field minecraftPlayerField;
    private static Field minecraftOptionsField;
    private static Field optionsHideGuiField;
    private static Method playerGetVehicleMethod;
    /**
     * Loaded through the class loader of the first non-null vehicle and then reused.
     */
    private static Class<?> mountingEntityClass;
    private static Field clientConfigField;
    private static Field loggerField;
    private static Method vivecraftGetInstanceMethod;
    private static Field vivecraftSettingsField;
    private static Field shouldRenderSelfField;

    private MountedHudF1Controller() {}

    /**
     * The order matters. Config is read first, then the options, player and vehicle, and
     * shipMounted is derived. The HUD and model are applied next, then logStatus runs while
     * lastMounted still holds the previous tick's value. A throw at any step skips the rest and
     * restores whatever is being forced.
     */
    public static void clientTick() {
        eventSeen = true;
        boolean hudHideRequested = false;
        boolean selfModelHideRequested = false;
        Object minecraft = null;
        try {
            minecraft = getMinecraftInstance();
            // The enum is compared by its toString name. A null config value becomes "", so it
            // never counts as HIDDEN.
            hudHideRequested = "HIDDEN".equals(getConfigEnumName("mountedHudMode"));
            selfModelHideRequested = "HIDDEN".equals(getConfigEnumName("mountedPlayerModelMode"));
            Object options = getMinecraftOptions(minecraft);
            Object player = getMinecraftPlayer(minecraft);
            // With no player, as when no world is loaded, the vehicle is null and shipMounted is
            // false, so any forced state is put back on this same tick.
            localPlayer = player;
            Object vehicle = getVehicle(player);
            shipMounted = isShipMountingEntity(vehicle);
            // Example: HUD mode HIDDEN, model mode NORMAL, seated on a ship gives hideGui true and
            // hideSelfModel false.
            boolean hideGui = hudHideRequested && shipMounted;
            boolean hideSelfModel = selfModelHideRequested && shipMounted;

            applyHudState(options, hideGui);
            applySelfModelState(hideSelfModel);
            logStatus(hudHideRequested, selfModelHideRequested, hideGui, hideSelfModel, vehicle, options);
            // Updated after logStatus, so the change check there compares this tick against the
            // previous one.
            lastMounted = shipMounted;
        } catch (Throwable throwable) {
            restoreBestEffort(minecraft);
            logError(throwable);
        }
    }

    public static boolean isShipMounted() {
        return shipMounted;
    }

    public static boolean isMountedLocalPlayer(Object player) {
        // Matches by object identity against the player seen on the last tick.
        return shipMounted && player != null && player == localPlayer;
    }

    /**
     * The value is saved only on the first forced tick. Example: the user had hideGui false, then
     * mounts. False is saved and true is written. Pressing F1 while mounted is undone next tick.
     * Dismounting writes false back.
     */
    private static void applyHudState(Object options, boolean shouldHide)
            throws Exception {
        if (shouldHide) {
            if (!forcingHideGui) {
                hideGuiBeforeMount = getHideGui(options);
                forcingHideGui = true;
            }
            // Writing again on every forced tick keeps the HUD hidden even if the user toggles F1
            // while seated.
            if (!getHideGui(options)) {
                setHideGui(options, true);
            }
        } else if (forcingHideGui) {
            setHideGui(options, hideGuiBeforeMount);
            forcingHideGui = false;
        }
    }

    private static void applySelfModelState(boolean shouldHide) throws Exception {
        // Read before the branch, so the Vivecraft lookup runs and can throw on every tick, even
        // when nothing is being forced.
        boolean shouldRenderSelf = getShouldRenderSelf();
        if (shouldHide) {
            if (!forcingHideSelfModel) {
                renderSelfBeforeMount = shouldRenderSelf;
                forcingHideSelfModel = true;
            }
            if (shouldRenderSelf) {
                setShouldRenderSelf(false);
            }
        } else if (forcingHideSelfModel) {
            setShouldRenderSelf(renderSelfBeforeMount);
            forcingHideSelfModel = false;
        }
    }

    /**
     * Throws when neither name resolves to a static zero-argument method. clientTick's catch turns
     * that into a restore.
     */
    private static Object getMinecraftInstance() throws Exception {
        if (minecraftGetInstanceMethod == null) {
            Class<?> type = Class.forName(MINECRAFT_CLASS);
            minecraftGetInstanceMethod = findStaticZeroArgMethod(type, "getInstance", "m_91087_");
        }
        if (minecraftGetInstanceMethod == null) {
            throw new NoSuchMethodException("Minecraft.getInstance/m_91087_");
        }
        return minecraftGetInstanceMethod.invoke(null);
    }

    private static Object getMinecraftPlayer(Object minecraft) throws Exception {
        // A null instance yields null. The field is then searched from the instance's runtime
        // class upward.
        if (minecraft == null) {
            return null;
        }
        if (minecraftPlayerField == null) {
            minecraftPlayerField = findField(minecraft.getClass(), "player", "f_91074_");
        }
        return minecraftPlayerField == null ? null : minecraftPlayerField.get(minecraft);
    }

    private static Object getMinecraftOptions(Object minecraft) throws Exception {
        if (minecraft == null) {
            return null;
        }
        if (minecraftOptionsField == null) {
            minecraftOptionsField = findField(minecraft.getClass(), "options", "f_91066_");
        }
        return minecraftOptionsField == null ? null : minecraftOptionsField.get(minecraft);
    }

    private static Object getVehicle(Object player) throws Exception {
        if (player == null) {
            return null;
        }
        // The cached method is found again when the current player object's class does not extend
        // the class that declared it.
        if (playerGetVehicleMethod == null
                || !playerGetVehicleMethod.getDeclaringClass().isAssignableFrom(player.getClass())) {
            playerGetVehicleMethod = findZeroArgMethod(player.getClass(), "getVehicle", "m_20202_");
        }
        return playerGetVehicleMethod == null ? null : playerGetVehicleMethod.invoke(player);
    }

    /**
     * Class.forName with initialize false loads the class without running its static initializers.
     * If the class is absent, the exception reaches clientTick's catch.
     */
    private static boolean isShipMountingEntity(Object vehicle) throws Exception {
        if (vehicle == null) {
            return false;
        }
        if (mountingEntityClass == null) {
            mountingEntityClass = Class.forName(MOUNT_ENTITY_CLASS, false,
                    vehicle.getClass().getClassLoader());
        }
        return mountingEntityClass.isInstance(vehicle);
    }

    /**
     * Null options read as false, but a missing field is an error rather than a silent false.
     */
    private static boolean getHideGui(Object options)
            throws Exception {
        if (options == null) {
            return false;
        }
        Field field = getHideGuiField(options);
        if (field == null) {
            throw new NoSuchFieldException("Options.hideGui/f_92062_");
        }
        return field.getBoolean(options);
    }

    /**
     * Null options are skipped quietly, unlike a missing field, which throws.
     */
    private static void setHideGui(Object options, boolean value)
            throws Exception {
        if (options == null) {
            return;
        }
        Field field = getHideGuiField(options);
        if (field == null) {
            throw new NoSuchFieldException("Options.hideGui/f_92062_");
        }
        field.setBoolean(options, value);
    }

    /**
     * Resolved from the first non-null options object and reused after that.
     */
    private static Field getHideGuiField(Object options) {
        if (optionsHideGuiField == null && options != null) {
            optionsHideGuiField = findField(options.getClass(), "hideGui", "f_92062_");
        }
        return optionsHideGuiField;
    }

    private static Object getClientConfig() throws Exception {
        Class<?> mainClass = Class.forName(MOD_MAIN_CLASS);
        if (clientConfigField == null) {
            clientConfigField = findField(mainClass, "CLIENT_CONFIG");
        }
        if (clientConfigField == null) {
            throw new NoSuchFieldException("VivecraftVSCameraFix.CLIENT_CONFIG");
        }
        return clientConfigField.get(null);
    }

    /**
     * Neither the config field nor its get() method is cached here, so both are looked up on each
     * call. A null config value returns null.
     */
    private static Object getConfigValue(String fieldName) throws Exception {
        Object config = getClientConfig();
        Field field = findField(config.getClass(), fieldName);
        if (field == null) {
            throw new NoSuchFieldException("ClientConfig." + fieldName);
        }
        Object configValue = field.get(config);
        if (configValue == null) {
            return null;
        }
        Method getMethod = findZeroArgMethod(configValue.getClass(), "get");
        if (getMethod == null) {
            throw new NoSuchMethodException(configValue.getClass().getName() + ".get()");
        }
        return getMethod.invoke(configValue);
    }

    private static String getConfigEnumName(String fieldName) throws Exception {
        Object value = getConfigValue(fieldName);
        // A null value maps to "", which never equals any mode name.
        return value == null ? "" : value.toString();
    }

    private static boolean getConfigBoolean(String fieldName) throws Exception {
        Object value = getConfigValue(fieldName);
        // A missing or non-Boolean value reads as false, which turns diagnostics off.
        return value instanceof Boolean && (Boolean) value;
    }

    private static int getConfigInt(String fieldName) throws Exception {
        Object value = getConfigValue(fieldName);
        // A non-Number value falls back to 5, the same as the config's default interval.
        return value instanceof Number ? ((Number) value).intValue() : 5;
    }

    private static Object getVivecraftDataHolder() throws Exception {
        Class<?> holderClass = Class.forName(VIVECRAFT_DATA_HOLDER_CLASS);
        if (vivecraftGetInstanceMethod == null) {
            vivecraftGetInstanceMethod = findStaticZeroArgMethod(holderClass, "getInstance");
        }
        if (vivecraftGetInstanceMethod == null) {
            throw new NoSuchMethodException("ClientDataHolderVR.getInstance()");
        }
        return vivecraftGetInstanceMethod.invoke(null);
    }

    private static Object getVivecraftSettings() throws Exception {
        Object holder = getVivecraftDataHolder();
        if (holder == null) {
            // A missing Vivecraft instance throws here. The throw goes through the tick's catch,
            // which restores the HUD at once and the model setting once the instance is back.
            throw new IllegalStateException("ClientDataHolderVR instance is null");
        }
        if (vivecraftSettingsField == null) {
            vivecraftSettingsField = findField(holder.getClass(), "vrSettings");
        }
        if (vivecraftSettingsField == null) {
            throw new NoSuchFieldException("ClientDataHolderVR.vrSettings");
        }
        return vivecraftSettingsField.get(holder);
    }

    /**
     * Shares the field cache with setShouldRenderSelf. Null settings throw here, while the setter
     * returns quietly on null.
     */
    private static boolean getShouldRenderSelf() throws Exception {
        Object settings = getVivecraftSettings();
        if (settings == null) {
            throw new IllegalStateException("VRSettings is null");
        }
        if (shouldRenderSelfField == null) {
            shouldRenderSelfField = findField(settings.getClass(), "shouldRenderSelf");
        }
        if (shouldRenderSelfField == null) {
            throw new NoSuchFieldException("VRSettings.shouldRenderSelf");
        }
        return shouldRenderSelfField.getBoolean(settings);
    }

    private static void setShouldRenderSelf(boolean value) throws Exception {
        Object settings = getVivecraftSettings();
        if (settings == null) {
            return;
        }
        if (shouldRenderSelfField == null) {
            shouldRenderSelfField = findField(settings.getClass(), "shouldRenderSelf");
        }
        if (shouldRenderSelfField == null) {
            throw new NoSuchFieldException("VRSettings.shouldRenderSelf");
        }
        shouldRenderSelfField.setBoolean(settings, value);
    }

    /**
     * Each name is tried in turn, walking from type up through its superclasses. The first name
     * found anywhere wins before the next name is tried. Returns null when no name matches at any
     * level.
     */
    private static Field findField(Class<?> type, String... names) {
        for (String name : names) {
            Class<?> current = type;
            while (current != null) {
                try {
                    Field field = current.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignored) {
                    current = current.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * Only the first match from findZeroArgMethod is checked. If that match is not static, the
     * result is null even if a later name would match a static method.
     */
    private static Method findStaticZeroArgMethod(Class<?> type, String... names) {
        Method method = findZeroArgMethod(type, names);
        return method != null && Modifier.isStatic(method.getModifiers()) ? method : null;
    }

    private static Method findZeroArgMethod(Class<?> type, String... names) {
        for (String name : names) {
            Class<?> current = type;
            while (current != null) {
                try {
                    // getDeclaredMethod with no parameter types matches only zero-argument
                    // methods.
                    Method method = current.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored) {
                    current = current.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * Returns at once when nothing is forced. Each restore has its own try, so a failed HUD
     * restore does not block the model restore.
     */
    private static void restoreBestEffort(Object minecraft) {
        if (!forcingHideGui && !forcingHideSelfModel) {
            return;
        }
        try {
            if (forcingHideGui) {
                // minecraft is still null when getMinecraftInstance failed in clientTick, so the
                // lookup is tried again here.
                if (minecraft == null) {
                    minecraft = getMinecraftInstance();
                }
                setHideGui(getMinecraftOptions(minecraft), hideGuiBeforeMount);
                forcingHideGui = false;
            }
        } catch (Throwable ignored) {
            // Best-effort cleanup after a reflection failure.
        }
        try {
            if (forcingHideSelfModel) {
                setShouldRenderSelf(renderSelfBeforeMount);
                forcingHideSelfModel = false;
            }
        } catch (Throwable ignored) {
            // Best-effort cleanup after a Vivecraft settings failure.
        }
        // A flag whose restore failed stays set, so the pre-mount value is kept rather than
        // replaced by the forced one, and a later tick restores it.
        shipMounted = false;
        localPlayer = null;
        lastMounted = false;
    }

    /**
     * Logs when the mount state changed since the last tick or the interval has passed. Anything
     * this throws reaches clientTick's catch, which restores state.
     */
    private static void logStatus(boolean hudHideRequested, boolean selfModelHideRequested,
            boolean hudShouldHide, boolean selfModelShouldHide, Object vehicle, Object options)
            throws Exception {
        if (!getConfigBoolean("diagnostics")) {
            return;
        }
        long now = System.nanoTime();
        // The int is widened to long before the multiply. Example: 5 seconds gives 5_000_000_000
        // ns, and 60 seconds gives 6e10 ns, both beyond int range.
        long interval = getConfigInt("diagnosticIntervalSeconds") * 1_000_000_000L;
        if (shipMounted == lastMounted && now - lastDiagnosticNanos < interval) {
            return;
        }
        lastDiagnosticNanos = now;
        boolean shouldRenderSelf = getShouldRenderSelf();
        logInfo("Mounted state eventSeen={} shipMounted={} hudEnabled={} hudMounted={}"
                        + " modelEnabled={} modelMounted={} forcingHud={}"
                        + " forcingSelf={} hideGui={} shouldRenderSelf={} vehicle={}",
                eventSeen, shipMounted, hudHideRequested, hudShouldHide,
                selfModelHideRequested, selfModelShouldHide, forcingHideGui,
                forcingHideSelfModel, options != null && getHideGui(options), shouldRenderSelf,
                vehicle == null ? "null" : vehicle.getClass().getName());
    }

    private static Object getLogger() throws Exception {
        Class<?> mainClass = Class.forName(MOD_MAIN_CLASS);
        if (loggerField == null) {
            loggerField = findField(mainClass, "LOGGER");
        }
        return loggerField == null ? null : loggerField.get(null);
    }

    /**
     * Calls info(String, Object[]) on the logger's runtime class. A null logger or any failure
     * falls back to standard output, with {} placeholders filled in by format.
     */
    private static void logInfo(String message, Object... parameters) {
        try {
            Object logger = getLogger();
            if (logger != null) {
                Method info = logger.getClass().getMethod("info", String.class, Object[].class);
                info.invoke(logger, message, parameters);
                return;
            }
        } catch (Throwable ignored) {
            // Fall through to standard output.
        }
        System.out.println("[Vivecraft VS Camera Fix] " + format(message, parameters));
    }

    private static void logError(Throwable throwable) {
        long now = System.nanoTime();
        // Errors within five seconds of the last logged error are dropped entirely.
        if (now - lastErrorNanos < 5_000_000_000L) {
            return;
        }
        lastErrorNanos = now;
        try {
            Object logger = getLogger();
            if (logger != null) {
                Method error = logger.getClass().getMethod("error", String.class, Throwable.class);
                error.invoke(logger, "Mounted HUD/model ClientTickEvent handler failed; state was restored when possible", throwable);
                return;
            }
        } catch (Throwable ignored) {
            // Fall through to stderr.
        }
        System.err.println("[Vivecraft VS Camera Fix] Mounted HUD/model handler failed: " + throwable);
        throwable.printStackTrace(System.err);
    }

    /**
     * Fills each {} in order, one parameter at a time. quoteReplacement keeps $ and \ in values
     * from being read as regex group references. Unused placeholders stay, and extra parameters
     * are ignored.
     */
    private static String format(String message, Object[] parameters) {
        String result = message;
        if (parameters == null) {
            return result;
        }
        for (Object parameter : parameters) {
            result = result.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(parameter)));
        }
        return result;
    }
}
