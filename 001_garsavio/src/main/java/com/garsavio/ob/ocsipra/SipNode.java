package com.garsavio.ob.ocsipra;

/**
 * A cluster node's SIP stack, as its providers see it.
 */
interface SipNode {

    SipStackImpl getStack();

    /**
     * @return true when the node has an id to put in URIs and Via headers (the oc-node parameter)
     */
    boolean hasNodeId();

    String getNodeId();
}
