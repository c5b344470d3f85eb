package com.garsavio.javax.sip.sessiontimer;

import javax.sip.Dialog;

/**
 * A dialog whose session is kept alive by session timers (RFC 4028).
 */
public interface SessionTimerDialog extends Dialog {
}
