package com.garsavio.ob.ocsipra;

/**
 * Observer of a fiber stage, handed to the stage when it is built.
 */
public interface FiberListener {
}
