/*
 * Holds a DNS NSEC record: a next name plus a sorted array of type codes. The record is read from
 * wire bitmap blocks or from text, and written back as one bitmap block per 256-type window.
 * Sorting is what lets hasType use binary search and lets rrToWire group types into contiguous
 * blocks.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xbill.DNS.Compression;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.DNSOutput;
import org.xbill.DNS.Name;
import org.xbill.DNS.Tokenizer;
import org.xbill.DNS.Type;
import org.xbill.DNS.WireParseException;

public class NsecRecord extends DnsRecord
{
  private Name next;
  private int [] types;

  /**
   * Creates an empty record for newRecord, whose fields are then filled by rrFromWire or
   * rdataFromString.
   */
  NsecRecord() { }

  DnsRecord newRecord() {
    return new NsecRecord();
  }

  /**
   * Creates a NSEC Record from the given data
   * @param next The following name in an ordered
   * list of all domain names in this zone
   * @param types An array containing the DNS
   * types of all records associated with the name.
   */
  public NsecRecord(Name name, int dclass, long ttl, Name next,
                    int [] types)
  {
    super(name, 47, dclass, ttl);
    this.next = checkName("next", next);

    // Type.check validates every code before anything is stored. The codes are copied and sorted,
    // so the caller's array is left unchanged and hasType's binary search works.
    for (int i = 0; i < types.length; i++) {
      Type.check(types[i]);
    }
    this.types = new int[types.length];
    System.arraycopy(types, 0, this.types, 0, types.length);

    Arrays.sort(this.types);
  }

  private int[] toIntArray(List list) {
    int size = list.size();
    int[] array = new int[size];
    for (int i = 0; i < size; i++) {
      array[i] = ((Integer)list.get(i)).intValue();
    }
    return array;
  }

  protected void rrFromWire(DNSInput reader) throws IOException {
    next = new Name(reader);
    // Starting at -1 accepts any first block. Later blocks must not decrease, but an equal block
    // number is allowed.
    int mapbase = -1;
    List list = new ArrayList();

    while (reader.remaining() > 0) {
      if (reader.remaining() < 2) {
        throw new WireParseException("invalid bitmap descriptor");
      }
      int mapblock = reader.readU8();
      if (mapblock < mapbase) {
        throw new WireParseException("invalid ordering");
      }
      mapbase = mapblock;

      int maplength = reader.readU8();
      // The declared bitmap length must fit in the bytes still unread.
      if (maplength > reader.remaining()) {
        throw new WireParseException("invalid bitmap");
      }

      for (int i = 0; i < maplength; i++) {
        int current = reader.readU8();
        // A zero byte has no bits set, so it adds no types.
        if (current == 0) {
          continue;
        }

        for (int j = 0; j < 8; j++) {
          if ((current & (1 << (7 - j))) != 0) {
            // Bits are read from the most significant bit first, giving type = block*256 + byte*8
            // + bit. For example, block 0, byte 1, value 0x80 yields type 8.
            list.add(Integer.valueOf(mapblock * 256 + i * 8 + j));
          }
        }
      }
    }

    // These types are not re-sorted. They come out ascending when blocks strictly increase,
    // because the scan goes from low codes to high.
    this.types = toIntArray(list);
  }

  protected void rdataFromString(Tokenizer tokenizer, Name origin) throws IOException {
    next = tokenizer.getName(origin);

    List list = new ArrayList();
    while (true) {
      Tokenizer.Token token = tokenizer.get();
      if (!token.isString()) {
        break;
      }
      // Type.value gives a negative number for an unknown mnemonic, which is reported as a
      // tokenizer error.
      int typecode = Type.value(token.value);
      if (typecode < 0) {
        throw tokenizer.exception("Invalid type: " +
                                  token.value);
      }
      list.add(Integer.valueOf(typecode));
    }
    // Returns the first non-string token to the tokenizer so the next reader can see it.
    tokenizer.unget();

    this.types = toIntArray(list);
    Arrays.sort(this.types);
  }

  protected String rrToString() {
    StringBuffer sb = new StringBuffer();
    sb.append(next);
    for (int i = 0; i < types.length; i++) {
      sb.append(" ");
      sb.append(Type.string(types[i]));
    }
    return sb.toString();
  }

  /** Returns the next name in the zone */
  public Name getNext() {
    return next;
  }

  /** Returns the set of types defined for this name */
  public int[] getTypes() {
    // Returns a copy so callers cannot change the stored, sorted array.
    int[] array = new int[this.types.length];
    System.arraycopy(this.types, 0, array, 0, this.types.length);
    return array;
  }

  /** Returns whether a specific type is in the set of types. */
  public boolean hasType(int type) {
    return (Arrays.binarySearch(types, type) >= 0);
  }

  static void writeBitmapRange(DNSOutput out, int[] array,
                               int mapblock, int start, int end)
  {
    // The highest type in the range sets the bitmap length. For example, types 1 and 15 in block 0
    // give lastset 15, so 2 bytes, with values 0x40 and 0x01.
    int lastset = (array[end - 1] & 0xFF);
    int maplength = (lastset / 8) + 1;
    int[] bitmap = new int[maplength];

    out.writeU8(mapblock);
    out.writeU8(maplength);
    for (int i = start; i < end; i++) {
      int current = array[i];
      bitmap[(current & 0xFF) / 8] |= (1 << (7 - current % 8));
    }
    for (int i = 0; i < maplength; i++) {
      out.writeU8(bitmap[i]);
    }
  }

  protected void rrToWire(DNSOutput out, Compression c, boolean b) {
    next.toWire(out, null, b);
    // With no types, only the next name is written.
    if (this.types.length == 0) {
      return;
    }
    int mapblock = -1;
    int typestart = -1;
    for (int i = 0; i < this.types.length; i++) {
      // The block number is the type shifted right by 8. Because the array is sorted, each block
      // is one contiguous run, which is flushed when the block changes.
      int current = (this.types[i] >> 8);
      if (current != mapblock) {
        if (typestart >= 0) {
          writeBitmapRange(out, this.types, mapblock, typestart, i);
        }
        mapblock = current;
        typestart = i;
      }
    }
    // Flushes the last run, which the loop never writes.
    writeBitmapRange(out, this.types, mapblock, typestart, this.types.length);
  }

}
