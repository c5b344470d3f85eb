/*
 * Keeps HTTP header name/value pairs in a TreeMap ordered by String.CASE_INSENSITIVE_ORDER, so
 * lookup, replacement and removal ignore case. encode writes the pairs in that sorted order, and
 * clone gives a copy whose map is separate from this one.
 */
package com.garsavio.slee.resources.http.transport;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A wrapper for a sorted map of header name/value pairs.
 * The equality test is case-insensitive.
 */

public class HeaderMap implements Serializable, Cloneable
{
  public void removeHeader(String name) {
    this.store.remove(name);
  }


  public void setHeader(String name, String value) {
    // When the name already exists in another case, TreeMap keeps the stored key's spelling and
    // only replaces the value.
    this.store.put(name, value);
  }


  public String getHeader(String name) {
    return this.store.get(name);
  }


  public Iterator getHeaderNames() {
    return this.store.keySet().iterator();
  }


  public Object clone() {
    try {
      HeaderMap copy = (HeaderMap)super.clone();
      // The cloned map is shallow, but its String entries are immutable, so the two maps can
      // change independently.
      copy.store = (TreeMap<String,String>)this.store.clone();
      return copy;
    }
    catch(CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }


  public StringBuffer encode(StringBuffer buf)
  {
    Iterator<Map.Entry<String,String>> i = this.store.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry<String,String> e = i.next();
      // Each pair becomes "Name: value\r\n"; no blank line is appended after the last header.
      buf.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
    }
    return buf;
  }


  private TreeMap<String,String> store = new TreeMap<String,String>(
    String.CASE_INSENSITIVE_ORDER);

}
