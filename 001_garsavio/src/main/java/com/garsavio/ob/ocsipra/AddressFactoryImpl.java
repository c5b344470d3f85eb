package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.TelURL;
import javax.sip.address.URI;

/**
 * The JAIN SIP address factory of the stack: URIs and addresses, built directly or parsed.
 */
public class AddressFactoryImpl implements AddressFactory {

    @Override
    public URI createURI(String uri) throws ParseException {
        return UriParser.parse(uri);
    }

    @Override
    public SipURI createSipURI(String user, String host) throws ParseException {
        return new SipUriImpl(user, host);
    }

    @Override
    public TelURL createTelURL(String number) throws ParseException {
        return new TelUri(number);
    }

    /**
     * Parses a name-addr or addr-spec; "*" gives the wildcard Contact address.
     */
    @Override
    public Address createAddress(String address) throws ParseException {
        if (address.trim().equals("*")) {
            return WildcardContact.WILDCARD;
        }
        HeaderLexer lexer = new HeaderLexer(address);
        Address result = ADDRESS_PARSER.parseAddress(lexer);
        lexer.skipWhitespace();
        if (lexer.hasMore()) {
            throw new ParseException("unexpected text after address: " + lexer, 0);
        }
        return result;
    }

    @Override
    public Address createAddress(URI uri) {
        return new NameAddress(uri);
    }

    @Override
    public Address createAddress(String displayName, URI uri) throws ParseException {
        return new NameAddress(displayName, uri);
    }

    /**
     * Any parser gives access to the address reader.
     */
    private static final AddressHeaderParser ADDRESS_PARSER = new AddressHeaderParser();
}
