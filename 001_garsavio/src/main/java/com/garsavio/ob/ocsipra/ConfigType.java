package com.garsavio.ob.ocsipra;

import com.garsavio.slee.resources.config.UndefinedConfigPropertyException;
import com.garsavio.slee.resources.config.WrappedConfigPropertyException;

import javax.slee.resource.InvalidConfigurationException;

/**
 * Used to describe the type of a configuration property.
 * <p>
 * A Config type describes how the value of a configuration property is extracted from a {@link ConfigLookup}.
 * <p>
 * This is a sealed abstract class. New instances are created using the
 * {@link #ofClass(java.lang.Class)}, {@link #ofFunction(ValueFunction)} factory methods.
 * <p>
 * If the configuration type needs basic validation this may be easier with {@link #verified(Verifier)},
 * {@link #verifiedWith(ThrowingConsumer)}.
 * <p>
 * The configuration property value can be transformed using types produced by {@link #mapped(ThrowingFunction)} and
 * {@link #mappedWith(ContextConverter)};
 * <p>
 * If the configuration property can be defaulted, it can be done using {@link #withDefault(Object)} or
 * {@link #defaultTo(ValueFunction)}.
 * <p>
 * There are also other operations provided by this class e.g. {@link #optional()}, {@link #fromKey(ConfigProperty)}.
 */
public abstract class ConfigType<T> {
    /**
     * The private constructor restricts subclasses to the nested types of this class.
     */
    private ConfigType() {
    }

    /**
     * Create a property used to look up the configuration property value.
     * @param name  The name of the configuration property.
     * @return The configuration property used to extract the property  value.
     */
    public ConfigProperty<T> named(String name) {
        return new ConfigProperty<T>(name,this);
    }

    /**
     * Creates a {@code ConfigType} that extracts a typed value from a {@link ConfigLookup}.
     * If the value is not an instance of the given class, an {@link javax.slee.resource.InvalidConfigurationException} is thrown.
     *
     * @param type The class which matches the value.
     * @return The {@code ConfigType} that enforces the value is an instance of the given class.
     */
    public static <T> ConfigType<T> ofClass(Class<T> type) {
        return new ClassType<T>(type);
    }

    /**
     * Creates a {@code ConfigType} that extracts a typed value using the given {@code function}.
     * <p>
     * If the {@link ValueFunction#get(ConfigLookup)} throws a {@link javax.slee.resource.InvalidConfigurationException} it is
     * re-thrown. Otherwise if it throws an exception it is wrapped in an {@link javax.slee.resource.InvalidConfigurationException}.
     *
     * @param function The function used to extract the value. The exceptions thrown by this function are handled as
     *   described above.
     * @return THe {@code ConfigType} which delegates to the given {@code function}
     */
    public static <T> ConfigType<T> ofFunction(ValueFunction<? extends T> function) {
        return new ConfigType<T>() {
            @Override
            T parse(String name, ConfigLookup context, boolean safe) throws InvalidConfigurationException {
                try {
                    return function.get(context);
                } catch (InvalidConfigurationException e) {
                    throw e;
                } catch (Exception e) {
                    // Runtime exceptions are wrapped too, unlike the mapping and verifying types,
                    // which rethrow them.
                    throw new InvalidConfigurationException(e.getMessage(), e);
                }
            }

            @Override
            Class<?> valueClass() {
                // Reports the function's own class, not the class of the values it returns.
                return function.getClass();
            }
        };
    }

    /**
     * Creates a {@code ConfigType} that adds a default value to this configuration type.
     * If the property name does not exist this method returns the default value. If the
     * default value should be computed from the existing configuration {@link #defaultTo(ValueFunction)}
     * can be used.
     *
     * @param defaultValue The default value to use, cannot be null.
     * @return A new {@code ConfigType} that returns this default value if the configuration property name does not exist.
     */
    public ConfigType<T> withDefault(final T defaultValue) {
        // Checked here so the default function can never yield null.
        if (defaultValue == null) {
            throw new NullPointerException("default value must not be null");
        }
        return defaultTo(new ValueFunction<T>() {
            public T get(ConfigLookup context) {
                return defaultValue;
            }
        });
    }

    /**
     * Adds the provided {@code supplier} as the default when the value does not exist.
     *
     * @param supplier The supplier used to compute the default value if the configuration property name does not exist.
     * @return The {@code ConfigType} which computes the default value if the configuration name does not exist.
     */
    public ConfigType<T> defaultTo(ValueFunction<? extends T> supplier) {
        return new DefaultingType<T>(this, supplier);
    }

