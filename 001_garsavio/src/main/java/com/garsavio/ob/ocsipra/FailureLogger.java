package com.garsavio.ob.ocsipra;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import javax.slee.facilities.Tracer;

/**
 * Logs the messages the stack drops, and why, to a tracer at fine level. Callers test isEnabled
 * before building the text.
 */
public class FailureLogger {

    private final Tracer tracer;

    public FailureLogger(Tracer tracer) {
        this.tracer = tracer;
    }

    public boolean isEnabled() {
        return tracer.isFineEnabled();
    }

    public void log(String reason, InetSocketAddress source, SipMessage message) {
        tracer.fine(reason + " (from " + source + "):\n" + message);
    }

    public void log(String reason, InetSocketAddress source, SipMessage message, Throwable cause) {
        tracer.fine(reason + " (from " + source + "):\n" + message, cause);
    }

    /**
     * Logs the unparsed bytes from the buffer's position to its limit; the buffer is not changed.
     */
    public void logParseError(String reason, InetSocketAddress source, ByteBuffer data, Exception cause) {
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        tracer.fine(reason + " (from " + source + "):\n" + HexDump.dump(null, bytes), cause);
    }
}
