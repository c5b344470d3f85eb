/*
 * Carries SIP over UDP for one local address. open binds a non-blocking datagram channel and
 * registers it for reads. The I/O loop then calls onReadable, which reads until the socket is
 * empty, copies each datagram and routes it by its first byte. A STUN datagram may be answered on
 * the same channel; anything else goes to the SIP parser and then to the transport manager as a
 * request or a response. Requests and responses leave through one shared send path that updates
 * the transport's counters. The read and send paths use the channel field that open sets, so open
 * must run first.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;
import com.garsavio.slee.resources.sip.stats.TransportStats;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.slee.facilities.Tracer;

/**
 * A UDP listening point: one datagram channel bound to the endpoint, read on the transport's I/O
 * loop. Each datagram is a STUN message (a Binding request is answered) or one SIP message, which
 * is handed to the listener with this object as its transport. Messages are sent as one datagram
 * each, to the given endpoint.
 */
class UdpListener implements SipTransport, ChannelHandler {

    /** The largest UDP payload. */
    private static final int MAX_DATAGRAM = 65535;

    private final SipStackImpl stack;
    private final TransportStats stats;
    private final SelectorLoop ioLoop;
    private final SipMessageListener listener;
    private final UdpEndpoint endpoint;
    private final int receiveBufferSize;
    private final int sendBufferSize;
    private final Tracer tracer;
    /**
     * Reused for every receive, so it holds only the datagram being read at the moment.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(MAX_DATAGRAM);
    /**
     * Lets close be called from any thread: only the caller that flips it from false to true
     * closes the channel.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Null until open assigns it; close treats null as nothing to release.
     */
    private DatagramChannel channel;

    /**
     * Only stores collaborators and derives the stats and tracer; no socket exists until open is
     * called.
     */
    UdpListener(SipStackImpl stack, UdpTransport transport, SelectorLoop ioLoop, SipTransportManager listener,
            UdpEndpoint endpoint, int receiveBufferSize, int sendBufferSize) {
        this.stack = stack;
        this.stats = transport.getTransportStats();
        this.ioLoop = ioLoop;
        this.listener = listener;
        this.endpoint = endpoint;
        this.receiveBufferSize = receiveBufferSize;
        this.sendBufferSize = sendBufferSize;
        this.tracer = TracerFactory.createTracer(stack.getTracer("transport.udp.listener"), endpoint);
    }

    /**
     * The channel must be non-blocking before the I/O loop registers it for selection, and the
     * socket buffer sizes are set before the bind.
     */
    void open() throws IOException {
        channel = DatagramChannel.open();
        channel.configureBlocking(false);
        channel.socket().setReceiveBufferSize(receiveBufferSize);
        channel.socket().setSendBufferSize(sendBufferSize);
        PrivilegedSockets.bind(channel, endpoint.getSocketAddress());
        ioLoop.register(channel, SelectionKey.OP_READ, this);
    }

    /**
     * Closes the channel once; later calls do nothing.
     */
    @Override
    public void close() {
        // A null channel means open never assigned one, so there is nothing to release and the
        // flag stays unset for a later attempt.
        if (channel == null || !closed.compareAndSet(false, true)) {
            return;
        }
        try {
            // Closing goes through the I/O loop rather than the channel itself; a failure is only
            // traced at fine level, and close returns normally.
            ioLoop.closeChannel(channel);
        } catch (IOException e) {
            tracer.fine("error closing channel", e);
        }
    }

    @Override
    public void onReadable() {
        // Reads until nothing is pending. On a non-blocking channel receive returns null when no
        // datagram waits, and an I/O error also ends this round, leaving later datagrams to the
        // next readiness callback.
        while (true) {
            InetSocketAddress source;
            // clear resets position and limit, so a datagram of up to 65535 bytes fits whatever
            // the previous read left behind.
            readBuffer.clear();
            try {
                source = (InetSocketAddress) channel.receive(readBuffer);
            } catch (IOException e) {
                tracer.fine("error receiving datagram", e);
                return;
            }
            if (source == null) {
                return;
            }
            // After flip, remaining is the datagram's length, which feeds the byte counter and
            // sizes the copy.
            readBuffer.flip();
            stats.incrementBytesRx(readBuffer.remaining());
            // The message is handed to another thread while this buffer takes the next datagram.
            ByteBuffer datagram = ByteBuffer.allocate(readBuffer.remaining());
            datagram.put(readBuffer).flip();
            receive(datagram, source);
        }
    }

