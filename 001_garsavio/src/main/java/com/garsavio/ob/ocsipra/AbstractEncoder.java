/*
 * Supplies the charset handling and the whole-sequence and whole-array append shortcuts of an
 * EncodeBuffer, leaving the ranged append methods to subclasses. The current charset starts as
 * UTF-8, and setCharset(null) or resetCharset puts it back to UTF-8, so it is never null.
 */
package com.garsavio.ob.ocsipra;

import java.nio.charset.Charset;

/**
 * Default implementation of an EncodeBuffer including charset support.
 * <p>
 * This implementation always provides a non-null Charset.
 */
public abstract class AbstractEncoder implements EncodeBuffer {

    @Override
    public EncodeBuffer append(final CharSequence s) {
        // Delegates to the ranged append over the full length; a null argument throws
        // NullPointerException at s.length().
        append(s, 0, s.length());
        return this;
    }

    @Override
    public EncodeBuffer appendBytes(final byte[] source) {
        return appendBytes(source, 0, source.length);
    }

    @Override
    public EncodeBuffer setCharset(final Charset charset) {
        this.charset = charset != null ? charset : DEFAULT_CHARSET;
        return this;
    }

    @Override
    public EncodeBuffer resetCharset() {
        this.charset = DEFAULT_CHARSET;
        return this;
    }

    public Charset getCharset() {
        return charset;
    }

    private Charset charset = DEFAULT_CHARSET;

    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
}
