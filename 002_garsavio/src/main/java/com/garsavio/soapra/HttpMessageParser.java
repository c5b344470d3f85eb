package com.garsavio.soapra;

import com.garsavio.slee.resources.http.transport.HeaderMap;
import com.garsavio.slee.resources.http.transport.HttpMessageImpl;
import com.garsavio.slee.resources.http.transport.HttpRequestImpl;
import com.garsavio.slee.resources.http.transport.HttpResponseImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;

/**
 * Static helpers that find the end of a header block or a line in raw bytes and turn the text into
 * request or response objects. Protocol errors in a message come back as an HttpResponseImpl
 * rather than as an exception.
 */
public class HttpMessageParser {

    private static final int CR = '\r';
    private static final int LF = '\n';

    /**
     * States of the byte scanners below. readLine uses only STATE_START, STATE_CR and STATE_CRLF,
     * and gives each its own meaning.
     */
    private static final int STATE_START = 0;
    private static final int STATE_CR = 1;
    private static final int STATE_CRLF = 2;
    private static final int STATE_CRLF_CR = 3;
    private static final int STATE_HEADER_END = 4;
    private static final int STATE_LINE_CR = 5;
    private static final int STATE_LINE_LF = 6;
    private static final int STATE_BODY_CR = 7;
    private static final int STATE_BODY_LF = 8;
    private static final int STATE_SKIP = 9;

    private static final int VERSION_HTTP10 = 0;
    private static final int VERSION_HTTP11 = 1;
    private static final int VERSION_UNKNOWN = 2;

    HttpMessageParser() {
    }


    /**
     * Parses a HTTP/1.1 request-line plus headers.<p>
     *
     * @param connection the connection the request arrived on
     * @param req the request headers as a String
     * @return the request, or a response if there was a protocol error in the message
     */
    static final HttpMessageImpl parseRequest(HttpConnectionHandler connection, String req) {

        // Input must end with a CR LF, as readHeaderBlock's output does, so a CR always closes the
        // request-line.
        int requestLineEnd = req.indexOf('\r');
        assert requestLineEnd != -1;

        String requestLine = req.substring(0, requestLineEnd);

        int methodEnd = requestLine.indexOf(' ');
        if (methodEnd == -1) {
            return new HttpResponseImpl(400, "Badly structured Request-Line", true);
        }

        String method = requestLine.substring(0, methodEnd);

        // A request-line with a single space has no HTTP-Version, which is the HTTP/0.9 form,
        // hence 505 rather than 400.
        int pathEnd = requestLine.indexOf(' ', methodEnd + 1);
        if (pathEnd == -1) {
            return new HttpResponseImpl(505, "HTTP/0.9 requests not supported", true);
        }
        // Two adjacent spaces give an empty Request-URI. Rejecting it here keeps charAt(0) below
        // within bounds.
        if (pathEnd == methodEnd + 1) {
            return new HttpResponseImpl(400, "Badly structured Request-Line", true);
        }

        String urlStr = requestLine.substring(methodEnd + 1, pathEnd);

        // Everything after the second space, further spaces included, goes to HttpVersion.parse.
        String version = requestLine.substring(pathEnd + 1);

        HttpVersion versionEnum = null;

        try {
            versionEnum = HttpVersion.parse(version);
        } catch (ParseException e) {
            return new HttpResponseImpl(400, "badly formatted HTTP-Version token", true);
        }

        HeaderMap headers = new HeaderMap();
        // Headers start just after the CR LF that ends the request-line.
        if (!parseHeaders(req, requestLineEnd + 2, headers)) {
            return new HttpResponseImpl(400, "badly formatted headers", true);
        }

        String host = headers.getHeader("host");
        // Only HTTP/1.1 requires Host. An HTTP/1.0 request without it falls back to the local
        // address below.
        if (host == null && (versionEnum == HttpVersion.HTTP_1_1)) {
            return new HttpResponseImpl(400, "missing Host header", true);
        }

        URL url = null;

        try {
            // "*", as in OPTIONS *, names the server itself and yields a null URL.
            if (urlStr.equals("*")) {
                url = null;
            } else if (urlStr.charAt(0) == '/') {
                if (host != null) {
                    url = new URL("http://" + host + urlStr);
                } else {
                    String localHost = connection.getLocalAddress().getHostName();
                    int localPort = connection.getLocalAddress().getPort();
                    if (localPort == 80) {
                        url = new URL("http://" + localHost + urlStr);
                    }
                    else {
                        url = new URL("http://" + localHost + ":" + localPort + urlStr);
                    }
                }
            } else {
                // A MalformedURLException from any of the three branches is answered with 404, not
                // 400.
                url = new URL(urlStr);
            }
        } catch (MalformedURLException e) {
            return new HttpResponseImpl(404, "not found", true);
        }

        // The client address is read only when the whole request has parsed, because every error path
        // above returns first.
        return new HttpRequestImpl(method, url, versionEnum, headers, connection.getRemoteAddress().getAddress());
    }