    private void receive(ByteBuffer datagram, InetSocketAddress source) {
        // A zero-length datagram has no first byte to test and is dropped without touching any
        // counter.
        if (!datagram.hasRemaining()) {
            return;
        }
        // The first two bits of a STUN message are zero; a SIP start line begins with a letter.
        if ((datagram.get(0) & 0xc0) == 0) {
            receiveStun(datagram, source);
            return;
        }
        SipMessage message;
        try {
            // A parse failure counts as one receive error; a message is counted as received only
            // after it parses.
            message = SipMessageParser.getInstance().parseMessage(datagram, false);
        } catch (ParseException e) {
            stats.incrementErrorsRx(1);
            FailureLogger failureLogger = stack.getFailureLogger();
            if (failureLogger.isEnabled()) {
                // The parser moved the buffer's position, so it is rewound so that the logger sees
                // the whole datagram.
                datagram.rewind();
                failureLogger.logParseError("parsing failed, drop message", source, datagram, e);
            }
            return;
        }
        stats.incrementMessagesRx(1);
        UdpEndpoint from;
        try {
            from = new UdpEndpoint(source);
        } catch (IOException e) {
            return; // a received datagram always has a resolved source
        }
        // The parser yields either a request or a response, so anything that is not a request is
        // cast to a response. Both are passed on with this object as their transport and the
        // sender as the source endpoint.
        if (message instanceof SipRequest) {
            listener.incomingSipRequest((SipRequest) message, this, from, null);
        } else {
            listener.incomingSipResponse((SipResponse) message, this, from, null);
        }
    }

    /**
     * Answers only Binding requests, with a response carrying the request's transaction ID and the
     * address the datagram came from. Other STUN messages, and any decode or send failure, are
     * dropped with a finest-level trace.
     */
    private void receiveStun(ByteBuffer datagram, InetSocketAddress source) {
        try {
            StunDecoder decoder = StunDecoder.getInstance();
            StunHeader header = decoder.decodeHeader(datagram);
            // A datagram shorter than the body length its header declares is rejected before the
            // body is decoded.
            if (datagram.remaining() < header.getBodyLength()) {
                throw new IOException("truncated STUN message");
            }
            StunMessage message = decoder.decodeMessage(datagram, header);
            if (message instanceof StunBindRequest) {
                ByteBuffer response = ByteBuffer.allocate(256);
                new StunBindResponse(message.getTransactionId(), source).encode(response);
                response.flip();
                channel.send(response, source);
            } else if (tracer.isFinestEnabled()) {
                tracer.finest("unexpected STUN message, dropping: " + message);
            }
        } catch (Exception e) {
            tracer.finest("dropping STUN datagram from " + source, e);
        }
    }

    /**
     * Shared by requests and responses: the message is prepared, encoded through a writer over a
     * 2048-byte buffer, and sent as one datagram to the target's socket address.
     */
    private void send(SipMessage message, Endpoint target) throws IOException {
        message.prepareForTransmission();
        if (tracer.isFinestEnabled()) {
            tracer.finest("sending to " + target + ":\n" + message);
        }
        ByteBufferWriter writer = new ByteBufferWriter(ByteBuffer.allocate(2048));
        message.encode(writer);
        ByteBuffer datagram = writer.toByteBuffer();
        // Read before sending, because send advances the buffer's position and leaves nothing
        // remaining once the datagram has gone out.
        int length = datagram.remaining();
        try {
            channel.send(datagram, target.getSocketAddress());
        } catch (IOException e) {
            // A failed send counts one transmit error and rethrows; the byte and message counters
            // move only on success.
            stats.incrementErrorsTx(1);
            throw e;
        }
        stats.incrementBytesTx(length);
        stats.incrementMessagesTx(1);
    }

    @Override
    public Connection createConnection(Endpoint remoteEndpoint, TransportOwner owner, Tracer tracer, long timeout) {
        // UDP is connectionless, so callers send through sendRequest and sendResponse instead.
        throw new UnsupportedOperationException("UDP has no connections");
    }

    @Override
    public void sendRequest(SipRequest request, Endpoint remoteEndpoint) throws IOException {
        send(request, remoteEndpoint);
    }

    @Override
    public Connection sendResponse(SipResponse response, Endpoint remoteEndpoint, Connection connection)
            throws IOException {
        send(response, remoteEndpoint);
        // A datagram transport has no connection to return.
        return null;
    }

    @Override
    public boolean isReliable() {
        return false;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public Endpoint getEndpoint() {
        return endpoint;
    }

    @Override
    public void onAcceptable() {
        // The channel is registered for OP_READ only, so these readiness callbacks are not
        // expected and throw if reached.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onConnectable() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onWritable() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return "UdpListener[" + endpoint + "]";
    }
}