    /**
     * Creates a {@code ConfigType} that falls back to the value of the given {@code key} via
     * {@link #defaultTo(ValueFunction)} when this property does not exist.
     *
     * @param key  The configuration property key to extract the value.
     * @return The {@code ConfigType} which returns the value associated with the configuration entry given by
     *   {@code key}.
     */
    public ConfigType<T> fromKey(final ConfigProperty<? extends T> key) {
        return defaultTo(new ValueFunction<T>() {
            public T get(ConfigLookup context) throws InvalidConfigurationException {
                // The key is read twice: getChecked first, with its result discarded, then get.
                key.getChecked(context);
                return key.get(context);
            }
        });
    }

    /**
     * Creates a {@code ConfigType} that allows the config entry to not exist.
     * If the config entry does not exist, the conversion methods will return null. If the configuration type must be
     * non null this method should not be used.
     *
     * @return The {@code ConfigType} which can return null.
     */
    public ConfigType<T> optional() {
        return new OptionalType<T>(this);
    }

    /**
     * Creates a {@code ConfigType} that applies a {@link ThrowingFunction} to the values produced by this ConfigType.
     *
     * @param converter Converter used to convert the extracted configuration value.
     * @return The {@code ConfigType} which uses a {@link ThrowingFunction} to map the configuration value.
     */
    public <U> ConfigType<U> mapped(final ThrowingFunction<? super T, ? extends U> converter) {
        return mappedWith(Converters.<T, U>toContext(converter));
    }

    /**
     * Creates a {@code ConfigType} that applies the given converter to the values produced by this ConfigType.
     * <p>
     * If the converter throws an {@link javax.slee.resource.InvalidConfigurationException} or a runtime exception it is
     * re-thrown. Other exceptions are wrapped in a {@link com.garsavio.slee.resources.config.WrappedConfigPropertyException}.
     *
     * @param converter Converter used to convert the extracted configuration value. The exception thrown by this converter are
     *    handled as described above.
     * @return The {@code ConfigType} which uses a {@link ContextConverter} to map the configuration value.
     */
    public <U> ConfigType<U> mappedWith(ContextConverter<? super T, ? extends U> converter) {
        return new MappingType<T, U>(this, converter);
    }

    /**
     * Creates a {@code ConfigType} that vaidates the extracted configuration value using the provided {@code condition}.
     *
     * @param condition The predicate used to verify the extracted configuration value.
     * @return The {@code ConfigType} which validates the extracted configuration value.
     */
    public ConfigType<T> verified(final Verifier<? super T> condition) {
        return verifiedWith(Verifiers.asContextVerifier(condition));
    }

    /**
     * Creates a {@code ConfigType} that validates the extracted configuration value using the {@code verifier} function.
     * <p>
     * If the {@code verifier} throws an {@link javax.slee.resource.InvalidConfigurationException} or a runtime exception it
     * is re-thrown. Other exceptions are wrapped in a {@link com.garsavio.slee.resources.config.WrappedConfigPropertyException}.
     *
     * @param verifier The function used to validate the extracted configuration value.
     * @return The {@code ConfigType} which operates as described above.
     */
    public ConfigType<T> verifiedWith(ThrowingConsumer<? super T> verifier) {
        return new VerifyingType<T>(this, verifier);
    }

    /**
     * Returns the {@link Class} of the value of this ConfigType.
     *
     * @return the non-null value type of this this type.
     */
    abstract Class<?> valueClass();

    /**
     * Returns a new configuration name value using configuration {@code context}.
     *
     * @param name The name of this configuration property.
     * @param context The configuration context used to look up the value
     * @param safe If true, an undefined property is reported by an {@link UndefinedConfigPropertyException}
     *   instead of being defaulted.
     * @return The value of the configuration property.
     * @throws  InvalidConfigurationException on error.
     */
    abstract T parse(String name, ConfigLookup context, boolean safe) throws InvalidConfigurationException;

    private static class ClassType<T> extends ConfigType<T> {
        ClassType(Class<T> type) {
            this.type = type;
        }

        @Override
        public T parse(String name, ConfigLookup context, boolean safe) throws InvalidConfigurationException {
            // A null lookup result counts as undefined, so a property explicitly set to null is
            // treated as missing.
            Object value = context.lookup(name);
            if (value == null) {
                throw new UndefinedConfigPropertyException();
            } else if (type.isInstance(value)) {
                return type.cast(value);
            } else {
                // A wrong type is invalid rather than undefined, so defaults and optional do not
                // apply.
                throw new InvalidConfigurationException("wrong type: expected=" + type.getName() + ", actual=" + value.getClass().getName());
            }
        }

