/*
 * Represents an HTTP version as a major and minor number. Instances come from the shared
 * constants, from of, or from parse, which reads the text form. The of method returns the
 * constants for 1.0 and 1.1 and builds new instances for anything else. Both of and parse reject
 * negative numbers, so -1 marks only UNSPECIFIED. toString compares by identity to print the
 * constants.
 */
package com.garsavio.soapra;

import java.text.ParseException;

/**
 * An HTTP-Version token.
 * <p>
 * Values returned by {@link #parse} are not normalized; for example <code>HTTP/1.2</code> parses to major version 1, minor version 2.
 */
public class HttpVersion {
    /**
     * "unspecified" value of this class - equal only to itself.
     */
    public static final HttpVersion UNSPECIFIED = new HttpVersion(-1, -1);

    public static final HttpVersion HTTP_1_0 = new HttpVersion(1, 0);

    public static final HttpVersion HTTP_1_1 = new HttpVersion(1, 1);

    public static HttpVersion of(int major, int minor) {
        if (major == 1 && minor == 1) {
            return HTTP_1_1;
        } else if (major == 1 && minor == 0) {
            return HTTP_1_0;
        } else {
            if (major < 0) {
                throw new IllegalArgumentException("major version is negative: " + major);
            }
            if (minor < 0) {
                throw new IllegalArgumentException("minor version is negative: " + minor);
            }
            return new HttpVersion(major, minor);
        }
    }

    public static HttpVersion parse(String s) throws ParseException {
        // Specialized (fast) cases.
        if ("HTTP/1.1".equals(s)) {
            return HTTP_1_1;
        } else if ("HTTP/1.0".equals(s)) {
            return HTTP_1_0;
        }

        // General case
        if (!s.startsWith("HTTP/")) {
            throw new ParseException("HTTP-Version token does not begin with 'HTTP/'", 0);
        }

        // The search starts after the five-character prefix, so the first dot after it splits
        // major from minor. For example, HTTP/2.10 gives major 2 and minor 10, while HTTP/1 has no
        // dot and fails.
        final int dot = s.indexOf('.', 5);
        if (dot == -1) {
            throw new ParseException("no '.' found in HTTP-Version token", 5);
        }
        try {
            int major = Integer.parseInt(s.substring(5, dot));
            int minor = Integer.parseInt(s.substring(dot + 1));
            // parseInt accepts a leading minus sign, so HTTP/-1.0 parses and must be rejected
            // here. An empty part, such as HTTP/.1, fails in parseInt instead.
            if (major < 0 || minor < 0) {
                throw new ParseException("HTTP-Version token has negative values", 5);
            }
            // Spellings other than the two fast cases, such as HTTP/01.1, give a new instance
            // rather than the shared constant.
            return new HttpVersion(major, minor);
        } catch (NumberFormatException nfe) {
            throw new ParseException("HTTP-Version token has non-integer values", 5);
        }
    }

    private HttpVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public boolean isUnspecified() {
        return (major == -1);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        if (this == HTTP_1_1) {
            return "HTTP/1.1";
        } else if (this == HTTP_1_0) {
            return "HTTP/1.0";
        } else if (this == UNSPECIFIED) {
            return "";
        } else {
            return "HTTP/" + major + "." + minor;
        }
    }

    private final int major;
    private final int minor;
}
