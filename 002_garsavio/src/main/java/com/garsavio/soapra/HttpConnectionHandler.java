package com.garsavio.soapra;

import com.garsavio.slee.resources.http.HttpRequest;
import com.garsavio.slee.resources.http.HttpResponse;
import com.garsavio.slee.resources.http.transport.HttpMessageImpl;
import com.garsavio.slee.resources.http.transport.HttpRequestImpl;
import com.garsavio.slee.resources.http.transport.HttpResponseImpl;
import com.garsavio.slee.resources.http.transport.stats.HttpStats;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.slee.facilities.Tracer;

/**
 * Abstract base for handlers able to interpret some protocol to socket I/O data streams. This is derived from
 * {@link AbstractSocketConnection} with reading data parsing behaviour implemented. Writing side behaviour for request/response
 * protocols belongs in different implementations for each side.
 * <p>
 * The handler uses internal state variables (and the state field) to interpret inbound data.
 * 
 * @see AbstractSocketConnection
 */
abstract class HttpConnectionHandler extends AbstractSocketConnection {
    // Abstract methods subclasses must implement.
    /**
     * Pass up a parsed message to the resource adaptor. 
     */
    protected abstract void dispatchMessage(HttpMessageImpl message) ;

    /**
     * Called with an error response when the inbound message cannot be processed.
     */
    protected abstract void processMessageError(HttpResponseImpl response);

    /**
     * Called if a new header is detected. Should parse the header and return a newly constructed
     * message. A header with fatal errors yields an {@link HttpResponseImpl} describing the error.
     */
    protected abstract HttpMessageImpl parseHeader(String header);
    
    /**
     * Sets the channel non-blocking and starts in STATE_READ_HEADER. It takes the size limit from
     * the outstanding count and counts the connection as active.
     */
    HttpConnectionHandler(ConnectionContext serverConfig,
            HttpStats httpStats,
            Tracer tracer,
            SelectorThread selectorThread,
            SocketChannel channel,
            boolean partialWriteSupported) throws IOException {
        super(tracer, selectorThread, channel, partialWriteSupported, DEFAULT_BUFFER_SIZE);
        this.serverConfig = serverConfig;
        this.stats = httpStats;
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        channel.configureBlocking(false);
        this.state = STATE_READ_HEADER;
        // outstanding count used as the max message size.
        this.maxMessageSize = serverConfig.getOutstandingCount();
        // closeImpl takes this back off the active count, so these two must stay paired.
        getStats().incrementConnectionsActive(1);
    }
    
    /**
     * Overridden to check for any pooled {@link ByteBuffer}s (during parsing of message bodies) and pass them back
     * to the pool.
     */
    @Override
    public void closeImpl() {
        super.closeImpl();
        getStats().incrementConnectionsActive(-1);
        getStats().incrementConnectionsClosed(1L);
        // Unwind any state that might be around
        if (this.chunkBuffer != null) {
            if (tracer.isFinestEnabled()) {
                tracer.finest("close(): finished with chunkBuffer="
                        + this.chunkBuffer + ", return to pool");
            }
            getBufferPool().release(this.chunkBuffer);
            this.chunkBuffer = null;
        }
    }

