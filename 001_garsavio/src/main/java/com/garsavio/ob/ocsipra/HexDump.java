/*
 * Formats bytes as uppercase hex pairs after a header giving the byte count and an optional label,
 * and wraps the output to stay within 80 columns.
 */
package com.garsavio.ob.ocsipra;

public class HexDump
{
    public static String dump(final String label, final byte[] data) {
        return dump(label, data, 0, data.length);
    }

    public static String dump(final String label, final byte [] data, final int offset, final int len) {

        StringBuffer buf = new StringBuffer();

        buf.append(len + "b");
        if (label != null)
            buf.append(" (" + label + ")");
        buf.append(':');

        // Rounds the header width up past the next tab stop: a 10-character header gives 16, so
        // nFit = (80-16)/3 = 21 bytes per line, and continuation lines get 2 tabs.
        int indent = (buf.toString().length()+8) & 0xfffffff8;
        buf.append('\t');

        final int maxline = 80;
        int nFit = (maxline-indent)/3;

        for (int i = 0; i < len; i++) {
            if (i != 0 && i%nFit == 0) {
                buf.append('\n');
                for (int j = 0; j < indent/8; j++)
                    buf.append('\t');
            }
            
            int b = data[i+offset] & 0xff;
            
            buf.append(HEX_DIGITS[b>>4]);
            buf.append(HEX_DIGITS[b&0x0f]);
            buf.append(' ');
        }

        buf.append('\n');

        return buf.toString();
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
}
