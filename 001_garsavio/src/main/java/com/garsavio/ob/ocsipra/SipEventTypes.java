/*
 * Registers a fixed set of SIP event types with the superclass through a JAIN SLEE resource
 * adaptor context, and resolves the fireable types for requests, responses, dialog events,
 * timeouts and connection changes. A static block numbers every definition in one sequence from 0
 * to 40 and gathers them into allEventDefs, which the constructor passes up. The constructor then
 * caches the resolved types, single ones in fields and request and dialog ones in maps keyed by
 * name. Method lookups fall back to an extension type for unknown names, and responses map to one
 * of seven types by status class.
 */
package com.garsavio.ob.ocsipra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.slee.facilities.Tracer;
import javax.slee.resource.FireableEventType;
import javax.slee.resource.ResourceAdaptorContext;

class SipEventTypes extends EventCodec {
  SipEventTypes(final ResourceAdaptorContext context, String prefix) {
    // The anonymous TracerAccessor forwards each tracer request to the adaptor context, which is
    // why context is declared final.
    super(context.getEventLookupFacility(), new TracerAccessor() {
      @Override
      public Tracer getTracer(String name) {
        return context.getTracer(name);
      }
    }, prefix, allEventDefs);

    // Java runs super() and then the field initializers before this line, so the superclass
    // already holds every definition when these ids are resolved.
    unknownRequestType = getFireableEventType(sipExtensionDef.getEventId());
    unknownDialogType = getFireableEventType(dialogSipExtensionDef.getEventId());
    // Holds the TRYING id, 14; responseType adds the status class to it.
    responseCodeBase = responseEventDefs[0].getEventId();

    // Build a table containing all of the request event types
    for (EventTypeHolder e : requestEventDefs) {
      // requestType matches callers' method strings against these keys with an exact HashMap
      // lookup, so case matters.
      requestTypes.put(e.getRegistryName(), getFireableEventType(e.getEventId()));
    }

    // Build a table containing all of the dialog event types
    for (EventTypeHolder e : dialogEventDefs) {
      // Filled from the thirteen dialog definitions, which, unlike the request list, include no
      // CANCEL.
      dialogTypes.put(e.getRegistryName(), getFireableEventType(e.getEventId()));
    }
  }

  /**
   * Any method not found in the request table gets the SIP_EXTENSION type, never null.
   */
  FireableEventType requestType(String method) {
    FireableEventType eventType = requestTypes.get(method);

    return (eventType == null) ? unknownRequestType : eventType;
  }

  /**
   * Unknown methods fall back to the Dialog.SIP_EXTENSION type in the same way.
   */
  FireableEventType dialogType(String method) {
    FireableEventType eventType = dialogTypes.get(method);

    return (eventType == null) ? unknownDialogType : eventType;
  }

  /**
   * Worked ids: 100 gives 14 (TRYING); 180 gives 14 + 1 = 15 (PROVISIONAL); 200 gives 16; 302
   * gives 17; 404 gives 18; 503 gives 19; 603 gives 20. Only codes 100 to 699 land within the
   * seven response definitions.
   */
  FireableEventType responseType(int statusCode) {
    // Special case for 1xx responses where "100 Trying" uses a different event
    // code to all of the other 1xx responses
    return getFireableEventType((statusCode == 100) ? responseCodeBase : responseCodeBase + statusCode / 100);
  }

  /**
   * This and the accessors below return types resolved once at construction, so each call is a
   * plain field read.
   */
  FireableEventType transactionTimeoutType() {
    return transactionTimeoutType;
  }

  FireableEventType connectionUpType() {
    return connectionUpType;
  }

  FireableEventType connectionDownType() {
    return connectionDownType;
  }

  FireableEventType dialogForkedType() {
    return dialogForkedType;
  }

  FireableEventType dialogTimeoutType() {
    return dialogTimeoutType;
  }