    /**
     * The data is parsed repeatedly as buffers become available, until more data is needed. Once a message
     * (request or response) is parsed out, it is passed to {@link #dispatchMessage(HttpMessageImpl)}.
     */
    @Override
    protected void processNewData() {
        boolean reallyFinest = this.tracer.isFinestEnabled();
        // Each pass moves the state machine forward by one step. A break goes round again, so
        // several pipelined messages in one read are all handled. A return means more bytes are
        // needed.
        for (; ; ) { // process read data until more is needed
            ByteBuffer readBuffer = getReadBuffer(); // null when no data is ready
            if (readBuffer == null) {
                if (reallyFinest) {
                    getTracer().finest("processNewData(): no data ready, return");
                }
                return;
            }
            // Kept so the size limit is refreshed only when the state changes back to
            // STATE_READ_HEADER.
            int previousState = this.state;
            switch (this.state) {
            case STATE_READ_HEADER:
                if (reallyFinest) {
                    this.tracer.finest("processNewData(): READ_HEADER with " + readBuffer);
                }
                // Try to detect a header block inbound
                String header = HttpMessageParser.readHeaderBlock(readBuffer);
                if (header == null) {
                    if (reallyFinest) {
                        this.tracer.finest("processNewData(): header not present yet");
                    }
                    return; // waiting for more data.
                } else {
                    if (reallyFinest) {
                        this.tracer.finest("processNewData(): header is " + header);
                    }
                }
                this.message = parseHeader(header);
                if (reallyFinest) {
                    this.tracer.finest("processNewData(): parsed to " + this.message);
                }
                // For a header with fatal errors, parseHeader returns the error response itself.
                // That response is sent and no more input is read.
                if (this.message.hasFatalErrors()) {
                    if (reallyFinest) {
                        this.tracer.finest("processNewData(): fatal errors in message structure");
                    }
                    assert this.message instanceof HttpResponseImpl;
                    processMessageError((HttpResponseImpl) this.message);
                    closeInput();
                    return;
                }
                // additional filtering for requests
                if (this.message instanceof HttpRequestImpl) {
                    // The method is upper-cased before the check, so "post" is accepted too. Any
                    // other method gets a 501 and input is closed.
                    String method = ((HttpRequestImpl) message).getMethod().toUpperCase();
                    // reject unimplemented methods
                    if (!method.equals("HEAD") && !method.equals("GET")
                            && !method.equals("POST") && !method.equals("PUT")
                            && !method.equals("DELETE")) {
                        processMessageError(new HttpResponseImpl( 501, "Not Implemented", true));
                        closeInput();
                        return;
                    }
                }
                if (reallyFinest) {
                    this.tracer.finest("processNewData(): processed header");
                }
                // A Transfer-Encoding header overrides
                String transferEncoding = this.message
                        .getHeader("transfer-encoding");
                // With no Transfer-Encoding, the body length comes from contentLengthOf.
                // UNKNOWN_LENGTH (-1) passes the size check because it is negative.
                if (transferEncoding == null) {
                    this.contentLength = contentLengthOf(this.message);
                    if (reallyFinest) {
                        this.tracer.finest("processNewData(): expected content-length is " + this.contentLength);
                    }
                    if (this.contentLength == INVALID_LENGTH) {
                        processMessageError(new HttpResponseImpl(411, "valid content-length required", true));
                        closeInput();
                        return;
                    } else if (this.contentLength > this.maxMessageSize) {
                        processMessageError(new HttpResponseImpl(413, "content-length too large", true));
                        closeInput();
                        return;
                    }
                    // Grows the read buffer to hold the whole body. A read-to-close body reserves
                    // the full maxMessageSize.
                    readBuffer = ensureReadBufferCapacity(this.contentLength == UNKNOWN_LENGTH ? this.maxMessageSize
                            : this.contentLength);
                    this.state = STATE_READ_BODY;
                } else if (transferEncoding.equals("chunked")) {
                    if (reallyFinest) {
                        this.tracer.finest("processNewData(): chunked transfer-encoding detected");
                    }
                    this.state = STATE_READ_CHUNK_SIZE;
                    // Decoded chunk data collects here from position 0 onward. ensureChunkCapacity
                    // grows it past this starting 8 KiB.
                    this.chunkBuffer = getBufferPool().allocate(DEFAULT_BUFFER_SIZE); // allocate a nominal buffer.
                } else {
                    processMessageError(new HttpResponseImpl(501,
                            "unsupported transfer-encoding", true));
                    closeInput();
                    return;
                }
                break; // handle header read completion
            case STATE_READ_BODY:
                if (reallyFinest) {
                    this.tracer.finest("processNewData(): READ_BODY with " + readBuffer);
                } // assert readBuffer starts from the first byte of body
                // With an unknown length the message is dispatched when the input is closed.
                if (this.contentLength != UNKNOWN_LENGTH && readBuffer.remaining() >= this.contentLength) {
                    /*
                     * It's everything we need. Truncate the readBuffer and dispatch the message up as this.message. In
                     * the object model construct a view of the buffer and drop some state to the message.
                     */
                    readBuffer = ensureReadBufferCapacity(0); // no anticipated reads
                    // Lowers the limit so slice() covers only the body. For example, with position
                    // 100, contentLength 50 and limit 300, the content is bytes 100..149 and the
                    // position then moves to 150. Bytes after that stay in place for the next
                    // header.
                    int sliceLimit = readBuffer.limit();
                    readBuffer.limit(readBuffer.position()
                            + this.contentLength);
                    // slice() shares the read buffer's storage and does not copy it.
                    this.message.setContent(readBuffer.slice());
                    readBuffer.limit(sliceLimit).position(
                            readBuffer.position() + this.contentLength); // this splits the packet
                    if (reallyFinest) {
                        this.tracer.finest("processNewData(): body complete, passing it on");
                    }
                    dispatchMessage(this.message);
                    this.state = STATE_READ_HEADER;
                    break; // go on parsing data.
                } else { // not enough data yet, keep waiting.
                    if (reallyFinest) {
                        this.tracer.finest("processNewData(): insufficient data to finish this request yet");
                    }
                    return;
                }
            case STATE_READ_CHUNK_SIZE:
                if (reallyFinest) {
                    this.tracer.finest("processNewData(): READ_CHUNK_SIZE with " + readBuffer);
                } // assert datapos is start of another chunk
                String chunkLine = HttpMessageParser.readLine(readBuffer);
                if (chunkLine == null) {
                    if (reallyFinest) {
                        this.tracer.finest("processNewData(): chunk size not present yet");
                    }
                    return; // wait for more data
                } else {
                    if (reallyFinest) {
                        this.tracer.finest("processNewData(): chunk size is '" + chunkLine + "'");
                    }
                }
                try {
                    // The size is hex and any ";extension" part is dropped, so "1a;x=y" gives 26.
                    // The catch also covers an empty line, where nextToken throws, and sizes that
                    // do not fit in an int.
                    this.chunkSize = Integer.parseInt(new StringTokenizer(
                            chunkLine, ";").nextToken(), 0x10);
                    if (this.chunkSize < 0) {
                        throw new NumberFormatException("negative chunk size");
                    }
                } catch (Exception e) {
                    processMessageError(new HttpResponseImpl(400, "bad chunk size", true));
                    closeInput();
                    return;
                }
                // A zero-size chunk ends the body. The flip sets limit to the total decoded bytes
                // and position to 0, which the slice in STATE_READ_TRAILERS relies on.
                if (this.chunkSize == 0) {
                    // Done chunking. Signal chunk end and start reading trailers
                    this.chunkBuffer.flip();
                    if (reallyFinest) {
                        this.tracer.finest("processNewData(): last chunk, total size was "
                                                + this.chunkBuffer.remaining() + " bytes");
                        this.tracer.finest("processNewData(): body complete, checking for trailers");
                    }
                    this.state = STATE_READ_TRAILERS;
                    break;
                }
                if (reallyFinest) {
                    this.tracer.finest("processNewData(): chunk size is " + this.chunkSize + " bytes");
                }
                // The first test catches int overflow. For example, position 0x7ffffff0 plus size
                // 0x20 wraps to a negative number. The second test limits the total decoded body,
                // not just this one chunk.
                if (this.chunkBuffer.position() + this.chunkSize < 0
                        || this.chunkBuffer.position() + this.chunkSize > this.maxMessageSize) {
                    processMessageError(new HttpResponseImpl(413, "content body too large", true));
                    closeInput();
                    return;
                }
                // The chunk data and its CRLF must both fit in the read buffer at the same time,
                // because STATE_READ_CHUNK waits for all of them together.
                readBuffer = ensureReadBufferCapacity(this.chunkSize + 2); // size plus CRLF
                ensureChunkCapacity(this.chunkSize);
                this.state = STATE_READ_CHUNK;
                break;
            case STATE_READ_CHUNK:
                if (reallyFinest) {
                    this.tracer.finest("processNewData(): READ_CHUNK with readBuffer=" + readBuffer + ", chunkBuffer=" + this.chunkBuffer);
                }
                // assert datapos is start of chunk data.
                if (readBuffer.remaining() < this.chunkSize + 2) {
                    if (reallyFinest) {
                        this.tracer.finest("processNewData(): insufficient data to finish this chunk yet");
                    }
                    return; // wait for more data.
                }
                // Good buffer. Move the chunk's bytes from this packet to the chunk buffer.
                int sliceLimit = readBuffer.limit();
                // Lowering the limit means put() copies exactly chunkSize bytes. The limit is then
                // restored so the CRLF can be read.
                readBuffer.limit(readBuffer.position() + this.chunkSize); // set up a view
                this.chunkBuffer.put(readBuffer); // copy bytes to the chunk. The read buffer is now sitting in EOC.
                readBuffer.limit(sliceLimit); // restore limit. Position remains at EOC
                byte c1 = readBuffer.get(); // this adjusts the position
                byte c2 = readBuffer.get();
                if (c1 == '\r' && c2 == '\n') {
                    readBuffer = ensureReadBufferCapacity(0); // no anticipated reads
                    this.state = STATE_READ_CHUNK_SIZE; // back for more chunking
                    break;
                }
                if (reallyFinest) {
                    this.tracer.finest("processNewData(): chunk not terminated with CRLF");
                }
                processMessageError(new HttpResponseImpl(400, "bad chunk encoding", true));
                closeInput();
                return;
            case STATE_READ_TRAILERS:
                // Check some bytes and see if how the end of the headers pan out
                if (readBuffer.remaining() < 2) {
                    if (reallyFinest) {
                        this.tracer.finest("processNewData(): waiting for trailers");
                    }
                    return; // not enough data to even contemplate an empty trailer.
                }
                // The mark lets reset() rewind, so readHeaderBlock sees the block from its first
                // byte.
                readBuffer.mark();
                c1 = readBuffer.get();
                c2 = readBuffer.get();
                if (c1 == '\r' && c2 == '\n') {
                    // Empty trailer block detected. Cool, no headers at all.
                } else {
                    readBuffer.reset(); // rewind to the mark
                    // Try to detect a trailer block inbound
                    header = HttpMessageParser.readHeaderBlock(readBuffer);
                    if (header == null) {
                        if (reallyFinest) {
                            this.tracer.finest("processNewData(): waiting for complete trailers");
                        }
                        return; // waiting for more data.
                    }
                    // Trailer fields are merged into the message's own headers.
                    if (!HttpMessageParser.parseHeaders(header, 0,
                            this.message.getHeaders())) {
                        processMessageError(new HttpResponseImpl(400,
                                "badly formatted trailers", true));
                        closeInput();
                        return;
                    }
                }
                if (reallyFinest) {
                    this.tracer.finest("processNewData(): message complete");
                }
                // The content shares the pooled chunkBuffer, which goes back to the pool as soon
                // as dispatchMessage returns or throws.
                this.message.setContent(this.chunkBuffer.slice());
                try {
                    dispatchMessage(this.message);
                } finally {
                    // done with this buffer now.
                    if (this.chunkBuffer != null) {
                        if (reallyFinest) {
                            this.tracer.finest("processNewData(): finished with chunkBuffer="
                                                    + this.chunkBuffer + ", return to pool");
                        }
                        getBufferPool().release(this.chunkBuffer);
                        this.chunkBuffer = null;
                    }
                }
                this.state = STATE_READ_HEADER;
                break;
            default:
                throw new AssertionError("bad connection state: " + this.state);
            }
            /*
             * Refresh the size limit from the configuration each time a message has been completed.
             */
            if (this.state != previousState && this.state == STATE_READ_HEADER) {
                this.maxMessageSize = serverConfig.getOutstandingCount();
            }
        } // for (;;)
    }

