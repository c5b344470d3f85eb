package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;
import com.garsavio.slee.resources.sip.stats.TransportStats;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.slee.facilities.Tracer;

/**
 * An abstract base implementation of a {@link Connection} connection that uses a stream-oriented socket.
 */
abstract class StreamConnection extends AcceptedConnection implements Connection
{

    /**
     * Creates a stream-based connection.
     */
    StreamConnection(Tracer tracer, SelectorLoop selectorLoop, int key, TransportOwner listener, TcpEndpoint endpoint,
               SocketChannel channel, ScheduledExecutorService scheduler, boolean locallyInitiated, FailureLogger parseErrorLog,
               long idleTimeout, int maxMessageSize, TransportStats stats)
        throws IOException
    {
        // The base class is given DEFAULT_BUFFER_SIZE (8192 bytes) as its buffer size along with
        // the channel and the initiator flag.
        super(tracer, selectorLoop, channel, locallyInitiated, DEFAULT_BUFFER_SIZE);

        this.listener = listener;
        this.stats = stats;
        this.endpoint = endpoint;
        this.key = key;
        this.idleTimeout = idleTimeout;
        this.maxMessageSize = maxMessageSize;

        // Configure the socket connection.
        channel.configureBlocking(false);
        Socket socket = channel.socket();
        // Disabling Nagle's algorithm sends each small message straight away rather than holding
        // it to merge with later writes. Keep-alive lets the OS notice a dead peer on a quiet
        // connection.
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);

        // Every connection starts out waiting for the first byte of a SIP or STUN message.
        readState = STATE_AWAIT_HEADER;

