package com.garsavio.ob.ocsipra;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 *  A class implementing the generic Hashed Message Authentication Codes
 *  which are useful in authentication protocols.  See RFC 2104 for
 *  details.
 *
 *    The hash algorithm is either handed to the constructor as a
 *  MessageDigest object (which is reset first) or named by a string.
 *
 *    You can put the message into this object all at once by giving it a
 *  byte array, or you can update it with chunks of the message being
 *  digested.
 *
 *  <p> Note: this is much easier than you would expect, since the hash
 *  provides the input buffering and padding.
 */
public class Hmac {

    MessageDigest digest;   //  Hash engine
    private byte[] innerKey;
    private byte[] outerKey;
    //  The following definitions are from RFC 2104 appendix:

    private static final byte INNER_PAD   = ((byte) 0x36);
    private static final byte OUTER_PAD   = ((byte) 0x5c);
    /**
     * The pads are 64 bytes, the block size of MD5, SHA-1 and SHA-256.
     */
    private static final byte BLOCK_SIZE  = ((byte) 64);

    /**
     *  Given a workable MessageDigest object and a byte array containing
     *  a  key,  get ready  to start accumulating the bytes of a message
     *  stream which will (eventually) be authenticated.
     */

    private void initKey(byte[] key) {
        // As RFC 2104 requires, a key longer than the block is first replaced by its hash. Short
        // keys are effectively zero-padded, because the fill loop below writes the bare pad bytes.
        if (key.length > BLOCK_SIZE) {
            key = digest.digest(key);
            digest.reset();
        }

        innerKey = new byte[BLOCK_SIZE];
        outerKey = new byte[BLOCK_SIZE];

        int i;

        for (i = 0; i < key.length; i++) {
            innerKey[i] = (byte) (key[i] ^ INNER_PAD);
            outerKey[i] = (byte) (key[i] ^ OUTER_PAD);
        }

        for (; i < BLOCK_SIZE; i++) {
            innerKey[i] = INNER_PAD;
            outerKey[i] = OUTER_PAD;
        }

        // The inner pad is fed here, so update() only appends message bytes to H((K ^ ipad) || m).
        digest.update(innerKey);
    }

    /**
     * The digest is reset so that bytes already in it do not enter the MAC. From here on this Hmac
     * drives its state.
     */
    public Hmac(MessageDigest digest, byte[] key) {
        digest.reset();
        this.digest = digest;
        initKey(key);
    }

    //  Public Constructor:
    //  You give me a string naming
    //  the hash algorithm you want

    public Hmac(String algorithm, byte[] key) {
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(
                    "unknown digest algorithm " + algorithm);
        }

        initKey(key);
    }

    /**
     *  Accumulate any number of bytes into a hash,  a chunk at a time.
     */
    public void update(byte[] bytes, int start, int length) {
        digest.update(bytes, start, length);
    }

    /**
     *  Accumulate a single slug of bytes which presumably contains the
     *  entire message stream.
     */
    public void update(byte[] bytes) {
        digest.update(bytes);
    }

    /**
     *  Close the hash, and query the answer.
     */
    public byte[] finish() {
        // Computes H((K ^ opad) || inner). Afterwards the digest holds no inner pad, so reset()
        // must be called before this object is used for another message.
        byte[] inner = digest.digest();
        digest.reset();
        digest.update(outerKey);

        return digest.digest(inner);
    }

    /**
     *  Check the new digest against a given digest.  If I match,  return
     *  true;  if I don't,  return false.
     */
    public boolean verify(byte[] bytes) {
        // Calls finish(), so the same reset() rule applies before reuse.
        return Arrays.equals(bytes, finish());
    }

    /**
     *  Discard any information in the hash function,  and restart it as
     *  if it had just been created.
     */
    public void reset() {
        digest.reset();
        digest.update(innerKey);
    }
}