    /**
     * Grows to the bytes already written plus atleast, keeping the data written so far. For
     * example, position 8000 with 192 remaining and atleast 500 allocates at least 8500. The old
     * buffer goes back to the pool.
     */
    private void ensureChunkCapacity(int atleast) {
        ByteBuffer newChunkBuffer;
        if (this.chunkBuffer.remaining() < atleast) {
            newChunkBuffer = getBufferPool().allocate(this.chunkBuffer.position() + atleast);
            this.chunkBuffer.flip();
            newChunkBuffer.put(this.chunkBuffer);
            getBufferPool().release(this.chunkBuffer);
            this.chunkBuffer = newChunkBuffer;
        }
    }

    private static final int DEFAULT_BUFFER_SIZE = 8 * 1024;
    /**
     * Both sentinels are negative, so they can never match a real length, which is always 0 or
     * more.
     */
    private static final int UNKNOWN_LENGTH = -1;
    private static final int INVALID_LENGTH = -2;

    /**
     * Returns a Content-Length that is 0 or more. A negative or unparsable value gives
     * INVALID_LENGTH. With no header, requests other than POST/PUT and 1xx/204/304 responses have
     * an empty body. HTTP/1.0 without Connection, or "close" in any case, reads until close. Anything
     * else is INVALID_LENGTH, which leads to a 411.
     */
    private static int contentLengthOf(HttpMessageImpl filledMessage) {
        try {
            String contentLengthHeader = filledMessage.getHeader("content-length");
            if (contentLengthHeader != null) {
                int contentLength = Integer.parseInt(contentLengthHeader);
                return contentLength >= 0 ? contentLength : INVALID_LENGTH;
            }
        } catch (NumberFormatException e) {
            return INVALID_LENGTH;
        }
        boolean emptyBody = false;
        if (filledMessage instanceof HttpRequest) {
            String method = ((HttpRequest) filledMessage).getMethod().toUpperCase();
            emptyBody = !method.equals("POST") && !method.equals("PUT");
        } else {
            HttpResponse srcResponse = (HttpResponse) filledMessage;
            int status = srcResponse.getStatusCode();
            emptyBody = (status == 204 || status == 304 || (status >= 100 && status < 200));
        }
        if (emptyBody) {
            return 0;
        }
        // Without a length the body runs until the connection closes.
        String connectionHeader = filledMessage.getHeader("connection");
        if (connectionHeader == null && filledMessage.getVersion() == HttpVersion.HTTP_1_0) {
            return UNKNOWN_LENGTH;
        }
        if (connectionHeader != null && connectionHeader.equalsIgnoreCase("close")) {
            return UNKNOWN_LENGTH;
        }
        return INVALID_LENGTH;
    }

