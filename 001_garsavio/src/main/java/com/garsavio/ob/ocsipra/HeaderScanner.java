/*
 * Splits SIP header bytes in a ByteBuffer into lines and comma-separated values, skips CRLF runs
 * and linear whitespace, and decodes UTF-8 into characters. The scanning methods share one
 * pattern: they read with absolute gets from the current position, run a small state machine over
 * CR, LF, space and tab, and move the position only after the scan stops. When input ends before a
 * line is complete, parseLine and splitValues restore the position and throw
 * BufferUnderflowException, so the caller can add bytes and retry. Misused CR or LF raises
 * ParseException with offset 0.
 */
package com.garsavio.ob.ocsipra;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.text.ParseException;
import java.util.ArrayList;

public class HeaderScanner implements UriFactory {
	

    /**
     * Built on first use in each thread, by which time the static block below has normalised
     * decodeErrorAction, even though that field is declared later; REPORT keeps the decoder's
     * default actions, which report errors.
     */
    private static final ThreadLocal<CharsetDecoder> decoders = new ThreadLocal<CharsetDecoder> () {
    	@Override
        public CharsetDecoder initialValue() {
            final CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
            if (decodeErrorAction.equalsIgnoreCase("IGNORE")) {
                decoder.onMalformedInput(CodingErrorAction.IGNORE);
                decoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
            } else if (decodeErrorAction.equalsIgnoreCase("REPLACE")) {
                decoder.onMalformedInput(CodingErrorAction.REPLACE);
                decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
                if (decodeErrorReplacement != null) {
                    decoder.replaceWith(decodeErrorReplacement);
                }
            }
            return decoder;
        }
    };
    
    /**
     * Read once at class load; a value other than REPORT, IGNORE or REPLACE in any letter case
     * becomes REPORT, not the REPLACE default.
     */
    private static String decodeErrorAction = System.getProperty("opencloud.sip.parser.decodeErrorAction", "REPLACE");
    static {
        if (!decodeErrorAction.equalsIgnoreCase("REPORT") &&
            !decodeErrorAction.equalsIgnoreCase("IGNORE") &&
            !decodeErrorAction.equalsIgnoreCase("REPLACE")) {
            decodeErrorAction = "REPORT";                    
        }            
    }

    private static final String decodeErrorReplacement = System.getProperty("opencloud.sip.parser.decodeErrorReplaceWith");

    /**
     * Starts at 512 chars per thread; decodeUtf8 stores any larger buffer that decoding needed, so
     * each thread keeps the largest size it has reached.
     */
    private static final ThreadLocal<CharBuffer> charBuffers = new ThreadLocal<CharBuffer>() {
        @Override
        protected CharBuffer initialValue() {
            return CharBuffer.allocate(512);
        }
    };

    /**
     * Consumes the remaining bytes of bb and returns the thread's shared buffer flipped for
     * reading, so the next call on the same thread clears and overwrites it, and callers must
     * finish with the result or copy it first. A CharacterCodingException, possible only under
     * REPORT, becomes an unchecked RuntimeException.
     */
    public static CharBuffer decodeUtf8(ByteBuffer bb) {
        final CharsetDecoder decoder = decoders.get();
        try {
            CharBuffer cb = charBuffers.get();
            cb = decodeInto(decoder, bb, cb);
            if (cb != charBuffers.get()) {
                charBuffers.set(cb);
            }
            return cb;

        } catch (CharacterCodingException e) {
            throw new RuntimeException("UTF-8 decode failed", e);
        }
    }
    
    // header body states
    private static final int STATE_END = -1;
    /**
     * States shared by skipCrlfs, parseLine and splitValues; only splitValues uses STATE_SPACE and
     * the two _CONT states, for whitespace after a comma.
     */
    private static final int STATE_START = 0;
    private static final int STATE_CR = 1;
    private static final int STATE_LF = 2;
    private static final int STATE_SPACE = 3;
    private static final int STATE_CR_CONT = 4;
    private static final int STATE_LF_CONT = 5;

