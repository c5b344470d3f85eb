package com.garsavio.ob.ocsipra;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Class used to encode DNS headers into byte arrays for DNSSEC
 * signing or verification.
 */
public class DnsWireEncoder
{
  private DnsWireEncoder()
  {
  }

  /**
   * Writes the signature record fields in a fixed order and width. The signer and the verifier
   * must produce the same bytes, so neither may change.
   */
  private static void writeCommonHeader(WireWriter writer, SignatureRecord sigRec)
  {
    writer.writeU16(sigRec.getTypeCovered());
    writer.writeU8(sigRec.getAlgorithm());
    writer.writeU8(sigRec.getLabels());
    writer.writeU32(sigRec.getOriginalTtl());
    // The dates are held in milliseconds and written as whole seconds, so 5000 ms becomes 5.
    writer.writeU32(sigRec.getExpire().getTime() / 1000);
    writer.writeU32(sigRec.getInception().getTime() / 1000);
    writer.writeU16(sigRec.getKeyTag());
    sigRec.getSigner().toWire(writer);
  }

  /**
   * Encodes the signature record fields followed by the records of
   * the response specified in the input parameters and returns a
   * byte array.  This is the data that is signed for a DNSSEC
   * signature.
   *
   * @param sigRec The DNS signature record.
   * @param response The response.
   * @return The encoded data.
   */
  public static byte[] encodeResponse(RrsigRecord sigRec,
                                      DnsResponse response)
  {
    WireWriter writer = new WireWriter();
    writeCommonHeader(writer, sigRec);

    //When the response name has more labels than the signature covers,
    //each record is renamed to a suffix of that name before sorting
    int numRecords = response.getCount();
    DnsRecord[] records = new DnsRecord[numRecords];
    Iterator it = response.recordIterator();
    DnsName oprName = response.getName();
    DnsName pdn = null;
    // Example: with 2 signature labels, prefixLabels is 3, so a 5-label response name keeps a
    // 2-label suffix. A name of 3 labels or fewer leaves the records unchanged.
    int prefixLabels = sigRec.getLabels() + 1;
    if(oprName.labelCount() > prefixLabels)
    {
      int numSuffixLabels = oprName.labelCount() - prefixLabels;
      pdn = oprName.getSuffix(numSuffixLabels);
    }
    while(it.hasNext())
    {
      DnsRecord dnsRecord = (DnsRecord)it.next();
      if(pdn != null)
        dnsRecord = dnsRecord.withName(pdn);
      // The array is filled from the end. The sort below sets the final order, so the fill order
      // has no effect on the output.
      records[--numRecords] = dnsRecord;
    }

    //sort rrdata
    Arrays.sort(records);

    for(int i = 0; i < records.length; i++)
    {
      DnsRecord r = records[i];
      byte[] rawData = r.toWire();
      writer.writeBytes(rawData);
    }
    return writer.toByteArray();
  }

  /**
   * Encodes the signature record fields, the optional request
   * signature and the message, and returns a byte array.
   *
   * @param query The signature record.
   * @param requestMessage The message.
   * @param requestSignature The request signature, or null.
   * @return The encoded data.
   */
  public static byte[] encodeRequest(SigRecord query, Message2 requestMessage, byte[] requestSignature)
  {
    WireWriter writer = new WireWriter();
    writeCommonHeader(writer, query);
    // A null signature adds nothing before the message.
    if(requestSignature != null)
      writer.writeBytes(requestSignature);
    requestMessage.writeTo(writer);
    return writer.toByteArray();
  }

  /**
   * Constants for signature record indexes.
   */
  public static final int KIND_PRIMARY = 1;
  public static final int KIND_SECONDARY = 1; //same as primary
  public static final int KIND_TERTIARY = 2;
  public static final int KIND_QUATERNARY = 3;
  public static final int KIND_QUINARY = 5;
  public static final int KIND_NONE = -1;
  public static final int KIND_ZERO = 0;
  public static final int KIND_DEFAULT = 1; //same as primary

  public static class DnssecAlgorithm
  {
    private DnssecAlgorithm()
    {
    }

    public final static int RSAMD5 = 1;
    public final static int DH = 2;
    public final static int DSA = 3;
    public final static int ECC = 4;
    public final static int RSASHA1 = 5;
    public final static int INDIRECT = 252;
    public final static int PRIVATEDNS = 253;
    public final static int PRIVATEOID = 254;

    private static AlgorithmRegistry algorithms = new AlgorithmRegistry("DNSSEC algorithm", 2);
    static
    {
      // The algorithm is written as a single unsigned byte, so 0xFF is the largest value the
      // registry accepts.
      algorithms.setMaximum(0xFF);
      algorithms.setPrefixAllowed(true);

      algorithms.add(RSAMD5, "RSAMD5");
      algorithms.add(DH, "DH");
      algorithms.add(DSA, "DSA");
      algorithms.add(ECC, "ECC");
      algorithms.add(RSASHA1, "RSASHA1");
      algorithms.add(INDIRECT, "INDIRECT");
      algorithms.add(PRIVATEDNS, "PRIVATEDNS");
      algorithms.add(PRIVATEOID, "PRIVATEOID");
    }

    public static String toText(int alg)
    {
      return algorithms.getText(alg);
    }

    public static int fromText(String s)
    {
      return algorithms.getValue(s);
    }
  }
}
