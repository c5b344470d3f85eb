package com.garsavio.slee.resources.http;

import com.garsavio.soapra.HttpVersion;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * A generic HTTP message.
 *
 */
public interface HttpMessage extends Serializable, Cloneable {
   /**
    * Get the version of this HTTP message.
    *
    * @return the protocol version of the message.
    */
   HttpVersion getVersion();

   /**
    * Set the version of this HTTP message.
    *
    * @param version the HTTP protocol version.
    *
    * @throws IllegalStateException if the message is immutable.
    * @throws NullPointerException if <code>version</code> is <code>null</code>.
    */
   void setVersion(HttpVersion version) throws IllegalStateException, NullPointerException;

   /**
    * Return the value associated with the given HTTP header.  HTTP header
    * names are case insensitive.  This method will return the value field
    * of the next header that has the same field-name as the supplied 
    * <code>name</code> (ignoring case differences).
    * If no header exists matching <code>name</code>, <code>null</code>
    * is returned.
    *
    * @param name HTTP header field-name.
    *
    * @return the next header which has the same field-name as <code>name</code>.
    */
   String getHeader(String name);

   /**
    * Set the value for the given HTTP header.  HTTP header names are case
    * insensitive.  If a <em>value<em> of <code>null</code> is supplied,
    * this has the effect of removing the header.
    *
    * @param name   HTTP header field-name.
    * @param value  new header value 
    *
    * @throws IllegalStateException if the message is immutable.
    * @throws NullPointerException if <code>name</code> is <code>null</code>.
    */
   void setHeader(String name, String value) throws IllegalStateException, NullPointerException;

   /**
    * Convenience method to remove a header.  HTTP header
    * names are case insensitive.
    *
    * @param name HTTP header field-name.
    */
   void removeHeader(String name);

   /**
    * Return an iterator over all of the header field names in this message.
    *
    * @return iterator over header field names.
    */
   Iterator getHeaderNames();

   /**
    * Return the value of the <em>Content-Type</em> header field.
    *
    * Convenience method for <code>{@link #getHeader}("Content-Type");</code>
    *
    * @return value of the <em>Content-Type</em> header field.
    */
   String getContentType();

   /**
    * Set the content type of this message.
    *
    * Convenience method which sets the <em>Content-Type</em>header.
    *
    * @param contentType field-value for <em>Content-Type</em> header.
    *
    * @throws IllegalStateException if the message is immutable.
    */
   void setContentType(String contentType);

   /**
    * Return the length of the message content in bytes.
    *
    * @return number of bytes in the message content.
    */
   int getContentLength();

   /**
    * Return a byte array containing the message content.
    *
    * @return message content.
    */
   byte[] getContent();

   /**
    * Return a byte buffer view of the message content.
    *
    * @return message content buffer.
    */
   ByteBuffer getContentBuffer();

   /**
    * Decode the content as a string.
    *
    * Decodes the message content using the character set specified in the
    * <em>Content-Type</em> header.
    *
    * @return message content as a string.
    *
    * @exception IOException content cannot be decoded.
    */
   String getContentAsString() throws IOException;

   /**
    * Convenience method, equivalent to <code>{@link #setContent(byte[])}</code> plus
    * <code>{@link #setContentType(String)}</code>
    */
   void setContent(String contentType, byte[] content);


   /**
    * Returns a separate message. HttpMessageImpl gives the copy its own header map and leaves it
    * mutable even when this message is immutable; content bytes are copied only from an immutable
    * source, otherwise both messages share them.
    */
   Object clone();
   /**
    * Content becomes the length bytes starting at offset. HttpMessageImpl wraps the array without
    * copying, so later writes to the array show in the message until unshare is called. A null
    * array clears the content, and offset and length are then ignored.
    */
   void setContent(byte[] content, int offset, int length);

   /**
    * Set the message content.
    *
    * @param content set of bytes composing the message content.  If
    * <code>null</code> is specified, this method is equivalent to
    * <code>setContent(null, 0, 0)</code>.
    *
    * @throws IllegalStateException if the content is immutable.
    */
   void setContent(byte[] content);

   /**
    * Set the message content.
    *
    * See <code>{@link #setContent(byte[])}</code>.
    *
    * @param buffer content buffer.  If <code>null</code> is speified, this
    * method is equivalent to setting the content to <code>null</code> or
    * setting a zero length content.
    *
    * @throws IllegalStateException if the content is immutable.
    */
   void setContent(ByteBuffer buffer);


   /**
    * Encode the specified <code>contentType</code>, <code>content</code>
    * string into the internal representation of the message using the
    * character set specified in the <em>Content-Type</em> header.
    * 
    * The <code>contentType</code> argument is used to set the content type
    * header.  Example: setContentAsString("text/plain; charset=UTF-8", "مرحبا فيكم بالعربي");
    */
   void setContentAsString(String contentType, String content) throws IOException;
   /**
    * Gives the message a private copy of its content bytes, so writes through an array or buffer
    * passed to setContent, or through a clone sharing them, no longer reach it. Nothing happens
    * when there is no content or it is already private.
    */
   void unshare();
   /**
    * One-way switch: afterwards the setters in HttpMessageImpl throw IllegalStateException, and
    * content getters hand out copies or read-only views. Only a clone or a deserialized copy comes
    * back mutable.
    */
   void setImmutable();
}