    // line whitespace consumer states
    private static final int LWS_START = 0;
    private static final int LWS_SPACE = 1;
    private static final int LWS_AFTER = 2;
    private static final int LWS_CR = 3;
    private static final int LWS_LF = 4;
    private static final int LWS_END = -1;

    /**
     * Advances past leading CRLF pairs: on CR LF CR LF followed by a letter, the position moves 4
     * and the letter stays. A lone LF or a second CR ends the run but is skipped too; input that
     * ends mid-run is consumed without error, and a buffer starting with any other byte is left
     * unchanged.
     */
    static ByteBuffer skipCrlfs(ByteBuffer bb) {
        int ix = 0;
        int state = STATE_START;
        int n = bb.remaining();
        int base = bb.position();

        while (ix < n && state != STATE_END) {
            byte ch = bb.get(base + ix);
            switch (ch) {
                case '\r':
                    if (state == STATE_START) {
                        state = STATE_CR;
                    } else if (state == STATE_LF) {
                        state = STATE_CR;
                    } else {
                        state = STATE_END;  // end of \r\n chars
                    }
                    ix++;   // a CR that ends the run is consumed as well
                    break;

                case '\n':
                    if (state == STATE_CR) {
                        state = STATE_LF;
                    } else {
                        state = STATE_END;  // end of \r\n chars
                    }
                    ix++;   // an LF that ends the run is consumed as well
                    break;
                default:
                    state = STATE_END;      // end of \r\n chars
            }
        }

        if (ix > 0) {
            bb.position(base + ix);
        }

        return bb;
    }

    /**
     * Returns one header line without its final CRLF and moves the position to the first byte of
     * the next line. The byte after each CRLF decides what happens: a space or tab marks a folded
     * continuation, which stays inside the result or raises ParseException when
     * continuationAllowed is false, and any other byte ends the line. With "To: b" CRLF "From",
     * the scan stops with ix at F, index 7, and returns 5 bytes. A CRLF that ends the buffer
     * underflows, because the next byte is needed to rule out a continuation.
     */
    static ByteBuffer parseLine(ByteBuffer bb, boolean continuationAllowed, boolean copy) throws ParseException {
        int ix = 0;
        int state = STATE_START;
        int n = bb.remaining();
        final int base = bb.position();

        while (ix < n && state != STATE_END) {
            byte ch = bb.get(base + ix);
            switch (state) {
                case STATE_START:
                    if (ch == '\r') {
                        state = STATE_CR;
                    }
                    break;
                case STATE_CR:
                    if (ch == '\n') {
                        state = STATE_LF;
                    } else {
                        throw new ParseException("CR must be followed by LF in header", 0);
                    }
                    break;
                case STATE_LF:
                    if (ch == ' ' || ch == '\t') {
                        if (continuationAllowed) {
                            state = STATE_START;
                        } else {
                            throw new ParseException("continuation line found where none expected", 0);
                        }
                    } else {
                        state = STATE_END;
                    }
                    break;
                default:
                    throw new IllegalStateException("bug: unknown state: " + state);
            }                

            if (state == STATE_END) {
                break; // exit loop
            } else {
                ix++;
            }
        }

        if (state != STATE_END) {
            bb.position(base);
            // not finished here: we ran out of buffer before end of line
            throw new BufferUnderflowException();
        }

        // slice restores the position it found, so the move past the line has to happen after it,
        // in the finally block.
        try {
            // slice minus CRLF terminator (2)
            return slice(bb, base, ix - 2, copy);
        } finally {
            bb.position(base + ix);
        }
    }

