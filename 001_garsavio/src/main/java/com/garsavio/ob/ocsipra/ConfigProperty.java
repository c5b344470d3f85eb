/*
 * Describes one named configuration value as an immutable pairing of a name with a ConfigType that
 * parses, defaults, maps and verifies it, and reads that value from a ConfigLookup or javax.slee
 * ConfigProperties. Each builder method returns a new ConfigProperty around a derived type, so
 * definitions can be chained and kept as shared constants. get reports failures as
 * RuntimeException and getChecked as InvalidConfigurationException, and both prefix the property
 * name. Both use a per-thread stack of properties currently being parsed, so a property whose
 * parsing reads itself again, directly or through other properties, fails instead of looping.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.slee.resources.config.RecursiveConfigPropertyError;
import com.garsavio.slee.resources.config.UndefinedConfigPropertyException;
import com.garsavio.slee.resources.config.WrappedConfigPropertyException;

import java.util.Arrays;
import java.util.LinkedList;

import javax.slee.resource.ConfigProperties;
import javax.slee.resource.InvalidConfigurationException;

public class ConfigProperty<T> {
    /**
     * May be the empty string, in which case describeError returns messages without a prefix and
     * getChecked rethrows a nested InvalidConfigurationException untouched.
     */
    private final String name;
    private final ConfigType<T> type;

    /**
     * Package-private, so outside callers get properties through create or the derivation methods;
     * both arguments are rejected when null, so later code can dereference them without checks.
     */
    ConfigProperty(String name, ConfigType<T> type) {
        if (name == null) {
            throw new NullPointerException("config property name must not be null");
        }
        if (type == null) {
            throw new NullPointerException("config property type must not be null");
        }

        this.name = name;
        this.type = type;
    }

    public static <T> ConfigProperty<T> create(String name, ValueFunction<T> supplier) {
        return new ConfigProperty<T>(name, ConfigType.ofFunction(supplier));
    }

    public static FacilitySet group(ConfigProperty ... p) {
        return new FacilitySet(Arrays.asList(p));
    }

    public static FacilitySet group(Iterable<ConfigProperty> p) {
        return new FacilitySet(p);
    }

    /**
     * Each derivation method leaves this property unchanged and returns a new one with the same
     * name and a type derived from the current one, so chains like
     * named(...).withDefault(...).validated(...) add one layer at a time.
     */
    public ConfigProperty<T> withDefault(T def) {
        return new ConfigProperty<T>(name, type.withDefault(def));
    }

    public ConfigProperty<T> withDefaultSupplier(ValueFunction<? extends T> supplier) {
        return new ConfigProperty<T>(name, type.defaultTo(supplier));
    }

    public ConfigProperty<T> nullable() {
        return new ConfigProperty<T>(name, type.optional());
    }

    public <U> ConfigProperty<U> mapped(ThrowingFunction<? super T, ? extends U> converter) {
        return new ConfigProperty<U>(name, type.mapped(converter));
    }

    public <U> ConfigProperty<U> transform(ContextConverter<? super T, ? extends U> transform) {
        return new ConfigProperty<U>(name, type.mappedWith(transform));
    }

    public ConfigProperty<T> validated(Verifier<? super T> validator) {
        return new ConfigProperty<T>(name, type.verified(validator));
    }

    public ConfigProperty<T> checked(ThrowingConsumer<? super T> consumer) {
        return new ConfigProperty<T>(name, type.verifiedWith(consumer));
    }

    public String getName() {
        return name;
    }

    public T get(ConfigProperties cp) {
        return get(ConfigLookup.fromConfigProperties(cp));
    }

    public T get(ConfigLookup context) {
        // The guard is pushed outside the try: if pushing fails because this property is already
        // on the stack, nothing was added, and skipping the finally keeps it from popping the
        // outer frame's entry.
        pushRecursionGuard();
        try {
            return type.parse(name, context, false);
        }
        catch (UndefinedConfigPropertyException e) {
            // An absent value with no default becomes an unchecked error, for example "[Port]: no
            // value defined" for a property named Port.
            throw new RuntimeException(describeError("no value defined"), e);
        }
        catch (InvalidConfigurationException e) {
            throw new RuntimeException(describeError(e.getMessage()), e);
        }
        catch (WrappedConfigPropertyException e) {
            // A wrapped RuntimeException from a converter or verifier is rethrown as it is, while
            // checked causes are wrapped under the name-prefixed message.
            Exception ex = (Exception) e.getCause();
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
            else {
                throw new RuntimeException(describeError(e.getMessage()), ex);
            }
        }
        finally {
            popRecursionGuard();
        }
    }

    public T getChecked(ConfigProperties cp) throws InvalidConfigurationException {
        return getChecked(ConfigLookup.fromConfigProperties(cp));
    }

    /**
     * Same lookup as get, but every failure kind, including a RuntimeException raised while
     * parsing, becomes an InvalidConfigurationException for callers that must report configuration
     * errors as checked exceptions.
     */
    public T getChecked(ConfigLookup context) throws InvalidConfigurationException {
        pushRecursionGuard();
        try {
            return type.parse(name, context, false);
        }
        catch (UndefinedConfigPropertyException e) {
            throw new InvalidConfigurationException(describeError("no value defined"));
        }
        catch (InvalidConfigurationException e) {
            // don't trash the message of our top-level ICE
            if (name.length() == 0) {
                throw e;
            }
            // Rebuilds the exception with the property name prefixed and copies the original stack
            // trace and cause, so the prefix is added without losing where the error arose.
            InvalidConfigurationException ice = new InvalidConfigurationException(
                    describeError(e.getMessage()));
            ice.setStackTrace(e.getStackTrace());
            ice.initCause(e.getCause());
            throw ice;
        }
        catch (WrappedConfigPropertyException e) {
            throw new InvalidConfigurationException(describeError(e.getCause().getMessage()),
                    e.getCause());
        }
        catch (RuntimeException e) {
            // Catches runtime failures from nested get calls, such as a dependency property with
            // no value, and reports them under this property's name.
            throw new InvalidConfigurationException(describeError(e.getMessage()), e);
        }
        finally {
            popRecursionGuard();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Types are compared by identity, so two properties with the same name but separately
        // built types are not equal, and the recursion guard treats them as different entries.
        return o == this ||
                o instanceof ConfigProperty && name.equals(((ConfigProperty) o).name) &&
                        type == ((ConfigProperty) o).type;
    }

    @Override
    public int hashCode() {
        // Hashing by name alone stays consistent with equals, because equal properties always
        // share a name.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name + ":" + type.valueClass().getName();
    }

    /**
     * With name "Port" and message "bad value" this gives "[Port]: bad value"; an empty name
     * yields the message alone.
     */
    private String describeError(String message) {
        if (name.length() > 0) {
            return String.format("[%s]: %s", name, message);
        }
        else {
            return message;
        }
    }

    private void pushRecursionGuard() {
        LinkedList<ConfigProperty> guards = recursionStack.get();
        // contains uses equals, so this fires when the same property is already being parsed on
        // this thread, for example A reading B, which reads A again.
        if (guards.contains(this)) {
            throw new RecursiveConfigPropertyError(
                    "Illegal recursive definition in ConfigProperty: " + this);
        }
        guards.addLast(this);
    }

    private void popRecursionGuard() {
        LinkedList<ConfigProperty> guards = recursionStack.get();
        ConfigProperty top = guards.removeLast();
        // Pushes and pops are nested through try/finally, so the last entry should be this
        // property; the assert checks that only when assertions are enabled.
        assert (top == this);
        // Removing the ThreadLocal value once the stack is empty means a thread that has finished
        // parsing keeps no list behind.
        if (guards.isEmpty()) {
            recursionStack.remove();
        }
    }

    /**
     * One stack per thread, so parsing on different threads never interferes; initialValue gives
     * each thread an empty list on first use.
     */
    private static final ThreadLocal<LinkedList<ConfigProperty>> recursionStack = new ThreadLocal<LinkedList<ConfigProperty>>() {
        @Override
        protected LinkedList<ConfigProperty> initialValue() {
            return new LinkedList<ConfigProperty>();
        }
    };

    public static ConfigProperty<String> NAME = ConfigTypes.STRING.named("javax.slee:name");

    public static ConfigProperty<String> VENDOR = ConfigTypes.STRING.named("javax.slee:vendor");

    public static ConfigProperty<String> VERSION = ConfigTypes.STRING.named("javax.slee:version");

    /**
     * Defaults to 0 when unset; SipConfiguration reads it when it offsets port numbers.
     */
    public static ConfigProperty<Integer> NODE_ID = ConfigTypes.INTEGER.named(
            "slee-vendor:com.garsavio.rhino_node_id").withDefault(Integer.valueOf(0));
}
