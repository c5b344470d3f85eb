/*
 * Converts byte arrays to uppercase hexadecimal text and back, two digits per byte, using one
 * shared digit table for both directions.
 */
package com.garsavio.ob.ocsipra;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HexUtil {
    private HexUtil() {
    }

    public static String toHex(byte[] byteArray) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        for (int i = 0; i < byteArray.length; ++i) {
            // Masking with 0xFF maps a negative byte into 0..255, so the shift and mask split it
            // into two nibbles 0..15; for example -1 becomes 255, giving top 15 and bottom 15,
            // written as FF.
            short value = (short) (byteArray[i] & 0xFF);
            byte top = (byte) (value >> 4);
            byte bottom = (byte) (value & 0xF);

            stream.write(HEX_DIGITS.charAt(top));
            stream.write(HEX_DIGITS.charAt(bottom));
        }

        // An empty array yields an empty string.
        return new String(stream.toByteArray());
    }

    public static byte[] fromHex(String hexStr) {
        // filter all whitespace out of the string
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        byte[] tmp = hexStr.getBytes();
        for (int i = 0; i < tmp.length; ++i) {
            if (!Character.isWhitespace((char) tmp[i])) stream.write(tmp[i]);
        }

        byte[] byteArray = stream.toByteArray();
        // Each byte needs two digits, so an odd count after whitespace removal returns null; for
        // example " 3c 0a " filters to 3c0a and decodes to bytes 0x3C and 0x0A.
        if (byteArray.length % 2 != 0) return null;

        stream.reset();
        DataOutputStream out = new DataOutputStream(stream);

        for (int i = 0; i < byteArray.length; i += 2) {
            // Lower-case digits are upper-cased first so that indexOf finds them in the table.
            byte first = (byte)
                    HEX_DIGITS.indexOf(Character.toUpperCase((char) byteArray[i]));

            byte second = (byte)
                    HEX_DIGITS.indexOf(Character.toUpperCase((char) byteArray[i + 1]));

            try {
                // writeByte keeps only the low eight bits of the combined value.
                out.writeByte((first << 4) + second);
            } catch (IOException ignore) {
                // this should not happen as we are writing directly to a buffer
            }
        }

        return stream.toByteArray();
    }

    private static final String HEX_DIGITS = "0123456789ABCDEF";

}
