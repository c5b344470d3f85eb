package com.garsavio.soapra;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import javax.slee.facilities.Tracer;

/**
 * Base for a non-blocking TCP connection driven by a SelectorThread. The on*2 callbacks and the
 * close paths run on the selector thread. The state flags and the write queue are guarded by this
 * object's monitor.
 */
public abstract class AbstractSocketConnection implements ChannelHandler
{
	public AbstractSocketConnection(Tracer tracer, SelectorThread selector, SocketChannel channel,
			boolean passiveOpen, int initialReadBufferSize)
	{
		this.tracer = tracer;
		this.selector = selector;
		this.channel = channel;
		this.server = passiveOpen;
		this.bufferPool = selector.getTaskSink();
		this.readBufferSize = initialReadBufferSize;
		this.initialReadBufferSize = initialReadBufferSize;

		// Caps the bytes held in writeQueue, counted by buffer capacity. The default is 10 * 1024
		// * 1024 = 10485760 bytes.
		this.maxQueueCapacity = Integer.getInteger("opencloud.nio.tcp.maxQueueCapacity", 10 * 1024 * 1024);
	}

	/**
	 * May run only once, because a non-null selectionKey makes a second call throw. An accepted
	 * channel starts reading at once, and a pending connect waits for OP_CONNECT.
	 */
	public void start()
	{
		tracer.fine("start()");

		boolean startedAndConnected = false;

		synchronized (this)
		{
			if (selectionKey != null)
			{
				throw new IllegalStateException("already started");
			}

			try
			{
				if (server)
				{
					selectionKey = selector.register(channel, SelectionKey.OP_READ, this);
				}
				else if (channel.isConnectionPending())
				{
					selectionKey = selector.register(channel, SelectionKey.OP_CONNECT, this);
				}
				else
				{
					// The channel is already connected, so it is registered with no interest.
					// OP_READ is added only after processConnectionEstablished, so onReadable
					// cannot run before the subclass is ready.
					selectionKey = selector.register(channel, 0, this);
					startedAndConnected = true;
				}
			}
			catch (ClosedChannelException cce)
			{
				throw new RuntimeException("unexpected exception", cce);
			}
		}

		if (startedAndConnected)
		{
			if (tracer.isFinerEnabled())
			{
				tracer.finer("start(): connected, calling processConnectionEstablished() ");
			}

			processConnectionEstablished();

			synchronized (this)
			{
				addInterest(SelectionKey.OP_READ);
			}
		}
	}

	public void connect()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Runs on the selector thread when OP_CONNECT fires. If finishConnect returns false, the
	 * OP_CONNECT interest is left in place.
	 */
	public void onConnectable()
	{
		assert selector.isIoThread();

		if (tracer.isFinerEnabled())
		{
			tracer.finer("onConnectable()");
		}

		IOException connectException = null;
		boolean established = false;
		synchronized (this)
		{
			try
			{
				if (channel.finishConnect())
				{
					established = true;
					if (tracer.isFinerEnabled())
					{
						tracer.finer("onConnectable(): connection completed");
					}
					updateInterest(SelectionKey.OP_READ, ~SelectionKey.OP_CONNECT);
				}
			}
			catch (IOException ioe)
			{
				if (tracer.isFineEnabled())
				{
					tracer.fine("onConnectable(): connect exception", ioe);
				}
				connected = false;
				inputOpen = false;
				connectException = ioe;
			}
		}

		// closeImpl asserts that the monitor is not held, so the failure path runs after the
		// synchronized block.
		if (!inputOpen)
		{
			onConnectFailed(connectException);
			closeImpl();
		}
		else if (established)
		{
			processConnectionEstablished();
		}
	}

