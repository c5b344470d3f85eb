package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Parser for Server and User-Agent: products ("name" or "name/version") and comments
 * ("(text)"), separated by whitespace, set as the header's product list.
 */
abstract class AbstractEventSourceFactory extends AbstractHeaderParser {
    /**
     * Creates the empty header that the products are set on.
     */
    protected abstract SipEventSource createEventSource();

    @Override
    protected HeaderObject parse(HeaderLexer lexer) throws ParseException {
        ArrayList<String> products = new ArrayList<String>();
        while (lexer.hasMore()) {
            String comment = lexer.comment();
            if (comment != null) {
                products.add("(" + comment + ")");
            } else {
                String product = lexer.token();
                if (lexer.hasMore() && lexer.peek() == '/') {
                    lexer.nextChar();
                    product = product + "/" + lexer.token();
                }
                products.add(product);
            }
            lexer.skipWhitespace();
        }
        SipEventSource header = createEventSource();
        header.setProduct(products);
        return header;
    }
}