        this.scheduler = scheduler;
        this.parseErrorLog = parseErrorLog;
    }

    @Override
    public synchronized void sendMessage(SipMessage m)
        throws IOException
    {
        // A send attempted after the write side has closed is counted as a transmit error before
        // the exception is thrown.
        if (isOutputClosed())
        {
            stats.incrementErrorsTx(1);
            throw new IOException("write closed: unable to send message");
        }

        m.prepareForTransmission();

        if (tracer.isFinestEnabled())
            tracer.finest("sendMessage: \n" + m);

        boolean success = true;
        // The writer starts from the reused encodeBuffer. Whatever buffer toByteBuffer returns
        // replaces the field, so a larger buffer is kept for later sends.
        ByteBufferWriter writer = new ByteBufferWriter(encodeBuffer);
        try {
            m.encode(writer);
            encodeBuffer = writer.toByteBuffer();

            success = writeBuffer(encodeBuffer);
        } finally {
            // success starts true, so an exception from encode or writeBuffer still clears and
            // keeps the buffer. Only a false return from writeBuffer replaces it with a fresh
            // 2048-byte buffer, and the old one is left untouched.
            if (success)
            encodeBuffer.clear();
            else
            encodeBuffer = allocateReadBuffer();
        }

        // Counted only when encode and writeBuffer returned without throwing.
        stats.incrementMessagesTx(1);

        // Every send counts as activity for the idle timer.
        abortOnQueueOverflow();
    }

    @Override
    public synchronized void sendStun(StunMessage m)
        throws IOException
    {
        if (isOutputClosed())
            throw new IOException("write closed: unable to send message");

        if (tracer.isFinestEnabled())
            tracer.finest("sendMessage (STUN): " + m);

        // Each STUN send gets its own 256-byte buffer rather than the shared encodeBuffer. STUN
        // sends are not counted in the transport stats.
        ByteBuffer writeBuffer = ByteBuffer.allocate(256);
        m.encode(writeBuffer);
        // Flip so the write covers exactly the bytes from 0 to the encoded length.
        writeBuffer.flip();
        writeBuffer(writeBuffer);
        abortOnQueueOverflow();
    }

    /**
     * Returns the connection's reliability to transmit messages. A connection is reliable if and only if it has
     * guaranteed delivery.
     *
     * @return true if the connection is reliable, otherwise false.
     */
    @Override
    public abstract boolean isIncoming();

    /**
     * {@inheritDoc}
     *
     * @return true if the write-side of the connection is open, otherwise false.
     */
    @Override
    public synchronized boolean isOpen()
    {
       // This only reports whether writing may continue; no queued data is touched.
       return !isOutputClosed();
    }

    @Override
    public boolean isClosed()
    {
        return isOutputClosed();
    }

    @Override
    public boolean isFlowBased()
    {
        return sendOnly;
    }

    @Override
    public void setFlowBased(boolean sendOnly)
    {
        // This only records the flag; the channel itself is not closed here.
        this.sendOnly = sendOnly;
    }

    @Override
    public String getFlowId()
    {
        return connectionId;
    }

    @Override
    public void setFlowId(String id)
    {
        connectionId = id;
    }


    /**
     * Returns the  Endpoint for this connection. The endpoint contains the
     * connection's local and remote addresses and other details
     * associated with the connection.
     *
     * @return the Endpoint.
     */
    @Override
    public Endpoint getEndpoint()
    {
        return endpoint;
    }

    @Override
    public synchronized void suspendReads(Future future)
    {
        // Suspends nest. Read interest is removed only on the first suspend, so two suspends need
        // two resumes before reads restart. The future argument is not used.
        if (readSuspendCount++ == 0)
        {
            tracer.finest("suspendReads");
            removeInterest(1);
        }
    }

    @Override
    public synchronized void resumeReads()
    {
        // Resuming with no matching suspend clamps the count back to zero and adds read interest
        // again.
        if (--readSuspendCount <= 0)
        {
            readSuspendCount = 0;   // Protect against resume without suspend
            tracer.finest("resumeReads");
            addInterest(1);
        }
    }

    /**
     * Records activity on the connection and schedules an idle check.
     */
    protected synchronized void abortOnQueueOverflow()
    {
        // Called on every send and receive. It refreshes the activity time and makes sure exactly
        // one idle check is pending.
        lastActivity = System.currentTimeMillis();
        scheduleIdleCheck(idleTimeout);
    }

    private void scheduleIdleCheck(long delay)
    {
        // Callers must hold the monitor, because idleTimeoutTask and lastActivity are guarded by
        // it.
        assert (Thread.holdsLock(this));
        // At most one check is ever pending. Later activity only moves lastActivity forward, and
        // the pending check reschedules itself from that value.
        if (idleTimeoutTask != null)
            return; // already scheduled
        // A negative delay, for example when lastActivity is ahead of the clock, is clamped so the
        // check runs at once.
        if (delay < 0)
            delay = 0;
        idleTimeoutTask = scheduler.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                checkIdle();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private void checkIdle()
    {
        // Check if there's been any activity since the last check.
        long currentTimeMillis = System.currentTimeMillis();
        boolean idle = false;
        synchronized (this)
        {
            // The handle is cleared first so that scheduleIdleCheck further down can schedule the
            // next check.
            idleTimeoutTask = null;
            // For example, with idleTimeout 30000 and the last activity 10000 ms ago, the
            // connection is not idle and the next check comes in 20000 ms.
            if ((currentTimeMillis - lastActivity >= idleTimeout) && !isOutputClosed())
            {
                if (tracer.isFinerEnabled())
                    tracer.finer("checkIdleTimeout(): connection is idle");
                idle = true;
                // Because lastActivity is reset, a connection that stays idle is reported again
                // only after another full idleTimeout.
                lastActivity = currentTimeMillis; // reset as a note that we visited here
            }
        }
        if (idle)
        {
            // notify the listener outside the lock
            listener.connectionIdle(this);
        }

        // Schedule again only while the connection is still open for writing.
        synchronized (this)
        {
            // The delay is the time left until lastActivity + idleTimeout. Once the output has
            // closed, the check cycle stops for good.
            if (!isOutputClosed())
                scheduleIdleCheck(lastActivity + idleTimeout - currentTimeMillis);
        }
    }

    /**
     * Closes the channel and notifies the listener the first time this happens.
     */
    @Override
    protected void closeChannel()
    {
        // The channel is closed on every call; only the listener notification happens once.
        super.closeChannel();   // Close the channel

        // closeNotified starts true and is set false before the callback. connectionClosed
        // therefore runs at most once, even if the callback closes the channel again.
        if (closeNotified)  // Only notify once
        {
            closeNotified = false;
            listener.connectionClosed(this);
        }
    }

    /**
     * A SIP message has been fully received.
     *
     * @param message The received SIP message.
     */
    protected void processMessage(SipMessage message)
    {
        tracer.finer("processMessage()");
        // Receiving a message counts as activity for the idle timer.
        abortOnQueueOverflow();

        assert (!Thread.holdsLock(this)); // do not invoke callback with a lock

        stats.incrementMessagesRx(1);
        listener.messageReceived(this, message);
    }

    /**
     * A STUN message has been fully received.
     *
     * @param stunMessage The STUN message.
     */
    protected void processStunMessage(StunMessage stunMessage)
    {
        tracer.finer("processMessage (STUN)");
        abortOnQueueOverflow();
        assert (!Thread.holdsLock(this));       // do not invoke callback with a lock
        listener.stunMessageReceived(this, stunMessage);
    }

    /**
     * Connection establishment has completed.
     */
    @Override
    protected void onConnected()
    {
        assert (!Thread.holdsLock(this));       // do not invoke callback with a lock

        tracer.finer("processConnectionEstablished()");
        listener.connectionEstablished(this);
    }

    @Override
    protected void handleError(IOException e)
    {
        // nothing to do here; error handling is done in onWriteError() and onReadError()
    }

    /**
     * A SIP message could not be received completely. Sends an error response for requests other than ACK.
     *
     * @param message The SIP message that failed.
     * @param errcode The status code of the error response.
     */
    protected void processMessageError(SipMessage message, int errcode)
    {
        tracer.finer("processMessageError()");
        abortOnQueueOverflow();
        stats.incrementErrorsRx(1);

        try
        {
            // Only SipRequest instances get an error response, and never an ACK, because SIP
            // never answers an ACK.
            if (message instanceof SipRequest && !"ACK".equals(((SipRequest) message).getMethod()))
                sendMessage(new SipResponse((SipRequest) message, errcode));
        }
        catch (Exception e)
        {
            // A failure to send the error response is only logged, so the caller still goes on to
            // its own close or return.
            tracer.warning("exception sending error response", e);
        }
    }

    /**
     * An error has occurred reading from the channel/socket.
     * <p>
     *
     * @param e The exception encountered.
     */
    @Override
    protected void onReadError(IOException e)
    {
        tracer.finer("processReadError()", e);
        stats.incrementErrorsRx(1);
        // A read error closes the whole connection, not only the input side.
        close();
    }

    /**
     * An I/O error has occurred writing to the channel/socket.
     *
     * @param e The exception encountered.
     */
    @Override
    protected void onWriteError(IOException e)
    {
        tracer.finer("processWriteError()", e);
        stats.incrementErrorsTx(1);
        close();
    }

    /**
     * Called when there is data ready to be read.
     */
    @Override
    protected void onDataReceived()
    {
        boolean finestEnabled = tracer.isFinestEnabled();

        // Loops until the buffered bytes cannot finish the current state. Several messages that
        // arrive in one read are therefore all delivered.
        while (true)
        {
            ByteBuffer messageBuf = getReadBuffer();
            if (messageBuf == null)
            {
                if (finestEnabled)
                    getTracer().finest("processNewData(): no data ready, return");
                return;
            }

            switch (readState)
            {
                case STATE_AWAIT_HEADER:
                {
                    if (finestEnabled)
                        tracer.finest("processNewData(): AWAIT_HEADER with " + messageBuf);
                    if (!messageBuf.hasRemaining())
                    {
                        if (finestEnabled)
                            getTracer().finest("processNewData(): header not present yet");
                        return;
                    }

                    // This peeks without consuming, so the state chosen next reads this byte
                    // again.
                    byte peek = messageBuf.get(messageBuf.position());

                    // A leading CR is taken as the start of a CRLF between messages and is
                    // skipped, not parsed.
                    if (peek == '\r')
                    {
                        if (finestEnabled)
                            getTracer().finest("processNewData(): skip CR");
                        messageBuf.get(); // toss the CR
                        readState = STATE_SKIP_CRLF;
                        continue;
                    }

                    // SIP start lines begin with an ASCII letter, and every letter has bit 0x40
                    // set, so SIP never takes this branch.
                    if ((peek & 0xc0) == 0)
                    {
                        // top bits are 00, assume STUN (these are really the fixed most-significant bits of the stun message type field)
                        if (finestEnabled)
                            getTracer().finest("processNewData(): start of STUN header (peek=0x" + Integer.toHexString(peek) + ")");
                        readState = STATE_READ_STUN_HEADER;
                        continue;
                    }

                    if (finestEnabled)
                        getTracer().finest("processNewData(): start of SIP header (peek=0x" + Integer.toHexString(peek) + ")");
                    readState = STATE_READ_SIP_HEADER;
                    continue;
                }

                case STATE_READ_SIP_HEADER:
                {
                    if (finestEnabled)
                        tracer.finest("processNewData(): READ_SIP_HEADER with " + messageBuf);
                    if (!messageBuf.hasRemaining())
                    {
                        if (finestEnabled)
                            getTracer().finest("processNewData(): header not present yet");
                        return;
                    }

                    try
                    {
                        // this method returns a null pointer if it didn't find the
                        // end of the set of headers (read: no data ready)
                        pendingMessage = sipParser.parseHeaders(messageBuf, true);
                    }
                    catch (ParseException ex)
                    {
                        // Parsing failed; drop the message and stop reading.
                        if (finestEnabled)
                            tracer.finest("processNewData(): parse error, dropping message", ex);
                        if (parseErrorLog.isEnabled())
                            parseErrorLog.logParseError("parsing failed, drop message", endpoint.getSocketAddress(), messageBuf, ex);

                        stats.incrementErrorsRx(1);
                        // After a header parse error there is no known message boundary to resume
                        // from, so input is closed instead of skipping ahead.
                        closeInput();
                        return;
                    }

                    // have we got all it's headers?
                    if (pendingMessage == null)
                    {
                        if (finestEnabled)
                            tracer.finest("processNewData(): complete message not present yet");
                        return;
                    }

                    if (finestEnabled)
                        tracer.finest("processNewData(): message header is:\n" + pendingMessage);
                    // move to the next state
                    contentLength = pendingMessage.getContentLength().getContentLength();
                    if (finestEnabled)
                        tracer.finest("processNewData(): decided content-length is " + contentLength);
                    // An oversized body is refused with 413 before it is buffered. For example,
                    // with maxMessageSize 65536, a Content-Length of 70000 is rejected.
                    if (contentLength > maxMessageSize)
                    {
                        processMessageError(pendingMessage, 413);
                        closeInput();
                        return;
                    }
                    // expect the body next
                    setExpectedReadSize(contentLength);
                    // Reaching this point means the headers have been consumed. Only the body
                    // bytes remain to be read for this message.
                    readState = STATE_READ_SIP_BODY;
                    continue;
                }
                case STATE_READ_SIP_BODY:
                {
                    if (finestEnabled)
                        tracer.finest("processNewData(): READ_SIP_BODY with " + messageBuf);

                    // Nothing is consumed until the whole body is buffered, so the check repeats
                    // on the next read. For example, contentLength 500 with 300 bytes remaining
                    // returns and waits.
                    if (messageBuf.remaining() < contentLength)  // Insufficient data
                    {
                        if (finestEnabled)
                            tracer.finest("processNewData(): insufficient data to finish this request yet");
                        return;
                    }

                    // Got the whole message body; so read it and do something with it
                    if (finestEnabled)
                        tracer.finest("processNewData(): reading body");
                    // slice starts at the current position, and the limit trims it to exactly the
                    // body. Any following message stays in messageBuf.
                    ByteBuffer bodyBuf = messageBuf.slice();
                    bodyBuf.limit(contentLength);
                    // consume the body buffer
                    messageBuf.position(messageBuf.position() + contentLength);
                    if (finestEnabled)
                        tracer.finest("processNewData(): passing it on");
                    // attach body buffer
                    try
                    {
                        pendingMessage = sipParser.parseBody(bodyBuf, pendingMessage, true);
                    }
                    catch (ParseException e)
                    {
                        throw new RuntimeException("unexpected exception", e);
                    }
                    // State is reset before the callback, so the loop continues cleanly with the
                    // next buffered message.
                    readState = STATE_AWAIT_HEADER;
                    setExpectedReadSize(0);
                    processMessage(pendingMessage);
                    // may have more messages buffered up
                    continue;
                }

                case STATE_READ_STUN_HEADER:
                    if (finestEnabled)
                        tracer.finest("processNewData(): READ_STUN_HEADER with " + messageBuf);
                    // 20 bytes is the fixed STUN header size. decodeHeader is not tried until all
                    // 20 are buffered.
                    if (messageBuf.remaining() < 20)
                    {
                        if (finestEnabled)
                            getTracer().finest("processNewData(): STUN header not present yet");
                        return;
                    }
                    try
                    {
                        stunHeader = stunParser.decodeHeader(messageBuf);
                    }
                    catch (Exception ex)
                    {
                        // Decoding failed; drop the message and stop reading.
                        if (finestEnabled)
                            tracer.finest("processNewData(): STUN decode error, dropping message", ex);
                        closeInput();
                        return;
                    }
                    if (finestEnabled)
                        tracer.finest("processNewData(): decoded STUN header: " + stunHeader);
                    readState = STATE_READ_STUN_BODY;
                    continue;

                case STATE_READ_STUN_BODY:
                {
                    if (finestEnabled)
                        tracer.finest("processNewData(): READ_STUN_BODY with " + messageBuf);
                    // The body length comes from the header decoded in the previous state.
                    if (messageBuf.remaining() < stunHeader.getBodyLength())
                    {
                        if (finestEnabled)
                            getTracer().finest("processNewData(): STUN body not present yet");
                        return;
                    }

                    StunMessage stunMessage;
                    try
                    {
                        stunMessage = stunParser.decodeMessage(messageBuf, stunHeader);
                    }
                    catch (Exception ex)
                    {
                        // Decoding failed; drop the message and stop reading.
                        if (finestEnabled)
                            tracer.finest("processNewData(): STUN decode error, dropping message", ex);
                        closeInput();
                        return;
                    }

                    // Successfully parsed the STUN request.
                    readState = STATE_AWAIT_HEADER;
                    // Cleared so that a header from one message is never applied to the next.
                    stunHeader = null;
                    processStunMessage(stunMessage);
                    continue;
                }

                case STATE_SKIP_CRLF:
                    if (finestEnabled)
                        tracer.finest("processNewData(): SKIP_CRLF with " + messageBuf);
                    if (!messageBuf.hasRemaining())
                    {
                            if (finestEnabled)
                            getTracer().finest("processNewData(): header not present yet");
                        return;
                    }
                    // A CR that is not followed by LF is dropped anyway. The byte after it is then
                    // read as the start of a new message.
                    if (messageBuf.get(messageBuf.position()) == '\n')
                    {
                        if (finestEnabled)
                            getTracer().finest("processNewData(): skip LF");

                    messageBuf.get(); // toss the LF
                    }
                    readState = STATE_AWAIT_HEADER;
                    continue;
                default:
                    // Reached only if readState holds a value outside the STATE_ constants.
                    throw new AssertionError("bad connection state: " + readState);
            }
        }
    }

    /**
     * Common handler for both initiator/responder processReadEOF().
     */
    @Override
    protected void onInputClosed()
    {
        tracer.finer("processReadEOF()");

        // Only a SIP message caught part-way gets an answer. Partial STUN data, and data still
        // awaiting its first byte, are dropped silently.
        ByteBuffer messageBuf = getReadBuffer();

        // If the current message hasn't been completely read, then send an error response, if necessary.
        switch (readState)
        {
            case STATE_READ_SIP_HEADER:
                // A 400 is sent only if some header bytes had already arrived.
                if (messageBuf != null && messageBuf.hasRemaining())
                    processMessageError(pendingMessage, 400);
                break;

            case STATE_READ_SIP_BODY:
                // A contentLength of -1 delivers the message as it stands. Any other value means
                // the body was cut short, and the message gets a 400.
                if (contentLength == -1)
                    processMessage(pendingMessage);
                else
                    processMessageError(pendingMessage, 400);
                break;
        }

        // Leftover bytes are discarded; nothing is parsed after end of input.
        if (messageBuf != null)
            messageBuf.clear();

        // Force closing of the half-open connection.  (If the connection was locally closed first then the following will have no effect.)
        synchronized (this)
        {
            if (!isOutputClosed())
                closeOutput();
        }
    }


    @Override
    protected void onReadBufferOverflow()
    {
        tracer.finer("processReadOverflow()");

        // Both SIP states answer 413. In any other state the input is simply closed.
        switch (readState)
        {
            case STATE_READ_SIP_HEADER:
                processMessageError(pendingMessage, 413);
                break;

            case STATE_READ_SIP_BODY:
                processMessageError(pendingMessage, 413);
                break;
        }
        closeInput();
    }

    @Override
    protected ByteCounter getStatistics()
    {
        return stats;
    }

    int getKey()
    {
        return key;
    }

    // The listener to whom we dispatch read success/failure events.
    // ** Not guarded by this lock **
    private final TransportOwner listener;

    // The maximum size to allow for incoming messages.
    private final int maxMessageSize;

    // The SIP transport stats for this connection.
    private final TransportStats stats;

    private final TcpEndpoint endpoint;

    private final int key;

    private final long idleTimeout;

    private long lastActivity = 0;

    private ScheduledFuture idleTimeoutTask = null;

    private final ScheduledExecutorService scheduler;

    private boolean sendOnly = false;

    private String connectionId = null;

    /**
     * Counts suspendReads calls that have not yet been matched by resumeReads.
     */
    private int readSuspendCount = 0;

    /**
     * true means the close notification is still owed to the listener.
     */
    private boolean closeNotified = true;

    private final SipMessageParser sipParser = SipMessageParser.getInstance();
    private final StunDecoder stunParser = StunDecoder.getInstance();
    private final FailureLogger parseErrorLog;

    private SipMessage pendingMessage = null;
    private int contentLength;
    private StunHeader stunHeader = null;

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    // Buffer reused for encoding outgoing messages.
    private ByteBuffer encodeBuffer = allocateReadBuffer();

    // The current state of the parser. This is a small state machine that records which part of the incoming request we're in
    // the middle of reading.
    private int readState;
    /**
     * Values only need to be distinct. Any other value reaches the AssertionError in
     * onDataReceived.
     */
    protected static final int STATE_AWAIT_HEADER = 1;
    protected static final int STATE_READ_SIP_HEADER = 2;
    protected static final int STATE_READ_SIP_BODY = 3;
    protected static final int STATE_READ_STUN_HEADER = 4;
    protected static final int STATE_READ_STUN_BODY = 5;
    protected static final int STATE_SKIP_CRLF = 6;

    private static ByteBuffer allocateReadBuffer()
    {
        return ByteBuffer.allocate(2048);
    }
}
