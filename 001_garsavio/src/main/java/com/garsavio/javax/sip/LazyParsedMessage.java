package com.garsavio.javax.sip;

import javax.sip.message.Message;

/**
 * A message whose headers are parsed on first use; a header that then fails to parse throws
 * {@link LazyParsingException}.
 */
public interface LazyParsedMessage extends Message {
}
