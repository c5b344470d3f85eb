/*
 * Represents a STUN Binding request, message type 0x0001, built with either an empty
 * StunAttributes or a given one; toString wraps the attributes in BindRequest[...].
 */
package com.garsavio.ob.ocsipra;

import java.nio.ByteBuffer;

public class StunBindRequest extends StunMessage {
  public static final short REQUEST_TYPE = 0x0001;

  public StunBindRequest() {
    super(REQUEST_TYPE, new StunAttributes());
  }

  public StunBindRequest(StunAttributes attributes) {
    super(REQUEST_TYPE, attributes);
  }

  @Override
  protected void parseContent(ByteBuffer buffer) {
  }

  @Override
  public String toString() {
    return "BindRequest[" + getAttributes() + "]";
  }
}
