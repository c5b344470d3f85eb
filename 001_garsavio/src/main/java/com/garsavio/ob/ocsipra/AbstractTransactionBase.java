package com.garsavio.ob.ocsipra;

abstract class AbstractTransactionBase extends TransactionContextBase
{
    protected AbstractTransactionBase()
    {
    }

    protected AbstractTransactionBase(DnsName transport,
                                      int transportPort,
                                      int nextSWBHop,
                                      long swbId,
                                      DnsName swbGroup,
                                      String swbSource)

    {
        super(transport, transportPort, nextSWBHop, swbId, swbGroup, swbSource);
    }
    
    /**
     * This passes the message straight to the inherited eventHandler, with the resend flag
     * unchanged.
     */
    void dispatchEvent(WireWriter request, HeaderIndexTable derivedFrom, boolean resend)
    {
        eventHandler.handleEvent(request, derivedFrom, resend);
    }    
}
