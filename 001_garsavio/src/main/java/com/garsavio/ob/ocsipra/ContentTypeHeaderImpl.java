package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.header.ContentTypeHeader;

/**
 * <code>Content-Type</code> header implementation class.
 *
 * @see javax.sip.header.ContentTypeHeader
 */
public class ContentTypeHeaderImpl extends MediaTypeHeader
        implements ContentTypeHeader {

    /**
     * Constructs an instance for the specified MIME body type and subtype.
     * E.g., for "text/html" type is "text" and subType is "html".
     *
     * @param type the MIME type
     * @param subType the MIME subtype
     * @throws ParseException if the type or subtype fails to syntactically
     *         conform to the grammar for a generic media type.
     */
    public ContentTypeHeaderImpl(String type, String subType)
            throws ParseException {
        // The header name is fixed to "Content-Type". Parsing of type and subtype is done in
        // MediaTypeHeader.
        super("Content-Type", type, subType);
    }

    /**
     * Clone copy constructor. An object can use a clone copy constructor on 
     * itself to create a second object with the same state.
     *
     * @param me the object to be cloned.
     */
    protected ContentTypeHeaderImpl(ContentTypeHeaderImpl me) {
        super(me);
    }

    /**
     * Clones the object.
     *
     * @return clone of the object.
     */
    @Override
    public ContentTypeHeaderImpl clone() {
        // The covariant return type spares callers a cast.
        return new ContentTypeHeaderImpl(this);
    }
}
