/*
 * Parses SIP, SIPS and tel URIs from a HeaderLexer and falls back to a generic URI for any other
 * scheme. parseUri reads the scheme and dispatches on it. The SIP path reads optional user info, a
 * required host and port, then parameters and headers. The tel path reads a global or local
 * number, then parameters. When parsingSinglePartyAddress is false, ';' parameters are left unread
 * in the lexer.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.address.URI;

public class UriParser implements UriFactory {
    public static URI parse(CharSequence value) throws ParseException {
        HeaderLexer input = new HeaderLexer(value);
        return parseUri(input, true);
    }

    public static URI parse(HeaderLexer input) throws ParseException {
        return parseUri(input, true);
    }

    public static URI parseUri(HeaderLexer input, boolean parsingSinglePartyAddress) throws ParseException {
        URI uri;
        // The mark lets the generic branch rewind, so the whole text including its scheme reaches
        // UriImpl.
        input.mark();
        String scheme = input.token();
        if (scheme.equalsIgnoreCase("sip") || scheme.equalsIgnoreCase("sips")) {
            input.expectChar(':');
            uri = parseSipUri(scheme, input, parsingSinglePartyAddress);
        } else if (scheme.equalsIgnoreCase("tel")) {
            input.expectChar(':');
            uri = parseTelUri(input, parsingSinglePartyAddress);
        } else {
            input.reset();

            // Reading up to '>' keeps a bracketed URI from swallowing the closing bracket; any
            // failure to build it becomes a ParseException at offset 0.
            String rawUri = input.readUntil('>');

            try {
                uri = new UriImpl(rawUri);
            } catch (Exception ex) {
                throw new ParseException("Malformed URI: " + rawUri, 0);
            }
        }
        return uri;
    }

    private static SipUriImpl parseSipUri(String scheme, HeaderLexer input, boolean parseParams) throws ParseException {
        // If no user part is found, reset rewinds so hostPort reads from the start of the
        // authority.
        input.mark();
        UserInfo userInfo = input.parseUserAtHost();
        if (userInfo == null) {
            input.reset();
        }

        HostPort hostPort = input.hostPort(true);
        if (hostPort == null) {
            throw new ParseException("no hostport found in SIP URI", 0);
        }

        SipUriImpl sipUri;
        if (userInfo == null) {
            sipUri = new SipUriImpl(scheme, null, hostPort.getHost(), hostPort.getPort());
        } else {
            sipUri = new SipUriImpl(scheme, userInfo.getUser(), hostPort.getHost(), hostPort.getPort());
            sipUri.setUserPassword(userInfo.getPassword());
        }

        if (parseParams) {
            parseUriParameters(input, (GenericUri) sipUri);
        }

        // This runs even when parameters are skipped, but the loop only starts at '?', so unread
        // ';' parameters stop it.
        parseUriHeaders(input, sipUri);

        return sipUri;
    }

    private static TelUri parseTelUri(HeaderLexer input, boolean parseParams) throws ParseException {
        // A leading '+' marks a global number read by plusToken; any other start is read by
        // readLocalNumber.
        boolean globalized = input.peek() == '+';
        String value = globalized ? input.plusToken() : input.readLocalNumber();

        TelUri uri = new TelUri(value);

        if (parseParams) {
            parseUriParameters(input, uri);
        }
        return uri;
    }

    private static void parseUriParameters(HeaderLexer input, GenericUri uri) throws ParseException {
        while (input.hasMore() && input.peek() == ';') {

            input.nextChar();

            String parameter = input.paramName();

            String value = null;
            // A parameter without '=' gets a null value, as with ";lr".
            if (input.hasMore() && input.peek() == '=') {
                input.nextChar();
                value = input.paramName();
            }

            uri.setParameter(parameter, value);
        }
    }

    // Headers start after '?' and are separated by '&'.
    private static void parseUriHeaders(HeaderLexer input, SipUriImpl sipUri) throws ParseException {
        int firstDelim;
        // 63 is '?' and 38 is '&': the first header must follow '?', and after it delim switches
        // to '&', so "?a=1&b=2" yields headers a and b.
        for (int delim = firstDelim = 63; input.hasMore() && input.peek() == delim; ) {

            input.nextChar();

            String header = input.readHeaderToken();

            input.expectChar('=');

            // A header at the end of input with nothing after '=' gets a null value.
            String value = input.hasMore() ? input.readHeaderToken() : null;

            sipUri.setHeader(header, value);

            if (delim == firstDelim) {
                delim = 38;
            }
        }
    }
}
