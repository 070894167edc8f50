package net.minecraftforge.fml.loading;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Stand-in for the launcher that applies Mixin in the game (Forge's loader): a Java agent whose
 * argument is the Mixin config to apply, on the client side, to every class loaded after it.
 */
public final class MixinAgent {
    /** The JDK and the libraries Mixin itself runs on are never transformed. */
    private static final Pattern UNTRANSFORMED = Pattern.compile("(java|javax|jdk|sun|com/sun|org/spongepowered|org/objectweb|com/google)/.*");

    private MixinAgent() {}

    public static void premain(final String mixinConfig, final Instrumentation instrumentation) throws ReflectiveOperationException {
        MixinBootstrap.init();
        Mixins.addConfiguration(mixinConfig);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        // Mixin selects and applies configs only once the environment reaches DEFAULT.
        final Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        final IMixinTransformer transformer = ((LauncherMixinService) MixinService.getService()).createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(final ClassLoader loader, final String className, final Class<?> redefined,
                    final ProtectionDomain domain, final byte[] bytes) {
                if (loader == null || className == null || UNTRANSFORMED.matcher(className).matches()) {
                    return null;
                }
                try {
                    return transformer.transformClassBytes(className.replace('/', '.'), className.replace('/', '.'), bytes);
                } catch (final Throwable error) {
                    // The JVM drops a transformer's exceptions silently, so print them.
                    error.printStackTrace();
                    return null;
                }
            }
        });
    }
}