	/**
	 * Called by the selector thread when it is known that <code>channel</code> has data to be read.
	 * <p>
	 * Reads as much data as is available into the read buffer and invokes {@link #processNewData()} each time new
	 * data arrives. End-of-stream closes the input; a read error closes the connection.
	 */
	public void onReadable()
	{
		assert selector.isIoThread();

		final boolean finestEnabled = tracer.isFinestEnabled();

		if (finestEnabled)
		{
			tracer.finest("onReadable()");
		}

		// The buffer is allocated lazily and starts empty, with position = limit = 0, so no unread
		// bytes are seen.
		if (readBuffer == null)
		{
			readBuffer = bufferPool.allocate(readBufferSize);
			if (finestEnabled)
			{
				tracer.finest("onReadable(): get new readBuffer=" + readBuffer);
			}
			readBuffer.position(0).limit(0);
		}

		readloop: while (inputOpen)
		{
			// To be able to read as much data as possible, we want to use all
			// of the spare bytes either before the position
			// or after the position.

			int savedPosition = readBuffer.position();

			// The buffer is full. With position 0, every byte is still unconsumed and no space can
			// be reclaimed, so reading stops.
			if (readBuffer.limit() == readBuffer.capacity())
			{
				if (savedPosition == 0)
				{
					if (finestEnabled)
					{
						tracer.finest("onReadable(): read overflow (capacity=" + readBuffer.capacity());
					}
					onReadOverflow(); // TODO overflow handler needs closeImpl()?
					break readloop;
				}
				else
				{
					readBuffer.compact();
					savedPosition = 0;
				}
			}
			else
			{
				// If fewer than 100 bytes are free after limit, compact to reuse the consumed
				// prefix. Otherwise, switch to fill mode after the unconsumed data.
				if (readBuffer.remaining() < 100)
				{
					readBuffer.compact();
					savedPosition = 0;
				}
				else
				{
					readBuffer.position(readBuffer.limit());
					readBuffer.limit(readBuffer.capacity());
				}
			}

			int bytesRead;
			IOException ioe;
			try
			{
				bytesRead = channel.read(readBuffer);
				ioe = null;
				if (bytesRead > 0)
					getStatistics().incrementBytesRx(bytesRead);
			}
			catch (IOException exception)
			{
				if (tracer.isFineEnabled())
				{
					tracer.fine("IOException on read", exception);
				}
				// -2 marks a failed read
				bytesRead = -2;
				ioe = exception;
			}

			if (finestEnabled)
			{
				tracer.finest("onReadable(): read " + bytesRead + " bytes");
			}

			// Flip back so the unconsumed bytes lie in savedPosition..limit. With position 10,
			// limit 50 and 30 bytes read, the result is position 10, limit 80.
			readBuffer.limit(readBuffer.position());
			readBuffer.position(savedPosition);

			// 0 means nothing more is available without blocking. -1 is end-of-stream, and -2 is
			// the read failure set above. Any positive count loops to read again.
			switch (bytesRead)
			{
				case 0:
				{
					break readloop;
				}

				case -2:
				{
					onReadError(ioe);
					closeImpl();
					break readloop;
				}

				case -1:
				{
					if (tracer.isFineEnabled())
					{
						tracer.fine("onReadable(): EOF");
					}
					closeInput();
					break readloop;
				}

				default:
				{
					if (finestEnabled)
					{
						tracer.finest("onReadable(): passing new data to processNewData()");
					}
					// TODO should we compact fully in between calls of processNewData().
					processNewData();
				}
			}
		}

		if (finestEnabled)
		{
			tracer.finest("onReadable(): no more work");
		}

		// The buffer goes back to the pool only when fully consumed. Partial data stays across
		// calls.
		if (readBuffer != null && !readBuffer.hasRemaining())
		{
			if (finestEnabled)
			{
				tracer.finest("onReadable(): finished with readBuffer=" + readBuffer + ", return to pool");
			}
			bufferPool.release(readBuffer);
			readBuffer = null;
		}
	}

