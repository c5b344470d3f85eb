package com.garsavio.javax.sip;

import javax.sip.message.Message;

/**
 * A SIP message of this stack.
 */
public interface OCMessage extends Message {
}
