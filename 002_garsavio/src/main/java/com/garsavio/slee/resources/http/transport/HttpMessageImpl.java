/*
 * Shared base for HTTP requests and responses: it holds the version, a case-insensitive header
 * map, the body as a ByteBuffer, and a flag that the body was parsed with fatal errors.
 * encodeHeader asks the subclass for the first line and then appends the headers. contentShared
 * records whether the body bytes may also belong to a caller or a clone; unshare then takes a
 * private copy. Once setImmutable is called, the setters throw IllegalStateException and the
 * content getters hand out copies or read-only views; clone always returns a mutable message. The
 * charset for text access is cached and cleared whenever a header changes.
 */
package com.garsavio.slee.resources.http.transport;

import com.garsavio.soapra.HttpMessageParser;
import com.garsavio.soapra.HttpVersion;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Iterator;

/**
 * Common code for HTTP requests and responses.
 *
 */

public abstract class HttpMessageImpl
      implements com.garsavio.slee.resources.http.HttpMessage
{
   // Defaults to HTTP/1.1 with an empty header set
   HttpMessageImpl() {
      this(HttpVersion.HTTP_1_1, new HeaderMap());
   }


   HttpMessageImpl(HttpVersion version, HeaderMap headers) {
      super();
      this.version = version;
      this.headers = headers;
   }

   //-- Protocol Level Operations --------------------------------------

   /**
    * Append the first line of the message (request line or status line)
    * to the given buffer.
    */
   protected abstract StringBuffer encodeFirstLine(StringBuffer buf);


   public StringBuffer encodeHeader() {
      StringBuffer buf = new StringBuffer();
      // The subclass's first line must go in before the headers; the order of appends is the order
      // on the wire.
      encodeFirstLine(buf);
      this.headers.encode(buf);
      return buf;
   }

   //-- Accessor methods ----------------------------------------

   public HttpVersion getVersion() {
      return this.version;
   }


   public void setVersion(HttpVersion version) {
      // The immutability check comes first, so an immutable message given null throws
      // IllegalStateException rather than NullPointerException.
      if (this.immutable) {
         throw new IllegalStateException("message is immutable");
      }
      if (version == null) {
         throw new NullPointerException();
      }
      this.version = version;
   }


   /**
    * Set whether there are fatal errors.
    */
   void setFatalErrors(boolean fatal) {
      this.fatal = fatal;
   }


   public boolean hasFatalErrors() {
      return this.fatal;
   }

   //-- Header Methods -------------------------------------------

   /**
    * Convenience method to set a header attribute. This method has the following semantics:
    * <ul>
    * <li>If there is already a header attribute with a name equal to 'name', then
    * this header attribute is <i>replaced</i>. If there isn't a header atttribute with a 
    * name equal to 'name' then a new header attribute is <i>added</i>.</li>
    * <li>If value is null this method is equivalent to {@link #removeHeader}</li>
    * </ul>
    * <p>The supplied 'name/value' pair <i>replaces</i> the existing list of header values
    * for a given 'name'.</p>
    *
    * @param name the header name
    * @param value the value for the header
    */
   public void setHeader(String name, String value) {
      if (this.immutable) {
         throw new IllegalStateException("Message is immutable");
      }
      if (value == null) {
         this.headers.removeHeader(name);
      }
      else {
         this.headers.setHeader(name, value);
      }
      // Any header change may alter Content-Type, so the cached charset is dropped and
      // getContentAsString parses it again on next use.
      this.charset = null;
   }


   public String getHeader(String name) {
      return this.headers.getHeader(name);
   }


   public Iterator getHeaderNames() {
      return this.headers.getHeaderNames();
   }


   public void removeHeader(String name) {
      // Routing through setHeader means removal also throws IllegalStateException on an immutable
      // message.
      setHeader(name, null);
   }


   public HeaderMap getHeaders() {
      // Returns the live map rather than a copy; changes made through it skip the immutable check
      // and leave the cached charset in place.
      return this.headers;
   }

   //-- Content Methods -----------------------------------------------

   public String getContentType() {
      // A lower-case name finds "Content-Type" because the header map compares names without case.
      return getHeader("content-type");
   }


   public void setContentType(String contentType) {
      setHeader("Content-Type", contentType);
   }


   public int getContentLength() {
      if (this.content == null) {
         return 0;
      }
      // Content is always stored as a slice starting at position 0, so remaining() is the body
      // length.
      return this.content.remaining();
   }


   public byte[] getContent() {
      if (this.content == null) {
         return null;
      }
      if (this.immutable) {
         // mark/reset restores the position after get(), so the stored buffer is not consumed by
         // handing out the copy.
         byte[] copy = new byte[this.content.remaining()];
         this.content.mark();
         this.content.get(copy);
         this.content.reset();
         return copy;
      }
      else if (this.content.position() != 0 || !this.content.hasArray() ||
               this.content.arrayOffset() != 0 ||
               this.content.array().length != this.content.remaining()) {
         ByteBuffer copy = ByteBuffer.allocate(this.content.remaining());
         copy.put(this.content);
         copy.clear();
         this.content = copy;
         this.contentShared = false;
      }
      // The caller receives the live backing array, so writing into it changes this message's
      // content.
      return this.content.array();
   }


   public ByteBuffer getContentBuffer() {
      if (this.content == null) {
         return null;
      }
      if (this.immutable) {
         return this.content.asReadOnlyBuffer();
      }
      else {
         // The duplicate shares the bytes but has its own position and limit, so reading it leaves
         // this message's buffer untouched.
         return this.content.duplicate();
      }
   }


   public String getContentAsString()
         throws IOException {
      if (this.content == null) {
         return null;
      }
      if (this.charset == null) {
         String name = HttpMessageParser
               .parseCharset(getContentType());
         if (name == null) {
            // Used when parseCharset finds no charset in Content-Type, including when there is no
            // Content-Type at all.
            name = "ISO-8859-1";
         }
         // Charset.forName throws an unchecked exception for an unknown or malformed charset name.
         this.charset = Charset.forName(name);
      }
      // Decoding a duplicate keeps the stored content's position at 0 for later reads.
      return ((charset.decode(this.content.duplicate()))).toString();
   }


   public void setContent(String contentType, byte[] src) {
      setContentType(contentType);
      setContent(src);
   }


   public void setContentAsString(String contentType, String content)
         throws IOException {
      if (this.immutable) {
         throw new IllegalStateException("message is immutable");
      }
      // The charset comes from the argument, not the current header; for "text/plain;
      // charset=UTF-8" the text is encoded as UTF-8.
      String name = HttpMessageParser.parseCharset(contentType);
      if (name == null) {
         name = "ISO-8859-1";
      }
      this.charset = Charset.forName(name);
      CharBuffer chars = CharBuffer.wrap(content);
      this.content = charset.encode(chars);
      this.contentShared = false;
      // Runs after encoding and clears the charset just cached, but it is rebuilt from the same
      // header value on the next read.
      setContentType(contentType);
   }


   public void setContent(byte[] src) {
      // A null array is passed on with length 0, and the overload below then clears the content.
      setContent(src, 0, src == null ? 0 : src.length);
   }


   public void setContent(byte[] src, int offset, int length) {
      if (src == null) {
         setContent((ByteBuffer)null);
      }
      else {
         // Wrapping copies nothing, so later writes to src show up in the message until unshare or
         // getContent makes a copy.
         setContent(ByteBuffer.wrap(src, offset, length));
      }
   }


   public void setContent(ByteBuffer buffer) {
      if (this.immutable) {
         throw new IllegalStateException("message is immutable");
      }
      // slice() starts the content at the buffer's current position and fixes its length, so later
      // moves of the caller's position or limit do not affect it, although the bytes are still
      // shared.
      this.content = buffer == null ? null : buffer.slice();
      // The bytes still belong to the caller's array or buffer, so they are marked shared.
      this.contentShared = true;
   }

   //-- Java interface --------------------------------------------

   public Object clone() {
      try {
         HttpMessageImpl copy = (HttpMessageImpl)super.clone();
         // Headers are copied so header changes on the clone do not reach this message.
         copy.headers = (HeaderMap)this.headers.clone();
         if (this.content == null) {
            copy.content = null;
         }
         else if (this.immutable) {
            // An immutable message gives its clone a private copy, so the clone, which is mutable,
            // cannot write into the frozen bytes.
            copy.content = ByteBuffer.allocate(this.content.remaining());
            this.content.mark();
            copy.content.put(this.content);
            copy.content.clear();
            this.content.reset();
            copy.contentShared = false;
         }
         else {
            copy.content = this.content.duplicate();
            // Both sides now alias the same bytes, so both are marked shared and either can call
            // unshare to get its own copy.
            this.contentShared = true;
            copy.contentShared = true;
         }
         copy.immutable = false;
         return copy;
      }
      catch(CloneNotSupportedException e) {
         throw new RuntimeException(e);
      }
   }

   //-- Internal Methods -----------------------------------------------

   /**
    * Copy the content if it may be shared with another buffer.
    */
   public void unshare() {
      // Nothing to do when the bytes are already private or there is no content.
      if (!this.contentShared || this.content == null) {
         return;
      }
      ByteBuffer copy = ByteBuffer.allocate(this.content.remaining());
      copy.put(this.content);
      // put() has moved the copy's position to its end; clear() returns it to 0 so the whole body
      // is readable again.
      copy.clear();
      this.content = copy;
      this.contentShared = false;
   }


   public void setImmutable() {
      this.immutable = true;
   }

   //-- Serialization -------------------------------------------------

   private void writeObject(ObjectOutputStream stream)
         throws IOException {
      // Stream layout: version as UTF, header map object, content length (-1 for no content), raw
      // bytes, then the fatal flag; readObject reads the same fields in the same order.
      stream.writeUTF(this.version.toString());
      stream.writeObject(this.headers);
      if (this.content == null) {
         stream.writeInt(-1);
      }
      else {
         stream.writeInt(this.content.remaining());
         if (this.content.hasArray()) {
            // Array-backed content is written straight from the array, so the buffer position
            // never moves.
            stream.write(this.content.array(), this.content.arrayOffset()
                  + this.content.position(), this.content.remaining());
         }
         else {
            // Buffers without an array are copied out in chunks of up to 8192 bytes; 20000 bytes
            // go as 8192, 8192 and 3616.
            byte[] bytes = new byte[8192];
            this.content.mark();
            try {
               while (this.content.hasRemaining()) {
                  int readCount =
                        this.content.remaining() > bytes.length ?
                        bytes.length : this.content.remaining();
                  this.content.get(bytes, 0, readCount);
                  stream.write(bytes, 0, readCount);
               }
            }
            finally {
               // Runs in finally so the position is restored even if a write fails partway.
               this.content.reset();
            }
         }
      }
      stream.writeBoolean(this.fatal);
   }


   private void readObject(ObjectInputStream stream)
         throws IOException, ClassNotFoundException {
      try {
         this.version = HttpVersion.parse(stream.readUTF());
      }
      catch(ParseException e) {
         // A version string that fails to parse is rethrown as IOException, a form readObject may
         // throw.
         throw new IOException(
               "Badly formatted HTTP-version in serialized stream");
      }
      this.headers = (HeaderMap)stream.readObject();
      int length = stream.readInt();
      if (length == -1) {
         this.content = null;
      }
      else {
         this.content = ByteBuffer.allocate(length);
         // The buffer is allocated at exactly the written length, so readFully fills it and the
         // array exactly matches the content.
         stream.readFully(this.content.array(), 0, length);
      }
      this.fatal = stream.readBoolean();

      // Transient state is reset: a deserialized message is mutable, owns its bytes, and
      // recomputes its charset when first needed.
      this.contentShared = false;
      this.immutable = false;
      this.charset = null;
   }

   //-- Instance vars -------------------------------------------------

   private HttpVersion version;
   private HeaderMap headers;

   private ByteBuffer content = null;  // content of message if any
   private boolean fatal = false;
   /**
    * True when the content bytes may also be referenced by a caller or by a clone.
    */
   private transient boolean contentShared = false;
   private transient boolean immutable = false;
   private transient Charset charset = null;

}