	/**
	 * The next buffer is taken under the lock, but the write to the channel happens outside it.
	 * writeInProgress stays true until the queue drains, so write and writeBuffers queue behind
	 * it instead of writing inline out of order.
	 */
	public void onWritable()
	{
		assert selector.isIoThread();

		final boolean finestEnabled = tracer.isFinestEnabled();

		if (finestEnabled)
		{
			tracer.finest("onWritable()");
		}

		boolean close = false;
		IOException error = null;

		outer: while (connected)
		{
			if (writeBuffer == null || !writeBuffer.hasRemaining())
			{
				final ByteBuffer b;
				synchronized (this)
				{
					if (writeQueue.isEmpty())
					{
						if (finestEnabled)
						{
							tracer.finest("onWritable(): no more write data pending");
						}

						writeInProgress = false;

						// a requested output shutdown is carried out once all queued writes are done.

						if (outputShutdown)
						{
							// If input is still open, the connection is half-closed: clearing
							// connected stops further writes. If input is already closed, the
							// connection is fully closed.
							if (inputOpen)
							{
								if (tracer.isFinerEnabled())
								{
									tracer.finer("Doing partial shutdown (write) after the final write");
								}
								connected = false;
								try
								{
									channel.socket().shutdownOutput();
								}
								catch (IOException e)
								{
									error = e;
								}
							}
							else
							{
								if (tracer.isFinerEnabled())
								{
									tracer.finer("Doing full close after the final write");
								}
								close = true;
							}
						}

						removeInterest(SelectionKey.OP_WRITE);
						break outer;
					}

					writeInProgress = true;
					b = dequeueWrite();
				}

				// grab the next buffer to send
				if (writeBuffer == null || writeBuffer.capacity() < b.remaining())
				{
					if (writeBuffer != null)
					{
						bufferPool.release(writeBuffer);
					}
					// XXX should we only write as much as will fit in a fixed
					// size buffer
					// and use compact()?
					writeBuffer = bufferPool.transform(b);
				}
				else
				{
					writeBuffer.clear();
					writeBuffer.put(b);
					writeBuffer.flip();
				}

				if (finestEnabled)
				{
					tracer.finest("onWritable(): next buffer is " + writeBuffer);
				}
			}

			try
			{
				int nwritten = channel.write(writeBuffer);
				getStatistics().incrementBytesTx(nwritten);
				if (finestEnabled)
				{
					tracer.finest("onWritable(): wrote " + nwritten + " bytes");
				}
			}
			catch (IOException ioe)
			{
				if (tracer.isFineEnabled())
				{
					tracer.fine("onWritable(): write error", ioe);
				}
				error = ioe;
				close = true;
				break outer;
			}
			// A partial write means the socket cannot take more now. OP_WRITE stays set, and the
			// rest is written on the next callback.
			if (writeBuffer.hasRemaining())
			{
				break outer;
			}
		}

		if (error != null)
		{
			onWriteError(error);
		}

		// onWriteError is reported before the connection is closed.
		if (close)
		{
			closeImpl();
		}

		// special case, release write buffer since we are likely idle
		if (writeBuffer != null && !writeBuffer.hasRemaining())
		{
			if (finestEnabled)
			{
				tracer.finest("onWritable(): finished with outBuffer=" + writeBuffer + ", return to pool");
			}
			bufferPool.release(writeBuffer);
			writeBuffer = null;
		}
	}

	public void onAcceptable()
	{
		throw new UnsupportedOperationException();
	}

	public void destroy()
	{
		close();
	}

	/**
	 * Close the connection. This can be called by clients of this connection (e.g. to shutdown an idle
	 * connection) when it should simply be closed, and as such should not be able to throw an exception.
	 */
	public final void close()
	{
		closeConnection(false);
	}

	/**
	 * Closing is idempotent: once closing or closed is set, later calls return. closeImpl must
	 * run on the selector thread, so other threads hand it over and return before the channel is
	 * closed.
	 */
	private void closeConnection(boolean abortive)
	{
		if (tracer.isFineEnabled())
		{
			tracer.fine("close(abort=" + abortive + ")");
		}

		assert !Thread.holdsLock(this);

		synchronized (this)
		{
			if (closing || closed)
			{
				return;
			}

			closing = true;

			if (abortive)
			{
				try
				{
					// SO_LINGER with timeout 0 makes the close reset the connection instead of
					// shutting it down gracefully.
					channel.socket().setSoLinger(true, 0);
				}
				catch (Exception e)
				{
					tracer.warning("error setting SO_LINGER", e);
				}
			}

			if (!selector.isIoThread())
			{
				selector.submit(new Callable<Object>()
				{
					public Object call() throws Exception
					{
						closeImpl();
						return null;
					}
				});

				return;
			}
		}

		closeImpl();
	}

