package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;
import com.garsavio.javax.sip.HeaderParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import javax.sip.address.Address;
import javax.sip.address.URI;

/**
 * Base of the header parsers. {@link #parseHeader} reads one header value with {@link #parse},
 * and another after each comma, and rejects any other text left over. The helpers read the parts
 * that many headers share: parameters, addresses, name=value pairs and language ranges.
 */
public abstract class AbstractHeaderParser implements HeaderParser {

    @Override
    public HeaderObject[] parseHeader(CharSequence value) throws ParseException {
        HeaderLexer lexer = value instanceof HeaderLexer ? (HeaderLexer) value : new HeaderLexer(value);
        ArrayList<HeaderObject> headers = new ArrayList<HeaderObject>(1);
        lexer.skipWhitespace();
        headers.add(parse(lexer));
        lexer.skipWhitespace();
        while (lexer.hasMore()) {
            lexer.consumeComma();
            headers.add(parse(lexer));
            lexer.skipWhitespace();
        }
        return headers.toArray(new HeaderObject[headers.size()]);
    }

    /**
     * Reads one header value, leaving the lexer after it.
     */
    protected abstract HeaderObject parse(HeaderLexer lexer) throws ParseException;

    /**
     * Reads ";name[=value]" parameters into the container. A quoted value stays quoted when
     * written again.
     */
    protected void parseParameters(HeaderLexer lexer, NameValueParameters parameters) throws ParseException {
        lexer.skipWhitespace();
        while (lexer.hasMore() && lexer.peek() == ';') {
            lexer.consumeSemicolon();
            parameters.setNameValue(parseNameValue(lexer));
            lexer.skipWhitespace();
        }
    }

    /**
     * Reads a name=value pair whose name must be the expected one, ignoring case.
     */
    protected NameValue parseNameValue(HeaderLexer lexer, String expected) throws ParseException {
        NameValue nameValue = parseNameValue(lexer);
        if (!nameValue.getName().equalsIgnoreCase(expected)) {
            throw new ParseException("expected " + expected + " at " + lexer, 0);
        }
        return nameValue;
    }

    private NameValue parseNameValue(HeaderLexer lexer) throws ParseException {
        String name = lexer.token();
        lexer.skipWhitespace();
        if (!lexer.hasMore() || lexer.peek() != '=') {
            return new NameValue(name, null);
        }
        lexer.consumeEquals();
        String quoted = lexer.quotedString();
        return quoted != null ? new NameValue(name, quoted, true) : new NameValue(name, lexer.unquotedValue());
    }

    /**
     * Reads a name-addr ([display-name] &lt;uri&gt;) or an addr-spec (a bare URI, whose
     * parameters are then the header's).
     */
    protected Address parseAddress(HeaderLexer lexer) throws ParseException {
        lexer.skipWhitespace();
        String displayName = null;
        int open = lexer.indexOf('<');
        if (lexer.hasMore() && lexer.peek() == '"') {
            displayName = lexer.quotedString();
        } else if (open == -1 || lexer.subSequence(0, open).toString().indexOf(':') != -1) {
            // no '<' before the URI's scheme: an addr-spec
            return new NameAddress(UriParser.parseUri(lexer, false));
        } else if (open > 0) {
            displayName = lexer.subSequence(0, open).toString().trim();
            lexer.advance(open);
        }
        lexer.consumeOpenAngle();
        int close = lexer.indexOf('>');
        if (close == -1) {
            throw new ParseException("Expected \">\" after URI", 0);
        }
        URI uri = UriParser.parse(lexer.subTokenizer(0, close));
        lexer.advance(close);
        lexer.consumeCloseAngle();
        return new NameAddress(displayName, uri);
    }

    /**
     * Reads a language range such as "en" or "en-GB".
     */
    protected Locale parseLanguageRange(HeaderLexer lexer) throws ParseException {
        String range = lexer.token();
        int dash = range.indexOf('-');
        return dash == -1 ? new Locale(range) : new Locale(range.substring(0, dash), range.substring(dash + 1));
    }
}
