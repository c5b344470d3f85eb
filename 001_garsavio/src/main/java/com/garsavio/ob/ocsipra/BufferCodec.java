package com.garsavio.ob.ocsipra;

import java.nio.ByteBuffer;

/**
 * Buffer pooling interface.
 */
public interface BufferCodec {

    /**
     * Allocate a buffer. The buffer will be at least as large
     * as the size parameter. This may return a buffer from
     * a pool.
     *
     * @param size The desired minimum size of the allocated buffer
     * @return ByteBuffer with at least "size" capacity
     */
    ByteBuffer allocateBuffer(int size);

    /**
     * Return a Buffer to the pool. Once a call to returnBuffer completes
     * the Buffer should be considered invalid to the caller.
     * <p>A buffer is only returned to the pool if the buffer size is
     * valid.
     *
     * @param buffer The Buffer instance to return.
     * @throws IllegalArgumentException The Buffer is not of a valid size
     */
    void returnBuffer(ByteBuffer buffer) throws IllegalArgumentException;

    /**
     * Copy the contents of srcBuffer into a new buffer and return it.
     *
     * @param srcBuffer The buffer to copy.
     * @return a new buffer with the contents of srcBuffer
     */
    ByteBuffer copyBuffer(ByteBuffer srcBuffer);

}
