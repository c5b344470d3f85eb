package com.garsavio.ob.ocsipra;

/**
 * The attributes a STUN request carries. The requests this stack sends carry none, and those it
 * receives are answered without reading any.
 */
public class StunAttributes {

    @Override
    public String toString() {
        return "[]";
    }
}
