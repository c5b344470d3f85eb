package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import javax.slee.facilities.Tracer;

import com.garsavio.soapra.BufferPool;

/**
 * Abstract class which represent a socket channel registered with a
 * Selector.
 *
 * A connection is started by calling start(), after which all interaction
 * must be performed through {@link #writeBuffer(ByteBuffer)},
 * {@link #closeOutput()} and {@link #close()}.
 *
 * While implemented as a {@link ChannelHandler}, users should
 * not register the channel themselves but rather use start().
 *
 */
public abstract class AcceptedConnection implements ChannelHandler {

    private final SelectorLoop reactor;
    private final SocketChannel channel;
    protected final Tracer tracer;
    private final BufferPool bufferPool;

    // the readBuffer is always in "read mode", with its limit
    // set to bytes of data ready for parsing, positioned at
    // the first unread byte.
    // If there is no unread data, then the buffer will be empty
    // with its position and limit set to zero.
    private ByteBuffer readBuffer = null;
    /**
     * Floor for readBufferSize. setExpectedReadSize() may raise the size but never lower it
     * below the initial value.
     */
    private final int minReadBufferSize;
    private ByteBuffer writeBuffer = null;

    /**
     * True while onWritable() is draining the queue. writeBuffer()/writeBuffers() then queue
     * instead of writing inline, so that bytes go out in order.
     */
    private boolean writePending = false;
    private boolean inputOpen = true;

    /**
     * Cleared once output is shut down or the channel is closed. It also ends the loop in
     * onWritable().
     */
    private boolean writable = true;
    private boolean closed = false;
    private boolean started = false;
    // true once closeOutput() was called - when the write queue drains,
    // the output is shut down or the channel is closed
    private boolean outputShutdown = false;
    private final boolean alreadyConnected;
    /**
     * Set while a close is waiting to run on the reactor thread. It stops a second close from
     * being submitted.
     */
    private boolean closing = false;

    private int readBufferSize;

    private SelectionKey selectionKey;

    public AcceptedConnection(Tracer tracer,
                              SelectorLoop reactor,
                              SocketChannel channel,
                              boolean alreadyConnected,
                              int initialReadBufferSize) {
        this.tracer = tracer;
        this.reactor = reactor;
        this.channel = channel;
        this.alreadyConnected = alreadyConnected;
        this.bufferPool = reactor.getTaskQueue();
        this.readBufferSize = initialReadBufferSize;
        this.minReadBufferSize = initialReadBufferSize;

        // Upper bound on queued write data, in bytes of buffer capacity. The default is 10 * 1024
        // * 1024 = 10485760.
        maxQueueCapacity = Integer.getInteger("opencloud.nio.tcp.maxQueueCapacity", 10 * 1024 * 1024);
    }

    class ConnectKeyListener implements ChannelRegistrationListener {
        public void onRegistered(SelectionKey selectionKey) {
            // updateInterest() reads selectionKey under this monitor, so it is published under
            // the same lock.
            synchronized (AcceptedConnection.this) {
                AcceptedConnection.this.selectionKey = selectionKey;
            }
        }

        public void onFailed(Throwable t) {
            tracer.fine("channel registration failed", t);
            close();
        }
    }

    /**
     * Start processing a newly created connection.
     *
     * May be overridden if you wish to change which interest ops
     * are initially registered, but be aware of possible race
     * conditions! Generally, you'd want to use addInterest()/removeInterest().
     */
    public void start() {
        tracer.fine("start()");

        synchronized (this) {
            // A second call fails here rather than registering the channel twice.
            if (started) throw new IllegalStateException("already started");
            started = true;
        }

        // Choose the registration by connect state. Connected channels wait for data. A pending
        // connect waits for OP_CONNECT. Otherwise the channel registers with no interest, and
        // ConnectCompletionListener signals onConnected() and adds OP_READ.
        if (alreadyConnected) {
            reactor.registerAsync(channel, SelectionKey.OP_READ, this, new ConnectKeyListener());
        } else {
            if (channel.isConnectionPending()) {
                reactor.registerAsync(channel, SelectionKey.OP_CONNECT, this, new ConnectKeyListener());
            } else {
                reactor.registerAsync(channel, 0, this, new ConnectCompletionListener(this));
            }
        }
    }

