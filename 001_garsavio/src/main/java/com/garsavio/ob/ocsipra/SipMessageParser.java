package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;
import com.garsavio.javax.sip.HeaderParser;
import com.garsavio.javax.sip.LazyParsingException;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.text.ParseException;

import javax.sip.header.ContentLengthHeader;
import javax.sip.header.Header;

public class SipMessageParser {
  private static final HeaderRegistry headerRegistry = HeaderRegistry.getInstance();

  /**
   * Each call returns a new parser, but the header registry is static and shared by all of them.
   */
  public static final SipMessageParser getInstance() {
    return new SipMessageParser();
  }

  /**
   * Registration changes the static registry, so it affects every parser instance in the process.
   */
  public static void registerHeader(String name, boolean single, boolean onePerLine, HeaderParser parser) {
    headerRegistry.register(name, single, onePerLine, parser);
  }

  public static void registerHeader(String name, String compactName, boolean single, boolean onePerLine, HeaderParser parser) {
    headerRegistry.register(name, compactName, single, onePerLine, parser);
  }

  private SipMessageParser() {
  }

  //// Parse a SIP message and throw an exception if it is incomplete
  public SipMessage parseMessage(String message) throws ParseException {
    // UTF-8 is supported on every Java platform, so the encoding catch below is not expected to
    // run.
    try {
      ByteBuffer input = ByteBuffer.wrap(message.getBytes("UTF-8"));
      // Datagram mode: truncated input throws, and without Content-Length the rest of the buffer
      // becomes the body.
      SipMessage sipMessage = parseMessage(input, false);

      if (sipMessage == null) {
        throw new ParseException("Message incomplete", 0);
      }

      return sipMessage;
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException("unexpected exception", ex);
    }
  }

  /**
   * Parse a SIP headers part of a SIP message.
   *
   * If the function succeeds, it will leave the input buffer's position at the
   * start of the message body.
   *
   * If the function fails, it will preserve the input buffer's position. If the
   * message is fragmented on a stream transport, no exception will be thrown
   * and this function will return null.
   *
   * @param input ByteBuffer to parse.
   * @param streamTransport true if the SIP is being transported over a stream transport (eg TCP).
   *
   * @return NULL if data ends in mid message or the new SIP message.
   */
  public SipMessage parseHeaders(ByteBuffer input, boolean streamTransport) throws ParseException {
    SipMessage message = null;
    boolean success = false;
    // Saved so that any failure, including a null return, rewinds the caller's buffer and lets the
    // same bytes be reparsed later.
    int position = input.position();

    try {
      // Blank line ends before the start line are skipped, not treated as an empty message.
      HeaderScanner.skipCrlfs(input);

      try {
        // Parse the start line
        ByteBuffer buffer = HeaderScanner.parseLine(input, false, false);
        HeaderLexer joinedInput = new HeaderLexer(HeaderScanner.decodeUtf8(buffer));

        message = parseStartLine(joinedInput);

        while (true) {
          // Parse a header line type
          HeaderDefinition headerType = SipMessageParser.this.parseHeaderType(input);

          // List-encodable headers are split into one buffer per comma-separated value.
          if (headerType.isEncodeableAsList()) {
            // Parse header line containing comma separated values
            ByteBuffer[] parts = HeaderScanner.splitValues(input, lazyParsing);
            SipMessageParser.this.addHeaders(headerType, parts, message);
          } else {
            // Parse header line containing one value
            ByteBuffer encodedValue = HeaderScanner.parseLine(input, true, lazyParsing);
            SipMessageParser.this.addHeaders(headerType, new ByteBuffer[]{encodedValue}, message);
          }

          // Check for the end of headers, if this is not the end read the next header
          if (HeaderScanner.consumeCrlf(input)) {
            // At least one header line is always read before this check, so a start line followed
            // directly by the end of headers is not accepted.
            break;
          }
        }
      } catch (ParseException ex) {
        // Rethrown unchanged so the catch-all below does not wrap an existing ParseException.
        throw ex;
      } catch (BufferUnderflowException ex) {
        // Running out of bytes means a truncated message. On a stream more bytes may still arrive,
        // so null is returned and the finally block rewinds. A datagram is already complete, so
        // this is an error.
        if (!streamTransport) {
          throw new ParseException("SIP header incomplete", 0);
        }

        return null;
      } catch (IndexOutOfBoundsException ex) {
        // Raised when the absolute scan for ':' in parseHeaderType runs past the buffer limit. It
        // is handled the same way as an underflow.
        if (!streamTransport) {
          throw new ParseException("SIP header incomplete", 0);
        }

        return null;
      } catch (Exception ex) {
        ParseException ex2 = new ParseException("unexpected error parsing SIP header", 0);
        ex2.initCause(ex);
        throw ex2;
      }

      // Stream transports require a Content-Length header
      if (streamTransport) {
        ContentLengthHeader contentLength = null;

        // With lazy parsing, a malformed Content-Length only fails here. It is then treated as
        // missing and rejected below.
        try {
          contentLength = message.getContentLength();
        } catch (LazyParsingException ex) {
          // ignore
        }

        if (contentLength == null) {
          throw new ParseException("Content-Length MUST specified for messages on stream transports", 0);
        }
      }

      // Set only after every check passes, so the finally block rewinds on every exception and on
      // the null returns.
      success = true;
      return message;
    } finally {
      if (!success) {
        input.position(position);
      }
    }
  }

