/*
 * Parses an Accept-Language value: empty input yields a header with no range, a leading '*' is
 * consumed and stored as Locale("*"), and anything else goes through parseLanguageRange;
 * parameters are parsed after all three cases.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;
import java.util.Locale;

class LanguageParser extends AbstractHeaderParser {
    @Override
    protected HeaderObject parse(HeaderLexer lexer) throws ParseException {
        AcceptLanguageHeaderImpl header;
        if (!lexer.hasMore()) {
            header = new AcceptLanguageHeaderImpl();
        } else if (lexer.peek() == '*') {
            lexer.nextChar();
            header = new AcceptLanguageHeaderImpl(new Locale("*"));
        } else {
            header = new AcceptLanguageHeaderImpl(parseLanguageRange(lexer));
        }
        parseParameters(lexer, header);
        return header;
    }
}