	/**
	 * Runs on the selector thread without the monitor held. The pooled buffers are released after
	 * the lock because only the selector thread touches them.
	 */
	protected void closeImpl()
	{
		tracer.fine("closeImpl()");

		assert !Thread.holdsLock(this);
		assert selector.isIoThread();

		synchronized (this)
		{
			if (closed)
			{
				return;
			}

			closing = false;

			closed = true;
			connected = false;
			inputOpen = false;

			try
			{
				selector.closeChannel(channel);
			}
			catch (IOException e)
			{
				tracer.fine("error closing channel", e);
			}

			writeQueue.clear();
		}

		if (writeBuffer != null)
		{
			bufferPool.release(writeBuffer);
			writeBuffer = null;
		}

		if (readBuffer != null)
		{
			bufferPool.release(readBuffer);
			readBuffer = null;
		}
	}

	/**
	 * Marks the input as closed and stops read interest. The connection is closed fully only if
	 * output was already shut down (connected false). onInputClosed is called outside the lock.
	 */
	protected void closeInput()
	{
		tracer.fine("closeInput()");

		assert !Thread.holdsLock(this);
		assert selector.isIoThread();

		final boolean close;

		synchronized (this)
		{
			if (!inputOpen)
			{
				return;
			}

			inputOpen = false;
			removeInterest(SelectionKey.OP_READ);

			// close unless we have already shutdown output
			close = !connected;
		}

		onInputClosed();

		if (close)
		{
			closeImpl();
		}
	}

	/**
	 * The caller holds the lock. The shutdown is deferred: OP_WRITE makes onWritable drain the
	 * queue and then shut the output down.
	 */
	protected void closeOutput()
	{
		tracer.fine("closeOutput()");

		assert Thread.holdsLock(this);

		if (outputShutdown || !connected)
		{
			return;
		}

		outputShutdown = true;
		addInterest(SelectionKey.OP_WRITE);
	}

	protected boolean isInputClosed()
	{
		assert Thread.holdsLock(this);
		return !inputOpen;
	}

	protected boolean isOutputClosed()
	{
		assert Thread.holdsLock(this);
		return outputShutdown || !connected;
	}

	/**
	 * Write data to the channel.
	 * 
	 * @param buffers
	 *            the data to write
	 * @throws IllegalStateException
	 *             if the connection is already closed
	 * @return true if all of <code>buffers</code> were written successfully
	 */
	protected boolean writeBuffers(ByteBuffer[] buffers) throws IllegalStateException
	{
		// An inline write is tried only when nothing is queued or in flight, which keeps the
		// output in order. A false return means some or all of the data was queued.
		assert Thread.holdsLock(this);

		if (outputShutdown || !connected)
		{
			throw new IllegalStateException("can't write() when already closed");
		}

		final boolean finestEnabled = tracer.isFinestEnabled();

		boolean queueEmpty = !writeInProgress && writeQueue.isEmpty();

		if (!queueEmpty)
		{
			queueWrites(buffers);
			return false;
		}

		if (finestEnabled)
		{
			tracer.finest("write(): write queue empty, do write inline");
		}

		// do the write inline
		int queueLength = 0;
		for (ByteBuffer b : buffers)
		{
			queueLength += b.remaining();
		}

		ByteBuffer inlineWriteBuffer = bufferPool.allocate(queueLength);
		for (ByteBuffer b : buffers)
		{
			// mark/reset leave each source buffer's position unchanged, so after a partial write
			// only the bytes actually sent are skipped.
			b.mark();
			inlineWriteBuffer.put(b);
			b.reset();
		}
		inlineWriteBuffer.flip();

		try
		{
			int nwritten = channel.write(inlineWriteBuffer);
			getStatistics().incrementBytesTx(nwritten);
			if (nwritten == queueLength)
			{
				// wow, whole write was done in one go
				return true;
			}

			// find out how much of buffers were written
			int idx = 0;
			// For remaining counts 10, 20 and 30 with 25 written, the first buffer is fully sent,
			// leaving 15. The second buffer's position then advances by 15, and buffers from index
			// 1 onward are queued.
			while (buffers[idx].remaining() <= nwritten)
			{
				nwritten -= buffers[idx].remaining();
				buffers[idx].position(buffers[idx].limit());
				idx++;
			}

			buffers[idx].position(buffers[idx].position() + nwritten);
			enqueueBuffers(buffers, idx, buffers.length - idx);
			return false;
		}
		catch (IOException e)
		{
			// On an IOException, all buffers are queued unchanged.
			queueWrites(buffers);
			return false;
		}
		finally
		{
			bufferPool.release(inlineWriteBuffer);
		}
	}