    /**
     * Not supported by connections; always throws.
     */
    public void onAcceptable() {
        throw new UnsupportedOperationException();
    }

    /**
     * Default implementation for onConnectable - calls {@link #onConnected()}
     * unless finishing the connect fails.
     */
    public void onConnectable() {
        assert reactor.isIoThread();
        final Tracer tracer = this.tracer;
        if (tracer.isFinerEnabled()) tracer.finer("onConnectable()");

        IOException error = null;
        boolean established = false;

        synchronized (this) {
            try {
                // connectable.
                if (channel.finishConnect()) {
                    established = true;
                    if (tracer.isFinerEnabled()) tracer.finer("onConnectable(): connection completed");
                    updateInterest(SelectionKey.OP_READ,
                                    ~SelectionKey.OP_CONNECT);
                }
            } catch (IOException ex) {
                // failed to connect
                if (tracer.isFineEnabled()) tracer.fine("onConnectable(): connect exception", ex);

                writable = false;
                inputOpen = false;
                error = ex;
            }
        }

        // The error path runs outside the lock because closeChannel() asserts that the monitor is
        // not held.
        if (!inputOpen) {
            handleError(error);
            closeChannel();
        } else if (established) {
            onConnected();
        }
    }

    /**
     * Handler for read events on the channel, invoked by the Reactor thread.
     */
    public void onReadable() {
        assert reactor.isIoThread();

        final Tracer tracer = this.tracer;
        final boolean finestEnabled = tracer.isFinestEnabled();

        if (finestEnabled) tracer.finest("onReadable()");

        // Buffers are allocated lazily and returned when drained, so an idle connection holds no
        // read buffer.
        if (readBuffer == null) {
            // need to get hold of a buffer to hold the read data.
            readBuffer = bufferPool.allocate(readBufferSize);
            if (finestEnabled) {
                tracer.finest("onReadable(): get new readBuffer=" + readBuffer);
            }
            readBuffer.position(0).limit(0);
        }

        try {
            // extent for the valid data
            int readStartPosition = readBuffer.position();
            {
                // compact to make space for new data
                if (readBuffer.limit() == readBuffer.capacity()) {
                    if (readStartPosition == 0) {
                        if (finestEnabled) tracer.finest("onReadable(): read overflow (capacity=" + readBuffer.capacity() + ")");
                        onReadBufferOverflow();
                        return;
                    }

                    readBuffer.compact();
                    readStartPosition = 0;
                } else if (readBuffer.remaining() < 100) {
                    readBuffer.compact();
                    readStartPosition = 0;
                } else {
                    readBuffer.position(readBuffer.limit());
                    readBuffer.limit(readBuffer.capacity());
                }
            }

            int totalBytes = 0;
            int readBytes;

            boolean eof = false;
            boolean gotData = false;
            IOException ioEx = null;

            try {
                // we loop until a no-work return from read, fully reading
                // the channel before processing the data.
                while ((readBytes = channel.read(readBuffer)) > 0) {
                    totalBytes += readBytes;
                    gotData = true;
                }

                if (readBytes < 0) {
                    eof = true;
                }
            } catch (IOException ex) {
                if (tracer.isFineEnabled()) tracer.fine("IOException on read", ex);
                ioEx = ex;
            }

            if (totalBytes > 0) getStatistics().incrementBytesRx(totalBytes);

            if (finestEnabled) {
                tracer.finest("onReadable(): read " + totalBytes + " bytes" + (eof ? " [EOF]" : (ioEx != null ? " [ERR]" : "")));
            }

            // Back to read mode. The window runs from the first unread byte to the end of the new
            // data, covering old and new bytes together.
            readBuffer.limit(readBuffer.position());
            readBuffer.position(readStartPosition);

            if (gotData) {
                // pass to parser
                if (finestEnabled) tracer.finest("onReadable(): passing new data to processNewData()");
                onDataReceived();
            }

            // must catch up the error _after_ we pass the
            // last received data, in order to close cleanly
            if (ioEx != null) {
                onReadError(ioEx);
                closeChannel();
            } else if (eof) {
                if (tracer.isFineEnabled()) tracer.fine("onReadable(): EOF");
                closeInput();
            }
        } finally {
            if (finestEnabled) tracer.finest("onReadable(): no more work");

            // once the buffer holds no unread data, return it to the pool
            if (readBuffer != null && !readBuffer.hasRemaining()) {
                if (finestEnabled) tracer.finest("onReadable(): finished with readBuffer=" + readBuffer + ", return to pool");
                bufferPool.release(readBuffer);
                readBuffer = null;
            }
        }
    }