    /**
     * Parses a HTTP/1.1 response-line plus headers.<p>
     *
     * @param connection the connection the response arrived on
     * @param resp the response headers as a String
     * @return the response, possibly an exception response if parsing failed
     */
    static final HttpMessageImpl parseResponse(HttpConnectionHandler connection, String resp) {

        // Input must end with a CR LF, as readHeaderBlock's output does, so a CR always closes the
        // Status-Line.
        int statusLineEnd = resp.indexOf('\r');
        assert statusLineEnd != -1;

        String statusLine = resp.substring(0, statusLineEnd);


        // The Status-Line is "HTTP-Version SP Status-Code SP Reason-Phrase". Failures are reported
        // as locally built 500 responses because the peer here is a server.
        int versionEnd = statusLine.indexOf(' ');
        if (versionEnd == -1) {
            return new HttpResponseImpl(500, "server response has badly formatted Status-Line", true);
        }

        String version = statusLine.substring(0, versionEnd);

        HttpVersion versionEnum = null;

        try {
            versionEnum = HttpVersion.parse(version);
        } catch (ParseException e) {
            return new HttpResponseImpl(500, "server response has badly formatted HTTP-Version token", true);
        }

        int statusCodeEnd = statusLine.indexOf(' ', versionEnd + 1);
        if (statusCodeEnd == -1) {
            return new HttpResponseImpl(500, "server response has badly formatted Status-Line", true);
        }

        String statusCodeStr = statusLine.substring(versionEnd + 1, statusCodeEnd);

        int statusCode = 0;
        try {
            statusCode = Integer.parseInt(statusCodeStr);
        } catch (NumberFormatException e) {
            return new HttpResponseImpl(500, "server response has non-integer Status-Code", true);
        }

        // The Reason-Phrase is the rest of the line with its spaces, and is empty when the line
        // ends at the second space.
        String reason = statusLine.substring(statusCodeEnd + 1);


        HeaderMap headers = new HeaderMap();

        if (!parseHeaders(resp, statusLineEnd + 2, headers)) {
            return new HttpResponseImpl(500, "server response has badly formatted headers", true);
        }

        return new HttpResponseImpl(statusCode, reason, versionEnum, headers);
    }

