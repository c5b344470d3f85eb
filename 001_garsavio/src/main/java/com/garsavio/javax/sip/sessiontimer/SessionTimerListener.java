package com.garsavio.javax.sip.sessiontimer;

/**
 * Told of the session timer events of session timer dialogs.
 */
public interface SessionTimerListener {
}