    /**
     * Handler for write events on the channel.
     *
     * On return, the write queue will normally be empty and interest in OP_WRITE
     * removed from the registered interestOps set.
     *
     * In some cases, the connection will be closed as a result of this method call (eg.
     * output shutdown by closeOutput()).
     */
    public void onWritable() {
        assert reactor.isIoThread();

        final Tracer tracer = this.tracer;
        final boolean finestEnabled = tracer.isFinestEnabled();
        if (finestEnabled) {
            tracer.finest("onWritable()");
        }

        boolean goToFullClose = false;
        IOException writeException = null;

        // Each pass sends the current buffer. When that buffer is drained, the next queued buffer
        // is moved into it, under the lock.
        while (writable) {
            if (writeBuffer == null || !writeBuffer.hasRemaining()) {
                ByteBuffer toWrite;
                synchronized (this) {
                    if (writeQueue.isEmpty()) {
                        // queue empty
                        if (finestEnabled) tracer.finest("onWritable(): no more write data pending");

                        writePending = false;
                        // The queue has drained after closeOutput(). Half-close if input is still
                        // open, otherwise close fully.
                        if (outputShutdown) {
                            // this is the final write - we were already waiting for
                            // it - so do what we would have done.

                            if (inputOpen) {
                                if (tracer.isFinerEnabled()) tracer.finer("Doing partial shutdown (write) after the final write");
                                writable = false;
                                try {
                                    channel.socket().shutdownOutput();
                                } catch (IOException ex) {
                                    writeException = ex;
                                }
                            } else {
                                if (tracer.isFinerEnabled()) tracer.finer("Doing full close after the final write");
                                goToFullClose = true;
                            }
                        }
                        // Without this, the selector would keep reporting the channel as writable
                        // with nothing to send.
                        removeInterest(SelectionKey.OP_WRITE);
                        break;
                    } else {
                        // there's more to send
                        writePending = true;
                        toWrite = dequeueWrite();
                    }
                }

                // swap the write buffer with the next one to be sent
                if (writeBuffer != null && writeBuffer.capacity() >= toWrite.remaining()) {
                    writeBuffer.clear();
                    writeBuffer.put(toWrite);
                    writeBuffer.flip();
                } else {
                    if (writeBuffer != null) bufferPool.release(writeBuffer);
                    writeBuffer = bufferPool.transform(toWrite);
                }

                if (finestEnabled) tracer.finest("onWritable(): next buffer is " + writeBuffer);
            }

            try {
                final int written = channel.write(writeBuffer);
                getStatistics().incrementBytesTx(written);

                if (finestEnabled) tracer.finest("onWritable(): wrote " + written + " bytes");

            } catch (IOException ex) {
                if (tracer.isFineEnabled()) tracer.fine("onWritable(): write error", ex);

                writeException = ex;
                goToFullClose = true;
                break;
            }

            // The socket accepted only part of the buffer. Wait for the next OP_WRITE and keep the
            // rest in writeBuffer.
            if (writeBuffer.hasRemaining()) {
                // unable to write any more
                break;
            }
        }

        if (writeException != null) onWriteError(writeException);
        if (goToFullClose) closeChannel();

        // once the buffer holds no unsent data, return it to the pool
        if (writeBuffer != null && !writeBuffer.hasRemaining()) {
            if (finestEnabled) tracer.finest("onWritable(): finished with outBuffer=" + writeBuffer + ", return to pool");
            bufferPool.release(writeBuffer);
            writeBuffer = null;
        }
    }

