package com.garsavio.javax.sip.header;

import javax.sip.header.Header;

/**
 * X-Flow-ID: names the inbound connection (flow) a request arrived on.
 */
public interface FlowIDHeader extends Header {
    String getFlowID();
}
