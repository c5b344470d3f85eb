/*
 * Pairs an int handle id with a RequestId to form a SLEE activity handle. write stores the int
 * followed by the id's 9-byte form. The DataInput constructor reads that same layout back.
 */
package com.garsavio.soapra;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.slee.resource.ActivityHandle;

/**
 * A <code>SoapActivityHandle</code> represents a SOAP activity.
 * It is made of a handle id and the request id.
 */
public class SoapActivityHandle implements ActivityHandle
{
  // -- Constructor ----------------------------------------------------

  SoapActivityHandle(int connId, RequestId requestId)
  {
    this.handleId = connId;
    this.requestId = requestId;
  }
  
  SoapActivityHandle(DataInput in) throws IOException
  {
    // Reads the handle id before the request id, which is the order write uses.
    this.handleId = in.readInt();
    this.requestId = new RequestId(in);
  }
  
  // -- ActivityHandle implementation -------------------------------------
  
  public void write(DataOutput out) throws IOException
  {
    out.writeInt(handleId);
    requestId.write(out);
  }

  @Override
  public boolean equals(Object other)
  {
    if (other == this) return true;
    if (other instanceof SoapActivityHandle)
    {
      SoapActivityHandle otherId = (SoapActivityHandle)other;
      return (handleId == otherId.handleId &&
              requestId.equals(otherId.requestId));
    }
    else
    {
      return false;
    }
  }
  
  @Override
  public int hashCode()
  {
    // Uses only the request id's hash, which stays consistent with equals because equal handles
    // must also have equal request ids.
    return requestId.hashCode();
  }

  @Override
  public String toString()
  {
    return "[SOAPAH:" + 
      handleId + 
      ":" +
      requestId + 
      "]";
  }

  // -- Package Accessors ------------------------------------------------

  int getHandleId()
  {
    return handleId;
  }
  
  RequestId getRequestId()
  {
    return requestId;
  }
  
  // -- Private Variables ----------------------------------------------

  private final int handleId;
  private final RequestId requestId;
}