  /**
   * Given a partially complete SIP message and a byte buffer containing the
   * message body, parse the message body.
   *
   * If the parse is successful, the body is dropped from the buffer, otherwise
   * the buffer is left positioned at the start of the message body.
   */
  public SipMessage parseBody(ByteBuffer input, SipMessage message, boolean streamTransport) throws ParseException {
    ContentLengthHeader contentLength = message.getContentLength();
    int length;

    // Checked again because parseBody can be called on its own, without parseHeaders.
    if (streamTransport && contentLength == null) {
      // Stream transports MUST always have the content length set
      throw new ParseException("Content-Length MUST specified for messages on stream transports", 0);
    }

    // -1 marks an absent Content-Length. A declared length of 0 takes no body even if bytes
    // remain.
    length = (contentLength == null) ? -1 : contentLength.getContentLength();

    // Example: with Content-Length 5 and 8 bytes remaining, 5 bytes are taken and the position
    // ends 3 bytes before the limit, ready for the next message.
    if (length > 0) {
      // Content length set to a positive integer
      if (length > input.remaining()) {
        // The position is left at the body start so the caller can call parseBody again with the
        // same message once more bytes arrive.
        if (streamTransport) {
          // Not enough content received yet
          message = null;
        } else {
          throw new ParseException("SIP message incomplete", 0);
        }
      } else {
        byte[] content = new byte[length];

        input.get(content);

        message.setRawContent(content);
      }
    } else if ((length == -1) && input.hasRemaining()) {
      // Content length not set, take the rest of the buffer as content
      byte[] content = new byte[input.remaining()];

      input.get(content);

      message.setRawContent(content);
    }

    return message;
  }

  /**
   * Parse a message. This function might not consume an amount of data equal to
   * the message length. If this is the case the buffer be left positioned at
   * the start of the body, otherwise it will be updated to point to the end of
   * the message.
   *
   * @param input Buffer containing message to be parsed.
   * @param streamTransport true if transport is TCP/TLS.
   * @return Request a SIP request or response, null incomplete.
   *
   * @throws ParseException if there is a parse error.
   */
  public SipMessage parseMessage(ByteBuffer input, boolean streamTransport) throws ParseException {
    // A null result from the headers means more stream data is needed. It is passed on without
    // touching the body.
    SipMessage message = parseHeaders(input, streamTransport);

    if (message == null) {
      return null;
    }

    return parseBody(input, message, streamTransport);
  }

