/*
 * Identifies one request by a side flag, a connection id and a per-connection request number. It
 * has a fixed 9-byte wire form: one flag byte, then two 4-byte ints. Both reading constructors and
 * both write methods use the same field order, so an id written by either writer can be read back
 * by either reader. Equality, ordering and hashing all use the three fields.
 */
package com.garsavio.soapra;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

public class RequestId implements Comparable
{
  // -- Public Constructors ----------------------------------------

  public RequestId(boolean fromServer,
                   int connectionId,
                   int requestNumber)
  {
    this.fromServer = fromServer;
    this.connectionId = connectionId;
    this.requestNumber = requestNumber;
  }

  public RequestId(ByteBuffer buffer)
  {
    // Only the byte 1 reads as true; any other byte reads as false.
    if (buffer.get() == (byte)1)
    {
      fromServer = true;
    }
    else
    {
      fromServer = false;
    }

    // Fields are read in the order write puts them, so changing one side alone breaks the other.
    connectionId = buffer.getInt();
    requestNumber = buffer.getInt();
  }

  public RequestId(DataInput in) throws IOException
  {
    if (in.readByte() == (byte)1)
    {
      fromServer = true;
    }
    else
    {
      fromServer = false;
    }

    connectionId = in.readInt();
    requestNumber = in.readInt();
  }
  
  // -- Public Methods -------------------------------------------

  public void write(DataOutput out) throws IOException
  {
    if (fromServer)
    {
      out.writeByte(1);
    }
    else
    {
      out.writeByte(0);
    }
    out.writeInt(connectionId);
    out.writeInt(requestNumber);
  }

  public void write(ByteBuffer out)
  {
    if (fromServer)
    {
      out.put((byte)1);
    }
    else
    {
      out.put((byte)0);
    }
    out.putInt(connectionId);
    out.putInt(requestNumber);
  }
  
  public boolean isFromServer()
  {
    return fromServer;
  }

  public int getConnectionId()
  {
    return connectionId;
  }
  
  @Override
  public boolean equals(Object other)
  {
    if (other == null) return false;
    if (this == other) return true;

    try
    {
      RequestId idOther = (RequestId)other;
      return (idOther.fromServer == fromServer &&
              idOther.connectionId == connectionId &&
              idOther.requestNumber == requestNumber);
    }
    catch (ClassCastException e)
    {
      return false;
    }
  }

  public int compareTo(Object other)
  {
    // An argument that is not a RequestId throws ClassCastException here, whereas equals returns
    // false for it.
    RequestId rid = (RequestId)other;

    // Server-side ids sort after client-side ones; within a side, ids sort by connection id, then
    // by request number.
    if (fromServer != rid.fromServer) return (fromServer) ? 1 : -1;

    if (connectionId == rid.connectionId) return Integer.compare(requestNumber, rid.requestNumber);
    else return Integer.compare(connectionId, rid.connectionId);
  }

  @Override
  public int hashCode()
  {
    // Packs the flag into bit 16, the low 15 bits of connectionId into bits 17-31 and the low 16
    // bits of requestNumber into bits 0-15; e.g. (true, 3, 5) gives 0x10000 | 0x60000 | 5 =
    // 0x70005, and ids that differ only above those bits share a hash.
    return (fromServer ? 0x10000 : 0) |
        ((connectionId & 0x7FFF) << 17) |
        (requestNumber & 0xFFFF);
  }
  
  @Override
  public String toString()
  {
    return "HttpRequestId[" + fromServer + "," + connectionId + "," + requestNumber + "]";
  }
    
  // -- Public Constants -----------------------------------------------------

  // The number of bytes required to serialize the id.
  public static final int SERIALIZED_SIZE = 9;
  
  // -- Private Variables ---------------------------------------------

  private final boolean fromServer;
  private final int connectionId;
  private final int requestNumber;
}
