package com.garsavio.ob.ocsipra;

import java.util.Map;

import javax.slee.resource.ConfigProperties;

/**
 * This abstract class is used to look up configuration values given the name of the value.
 */
public abstract class ConfigLookup {

    /**
     * Looks up a configuration value by name.
     * Returns the configuration value associated with the given name, or null if it doesn't exist.
     * @param name  the name of the configuration value to look up
     * @return  The value of the property
     */
    public abstract Object lookup(String name);

    /**
     * This method is used to create a ConfigLookup object from a ConfigProperties object.
     * @param properties the configuration properties to read
     * @return  The ConfigLookup object which delegates to the ConfigProperties object
     */
    public static ConfigLookup fromConfigProperties(ConfigProperties properties) {
        // A missing property gives null, which ClassType treats as undefined.
        return new ConfigLookup() {
            @Override
            public Object lookup(String name) {
                ConfigProperties.Property property =  properties.getProperty(name);
                return  property != null ?  property.getValue() : null;
            }
        };
    }

    /**
     * This method is used to create a ConfigLookup object from a Map.
     * @param map A Map which provides the values used by this ConfigLookup
     * @return  The ConfigLookup object which simply uses the Map
     */
    public static ConfigLookup fromMap(final Map map) {
        // Reads the map on every lookup. A key mapped to null looks the same as an absent key.
        return new ConfigLookup() {
            @Override
            public Object lookup(String name) {
                return map.get(name);
            }
        };
    }
}
