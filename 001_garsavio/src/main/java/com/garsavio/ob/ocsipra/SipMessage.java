package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;
import com.garsavio.javax.sip.HeaderObject;
import com.garsavio.javax.sip.LazyParsedMessage;
import com.garsavio.javax.sip.OCMessage;
import com.garsavio.javax.sip.header.FlowIDHeader;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentDispositionHeader;
import javax.sip.header.ContentEncodingHeader;
import javax.sip.header.ContentLanguageHeader;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.RAckHeader;
import javax.sip.header.RSeqHeader;
import javax.sip.header.RequireHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.SupportedHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;

/**
 * Base class for SIP messages.
 */
public abstract class SipMessage extends AbstractSipObject
    implements LazyParsedMessage, OCMessage, Externalizable, Message
{
    /**
     * Default constructor used by serialization.
     */
    public SipMessage()
    {
    }

    /**
     * Full copy constructor, used by {@link #clone}.
     * Note that this constructor does not copy transient fields.
     */
    protected SipMessage(SipMessage message)
    {
        this.version = message.version;
        // Clone the headers
        this.headers = message.headers.clone();
        // Clone the content field
        if (message.contentBytes != null) {
            // Copy the byte[]
            this.contentBytes = new byte[message.contentBytes.length];
            // A fresh array, so later writes into either message's body bytes do not show in the
            // other.
            System.arraycopy(message.contentBytes, 0, this.contentBytes, 0, message.contentBytes.length);
        } else if (message.contentObject != null) {
            // Clone the object if it's Cloneable
            if (message.contentObject instanceof Cloneable) {
                // getMethod finds only a public clone(). A Cloneable class that inherits the
                // protected Object.clone throws NoSuchMethodException here and falls through to
                // sharing the reference.
                Class c = message.contentObject.getClass();
                try {
                    Method m = c.getMethod("clone");
                    this.contentObject = m.invoke(message.contentObject);
                } catch (Exception ignored) {
                    // Ignore, it'll be handled below
                }
            }
            // Reached when the class is not Cloneable, when clone() failed, or when it returned
            // null. The copy then shares the object with the original, so mutating it affects
            // both.
            if (this.contentObject == null) {
                // Otherwise just copy the reference
                this.contentObject = message.contentObject;
            }
        }
        // Strings are immutable, so sharing is enough. Each content field is copied independently,
        // so a copy has the same fields set as its source.
        this.contentString = message.contentString;
        // Ignore transient fields
    }

    /**
     * Sets the compact flag of the named header. If the header does not exist this method does nothing.
     * @param headerName the name of the header
     * @param compact If true, use the compact form of the header name when encoding.
     */
    public void setCompact(String headerName, boolean compact)
    {
        // The flag is set on the entry, so it covers every value held under that name.
        AbstractHeader header = headers.get(headerName);
        if (header != null) {
            header.setCompact(compact);
        }
    }

    /**
     * Gets the compact flag of the named header.
     * @param headerName the name of the header
     * @return true if the header should be encoded using it's compact form.
     */
    public boolean isCompact(String headerName)
    {
        AbstractHeader header = headers.get(headerName);
        // An absent header reports false.
        return header != null && header.isCompact();
    }

    /**
     * Sets the compact flag of all headers.
     */
    public void compactHeaders()
    {
        for (AbstractHeader h : headers) {
            h.setCompact(true);
        }
    }

    /**
     * Appends the specified extension header to this message.
     * @param extension the extension header
     * @throws NullPointerException
     * @throws SipException
     */
    public void addLast(Header extension) throws SipException
    {
        if (extension == null) {
            throw new NullPointerException("header");
        }
        // The cast requires a HeaderObject, so any other Header implementation fails with
        // ClassCastException. An existing header of the same name is never replaced; the new value
        // is appended to it.
        putHeader(extension.getName(), (HeaderObject)extension, false, false);
    }

    /**
     * Inserts the specified extension header at the beginning of this message.
     * @param extension the extension header
     * @throws NullPointerException
     * @throws SipException
     */
    public void addFirst(Header extension) throws SipException
    {
        if (extension == null) {
            throw new NullPointerException("header");
        }
        // Prepends to an existing entry of the same name, making this value the one getHeader
        // returns.
        putHeader(extension.getName(), (HeaderObject)extension, false, true);
    }

    /**
     * Removes the first instance of the header with the specified name
     */
    public void removeFirst(String name)
    {
        if (name == null) {
            throw new NullPointerException("headerName");
        }
        headers.removeFirst(name);
    }

    /**
     * removes the last instance of the header with the specified name
     * @throws NullPointerException
     */
    public void removeLast(String name)
    {
        if (name == null) {
            throw new NullPointerException("headerName");
        }
        headers.removeLast(name);
    }

    /**
     * Adds the specified header
     * @param header the header to add.
     */
    public void addHeader(Header header)
    {
        // Via values are prepended so the newest Via stays topmost, which is what getVia returns.
        // Every other header is appended.
        putHeader(header.getName(), (HeaderObject)header, false, (header instanceof ViaHeader));
    }

    /**
     * Adds the specified header to the beginning or end of the headers.
     * @param header the header to add.
     * @param first If true, add this header first, otherwiser add it last.
     */
    public void addHeader(Header header, boolean first)
    {
        putHeader(header.getName(), (HeaderObject)header, false, first);
    }

    /**
     * Removes all headers of the specified name.
     */
    public void removeHeader(String name)
    {
        headers.remove(name);
    }

    /**
     * Gets the names of the headers in this {@link SipMessage}.
     * Note that this method is very expensive because it allocates a new list on every invocation.
     * @return A list iterator of the header names. Modifications to this list are not reflected in the headers, but
     * calling methods on the returned list do no result in as exception being throw (they are harmless).
     */
    public ListIterator getHeaderNames()
    {
        // Entries for which isEmpty() is true are still listed here, unlike in
        // getUnrecognizedHeaders.
        LinkedList list = new LinkedList();
        for (AbstractHeader h : headers) {
            list.add(h.getName());
        }
        return list.listIterator();
    }

    public ListIterator getHeaders(String name)
    {
        AbstractHeader e = headers.get(name);
        // An absent header gives an empty iterator rather than null, so callers can loop without a
        // null check.
        return e == null ? Collections.EMPTY_LIST.listIterator() : e.getValues();
    }

    @Override
    @SuppressWarnings({"UnusedDeclaration"})
    public Header getHeader(String headerName)
    {
        AbstractHeader e = headers.get(headerName);
        // Returns only the first value of a multi-valued header, and null when the header is
        // absent.
        return e == null ? null : e.getValue();
    }

    @Override
    @SuppressWarnings({"UnusedDeclaration"})
    public void setHeader(Header header)
    {
        // clobberExisting is true, so every existing value of this name is replaced by the single
        // given header.
        putHeader(header.getName(), (HeaderObject)header, true, false);
    }

    /**
     * Returns an list of unrecognised extension headers.
     * Note that this method is very expensive because it allocates a new list on every invocation.
     * @return A list iterator of header names. Modifications to this list are not reflected in the headers, but calling
     * methods on the returned list do no result in as exception being throw (they are harmless).
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public ListIterator getUnrecognizedHeaders()
    {
        LinkedList list = new LinkedList();
        for (AbstractHeader e : headers) {
            // Empty entries means the header has been removed
            if (!e.isEmpty() && e.isUnknownHeader()) {
                list.add(e.getName());
            }
        }
        return list.listIterator();
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setContentLength(ContentLengthHeader contentLength)
    {
        // setContent, setRawContent and prepareForTransmission overwrite this header's value from
        // the body.
        setHeader(contentLength);
    }

    public ContentLengthHeader getContentLength()
    {
        return (ContentLengthHeader)getHeader(ContentLengthHeader.NAME);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setContentLanguage(ContentLanguageHeader contentLanguage)
    {
        setHeader(contentLanguage);
    }

    public ContentLanguageHeader getContentLanguage()
    {
        return (ContentLanguageHeader)getHeader(ContentLanguageHeader.NAME);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setContentEncoding(ContentEncodingHeader contentEncoding)
    {
        setHeader(contentEncoding);
    }

    public ContentEncodingHeader getContentEncoding()
    {
        return (ContentEncodingHeader)getHeader(ContentEncodingHeader.NAME);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setContentDisposition(ContentDispositionHeader contentDisposition)
    {
        setHeader(contentDisposition);
    }

    public ContentDispositionHeader getContentDisposition()
    {
        return (ContentDispositionHeader)getHeader(ContentDispositionHeader.NAME);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setExpires(ExpiresHeader expires)
    {
        setHeader(expires);
    }

    public ExpiresHeader getExpires()
    {
        return (ExpiresHeader)getHeader(ExpiresHeader.NAME);
    }

    /**
     * Sets the SIP version string
     * @param version
     */
    public void setSIPVersion(String version) throws ParseException
    {
        if (version == null) {
            throw new NullPointerException("version");
        }
        // Only null is rejected; any other text is stored as given, without format checks.
        this.version = version;
    }

    /**
     * Returns the SIP version. This field is viewed by the application as raw text.
     * <p>
     * For example; for SIP 2.0 this method will return SIP/2.0.
     * </p>
     * @return The sipVersion
     */    
    public String getSIPVersion()
    {
        return version;
    }

    /**
     * Sets the content.
     * @param content Object: can be a byte [] or a String. If it is a byte[] it is left alone. If it is a String then
     * it is stored as is and converted into a byte array on demand by encoding it with the encoding that is set in the
     * content type header. If no charset encoidng exists then the default is to use UTF-8 encoding.
     * @param contentTypeHeader - Mime content type header for this content if the content object is a byte array or string.
     * @throws NullPointerException if the content or contentTypeHeader parameters are null.
     */
    public void setContent(Object content, ContentTypeHeader contentTypeHeader) throws ParseException
    {
        if (content == null) {
            throw new NullPointerException("content");
        }
        if (contentTypeHeader == null) {
            throw new NullPointerException("contentTypeHeader");
        }

        // Remember to update the Content-Type and Content-Length whenever the content changes.
        setHeader(contentTypeHeader);
        // Clearing all three fields first keeps at most one body form set. getContent,
        // getRawContent and encode take the first non-null in bytes, String, object order.
        contentBytes = null;
        contentString = null;
        contentObject = null;
        if (content instanceof byte[]) {
            // The caller's array is kept, not copied. Later changes to it alter this body without
            // updating Content-Length until prepareForTransmission runs.
            contentBytes = (byte[])content;
        } else if (content instanceof String) {
            // Record the content as a String for more efficient encoding later.
            contentString = (String)content;
        } else {
            // Can't record it as either a byte[] or String so we store it as an object
            // for encoding later.
            contentObject = content;
        }
        // Runs after setHeader(contentTypeHeader), so the length is measured with the new header's
        // charset. For example, "é" counts 2 bytes under UTF-8 and 1 under ISO-8859-1.
        updateContentLength(true);
    }

    /**
     * Returns the message body as a byte array. If the message contains a
     * String or Object then it is converted into a byte array and returned.
     * @return a byte[] array containing the message body.
     */
    public byte[] getRawContent()
    {
        if (contentBytes != null) {
            // Returned as is, not copied.
            return contentBytes;
        }
        if (contentString != null) {
            // Encoded afresh on every call, so the cost grows with body size and the result
            // follows the current Content-Type charset.
            return encodeString(contentString);
        }
        if (contentObject != null) {
            // Objects are encoded through toString(), the same text encode writes.
            return encodeString(contentObject.toString());
        }
        return null;
    }

    /**
     * Gets the content.
     * <p/>
     * If the content is binary then this method will return a byte array that describes the content. If the content is
     * a String then this method will return the String content.
     * @return the message body. May return a byte[] array or String.
     * @see #getRawContent
     */
    public Object getContent()
    {
        if (contentBytes != null) {
            return contentBytes;
        }
        if (contentString != null) {
            return contentString;
        }
        if (contentObject != null) {
            return contentObject;
        }
        return null;
    }

    /**
     * Sets the raw content as a byte array.
     * @param raw - the contents of the message body
     */
    public void setRawContent(byte[] raw)
    {
        // null is accepted and acts as no body. Unlike removeContent, this still adds a
        // Content-Length of 0 when none exists.
        contentBytes = raw;
        contentString = null;
        contentObject = null;
        updateContentLength(true);
    }

    /**
     * Removes the message body.
     * If no message body exists then this method silently does nothing.
     */
    public void removeContent()
    {
        contentBytes = null;
        contentString = null;
        contentObject = null;
        // false means an existing Content-Length is set to 0, but none is created when it is
        // absent.
        updateContentLength(false);
    }

    /**
     * Gets the first instance of the named header value. This method returns the header textual body (everything
     * after the :).
     * @param headerName the name of the header value to look for. If there is more than one header with the specified
     * name, then the first header is returned. If the named header is not found then this method returns null.
     * @return the first matching unparsed header value.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public String getUnparsedHeaderValue(String headerName)
    {
        AbstractHeader e = headers.get(headerName);
        return e == null ? null : e.getUnparsedValue();
    }

    /**
     * Gets all of the named headers values.
     * @param headerName the name of the header value to look for.
     * @return a list of unparsed header body strings.
     */    
    @SuppressWarnings({"UnusedDeclaration"})
    public String[] getUnparsedHeaderValues(String headerName)
    {
        AbstractHeader e = headers.get(headerName);
        return e == null ? null : e.getUnparsedValues();
    }

    protected AbstractHeader getHeaderEntry(String headerName)
    {
        return headers.get(headerName);
    }

    protected void setHeaderEntry(AbstractHeader header)
    {
        // Replaces any entry of the same name. The true flag is the same one addHeaderValue passes
        // as ignoreSingletonViolation.
        headers.put(header.getName(), header, true);
    }

    private void updateContentLength(boolean addHeader)
    {
        ContentLengthHeader contentLength = getContentLength();
        byte[] raw = getRawContent();
        // The length counts encoded bytes, not characters, and no body gives 0.
        int length = raw == null ? 0 : raw.length;
        try {
            if (contentLength != null) {
                // An existing header is updated in place even when addHeader is false.
                contentLength.setContentLength(length);
            } else if (addHeader) {
                setHeader(new ContentLengthHeaderImpl(length));
            }
        } catch (InvalidArgumentException ignored) {
            // This will never throw unless length is negative
        }
    }

    /**
     * Returns this message's CallIdHeader.
     * @return the CallIdHeader of this message.
     */
    public CallIdHeader getCallId()
    {
        // These typed getters return the first value under the name, or null when the header is
        // absent. A ClassCastException follows if the stored value is not of the expected type.
        return (CallIdHeader)getHeaderValue(CallIdHeader.NAME);
    }

    /**
     * Returns the CSeqHeader
     * @return the <code>CSeqHeader</code> of this <code>Message</code>.
     */
    public CSeqHeader getCSeq()
    {
        return (CSeqHeader)getHeaderValue(CSeqHeader.NAME);
    }

    /**
     * This Method gets the Max-Forwards header field value of this
     * <code>Request</code>. This Method is useful since a SIP element often needs
     * to access just the Max-Forwards value of REquests:if it is zero the
     * REquest must be discarded.
     * @return the Max-Forwards Header
     */
    public MaxForwardsHeader getMaxForwards()
    {
        return (MaxForwardsHeader)getHeaderValue(MaxForwardsHeader.NAME);
    }

    /**
     * This Method gets the To header field of this SIP Message.
     * @return To Header of this Message
     */
    public ToHeader getTo()
    {
        return (ToHeader)getHeaderValue(ToHeader.NAME);
    }

    /**
     * Access the From Header of this <code>SipMessage</code>.
     * @return a FromHeader from this Response.
     */
    public FromHeader getFrom()
    {
        return (FromHeader)getHeaderValue(FromHeader.NAME);
    }

    /**
     * This getContactHeader method gets the <code>ContactHeader</code> of this Message.
     * @return the <code>ContactHeader</code> of this Message.
     */
    public ContactHeader getContact()
    {
        return (ContactHeader)getHeaderValue(ContactHeader.NAME);
    }

    /**
     * The Via Header of this Message.
     * @return A ViaHeader that points to top-most Via Header in this Message.
     */
    public ViaHeader getVia()
    {
        // Because addHeader prepends Via values, this is the most recently added Via.
        return (ViaHeader)getHeaderValue(ViaHeader.NAME);
    }

    /**
     * The Route Header of the Message. If more than one header is present
     * return the first. Well written applications will utilize
     * a list iterator to deal with Routes of rank > 1.
     * @return A RouteHeader that points to top-most Route Header in
     * the Message
     */
    public RouteHeader getRoute()
    {
        return (RouteHeader)getHeaderValue(RouteHeader.NAME);
    }

    /**
     * Access the FlowID Header of the Message.
     * @return A FlowIDHeader that points to the first FlowID Header in
     * the Message
     */
    public FlowIDHeader getFlowID()
    {
        // Looked up by this literal name rather than by a constant.
        return (FlowIDHeader)getHeaderValue("X-Flow-ID");
    }


    public ContentTypeHeader getContentType()
    {
        return (ContentTypeHeader)getHeaderValue(ContentTypeHeader.NAME);
    }

    public RSeqHeader getRSeq()
    {
        return (RSeqHeader)getHeaderValue(RSeqHeader.NAME);
    }

    public RAckHeader getRAck()
    {
        return (RAckHeader)getHeaderValue(RAckHeader.NAME);
    }

    /**
     * Returns true if the message is capable of receiving the named extension.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public boolean isExtensionSupported(String optionTag)
    {
        AbstractHeader e = getHeaderEntry(SupportedHeader.NAME);
        if (e == null) {
            return false;
        }
        // Option tags compare case-insensitively, and a null optionTag never matches.
        for (Iterator i = e.getValues(); i.hasNext();) {
            SupportedHeader h = (SupportedHeader)i.next();
            if (h.getOptionTag().equalsIgnoreCase(optionTag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the message requires the named extension.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public boolean isExtensionRequired(String optionTag)
    {
        AbstractHeader e = getHeaderEntry(RequireHeader.NAME);
        if (e == null) {
            return false;
        }
        for (Iterator i = e.getValues(); i.hasNext();) {
            RequireHeader h = (RequireHeader)i.next();
            if (h.getOptionTag().equalsIgnoreCase(optionTag)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public boolean isReplaced(String headerName)
    {
        return headers.isReplaced(headerName);
    }

    private HeaderObject getHeaderValue(String name)
    {
        AbstractHeader e = headers.get(name);
        return e == null ? null : e.getValue();
    }

    @Override
    public abstract SipMessage clone();

    @Override
    @SuppressWarnings({"EqualsWhichDoesntCheckParameterClass"})
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj instanceof SipMessage) {
            SipMessage other = (SipMessage)obj;
            // The transient transport, peer and connection handle take no part in equality.
            return headers.equals(other.headers) && version.equals(other.version) && contentEquals(other);
        }
        return false;
    }

    private boolean contentEquals(SipMessage other)
    {
        // Bodies must be held in the same form. A String body and a byte[] with identical bytes
        // are unequal.
        if (contentBytes != null) {
            return other.contentBytes != null && Arrays.equals(contentBytes, other.contentBytes);
        } else if (contentString != null) {
            return other.contentString != null && contentString.equals(other.contentString);
        } else if (contentObject != null) {
            return other.contentObject != null && contentObject.equals(other.contentObject);
        } else {
            return other.contentBytes == null && other.contentString == null && other.contentObject == null;
        }
    }

    @Override
    public EncodeBuffer encode(EncodeBuffer buffer)
    {
        // Headers come first, then the empty CRLF line that separates them from the body, then the
        // body.
        headers.encode(buffer);
        buffer.append("\r\n");
        boolean charsetSet = false;
        String charset = getContentCharset();
        // Only an exact "UTF-8" skips the switch. null (no charset known) and any other spelling,
        // such as "utf-8", still go through setCharset.
        if (!"UTF-8".equals(charset)) {
            // An unknown charset name makes Charset.forName throw here, before the try, leaving
            // the buffer's charset unchanged.
            buffer.setCharset(charset == null ? null : Charset.forName(charset));
            charsetSet = true;
        }
        try {
            if (contentBytes != null) {
                buffer.appendBytes(contentBytes);
            } else if (contentString != null) {
                buffer.append(contentString);
            } else if (contentObject != null) {
                buffer.append(contentObject.toString());
            }
        } finally {
            // Restores the buffer's charset even if appending fails, so encoding that continues on
            // the same buffer is unaffected.
            if (charsetSet) {
                buffer.resetCharset();
            }
        }
        return buffer;
    }


    /**
     * When the message is serialized to its canonical form, we check for the following : --
     * <ul>
     * <li> If the content length header is absent and a body exists, we add a content length header and set it to the
     * length of the body.
     * <li> If the content length header is present, we set its value to the current length of the body This is
     * particularly useful when the message is re-transmitted.
     * </ul>
     */
    public void prepareForTransmission()
    {
        // Call before each send or resend. A body changed through a caller-held array or object
        // leaves Content-Length stale until then.
        updateContentLength(true);
    }

    /**
     * Parse and append the header value to the record set - used by a parser.
     * @param headerValue
     */
    public void parserAddHeader(HeaderValue headerValue)
    {
        // Parsed headers never replace earlier ones and keep their arrival order. A repeated
        // singleton does not abort parsing.
        addHeaderValue(headerValue, false, false, true);
    }

    /*
     * Adds a header to this message. If a header with the same name does not exist then a new header entry is
     *        created.
     * @param name
     * @param header
     * @param clobberExisting
     * @param addFirst
     */
    private void putHeader(String name, HeaderObject header, boolean clobberExisting, boolean addFirst)
    {
        HeaderDefinition def = FACTORY.lookup(name);
        // Wrap the header together with the definition looked up for its name.
        HeaderHolder holder = new HeaderHolder(header, def);
        addHeaderValue(holder, clobberExisting, addFirst, false);
    }

    private void addHeaderValue(HeaderValue header, boolean clobberExisting, boolean addFirst,
        boolean ignoreSingletonViolation)
    {
        String name = header.getName();
        // Replacing drops all values of this name, then stores a new entry built from this one
        // header.
        if (clobberExisting) {
            // setting a header, so clobber existing headers
            headers.put(name, createHeaderEntry(header), ignoreSingletonViolation);
        } else {
            // adding a header, so add to the existing headers if they exist
            AbstractHeader e = headers.get(name);
            if (e == null) {
                headers.put(name, createHeaderEntry(header), ignoreSingletonViolation);
            } else {
                try {
                    // addFirst only matters here, because a newly created entry holds just this
                    // value.
                    e.addValue(header, addFirst);
                } catch (UnsupportedOperationException ex) {
                    // API callers see the UnsupportedOperationException. For parsed input it is
                    // swallowed, and the entry keeps whatever addValue left in it.
                    if (!ignoreSingletonViolation) {
                        throw ex;
                    }
                }
            }
        }
    }

    private AbstractHeader createHeaderEntry(HeaderValue h)
    {
        // singleton headers hold one value, others may hold several
        if (h.isSingleton()) {
            return new SingleValueHeader(h);
        } else {
            return new MultiValueHeader(h);
        }
    }

    // SERIALIZABLE SUPPORT ===========================================================================================

    // transient fields not restored
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Fields must be read in exactly the order writeExternal writes them. A false flag leaves
        // version at its field initializer, which runs because Externalizable builds the object
        // through the public no-arg constructor.
        if (in.readBoolean()) {
            version = in.readUTF();
        }
        headers = (HeaderTable)in.readObject();
        if (in.readBoolean()) {
            contentBytes = (byte[])in.readObject();
        }
        if (in.readBoolean()) {
            contentString = in.readUTF();
        }
        if (in.readBoolean()) {
            contentObject = in.readObject();
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Identity comparison: only the default literal, or another interned "SIP/2.0", skips
        // writing the version. An equal String built at runtime is written out in full. Both paths
        // read back to the same text.
        if (version == "SIP/2.0") {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeUTF(version);
        }
        out.writeObject(headers);
        // Each body field gets its own presence flag, so readExternal restores exactly the fields
        // that were set.
        if (contentBytes != null) {
            out.writeBoolean(true);
            out.writeObject(contentBytes);
        } else {
            out.writeBoolean(false);
        }
        if (contentString != null) {
            out.writeBoolean(true);
            // writeUTF is limited to 65535 encoded bytes, so a longer String body makes it throw
            // UTFDataFormatException.
            out.writeUTF(contentString);
        } else {
            out.writeBoolean(false);
        }
        if (contentObject != null) {
            out.writeBoolean(true);
            out.writeObject(contentObject);
        } else {
            out.writeBoolean(false);
        }
    }

    // UTILITY METHODS ================================================================================================

    private byte[] encodeString(String content)
    {
        if (content == null) {
            return null;
        }

        String encoding = getContentCharset();
        try {
            // A null charset falls back to UTF-8. A charset name the JVM does not support surfaces
            // as an unchecked RuntimeException.
            return content.getBytes(encoding != null ? encoding : "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private String getContentCharset()
    {
        final String CHARSET = "charset";

        ContentTypeHeader h = getContentType();
        if (h == null) {
            // content type is unspecified, default to null to avoid
            // any outbound body encoding conversions
            return null;
        }
        // A charset parameter wins over the type defaults, whatever the media type.
        String charset = h.getParameter(CHARSET);
        if (charset != null) {
            // explicitly set content type charset
            return charset;
        }
        // Types compare case-insensitively: any text type and application/sdp default to UTF-8.
        // For example, text/plain without a charset gives "UTF-8", while application/octet-stream
        // gives null.
        if (h.getContentType().equalsIgnoreCase("text") ||
            (h.getContentType().equalsIgnoreCase("application") && h.getContentSubType().equalsIgnoreCase("sdp"))) {
            // default is UTF-8
            return "UTF-8";
        } else {
            // default is null to avoid any outbound body encoding conversions
            return null;
        }
    }


    // INSTANCE FIELDS ================================================================================================

    private static final HeaderRegistry FACTORY = HeaderRegistry.getInstance();

    private HeaderTable headers = new HeaderTable();

    private String version = "SIP/2.0";
    /**
     * The setters keep at most one of these three non-null, and readers check them in bytes,
     * String, object order.
     */
    private byte[] contentBytes = null;
    private String contentString = null;
    private Object contentObject = null;

    /**
     * Transient: not serialized, not copied by the copy constructor, and ignored by equals.
     */
    private transient SipTransport transport = null;

    private transient Endpoint peer = null;

    private transient Connection connectionHandle = null;

    public SipTransport getTransport()
    {
        return transport;
    }

    public void setTransport(SipTransport transport)
    {
        this.transport = transport;
    }

    public Endpoint getPeer()
    {
        return peer;
    }

    public void setPeer(Endpoint peer)
    {
        this.peer = peer;
    }

    public Connection getConnectionHandle()
    {
        return connectionHandle;
    }

    public void setConnectionHandle(Connection connection)
    {
        connectionHandle = connection;
    }
}
