/*
 * Runs one request through a processor on a separate thread and hands the response, or any
 * exception, to the listener with the caller's token.
 */
package com.garsavio.ob.ocsipra;

class DispatchThread extends Thread
{
   private Message2 request;
   private Object token;
   private ResultListener listener;
   private Processor processor;


   public DispatchThread(Processor processor, Message2 request, Object token, ResultListener listener)
   {
      this.processor = processor;
      this.request = request;
      this.token = token;
      this.listener = listener;
   }


   public void run()
   {
      try
      {
         Message2 response = processor.process(request);
         listener.onResponse(token,response);
      }
      catch(Exception e)
      {
         // Also reached if onResponse itself throws.
         listener.onFailure(token,e);
      }
   }
}
