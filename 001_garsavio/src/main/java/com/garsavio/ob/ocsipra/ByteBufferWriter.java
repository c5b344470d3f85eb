package com.garsavio.ob.ocsipra;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * A {@code EncodeBuffer} backed by a {@code ByteBuffer}. Used to encode messages efficiently. Will increase the capacity of the underlying
 * {@code ByteBuffer} as required.
 */
public class ByteBufferWriter extends AbstractEncoder
{
    private ByteBuffer buffer;

    public ByteBufferWriter(int initialCapacity)
    {
        this.buffer = ByteBuffer.allocate(initialCapacity);
    }

    public ByteBufferWriter(ByteBuffer initialBuffer)
    {
        if (initialBuffer == null)
        {
            throw new NullPointerException("initialBuffer");
        }
        this.buffer = initialBuffer;
    }

    @Override
    public EncodeBuffer append(char c)
    {
        // Optimised for ASCII case
        if (c < 0x80)
        {
            ensureRemaining(1);
            buffer.put((byte) c);
            return this;
        }
        return append(String.valueOf(c));
    }

    @Override
    public EncodeBuffer append(CharSequence text)
    {
        return append(text, 0, text.length());
    }

    @Override
    public EncodeBuffer append(CharSequence text, int start, int end)
    {
        // Optimised for UTF-8 case (SIP default)
        Charset charset = getCharset();
        // This fast path handles the default charset, or no charset at all, as hand-written UTF-8.
        // Each char becomes 1 to 3 bytes, and a surrogate pair becomes 4 bytes.
        if (DEFAULT_CHARSET == charset || charset == null)
        {
            int i = start;

            // First write ASCII chars as they are faster
            int maxRemaining = Math.min(buffer.remaining(), end - start);
            while (maxRemaining-- > 0)
            {
                char c = text.charAt(i);
                if (c >= 128)
                    break;
                buffer.put((byte) c);
                i++;
            }

            // If we have a remaining string, do it one char at a time
            while (i < end)
            {
                char c = text.charAt(i++);
                if (c < 0x80)
                {
                    ensureRemaining(1);
                    buffer.put((byte)c);
                    continue;
                }
                // This is the two-byte form. For example, 'é' (0xE9) becomes 0xC3 0xA9.
                if (c < 0x800)
                {
                    ensureRemaining(2);
                    buffer.put((byte)(0xC0 | (c >> 6)));
                    buffer.put((byte)(0x80 | ((c >> 0) & 0x3f)));
                    continue;
                }
                // This is the four-byte form, used for a surrogate pair (code points above 0xFFFF).
                if (Character.isHighSurrogate(c) && i < end && Character.isLowSurrogate(text.charAt(i)))
                {
                    int cp = Character.toCodePoint(c, text.charAt(i++));
                    ensureRemaining(4);
                    buffer.put((byte)(0xF0 | (cp >> 18)));
                    buffer.put((byte)(0x80 | ((cp >> 12) & 0x3f)));
                    buffer.put((byte)(0x80 | ((cp >> 6) & 0x3f)));
                    buffer.put((byte)(0x80 | (cp & 0x3f)));
                    continue;
                }
                // This is the three-byte form, used for chars from 0x800 upward.
                ensureRemaining(3);
                buffer.put((byte)(0xE0 | (c >> 12)));
                buffer.put((byte)(0x80 | ((c >> 6) & 0x3f)));
                buffer.put((byte)(0x80 | ((c >> 0) & 0x3f)));
            }
        }
        else
        {
            try
            {
                // Encode string using specified charset; the result is already ready for reading
                CharBuffer cb = CharBuffer.wrap(text, start, end);
                CharsetEncoder enc = charset.newEncoder();
                ByteBuffer bb = enc.encode(cb);
                ensureRemaining(bb.remaining());
                buffer.put(bb);
            }
            catch (CharacterCodingException e)
            {
                // Encoding failures are rethrown unchecked, so append keeps its signature.
                throw new RuntimeException(e);
            }
        }
        return this;
    }

    @Override
    public EncodeBuffer appendBytes(byte[] bytes)
    {
        ensureRemaining(bytes.length);
        buffer.put(bytes);
        return this;
    }

    @Override
    public EncodeBuffer appendBytes(byte[] bytes, int offset, int length)
    {
        ensureRemaining(length);
        buffer.put(bytes, offset, length);
        return this;
    }

    @Override
    public EncodeBuffer appendBytes(ByteBuffer buffer)
    {
        ensureRemaining(buffer.remaining());
        this.buffer.put(buffer);
        return this;
    }

    /**
     * This flips the buffer in place, making the written bytes readable. Call it once, after the
     * last append.
     */
    public ByteBuffer toByteBuffer()
    {
        buffer.flip();
        return buffer;
    }

    /**
     * Capacity doubles until the request fits. For example, capacity 64 with 54 bytes written and
     * 100 bytes needed grows to 128 and then to 256.
     */
    private void ensureRemaining(int length)
    {
        // Increase capacity, copying existing buffer content as required.
        while (buffer.remaining() < length)
        {
            ByteBuffer bb = ByteBuffer.allocate(buffer.capacity() * 2);
            // The flip makes the copy take only the written bytes. The new buffer's position then
            // sits just after them.
            buffer.flip();
            bb.put(buffer);
            buffer = bb;
        }
    }
}