  /**
   * Both maps are filled only in the constructor and only read afterward.
   */
  private final Map<String, FireableEventType> requestTypes = new HashMap<String, FireableEventType>();
  private final Map<String, FireableEventType> dialogTypes = new HashMap<String, FireableEventType>();
  private final int responseCodeBase;
  private final FireableEventType unknownRequestType;
  private final FireableEventType unknownDialogType;
  /**
   * Set in an instance initializer, which Java runs after super() and before the constructor body;
   * the definition it reads was already created by the static block.
   */
  private final FireableEventType transactionTimeoutType = getFireableEventType(transactionTimeoutDef.getEventId());
  private final FireableEventType dialogTimeoutType = getFireableEventType(dialogTimeoutDef.getEventId());
  private final FireableEventType dialogForkedType = getFireableEventType(dialogForkedDef.getEventId());
  private final FireableEventType connectionUpType = getFireableEventType(connectionUpDef.getEventId());
  private final FireableEventType connectionDownType = getFireableEventType(connectionDownDef.getEventId());

  /**
   * Vendor and version given to every javax.sip event type; the two connection events use the
   * OPENCLOUD pair instead.
   */
  private static final String SLEE_VENDOR = "net.java.slee";
  private static final String SLEE_VERSION = "1.2";
  private static final String OPENCLOUD_VENDOR = "OpenCloud";
  private static final String OPENCLOUD_VERSION = "2.0";
  private static final EventTypeHolder[] requestEventDefs;
  private static final EventTypeHolder[] responseEventDefs;
  private static final EventTypeHolder transactionTimeoutDef;
  private static final EventTypeHolder sipExtensionDef;
  private static final EventTypeHolder connectionUpDef;
  private static final EventTypeHolder connectionDownDef;
  private static final EventTypeHolder[] dialogEventDefs;
  private static final EventTypeHolder dialogSipExtensionDef;
  private static final EventTypeHolder dialogForkedDef;
  private static final EventTypeHolder dialogTimeoutDef;
  private static final EventTypeHolder[] allEventDefs;

