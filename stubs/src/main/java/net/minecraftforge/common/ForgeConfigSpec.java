package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

/**
 * Stand-in for Forge 47's ForgeConfigSpec: typed values under the builder's push/define paths. A
 * value that is absent, of another type, out of its range or not in its enum reads as its default.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(final List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Called by the host each time the file is (re)loaded. */
    public void setConfig(final UnmodifiableConfig config) {
        values.forEach(value -> value.load(config));
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /** Comments only matter when Forge writes the file, which this stand-in does not. */
        public Builder comment(final String... comment) {
            // The comment text is ignored here, whereas Forge's builder attaches it to the next
            // defined value.
            return this;
        }

        public Builder push(final String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(final String name, final boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(final String name, final V defaultValue) {
            return add(new EnumValue<>(key(name), defaultValue));
        }

        public DoubleValue defineInRange(final String name, final double defaultValue, final double min, final double max) {
            return add(new DoubleValue(key(name), defaultValue, min, max));
        }

        public IntValue defineInRange(final String name, final int defaultValue, final int min, final int max) {
            return add(new IntValue(key(name), defaultValue, min, max));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values));
        }

        private List<String> key(final String name) {
            final List<String> key = new ArrayList<>(path);
            key.add(name);
            return key;
        }

        private <V extends ConfigValue<?>> V add(final V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        /** Gives the value read from the file, or null when it is not valid for this entry. */
        private final Function<Object, T> reader;
        private T value;

        ConfigValue(final List<String> path, final T defaultValue, final Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.reader = reader;
        }

        public T get() {
            if (value == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded");
            }
            return value;
        }

        void load(final UnmodifiableConfig config) {
            final T read = reader.apply(config.get(path));
            // An invalid or missing value falls back to its default only in memory, whereas Forge
            // also corrects the file and saves it.
            value = read == null ? defaultValue : read;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(final List<String> path, final boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(final List<String> path, final int defaultValue, final int min, final int max) {
            super(path, defaultValue, raw -> raw instanceof Number n && n.intValue() >= min && n.intValue() <= max ? n.intValue() : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(final List<String> path, final double defaultValue, final double min, final double max) {
            super(path, defaultValue, raw -> raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max ? n.doubleValue() : null);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(final List<String> path, final T defaultValue) {
            // Names must match exactly, case included, whereas Forge's defineEnum ignores case by
            // default.
            super(path, defaultValue, raw -> Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants())
                    .filter(constant -> constant.name().equals(raw))
                    .findFirst()
                    .orElse(null));
        }
    }
}