	/**
	 * Write data to the channel.
	 * 
	 * @param toWrite
	 *            the data to write
	 * @throws IllegalStateException
	 *             if the connection is already closed
	 * @return true if <code>toWrite</code> was written successfully
	 */
	protected boolean write(ByteBuffer toWrite) throws IllegalStateException
	{
		assert Thread.holdsLock(this);

		if (outputShutdown || !connected)
		{
			throw new IllegalStateException("can't write() when already closed");
		}

		final boolean finestEnabled = tracer.isFinestEnabled();

		final boolean queueEmpty = !writeInProgress && writeQueue.isEmpty();

		if (!queueEmpty)
		{
			queueWrite(toWrite);
			return false;
		}

		if (finestEnabled)
		{
			tracer.finest("write(): write queue empty, do write inline, toWrite=" + toWrite);
		}

		// do the write inline
		final ByteBuffer inlineWriteBuffer = bufferPool.transform(toWrite);
		assert toWrite.remaining() == inlineWriteBuffer.remaining() : "toWrite.remaining()=" + toWrite.remaining()
				+ " but inlineWriteBuffer.remaining()=" + inlineWriteBuffer.remaining();

		try
		{
			int nwritten = channel.write(inlineWriteBuffer);
			getStatistics().incrementBytesTx(nwritten);
			if (!inlineWriteBuffer.hasRemaining())
			{
				// wow, whole write was done in one go
				return true;
			}
			assert nwritten >= 0 : "written=" + nwritten;
			assert nwritten <= toWrite.remaining() : "written=" + nwritten + " but toWrite.remaining()="
					+ toWrite.remaining();
			// toWrite's position advances by the number of bytes written, so only the unsent
			// remainder is queued.
			toWrite.position(toWrite.position() + nwritten);
			queueWrite(toWrite);
			return false;
		}
		catch (IOException e)
		{
			queueWrite(toWrite);
			return false;
		}
		finally
		{
			bufferPool.release(inlineWriteBuffer);
		}
	}

	/**
	 * The caller holds the lock. If the limit would be exceeded, b is not queued and the
	 * connection is aborted through the selector.
	 */
	private void queueWrite(ByteBuffer b)
	{
		assert Thread.holdsLock(this);
		if (writeQueueBytes + b.capacity() > maxQueueCapacity)
		{
			abortOnWriteOverflow();
			return;
		}
		writeQueue.addLast(b);
		writeQueueBytes += b.capacity();
		addInterest(SelectionKey.OP_WRITE);
	}

	private void queueWrites(ByteBuffer[] buffers)
	{
		enqueueBuffers(buffers, 0, buffers.length);
	}