    /**
     * Splits one header value at commas outside double quotes, where each double-quote byte
     * toggles the quoted state. Spaces, tabs and folded breaks after a comma are dropped, spaces
     * before a comma stay in the value, and adjacent commas yield an empty value. For example, a,
     * "x,y",b followed by CRLF and a non-space byte gives a, "x,y" and b. Underflow and position
     * handling match parseLine.
     */
    static ByteBuffer[] splitValues(ByteBuffer bb, boolean copy) throws ParseException {
        int ix = 0;
        int state = STATE_START;
        int n = bb.remaining();
        int base = bb.position();
        int vbase = base;
        boolean openQuote = false;
        final ArrayList<ByteBuffer> values = new ArrayList<ByteBuffer>(2);

        while (ix < n && state != STATE_END) {
            byte ch = bb.get(base + ix);
            switch (state) {
                case STATE_START:
                    // The CR test comes before the quote test, so a line break ends the value even
                    // inside an open quote.
                    if (ch == '\r') {
                        state = STATE_CR;
                    } else if (ch == '\"') {
                        openQuote = !openQuote;
                    } else if (ch == ',' && !openQuote) {
                        values.add(slice(bb, vbase, (base + ix) - vbase, copy));
                        vbase = base + ix + 1;
                        state = STATE_SPACE;
                    }
                    break;
                case STATE_CR:
                    if (ch == '\n') {
                        state = STATE_LF;
                    } else {
                        throw new ParseException("CR must be followed by LF in header", 0);
                    }
                    break;
                case STATE_LF:
                    if (ch == ' ' || ch == '\t') {
                        state = STATE_START;
                    } else {
                        state = STATE_END;
                    }
                    break;
                case STATE_SPACE:
                    if (ch == ' ' || ch == '\t') {
                        vbase++;
                    } else if (ch == '\r') {
                        state = STATE_CR_CONT;
                        vbase++;
                    } else {
                        state = STATE_START;
                        continue; // reprocess this character as part of the value
                    }
                    break;
                case STATE_CR_CONT:
                    if (ch == '\n') {
                        state = STATE_LF_CONT;
                        vbase++;
                    } else {
                        throw new ParseException("CR must be followed by LF in header", 0);
                    }
                    break;
                case STATE_LF_CONT:
                    if (ch == ' ' || ch == '\t') {
                        state = STATE_SPACE;
                        vbase++;
                    } else {
                        throw new ParseException("illegal CRLF inside LWS (not a continuation)", 0);
                    }
                    break;
                default:
                    throw new IllegalStateException("bug: unknown state: " + state);
            }

            if (state == STATE_END) {
                break; // exit loop
            } else {
                ix++;
            }
        }

        if (state != STATE_END) {
            bb.position(base);
            // not finished here: we ran out of buffer before end of line
            throw new BufferUnderflowException();
        }

        try {
            // slice minus CRLF terminator (2)
            values.add(slice(bb, vbase, (base + ix) - vbase - 2, copy));
            return values.toArray(new ByteBuffer[values.size()]);
        } finally {
            bb.position(base + ix);
        }
    }

    /**
     * Returns count bytes starting at absolute index base, either as a new heap copy or as a view
     * that shares bb's content with its position 0 at base. The position of bb is always restored,
     * and for a copy its limit is restored too.
     */
    private static ByteBuffer slice(ByteBuffer bb, int base, int count, boolean copy) {
        final int obase = bb.position();
        try {
            ByteBuffer slice;
            bb.position(base);
            if (copy) {
                final int savedLimit = bb.limit();
                try {
                    slice = ByteBuffer.allocate(count);
                    bb.limit(base + count);
                    slice.put(bb);
                    slice.flip();
                } finally {
                    bb.limit(savedLimit);
                }
            } else {
                slice = bb.slice();
                slice.limit(count);
            }
            return slice;
        } finally {
            bb.position(obase);
        }
    }

    /**
     * Two bytes are needed even when the first is not a CR, so fewer than two always underflows;
     * only an exact CR LF is skipped, and otherwise the position stays and false is returned.
     */
    static boolean consumeCrlf(ByteBuffer bb) throws BufferUnderflowException {
        int n = bb.remaining();
        if (n < 2) {
            throw new BufferUnderflowException();
        }
        final int base = bb.position();
        if ('\r' == bb.get(base) && '\n' == bb.get(base + 1)) {
            bb.position(base + 2);
            return true;
        }            
        return false;
    }

