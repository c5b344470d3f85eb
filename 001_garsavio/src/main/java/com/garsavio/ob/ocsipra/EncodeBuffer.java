package com.garsavio.ob.ocsipra;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Where SIP objects write their encoded form: text, appended in the current charset, and bytes,
 * appended as they are. Each method returns this buffer.
 */
public interface EncodeBuffer {

    EncodeBuffer append(char c);

    EncodeBuffer append(CharSequence text);

    EncodeBuffer append(CharSequence text, int start, int end);

    EncodeBuffer appendBytes(byte[] bytes);

    EncodeBuffer appendBytes(byte[] bytes, int offset, int length);

    EncodeBuffer appendBytes(ByteBuffer bytes);

    /**
     * Sets the charset that text is written in, until resetCharset.
     */
    EncodeBuffer setCharset(Charset charset);

    EncodeBuffer resetCharset();

    Charset getCharset();
}