  /**
   * Parse a single SIP header line.
   */
  public Header[] parseHeaderLine(String line) throws ParseException {
    // The line is split at the first colon, so colons inside the value are kept. Both name and
    // value are trimmed.
    int pos = line.indexOf(':');

    if (pos == -1) {
      throw new ParseException("header name must be followed by colon", 0);
    }

    return parseHeaderValue(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
  }

  public Header[] parseHeaderValue(String name, String value) throws ParseException {
    HeaderDefinition definition = headerRegistry.lookup(name);
    HeaderParser parser = definition.getParser();

    // A header with no registered parser is kept as an ExtensionHeaderImpl holding the raw value text.
    if (parser != null) {
      return parser.parseHeader(value);
    } else {
      return new Header[]{new ExtensionHeaderImpl(name, value)};
    }
  }

  private SipMessage parseStartLine(HeaderLexer input) throws ParseException {
    String firstToken = input.token();

    // The "SIP" match ignores case. Any other first token is taken as a request method.
    if (firstToken.equalsIgnoreCase("SIP")) {
      // Response
      input.expectChar('/');
      input.expect("2.0");

      input.skipWhitespace();

      int statusCode = input.intToken();

      // Only three-digit codes 100..699 are accepted. The response event mapping relies on this
      // range.
      if (statusCode < 100 || statusCode >= 700) {
        throw new ParseException("invalid status-code: " + statusCode, 0);
      }

      input.skipWhitespace();

      // The reason phrase is everything left on the line, so it may contain spaces or be empty.
      String reason = input.readLine().toString();

      return new SipResponse(statusCode, reason);
    } else {
      // Request
      input.skipWhitespace();

      // The request URI runs up to the next space.
      String requestURI = input.readUntil(' ');

      input.skipWhitespace();

      input.expect("SIP", false);
      input.expectChar('/');
      input.expect("2.0");

      return new SipRequest(firstToken, requestURI);
    }
  }

  // Note that we don't interpret line continuations
  //
  // This doesn't parse much of the line since we (might) not know if the value
  // is to be parsed lazily, all that it does is find the end of the field name
  //
  // The buffer is left pointed to the start of the encoded value after this method
  private HeaderDefinition parseHeaderType(ByteBuffer input) throws ParseException, BufferUnderflowException, IndexOutOfBoundsException {
    int origPosition = input.position();
    int nameLength = 0;

    // Find name and type, just don't interpret line continuations
    while (input.get(origPosition + nameLength) != ':') {
      // Absolute get() leaves the position unchanged. A line without ':' scans to the limit and
      // throws IndexOutOfBoundsException, which callers treat as incomplete data.
      ++nameLength;
    }

    // Lookup the header definition in the registry
    HeaderDefinition definition = headerRegistry.lookup(input, 0, nameLength);

    // Not found from the buffer, look it up by the decoded name
    if (definition == null) {
      // Trimming allows whitespace between the header name and the colon.
      String name = HeaderScanner.readAscii(input, 0, nameLength).trim();

      definition = headerRegistry.lookup(name);
    }

    // Moves past the colon, so the buffer is left at the start of the encoded value.
    input.position(origPosition + nameLength + 1);
    HeaderScanner.skipLws(input);

    return definition;
  }

  private void addHeaders(HeaderDefinition headerDefinition, ByteBuffer[] encodedHeaders, SipMessage message) throws ParseException {
    // In lazy mode, all comma-separated parts share one LazyHeader, and parse errors are deferred
    // until the header is read.
    if (lazyParsing) {
      // Add lazy header holders which will parse the value if required
      message.parserAddHeader(new LazyHeader(encodedHeaders, headerDefinition));
    } else {
      HeaderParser parser = headerDefinition.getParser();

      for (int i = 0; i < encodedHeaders.length; i++) {
        if (parser != null) {
          // Parse the header value and add the header to the message
          HeaderObject[] headers = parser.parseHeader(HeaderScanner.decodeUtf8(encodedHeaders[i]));

          // One encoded value can produce several headers. They are added in the order the parser
          // returns them.
          for (int j = 0; j < headers.length; j++) {
            message.parserAddHeader(new HeaderHolder(headers[j], headerDefinition));
          }
        } else {
          // Generate a generic header and add it to the message
          ExtensionHeaderImpl header = new ExtensionHeaderImpl(headerDefinition.getName(), HeaderScanner.decodeUtf8(encodedHeaders[i]).toString());

          message.parserAddHeader(new HeaderHolder(header, headerDefinition));
        }
      }
    }
  }

  static {
    // These run once at class load, before any instance exists. Later registerHeader calls add to
    // the same table.
    registerHeader("Via", "v", false, true, new ViaHeaderParser());
    registerHeader("Call-ID", "i", true, false, new CallIdParser());
    registerHeader("Route", false, true, new AddressHeaderParser(RouteHeaderImpl::new));
    registerHeader("From", "f", true, false, new FromParser());
    registerHeader("To", "t", true, false, new TypedHeaderParser());
    registerHeader("Max-Forwards", true, false, new MaxForwardsParser());
    registerHeader("CSeq", true, false, new CSeqParser());
    registerHeader("Accept-Encoding", false, true, new AcceptEncodingParser());
    registerHeader("Contact", "m", false, true, new WildCardHeaderParser());
    registerHeader("Content-Disposition", true, false, new ExtensionHeaderParser(ContentDispositionHeaderImpl::new));
    registerHeader("Content-Encoding", "e", false, true, new ContentEncodingParser());
    registerHeader("Content-Length", "l", true, false, new ContentLengthParser());
    registerHeader("Content-Language", false, true, new ContentLanguageParser());
    registerHeader("Content-Type", "c", true, false, new MediaTypeParser(false));
    registerHeader("Record-Route", false, true, new RecordRouteParser());
    registerHeader("Expires", true, false, new ExpiresHeaderParser());
    registerHeader("Min-Expires", true, false, new MinExpiresParser());
    registerHeader("Reply-To", true, false, new HeaderParserImpl());
    registerHeader("Subject", "s", true, false, new TextHeaderParser());
    registerHeader("Date", true, false, new DateParser());
    registerHeader("Proxy-Require", false, true, new TokenHeaderParser(ProxyRequireHeaderImpl::new));
    registerHeader("Require", false, true, new TokenHeaderParser(RequireHeaderImpl::new));
    registerHeader("Supported", "k", false, true, new SupportedHeaderParser());
    registerHeader("Unsupported", false, true, new SimpleHeaderParser());
    registerHeader("Accept-Language", false, true, new LanguageParser());
    registerHeader("Accept", false, true, new MediaTypeParser(true));
    registerHeader("Allow", false, true, new TokenHeaderParser(AllowHeaderImpl::new));
    registerHeader("MIME-Version", true, false, new MimeVersionParser());
    registerHeader("Timestamp", true, false, new TimestampParser());

    registerHeader("Alert-Info", false, true, new UriAddressFactory());
    registerHeader("Call-Info", false, true, new CallInfoParser());
    registerHeader("Error-Info", false, true, new ErrorInfoParser());
    registerHeader("In-Reply-To", false, true, new AddrSpecParser());
    registerHeader("Organization", true, false, new RawHeaderParser());
    registerHeader("Priority", true, false, new GenericHeaderParser());
    registerHeader("Warning", false, true, new WarningParser());

    registerHeader("WWW-Authenticate", true, false, new AuthenticationHeaderParser(WWWAuthenticateHeaderImpl::new));
    registerHeader("Proxy-Authenticate", true, false, new AuthenticationHeaderParser(ProxyAuthenticateHeaderImpl::new));
    registerHeader("Authentication-Info", false, false, new AuthenticationInfoParser());
    registerHeader("Authorization", true, false, new AuthenticationHeaderParser(AuthorizationHeaderImpl::new));
    registerHeader("Proxy-Authorization", true, false, new AuthenticationHeaderParser(ProxyAuthorizationHeaderImpl::new));
    registerHeader("Server", true, false, new SipEventSourceFactory());
    registerHeader("User-Agent", true, false, new UserAgentParser());
    registerHeader("Retry-After", true, false, new RetryAfterParser());
    registerHeader("RAck", true, false, new RAckParser());
    registerHeader("RSeq", true, false, new RSeqHeaderParser());
    registerHeader("Allow-Events", "u", false, true, new TokenHeaderParser(AllowEventsHeaderImpl::new));
    registerHeader("Event", "o", true, false, new ExtensionHeaderParser(EventHeaderImpl::new));
    registerHeader("Subscription-State", true, false, new ExtensionHeaderParser(SubscriptionStateHeaderImpl::new));
    registerHeader("Reason", false, true, new ExtensionHeaderParser(ReasonHeaderImpl::new));
    registerHeader("Refer-To", "r", true, false, new AddressHeaderParser(ReferHeader::new));
    registerHeader("Privacy", true, false, new PrivacyHeaderParser());
    registerHeader("P-Asserted-Identity", false, true, new AddressHeaderParser(address -> new AddressHeaderImpl("P-Asserted-Identity", address)));
    registerHeader("P-Preferred-Identity", false, true, new AddressHeaderParser(PreferredIdentity::new));

    registerHeader("Session-Expires", "x", true, false, new SessionExpiresParser());
    registerHeader("Min-SE", true, false, new MinSeParser());

    registerHeader("Path", false, true, new PathParser());
    registerHeader("Service-Route", false, true, new AddressHeaderParser(address -> new AddressHeaderImpl("Service-Route", address)));
    registerHeader("P-Associated-URI", false, true, new AddressHeaderParser(address -> new AddressHeaderImpl("P-Associated-URI", address)));
    registerHeader("P-Called-Party-ID", true, false, new AddressHeaderParser(CalledPartyIDHeaderImpl::new));
    registerHeader("P-Visited-Network-ID", false, true, null);
    registerHeader("P-Access-Network-Info", false, true, null);
    registerHeader("P-Charging-Function-Addresses", true, false, null);
    registerHeader("P-Charging-Vector", true, false, new IcidValueParser());
    registerHeader("P-Media-Authorization", false, true, null);
    registerHeader("X-Flow-ID", true, false, new TokenHeaderParser(FlowIDHeaderImpl::new));
    registerHeader("SIP-ETag", true, false, new TokenHeaderParser(SIPETagHeaderImpl::new));
    registerHeader("SIP-If-Match", true, false, new TokenHeaderParser(SIPIfMatchHeaderImpl::new));

    registerHeader("P-Served-User", true, false, new AddressHeaderParser(address -> new AddressHeaderImpl("P-Served-User", address)));
  }

  /**
   * Lazy parsing is the default. Setting the system property opencloud.sip.parser.eager to true
   * switches to eager parsing. The property is read once when each instance is created.
   */
  private final boolean lazyParsing = !Boolean.getBoolean("opencloud.sip.parser.eager");
}