    /**
     * The from offset is relative to the position, which does not move. Each byte is widened
     * straight to a char, so only ASCII bytes come out as the same character.
     */
    static String readAscii(ByteBuffer bb, int from, int length) {
        StringBuffer sb = new StringBuffer(length);
        int base = bb.position() + from;
        for (int i = 0; i < length; i++) {
            sb.append((char) bb.get(base + i));
        }
        return sb.toString();
    }

    
    /**
     * Skips spaces, tabs and folded breaks (a CRLF followed by space or tab). A CRLF followed by
     * anything else ends the header, so ix backs up 2 to leave it unconsumed: two spaces, CR LF,
     * then T reaches T with ix 4, backs up to 2, and moves the position 2. A CR not followed by LF
     * raises ParseException.
     */
    static ByteBuffer skipLws(ByteBuffer bb) throws ParseException {
        int ix = 0;
        int state = LWS_START;
        int n = bb.remaining();
        int base = bb.position();

        while (ix < n && state != LWS_END) {
            byte ch = bb.get(base + ix);
            switch (state) {
                case LWS_START:
                    if (ch == ' ' || ch == '\t') {
                        state = LWS_SPACE;
                    } else if (ch == '\r') {
                        state = LWS_CR;
                    } else {
                        state = LWS_END;   // not LWS
                    }
                    break;
                case LWS_SPACE:
                    if (ch == ' ' || ch == '\t') {
                        state = LWS_SPACE; // more LWS
                    } else if (ch == '\r') {
                        state = LWS_CR;
                    } else {
                        state = LWS_END;   // non-LWS
                    }
                    break;
                case LWS_CR:
                    if (ch == '\n') {
                        state = LWS_LF;
                    } else {
                        throw new ParseException("CR must be followed by LF in linear whitespace", 0);
                    }
                    break;
                case LWS_LF:
                    if (ch == ' ' || ch == '\t') {
                        state = LWS_AFTER;
                    } else {
                        state = LWS_END;
                        ix -= 2;
                        assert(ix >= 0);
                    }            
                    break;
                case LWS_AFTER:
                    if (ch == ' ' || ch == '\t') {
                        state = LWS_AFTER;
                    } else {
                        state = LWS_END;
                    }            
                    break;
                default:
                    throw new IllegalStateException("bug: unexpected LWS state: " + state);
            }

            if (state == LWS_END) {
                break; // exit loop
            } else {
                ix++;
            }
        }

        // running out of input inside LWS is not an error
        
        if (ix > 0) {
            bb.position(base + ix);
        }

        return bb;
    }
    
    /**
     * Decodes every remaining byte into cb from its start and doubles the capacity whenever it
     * fills: with 512 chars and 1500 chars of output, it grows to 1024 and then 2048, copying the
     * chars decoded so far each time. It returns cb, or its larger replacement, flipped for
     * reading, and empty input gives an empty buffer. The decoder is reset first because each
     * thread reuses one decoder.
     */
    private static final CharBuffer decodeInto(CharsetDecoder decoder, ByteBuffer bb, CharBuffer cb) throws CharacterCodingException {
        CoderResult cr;

        cb.clear();

        // decode payload to given char buffer
        if (bb.remaining() > 0) {
            int cbMax = cb.capacity();
            decoder.reset();
            for (;;) {
                if (bb.hasRemaining()) {
                    cr = decoder.decode(bb, cb, true);
                } else {
                    cr = decoder.flush(cb);
                }
                if (cr.isUnderflow()) {
                    break;
                } else if (cr.isOverflow()) {
                    cbMax *= 2;   // buffer too small? double capacity and retry
                    CharBuffer ocb = cb;
                    cb = CharBuffer.allocate(cbMax);
                    ocb.flip();
                    cb.put(ocb);
                } else {
                    // Malformed or unmappable results reach this line only under REPORT, since
                    // IGNORE and REPLACE deal with them inside the decoder.
                    cr.throwException();
                }
            }
        }

        cb.flip();
        return cb;
    }

	
}