	/**
	 * All buffers are queued or none are: the limit is checked against their total capacity before
	 * any buffer is added.
	 */
	private void enqueueBuffers(ByteBuffer[] buffers, int startIdx, int length)
	{
		assert Thread.holdsLock(this);

		int amount = 0;
		for (int idx = startIdx; idx < startIdx + length; idx++)
		{
			amount += buffers[idx].capacity();
		}

		if (writeQueueBytes + amount > maxQueueCapacity)
		{
			abortOnWriteOverflow();
			return;
		}

		for (int idx = startIdx; idx < startIdx + length; idx++)
		{
			writeQueue.addLast(buffers[idx]);
		}
		writeQueueBytes += amount;
		addInterest(SelectionKey.OP_WRITE);
	}

	/**
	 * The caller holds the lock, as onWritable does.
	 */
	private ByteBuffer dequeueWrite()
	{
		final ByteBuffer b = writeQueue.removeFirst();
		writeQueueBytes -= b.capacity();
		return b;
	}

	private void abortOnWriteOverflow()
	{
		final IOException exception = new IOException("write queue capacity exceeded, aborting connection");
		selector.runOrEnqueue(new Callable<Void>()
		{
			public Void call()
			{
				AbstractSocketConnection.this.onWriteError(exception);
				AbstractSocketConnection.this.closeConnection(true);
				return null;
			}
		}, false);
	}

	/**
	 * The requested capacity is never below initialReadBufferSize. readBufferSize remembers it for
	 * the next lazy allocation.
	 */
	protected ByteBuffer ensureReadBufferCapacity(int capacity)
	{
		assert selector.isIoThread();

		if (tracer.isFinestEnabled())
		{
			tracer.finest("ensureReadBufferCapacity(" + capacity + ")");
		}

		if (capacity < initialReadBufferSize)
		{
			capacity = initialReadBufferSize;
		}

		readBufferSize = capacity;

		if (readBuffer.capacity() < capacity)
		{
			// need a bigger buffer to contain the frame body
			ByteBuffer newReadBuffer = bufferPool.allocate(capacity);
			// The unconsumed bytes (position..limit) are copied to the start of the larger buffer.
			newReadBuffer.put(readBuffer);
			newReadBuffer.flip();
			bufferPool.release(readBuffer);
			readBuffer = newReadBuffer;
		}
		else if (readBuffer.capacity() - readBuffer.limit() < capacity &&
				readBuffer.capacity() - readBuffer.position() >= capacity)
		{
			// not big enough until we compact
			readBuffer.compact();
			readBuffer.flip();
		}

		if (tracer.isFinestEnabled())
		{
			tracer.finest("ensureReadBufferCapacity(" + capacity + "): new readBuffer=" + readBuffer);
		}

		return readBuffer;
	}

	/**
	 * Obtain the selector thread.
	 */
	protected SelectorThread getSelector()
	{
		return selector;
	}

	protected boolean isSelectorThread()
	{
		return selector.isIoThread();
	}

	/**
	 * Called once the connection has been established. At this time reading from the connection's channel can commence.
	 */
	protected abstract void processConnectionEstablished();

	/**
	 * Called (rarely) if the attempt to connect the socket fails.
	 */
	protected void onConnectFailed(IOException e)
	{
		onConnectFailedQuiet();
	}

	/**
	 * @see #onConnectFailed(IOException)
	 */
	@Deprecated
	protected void onConnectFailedQuiet()
	{
	}

	/**
	 * Called when the framework has read data into the {@link #getReadBuffer() readBuffer}. (Only from selector thread)
	 */
	protected abstract void processNewData();

	/**
	 * Called when a read from the channel indicates end-of-stream.
	 */
	protected abstract void onInputClosed();

	/**
	 * Called when a read operation results in a buffer overflow.
	 */
	protected abstract void onReadOverflow();

	/**
	 * Called when a read operation results in an error.
	 * 
	 * @param ioe
	 *            the exception that caused the error, if any.
	 */
	protected abstract void onReadError(IOException ioe);

	/**
	 * Called when a write operation results in an error. Note that it is unusual for a write operation to fail in this
	 * way.
	 * 
	 * @param ioe
	 *            the exception that caused the error, if any.
	 */
	protected abstract void onWriteError(IOException ioe);

