package com.garsavio.ob.ocsipra;

import java.util.EnumSet;
import java.util.List;

/**
 * The common configuration types. The plain ones take the value as the SLEE hands it over, typed
 * as the deployment descriptor declares; the enum types parse a separated string.
 */
public final class ConfigTypes {
    private ConfigTypes() {
    }

    public static final ConfigType<Boolean> BOOLEAN = ConfigType.ofClass(Boolean.class);

    public static final ConfigType<Integer> INTEGER = ConfigType.ofClass(Integer.class);

    public static final ConfigType<String> STRING = ConfigType.ofClass(String.class);

    public static final ConfigType<String> HOSTNAME = STRING;

    /**
     * Splits the string at the separator (a regular expression) and parses each piece, keeping
     * their order: enumList(",", p) reads "udp, tcp" as [UDP, TCP].
     */
    public static <E extends Enum<E>> ConfigType<List<E>> enumList(String separator,
            ThrowingFunction<String, E> parser) {
        return STRING.mapped(Converters.compose(Converters.splitter(separator),
                Converters.<String, E>listOf(parser)));
    }

    /**
     * As enumList, without repeats. An empty list has no enum set and is rejected.
     */
    public static <E extends Enum<E>> ConfigType<EnumSet<E>> enumSet(String separator,
            ThrowingFunction<String, E> parser) {
        return enumList(separator, parser).mapped(new ThrowingFunction<List<E>, EnumSet<E>>() {
            @Override
            public EnumSet<E> apply(List<E> values) {
                return EnumSet.copyOf(values);
            }
        });
    }
}