    /**
     * Parses headers from the message.  Headers are lines consisting of a header
     * name followed by a ':' followed by header data.  If the header data continues
     * onto another line, and that line begins with a space or a tab, then it is
     * still part of the header data.<p>
     *
     * @param msg     the message headers
     * @param start   the start offset of the headers
     * @param headers the map where the parsed headers should be held
     * @return true if the message is well formed
     */
    static boolean parseHeaders(String msg, int start, HeaderMap headers) {
        // A header is stored only when the next non-continuation line or the end is reached, since
        // a following line may still fold into it.
        String headerName = null;
        String headerValue = null;
        // Created only on the first continuation line, so unfolded headers are stored straight
        // from headerValue.
        StringBuffer headerValueBuf = null;

        while (start < msg.length()) {
            // Lines end at CR, and the +2 assumes an LF follows. Text after the last CR is
            // ignored.
            int headerEnd = msg.indexOf('\r', start);
            if (headerEnd == -1) {
                break;
            }
            String header = msg.substring(start, headerEnd);
            start = headerEnd + 2;
            // charAt(0) needs a non-empty line. readHeaderBlock cuts its output before the first
            // blank line, so that output has none.
            if (header.charAt(0) == ' ' || header.charAt(0) == '\t') {
                // continuation of the previous header
                if (headerName == null) {
                    // A folded line before any header has nothing to continue, so the block is
                    // malformed.
                    return false;
                }
                else {
                    if (headerValueBuf == null) {
                        headerValueBuf = new StringBuffer(headerValue);
                    }
                    // Folding joins with one space: "X: a" followed by "\t b" stores "a b".
                    headerValueBuf.append(' ').append(header.trim());
                }
            }
            else {
                // should be a new header
                int ix = header.indexOf(':');
                if (ix == -1) {
                    return false;
                }

                // Store the previous header, folded or not, before this one replaces it.
                if (headerName != null) {
                    if (headerValueBuf != null) {
                        headers.setHeader(headerName, headerValueBuf.toString());
                    }
                    else {
                        headers.setHeader(headerName, headerValue);
                    }
                }

                headerName = header.substring(0, ix).trim();
                headerValue = header.substring(ix + 1).trim();
                headerValueBuf = null;
            }
        }

        // The last header has no following line to trigger its store.
        if (headerName != null) {
            if (headerValueBuf != null) {
                headers.setHeader(headerName, headerValueBuf.toString());
            }
            else {
                headers.setHeader(headerName, headerValue);
            }
        }
        return true;
    }