    /**
     * Called on a read error. Reports the error to the peer if a message was partly read.
     */
    @Override
    protected void onReadError(IOException peersockerror) {
        ByteBuffer readBuffer = getReadBuffer();
        switch (this.state) {
        case STATE_READ_HEADER:
            // In STATE_READ_HEADER with nothing buffered, no message had started, so nothing is
            // sent.
            if (readBuffer.hasRemaining()) {
                processMessageError(new HttpResponseImpl(400,
                        "message truncated by read error: " + peersockerror.getMessage(), true));
            } else {
                // just die, no trace
            }
            break;
        default:
            processMessageError(new HttpResponseImpl( 400, "message truncated by read error: " + peersockerror.getMessage(), true));
        }
    }
    /**
     * Called when the peer closes its side of the connection.
     * @see AbstractSocketConnection#onInputClosed()
     */
    @Override
    protected void onInputClosed() {
        ByteBuffer readBuffer = getReadBuffer();
        switch (this.state) {
        case STATE_READ_HEADER:
            if (readBuffer != null && readBuffer.hasRemaining()) {
                // Leftover bytes are an incomplete header. Marking them consumed stops them from
                // being parsed again.
                readBuffer.position(readBuffer.limit());
                processMessageError(new HttpResponseImpl(400, "peer closed connection abruptly", true));
            } else {
                // just die, no trace
            }
            break;
        case STATE_READ_BODY:
            // For a read-to-close body, closing the input marks its end, so everything still
            // buffered is the content.
            if (this.contentLength == UNKNOWN_LENGTH) { // reading to close
                // The rest of the readBuffer is the message body
                this.message.setContent(readBuffer.slice());
                readBuffer.position(readBuffer.limit());
                dispatchMessage(this.message);
            } else {
                processMessageError(new HttpResponseImpl( 400, "peer closed connection abruptly", true));
            }
            break;
        case STATE_READ_TRAILERS:
        case STATE_READ_CHUNK:
        case STATE_READ_CHUNK_SIZE:
            readBuffer.position(readBuffer.limit());
            processMessageError(new HttpResponseImpl(400, "peer closed connection abruptly", true));
            break;
        default:
            // Hope for the best. this is for a correct close
            readBuffer.position(readBuffer.limit());
        }
    }

