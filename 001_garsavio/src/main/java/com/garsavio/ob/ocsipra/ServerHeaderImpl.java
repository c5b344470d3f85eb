/*
 * Server header whose name is fixed and whose body handling comes entirely from its base class;
 * cloning uses the copy constructor.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.header.ServerHeader;

public class ServerHeaderImpl extends SipEventSource implements ServerHeader
{
   public ServerHeaderImpl()
   {
      super("Server");
   }


   protected ServerHeaderImpl(ServerHeaderImpl other)
   {
      super(other);
   }


   public ServerHeaderImpl clone()
   {
      return new ServerHeaderImpl(this);
   }
}
