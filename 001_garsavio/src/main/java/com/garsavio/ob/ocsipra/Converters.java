/*
 * Builds converters for configuration values from small functions that may throw. Parsers turn
 * strings into numbers, booleans, enums, socket addresses and files, and combinators split
 * strings, convert list elements or map values, clamp numbers and chain steps. ContextConverter
 * variants also receive a ConfigLookup, and toContext and the mixed compose overloads lift plain
 * functions into that form. The node parsers read items such as "{1,2}value" into maps keyed by
 * node ID, with key 0 as the default, and nodeValue later picks the entry for the current node.
 * List and map results are returned unmodifiable, while toSet returns a plain HashSet.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.slee.resources.config.UndefinedConfigPropertyException;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.slee.resource.InvalidConfigurationException;

public class Converters {

    private Converters() {
        // not allowed.
    }

    // private utility class
    private abstract static class AbstractNumberParser<T extends Number> implements ThrowingFunction<String, T> {
        @Override
        public T apply(String s) {
            return parseValue(s);
        }

        /**
         * Each subclass supplies the boxed valueOf call. A malformed or out-of-range string throws
         * NumberFormatException, which passes out of apply unchanged.
         */
        protected abstract T parseValue(String s);
    }

    /**
     * The prefix check is case-sensitive: "0x1F" becomes "1F" and parses to 31, while "0X1F" is
     * rejected with IllegalArgumentException.
     */
    private abstract static class HexNumberParser<T extends Number> extends AbstractNumberParser<T> {
        @Override
        public T apply(String s) {
            if (!s.startsWith("0x")) {
                throw new IllegalArgumentException("expected hex value starting with 0x: " + s);
            }
            return super.apply(s.substring(2));
        }
    }

    public static final ThrowingFunction<String, Byte> byteParser = new AbstractNumberParser<Byte>() {
        @Override
        protected Byte parseValue(String s) {
            return Byte.valueOf(s);
        }
    };

    /**
     * Byte.valueOf with radix 16 parses a signed value, so "0x7f" gives 127 but "0xff" (255)
     * exceeds the byte range and throws NumberFormatException. The short, int and long hex parsers
     * have the same limit at their own widths.
     */
    public static final ThrowingFunction<String, Byte> hexByteParser = new HexNumberParser<Byte>() {
        @Override
        protected Byte parseValue(String s) {
            return Byte.valueOf(s, 16);
        }
    };

    public static final ThrowingFunction<String, Short> shortParser = new AbstractNumberParser<Short>() {
        @Override
        protected Short parseValue(String s) {
            return Short.valueOf(s);
        }
    };

    public static final ThrowingFunction<String, Short> hexShortParser = new HexNumberParser<Short>() {
        @Override
        protected Short parseValue(String s) {
            return Short.valueOf(s, 16);
        }
    };

    public static final ThrowingFunction<String, Integer> intParser = new AbstractNumberParser<Integer>() {
        @Override
        protected Integer parseValue(String s) {
            return Integer.valueOf(s);
        }
    };

    public static final ThrowingFunction<String, Integer> hexIntParser = new HexNumberParser<Integer>() {
        @Override
        protected Integer parseValue(String s) {
            return Integer.valueOf(s, 16);
        }
    };

    public static final ThrowingFunction<String, Long> longParser = new AbstractNumberParser<Long>() {
        @Override
        protected Long parseValue(String s) {
            return Long.valueOf(s);
        }
    };

    public static final ThrowingFunction<String, Long> hexLongParser = new HexNumberParser<Long>() {
        @Override
        protected Long parseValue(String s) {
            return Long.valueOf(s, 16);
        }
    };

    public static final ThrowingFunction<String, Float> floatParser = new AbstractNumberParser<Float>() {
        @Override
        protected Float parseValue(String s) {
            return Float.valueOf(s);
        }
    };

    public static final ThrowingFunction<String, Double> doubleParser = new AbstractNumberParser<Double>() {
        @Override
        protected Double parseValue(String s) {
            return Double.valueOf(s);
        }
    };

    /**
     * Boolean.valueOf never throws. Only "true" in any letter case gives true; every other string,
     * such as "yes", gives false.
     */
    public static final ThrowingFunction<String, Boolean> booleanParser = new ThrowingFunction<String, Boolean>() {
        @Override
        public Boolean apply(String s) {
            return Boolean.valueOf(s);
        }
    };

    /**
     * Clamps rather than rejects: atLeast(10) maps 5 to 10 and leaves 12 unchanged.
     */
    public static <T extends Number & Comparable<? super T>> ThrowingFunction<T, T> atLeast(final T min) {
        return new ThrowingFunction<T, T>() {
            @Override
            public T apply(T t) {
                return (t.compareTo(min) < 0) ? min : t;
            }
        };
    }

    /**
     * Mirror of atLeast: atMost(100) maps 150 to 100 and leaves 40 unchanged.
     */
    public static <T extends Number & Comparable<? super T>> ThrowingFunction<T, T> atMost(final T max) {
        return new ThrowingFunction<T, T>() {
            @Override
            public T apply(T t) {
                return (t.compareTo(max) > 0) ? max : t;
            }
        };
    }

    /**
     * The bounds are checked once, when the converter is built, not for each value. The lower
     * clamp is applied first, so inRange(1, 100) maps 0 to 1, 150 to 100 and 50 to 50.
     */
    public static <T extends Number & Comparable<? super T>> ThrowingFunction<T, T> inRange(final T min, final T max) {
        if (min.compareTo(max) > 0) {
            throw new IllegalArgumentException("Invalid bounds: [" + min + ", " + max + "]");
        }
        return compose(atLeast(min), atMost(max));
    }

    /**
     * Scans the constants in declaration order and matches against name(), so with ignoreCase true
     * the input "tcp" finds a constant named TCP. A miss throws IllegalArgumentException listing
     * every constant.
     */
    public static <E extends Enum<E>> ThrowingFunction<String, E> enumParser(final Class<E> enumClass, final boolean ignoreCase) {
        return new ThrowingFunction<String, E>() {
            @Override
            public E apply(String s) {
                for (E value : enumClass.getEnumConstants()) {
                    if (ignoreCase ? s.equalsIgnoreCase(value.name()) : s.equals(value.name())) {
                        return value;
                    }
                }
                throw new IllegalArgumentException("'" + s + "' does not match any of " + EnumSet.allOf(enumClass));
            }
        };
    }

    /**
     * Converts elements in order into a list presized to the input. The first element whose
     * conversion throws aborts the whole list.
     */
    public static <S, T> ThrowingFunction<List<S>, List<T>> listOf(final ThrowingFunction<? super S, ? extends T> converter) {
        return new ThrowingFunction<List<S>, List<T>>() {
            @Override
            public List<T> apply(List<S> s) throws Exception {
                List<T> tList = new ArrayList<>(s.size());
                for (S sVal : s) {
                    tList.add(converter.apply(sVal));
                }
                return Collections.unmodifiableList(tList);
            }
        };
    }

    /**
     * Works like listOf, but passes the same lookup context to each element's conversion.
     */
    public static <S, T> ContextConverter<List<S>, List<T>> listOfContext(final ContextConverter<? super S, ? extends T> converter) {
        return new ContextConverter<List<S>, List<T>>() {
            @Override
            public List<T> apply(ConfigLookup context, List<S> s) throws Exception {
                List<T> tList = new ArrayList<>(s.size());
                for (S sVal : s) {
                    tList.add(converter.apply(context, sVal));
                }
                return Collections.unmodifiableList(tList);
            }
        };
    }

    public static <K, S, T> ThrowingFunction<Map<K, S>, Map<K, T>> mapValues(final ThrowingFunction<? super S, ? extends T> converter) {
        return new ThrowingFunction<Map<K, S>, Map<K, T>>() {
            @Override
            public Map<K, T> apply(Map<K, S> s) throws Exception {
                // A capacity of twice the entry count with load factor 0.5 lets all n entries fit
                // without a rehash. Keys are copied unchanged; only values are converted.
                Map<K, T> tMap = new HashMap<>(s.size() * 2, 0.5f);
                for (Map.Entry<K, S> entry : s.entrySet()) {
                    tMap.put(entry.getKey(), converter.apply(entry.getValue()));
                }
                return Collections.unmodifiableMap(tMap);
            }
        };
    }

    /**
     * Context form of mapValues, passing one lookup to every value conversion.
     */
    public static <K, S, T> ContextConverter<Map<K, S>, Map<K, T>> mapValuesContext(final ContextConverter<? super S, ? extends T> converter) {
        return new ContextConverter<Map<K, S>, Map<K, T>>() {
            @Override
            public Map<K, T> apply(ConfigLookup context, Map<K, S> s) throws Exception {
                Map<K, T> tMap = new HashMap<>(s.size() * 2, 0.5f);
                for (Map.Entry<K, S> entry : s.entrySet()) {
                    tMap.put(entry.getKey(), converter.apply(context, entry.getValue()));
                }
                return Collections.unmodifiableMap(tMap);
            }
        };
    }

    /**
     * Null is rejected when adapting, not on first use. The adapted converter ignores the context
     * it receives.
     */
    public static <S, T> ContextConverter<S, T> toContext(final ThrowingFunction<? super S, ? extends T> mapFunction) {
        if (mapFunction == null) {
            throw new NullPointerException("map function must not be null");
        }
        return new ContextConverter<S, T>() {
            @Override
            public T apply(ConfigLookup context, S s) throws Exception {
                return mapFunction.apply(s);
            }
        };
    }

    /**
     * The pattern is a regular expression, as String.split takes one. With ",", the input " a,
     * b,,c " is trimmed and split into "a", " b", "", "c"; each part is trimmed and the empty one
     * dropped, giving [a, b, c]. A blank input returns an empty list without splitting.
     */
    public static ThrowingFunction<String, List<String>> splitter(final String pattern) {
        return new ThrowingFunction<String, List<String>>() {
            @Override
            public List<String> apply(String s) {
                String trimmedString = s.trim();
                if (trimmedString.length() == 0) {
                    return Collections.emptyList();
                }
                String[] parts = trimmedString.split(pattern);
                List<String> splitList = new ArrayList<>(parts.length);
                for (String part : parts) {
                    String trimmedPart = part.trim();
                    if (trimmedPart.length() != 0) {
                        splitList.add(trimmedPart);
                    }
                }
                return Collections.unmodifiableList(splitList);
            }
        };
    }

    /**
     * Applies function1 first and feeds its result to function2; if function1 throws, function2
     * never runs.
     */
    public static <S, T, U> ThrowingFunction<S, U> compose(final ThrowingFunction<? super S, ? extends T> function1, final ThrowingFunction<? super T, ? extends U> function2) {
        return new ThrowingFunction<S, U>() {
            @Override
            public U apply(S s) throws Exception {
                return function2.apply(function1.apply(s));
            }
        };
    }

    public static <S, T, U> ContextConverter<S, U> compose(final ContextConverter<? super S, ? extends T> function1, final ContextConverter<? super T, ? extends U> function2) {
        return new ContextConverter<S, U>() {
            @Override
            public U apply(ConfigLookup context, S s) throws Exception {
                return function2.apply(context, function1.apply(context, s));
            }
        };
    }

    /**
     * The mixed overloads lift the plain function with toContext and let the context-aware compose
     * do the chaining. The explicit type witnesses fix the intermediate type for inference.
     */
    public static <S, T, U> ContextConverter<S, U> compose(final ThrowingFunction<? super S, ? extends T> function1, final ContextConverter<? super T, ? extends U> function2) {
        return compose(Converters.<S, T>toContext(function1), function2);
    }

    public static <S, T, U> ContextConverter<S, U> compose(final ContextConverter<? super S, ? extends T> function1, final ThrowingFunction<? super T, ? extends U> function2) {
        return compose(function1, Converters.<T, U>toContext(function2));
    }

    /**
     * Matches an item like " {1,12}value ". Group 1 is the comma-separated digit list, with no
     * spaces allowed. Group 2 is the text after the closing brace, with trailing whitespace left
     * out by the reluctant quantifier. Items that do not match, such as "{a}x" or plain text, are
     * treated by the parsers as defaults.
     */
    private static final Pattern nodePattern = Pattern.compile("\\s*\\{(\\d+(?:,\\d+)*)\\}(.*?)\\s*");

    public static final ThrowingFunction<List<String>, Map<Integer, String>> nodeValuesParser = new ThrowingFunction<List<String>, Map<Integer, String>>() {
        @Override
        public Map<Integer, String> apply(List<String> stringList) throws Exception {
            Map<Integer, String> nodeMap = new HashMap<>(stringList.size() * 2, 0.5f);
            for (String s : stringList) {
                Matcher matcher = nodePattern.matcher(s);
                // For example, ["a", "{2,3}b"] gives {0=a, 2=b, 3=b}. An item without braces
                // becomes the default under key 0 and is stored as given.
                if (matcher.matches()) {
                    String[] nodeIds = matcher.group(1).split(",");
                    for (String nodeId : nodeIds) {
                        int id;
                        try {
                            // \d+ can still overflow int, as in "{99999999999}x"; that is reported
                            // as an invalid configuration rather than a NumberFormatException.
                            id = Integer.parseInt(nodeId);
                        } catch (NumberFormatException e) {
                            throw new InvalidConfigurationException("Can't parse node ID in item: " + s);
                        }
                        // Any repeated ID fails, including an explicit "{0}" alongside a plain
                        // default item, in either order. Each node and the default can be set at
                        // most once.
                        if (nodeMap.put(id, matcher.group(2)) != null) {
                            throw new InvalidConfigurationException("Duplicate value for node ID " + id);
                        }
                    }
                } else {
                    if (nodeMap.put(0, s) != null) {
                        throw new InvalidConfigurationException("Duplicate default value");
                    }
                }
            }
            // A default is required, so an empty list, or one with only braced items, is rejected.
            if (!nodeMap.containsKey(0)) {
                throw new InvalidConfigurationException("No default value specified");
            }
            return Collections.unmodifiableMap(nodeMap);
        }
    };

    /**
     * Unlike nodeValuesParser, values accumulate into lists and item order matters. A default item
     * is appended to the default list and to every node list that already exists, while a node's
     * list starts as a copy of the defaults seen so far. For example, ["x", "{2}y", "z"] gives
     * 0=[x, z] and 2=[x, y, z]. Repeats are allowed, and "{0}" acts as a default item.
     */
    public static final ThrowingFunction<List<String>, Map<Integer, List<String>>> nodeListsParser = new ThrowingFunction<List<String>, Map<Integer, List<String>>>() {
        @Override
        public Map<Integer, List<String>> apply(List<String> stringList) throws Exception {
            Map<Integer, List<String>> nodeMap = new HashMap<>(stringList.size() * 2, 0.5f);
            List<String> defaultList = new ArrayList<>();
            for (String s : stringList) {
                Matcher matcher = nodePattern.matcher(s);
                List<Integer> nodeIdList = new ArrayList<>();
                String constString;
                if (matcher.matches()) {
                    for (String nodeId : matcher.group(1).split(",")) {
                        try {
                            nodeIdList.add(Integer.parseInt(nodeId));
                        } catch (NumberFormatException e) {
                            throw new InvalidConfigurationException("Can't parse node ID in item: " + s);
                        }
                    }
                    constString = matcher.group(2);
                } else {
                    nodeIdList.add(0);
                    constString = s;
                }
                for (int nodeId : nodeIdList) {
                    if (nodeId == 0) {
                        // added to all node lists including the default
                        for (List<String> nodeList : nodeMap.values()) {
                            nodeList.add(constString);
                        }
                        defaultList.add(constString);
                    } else {
                        List<String> nodeList = nodeMap.get(nodeId);
                        if (nodeList == null) {
                            nodeList = new ArrayList<>(defaultList);
                            nodeMap.put(nodeId, nodeList);
                        }
                        nodeList.add(constString);
                    }
                }
            }
            // Key 0 is always present, possibly as an empty list, so nodeValue never reaches its
            // undefined-property error for a map built here.
            nodeMap.put(0, defaultList);
            return Collections.unmodifiableMap(nodeMap);
        }
    };

    public static <T> ContextConverter<Map<Integer, ? extends T>, T> nodeValue() {
        return new ContextConverter<Map<Integer, ? extends T>, T>() {
            @Override
            public T apply(ConfigLookup context, Map<Integer, ? extends T> map) throws Exception {
                // The current node ID is read through ConfigProperty.NODE_ID from the lookup. An
                // exact entry wins, otherwise the key-0 default is used, and a map with neither
                // throws UndefinedConfigPropertyException.
                int nodeId = ConfigProperty.NODE_ID.get(context);
                if (map.containsKey(nodeId)) {
                    return map.get(nodeId);
                } else if (map.containsKey(0)) {
                    return map.get(0);
                } else {
                    throw new UndefinedConfigPropertyException();
                }
            }
        };
    }

    public static final ThrowingFunction<String, String> stringParser = new ThrowingFunction<String, String>() {
        @Override
        public String apply(String value) throws Exception {
            return Unquoter.replace(value);
        }
    };

    public static final ThrowingFunction<String, InetSocketAddress> socketAddressParser = new ThrowingFunction<String, InetSocketAddress>() {
        @Override
        public InetSocketAddress apply(String value) throws Exception {
            // Splitting at the last colon lets the host part contain colons, so "::1:5060" yields
            // host "::1" and port 5060.
            int lastColon = value.lastIndexOf(':');
            if (lastColon == -1) {
                throw new InvalidConfigurationException("expected a host:port value, but got: " + value);
            }
            int port;
            try {
                port = Integer.parseInt(value.substring(lastColon + 1));
            } catch (NumberFormatException e) {
                throw new InvalidConfigurationException("port is not numeric: " + value.substring(lastColon + 1));
            }
            // Zero and values above 65535 are rejected here with an InvalidConfigurationException,
            // as is a non-numeric port.
            if (port < 1 || port > 65535) {
                throw new InvalidConfigurationException("port is out of range (must be 1-65535): " + port);
            }
            // createUnresolved performs no DNS lookup; resolution is left to whatever uses the
            // address.
            return InetSocketAddress.createUnresolved(value.substring(0, lastColon), port);
        }
    };

    public static final ThrowingFunction<String, File> fileParser = new ThrowingFunction<String, File>() {
        @Override
        public File apply(String value) throws Exception {
            // Only wraps the path; nothing checks that the file exists.
            return new File(value);
        }
    };

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> ThrowingFunction<Collection<? extends T>, Set<T>> toSet() {
        return new ThrowingFunction<Collection<? extends T>, Set<T>>() {
            @Override
            public Set<T> apply(Collection<? extends T> v) throws Exception {
                // Copies the elements into a new HashSet, so duplicates collapse and the input
                // order is not kept.
                return new HashSet<>(v);
            }
        };
    }
}
