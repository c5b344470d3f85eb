/*
 * Declares setters for size, enabled, flag, limit, range and mode, a configure step, apply for a
 * TSIG, and encode and decode of Message2 values.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.util.List;

public interface Processor {
    void setSize(int size);

    void setEnabled(boolean enabled);

    void setFlag(boolean flag);

    void setLimit(int limit);

    void configure(int first, int second, int third, List values);

    void apply(TSIG tsig);

    void setRange(int start, int end);

    void setMode(int mode);

    /**
     * Encoding may fail with an IOException.
     */
    Message2 encode(Message2 message) throws IOException;

    Object decode(Message2 message, ResultListener listener);
}
