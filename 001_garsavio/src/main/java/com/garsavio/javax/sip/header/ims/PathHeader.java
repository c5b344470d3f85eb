package com.garsavio.javax.sip.header.ims;

import javax.sip.header.Header;
import javax.sip.header.HeaderAddress;
import javax.sip.header.Parameters;

/**
 * The Path header: an address with parameters.
 */
public interface PathHeader extends HeaderAddress, Parameters, Header {
}
