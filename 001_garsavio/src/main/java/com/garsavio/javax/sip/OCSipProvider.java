package com.garsavio.javax.sip;

import com.garsavio.javax.sip.sessiontimer.SessionTimerDialog;
import com.garsavio.javax.sip.sessiontimer.SessionTimerListener;

import javax.sip.Dialog;
import javax.sip.SipException;
import javax.sip.Transaction;
import javax.sip.TransportNotSupportedException;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.ViaHeader;
import javax.sip.message.Response;

/**
 * The stack's own provider: a SipProvider that also builds local URIs and Via headers from its
 * listening points, and (where supported) dialogs from outside state and session timers.
 */
public interface OCSipProvider extends SipProvider {

    SipURI getLocalSipURI(String transport) throws TransportNotSupportedException;

    ViaHeader getLocalVia(String transport, String branch) throws TransportNotSupportedException;

    Dialog createDialog(Address route, Response dialogResponse) throws SipException;

    SessionTimerDialog getNewSessionTimerDialog(Transaction transaction, Response response) throws SipException;

    void addSessionTimerListener(SessionTimerListener listener);

    void removeSessionTimerListener(SessionTimerListener listener);
}
