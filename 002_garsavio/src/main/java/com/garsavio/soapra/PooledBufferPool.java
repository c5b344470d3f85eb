package com.garsavio.soapra;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 *  A ByteBuffer pool that keeps released buffers on a free list ordered by capacity. Always allocates
 *  DirectByteBuffers. Does enforce some usability invariants of correct release usage. 
 */  
public class PooledBufferPool implements BufferPool {

    /** Allocates a ByteBuffer of at least the given size. Always direct. */
    public synchronized ByteBuffer allocate(int size) {
        // Zero and negative sizes are rejected. The returned buffer may be larger than asked for.
        if (size <= 0) {
            throw new IllegalArgumentException("invalid buffer size");
        }
        ByteBuffer buf = takeFreeBuffer(size);
        assert size <= buf.capacity();
        assert buf.position() == 0;
        assert buf.capacity() == buf.limit();
        // Tracking buffers in use is what lets release refuse a buffer that this pool did not hand
        // out.
        this.inUseBuffers.add(buf);
        return buf;
    }

    /** Releases a ByteBuffer allocated by this pool. Checks that it comes from this pool. */
    public synchronized void release(ByteBuffer byteBuffer) throws IllegalArgumentException {
        boolean found = false;
        for (int i = 0; i < this.inUseBuffers.size(); i++) {
            // This is an identity test on purpose. ByteBuffer.equals compares the remaining
            // content, so two different buffers could look equal.
            if (byteBuffer == this.inUseBuffers.get(i)) {
                this.inUseBuffers.remove(i);
                found = true;
                break;
            }
        }
        if (!found) {
            throw new IllegalArgumentException("buffer not from this pool");
        }
        // clear() sets position to 0 and limit to capacity, which returnToFreeList asserts.
        byteBuffer.clear(); // want to write on in again
        returnToFreeList(byteBuffer);
    }
    
    /** Returns a new direct pooled buffer with a copy of this original. Does not update positions or limits of the outgoing buffer. */
    public ByteBuffer transform(ByteBuffer original) {
        int currentPos = original.position();
        ByteBuffer result = allocate(Math.max(original.remaining(), 1));
        result.put(original);
        result.flip();
        original.position(currentPos);
        return result;
    }

    private ByteBuffer takeFreeBuffer(int size) {
        /*
         * find the first on the freelist free buffer that is large enough and take it off. Add roundup for allocating.
         */
        for (int i = 0; i < this.freeBuffers.size(); i++) {
            ByteBuffer buf = this.freeBuffers.get(i);
            if (buf.capacity() >= size) {
                this.freeBuffers.remove(i);
                return buf;
            }
        }
        // A new buffer is rounded up to whole blocks, so 1500 becomes 2048.
        int actualSize = roundUp(size, BLOCK_SIZE);
        return ByteBuffer.allocateDirect(actualSize);
    }
    private void returnToFreeList(ByteBuffer buf) {
        assert Thread.holdsLock(this);
        assert buf.position() == 0;
        assert buf.limit() == buf.capacity();
        // Inserting before the first buffer of equal or larger capacity keeps the list in
        // ascending order.
        for (int i = 0; i < this.freeBuffers.size(); i++) {
            if (this.freeBuffers.get(i).capacity() >= buf.capacity()) {
                this.freeBuffers.add(i, buf);
                return;
            }
        }
        this.freeBuffers.add(buf);
    }
    private int roundUp(int count, int size) {
        // 2048 stays 2048, while 2049 becomes 3072.
        int result = count / size;
        return count % size == 0 ? result * size : (result + 1) * size;
    }

    private final ArrayList<ByteBuffer> freeBuffers = new ArrayList<ByteBuffer>();
    private final ArrayList<ByteBuffer> inUseBuffers = new ArrayList<ByteBuffer>();
    private final static int BLOCK_SIZE = 1024;
}
