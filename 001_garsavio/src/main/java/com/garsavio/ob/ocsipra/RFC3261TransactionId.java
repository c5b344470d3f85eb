/*
 * Identifies a transaction by branch with the magic cookie stripped, host, port, method and an
 * optional local tag. write and the DataInput constructor round-trip these fields in the same
 * order.
 */
package com.garsavio.ob.ocsipra;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.sip.message.Request;

public class RFC3261TransactionId implements TransactionId {
   private final String branch;
   private final String method;
   private final String host;
   private final int port;
   private final String tag;


   public RFC3261TransactionId(String branch, String hostAddress, int port, String method) {
      this(branch, hostAddress, port, method,null);
   }

   public RFC3261TransactionId(String branch, String hostAddress, int port, String method,
      String localTag) {
      // The assert runs only with assertions enabled; the substring strips seven characters either
      // way. For example, "z9hG4bK776asd" is stored as "776asd".
      assert branch.startsWith(BRANCH_MAGIC_COOKIE) : "RFC3261 branch MUST start with \"" + BRANCH_MAGIC_COOKIE + "\"";
      this.branch = branch.substring(BRANCH_MAGIC_COOKIE.length());
      this.host = hostAddress;
      this.port = port;
      // ACK requests are matched with their INVITE transaction
      if (method.equals(Request.ACK)) {
         this.method = Request.INVITE;
      }
      else {
         this.method = method;
      }
      this.tag = localTag;
   }

   /**
    * Field order must mirror write: branch, method, host, port, then a presence flag before the
    * tag. The branch was written already stripped, so it is not stripped again here.
    */
   public RFC3261TransactionId(DataInput in) throws IOException {
      this.branch = in.readUTF();
      this.method = in.readUTF();
      this.host = in.readUTF();
      this.port = in.readInt();
      this.tag = in.readBoolean() ? in.readUTF() : null; // optional
   }

   public void write(DataOutput out) throws IOException {
      out.writeUTF(branch);
      out.writeUTF(method);
      out.writeUTF(host);
      out.writeInt(port);
      // optional
      if (tag != null) {
    	  out.writeBoolean(true);
    	  out.writeUTF(tag);
      }
      else {
    	  out.writeBoolean(false);
      }
   }

   public boolean equals(Object o) {
      if (o == null) return false;
      if (o == this) return true;

      if (o instanceof RFC3261TransactionId) {
         RFC3261TransactionId that = (RFC3261TransactionId) o;

         // Branch and host compare ignoring case; method and tag compare exactly. An ACK id equals
         // its INVITE id because the constructor stored INVITE.
         return this.branch.equalsIgnoreCase(that.branch)
            && this.host.equalsIgnoreCase(that.host) 
            && this.port == that.port
            && this.method.equals(that.method)
            && (this.tag == null ? that.tag == null : this.tag.equals(that.tag));
      }

      return false;
   }

   public int hashCode() {
      // Only the branch feeds the hash, lower-cased as equals ignores its case.
      return branch.toLowerCase().hashCode();
   }

   public String toString() {
      // Adds the cookie back, so the branch prints as it appeared on the wire.
      return "RFC3261TransactionID[" + BRANCH_MAGIC_COOKIE + branch + ","
            + host + ":" + port + ","
            + method
            + (tag == null ? "" : ",tag=" + tag) + "]";
   }

   private static final String BRANCH_MAGIC_COOKIE = "z9hG4bK";
}
