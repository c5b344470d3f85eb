/*
 * Runs an HttpStack directly on a loopback port, with a listener that queues each incoming request
 * with its RequestId. The test writes two pipelined POSTs in a single write, one chunked and one
 * with Content-Length. It checks that they arrive as two parsed requests in order, and that
 * responses sent in reverse order still go back in request order.
 */
package com.garsavio.soapra;

import static org.junit.Assert.assertEquals;

import com.garsavio.slee.resources.http.HttpRequest;
import com.garsavio.slee.resources.http.HttpResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.slee.facilities.TraceLevel;

import org.junit.Test;

public class HttpStackTest {

    /**
     * Given to the stack as a constructor reference, so each tracer name gets an instance that
     * reports nothing as traceable and drops every message.
     */
    static class QuietTracer extends TracerBase {
        private final String name;

        QuietTracer(String name) {
            this.name = name;
        }

        public boolean isTraceable(TraceLevel level) {
            return false;
        }

        public void trace(TraceLevel level, String message, Throwable t) {
        }

        public String getTracerName() {
            return name;
        }
    }

    @Test
    public void pipelinedPostsWithChunkedBodyAreParsedInOrderAndAnswered() throws Exception {
        final BlockingQueue<Object[]> requests = new LinkedBlockingQueue<Object[]>();
        final HttpStack[] stack = new HttpStack[1];
        HttpListener listener = new HttpListener() {
            public void incomingHttpRequest(RequestId requestId, HttpRequest request) {
                requests.add(new Object[] {requestId, request});
            }

            public void incomingHttpRequestTimeout(RequestId requestId) {
            }

            public void incomingHttpResponse(RequestId requestId, HttpResponse response) {
            }
        };
        int port;
        // The probe is closed before the stack binds, so the port is free for it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // The socket connects right after this call, so the stack must already be listening when
        // its constructor returns.
        stack[0] = new HttpStack(QuietTracer::new, new InetSocketAddress("127.0.0.1", port), 5000, 5000, 1024, listener, "test");
        try {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.setSoTimeout(5000);
                // The chunks are 5 bytes ("hello") and 6 bytes (" world"), and the 0 chunk ends
                // the body. The second request starts right after the chunked body's final blank
                // line.
                String pipelined = "POST /a HTTP/1.1\r\nHost: x\r\nTransfer-Encoding: chunked\r\n\r\n"
                    + "5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n"
                    + "POST /b HTTP/1.1\r\nHost: x\r\nContent-Length: 3\r\n\r\nabc";
                OutputStream out = socket.getOutputStream();
                out.write(pipelined.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();

                Object[] first = requests.poll(5, TimeUnit.SECONDS);
                Object[] second = requests.poll(5, TimeUnit.SECONDS);
                HttpRequest a = (HttpRequest) first[1];
                HttpRequest b = (HttpRequest) second[1];
                assertEquals("POST", a.getMethod());
                assertEquals("/a", a.getRequestURL().getPath());
                assertEquals("hello world", new String(a.getContent(), StandardCharsets.ISO_8859_1));
                assertEquals("/b", b.getRequestURL().getPath());
                assertEquals("abc", new String(b.getContent(), StandardCharsets.ISO_8859_1));
                assertEquals(socket.getLocalAddress(), a.getClientAddress());

                // Answered out of order, the responses still go back in request order.
                stack[0].sendResponse((RequestId) second[0], stack[0].createResponse(200, "OK"));
                stack[0].sendResponse((RequestId) first[0], stack[0].createResponse(201, "Created"));
                String replies = readHeads(socket.getInputStream(), 2);
                // The spaces around 200 keep it from matching inside other digits. The 201 status
                // line must come first.
                assertEquals(true, replies.indexOf("201") < replies.indexOf(" 200 "));
            }
        } finally {
            // Stops the stack even when an assertion fails, releasing the port.
            stack[0].stop();
        }
    }

    private static String readHeads(InputStream in, int count) throws Exception {
        StringBuilder sb = new StringBuilder();
        int heads = 0;
        // Counts header terminators until count heads are seen or the stream ends, and returns
        // everything read so far.
        while (heads < count) {
            int c = in.read();
            if (c < 0) break;
            sb.append((char) c);
            if (sb.length() >= 4 && sb.substring(sb.length() - 4).equals("\r\n\r\n")) heads++;
        }
        return sb.toString();
    }
}