        @Override
        Class<?> valueClass() {
            return type;
        }

        private final Class<T> type;
    }

    private abstract static class DelegatingType<T> extends ConfigType<T> {
        DelegatingType(ConfigType<T> delegate) {
            if (delegate == null) {
                throw new NullPointerException("type must not be null");
            }
            this.delegate = delegate;
        }

        @Override
        public T parse(String name, ConfigLookup context, boolean safe) throws InvalidConfigurationException {
            return delegate.parse(name, context, safe);
        }

        @Override
        Class<?> valueClass() {
            return delegate.valueClass();
        }


        private final ConfigType<T> delegate;
    }

    private static class DefaultingType<T> extends DelegatingType<T> {
        DefaultingType(ConfigType<T> delegate, ValueFunction<? extends T> defaultSupplier) {
            super(delegate);
            if (defaultSupplier == null) {
                throw new NullPointerException("default value function must not be null");
            }
            this.defaultSupplier = defaultSupplier;
        }

        @Override
        public T parse(String name, ConfigLookup context, boolean safe) throws InvalidConfigurationException {
            try {
                // The inner type runs with safe true so that an undefined value comes back as an
                // exception here instead of being resolved further in. Example: for
                // ofClass(Integer.class).optional().withDefault(5) with no value, optional
                // rethrows and the default 5 wins over null.
                return super.parse(name, context, true);
            } catch (UndefinedConfigPropertyException e) {
                // The caller's safe flag decides whether the default may be used.
                if (safe) {
                    throw e;
                }
                return defaultValue(context);
            }
        }

        private T defaultValue(ConfigLookup context) throws InvalidConfigurationException {
            try {
                return defaultSupplier.get(context);
            } catch (InvalidConfigurationException e) {
                // Configuration and runtime exceptions pass through unchanged. Only checked
                // exceptions are wrapped.
                throw e;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new WrappedConfigPropertyException(e);
            }
        }

        private final ValueFunction<? extends T> defaultSupplier;
    }

    private static class OptionalType<T> extends DelegatingType<T> {
        OptionalType(ConfigType<T> delegate) {
            super(delegate);
        }

        @Override
        public T parse(String name, ConfigLookup context, boolean safe) throws InvalidConfigurationException {
            try {
                // Same pattern as DefaultingType: undefined surfaces here and becomes null unless
                // the caller asked for safe.
                return super.parse(name, context, true);
            } catch (UndefinedConfigPropertyException e) {
                if (safe) {
                    throw e;
                }

                return null;
            }
        }
    }

    private static class MappingType<S, T> extends ConfigType<T> {
        MappingType(ConfigType<S> source, ContextConverter<? super S, ? extends T> mapper) {
            if (source == null) {
                throw new NullPointerException("type must not be null");
            }

            if (mapper == null) {
                throw new NullPointerException("map function must not be null");
            }

            this.source = source;
            this.mapper = mapper;
        }

        @Override
        public T parse(String name, ConfigLookup context, boolean safe) throws InvalidConfigurationException {
            // safe is passed on unchanged. An undefined error from the source stops before the
            // mapper runs, and an optional source can hand the mapper null.
            S value = source.parse(name, context, safe);
            try {
                return mapper.apply(context, value);
            } catch (InvalidConfigurationException e) {
                throw e;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new WrappedConfigPropertyException(e);
            }
        }

        @Override
        Class<?> valueClass() {
            // Reports the source's class, not the class of the mapped result.
            return source.valueClass();
        }

        private final ConfigType<S> source;
        private final ContextConverter<? super S, ? extends T> mapper;
    }

    private static class VerifyingType<T> extends DelegatingType<T> {
        VerifyingType(ConfigType<T> valueType, ThrowingConsumer<? super T> verifier) {
            super(valueType);
            if (verifier == null) {
                throw new NullPointerException("verifier must not be null");
            }
            this.verifier = verifier;
        }

        @Override
        public T parse(String name, ConfigLookup context, boolean safe) throws InvalidConfigurationException {
            // The verifier can receive null from an optional inner type.
            T value = super.parse(name, context, safe);
            try {
                verifier.accept(context, value);
                return value;
            } catch (InvalidConfigurationException e) {
                throw e;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new WrappedConfigPropertyException(e);
            }
        }

        private final ThrowingConsumer<? super T> verifier;
    }

}
