/*
 * Gathers shared constants for SIP message and URI handling: transport names, delimiter
 * characters, the protocol version, default ports, a date pattern, URI schemes and the names of
 * URI, Via and header parameters. It declares no methods, only constant fields.
 */
package com.garsavio.ob.ocsipra;

public interface UriFactory {

    /**
     * Transport names are upper case, the form used in the sent-protocol part of a Via header.
     */
    public static final String TRANSPORT_UDP = "UDP";
    public static final String TRANSPORT_TCP = "TCP";
    public static final String TRANSPORT_TLS = "TLS";
    public static final String TRANSPORT_SCTP = "SCTP";

    /**
     * Magic cookie at the start of a branch parameter.
     */
    public static final String BRANCH_MAGIC_COOKIE = "z9hG4bK";

    /**
     * UTF-8 encoding type.
     */
    public static final String ENCODING_UTF8 = "UTF-8";
    public static final String IDENTITY = "identity";

    // Delimiter characters
    public static final char DASH = 0x2D;
    /**
     * Each delimiter is given by its ASCII code point, so the char equals that character; for
     * example, 0x3A is ':' and 0x3B is ';'.
     */
    public static final char COLON = 0x3A;
    public static final char SEMICOLON = 0x3B;
    public static final char AT_SIGN = 0x40;
    public static final char AMPERSAND = 0x26;
    public static final char EQUALS = 0x3D;
    public static final char PLUS = 0x2B;
    public static final char SPACE = 0x20;
    public static final char COMMA = 0x2C;
    public static final char DOT = 0x2E;
    public static final char QUESTION_MARK = 0x3F;
    public static final char LESS_THAN = 0x3C;
    public static final char GREATER_THAN = 0x3E;
    public static final char APOSTROPHE = 0x27;
    public static final char DOUBLE_QUOTE = 0x22;
    public static final char ASTERISK = 0x2A;
    public static final char SLASH = 0x2F;
    public static final char BACKSLASH = 0x5C;
    public static final char CARRIAGE_RETURN = 0x0D;
    public static final char LINE_FEED = 0x0A;
    public static final char TAB = 0x09;
    public static final char LEFT_PAREN = 0x28;
    public static final char RIGHT_PAREN = 0x29;
    public static final char LEFT_BRACKET = 0x5B;
    public static final char RIGHT_BRACKET = 0x5D;

    public static final String SIP_PROTOCOL_NAME = "SIP";

    public static final String SIP_VERSION_NUMBER = "2.0";

    /**
     * Adding a char to a String appends the character, not its number, so this yields "SIP/2.0".
     */
    public static final String SIP_VERSION = SIP_PROTOCOL_NAME + SLASH + SIP_VERSION_NUMBER;

    // Defaults
    public static final int DEFAULT_PORT = 5060;
    /**
     * 5061 is the default for TLS, and DEFAULT_PORT (5060) is the default for the other
     * transports.
     */
    public static final int DEFAULT_TLS_PORT = 5061;

    /**
     * SimpleDateFormat pattern giving an abbreviated day name, a two-digit day, an abbreviated
     * month, a four-digit year, 24-hour time and a zone name.
     */
    public static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";

    public static final String GMT_ZONE = "GMT";

    /**
     * Scheme names are lower case, and sips is the secure form of sip.
     */
    public static final String SIP_SCHEME = "sip";

    public static final String SIPS_SCHEME = "sips";

    public static final String TEL_SCHEME = "tel";

    /**
     * Parameters carried in SIP and tel URIs; isub, phone-context and postd belong to tel URIs.
     */
    public static final String TRANSPORT_PARAM = "transport";
    public static final String TTL_PARAM = "ttl";
    public static final String METHOD_PARAM = "method";
    public static final String USER_PARAM = "user";
    public static final String MADDR_PARAM = "maddr";
    public static final String LR_PARAM = "lr";
    public static final String ISUB_PARAM = "isub";
    public static final String PHONE_CONTEXT_PARAM = "phone-context";
    public static final String POSTD_PARAM = "postd";

    /**
     * Via header parameters; rport may appear with no value.
     */
    public static final String RECEIVED_PARAM = "received";
    public static final String BRANCH_PARAM = "branch";
    public static final String RPORT_PARAM = "rport";

    /**
     * Parameters of address, Contact and similar headers, followed by the digest authentication
     * fields used in challenge and credential headers.
     */
    public static final String TAG_PARAM = "tag";
    public static final String EXPIRES_PARAM = "expires";
    public static final String Q_PARAM = "q";
    public static final String HANDLING_PARAM = "handling";
    public static final String PURPOSE_PARAM = "purpose";
    public static final String MESSAGE_PARAM = "message";
    public static final String DURATION_PARAM = "duration";
    public static final String DOMAIN_PARAM = "domain";
    public static final String NONCE_PARAM = "nonce";
    public static final String OPAQUE_PARAM = "opaque";
    public static final String QOP_PARAM = "qop";
    public static final String REALM_PARAM = "realm";
    public static final String URI_PARAM = "uri";
    public static final String CNONCE_PARAM = "cnonce";
    public static final String NEXTNONCE_PARAM = "nextnonce";
    public static final String RESPONSE_PARAM = "response";
    public static final String RSPAUTH_PARAM = "rspauth";
    public static final String USERNAME_PARAM = "username";
    public static final String ALGORITHM_PARAM = "algorithm";
    public static final String NC_PARAM = "nc";
    public static final String STALE_PARAM = "stale";

    public static final String ID_PARAM = "id";

    /**
     * reason and retry-after are Subscription-State parameters, and cause and text are Reason
     * header parameters.
     */
    public static final String REASON_PARAM = "reason";
    public static final String RETRY_AFTER_PARAM = "retry-after";
    public static final String TEXT_PARAM = "text";
    public static final String CAUSE_PARAM = "cause";

    /**
     * Line terminator for SIP start lines and headers: a carriage return followed by a line feed,
     * the same as CARRIAGE_RETURN then LINE_FEED above.
     */
    public static final String CRLF = "\r\n";
}