    /**
     * Closes the connection. When called outside the reactor thread, the
     * close is handed to the reactor thread.
     */
    public final void close() {
        closeConnection(false);
    }

    /**
     * Closes the connection.
     * @param abort if true, SO_LINGER is set to zero before closing
     */
    private void closeConnection(boolean abort) {
        if (tracer.isFineEnabled()) tracer.fine("close(abort=" + abort + ")");

        // The monitor must not be held. closeChannel() asserts the same, and it may run inline
        // from here.
        assert !Thread.holdsLock(this);

        synchronized (this) {
            if (closing || closed) {
                return;
            }

            closing = true;

            if (abort) {
                try {
                    channel.socket().setSoLinger(true, 0);
                } catch (Exception e) {
                    // log the failure and continue closing
                    tracer.warning("error setting SO_LINGER", e);
                }
            }

            // Off the reactor thread, the close is queued. The closing flag keeps later calls as
            // no-ops until closeChannel() runs.
            if (!reactor.isIoThread()) {
                // close the channel in the reactor thread
                reactor.submit(new Callable<Object>() {
                    public Object call() throws Exception {
                        closeChannel();
                        return null;
                    }
                });

                return;
            }
        }

        closeChannel();
    }

    /**
     * Closes the channel, clears the write queue and returns the buffers
     * to the pool.
     *
     * May only be used in the reactor thread.
     */
    protected void closeChannel() {
        tracer.fine("closeImpl()");
        assert !Thread.holdsLock(this);
        assert reactor.isIoThread();

        synchronized (this) {
            // Idempotent. A close queued by closeConnection() may arrive after an error path has
            // already closed the channel.
            if (closed) return;

            closing = false;
            closed = true;
            writable = false;
            inputOpen = false;
            try {
                reactor.closeChannel(channel);
            } catch (IOException e) {
                tracer.fine("error closing channel", e);
            }
            writeQueue.clear();
        }

        // Buffers are returned outside the lock. Only the reactor thread touches them.
        if (writeBuffer != null) {
            bufferPool.release(writeBuffer);
            writeBuffer = null;
        }
        if (readBuffer != null) {
            bufferPool.release(readBuffer);
            readBuffer = null;
        }
    }

    protected void closeInput() {
        tracer.fine("closeInput()");

        assert !Thread.holdsLock(this);
        assert reactor.isIoThread();

        boolean closeChannel;

        synchronized (this) {
            if (!inputOpen) return;

            inputOpen = false;
            removeInterest(SelectionKey.OP_READ);
            // If output was already shut down, losing input leaves nothing open, so the channel is
            // closed fully.
            closeChannel = !writable;
        }

        // outside the synchronized block
        onInputClosed();
        if (closeChannel) closeChannel();
    }

    protected void closeOutput() {
        tracer.fine("closeOutput()");

        // The caller must hold the monitor. Output ends only after onWritable() has drained the
        // queue, which is why OP_WRITE interest is added here.
        assert Thread.holdsLock(this);

        if (outputShutdown || !writable) {
            return;
        }

        outputShutdown = true;
        addInterest(SelectionKey.OP_WRITE);
    }

    protected boolean isInputOpen() {
        assert Thread.holdsLock(this);
        return inputOpen;
    }

    /**
     * Reports if closeOutput() has been called or if writing to the socket
     * is no longer possible.
     */
    protected boolean isOutputClosed() {
        assert Thread.holdsLock(this);
        return outputShutdown || !writable;
    }

