/*
 * Sends SIP Request objects and also receives connection events, since it extends
 * ConnectionEventListener.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;

import javax.sip.message.Request;

/**
 * Sends SIP-serialized requests.
 */
public interface RequestSender extends ConnectionEventListener
{
  public void send(final Request request) throws IOException;
}
