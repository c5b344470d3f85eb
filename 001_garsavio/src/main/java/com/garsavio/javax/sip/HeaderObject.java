package com.garsavio.javax.sip;

import javax.sip.header.Header;

/**
 * A header as the stack holds it: a JAIN SIP header that can write its value, the text after the
 * colon.
 */
public interface HeaderObject extends Header {
    StringBuffer encodeBody(StringBuffer buffer);
}