    /**
     * Note the similarity of this method to {@link java.nio.channels.GatheringByteChannel#write(ByteBuffer[])},
     * but this method has the behaviour of guaranteeing to write the entire 'srcs' array or queueing the data.
     *
     * @return true if the all buffers were written inline, false if only part of all the data has either been
     * written or queued for the reactor thread to write.
     * Note that the return value does not indicate that the data has been flushed to the OS, nor does it indicate
     * that it has reached the remote peer.
     * @param srcs a buffer containing whose bytes between the buffer's position and its limit are
     * to be transmitted.  The position of srcs is not changed, even if the entire buffer is successfully written.
     * If only some of the bytes are written, or existing data is written ahead of the bytes in srcs, then the
     * remaining exposed data between the position and limit of the srcs bufffer will be queued.
     *
     * @throws IllegalStateException if {@link #closeOutput()} has been called, or if the connection has been closed.
     */
    protected boolean writeBuffers(ByteBuffer[] srcs) throws IllegalStateException {
        assert Thread.holdsLock(this);

        if (outputShutdown || !writable) throw new IllegalStateException("can't write() when already closed");

        final Tracer tracer = this.tracer;
        final boolean finestEnabled = tracer.isFinestEnabled();

        // Anything already queued or in flight must go first, so new data joins the queue behind
        // it.
        if (writePending || !writeQueue.isEmpty()) {
            enqueueBuffers(srcs);
            return false;
        } else {
            // write queue empty, no write pending.
            // Can do the write() in-line.
            if (finestEnabled) tracer.finest("write(): write queue empty, do write inline");

            int totalBytes = 0;
            for (ByteBuffer buf : srcs) {
                totalBytes += buf.remaining();
            }

            // copy all buffers into one pooled buffer for the inline write
            final ByteBuffer inlineWriteBuffer = bufferPool.allocate(totalBytes);
            for (ByteBuffer buffer : srcs) {
                buffer.mark();
                inlineWriteBuffer.put(buffer);
                buffer.reset();
            }
            inlineWriteBuffer.flip();

            try {
                final int written = channel.write(inlineWriteBuffer);
                getStatistics().incrementBytesTx(written);

                if (written == totalBytes) {
                    return true;
                } else {
                    // queue the part we did not write
                    int buffIndex = 0;
                    int totalWriteRemaining = written;

                    while (srcs[buffIndex].remaining() <= totalWriteRemaining) {
                        totalWriteRemaining -= srcs[buffIndex].remaining();
                        // skip all of this buffer
                        srcs[buffIndex].position(srcs[buffIndex].limit());
                        buffIndex++;
                    }
                    // update the position in the current buffer (skip the bytes written)
                    srcs[buffIndex].position(srcs[buffIndex].position() + totalWriteRemaining);
                    enqueueSlice(srcs, buffIndex, srcs.length - buffIndex);
                }
            } catch (IOException e) {
                enqueueBuffers(srcs);
            } finally {
                bufferPool.release(inlineWriteBuffer);
            }
            return false;
        }
    }

