/*
 * Models a SIP Timestamp header whose time and optional delay can each be held as an integer or a
 * float. Each pair keeps one active field and sets the other to -1, and the getters and encodeBody
 * read whichever is not -1, converting as needed. encodeBody writes the time, then a space and the
 * delay only when a delay is set.
 */
package com.garsavio.ob.ocsipra;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.sip.InvalidArgumentException;
import javax.sip.header.TimeStampHeader;

public class TimeStamp extends BaseHeader implements TimeStampHeader
{
   /**
    * Integer form; -1 while the float form is active.
    */
   private long timestamp;
   /**
    * Float form; -1 while the integer form is active.
    */
   private float timestampF;
   private int delay = -1; // -1 for undefined
   private float delayF = -1.0f; // -1.0 for undefined

   /**
    * DecimalFormat is not thread-safe, so format() locks on this shared instance; Locale.ROOT
    * keeps the decimal point a '.', and the pattern drops trailing zeros, so 1.5f gives "1.5" and
    * 2.0f gives "2".
    */
   private static DecimalFormat formatter = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.ROOT));

   private static String format(float value) {
      synchronized (formatter) {
         return formatter.format(value);
      }
   }

   public TimeStamp(float timeStamp) throws InvalidArgumentException {
      super("Timestamp");
      setTimeStamp(timeStamp);
   }

   public TimeStamp(long timeStamp) throws InvalidArgumentException {
      super("Timestamp");
      setTime(timeStamp);
   }

   protected TimeStamp(TimeStamp other) {
      super(other);
      this.timestamp = other.timestamp;
      this.timestampF = other.timestampF;
      this.delay = other.delay;
      this.delayF = other.delayF;
   }

   public TimeStamp clone()
   {
      return new TimeStamp(this);
   }

   public EncodeBuffer encodeBody(EncodeBuffer h) {
      appendTimestamp(h);
      if (hasDelay()) {
         h.append(' ');
         appendDelay(h);
      }
      return h;
   }

   public void setTimeStamp(float timeStamp) throws InvalidArgumentException {
      if (timeStamp < 0) {
         throw new InvalidArgumentException("timestamp must be greater than 0: " + timeStamp);
      }
      this.timestampF = timeStamp;
      this.timestamp = -1L;
   }

   public float getTimeStamp() {
      // A timestamp set through setTime is returned widened to float.
      return timestampF == -1 ? timestamp : timestampF;
   }

   public void setDelay(float delay) throws InvalidArgumentException
   {
      // -1.0 is the one negative value allowed; it clears the delay, since both delay fields then
      // read -1.
      if (delay < -1.0f) {
         throw new InvalidArgumentException("delay must be greater than 0, or undefined (-1): " + delay);
      }
      this.delayF = delay;
      this.delay = -1;
   }

   public float getDelay() {
      return delayF == -1.0f ? delay : delayF;
   }

   public long getTime() {
      // Truncates a float timestamp: after setTimeStamp(1.5f) this returns 1.
      return timestamp == -1L ? (long) timestampF : timestamp;
   }

   public void setTime(long timeStamp) throws InvalidArgumentException {
      if (timeStamp < 0) {
         throw new InvalidArgumentException("timestamp must be greater than 0: " + timeStamp);
      }
      this.timestamp = timeStamp;
      this.timestampF = -1;
   }

   public int getTimeDelay() {
      // Truncates a float delay, so 0.5f gives 0.
      return delay == -1 ? (int) delayF : delay;
   }

   public void setTimeDelay(int delay) throws InvalidArgumentException
   {
      if (delay < -1) {
         throw new InvalidArgumentException("delay must be greater than 0, or undefined (-1): " + delay);
      }
      this.delay = delay;
      this.delayF = -1;
   }

   private EncodeBuffer appendTimestamp(EncodeBuffer h) {
      return timestampF == -1 ? h.append(String.valueOf(timestamp)) : h.append(format(timestampF));
   }

   private EncodeBuffer appendDelay(EncodeBuffer h) {
      return delayF == -1 ? h.append(String.valueOf(delay)) : h.append(format(delayF));
   }

   private boolean hasDelay()
   {
      // The delay is present when either form holds something other than -1, so a delay of 0 is
      // still encoded.
      return (delay != -1 || delayF != -1);
   }
}
