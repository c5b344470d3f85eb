package com.garsavio.javax.sip.header.ims;

import javax.sip.header.Header;
import javax.sip.header.HeaderAddress;
import javax.sip.header.Parameters;

/**
 * The P-Called-Party-ID header: an address with parameters.
 */
public interface CalledPartyIDHeader extends HeaderAddress, Parameters, Header {
}
