/*
 * SLEE tracer backed by a log4j logger named by the constructor argument; every level check and
 * message goes through one mapping from trace levels to log4j levels.
 */
package com.garsavio.ob.ocsipra;

import javax.slee.facilities.TraceLevel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4jTracer extends TracerBase
{
   public Log4jTracer(String name)
   {
      logger = Logger.getLogger(name);
   }


   public String getTracerName()
   {
      return logger.getName();
   }


   public boolean isTraceable(TraceLevel level)
   {
      return logger.isEnabledFor(toLog4jLevel(level));
   }


   public void trace(TraceLevel level, String message)
   {
      logger.log(toLog4jLevel(level),message);
   }


   public void trace(TraceLevel level, String message, Throwable cause)
   {
      logger.log(toLog4jLevel(level),message,cause);
   }


   private Level toLog4jLevel(TraceLevel slee)
   {
      // Values 1 and 2 give ERROR and WARN, 3 and 4 both give INFO, and any other value gives
      // DEBUG.
      switch(slee.toInt())
      {
         case 1: return Level.ERROR;
         case 2: return Level.WARN;
         case 3:
         case 4: return Level.INFO;
         default: return Level.DEBUG;
      }
   }


   private final Logger logger;
}
