package com.garsavio.javax.sip;

import java.io.Serializable;
import java.text.ParseException;

/**
 * Parses the value of one header line (the text after the colon) into header objects, one for each
 * comma-separated value. Registered parsers are kept by serializable header definitions, so they
 * are serializable too.
 */
public interface HeaderParser extends Serializable {
    HeaderObject[] parseHeader(CharSequence value) throws ParseException;
}
