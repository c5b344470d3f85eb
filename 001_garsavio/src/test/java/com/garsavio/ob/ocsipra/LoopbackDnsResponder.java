package com.garsavio.ob.ocsipra;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Master;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.Section;

/**
 * A DNS server for tests: answers UDP queries on loopback from the records of a zone file.
 */
class LoopbackDnsResponder implements Closeable {

    private final List<Record> records = new ArrayList<Record>();
    private final DatagramSocket socket;

    LoopbackDnsResponder(InputStream zone) throws IOException {
        // The zone text is read with the root as origin and 300 as the default TTL.
        try (Master master = new Master(zone, Name.root, 300)) {
            for (Record r = master.nextRecord(); r != null; r = master.nextRecord())
                records.add(r);
        }
        // Port 0 lets the system choose a free port, which getPort reports.
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        Thread thread = new Thread(this::serve, "loopback-dns");
        // As a daemon, a responder that is never closed does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A responder that dnsjava's default resolver asks until it is closed.
     */
    static LoopbackDnsResponder asDefaultResolver(InputStream zone) throws IOException {
        LoopbackDnsResponder responder = new LoopbackDnsResponder(zone);
        System.setProperty("dns.server", "127.0.0.1:" + responder.getPort());
        // Both refreshes are needed. ResolverConfig rereads dns.server, and Lookup.refreshDefault
        // rebuilds the default resolver, which would otherwise keep asking the earlier server.
        ResolverConfig.refresh();
        Lookup.refreshDefault();
        return responder;
    }

    int getPort() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // The buffer is reused for every packet, so only the bytes received this time are
                // copied out.
                byte[] query = Arrays.copyOf(packet.getData(), packet.getLength());
                byte[] response = answer(new Message(query)).toWire();
                socket.send(new DatagramPacket(response, response.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or not a DNS query
            }
        }
    }

    private Message answer(Message query) {
        Record question = query.getQuestion();
        // The reply carries the query's ID so that the client can match it to its question.
        Message response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.AA);
        response.addRecord(question, Section.QUESTION);
        boolean known = false;
        for (Record r : records) {
            // Names are matched regardless of type. A name held only as SRV but asked for as A
            // gets an empty answer without NXDOMAIN, and only a name absent from the zone gets
            // NXDOMAIN.
            if (r.getName().equals(question.getName())) {
                known = true;
                if (r.getType() == question.getType())
                    response.addRecord(r, Section.ANSWER);
            }
        }
        if (!known)
            response.getHeader().setRcode(Rcode.NXDOMAIN);
        return response;
    }

    public void close() {
        // Closing the socket makes the blocked receive throw, and the loop then sees isClosed and
        // ends.
        socket.close();
        System.clearProperty("dns.server");
        ResolverConfig.refresh();
        Lookup.refreshDefault();
    }
}
