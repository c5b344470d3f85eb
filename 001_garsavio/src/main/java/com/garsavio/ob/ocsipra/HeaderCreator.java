package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.io.Serializable;
import java.text.ParseException;

/**
 * Creates the header that a parser of one shape (an address, a token) builds for one header name.
 * Registered parsers keep one, so it is serializable.
 */
interface HeaderCreator<T> extends Serializable {
    HeaderObject create(T value) throws ParseException;
}
