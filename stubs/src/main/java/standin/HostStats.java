/*
 * Stand-in for the SLEE container's resource adaptor stats facility, kept in memory. Each parameter
 * set is a proxy that implements the stats interface of its type and adds up what the RA records:
 * per method, the sum of its first numeric argument. The interface of each type comes from the
 * RA's META-INF/stats-parameter-set-types.properties (type name = interface class name).
 */
package standin;

import com.garsavio.monitoring.ParameterSet;
import com.garsavio.rhino.monitoring.stats.ResourceAdaptorStatsManager;
import com.garsavio.rhino.monitoring.stats.ext.UnknownStatsParameterTypeException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class HostStats implements ResourceAdaptorStatsManager {
    static final String TYPES = "META-INF/stats-parameter-set-types.properties";

    private final ClassLoader loader;
    private final Properties types = new Properties();
    private final Map<String, ParameterSet> sets = new ConcurrentHashMap<>();
    private final ParameterSet root;

    HostStats(ClassLoader loader) throws IOException {
        this.loader = loader;
        for (Enumeration<URL> e = loader.getResources(TYPES); e.hasMoreElements();) {
            try (InputStream in = e.nextElement().openStream()) {
                types.load(in);
            }
        }
        root = create("", ParameterSet.class);
    }

    /** What the RA recorded under a counter of the parameter set at path ("server", "client.host:port"); 0 if nothing. */
    public long get(String path, String counter) {
        ParameterSet set = sets.get(path);
        return set == null ? 0 : ((Counters) Proxy.getInvocationHandler(set)).values.getOrDefault(counter, 0L);
    }

    public ParameterSet getRootParameterSet() {
        return root;
    }

    public ParameterSet getOrCreateParameterSet(ParameterSet parent, String name, String type) throws UnknownStatsParameterTypeException {
        String interfaceName = types.getProperty(type);
        if (interfaceName == null) throw new UnknownStatsParameterTypeException(type);
        try {
            return getOrCreate(parent, name, Class.forName(interfaceName, false, loader));
        } catch (ClassNotFoundException e) {
            throw (UnknownStatsParameterTypeException) new UnknownStatsParameterTypeException(type).initCause(e);
        }
    }

    public ParameterSet getOrCreateParameterSet(ParameterSet parent, String name) {
        return getOrCreate(parent, name, counters(parent).type);
    }

    private ParameterSet getOrCreate(ParameterSet parent, String name, Class<?> type) {
        String parentPath = counters(parent).path;
        return sets.computeIfAbsent(parentPath.isEmpty() ? name : parentPath + "." + name, path -> create(path, type));
    }

    private ParameterSet create(String path, Class<?> type) {
        Class<?>[] interfaces = type == ParameterSet.class ? new Class<?>[] {ParameterSet.class} : new Class<?>[] {ParameterSet.class, type};
        return (ParameterSet) Proxy.newProxyInstance(loader, interfaces, new Counters(path, type));
    }

    private static Counters counters(ParameterSet set) {
        return (Counters) Proxy.getInvocationHandler(set);
    }

    private static final class Counters implements InvocationHandler {
        final String path;
        final Class<?> type;
        final Map<String, Long> values = new ConcurrentHashMap<>();

        Counters(String path, Class<?> type) {
            this.path = path;
            this.type = type;
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
            case "toString":
                return "ParameterSet[" + path + "] " + values;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                long value = args != null && args.length > 0 && args[0] instanceof Number ? ((Number) args[0]).longValue() : 1;
                values.merge(method.getName(), value, Long::sum);
                return null;
            }
        }
    }
}
