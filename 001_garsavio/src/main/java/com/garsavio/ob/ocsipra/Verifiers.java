package com.garsavio.ob.ocsipra;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.slee.resource.InvalidConfigurationException;

/**
 * A class containing useful verifiers.
 *
 */
public class Verifiers {

    /**
     * Only static factories and constants live here, so the class is never instantiated.
     */
    private Verifiers() {
    }

    /**
     * Takes a sequence of verifiers and returns a verifier which passes if and
     * only if all the given verifiers pass.
     *
     * @param ss the list of verifiers.
     * @return a verifier.
     */
    public static <T> Verifier<T> allOf(final Verifier<? super T>...ss) {
        // Verifiers run in the given order and the first failure propagates, so later verifiers
        // are skipped. With no verifiers, every value passes.
        return new Verifier<T>() {
            public void verify(T value) throws Exception {
                for (Verifier<? super T> s : ss) {
                    s.verify(value);
                }
            }
        };
    }

    /**
     * Takes a list of verifiers and returns a verifier which passes if and
     * only if all the given verifiers pass.
     *
     * @param verifiers list of verifiers.
     * @return a verifier.
     */
    public static <T> Verifier<T> allOf(final Iterable<Verifier<? super T>> verifiers) {
        // The iterable is walked again on each verify call, so changes made to it after this call
        // still take effect. The first failure stops the walk.
        return new Verifier<T>() {
            public void verify(T value) throws Exception {
                for (Verifier<? super T> s : verifiers) {
                    s.verify(value);
                }
            }
        };
    }

    /**
     * Takes a sequence of verifiers and returns a verifier which passes if at
     * least one of the given verifiers passes.
     *
     * @param ls verifiers to be checked until one passes.
     * @return if one verifier passes the properly configured exception is not
     * thrown.
     */
    public static <T> Verifier<T> anyOf(final Verifier<? super T>...ls) {
        return new Verifier<T>() {
            public void verify(T value) throws Exception {
                // With no alternatives, the value passes rather than failing.
                if (ls.length == 0) {
                    return;
                }
                for (int i = 0; i < ls.length; i++) {
                    try {
                        ls[i].verify(value);
                        return;
                    } catch (Exception e) {
                        // Failures before the last alternative are discarded, so the caller only
                        // ever sees the exception from the last verifier.
                        if (i == ls.length - 1) {
                            throw e;
                        }
                    }
                }
            }
        };
    }

    /**
     * Takes a list of verifiers and returns a verifier which passes if at
     * least one of the given verifiers passes.
     *
     * @param ls verifiers to be checked until one passes.
     * @return if one verifier passes the properly configured exception is not
     * thrown.
     */
    public static <T> Verifier<T> anyOf(final Iterable<Verifier<? super T>> ls) {
        return new Verifier<T>() {
            public void verify(T value) throws Exception {
                // An empty iterable passes because the loop never runs. As with the array form,
                // only the last verifier's exception reaches the caller.
                for (Iterator<Verifier<? super T>> it = ls.iterator(); it.hasNext();) {
                    Verifier<? super T> l = it.next();
                    try {
                        l.verify(value);
                        return;
                    } catch (Exception e) {
                        if (!it.hasNext()) {
                            throw e;
                        }
                    }
                }
            }
        };
    }

    /**
     * Returns a list-element verifier which runs the given verifier on each
     * element of the list being checked.
     *
     * @param el verifier to use with each element.
     * @return a verifier for lists.
     */
    public static <T> Verifier<Iterable<T>> forEachElement(
            final Verifier<? super T> el) {
        return new Verifier<Iterable<T>>() {

            public void verify(Iterable<T> t) throws Exception {
                // Checking stops at the first element that fails, so later elements are not
                // verified.
                for (T item : t) {
                    el.verify(item);
                }
            }
        };
    }

    /**
     * Returns a list-element verifier which runs the given element verifier on
     * each element of the list being checked, also supplying the
     * {@link ConfigLookup} to the element verifier. This can be useful when
     * the element verifier needs access to other properties or needs to pass
     * the context to other value verifiers, e.g. when a dependency on a bean
     * is involved.
     *
     * @param el the element verifier to use with each item in the list.
     * @return a verifier for the list.
     */
    public static <T> ThrowingConsumer<Iterable<T>> forEachElementWithContext(
            final ThrowingConsumer<? super T> el) {
        return new ThrowingConsumer<Iterable<T>>() {

            public void accept(ConfigLookup context, Iterable<T> t) throws Exception {
                for (T item : t) {
                    el.accept(context, item);
                }
            }
        };
    }

    /**
     * Returns a map-value list-element verifier which runs the given verifier
     * on each value of the map being checked.
     *
     * @param el list-element verifier
     * @return a verifier for maps.
     */
    public static <K, V> Verifier<Map<K, V>> forEachMapValue(
            final Verifier<? super V> el) {
        return new Verifier<Map<K, V>>() {

            public void verify(Map<K, V> t) throws Exception {
                // Only values are checked. Keys are never passed to the element verifier.
                for (V item : t.values()) {
                    el.verify(item);
                }
            }
        };
    }

