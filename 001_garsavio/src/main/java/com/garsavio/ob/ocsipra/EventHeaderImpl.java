/*
 * Represents a SIP Event header whose body is the event type followed by the parameters kept by
 * ParameterizedHeaderBase, where the event id is stored as the "id" parameter.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.header.EventHeader;

public class EventHeaderImpl extends ParameterizedHeaderBase implements EventHeader {

    private String eventType;

    public EventHeaderImpl(String eventType) throws ParseException {
        super("Event");
        setEventType(eventType);
    }

    protected EventHeaderImpl(EventHeaderImpl other) {
        super(other);
        this.eventType = other.eventType;
    }

    /**
     * Stores the type as given; no parsing or validation happens here.
     */
    public void setEventType(String eventType) throws ParseException {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventId(String eventId) throws ParseException {
        storeParameter("id", eventId);
    }

    public String getEventId() {
        return getParameter("id");
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer writer) {
        // The event type is written first, and super.encodeBody then appends the parameters after
        // it.
        writer.append(eventType);
        return super.encodeBody(writer);
    }

    @Override
    public EventHeaderImpl clone() {
        return new EventHeaderImpl(this);
    }

}
