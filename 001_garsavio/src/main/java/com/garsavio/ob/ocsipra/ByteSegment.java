/*
 * Holds an offset and a length into a byte array, keeping the array reference as passed, with
 * read-only accessors and no setters.
 */
package com.garsavio.ob.ocsipra;

class ByteSegment
{
   ByteSegment(int offset, int length, byte[] data)
   {
      this.offset = offset;
      this.length = length;
      this.data = data;
   }

   int getOffset() { return offset; };
   int getLength() { return length; };
   byte[] getData() { return data; };

   private final int offset;
   private final int length;
   private final byte[] data;
}