    /**
     *
     * @return true if all the buffer contents were written inline, false if only part of that data has either been
     * written or queued for the reactor thread to write. Note that the return value does not indicate that the data
     * has been flushed to the OS, nor does it indicate that it has reached the remote peer.
     * @param toWrite a buffer containing whose bytes between the buffer's position and its limit are to be transmitted.  The
     * position of toWrite is not changed, even if the entire buffer is successfully written. If only some of the bytes
     * are written, or existing data is written ahead of the bytes in toWrite, then the remaining exposed data
     * between the position and limit of the toWrite bufffer will be queued.
     *
     * @throws IllegalStateException if {@link #closeOutput()} has been called.
     */
    protected boolean writeBuffer(ByteBuffer toWrite) throws IllegalStateException {
        assert Thread.holdsLock(this);

        if (outputShutdown || !writable) throw new IllegalStateException("can't write() when already closed");

        final Tracer tracer = this.tracer;
        final boolean finestEnabled = tracer.isFinestEnabled();

        // Queued writes keep the caller's buffer object itself. Its position is advanced past any
        // bytes already sent.
        if (writePending || !writeQueue.isEmpty()) {
            enqueueWrite(toWrite);

            return false;
        } else {
            // write queue empty, no write pending.
            // Can do the write() in-line.
            if (finestEnabled) tracer.finest("write(): write queue empty, do write inline, toWrite=" + toWrite);

            final ByteBuffer inlineWriteBuffer = bufferPool.transform(toWrite);
            assert toWrite.remaining() == inlineWriteBuffer.remaining() : "toWrite.remaining()=" + toWrite.remaining() + " but inlineWriteBuffer.remaining()=" + inlineWriteBuffer.remaining();

            try {
                final int written = channel.write(inlineWriteBuffer);
                getStatistics().incrementBytesTx(written);

                if (!inlineWriteBuffer.hasRemaining()) {
                    // we've consumed all of the original input.
                    return true;
                } else {
                    // the rest is queued for the reactor thread to write.
                    assert written >= 0 : "written=" + written;
                    assert written <= toWrite.remaining() : "written=" + written + " but toWrite.remaining()=" + toWrite.remaining();

                    // update the position in the queued buffer (skip the bytes written)
                    toWrite.position(toWrite.position() + written);

                    enqueueWrite(toWrite);
                }
            } catch (IOException e) {
                enqueueWrite(toWrite);
            } finally {
                bufferPool.release(inlineWriteBuffer);
            }
            return false;
        }
    }

    private final LinkedList<ByteBuffer> writeQueue = new LinkedList<ByteBuffer>();
    private int queuedBytes = 0;
    private final int maxQueueCapacity;

    private void enqueueWrite(ByteBuffer buffer) {
        assert Thread.holdsLock(this);

        // Queue size is counted in buffer capacity, not remaining bytes. A 4096-byte buffer with
        // 10 bytes left still counts as 4096.
        if (queuedBytes + buffer.capacity() > maxQueueCapacity) {
            // The overflowing data is dropped. The connection is then aborted on the reactor
            // thread with SO_LINGER set to zero.
            abortOnQueueOverflow();
            return;
        }

        writeQueue.addLast(buffer);
        queuedBytes += buffer.capacity();
        addInterest(SelectionKey.OP_WRITE);
    }

    private void enqueueBuffers(ByteBuffer[] buffers) {
        enqueueSlice(buffers, 0, buffers.length);
    }

    private void enqueueSlice(ByteBuffer[] buffers, int start, int count) {
        assert Thread.holdsLock(this);

        int totalSize = 0;

        for (int i=start; i<start+count; i++) {
            totalSize += buffers[i].capacity();
        }

        // The whole slice is admitted or rejected together. No partial slice is ever queued.
        if (queuedBytes + totalSize > maxQueueCapacity) {
            abortOnQueueOverflow();
            return;
        }

        for (int i=start; i<start+count; i++) {
            writeQueue.addLast(buffers[i]);
        }

        queuedBytes += totalSize;
        addInterest(SelectionKey.OP_WRITE);
    }

    private ByteBuffer dequeueWrite() {
        ByteBuffer buffer = writeQueue.removeFirst();
        queuedBytes -= buffer.capacity();
        return buffer;
    }

    private void abortOnQueueOverflow() {
        final IOException overflow = new IOException("write queue capacity exceeded, aborting connection");

        reactor.submit(new Callable<Void>() {
            public Void call() {
                onWriteError(overflow);
                closeConnection(true);
                return null;
            }
        }, false);
    }

