/*
 * Holds exactly one HeaderValue and parses it lazily: getValue and getValues call ensureParsed,
 * which swaps the raw value for its single parsed form. The inner ValueIterator presents that
 * value as a one-element list. Adding a value is unsupported, isEmpty is always false, and both
 * remove methods report success without changing anything.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;
import com.garsavio.javax.sip.LazyParsingException;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * AbstractHeader subclass for headers that can only have one value.
 */
class SingleValueHeader extends AbstractHeader
{
  /**
   * Never null: the constructor and setValue both reject null.
   */
  private HeaderValue value;

  SingleValueHeader(HeaderValue header)
  {
    if(header == null)
      throw new NullPointerException("value");
    this.value = header;
  }

  protected SingleValueHeader(SingleValueHeader toClone)
  {
    // The copy gets a clone of the value rather than a shared reference.
    value = toClone.value.clone();
  }

  HeaderObject getValue()
  {
    ensureParsed();
    return value.getParsedHeader();
  }

  ListIterator getValues()
  {
    ensureParsed();
    return new ValueIterator();
  }

  String getUnparsedValue()
  {
    // Encodes the body without calling ensureParsed, so an unparsed value is returned as it
    // stands.
    return value.encodeBody(new StringEncodeBuffer()).toString();
  }

  String[] getUnparsedValues()
  {
    return new String[] { getUnparsedValue() };
  }

  void setValue(HeaderValue header)
  {
    if(header == null)
      throw new NullPointerException("value");
    value = header;
  }

  void addValue(HeaderValue header, boolean first)
  {
    throw new UnsupportedOperationException();
  }

  void setCompact(boolean compact)
  {
    value.setCompact(compact);
  }

  boolean isCompact()
  {
    return value.isCompact();
  }

  String getName()
  {
    // The name that is returned follows the compact flag of the current value.
    return value.isCompact() ? value.getCompactName() : value.getName();
  }

  boolean isEmpty()
  {
    return false;
  }

  boolean isUnknownHeader()
  {
    // A definition index of -1 marks a header with no known definition.
    return value.getHeaderDefinition().getIndex() == -1;
  }

  boolean removeFirstValue()
  {
    return true;
  }

  boolean removeLastValue()
  {
    return true;
  }

  public boolean equals(Object o)
  {
    return o == this
        || (o instanceof SingleValueHeader &&
            value.equals(((SingleValueHeader)o).value));
  }

  public EncodeBuffer encode(EncodeBuffer encoder)
  {
    return value.encode(encoder);
  }

  public SingleValueHeader clone()
  {
    return new SingleValueHeader(this);
  }

  private void ensureParsed() throws LazyParsingException
  {
    if(!value.isParsed())
    {
      final HeaderValue[] parsed = value.parse();
      // Exactly one parsed value is required; for example, raw text that parses into two values
      // throws LazyParsingException, naming this header.
      if(parsed.length != 1)
        throw new LazyParsingException("lazy parse resulted in " + parsed.length + " values, expected 1", getName());
      // Storing the parsed value means later calls skip parsing.
      value = parsed[0];
    }
  }

  private class ValueIterator implements ListIterator
  {
    /**
     * Cursor position in the one-element list: false before the value, true after it.
     */
    private boolean exhausted = false;

    public int nextIndex()
    {
      // Gives index 0 before the value and 1 after it, as in a list of size one.
      return (exhausted ? 1 : 0);
    }

    public int previousIndex()
    {
      return (exhausted ? 0 : -1);
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    public boolean hasNext()
    {
      return !exhausted;
    }

    public boolean hasPrevious()
    {
      return exhausted;
    }

    public Object next()
    {
      if(!exhausted)
      {
        exhausted = true;
        return value.getParsedHeader();
      }
      else
        throw new NoSuchElementException();
    }

    public Object previous()
    {
      if(exhausted)
      {
        exhausted = false;
        return value.getParsedHeader();
      }
      else
        throw new NoSuchElementException();
    }

    public void add(Object o)
    {
      throw new UnsupportedOperationException();
    }

    public void set(Object o)
    {
      throw new UnsupportedOperationException();
    }
  }
}
