/*
 * Serves one local TCP endpoint: a ConnectionAcceptor hands each incoming socket to accept, which
 * wraps it in a TcpConnection, registers it by remote endpoint and starts it. As the connections'
 * TransportOwner it receives their callbacks, passing SIP requests and responses to the listener,
 * answering STUN bind requests and unregistering closed connections. As a SipTransport it sends
 * through the registered connection for a target when one exists, and otherwise through the
 * transport's outgoing connection for the same local endpoint. The connections map, the active
 * flag and the transport statistics are the state these paths share.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;
import com.garsavio.slee.resources.sip.stats.TransportStats;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.slee.facilities.Tracer;

/**
 * Accepts and manages incoming TCP connections on a local endpoint.
 */
class TcpIncomingConnectionManager implements ChannelAcceptor, SipTransport, TransportOwner
{
    TcpIncomingConnectionManager(TcpTransport transport, SipMessageListener listener, TcpEndpoint endpoint, long idleTimeout, int maxContentLength)
            throws IOException
    {
        tracer = transport.getTimer().getTracer("transport.tcp.incoming");
        this.logger = TracerFactory.createTracer(tracer, endpoint);
        this.endpoint = endpoint;
        this.transport = transport;
        this.stats = transport.getTransportStats();
        this.listener = listener;
        this.idleTimeout = idleTimeout;
        this.maxContentLength = maxContentLength;
        this.active = true;

        // The acceptor is created last and given this as its ChannelAcceptor, so every field
        // accept reads is already assigned when the acceptor receives this.
        this.acceptor = new ConnectionAcceptor(transport.getTimer().getTracerAccessor(), "transport.tcp.incoming", transport.getAcceptLoop(), this, endpoint.getSocketAddress());
    }

    @Override
    public AcceptedConnection accept(SocketChannel socketChannel) throws IOException
    {
        logger.fine("acceptConnection()");

        // The peer's address becomes both the map key and the connection's endpoint.
        TcpEndpoint remoteEndpoint = new TcpEndpoint((InetSocketAddress)socketChannel.socket().getRemoteSocketAddress());

        // register this connection for future reference
        int connectionId = connectionIds.getAndIncrement();
        // connectionId comes from getAndIncrement, giving 0, 1, 2 and so on, unique within this
        // manager.
        Tracer tracer = TracerFactory.createTracer(this.tracer, endpoint, remoteEndpoint);

        TcpConnection connection = new TcpConnection(tracer, transport.nextIoLoop(), connectionId, this, remoteEndpoint, socketChannel, transport.getScheduler(), transport.getTimer().getFailureLogger(), idleTimeout, maxContentLength, stats);
        // A second connection from the same remote endpoint replaces the first here; the
        // conditional remove in connectionClosed then keeps the newer entry when the older one
        // closes. The entry is made before start, so the connection is already registered when it
        // begins running.
        connections.put(remoteEndpoint, connection);
        connection.start();
        // Counted up here and down by one in connectionClosed.
        stats.incrementConnectionsIn(1);

        return connection;
    }

    public void close()
    {
        // Cleared before the acceptor closes, so sendResponse refuses from then on; connections
        // already accepted are not closed here.
        active = false;
        acceptor.close();
    }

    @Override
    public void connectionEstablished(Connection connection)
    {
        // do nothing
    }

    @Override
    public void connectionClosed(Connection connection)
    {
        TcpConnection tcpConnection = (TcpConnection)connection;
        if(logger.isFineEnabled())
        {
            logger.fine("connectionClosed(" + tcpConnection.getKey() + ")");
        }

        // connectionClosed reverses what accept did: it drops the map entry if it still refers to
        // this connection and lowers the incoming connection count by one.
        connections.remove(tcpConnection.getEndpoint(), tcpConnection);
        transport.deliver(connection);
        stats.incrementConnectionsIn(-1);
    }

    @Override
    public void connectionIdle(Connection connection)
    {
        // do nothing
    }

    @Override
    public void messageReceived(Connection connection, SipMessage message)
    {
        TcpConnection tcpConnection = (TcpConnection)connection;

        // Any message that is not a SipRequest is cast to SipResponse.
        if(message instanceof SipRequest)
        {
            // This manager is passed as the transport and the connection as the one the message
            // arrived on, so a reply can go back through sendResponse on that same connection.
            listener.incomingSipRequest((SipRequest)message, this, tcpConnection.getEndpoint(), tcpConnection);
        }
        else
        {
            listener.incomingSipResponse((SipResponse)message, this, tcpConnection.getEndpoint(), tcpConnection);
        }
    }

