/*
 * Sorts a SIP response by status code into one of four shared constants labelled for toString; the
 * private constructor keeps these four the only instances, so they compare by identity.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.header.ToHeader;
import javax.sip.message.Response;

/**
 * SIP response classification.
 */
class ResponseClass {
  private ResponseClass(String label) {
    this.label = label;
  }

  public static ResponseClass classify(Response response) {
    int code = response.getStatusCode();

    if (code == 100) {
      return provisionalNoTag;
    } else if (code < 200) {
      ToHeader ot = (ToHeader) response.getHeader(ToHeader.NAME);

      if (ot.getTag() == null) {
        return provisionalNoTag;
      } else {
        return provisionalWithTag;
      }
    } else if (code < 300) {
      return success;
    } else {
      return failure;
    }
  }

  @Override
  public String toString() {
    return label;
  }

  private final String label;
  static final ResponseClass provisionalNoTag = new ResponseClass("1xx-notag");
  static final ResponseClass provisionalWithTag = new ResponseClass("1xx-tag");
  static final ResponseClass success = new ResponseClass("2xx");
  static final ResponseClass failure = new ResponseClass("3xx-6xx");
}
