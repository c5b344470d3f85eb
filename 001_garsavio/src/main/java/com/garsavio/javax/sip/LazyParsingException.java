package com.garsavio.javax.sip;

/**
 * Thrown, unchecked, when a header or Request-URI that was kept unparsed fails to parse on first
 * use. The header name, when known, lets a server answer "Bad X header".
 */
public class LazyParsingException extends RuntimeException {
    public LazyParsingException(String message) {
        this(message, null, null);
    }

    public LazyParsingException(String message, String headerName) {
        this(message, headerName, null);
    }

    public LazyParsingException(String message, String headerName, Throwable cause) {
        super(message, cause);
        this.headerName = headerName;
    }

    public String getHeaderName() {
        return headerName;
    }

    public boolean hasHeaderName() {
        return headerName != null;
    }

    private final String headerName;
}
