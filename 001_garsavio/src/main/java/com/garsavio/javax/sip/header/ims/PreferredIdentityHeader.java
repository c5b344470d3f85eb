package com.garsavio.javax.sip.header.ims;

import javax.sip.header.Header;
import javax.sip.header.HeaderAddress;
import javax.sip.header.Parameters;

/**
 * The P-Preferred-Identity header: an address with parameters.
 */
public interface PreferredIdentityHeader extends HeaderAddress, Parameters, Header {
}
