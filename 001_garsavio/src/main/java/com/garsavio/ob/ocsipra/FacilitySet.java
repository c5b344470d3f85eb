/*
 * Groups configuration properties so they can be checked together and still be handed around as a
 * Set. The superclass gets an empty name and a value function. On every lookup, that function
 * checks each property passed to the constructor through ConfigurationErrors and returns null when
 * all of them pass. Membership is copied into an unmodifiable HashSet at construction, and every
 * Set method delegates to it.
 */
package com.garsavio.ob.ocsipra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.slee.resource.InvalidConfigurationException;

/**
 * <p>A Set of {@link ConfigProperty} instances that also behaves like a {@link ConfigProperty} itself.</p>
 * 
 * <p>Checking this property checks every member; if one member fails its error is thrown as is, if several
 * fail a single error describing all of them is thrown.</p>
 */
public class FacilitySet extends ConfigProperty<Void>
    implements Set<ConfigProperty<?>> {

    /**
     * The wrapped set of member properties
     */
    private final Set<ConfigProperty<?>> members;

    /**
     * The check iterates the original Iterable on each lookup, not members, so a property listed
     * twice is checked twice even though the set keeps it once.
     */
    FacilitySet(
        final Iterable<ConfigProperty> properties) {
        super("",
            ConfigType.ofFunction(new ValueFunction<Void>() {
                public Void get(ConfigLookup context) throws InvalidConfigurationException {
                    new ConfigurationErrors(context, properties).throwIfErrors();
                    return null;
                }
            }));

        // The unmodifiable wrapper fixes membership after construction: add, remove, clear and the
        // bulk mutators below throw UnsupportedOperationException.
        members = Collections.unmodifiableSet(new HashSet<ConfigProperty<?>>() {{
                for (ConfigProperty p : properties) {
                    add(p);
                }
            }});
        
    }

    @Override
    public int size() {
        return members.size();
    }

    @Override
    public boolean isEmpty() {
        return members.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return members.contains(o);
    }

    @Override
    public Iterator<ConfigProperty<?>> iterator() {
        return members.iterator();
    }
    
    @Override
    public Object[] toArray() {
        return members.toArray();
    }
    
    @Override
    public <T> T[] toArray(T[] a) {
        return members.toArray(a);
    }

    @Override
    public boolean add(ConfigProperty e) {
        return members.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return members.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> objects) {
        return members.containsAll(objects);
    }

    @Override
    public boolean addAll(Collection<? extends ConfigProperty<?>> configProperties) {
        return members.addAll(configProperties);
    }

    @Override
    public boolean retainAll(Collection<?> objects) {
        return members.retainAll(objects);
    }

    @Override
    public boolean removeAll(Collection<?> objects) {
        return members.removeAll(objects);
    }

    @Override
    public void clear() {
        members.clear();
    }
    
    /**
     * Comparison is by membership, so a FacilitySet equals any Set holding the same properties,
     * and the hash code matches.
     */
    @Override
    public boolean equals(Object obj) {
        return members.equals(obj);
    }

    @Override
    public int hashCode() {
        return members.hashCode();
    }

    /**
     * Prints member names in the set's iteration order, so members a and b give [a, b] or [b, a];
     * a member that is this set itself prints as <this> instead of its empty name.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append('[');

        for (Iterator iter = this.iterator(); iter.hasNext();) {
            ConfigProperty f = (ConfigProperty) iter.next();
            if (this == f) {
                sb.append("<this>");
            } else {
                sb.append(f.getName());
            }
            
            if (iter.hasNext()) {
                sb.append(", ");
            }
        }

        sb.append(']');
        
        return sb.toString();
    }
    
    /**
     * Checks every property once at construction and keeps the failures in the order they
     * occurred.
     */
    private static class ConfigurationErrors {

        private final List<InvalidConfigurationException> errors;

        ConfigurationErrors(ConfigLookup context, Iterable<ConfigProperty> properties) {
            List<InvalidConfigurationException> errorsTemp = new ArrayList<InvalidConfigurationException>();

            for (ConfigProperty property : properties) {
                try {
                    // Only InvalidConfigurationException is collected; any other exception from a
                    // check propagates at once and skips the remaining properties.
                    property.getChecked(context);
                } catch (InvalidConfigurationException e) {
                    errorsTemp.add(e);
                }
            }

            errors = Collections.unmodifiableList(errorsTemp);
        }

        private boolean hasErrors() {
            return !errors.isEmpty();
        }

        private void throwIfErrors() throws InvalidConfigurationException {
            if (errors.size() == 0) {
                return;
            }
            if (errors.size() == 1) {
                throw errors.get(0);
            }
            throw new InvalidConfigurationException(buildMessage());
        }
        
        /**
         * Two failures with messages x and y give a message with the header line, then a line "-
         * x" and a line "- y", each followed by the cause lines that describe adds.
         */
        private String buildMessage() {
            StringBuilder b = new StringBuilder();
            if (hasErrors()) {
                b.append("Errors in configuration:");
                for (InvalidConfigurationException error : errors) {
                    b.append("\n").append(describe(error));
                }
            }
            return b.toString();
        }

        /**
         * Follows the cause chain to its end, adding one indented "Caused by: class: message" line
         * per cause.
         */
        private String describe(Exception exception) {
            StringBuilder b = new StringBuilder();
            b.append("- ").append(exception.getMessage());
            Throwable t = exception.getCause();
            while (t != null) {
                b.append(String.format("\n    Caused by: %s: %s", t.getClass().getName(),
                        t.getMessage()));
                t = t.getCause();
            }
            return b.toString();
        }
            
    }
}
