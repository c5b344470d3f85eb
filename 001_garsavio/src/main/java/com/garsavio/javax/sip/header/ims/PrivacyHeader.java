package com.garsavio.javax.sip.header.ims;

import javax.sip.header.Header;

/**
 * The Privacy header of RFC 3323.
 */
public interface PrivacyHeader extends Header {
}
