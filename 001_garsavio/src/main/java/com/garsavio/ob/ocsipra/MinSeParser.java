package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;

class MinSeParser extends HeaderParser2 {
  @Override
  protected HeaderObject parseHeader(HeaderInput input) throws ParseException {
    try {
      MinSeHeaderImpl header = new MinSeHeaderImpl(input.readInt());
      parseParameters(input, header);
      return header;
    } catch (IllegalArgumentException ex) {
      throw new ParseException("invalid Min-SE header: " + ex.getMessage(), 0);
    }
  }
}