    /**
     * Returns a map-value list-element verifier which runs the given verifier
     * on each value of the map being checked, also supplying the
     * {@link ConfigLookup} to the other verifier. This is useful when the
     * element verifier needs access to other properties or needs to pass the
     * context on to value verifiers, e.g. if there's a dependency on beans.
     *
     * @param el list-element verifier
     * @return a verifier for maps.
     */
    public static <K, V> ThrowingConsumer<Map<K, V>> forEachMapValueWithContext(
            final ThrowingConsumer<? super V> el) {
        return new ThrowingConsumer<Map<K, V>>() {

            public void accept(ConfigLookup context, Map<K, V> t) throws Exception {
                // The same context is handed to every value's verifier. Iteration follows the
                // map's own value order.
                for (V item : t.values()) {
                    el.accept(context, item);
                }
            }
        };
    }

    /**
     * Wraps the given context-less {@link Verifier} into a {@link ThrowingConsumer}
     * which accepts a context. The context is completely ignored, no checks or
     * similar stuff is done.
     *
     * @param verifier an existing verifier.
     * @return a context verifier wrapper.
     */
    public static <T> ThrowingConsumer<T> asContextVerifier(final Verifier<T> verifier) {
        // A null verifier fails here, at creation, rather than on the first accept call.
        if (verifier == null) {
            throw new NullPointerException("verifier must not be null");
        }
        return new ThrowingConsumer<T>() {

            public void accept(ConfigLookup context, T config) throws Exception {
                verifier.verify(config);
            }
        };
    }

    /**
     * Verifies that the property value is in the given range.
     *
     * @param min the minimal allowed value (inclusive).
     * @param max the maximal allowed value (inclusive).
     * @return a verifier that checks if the property is in the given range.
     * @throws IllegalArgumentException if {@code min} is greater than
     * {@code max}.
     */
    public static <T extends Number & Comparable<? super T>> Verifier<T> inRange(final T min, final T max) {
        // A reversed range is rejected here, when the verifier is built, not when a value is
        // checked.
        return new RangeVerifier<T>(min, max);
    }

    /**
     * Verifies that the property value is greater than or equal to the given
     * {@code minValue}.
     *
     * @return a verifier that ensures that the property value is at least
     * {@code minValue}.
     */
    public static <T extends Number & Comparable<? super T>> Verifier<T> atLeast(T minValue) {
        return new MinVerifier<T>(minValue);
    }

    /**
     * Verifies that the property value is less than or equal to the given
     * {@code maxValue}.
     *
     * @return a verifier that ensures that the property value is at most
     * {@code maxValue}.
     */
    public static <T extends Number & Comparable<? super T>> Verifier<T> atMost(T maxValue) {
        return new MaxVerifier<T>(maxValue);
    }

    /**
     * Verifies that the property value is greater than or equal to the value
     * of the given {@code dependency}.
     *
     * @param dependency property describing the minimum value
     * @return a verifier that ensures that the property value is at least
     * as big as the value of the given {@code dependency}.
     */
    public static <T extends Comparable<? super T>> ThrowingConsumer<T> atLeastProperty(ConfigProperty<? extends T> dependency) {
        return new MinPropertyVerifier<T>(dependency);
    }

    /**
     * Verifies that the property value is smaller than or equal to the value
     * of the given {@code dependency}.
     *
     * @param dependency property describing the maximum value
     * @return a verifier that ensures that the property value is at most
     * as big as the value of the given {@code dependency}.
     */
    public static <T extends Comparable<? super T>> ThrowingConsumer<T> atMostProperty(ConfigProperty<? extends T> dependency) {
        return new MaxPropertyVerifier<T>(dependency);
    }

    /**
     * Convenience verifier for port numbers: simply checks if the integer
     * property value is a valid port number.
     */
    public final static Verifier<Integer> portNumber = inRange(0, 65535);

    private static class RangeVerifier<T extends Number & Comparable<? super T>>
            implements Verifier<T> {

        private final T min;
        private final T max;

        RangeVerifier(T min, T max) {
            if (!isValidRange(min, max)) {
                throw new IllegalArgumentException("invalid range: [" + min + ", " + max + "]");
            }
            this.min = min;
            this.max = max;
        }

        /**
         * A null value fails with NullPointerException from compareTo, not with
         * InvalidConfigurationException.
         */
        public final void verify(T value) throws InvalidConfigurationException {
            if (!isInRange(value)) {
                throw new InvalidConfigurationException("value must be in range " + "[" + this.min + ", " + this.max + "]"
                        + ", but was: " + value);
            }
        }

        private boolean isInRange(T value) {
            // Both bounds are inclusive. For example, inRange(0, 65535) accepts 0 and 65535 and
            // rejects -1 and 65536.
            return value.compareTo(min) >= 0 && value.compareTo(max) <= 0;
        }

        private boolean isValidRange(T min, T max) {
            // Equal bounds are allowed and describe a range holding a single value.
            return min.compareTo(max) <= 0;
        }
    }

