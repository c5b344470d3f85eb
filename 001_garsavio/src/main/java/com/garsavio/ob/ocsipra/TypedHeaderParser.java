package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class TypedHeaderParser extends HeaderParser2 {

    @Override
    public HeaderObject parse(HeaderInput scanner) throws ParseException {
        // The header value is read first, then its fields from the same scanner.
        TypedHeader header = new TypedHeader(readHeaderValue(scanner));
        parseHeaderFields(scanner, header);
        return header;
    }

}