    /**
     * Reads the header block (request, response, message headers up to the
     * end of the header block with \r\n\r\n).  This method uses a state
     * machine that inspects the buffer a few bytes at a time.<p>
     *
     * @param buffer the ByteBuffer containing the raw data
     * @return the headers as a String or null if there's not enough data
     */
    static String readHeaderBlock(ByteBuffer buffer) {
        // at the worst, 4 extra bytes might be beyond the end of headers in the buffer
        final int limit = buffer.limit() - 4;
        
        // The scan uses only absolute get(), so when null is returned the position is unchanged
        // and the next call rescans from the same place.
        int pos = buffer.position();
        
        // the state machine
        int state = STATE_START;
        
        // Looks for CR LF CR LF through the last byte of a 4-byte window. If byte pos+3 is neither
        // CR nor LF, no terminator can start anywhere in pos..pos+3, so the window jumps 4. Each
        // state stands for what is already known about bytes pos..pos+3. States without a limit
        // check read only bytes that an earlier bounded state already covered.
        while (true) {
            byte b;
            switch (state) {
                case STATE_START:
                    // pos <= limit keeps pos+3 at or below limit()-1. With fewer than 4 bytes
                    // left, limit is below pos and null is returned.
                    if (pos <= limit) {
                        b = buffer.get(pos + 3);
                        if (b == LF) {
                            state = STATE_CR;
                            break;
                        }
                        if (b == CR) {
                            // A CR at pos+3 may be the first or the third byte of the terminator.
                            // Shifting by 1 puts it at pos+2, which is what STATE_LINE_CR assumes.
                            state = STATE_LINE_CR;
                            pos += 1;
                            break;
                        }
                        pos += 4;
                        state = STATE_START;
                        break;                    
                    }
                    else {
                        return null;
                    }
                    
                // In STATE_HEADER_END bytes pos and pos+1 are CR LF, so a terminator at pos needs
                // only CR LF at pos+2 and pos+3.
                case STATE_HEADER_END:
                    if (pos <= limit) {
                        b = buffer.get(pos + 3);
                        if (b == LF) {
                            state = STATE_LINE_LF;
                            break;
                        }
                        if (b == CR) {
                            state = STATE_BODY_CR;
                            // After a CR LF pair, a CR at pos+3 can only start a new terminator,
                            // so the window moves onto it.
                            pos += 3;
                            break;
                        }
                        pos += 4;
                        state = STATE_START;
                        break;                    
                    }
                    else {
                        return null;
                    }
                    
                // In STATE_CR byte pos+3 is LF, so a terminator can only start at pos. Each
                // following state checks one more byte going backwards.
                case STATE_CR:
                    b = buffer.get(pos + 2);
                    if (b == CR) {
                        state = STATE_CRLF;
                        break;
                    }
                    pos += 4;
                    state = STATE_START;
                    break;
                    
                // In STATE_CRLF bytes pos+2 and pos+3 are CR LF. On a mismatch at pos+1, those two
                // bytes become the start of the next window.
                case STATE_CRLF:
                    b = buffer.get(pos + 1);
                    if (b == LF) {
                        state = STATE_CRLF_CR;
                        break;
                    }
                    pos += 2;
                    state = STATE_HEADER_END;
                    break;
                    
                case STATE_CRLF_CR:
                    b = buffer.get(pos);
                    if (b == CR) {
                        // we have a header block, read it
                        int oldLen = buffer.limit();
                        buffer.limit(pos + 2);
                        // Charset.decode puts the replacement character in place of bytes outside
                        // US-ASCII instead of throwing.
                        String result = USASCII.decode(buffer).toString();
                        buffer.limit(oldLen).position(pos + 4);
                        return result;
                    }
                    pos += 2;
                    state = STATE_HEADER_END;
                    break;
                    
                case STATE_LINE_CR:
                    if (pos <= limit) {
                        b = buffer.get(pos + 3);
                        if (b == LF) {
                            state = STATE_CRLF;
                            break;
                        }
                        if (b == CR) {
                            state = STATE_BODY_CR;
                            pos += 3;
                            break;
                        }
                        pos += 4;
                        state = STATE_START;
                        break;                    
                    }
                    else {
                        return null;
                    }
                    
                case STATE_LINE_LF:
                    b = buffer.get(pos + 2);
                    if (b == CR) {
                        // we have a header block, read it
                        int oldLen = buffer.limit();
                        buffer.limit(pos + 2);
                        String result = USASCII.decode(buffer).toString();
                        buffer.limit(oldLen).position(pos + 4);
                        return result;
                    }
                    pos += 4;
                    state = STATE_START;
                    break;
                    
                // In STATE_BODY_CR byte pos is CR.
                case STATE_BODY_CR:
                    if (pos <= limit) {
                        b = buffer.get(pos + 3);
                        if (b == LF) {
                            state = STATE_BODY_LF;
                            break;
                        }
                        if (b == CR) {
                            state = STATE_LINE_CR;
                            pos += 1;
                            break;
                        }
                        pos += 4;
                        state = STATE_START;
                        break;                    
                    }
                    else {
                        return null;
                    }
                    
                case STATE_BODY_LF:
                    b = buffer.get(pos + 2);
                    if (b == CR) {
                        state = STATE_SKIP;
                        break;
                    }
                    pos += 4;
                    state = STATE_START;
                    break;
                    
                // In STATE_SKIP bytes pos, pos+2 and pos+3 are CR, CR and LF, so an LF at pos+1
                // completes the terminator at pos.
                case STATE_SKIP:
                    b = buffer.get(pos + 1);
                    if (b == LF) {
                        // we have a header block, read it
                        int oldLen = buffer.limit();
                        buffer.limit(pos + 2);
                        String result = USASCII.decode(buffer).toString();
                        buffer.limit(oldLen).position(pos + 4);
                        return result;
                    }
                    pos += 2;
                    state = STATE_HEADER_END;
                    break;
                    
                default:
                    throw new AssertionError("Bad state: " + state + " at pos " + pos);
            }
        }
    }
    
