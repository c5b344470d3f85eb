/*
 * Tokenizes SIP header text held in a CharBuffer, consuming it from the buffer's current position.
 * Most readers look at characters relative to that position with charAt, work out how many belong
 * to the construct, then move the position past them in one step, so many failed reads leave the
 * position unchanged. The CharSequence methods, toString and indexOf see only the unconsumed rest.
 * Token readers pass a TokenRule to matchToken, which decides which characters belong. The consume
 * helpers pair expectChar with skipWhitespace around separators. One cursor and one buffer mark
 * serve all calls, so callers must invoke readers in grammar order.
 */
package com.garsavio.ob.ocsipra;

import java.nio.BufferUnderflowException;
import java.nio.CharBuffer;
import java.text.ParseException;
import java.util.regex.Pattern;

/**
 * A Lexer for parsing SIP headers.
 */
public class HeaderLexer
      implements UriFactory, CharSequence
{
   /**
    * Non-CharBuffer input is wrapped with CharBuffer.wrap, which yields a read-only buffer; a
    * CharBuffer is used directly, so the caller's own buffer position moves as this lexer reads.
    */
   public HeaderLexer(CharSequence s)
   {
      this((s instanceof CharBuffer) ? (CharBuffer) s : CharBuffer.wrap(s));
   }

   /**
    * The buffer is kept, not copied: every read advances its position, and the caller sees the
    * consumed text as gone.
    */
   public HeaderLexer(CharBuffer headerBuffer)
   {
      this.buffer = headerBuffer;
   }

   public boolean hasMore()
   {
      return buffer.hasRemaining();
   }

   /**
    * There is no check here: a count past the limit makes Buffer.position throw
    * IllegalArgumentException, and a negative count moves the cursor back.
    */
   public void advance(int gobbledCharsCount)
   {
      buffer.position(buffer.position() + gobbledCharsCount);
   }

   public int remaining()
   {
      return buffer.remaining();
   }

   /**
    * Looks without consuming, because charAt is relative to the position; on an empty buffer it
    * throws IndexOutOfBoundsException.
    */
   public char peek()
   {
      return buffer.charAt(0);
   }

   public char peekAt(int index)
   {
      return buffer.charAt(index);
   }

   public char nextChar()
   {
      return buffer.get();
   }

   /**
    * This is the buffer's single mark, which quotedString also sets, so a caller's mark does not
    * survive a quotedString call.
    */
   public void mark()
   {
      buffer.mark();
   }

   public void reset()
   {
      buffer.reset();
   }

   public String toString()
   {
      return buffer.toString();
   }

   /**
    * length, charAt and toString cover only the unconsumed text, so they shrink as the lexer
    * advances.
    */
   public int length()
   {
      return buffer.length();
   }

   public char charAt(int index)
   {
      return buffer.charAt(index);
   }

   /**
    * Returns a lexer over a part of the remaining text. The new lexer shares
    * the underlying buffer content with this one.
    */
   public HeaderLexer subTokenizer(int beginIndex, int endIndex)
   {
      return new HeaderLexer(subBuffer(beginIndex, endIndex));
   }

   public CharSequence subSequence(int beginIndex, int endIndex)
   {
      return subBuffer(beginIndex, endIndex);
   }

   /**
    * Returns an offset from the current position, not an absolute index, and consumes nothing;
    * returns -1 when the character is absent.
    */
   public int indexOf(char ch)
   {
      int remaining = buffer.remaining();
      for (int i = 0; i < remaining; i++) {
         char c = buffer.charAt(i);
         if (c == ch) {
            return i;
         }
      }
      return -1;
   }

   public String expect(String expected)
         throws ParseException
   {
      return expect(expected, true);
   }

   /**
    * The next token is read even when it does not match, so on failure it is already consumed; on
    * success the returned text keeps the input's own spelling.
    */
   public String expect(String expected, boolean caseSensitive)
         throws ParseException
   {
      String actual = token();
      if (caseSensitive && actual.equals(expected)) {
         return actual;
      }

      if (!caseSensitive && actual.equalsIgnoreCase(expected)) {
         return actual;
      }

      throw newParseException("tokens do not match, expected: " + expected + ", actual: " + actual);
   }

   public String expectOneOf(String[] expectedValues)
         throws ParseException
   {
      return expectOneOf(expectedValues, true);
   }

   /**
    * The first matching entry wins. An empty array always ends in the exception, after one token
    * has already been consumed.
    */
   public String expectOneOf(String[] expectedValues, boolean caseSensitive)
         throws ParseException
   {
      String actual = token();
      for (int i = 0; i < expectedValues.length; i++) {
         if (caseSensitive && actual.equals(expectedValues[i])) {
            return actual;
         }

         if (!caseSensitive && actual.equalsIgnoreCase(expectedValues[i])) {
            return actual;
         }
      }

      throw newParseException("token not expected: " + actual);
   }

   /**
    * The character is consumed even when it does not match, and end of input becomes a
    * ParseException instead of BufferUnderflowException.
    */
   public void expectChar(char c)
         throws ParseException
   {
      try {
         char actual = buffer.get();
         if (c != actual) {
            throw newParseException("chars do not match, expected: " + c + ", actual: " + actual);
         }
      }
      catch (BufferUnderflowException e) {
         throw newParseException("end of buffer");
      }
   }

   /**
    * Skips linear whitespace, which must be present at the current position.
    */
   public void skipLinearWhitespace()
         throws ParseException
   {
      int i = 0;
      int basePosition = buffer.position();
      int remaining = buffer.remaining();

      // Trace for space, CR, LF, HTAB, x: space takes START to SPACE, CR goes to CR, LF to LF,
      // HTAB to AFTER_SPACE, and x to DONE with i=4, so four characters are consumed and x is
      // next.
      int state = STATE_START;
      while (i < remaining) {
         char c = buffer.charAt(i);
         switch (state) {
            case STATE_START:
               if (c == ' ' || c == '\t') {
                  state = STATE_SPACE;
               }
               else if (c == '\r') {
                  state = STATE_CR;
               }
               else {
                  // Only the first character is held to this rule: anything but SP, HTAB or CR
                  // there is an error. An empty buffer skips the loop and returns without
                  // throwing.
                  throw newParseException("No linear whitespace at current position - LWS must start with SP, HTAB or CRLF");
               }
               break;
            case STATE_SPACE:
               if (c == '\r') {
                  state = STATE_CR;
               }
               else if (c != ' ' && c != '\t') {
                  state = STATE_DONE;
               }
               break;
            // After a folded CRLF only SP and HTAB continue the run, and a further CR ends it, so
            // a call consumes at most one CRLF fold.
            case STATE_AFTER_SPACE:
               state = (c == ' ' || c == '\t') ? state : STATE_DONE;
               break;
            case STATE_CR:
               if (c == '\n') {
                  state = STATE_LF;
               }
               else {
                  throw newParseException("CR must be followed by LF in linear whitespace");
               }
               break;
            case STATE_LF:
               if (c == ' ' || c == '\t') {
                  state = STATE_AFTER_SPACE;
               }
               else {
                  throw newParseException("CRLF must be followed by SP or HTAB in linear whitespace");
               }
               break;
            default:
               throw new RuntimeException("bug: unexpected LWS state: " + state);
         }

         // Break out of loop if state machine has finished.
         if (state == STATE_DONE) {
            break;
         }
         i++;
      }

      // Finally, advance the position in the buffer.
      if (i > 0) {
         // The position moves once, after the scan, so an exception thrown mid-scan leaves nothing
         // consumed.
         buffer.position(basePosition + i);
      }
   }

   /**
    * Skips any linear whitespace at the current position.
    */
   public void skipWhitespace()
         throws ParseException
   {
      int i = 0;
      int basePosition = buffer.position();
      int remaining = buffer.remaining();

      int state = STATE_START;
      while (i < remaining) {
         char c = buffer.charAt(i);
         switch (state) {
            case STATE_START:
               if (c == ' ' || c == '\t') {
                  state = STATE_SPACE;
               }
               else if (c == '\r') {
                  state = STATE_CR;
               }
               else {
                  // Unlike skipLinearWhitespace, a first character that is not whitespace ends the
                  // scan with i=0, so nothing moves and no error is raised.
                  state = STATE_DONE;
               }
               break;
            case STATE_SPACE:
               if (c == '\r') {
                  state = STATE_CR;
               }
               else if (c != ' ' && c != '\t') {
                  state = STATE_DONE;
               }
               break;
            case STATE_AFTER_SPACE:
               state = (c == ' ' || c == '\t') ? state : STATE_DONE;
               break;
            case STATE_CR:
               if (c == '\n') {
                  state = STATE_LF;
               }
               else {
                  throw newParseException("CR must be followed by LF in linear whitespace");
               }
               break;
            case STATE_LF:
               if (c == ' ' || c == '\t') {
                  state = STATE_AFTER_SPACE;
               }
               else {
                  // A CRLF not followed by SP or HTAB, as at the end of a header line, throws here
                  // rather than stopping before the CR.
                  throw newParseException("CRLF must be followed by SP or HTAB in linear whitespace");
               }
               break;
            default:
               throw new RuntimeException("bug: unexpected LWS state: " + state);
         }

         // Break out of loop if state machine has finished.
         if (state == STATE_DONE) {
            break;
         }
         i++;
      }

      // Finally, advance the position in the buffer.
      if (i > 0) {
         buffer.position(basePosition + i);
      }
   }

   /**
    * Separators accept whitespace on both sides; consumeColonSeparator below does the same thing.
    */
   public void consumeColon()
         throws ParseException
   {
      skipWhitespace();
      expectChar(':');
      skipWhitespace();
   }

   public void consumeStar()
         throws ParseException
   {
      skipWhitespace();
      expectChar('*');
      skipWhitespace();
   }

   public void consumeSlash()
         throws ParseException
   {
      skipWhitespace();
      expectChar('/');
      skipWhitespace();
   }

   public void consumeEquals()
         throws ParseException
   {
      skipWhitespace();
      expectChar('=');
      skipWhitespace();
   }

   public void consumeOpenParen()
         throws ParseException
   {
      skipWhitespace();
      expectChar('(');
      skipWhitespace();
   }

   public void consumeCloseParen()
         throws ParseException
   {
      skipWhitespace();
      expectChar(')');
      skipWhitespace();
   }

   /**
    * Whitespace is skipped only outside the angle brackets, so spaces right after the opening
    * bracket are left for the next reader.
    */
   public void consumeOpenAngle()
         throws ParseException
   {
      skipWhitespace();
      expectChar('<');
   }

   public void consumeCloseAngle()
         throws ParseException
   {
      expectChar('>');
      skipWhitespace();
   }

   public void consumeComma()
         throws ParseException
   {
      skipWhitespace();
      expectChar(',');
      skipWhitespace();
   }

   public void consumeSemicolon()
         throws ParseException
   {
      skipWhitespace();
      expectChar(';');
      skipWhitespace();
   }

   public void consumeColonSeparator()
         throws ParseException
   {
      skipWhitespace();
      expectChar(':');
      skipWhitespace();
   }

   /**
    * As with angle brackets, whitespace inside the quotes is left in place.
    */
   public void consumeOpenQuote()
         throws ParseException
   {
      skipWhitespace();
      expectChar('\"');
   }

   public void consumeCloseQuote()
         throws ParseException
   {
      expectChar('\"');
      skipWhitespace();
   }

   /**
    * consumeSpace and consumeCrlf skip no whitespace and match their exact characters only.
    */
   public void consumeSpace()
         throws ParseException
   {
      expectChar(' ');
   }

   public void consumeCrlf()
         throws ParseException
   {
      expectChar('\r');
      expectChar('\n');
   }

   public String quotedString()
         throws ParseException
   {
      return quotedString(false);
   }

   /**
    * When no quote follows the whitespace, returns null and resets to the mark, which puts the
    * whitespace back. With saveQuotes false the opening quote is consumed first; with true it
    * stays and is passed over at index 0. Backslash escapes are kept verbatim in the result, not
    * unescaped.
    */
   public String quotedString(boolean saveQuotes)
         throws ParseException
   {
      buffer.mark();
      skipWhitespace();
      if (!buffer.hasRemaining() || buffer.charAt(0) != '\"') {
         buffer.reset();
         return null;
      }

      if (!saveQuotes) {
         buffer.get();
      }

      int i = 0;
      int basePosition = buffer.position();

      int remaining = buffer.remaining();
      int findClosingQuote = -1;
      boolean escaped = false;
      // Trace with the opening quote consumed and text a\"b" x: a at 0, the backslash at 1 sets
      // escaped, the quote at 2 only clears it, b at 3, and the quote at 4 closes. i ends at 5, so
      // the result is a\"b and the position lands just past the closing quote.
      while (i < remaining && findClosingQuote == -1) {
         char c = buffer.charAt(i);
         switch (c) {
            case '\"':
               if (saveQuotes && i == 0) {
                  // opening quote
               }
               else if (!escaped) {
                  findClosingQuote = i;
               }
               else {
                  escaped = false;
               }
               break;
            case '\\':
               escaped = !escaped;
               break;
            case '\r':
            case '\n':
               // A backslash before CR or LF is rejected; an unescaped CR or LF passes as content.
               if (escaped) {
                  throw newParseException("Invalid quoted-string: Cannot escape CR/LF");
               }
               break;
            default:
               if (escaped) {
                  escaped = false;
               }
         }
         i++;

      }
      if (findClosingQuote == -1) {
         // On this error the mark is not reset, so the whitespace and the opening quote stay
         // consumed.
         throw newParseException("Invalid quoted-string: Closing quote not found");
      }

      String quotedString = subBuffer(0, (saveQuotes ? findClosingQuote + 1 : findClosingQuote)).toString();
      buffer.position(basePosition + i);
      return quotedString;
   }

   /**
    * Returns null, with the position restored, when no '(' follows the whitespace. Otherwise it
    * returns the trimmed text between the outermost parentheses, keeping nested pairs and
    * backslash escapes verbatim.
    */
   public String comment()
         throws ParseException
   {
      int basePosition = buffer.position();
      skipWhitespace();
      if (!buffer.hasRemaining() || buffer.charAt(0) != '(') {
         buffer.position(basePosition);
         return null;
      }
      consumeOpenParen();
      int startPosition = buffer.position();

      int i = 0;
      int remaining = buffer.remaining();

      int findClosingBracket = -1;
      boolean escaped = false;
      // depth counts unescaped '(' inside the comment, so only a ')' at depth 0 closes it. Trace
      // for (a (b) c) rest: after the '(' the text is a (b) c) rest; '(' at 2 makes depth 1, ')'
      // at 4 brings it back to 0, and ')' at 7 closes, giving a (b) c.
      int depth = 0;
      while (i < remaining && findClosingBracket == -1) {
         char c = buffer.charAt(i);
         switch (c) {
            case '(':
               if (!escaped) {
                  depth++;
               }
               else {
                  escaped = false;
               }
               break;
            case ')':
               if (escaped) {
                  escaped = false;
               }
               else {
                  if (depth==0) {
                     findClosingBracket = i;
                  }
                  else {
                     depth--;
                  }
               }
               break;
            case '\\':
               escaped = !escaped;
               break;
            default:
               if (escaped) {
                  escaped = false;
               }
         }
         i++;
      }

      if (findClosingBracket == -1) {
         throw newParseException("Invalid comment: Closing parenthesis not found");
      }

      String comment = subBuffer(0, findClosingBracket).toString().trim();

      // startPosition + i lands just past the closing parenthesis, and whitespace after it is not
      // skipped.
      buffer.position(startPosition + i);
      return comment;
   }

   /**
    * Accepts user@ or user:part@ and returns UserInfo(user, null) or UserInfo(user, part), where
    * part is read by parseHost. A null result does not restore the position, so whatever was read
    * before the failure stays consumed.
    */
   public UserInfo parseUserAtHost()
         throws ParseException
   {
      String user = token(true);
      if (user == null) {
         return null;
      }
      if (buffer.hasRemaining()) {
         char nextCh = buffer.charAt(0);
         if (nextCh == ':') {
            buffer.get();
            String host = parseHost();
            if (buffer.hasRemaining()) {
               if (buffer.charAt(0) == '@') {
                  buffer.get();
                  return new UserInfo(user, host);
               }
            }
         }
         else if (nextCh == '@') {
            buffer.get();
            return new UserInfo(user, null);
         }
      }
      return null;
   }

   /**
    * Parses an IPv6 reference starting with '[' at the current position.
    *
    * @return the IPv6 reference including the brackets.
    */
   public String ipv6Reference()
         throws ParseException
   {
      int rbrakPos;

      // This peek has no bound check, so an empty buffer throws IndexOutOfBoundsException instead
      // of ParseException.
      if (buffer.charAt(0) != '[') {
         throw newParseException("Invalid IPv6 address: could not find starting [");
      }
      int i = 0;
      int basePosition = buffer.position();
      int remaining = buffer.remaining();
      rbrakPos = -1;
      // The loop leaves i on the ']' without incrementing it, hence the +1 below that consumes it;
      // for example [::1]:5060 returns [::1] and leaves :5060.
      while (i < remaining && rbrakPos == -1) {
         char c = buffer.charAt(i);
         switch (c) {
            case ']':
               rbrakPos = i;
               break;
            default:
               i++;
         }
      }
      if (rbrakPos == -1) {
         throw newParseException("Invalid IPv6 address: could not find closing ]");
      }
      String ipv6ref = subBuffer(0, rbrakPos + 1).toString();
      buffer.position(basePosition + i + 1);
      return ipv6ref;
   }

   /**
    * Never returns null, and the port is -1 when absent. Loose parsing takes a port only from a
    * ':' right after the host. Strict parsing skips whitespace before and after the colon, and it
    * consumes trailing whitespace even when no port follows.
    */
   public HostPort hostPort(boolean looseParsing)
         throws ParseException
   {
      // IPv6 hosts are enclosed in brackets.
      String host;
      if (buffer.charAt(0) == '[') {
         host = ipv6Reference();
      }
      else {
         host = token();
      }

      if (!buffer.hasRemaining()) {
         return new HostPort(host, -1);
      }

      if (looseParsing) {
         if (buffer.charAt(0) == ':') {
            buffer.get();
            return new HostPort(host, intToken());
         }
         else {
            return new HostPort(host, -1);
         }
      }
      else {
         skipWhitespace();
         if (!buffer.hasRemaining()) {
            return new HostPort(host, -1);
         }

         if (buffer.charAt(0) == ':') {
            consumeColonSeparator();
            return new HostPort(host, intToken());
         }
         else {
            return new HostPort(host, -1);
         }
      }
   }

   /**
    * Returns the text up to the next CRLF as a slice and leaves the position on that CR, so the
    * caller must consume the CRLF. Without a CRLF it returns and consumes all remaining text, and
    * a lone LF counts as content. Trace for a, b, CR, LF, c: a and b set SPACE with i=2, CR sets
    * CR with i=3, and LF sets DONE and steps i back to 2, returning ab. A leading CRLF yields an
    * empty slice and no movement.
    */
   public CharBuffer readLine()
   {
      int i = 0;
      int basePosition = buffer.position();
      int remaining = buffer.remaining();

      int state = STATE_START;
      while (i < remaining && state != STATE_DONE) {
         final char ch = buffer.charAt(i);
         switch (ch) {
            case '\r':
               if (state == STATE_START || state == STATE_SPACE || state == STATE_CR) {
                  state = STATE_CR;
               }
               else {
                  state = STATE_SPACE;
               }
               i++;
               break;
            case '\n':
               if (state == STATE_CR) {
                  state = STATE_DONE;
                  i--;  // Don't include the rightmost CR.
               }
               else {
                  state = STATE_SPACE;
                  i++;
               }
               break;
            default:
               state = STATE_SPACE;
               i++;
         }
      }

      int endIndex = i;
      try {
         // The slice is taken before the finally block moves the position, so its indices count
         // from the old position.
         return subBuffer(0, endIndex);
      }
      finally {
         // Finally, advance the position in the buffer.
         if (i > 0) {
            buffer.position(basePosition + i);
         }
      }
   }

   public String token()
         throws ParseException
   {
      return matchToken(TokenRule.TOKEN);
   }

   /**
    * Reads up to, but not including, the terminator or the end of the buffer.
    */
   public String readUntil(char terminator)
   {
      // Never throws. The terminator stays in the buffer for the caller, and the result is empty
      // when the terminator is next or the buffer is empty.
      int i = 0;
      int basePosition = buffer.position();
      int remaining = buffer.remaining();

      StringBuffer text = new StringBuffer();

      while (i < remaining) {
         char c = buffer.charAt(i);
         if (c == terminator) {
            break;
         }
         else {
            text.append(c);
         }
         i++;
      }

      // Finally, advance the position in the buffer.
      buffer.position(basePosition + i);

      return text.toString();
   }

   public String word()
         throws ParseException
   {
      return matchToken(TokenRule.WORD);
   }

   public String opaqueToken()
         throws ParseException
   {
      return matchToken(TokenRule.OPAQUE);
   }

   /**
    * Reads an optional '-' followed by decimal digits. A lone '-' or no digits throws and consumes
    * nothing. For example, -42; returns -42 with ';' next. Digits beyond the int range wrap around
    * in int arithmetic without an error.
    */
   public int intToken()
         throws ParseException
   {
      int i = 0;
      int basePosition = buffer.position();
      int remaining = buffer.remaining();
      int token = 0;
      boolean neg = false;

      if (i < remaining && buffer.charAt(i) == '-') {
         neg = true;
         i++;
      }

      while (i < remaining) {
         char c = buffer.charAt(i);
         if (c >= 48 && c <= 57) {
            token = (token * 10) + (c - 48);
            i++;
            continue;
         }
         break;
      }

      if (!(i == 0 || (neg && i == 1))) {
         buffer.position(basePosition + i);
         return (neg) ? -token : token;
      }
      else {
         throw newParseException("expected int token");
      }
   }

   /**
    * Same scan as intToken, but with long arithmetic, so wrap-around starts only beyond the long
    * range.
    */
   public long longToken()
         throws ParseException
   {
      int i = 0;
      int basePosition = buffer.position();
      int remaining = buffer.remaining();
      long token = 0;
      boolean neg = false;

      if (i < remaining && buffer.charAt(i) == '-') {
         neg = true;
         i++;
      }

      while (i < remaining) {
         char c = buffer.charAt(i);
         if (c >= 48 && c <= 57) {
            token = (token * 10) + (c - 48);
            i++;
            continue;
         }
         break;
      }

      if (!(i == 0 || (neg && i == 1))) {
         buffer.position(basePosition + i);
         return (neg) ? -token : token;
      }
      else {
         throw newParseException("expected long token");
      }
   }

   /**
    * Same as {@code token(true)}: returns null if no token is found.
    *
    * @throws ParseException
    */
   public String tokenOrNull()
         throws ParseException
   {
      return matchToken(TokenRule.OPTIONAL_TOKEN, true);
   }

   /**
    * If next set of characters match the definition for a token, the token
    * is returned.
    *
    * @param optional if true then null is returned when no token character
    *                 is found instead of throwing an exception.
    */
   public String token(boolean optional)
         throws ParseException
   {
      return matchToken(TokenRule.OPTIONAL_TOKEN, optional);
   }

   public String parseHost()
         throws ParseException
   {
      return matchToken(TokenRule.HOST);
   }

   public String userChars()
         throws ParseException
   {
      return matchToken(TokenRule.USER);
   }

   public String paramName()
         throws ParseException
   {
      return matchToken(TokenRule.PARAM_NAME);
   }

   /**
    * Makes sure next char is an '+' and returns token that follows.
    *
    * @return token string prefixed with '+'.
    */
   public String plusToken()
         throws ParseException
   {
      // The '+' is consumed before the rule runs, so if no PLUS_TOKEN character follows, the
      // exception leaves it consumed.
      expectChar('+');
      return '+' + matchToken(TokenRule.PLUS_TOKEN);
   }

   /**
    * Passes allowEmpty false, so an empty value throws instead of returning null as tokenOrNull
    * does.
    */
   public String unquotedValue()
         throws ParseException
   {
      return matchToken(TokenRule.UNQUOTED_VALUE, false);
   }

   /**
    * Reads a local telephone number: hex digits, '*', '#' and visual separators.
    */
   public String readLocalNumber()
         throws ParseException
   {
      return matchToken(TokenRule.LOCAL_NUMBER);
   }

   /**
    * Reads a SIP URI header name or value.
    */
   public String readHeaderToken()
         throws ParseException
   {
      return matchToken(TokenRule.HEADER);
   }

   private String matchToken(TokenRule tokenRule)
         throws ParseException
   {
      return matchToken(tokenRule, false);
   }

   /**
    * Collects characters the rule accepts and, when the rule allows escapes, '%' plus two hex
    * digits, which are kept undecoded. The position moves only on success, so a thrown error
    * consumes nothing. With i=0 the result is null when allowEmpty, otherwise an error; for any i
    * above 0 the builder is non-null because each counted character was appended.
    */
   private String matchToken(TokenRule tokenRule, boolean allowEmpty)
         throws ParseException
   {
      int i = 0;
      int basePosition = buffer.position();
      int remaining = buffer.remaining();

      StringBuilder token = null;

      while (i < remaining) {
         char c = buffer.charAt(i);
         if (tokenRule.matches(c)) {
            if (token == null) {
               token = new StringBuilder();
            }
            token.append(c);
         }
         else if (c == '%' && tokenRule.allowsEscapes()) {
            // % is an escape character in a token - must be followed by
            // exactly 2 hex digits.
            if (remaining - i <= 2) {
               // Both hex digits must lie inside the buffer: with 5 characters remaining, '%' at
               // i=2 passes because indices 3 and 4 exist, while '%' at i=3 throws.
               throw newParseException("escape character '%' must be followed by 2 hex digits," +
                                       " not enough characters in buffer");
            }
            if (token == null) {
               token = new StringBuilder();
            }
            token.append(c);

            // The pre-increment moves i onto each digit, and the shared i++ below then steps past
            // the second digit.
            char digit1 = buffer.charAt(++i);
            if (!TokenRule.HEX_DIGIT.matches(digit1)) {
               throw newParseException("escape character '%' must be followed by 2 hex digits," +
                                       " bad digit: '" + digit1 + "'");
            }
            token.append(digit1);

            char digit2 = buffer.charAt(++i);
            if (!TokenRule.HEX_DIGIT.matches(digit2)) {
               throw newParseException("escape character '%' must be followed by 2 hex digits," +
                                       " bad digit: '" + digit2 + "'");
            }
            token.append(digit2);
         }
         else {
            // No more chars that match so we're done.
            break;
         }
         i++;
      }

      if (i == 0) {
         if (allowEmpty) {
            return null;
         }
         else {
            throw newParseException("no character matching rule " + tokenRule + " found at current index");
         }
      }
      else {
         buffer.position(basePosition + i);
      }
      return token.toString();
   }

   /**
    * Indices are relative to the current position. The result shares content with this buffer but
    * has its own position and limit, so later moves by the lexer do not change it. Read-only
    * buffers, such as those from CharBuffer.wrap of a CharSequence, are sliced first.
    */
   private CharBuffer subBuffer(int startIndex, int endIndex)
   {
      return buffer.isReadOnly()
             ? (CharBuffer) buffer.slice().subSequence(startIndex, endIndex)
             : (CharBuffer) buffer.subSequence(startIndex, endIndex);
   }


   // The header text.
   private final CharBuffer buffer;

   /**
    * The error offset is always 0, and the message shows only the text not yet consumed, which may
    * already be past the offending characters.
    */
   private ParseException newParseException(String message)
   {
      return new ParseException(message + ", buf=\"" + toString() + "\"", 0);
   }

   private static final Pattern FOLDING_PATTERN = Pattern.compile("\r\n[ \t]");

   /**
    * These state codes are shared by skipLinearWhitespace, skipWhitespace and readLine. readLine
    * reuses STATE_SPACE to mean it is inside line content, and STATE_DONE ends each scan.
    */
   private static final int STATE_START = 0;
   private static final int STATE_SPACE = 1;
   private static final int STATE_AFTER_SPACE = 2;
   private static final int STATE_CR = 3;
   private static final int STATE_LF = 4;
   private static final int STATE_DONE = -1;
}