    @Override
    public void stunMessageReceived(Connection connection, StunMessage message)
    {
        if(message instanceof StunBindRequest)
        {
            // The reply echoes the request's transaction ID and reports the remote endpoint's
            // address as seen from this side.
            StunBindResponse response = new StunBindResponse(message.getTransactionId(), connection.getEndpoint().getSocketAddress());
            try
            {
                connection.sendStun(response);
            }
            catch(IOException error)
            {
                // A failed send is only logged at finest; the connection is left open.
                logger.finest("failed to send STUN bind response", error);
            }
        }
        else if(logger.isFinestEnabled())
        {
            logger.finest("unexpected STUN message, dropping: " + message);
        }
    }

    @Override
    public Connection createConnection(Endpoint localEndpoint, TransportOwner owner, Tracer transportTracer, long timeout) throws IOException
    {
        // This manager only serves connections opened by remote peers.
        throw new UnsupportedOperationException("may not create outgoing connection from incoming connection manager");
    }

    @Override
    public void sendRequest(SipRequest request, Endpoint targetEndpoint) throws IOException
    {
        // A miss falls back to the transport's outgoing connection from this local endpoint.
        Connection connection = connections.get(targetEndpoint);
        if(connection == null)
        {
            if(logger.isFinestEnabled())
            {
                logger.finest("no incoming connection from " + targetEndpoint + ", try using outgoing connection");
            }

            transport.getConnection(this.endpoint, targetEndpoint).sendRequest(request, targetEndpoint);
            return;
        }

        connection.sendMessage(request);
    }

    @Override
    public Connection sendResponse(SipResponse response, Endpoint targetEndpoint, Connection connection) throws IOException
    {
        if(active == false)
        {
            throw new IOException("transport not active");
        }

        try
        {
            // A connection supplied by the caller takes precedence over the map lookup.
            if(connection == null)
            {
                connection = connections.get(targetEndpoint);
            }
            // A null from the lookup also fails this test, so a target with no incoming connection
            // goes straight to the outgoing path below.
            if(connection instanceof TcpConnection)
            {
                connection.sendMessage(response);
                if(logger.isFinestEnabled())
                {
                    logger.finest("sendResponse: sending response to endpoint: " + targetEndpoint + ":\n" + response);
                }

                return connection;
            }
        }
        catch(IOException error)
        {
            if(logger.isFinestEnabled())
            {
                logger.finest("sendResponse on " + connection + " failed, try outgoing connection", error);
            }
            // Only sendMessage can throw here, so connection is non-null; it is closed and then
            // passed as the connection argument to the outgoing sendResponse.
            connection.close();
        }

        // if the incoming connection fails, then try the outgoing connection
        return transport.getConnection(this.endpoint, targetEndpoint).sendResponse(response, targetEndpoint, connection);
    }

    @Override
    public boolean isReliable()
    {
        return true;
    }

    @Override
    public boolean isSecure()
    {
        return false;
    }

    @Override
    public Endpoint getEndpoint()
    {
        return endpoint;
    }

    boolean hasConnection(Endpoint remote)
    {
        // True only while a connection from that remote endpoint is registered.
        return connections.containsKey(remote);
    }

    //------------------------------------------------------------------------

    private final ConnectionAcceptor acceptor;

    private final TcpEndpoint endpoint;

    private final TcpTransport transport;

    private final SipMessageListener listener;

    /**
     * Atomic so ids stay unique even if accept runs on several threads.
     */
    private AtomicInteger connectionIds = new AtomicInteger(0);

    /**
     * At most one connection per remote endpoint; a ConcurrentHashMap lets lookups run while
     * accept and connectionClosed change it.
     */
    private final Map<Endpoint, TcpConnection> connections = new ConcurrentHashMap<Endpoint, TcpConnection>();

    private final TransportStats stats;

    private final long idleTimeout;

    private final int maxContentLength;

    private final Tracer tracer;

    private final Tracer logger;

    /**
     * Volatile so a close on one thread is seen by sendResponse on another.
     */
    private volatile boolean active;
}
