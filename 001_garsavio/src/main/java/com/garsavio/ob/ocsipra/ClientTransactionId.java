package com.garsavio.ob.ocsipra;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.ParseException;

import javax.sip.address.URI;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;

/**
 * The id of a transaction whose request has no RFC 3261 branch (RFC 3261 section 17.2.3, the RFC
 * 2543 rules): Request-URI, top Via, Call-ID, From tag, To tag and CSeq. An ACK is matched with
 * its INVITE, and carries the To tag of the response it acknowledges, which the INVITE server
 * transaction records with setToTag.
 */
public class ClientTransactionId implements TransactionId {
   private final URI requestUri;
   private final ViaHeader via;
   private final String callId;
   private final String fromTag;
   private final String toTag;
   private final long cseq;
   private final String method;
   private final boolean ack;
   // the To tag of the responses sent on the transaction, for matching its ACK
   private volatile String responseToTag;

   public ClientTransactionId(SipRequest request) {
      this(request.getRequestURI(), request.getVia(), request.getCallId().getCallId(), request.getFrom().getTag(),
         request.getTo().getTag(), request.getCSeq().getSeqNumber(), request.getCSeq().getMethod());
   }

   public ClientTransactionId(DataInput in) throws IOException {
      this(parseUri(in.readUTF()), parseVia(in.readUTF()), in.readUTF(), in.readUTF(), in.readUTF(), in.readLong(),
         in.readUTF());
      this.responseToTag = in.readBoolean() ? in.readUTF() : null;
   }

   private ClientTransactionId(URI requestUri, ViaHeader via, String callId, String fromTag, String toTag, long cseq,
      String method) {
      this.requestUri = requestUri;
      this.via = via;
      this.callId = callId;
      // A missing tag is stored as "", so it matches an empty one.
      this.fromTag = (fromTag == null) ? "" : fromTag;
      this.toTag = (toTag == null) ? "" : toTag;
      this.cseq = cseq;
      this.ack = method.equals(Request.ACK);
      this.method = ack ? Request.INVITE : method;
   }

   public void write(DataOutput out) throws IOException {
      // The ACK flag is carried by the method.
      out.writeUTF(requestUri.toString());
      out.writeUTF(via.toString());
      out.writeUTF(callId);
      out.writeUTF(fromTag);
      out.writeUTF(toTag);
      out.writeLong(cseq);
      out.writeUTF(ack ? Request.ACK : method);
      if (responseToTag != null) {
         out.writeBoolean(true);
         out.writeUTF(responseToTag);
      }
      else {
         out.writeBoolean(false);
      }
   }

   /**
    * Records the To tag of a response sent on this transaction. This id stays a map key while it
    * changes, so the tag takes no part in hashCode.
    */
   public void setToTag(String tag) {
      this.responseToTag = tag;
   }

   /**
    * The To tag that the other id must carry: an ACK matches the To tag of the responses.
    */
   private String toTagFor(ClientTransactionId other) {
      String tag = responseToTag;
      return (other.ack && !ack && tag != null) ? tag : toTag;
   }

   public boolean equals(Object o) {
      if (o == this) return true;
      if (!(o instanceof ClientTransactionId)) return false;

      ClientTransactionId that = (ClientTransactionId) o;
      return this.callId.equalsIgnoreCase(that.callId)
         && this.cseq == that.cseq
         && this.method.equals(that.method)
         && this.fromTag.equalsIgnoreCase(that.fromTag)
         && this.toTagFor(that).equalsIgnoreCase(that.toTagFor(this))
         && this.requestUri.equals(that.requestUri)
         && this.via.equals(that.via);
   }

   public int hashCode() {
      // Only the Call-ID feeds the hash, lower-cased as equals ignores its case.
      return callId.toLowerCase().hashCode();
   }

   public String toString() {
      return "ClientTransactionID[" + requestUri + "," + callId + "," + fromTag + "," + toTag
         + (responseToTag == null ? "" : "/" + responseToTag) + "," + cseq + " " + (ack ? Request.ACK : method)
         + ",[" + via + "]]";
   }

   private static URI parseUri(String uri) throws IOException {
      try {
         return UriParser.parse(uri);
      }
      catch (ParseException e) {
         throw new IOException("bad Request-URI in transaction id: " + uri, e);
      }
   }

   private static ViaHeader parseVia(String header) throws IOException {
      try {
         return (ViaHeader) SipMessageParser.getInstance().parseHeaderLine(header.trim())[0];
      }
      catch (ParseException e) {
         throw new IOException("bad Via in transaction id: " + header, e);
      }
   }
}
