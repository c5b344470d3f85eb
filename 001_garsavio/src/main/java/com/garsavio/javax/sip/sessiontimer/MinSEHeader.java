package com.garsavio.javax.sip.sessiontimer;

import javax.sip.header.Header;
import javax.sip.header.Parameters;

/**
 * Min-SE (RFC 4028): the smallest session interval, in seconds.
 */
public interface MinSEHeader extends Parameters, Header {
    int getInterval();

    void setInterval(int seconds);
}
