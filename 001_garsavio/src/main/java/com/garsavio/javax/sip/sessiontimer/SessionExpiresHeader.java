package com.garsavio.javax.sip.sessiontimer;

import javax.sip.header.Header;
import javax.sip.header.Parameters;

/**
 * Session-Expires (RFC 4028): the session interval, in seconds, and who refreshes it.
 */
public interface SessionExpiresHeader extends Parameters, Header {
    int getInterval();

    void setInterval(int seconds);

    SessionRefresher getRefresher();

    void setRefresher(SessionRefresher refresher);
}
