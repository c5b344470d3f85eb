/*
 * Pairs an int event id and a registry name with a JAIN SLEE EventTypeID built from name, vendor
 * and version; the name, vendor and version getters read back through that EventTypeID.
 */
package com.garsavio.ob.ocsipra;

import javax.slee.EventTypeID;

public class EventTypeHolder {
    private final int eventId;
    private final EventTypeID eventTypeId;
    private final String rulename;

    /**
     * ruleName is what getRegistryName returns; name goes only into the EventTypeID.
     */
    public EventTypeHolder(final int eventId, final String ruleName,
            final String name, final String vendor, final String version) {
        this.eventId = eventId;
        this.rulename = ruleName;
        this.eventTypeId = new EventTypeID(name, vendor, version);
    }

    public final int getEventId() {
        return eventId;
    }

    public final String getName() {
        return eventTypeId.getName();
    }

    public final String getVendor() {
        return eventTypeId.getVendor();
    }

    public final String getVersion() {
        return eventTypeId.getVersion();
    }

    public final EventTypeID getEventTypeId() {
        return eventTypeId;
    }

    public final String getRegistryName() {
        return rulename;
    }
}