    private static class MinVerifier<T extends Number & Comparable<? super T>> implements Verifier<T> {

        private final T min;

        MinVerifier(T min) {
            this.min = min;
        }

        public final void verify(T value) throws InvalidConfigurationException {
            // A value equal to the minimum passes.
            if (!(value.compareTo(min) >= 0)) {
                throw new InvalidConfigurationException("value must not be less than " + this.min + ", but was: " + value);
            }
        }
    }

    private static class MaxVerifier<T extends Number & Comparable<? super T>> implements Verifier<T> {

        private final T max;

        MaxVerifier(T max) {
            this.max = max;
        }

        public final void verify(T value) throws InvalidConfigurationException {
            if (!(value.compareTo(max) <= 0)) {
                throw new InvalidConfigurationException("value must not be greater than " + this.max + ", but was: "
                        + value);
            }
        }
    }

    /**
     * Base for checks that compare a value against another property's value. The dependency is
     * checked first so that its own error is reported, instead of a comparison against a bad
     * value.
     */
    private abstract static class DependentVerifier<T> implements ThrowingConsumer<T> {

        protected final ConfigProperty<? extends T> dependency;

        protected DependentVerifier(ConfigProperty<? extends T> dependency) {
            this.dependency = dependency;
        }

        public void accept(ConfigLookup context, T value) throws InvalidConfigurationException {
            try {
                // The checked result is discarded and only this call's outcome matters. Only the
                // message of the dependency's failure is carried into the new exception.
                dependency.getChecked(context);
            } catch (InvalidConfigurationException e) {
                throw new InvalidConfigurationException("While verifying a dependent property: " + e.getMessage());
            }
            // The value used for comparison is read again with get after the check has passed.
            compare(value, dependency.get(context));
        }

        protected abstract void compare(T value, T depValue) throws InvalidConfigurationException;
    }

    private static final class MinPropertyVerifier<T extends Comparable<? super T>> extends DependentVerifier<T> {

        MinPropertyVerifier(ConfigProperty<? extends T> dependency) {
            super(dependency);
        }

        @Override
        protected void compare(T value, T depValue) throws InvalidConfigurationException {
            // Equal values pass. The message names the dependency so the user can see which
            // property set the limit.
            if (!(value.compareTo(depValue) >= 0)) {
                throw new InvalidConfigurationException("value must not be less than the property " + dependency.getName() + "("
                        + depValue + ")" + ", but was: " + value);
            }
        }
    }

    private static final class MaxPropertyVerifier<T extends Comparable<? super T>> extends DependentVerifier<T> {

        MaxPropertyVerifier(ConfigProperty<? extends T> dependency) {
            super(dependency);
        }

        @Override
        protected void compare(T value, T depValue) throws InvalidConfigurationException {
            if (!(value.compareTo(depValue) <= 0)) {
                throw new InvalidConfigurationException("value must not be greater than the property " + dependency.getName() + "("
                        + depValue + ")" + ", but was: " + value);
            }
        }
    }

    /**
     * Checks that a collection is not empty.
     *
     */
    public final static Verifier<Collection<?>> nonEmptyCollection = new Verifier<Collection<?>>() {

        public void verify(Collection<?> coll) throws InvalidConfigurationException {
            if (coll.isEmpty()) {
                throw new InvalidConfigurationException("value must be non-empty");
            }
        }
    };

    /**
     * Checks that the path refers to an existing file.
     */
    public final static Verifier<File> existingFile = new Verifier<File>() {

        public void verify(File value) throws InvalidConfigurationException {
            if (!value.exists()) {
                throw new InvalidConfigurationException("path " + value + " does not exist");
            }
            if (!value.isFile()) {
                throw new InvalidConfigurationException("path " + value + " is not a regular file");
            }
        }
    };

    /**
     * Checks that the path refers to an existing directory.
     */
    public final static Verifier<File> existingDirectory = new Verifier<File>() {

        public void verify(File value) throws InvalidConfigurationException {
            if (!value.exists()) {
                throw new InvalidConfigurationException("path " + value + " does not exist");
            }
            if (!value.isDirectory()) {
                throw new InvalidConfigurationException("path " + value + " is not a directory");
            }
        }
    };

    /**
     * Verifies that the given collection does not have any duplicates.
     *
     * @return a verifier for collections.
     */
    public final static <T> Verifier<Collection<? extends T>> noDuplicates() {
        return new Verifier<Collection<? extends T>>() {

            public void verify(Collection<? extends T> collection)
                    throws InvalidConfigurationException {
                // An empty collection has no duplicates, so no set is allocated.
                if (collection.isEmpty()) {
                    return;
                }
                // Duplicates are found through equals and hashCode. The first repeated element is
                // reported, and a second null also counts as a duplicate.
                Set<T> seen = new HashSet<T>();
                for (T elem : collection) {
                    if (!seen.add(elem)) {
                        throw new InvalidConfigurationException("Duplicated item: " + elem);
                    }
                }
            }
        };
    }

}
