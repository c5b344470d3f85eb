/*
 * Checks how SipEventTypes names events and how EventFilter tracks the services that receive them,
 * using JDK dynamic proxies for the SLEE context, tracer, lookup facility and services. The
 * context proxy gives every method except getTracer a lookup facility whose fireable types echo
 * back the EventTypeID they were looked up with. This lets SipEventTypes build its types without a
 * container. The filter reports an event as filtered unless a registered service receives it, and
 * the two-argument form asks about one service only.
 */
package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.slee.EventTypeID;
import javax.slee.ServiceID;
import javax.slee.facilities.EventLookupFacility;
import javax.slee.facilities.Tracer;
import javax.slee.resource.FireableEventType;
import javax.slee.resource.ReceivableService;
import javax.slee.resource.ResourceAdaptorContext;

import org.junit.Test;

/**
 * The RA's event types and its filter, built as setResourceAdaptorContext builds them, fed with
 * the services that serviceActive and serviceInactive hand over.
 */
public class EventFilterTest {

    /**
     * The unchecked cast holds because the proxy implements exactly the one interface that is
     * requested.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(EventFilterTest.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** Tracing is off; the lookup facility knows every event type. */
    private static final ResourceAdaptorContext context = proxy(ResourceAdaptorContext.class, (p, m, a) -> {
        if (m.getName().equals("getTracer")) {
            // Methods that return boolean answer false and all others null. Returning null from a
            // proxy for a primitive boolean would throw a NullPointerException, so the two cases
            // are split.
            return proxy(Tracer.class, (t, tm, ta) -> tm.getReturnType() == boolean.class ? false : null);
        }
        // fa[0] is the first argument of the facility call, the EventTypeID that was looked up,
        // and it comes back from getEventType.
        return proxy(EventLookupFacility.class, (f, fm, fa) -> proxy(FireableEventType.class,
                (e, em, ea) -> em.getName().equals("getEventType") ? fa[0] : null));
    });

    private final SipEventTypes types = new SipEventTypes(context, "event");

    private final EventFilter filter = new EventFilter(types, context::getTracer, "event");

    /**
     * getService gives a new ServiceID with this name each time. Any other method, including the
     * one that lists receivable events, returns the array built here.
     */
    private static ReceivableService service(final String name, final EventTypeID... events) {
        final ReceivableService.ReceivableEvent[] receivable = new ReceivableService.ReceivableEvent[events.length];
        for (int i = 0; i < events.length; i++) {
            final EventTypeID event = events[i];
            receivable[i] = proxy(ReceivableService.ReceivableEvent.class,
                    (p, m, a) -> m.getName().equals("getEventType") ? event : null);
        }
        return proxy(ReceivableService.class, (p, m, a) -> m.getName().equals("getService")
                ? new ServiceID(name, "test", "1") : receivable);
    }

    private EventTypeID request(String method) {
        return types.requestType(method).getEventType();
    }

    @Test
    public void eventsPassOnlyWhileAnActiveServiceReceivesThem() {
        EventTypeID invite = request("INVITE");
        EventTypeID options = request("OPTIONS");
        EventTypeID success = types.responseType(200).getEventType();
        ReceivableService a = service("a", invite, success);
        ReceivableService b = service("b", options);

        // Before any service is registered, even INVITE is filtered.
        assertTrue(filter.isFiltered(invite));
        filter.register(a);
        filter.register(b);
        assertFalse(filter.isFiltered(invite));
        assertFalse(filter.isFiltered(options));
        assertTrue(filter.isFiltered(request("BYE")));
        // The codec event derived from success passes only while a service that receives success
        // is registered, as the check after deregister(a) shows.
        assertFalse(filter.isFiltered(types.getCodecEventId(success)));
        assertFalse(filter.isFiltered(success, a.getService()));
        // With a service named, success passes for a, which lists it, and is filtered for b, which
        // does not.
        assertTrue(filter.isFiltered(success, b.getService()));
        // The codec event of OPTIONS is filtered for a, even though b receives OPTIONS.
        assertTrue(filter.isFiltered(types.getCodecEventId(options), a.getService()));

        filter.deregister(a);
        assertTrue(filter.isFiltered(invite));
        assertTrue(filter.isFiltered(types.getCodecEventId(success)));
        // OPTIONS still passes because b stays registered after a is removed.
        assertFalse(filter.isFiltered(options));
    }

    @Test
    public void methodsAndStatusCodesMapToTheirEventTypes() {
        assertEquals("javax.sip.message.Request.INVITE", request("INVITE").getName());
        // The unknown method FOO maps to the SIP_EXTENSION request type.
        assertEquals("javax.sip.message.Request.SIP_EXTENSION", request("FOO").getName());
        assertEquals("javax.sip.Dialog.BYE", types.dialogType("BYE").getEventType().getName());
        // CANCEL maps to the dialog SIP_EXTENSION type, as BYE does not.
        assertEquals("javax.sip.Dialog.SIP_EXTENSION", types.dialogType("CANCEL").getEventType().getName());
        String[] classes = {"TRYING", "PROVISIONAL", "SUCCESS", "REDIRECT", "CLIENT_ERROR", "SERVER_ERROR",
                "GLOBAL_FAILURE"};
        // Codes pair with the names above by index: 100 gives TRYING, 180 gives PROVISIONAL, and
        // so on up to 699, which gives GLOBAL_FAILURE.
        int[] codes = {100, 180, 200, 302, 486, 503, 699};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("javax.sip.message.Response." + classes[i],
                    types.responseType(codes[i]).getEventType().getName());
        }
    }
}