	/**
	 * @see #channel
	 */
	protected SocketChannel getChannel()
	{
		return channel;
	}

	/** Access the readBuffer. */
	protected ByteBuffer getReadBuffer()
	{
		return readBuffer;
	}

	/** Access the bufferPool. */
	protected BufferPool getBufferPool()
	{
		return bufferPool;
	}

	protected Tracer getTracer()
	{
		return tracer;
	}

	/**
	 * Register its interest with <code>key</code>.
	 * 
	 * @param interest
	 *            the interest set to add
	 */
	protected void addInterest(int interest)
	{
		if (tracer.isFinerEnabled())
		{
			tracer.finest("addInterest(" + interest + ")");
		}
		// -1 is a keep-mask with every bit set, so nothing is removed. removeInterest passes
		// ~interest to clear just those bits.
		updateInterest(interest, -1);

	}

	protected void removeInterest(int interest)
	{
		if (tracer.isFinerEnabled())
		{
			tracer.finest("removeInterest(" + interest + ")");
		}
		updateInterest(0, ~interest);
	}

	/**
	 * Get the statistics counter for this connection.
	 */
	protected ByteCounter getStatistics()
	{
		// The default counter discards the counts. Override this to record traffic.
		return NO_STATS;
	}

	private void updateInterest(int add, int remove)
	{
		assert Thread.holdsLock(this);

		// Interest changes on a cancelled key are ignored.
		if (!selectionKey.isValid())
		{
			return;
		}

		if (tracer.isFinerEnabled())
		{
			tracer.finest("updateInterest(add=" + add + ",remove=" + (~remove) + ")");
			tracer.finest("updateInterest(): kicking the selector");
		}

		// update and wakeup the selector
		selector.setInterestOps(selectionKey, add, remove);
	}

	/**
	 * A buffer containing bytes read from <code>channel</code>. The unconsumed bytes lie between its
	 * <code>position</code> and <code>limit</code>.
	 */
	private ByteBuffer readBuffer = null;

	/**
	 * Holds the buffer currently being sent. It is used only on the selector thread and may keep
	 * an unsent tail between callbacks.
	 */
	private ByteBuffer writeBuffer = null;

	/**
	 * Pool to get transfer buffers from
	 */
	private final BufferPool bufferPool;

	/** indicates that there is a write in progress. true if there is. */
	private boolean writeInProgress = false;

	/**
	 * The socket channel.
	 */
	private final SocketChannel channel;

	private final SelectorThread selector;

	/**
	 * Whether the input side of the connection is still open.
	 */
	private boolean inputOpen = true;

	/**
	 * Whether the connection is still open for writing.
	 */
	private boolean connected = true;

	/**
	 * Indicates whether the connnection has been forced closed.
	 */
	private boolean closed = false;
	/**
	 * Indicates whether shutdown of outbound data has been requested.
	 */
	private boolean outputShutdown = false;

	/**
	 * Indicates whether the connection is being closed.
	 */
	private boolean closing = false;

	/**
	 * The capacity requested from the buffer pool for a new read buffer.
	 */
	private int readBufferSize;

	/**
	 * A flag that indicates whether the connection was accepted or created.
	 */
	private final boolean server;

	/**
	 * Null until start() registers with selector
	 */
	private SelectionKey selectionKey;

	/**
	 * Buffers waiting to be written to the channel.
	 */
	private final LinkedList<ByteBuffer> writeQueue = new LinkedList<ByteBuffer>();

	/**
	 * total capacity of the buffers in writeQueue.
	 */
	private int writeQueueBytes = 0;

	/**
	 * Maximum number of bytes in writeQueue.
	 */
	private final int maxQueueCapacity;

	/**
	 * Acts as the floor for ensureReadBufferCapacity.
	 */
	private final int initialReadBufferSize;

	protected final Tracer tracer;

	public static final ByteCounter NO_STATS = new ByteCounter()
	{
		public void incrementBytesRx(long amount)
		{
			// NO_OP
		}

		public void incrementBytesTx(long amount)
		{
			// NO_OP
		}
	};

}