    /**
     * Read a line of data terminated by \r\n from the buffer.<p>
     *
     * @param buffer the ByteBuffer containing the raw data
     * @return a line from the buffer, or return null if there's no line terminator found
     */
    static String readLine(ByteBuffer buffer) {
        // at the worst, 2 extra bytes might be beyond the end of the line in the buffer
        final int limit = buffer.limit() - 2;
        
        // Same approach with a 2-byte window searching for CR LF. When null is returned the
        // position is unchanged.
        int pos = buffer.position();
        
        // the state machine
        int state = STATE_START;
        
        while (true) {
            byte b;
            switch (state) {
                case STATE_START:
                    // pos <= limit keeps pos+1 inside the buffer. Example: "a\r\n" at position p
                    // gives limit p+1, and "a" is returned.
                    if (pos <= limit) {
                        b = buffer.get(pos + 1);
                        if (b == LF) {
                            state = STATE_CR;
                            break;
                        }
                        if (b == CR) {
                            // A CR at pos+1 may begin the terminator. After the shift, STATE_CRLF
                            // means byte pos is CR.
                            state = STATE_CRLF;
                            pos += 1;
                            break;
                        }
                        pos += 2;
                        break;                    
                    }
                    else {
                        return null;
                    }

                case STATE_CR:
                    b = buffer.get(pos);
                    if (b == CR) {
                        // we have a line, read it
                        int oldLen = buffer.limit();
                        // The returned line excludes the CR LF. An empty line yields "" rather
                        // than null.
                        buffer.limit(pos);
                        String result = USASCII.decode(buffer).toString();
                        buffer.limit(oldLen).position(pos + 2);
                        return result;
                    }
                    pos += 2;
                    state = STATE_START;
                    break;

                case STATE_CRLF:
                    if (pos <= limit) {
                        b = buffer.get(pos + 1);
                        if (b == LF) {
                            // we have a line, read it
                            int oldLen = buffer.limit();
                            buffer.limit(pos);
                            String result = USASCII.decode(buffer).toString();
                            buffer.limit(oldLen).position(pos + 2);
                            return result;
                        }
                        // Inside a run of CRs, step one byte at a time so the CR directly before
                        // an LF is found.
                        if (b == CR) {
                            pos += 1;
                            break;
                        }
                        pos += 2;
                        state = STATE_START;
                        break;
                    }
                    else {
                        return null;
                    }

                default:
                    throw new AssertionError("Bad state: " + state + " at pos " + pos);
            }
        }
    }