    /**
     * readBuffer must be non-null, as it is while onDataReceived() runs. The result stays in read
     * mode. For example, with capacity 4096, position 2000, limit 3000 and minimumSize 1500, only
     * 1096 bytes are free at the tail but 2096 are free from the position. The 1000 unread bytes
     * are then compacted to 0..1000.
     */
    protected ByteBuffer setExpectedReadSize(int minimumSize) {
        assert reactor.isIoThread();

        if (tracer.isFinestEnabled())
            tracer.finest("ensureReadBufferCapacity(" + minimumSize + ")");

        if (minimumSize < minReadBufferSize)
            minimumSize = minReadBufferSize;
        // This size is remembered for the next lazy allocation in onReadable().
        readBufferSize = minimumSize;

        if (readBuffer.capacity() < minimumSize) {
            // grow readBuffer
            ByteBuffer newBuffer = bufferPool.allocate(minimumSize);
            // The unread bytes move into the larger buffer, which is left in read mode starting at
            // 0.
            newBuffer.put(readBuffer);
            newBuffer.flip();
            bufferPool.release(readBuffer);
            readBuffer = newBuffer;
        } else if (readBuffer.capacity() - readBuffer.limit() < minimumSize
                   && readBuffer.capacity() - readBuffer.position() >= minimumSize) {
            // compact readBuffer
            readBuffer.compact();
            readBuffer.flip();
        }

        if (tracer.isFinestEnabled())
            tracer.finest("ensureReadBufferCapacity(" + minimumSize + "): new readBuffer=" + readBuffer);

        return readBuffer;
    }

    protected SelectorLoop getReactor() {
        return reactor;
    }

    protected boolean isInReactorThread() {
        return reactor.isIoThread();
    }

    /**
     * Hook method called when the connection has been established.
     */
    protected abstract void onConnected();

    protected void handleError(final IOException error) {
        onErrorHook();
    }

    /**
     * @deprecated Use {@link #handleError(java.io.IOException)} instead.
     */
    @Deprecated
    protected void onErrorHook() {
    }

    protected abstract void onDataReceived();

    protected abstract void onInputClosed();

    protected abstract void onReadBufferOverflow();

    protected abstract void onReadError(IOException ex);

    protected abstract void onWriteError(IOException ex);

    protected SocketChannel getChannel() { return channel; }
    protected ByteBuffer getReadBuffer() { return readBuffer; }
    protected BufferPool getBufferPool() { return bufferPool; }
    protected Tracer getTracer() { return tracer; }

    /**
     * Add (set) some interest to the selector key for read or write.
     * Interest for accept or connect would be unexpected here, but might
     * work in some circumstances.
     *
     * The interest is merely added, any difference with the current
     * state of the key's interest is ignored.
     * @param bits the interest ops to add
     */
    protected void addInterest(int bits) {
        final Tracer tracer = this.tracer;
        if (tracer.isFinerEnabled())
            tracer.finest("addInterest(" + bits + ")");

        // Adds only. A clear mask of -1 keeps every existing bit.
        updateInterest(bits, -1);
    }

    /**
     * Remove some interest to the selector key for read or write.
     *
     * @param bits the interest ops to remove
     */
    protected void removeInterest(int bits) {
        final Tracer tracer = this.tracer;
        if (tracer.isFinerEnabled()) tracer.finest("removeInterest(" + bits + ")");

        // No bits are set. The complement mask clears exactly the given bits.
        updateInterest(0, ~bits);
    }

    protected ByteCounter getStatistics() {
        return nullStatistics;
    }

    /**
     * Update the interest bits on the selection key of this channel
     */
    private void updateInterest(int setBits, int clearBits) {
        assert Thread.holdsLock(this);

        if (!selectionKey.isValid()) return;

        final Tracer tracer = this.tracer;
        if (tracer.isFinerEnabled()) {
            tracer.finest("updateInterest(add=" + setBits + ",remove=" + ~clearBits + ")");
        }

        // kick the selector thread (so it updates its interest key in its thread)
        if (tracer.isFinerEnabled()) {
            tracer.finest("updateInterest(): kicking the selector");
        }

        reactor.changeInterestOps(selectionKey, setBits, clearBits);
    }

    /**
     * Counters that discard everything, used unless getStatistics() is overridden.
     */
    public static final ByteCounter nullStatistics
        = new ByteCounter() {
            public void incrementBytesRx(long bytes) { }
            public void incrementBytesTx(long bytes) { }
    };
}
