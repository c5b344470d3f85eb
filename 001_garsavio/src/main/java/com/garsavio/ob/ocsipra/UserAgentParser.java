/*
 * Supplies a new User-Agent header object whenever the factory base needs one.
 */
package com.garsavio.ob.ocsipra;

class UserAgentParser extends AbstractEventSourceFactory {
    @Override
    protected SipEventSource createEventSource() {
        return new UserAgentHeaderImpl();
    }
}