  static {
    // One counter numbers all 41 definitions in declaration order: 0-13 requests, 14-20 responses,
    // 21-24 transaction timeout, extension and the two connection events, 25-37 dialog events,
    // 38-40 the last three.
    int eventId = 0;

    // Fourteen request methods, ids 0 to 13.
    requestEventDefs = new EventTypeHolder[]{
        new EventTypeHolder(eventId++, "INVITE", "javax.sip.message.Request.INVITE", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "ACK", "javax.sip.message.Request.ACK", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "CANCEL", "javax.sip.message.Request.CANCEL", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "BYE", "javax.sip.message.Request.BYE", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "OPTIONS", "javax.sip.message.Request.OPTIONS", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "REGISTER", "javax.sip.message.Request.REGISTER", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "PRACK", "javax.sip.message.Request.PRACK", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "UPDATE", "javax.sip.message.Request.UPDATE", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "INFO", "javax.sip.message.Request.INFO", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "SUBSCRIBE", "javax.sip.message.Request.SUBSCRIBE", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "NOTIFY", "javax.sip.message.Request.NOTIFY", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "REFER", "javax.sip.message.Request.REFER", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "PUBLISH", "javax.sip.message.Request.PUBLISH", SLEE_VENDOR,
                            SLEE_VERSION),
        new EventTypeHolder(eventId++, "MESSAGE", "javax.sip.message.Request.MESSAGE", SLEE_VENDOR, SLEE_VERSION)
    };

    // Order matters: responseType adds the status class to the first id here, so TRYING must stay
    // first and the classes 1 to 6 must follow in order.
    responseEventDefs = new EventTypeHolder[]{
        new EventTypeHolder(eventId++, "TRYING", "javax.sip.message.Response.TRYING", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "PROVISIONAL", "javax.sip.message.Response.PROVISIONAL", SLEE_VENDOR,
                            SLEE_VERSION),
        new EventTypeHolder(eventId++, "SUCCESS", "javax.sip.message.Response.SUCCESS", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "REDIRECT", "javax.sip.message.Response.REDIRECT", SLEE_VENDOR,
                            SLEE_VERSION),
        new EventTypeHolder(eventId++, "CLIENT_ERROR", "javax.sip.message.Response.CLIENT_ERROR", SLEE_VENDOR,
                            SLEE_VERSION),
        new EventTypeHolder(eventId++, "SERVER_ERROR", "javax.sip.message.Response.SERVER_ERROR", SLEE_VENDOR,
                            SLEE_VERSION),
        new EventTypeHolder(eventId++, "GLOBAL_FAILURE", "javax.sip.message.Response.GLOBAL_FAILURE", SLEE_VENDOR,
                            SLEE_VERSION),};

    transactionTimeoutDef = new EventTypeHolder(eventId++, "Timeout.TRANSACTION",
                                                "javax.sip.Timeout.TRANSACTION", SLEE_VENDOR, SLEE_VERSION);
    sipExtensionDef = new EventTypeHolder(eventId++, "SIP_EXTENSION",
                                          "javax.sip.message.Request.SIP_EXTENSION", SLEE_VENDOR, SLEE_VERSION);
    connectionUpDef = new EventTypeHolder(eventId++, "ConnectionUp",
                                          "com.garsavio.javax.sip.ConnectionUp", OPENCLOUD_VENDOR,
                                          OPENCLOUD_VERSION);
    connectionDownDef = new EventTypeHolder(eventId++, "ConnectionDown",
                                            "com.garsavio.javax.sip.ConnectionDown", OPENCLOUD_VENDOR,
                                            OPENCLOUD_VERSION);

    // Dialog events repeat the request methods except CANCEL, ids 25 to 37.
    dialogEventDefs = new EventTypeHolder[]{
        new EventTypeHolder(eventId++, "INVITE", "javax.sip.Dialog.INVITE", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "ACK", "javax.sip.Dialog.ACK", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "BYE", "javax.sip.Dialog.BYE", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "OPTIONS", "javax.sip.Dialog.OPTIONS", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "REGISTER", "javax.sip.Dialog.REGISTER", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "PRACK", "javax.sip.Dialog.PRACK", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "UPDATE", "javax.sip.Dialog.UPDATE", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "INFO", "javax.sip.Dialog.INFO", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "SUBSCRIBE", "javax.sip.Dialog.SUBSCRIBE", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "NOTIFY", "javax.sip.Dialog.NOTIFY", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "REFER", "javax.sip.Dialog.REFER", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "PUBLISH", "javax.sip.Dialog.PUBLISH", SLEE_VENDOR, SLEE_VERSION),
        new EventTypeHolder(eventId++, "MESSAGE", "javax.sip.Dialog.MESSAGE", SLEE_VENDOR, SLEE_VERSION)
    };

    dialogSipExtensionDef = new EventTypeHolder(eventId++, "Dialog.SIP_EXTENSION",
                                                "javax.sip.Dialog.SIP_EXTENSION", SLEE_VENDOR, SLEE_VERSION);
    dialogForkedDef = new EventTypeHolder(eventId++, "Dialog.FORKED", "javax.sip.Dialog.FORKED", SLEE_VENDOR,
                                          SLEE_VERSION);
    // This is the last definition, so the counter is read without incrementing; its id is 40.
    dialogTimeoutDef = new EventTypeHolder(eventId, "Timeout.DIALOG", "javax.sip.Timeout.DIALOG",
                                           SLEE_VENDOR, SLEE_VERSION);

    // Gathered in the same order the ids were assigned, so position i in allEventDefs holds the
    // definition with id i.
    List<EventTypeHolder> eventTypes = new ArrayList<EventTypeHolder>();

    eventTypes.addAll(Arrays.asList(requestEventDefs));
    eventTypes.addAll(Arrays.asList(responseEventDefs));
    eventTypes.add(transactionTimeoutDef);
    eventTypes.add(sipExtensionDef);
    eventTypes.add(connectionUpDef);
    eventTypes.add(connectionDownDef);
    eventTypes.addAll(Arrays.asList(dialogEventDefs));
    eventTypes.add(dialogSipExtensionDef);
    eventTypes.add(dialogForkedDef);
    eventTypes.add(dialogTimeoutDef);

    allEventDefs = eventTypes.toArray(new EventTypeHolder[eventTypes.size()]);
  }
}
