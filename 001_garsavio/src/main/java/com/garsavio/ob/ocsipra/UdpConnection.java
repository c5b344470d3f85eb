package com.garsavio.ob.ocsipra;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;

final class UdpConnection extends NioChannelHandle {

    public UdpConnection(long timeout) throws IOException {
        super(DatagramChannel.open(), timeout);
    }

    void bind(SocketAddress address) throws IOException {
        DatagramChannel ch = (DatagramChannel) selectionKey.channel();
        // Must come before connect, which would otherwise bind an ephemeral local address.
        ch.socket().bind(address);
    }

    void connect(SocketAddress address) throws IOException {
        DatagramChannel ch = (DatagramChannel) selectionKey.channel();
        ch.connect(address);
    }

    void write(byte[] arry) throws IOException {
        DatagramChannel ch = (DatagramChannel) selectionKey.channel();
        traceMessage("UDP write", arry);
        // write entire msg in ONE go - fails rather than break into fragments.
        ch.write(ByteBuffer.wrap(arry));
    }

    byte[] read(int bytes) throws IOException {
        DatagramChannel ch = (DatagramChannel) selectionKey.channel();
        final byte[] buffer = new byte[bytes];
        // Read interest is set only while waiting. It is cleared afterwards only if the key is
        // still valid, since a cancelled key would throw.
        selectionKey.interestOps(SelectionKey.OP_READ);
        try {
            while (!selectionKey.isReadable()) {
                awaitSelect(selectionKey, timeout);
            }
        } finally {
            if (selectionKey.isValid()) selectionKey.interestOps(0);
        }
        // A datagram longer than the buffer is cut to the buffer size.
        long read = ch.read(ByteBuffer.wrap(buffer));
        if (read <= 0) throw new EOFException();
        // The result is trimmed to the bytes received: asking for 512 and receiving 48 returns a
        // 48-byte array.
        final byte[] result = new byte[(int) read];
        System.arraycopy(buffer, 0, result, 0, result.length);
        traceMessage("UDP read", result);
        return result;
    }

    /**
     * Send a datagram to and read response on same UDP connection.
     *
     * @param req    the request to send
     * @param bytes  number of bytes to read for response.
     * @param addr   destination to send to.
     * @param bindAddress can be null
     * @param timeout    how long to wait for a packet
     * @return the result packet
     * @throws IOException when I/O fails
     */
    static byte[] sendAndReceive(SocketAddress bindAddress, SocketAddress addr, byte[] req, int bytes, long timeout) throws IOException {
        final UdpConnection conn = new UdpConnection(timeout);
        try {
            if (bindAddress != null) conn.bind(bindAddress);
            // Connecting limits reads to datagrams from addr.
            conn.connect(addr);
            conn.write(req);
            return conn.read(bytes);
        } finally {
            // The channel is closed on every path, including timeouts.
            conn.close();
        }
    }

    static byte[] sendAndReceive(SocketAddress addr, byte[] req, int bytes, long timeout) throws IOException {
        return sendAndReceive(null, addr, req, bytes, timeout);
    }

}