    /** 
     * Called by parent class when the read buffer overflows.
     * Sends back an error notifying that the message was oversized and closes the input.
     */
    @Override
    protected void onReadOverflow() {
        // The state decides whether the header or the body is reported as too large. Input is
        // closed in every case.
        this.tracer.finest("processReadOverflow()");
        switch (this.state) {
        case STATE_READ_HEADER:
            processMessageError(new HttpResponseImpl(413, "oversized header", true));
            break;
        case STATE_READ_BODY:
        case STATE_READ_CHUNK_SIZE:
        case STATE_READ_CHUNK:
        case STATE_READ_TRAILERS:
            processMessageError(new HttpResponseImpl(413, "oversized body", true));
            break;
        default:
            break;
        }
        closeInput();
    }

    InetSocketAddress getLocalAddress() {
        return (InetSocketAddress) getChannel().socket().getLocalSocketAddress();
    }

    InetSocketAddress getRemoteAddress() {
        return (InetSocketAddress) getChannel().socket().getRemoteSocketAddress();
    }

    protected final ConnectionContext serverConfig;
    private final HttpStats stats;
    private ByteBuffer chunkBuffer = null; // buffer for body content.
    private HttpMessageImpl message = null;
    private int contentLength; // length of a message being read.
    private int maxMessageSize;
    private int chunkSize;
    private int state;

    protected static final int STATE_IDLE = 1;
    protected static final int STATE_READ_HEADER = 2; // conn is waiting to read more header data
    protected static final int STATE_READ_BODY = 3;
    protected static final int STATE_READ_CHUNK_SIZE = 4;
    protected static final int STATE_READ_CHUNK = 5;
    protected static final int STATE_READ_TRAILERS = 6;

    /**
     * Generates rfc822 format Date header lines in GMT.
     */
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("'Date:' E, dd MMM yyyy HH:mm:ss 'GMT\r\n'");

    protected static final Charset ASCII = Charset.forName("US-ASCII");

    protected HttpStats getStats() {
        return stats;
    }
    
    /**
     * An 'isBusy' return for subclasses: true unless the connection is idle.
     */
    protected synchronized boolean isBusy() {
        return this.state != STATE_IDLE;
    }
    
    @Override
    protected ByteCounter getStatistics() {
        return stats;
    }
}
