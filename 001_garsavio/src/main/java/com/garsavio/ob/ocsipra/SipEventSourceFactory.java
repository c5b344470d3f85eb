/*
 * Supplies a ServerHeaderImpl whenever the base factory needs a SIP event source.
 */
package com.garsavio.ob.ocsipra;

class SipEventSourceFactory extends AbstractEventSourceFactory {
    @Override
    protected SipEventSource createEventSource() {
        return new ServerHeaderImpl();
    }
}