    /**
     * Parses the character set out of the content type.<p>
     *
     * @param contentType the content type header
     * @return the char set from the content type header, or null if not specified
     *         or the content type header is malformed
     */
    public static String parseCharset(String contentType) {
        if (contentType == null) {
            return null;
        }

        // Only the parameters after the first ';' are scanned; the media type itself is not
        // checked.
        int semicolon = contentType.indexOf(";");
        if (semicolon == -1) {
            return null;
        }
        ++semicolon;

        StringBuffer buffer = new StringBuffer();
        StringBuffer quotedStringBuffer = new StringBuffer();

        final int state1 = 0; // start of parameter
        final int state2 = 1; // parameter
        final int state3 = 2; // start of parameter value
        final int state4 = 3; // in quoted string
        final int state5 = 4; // in quoted pair character
        final int state6 = 5; // in quoted string, after quotes
        final int state7 = 6; // parameter value, not quoted
        int currentState = state1;
        char c;
        final int endIndex = contentType.length();
        // One character per step. The parameter name collects in buffer and its value, quoted or
        // not, in quotedStringBuffer. Example: text/xml; charset="UTF-8" returns UTF-8 without the
        // quotes. The name compares case-insensitively and the value keeps its case.
        while (semicolon < endIndex) {
            c = contentType.charAt(semicolon);
            switch (currentState) {
                case state1:
                    // start of parameter, eat whitespace
                    if (c == ' ' || c == '\t') {
                        break;
                    }
                    buffer.setLength(0);
                    buffer.append(c);
                    currentState = state2;
                    break;
                case state2:
                    // parameter
                    if (c == '(' || c == ')' || c == '<' || c == '>' || c == '@' || c == ',' || c == ';' || c == ':' || c == '\\' || c == '"' ||
                        c == '/' || c == '[' || c == ']' || c == '?' || c == '{' || c == '}' || c == ' ' || c == '\t') {

                        // malformed header
                        return null;
                    }
                    // '=' ends the name. Whitespace before it has already made the header
                    // malformed.
                    if (c == '=') {
                        currentState = state3;
                        quotedStringBuffer.setLength(0);
                    }
                    else {
                        buffer.append(c);
                    }
                    break;
                case state3:
                    // start of parameter value
                    if (c == '(' || c == ')' || c == '<' || c == '>' || c == '@' || c == ',' || c == ';' || c == ':' || c == '\\' || c == '/' ||
                        c == '[' || c == ']' || c == '?' || c == '=' || c == '{' || c == '}' || c == ' ' || c == '\t') {

                        // malformed header
                        return null;
                    }
                    // A quote opens a quoted-string. An empty value gives null, whether ';'
                    // follows '=' or the input ends there.
                    if (c == '"') {
                        currentState = state4;
                    }
                    else {
                        // non-quoted parameter value
                        currentState = state7;
                        quotedStringBuffer.append(c);
                    }
                    break;
                case state4:
                    // inside quoted string
                    if (c == '\\') {
                        currentState = state5;
                    }
                    else if (c == '"') {
                        // A quoted charset is returned at its closing quote, so anything after it
                        // is never examined.
                        if (buffer.toString().equalsIgnoreCase("charset")) {
                            // this is it
                            return quotedStringBuffer.toString();
                        }

                        currentState = state6;
                    }
                    else {
                        quotedStringBuffer.append(c);
                    }
                    break;
                case state5:
                    // quoted pair
                    quotedStringBuffer.append(c);
                    currentState = state4;
                    break;
                // After a quoted value that is not the charset, only ';' may follow. Even a space
                // makes the result null.
                case state6:
                    // quoted string end
                    if (c == ';') {
                        currentState = state1;
                    }
                    else {
                        return null;
                    }
                    break;
                case state7:
                    // non-quoted parameter value
                    if (c == '(' || c == ')' || c == '<' || c == '>' || c == '@' || c == ',' || c == ':' || c == '\\' || c == '"' || c == '/' ||
                        c == '[' || c == ']' || c == '?' || c == '=' || c == '{' || c == '}' || c == ' ' || c == '\t') {

                        // malformed header
                        return null;
                    }
                    // ';' is the only separator allowed in an unquoted value; it ends the value
                    // and starts the next parameter.
                    if (c == ';') {
                        if (buffer.toString().equalsIgnoreCase("charset")) {
                            // this is it
                            return quotedStringBuffer.toString();
                        }

                        currentState = state1;
                    }
                    else {
                        quotedStringBuffer.append(c);
                    }
                    break;
                default:
                    throw new AssertionError("Bad parser state: " + currentState + " at pos " + semicolon + " in content-type " + contentType);
            }
            ++semicolon;
        }

        // a non-quoted value may run up to the end of the header
        if (currentState == state7 && buffer.toString().equalsIgnoreCase("charset")) {
            return quotedStringBuffer.toString();
        }

        // An unfinished quoted string, or a name with no '=' at the end, also lands here.
        return null;
    }

    //--- Private class members ----------------------------------------------------------------------------


    // for parsing request and response data
    private static final Charset USASCII =
            Charset.forName("US-ASCII");

}
