package com.garsavio.ob.ocsipra;

/**
 * A SIP transport that messages are sent through; a received message records the one it came on.
 * Its members come with the transport.
 */
public interface Connection2 {
}
