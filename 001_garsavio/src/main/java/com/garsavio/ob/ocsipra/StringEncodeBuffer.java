package com.garsavio.ob.ocsipra;

import java.nio.ByteBuffer;

/**
 * An {@code EncodeBuffer} that builds text. Bytes are decoded with the current charset;
 * {@link #toString} gives the text.
 */
public class StringEncodeBuffer extends AbstractEncoder {
    private final StringBuilder text = new StringBuilder();

    @Override
    public EncodeBuffer append(char c) {
        text.append(c);
        return this;
    }

    @Override
    public EncodeBuffer append(CharSequence s, int start, int end) {
        text.append(s, start, end);
        return this;
    }

    @Override
    public EncodeBuffer appendBytes(byte[] bytes, int offset, int length) {
        text.append(new String(bytes, offset, length, getCharset()));
        return this;
    }

    @Override
    public EncodeBuffer appendBytes(ByteBuffer bytes) {
        text.append(getCharset().decode(bytes));
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
