/*
 * Holds the Allow-Events header's single event type and encodes the body as that string verbatim.
 * The copy constructor backs clone.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.header.AllowEventsHeader;

public class AllowEventsHeaderImpl extends BaseHeader
implements AllowEventsHeader {

    private String eventType;


    public AllowEventsHeaderImpl(String eventType) throws ParseException {
        super("Allow-Events");
        setEventType(eventType);
    }

    protected AllowEventsHeaderImpl(AllowEventsHeaderImpl that) {
        super(that);
        this.eventType = that.eventType;
    }

    public AllowEventsHeaderImpl clone() {
        return new AllowEventsHeaderImpl(this);
    }

    /**
     * Stores the value as given, with no checks, so null is accepted even though ParseException is
     * declared.
     */
    public void setEventType(String eventType) throws ParseException {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer writer) {
        return writer.append(eventType);
    }
}
