/*
 * Maps DNS names to integer indexes through a fixed table of 17 chained buckets, with optional
 * tracing to standard error.
 */
package com.garsavio.ob.ocsipra;

import org.xbill.DNS.Name;

public class HeaderIndexTable {
  public HeaderIndexTable() {
  }

  //// Add an entry at the head of the value's bucket
  public void add(int index, Name value) {
    // Masking the sign bit keeps negative hash codes from giving a negative remainder, so the
    // bucket always lies in 0 to 16.
    int bucket = (value.hashCode() & 0x7fffffff) % BUCKET_COUNT;

    Entry entry = new Entry();
    entry.value = value;
    entry.index = index;
    entry.next = buckets[bucket];
    buckets[bucket] = entry;

    if (verbose) {
      System.err.println("Adding "+value+" at "+index);
    }
  }

  public int indexOf(Name value) {
    int bucket = (value.hashCode() & 0x7fffffff) % BUCKET_COUNT;
    int result = -1;
    Entry entry = buckets[bucket];

    // The walk does not stop at a match; since add pushes each entry onto the head, the last match
    // seen is the earliest index added for that name, and -1 means none.
    while (entry != null) {
      if (entry.value.equals(value)) {
        result = entry.index;
      }

      entry = entry.next;
    }

    if (verbose) {
      System.err.println("Looking for "+value+", found "+result);
    }
    return result;
  }

  private static class Entry {
    Name value;
    int index;
    Entry next;
  }

  private static final int BUCKET_COUNT = 17;

  private boolean verbose = DnsOptions.hasOption("verbosecompression");
  private Entry[] buckets = new Entry[BUCKET_COUNT];

}
