package com.garsavio.soapra;

import java.nio.ByteBuffer;

/**
 * Buffers flow allocate, then transform, then release. Only a buffer returned by transform may be
 * released.
 */
public interface BufferPool {
    /**
     * Allocate a new ByteBuffer having the specified size and capacity.
     * 
     * @param capacity the maximum capacity for the buffer
     * @return a newly allocated ByteBuffer
     */
    public ByteBuffer allocate(int capacity);

    /**
     * Transform a ByteBuffer for release to the pool. A new ByteBuffer may be returned. The value returned here will be <code>released</code> to
     * the pool.
     * 
     * @param src the ByteBuffer to be transformed
     * @return the ByteBuffer to release
     */
    public ByteBuffer transform(ByteBuffer src);

    /**
     * Release a ByteBuffer that was returned by {@link #transform(ByteBuffer)}.
     * 
     * @param buf the ByteBuffer to release
     * @throws IllegalArgumentException if the given ByteBuffer was not returned by {@link #transform(ByteBuffer)}
     */
    public void release(ByteBuffer buf) throws IllegalArgumentException;
}
