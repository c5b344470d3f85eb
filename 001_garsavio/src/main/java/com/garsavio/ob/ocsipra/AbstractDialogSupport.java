/*
 * Keeps the dialog registries of a SIP stack and routes transaction traffic to dialogs.
 * createDialog stores a new dialog in halfDialogs under its internal id. storeWholeDialog later
 * moves it to wholeDialogs, which findDialog searches by Call-ID and tags. Client dialogs that
 * became whole are also remembered in forkedHalfDialogs for 32 seconds, so a late 2xx from another
 * fork branch can still yield a new forked dialog. Server requests and client responses reach the
 * dialog linked to their transaction; a response with a new To tag on a dialog-initiating client
 * transaction forks a new dialog.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.DialogListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.Transaction;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.slee.facilities.Tracer;

abstract class AbstractDialogSupport implements DialogSupport {
    public AbstractDialogSupport( SipStackImpl stack, SipProviderImpl provider, String[] methods ) {
        this.provider = provider;
        this.stack = stack;
        this.layerTracer = stack.getTracer( "dialog.layer" );
        this.dialogTracer = stack.getTracer( "dialog" );
        // INVITE, SUBSCRIBE and REFER are always dialog-creating; the constructor's methods add to
        // them, and the set drops duplicates.
        this.dialogCreatingMethods.add( "INVITE" );
        this.dialogCreatingMethods.add( "SUBSCRIBE" );
        this.dialogCreatingMethods.add( "REFER" );

        for( int i = 0; i < methods.length; ++i )
            this.dialogCreatingMethods.add( methods[ i ] );

        // The list is only built when fine tracing is on, so the join costs nothing otherwise.
        if( this.layerTracer.isFineEnabled() ) {
            StringBuffer buffer = new StringBuffer( "configured dialog-creating methods: " );
            Iterator iterator = this.dialogCreatingMethods.iterator();

            while( iterator.hasNext() ) {
                buffer.append( ( String )iterator.next() );
                if( iterator.hasNext() )
                    buffer.append( ", " );
            }

            this.layerTracer.fine( buffer.toString() );
        }

        // Both dialog maps take their size and concurrency from stack integer properties,
        // defaulting to 512 and 32, with load factor 0.75.
        int capacity = stack.getIntProperty( "opencloud.sip.dialog.mapCapacity", DEFAULT_MAP_CAPACITY );
        int concurrencyLevel = stack.getIntProperty( "opencloud.sip.dialog.mapConcurrency", DEFAULT_MAP_CONCURRENCY );
        this.halfDialogs = new ConcurrentHashMap<HalfDialogKey, Dialog>( capacity, 0.75F, concurrencyLevel );
        this.wholeDialogs = new ConcurrentHashMap<HalfDialogKey, Dialog>( capacity, 0.75F, concurrencyLevel );
    }

    public void stop() {}

    @Override
    public void start() {}

    @Override
    public boolean isDialogCreatingMethod( String method ) {
        return this.dialogCreatingMethods.contains( method );
    }

    @Override
    public Dialog createDialog( Transaction initiatingTransaction ) throws SipException {
        // Checks run in order: null transaction, existing dialog, then method. A server
        // transaction gets a ServerDialog and any other a ClientDialogActivity. The dialog is
        // registered before it is linked to the transaction, so a duplicate id throws without
        // touching the transaction. The dialog-initiating flag is what processClientResponse later
        // reads to detect forking.
        if( initiatingTransaction == null )
            throw new NullPointerException( "initiatingTransaction" );
        else if( initiatingTransaction.getDialog() != null )
            throw new SipException( "dialog already associated with txn" );
        else if( !this.isDialogCreatingMethod( initiatingTransaction.getRequest().getMethod() ) ) {
            throw new SipException( "not a dialog-creating transaction" );
        } else {
            Object dialog;
            if( initiatingTransaction instanceof ServerTransaction )
                dialog = new ServerDialog( this.dialogTracer, ( ServerTransaction )initiatingTransaction, this );
            else
                dialog = new ClientDialogActivity( this.dialogTracer, ( ClientTransaction )initiatingTransaction, this );

            this.addHalfDialog( ( DialogId )( ( DialogBase )dialog ).getInternalDialogId(), ( Dialog )dialog );
            this.setTransactionDialog( initiatingTransaction, ( DialogBase )dialog );
            ( ( TransactionBase )initiatingTransaction ).setDialogInitiating( true );
            return ( Dialog )dialog;
        }
    }

    @Override
    public void setDialogListener( Dialog dialog, DialogListener dialogListener ) {
        ( ( DialogBase )dialog ).setListener( dialogListener );
    }

    @Override
    public Dialog findDialog( Message message, boolean local ) {
        // A message without a To tag has no key and so finds nothing. Only whole dialogs are
        // searched, so a dialog still in half state is not returned.
        HalfDialogKey key = dialogKeyOf( message, local );
        return key == null ? null : this.findWholeDialog( key );
    }

    public void setTransactionDialog( Transaction transaction, Dialog dialog ) {
        if( this.layerTracer.isFinestEnabled() )
            this.layerTracer.finest( transaction + " set dialog: " + dialog );

        ( ( TransactionBase )transaction ).setDialog( dialog );
    }

    @Override
    public abstract void transactionTerminated( Transaction transaction );

    @Override
    public boolean processServerRequest( ServerTransaction transaction, Request request ) {
        assert transaction != null : "stack bug: passed null server transaction to dialog layer";

        assert request != null : "stack bug: passed null request to dialog layer";

        // Without a dialog the request is left to the caller (false). ACK goes to filterAck and
        // every other method to processRequest; their result is returned unchanged.
        DialogBase dialog = ( DialogBase )transaction.getDialog();
        return dialog != null ? ( request.getMethod().equals( "ACK" ) ? dialog.filterAck( ( SipRequest )request, ( AbstractServerTransaction )transaction ) :
                dialog.processRequest( ( SipRequest )request, ( AbstractServerTransaction )transaction ) ) : false;
    }

    @Override
    public boolean processClientResponse( ClientTransaction transaction, Response response ) {
        assert response != null : "stack bug: passed null response to dialog layer";

        int statusCode = response.getStatusCode();
        AbstractClientTransaction clientTransaction = ( AbstractClientTransaction )transaction;
        Object dialog;
        Object forkedHalfDialog;
        // A response with no transaction is only handled if it is 2xx. It first goes to a whole
        // dialog matched by tags. Failing that, it goes to a recently confirmed client half-dialog
        // matched by Call-ID and From tag, which yields a new forked dialog. Any other stray
        // response returns false.
        if( clientTransaction == null ) {
            if( statusCode >= 200 && statusCode < 300 ) {
                Dialog resultDialog = this.findDialog( response, false );
                if( resultDialog != null ) {
                    if( this.layerTracer.isFinestEnabled() )
                        this.layerTracer.finest( "late 2xx response matched dialog id=" + ( ( DialogBase )resultDialog ).getInternalDialogId() );

                    // processResponse returning false means the dialog did not consume the
                    // response, so it is delivered to the application as an event.
                    if( !( ( DialogBase )resultDialog ).processResponse( ( SipResponse )response, ( AbstractClientTransaction )transaction ) )
                        this.getProvider().deliverResponseEvent( ( SipResponse )response, clientTransaction, ( Dialog )resultDialog );

                    return true;
                }

                forkedHalfDialog = this.findForkedHalfDialog( ( SipResponse )response );
                if( forkedHalfDialog != null ) {
                    if( this.layerTracer.isFinestEnabled() )
                        this.layerTracer.finest( "late 2xx response matched half-dialog id=" + this.halfIdOf( ( SipResponse )response ) + ", create new forked dialog" );

                    resultDialog = this.newForkedDialog( ( Dialog )forkedHalfDialog, response, ( ( SipResponse )response ).getTo().getTag() );
                    this.getProvider().deliverResponseEvent( ( SipResponse )response, clientTransaction, ( Dialog )resultDialog );
                    return true;
                }
            }

            return false;
        } else {
            // Locking the transaction keeps two responses carrying the same new To tag from each
            // creating a forked dialog.
            synchronized( clientTransaction ) {
                if( clientTransaction.isDialogInitiating() ) {
                    String key = ( ( SipResponse )response ).getTo().getTag();
                    // Only tagged responses from 101 to 299 can fork. For example, a 180 with To
                    // tag "b" and no dialog yet for "b" clones the transaction's original dialog,
                    // records it under "b", delivers the event and returns at once, bypassing
                    // processResponse.
                    if( key != null && statusCode >= 101 && statusCode < 300 ) {
                        dialog = clientTransaction.getDialogForTag( key );
                        if( dialog == null ) {
                            Dialog newForkedDialog = transaction.getDialog();
                            dialog = this.newForkedDialog( newForkedDialog, response, key );
                            if( this.layerTracer.isFinestEnabled() )
                                this.layerTracer.finest( "forked dialog: orig=" + ( ( DialogBase )newForkedDialog ).getInternalDialogId() + ", forked=" + ( ( DialogBase )dialog ).getInternalDialogId() );

                            clientTransaction.addDialog( key, ( Dialog )dialog );
                            // A 2xx that arrives while forked dialogs exist ends the other early
                            // dialogs and keeps only the one it belongs to.
                            if( statusCode >= 200 && clientTransaction.hasForkedDialogs() ) {
                                if( this.layerTracer.isFinestEnabled() )
                                    this.layerTracer.finest( "received " + statusCode + " response, end early dialogs, keep dialog " + ( ( DialogBase )dialog ).getInternalDialogId() );

                                clientTransaction.terminateEarlyDialogs( ( Dialog )dialog );
                            }

                            this.getProvider().deliverResponseEvent( ( SipResponse )response, clientTransaction, ( Dialog )dialog );
                            return true;
                        }

                        if( statusCode >= 200 && clientTransaction.hasForkedDialogs() ) {
                            if( this.layerTracer.isFinestEnabled() )
                                this.layerTracer.finest( "received " + statusCode + " response, end early dialogs, keep dialog " + ( ( DialogBase )dialog ).getInternalDialogId() );

                            clientTransaction.terminateEarlyDialogs( ( Dialog )dialog );
                        }
                    } else if( statusCode >= 300 && clientTransaction.hasForkedDialogs() ) {
                        dialog = clientTransaction.getDialog();
                        if( this.layerTracer.isFinestEnabled() )
                            this.layerTracer.finest( "received " + statusCode + " response, end early dialogs, keep dialog " + ( ( DialogBase )dialog ).getInternalDialogId() );

                        clientTransaction.terminateEarlyDialogs( ( Dialog )dialog );
                    } else {
                        dialog = clientTransaction.getDialog();
                    }
                } else {
                    dialog = clientTransaction.getDialog();
                }
            }

            // Runs outside the lock. Any response that reaches a dialog counts as handled (true),
            // whether the dialog consumed it or it was delivered as an event.
            if( dialog != null ) {
                if( !( ( DialogBase )dialog ).processResponse( ( SipResponse )response, clientTransaction ) )
                    this.getProvider().deliverResponseEvent( ( SipResponse )response, clientTransaction, ( Dialog )dialog );

                return true;
            } else
                return false;
        }
    }

    @Override
    public void forwardServerResponse( ServerTransaction transaction, Response response ) throws SipException {
        // Responses on transactions without a dialog are sent with no dialog update.
        DialogBase dialog = ( DialogBase )transaction.getDialog();
        if( dialog != null )
            dialog.transactionSendResponse( ( AbstractServerTransaction )transaction, ( SipResponse )response );

    }

    @Override
    public boolean transactionTimedOut( ClientTransaction transaction ) {
        DialogBase dialog = ( DialogBase )transaction.getDialog();
        return dialog != null ? dialog.transactionTimedOut( transaction ) : false;
    }

    protected void addHalfDialog( DialogId halfDialogId, Dialog dialog ) throws SipException {
        // putIfAbsent makes the duplicate check and insert atomic, so two dialogs with one id
        // cannot both register.
        if( this.halfDialogs.putIfAbsent( halfDialogId, dialog ) != null )
            throw new SipException( "dialog already exists [id=" + halfDialogId + "]" );
        else {
            if( this.layerTracer.isFinestEnabled() )
                this.layerTracer.finest( "addDialog: added half-dialog: [id=" + halfDialogId + "]" );

        }
    }

    /**
     * One id may name either a half or a whole dialog, so the half map is tried first and then the
     * whole map.
     */
    protected void removeDialog( HalfDialogKey dialogId ) {
        Object dialog = null;
        if( this.layerTracer.isFinestEnabled() )
            this.layerTracer.finest( "removeDialog [id=" + dialogId + "]" );

        Dialog removed = this.halfDialogs.remove( dialogId );
        if( removed == null )
            removed = this.wholeDialogs.remove( dialogId );

        if( removed == null && this.layerTracer.isFinestEnabled() )
            this.layerTracer.warning( "removeDialog: dialog not found [id=" + dialogId + "]" );

    }

    protected Dialog findWholeDialog( HalfDialogKey dialogId ) {
        return this.wholeDialogs.get( dialogId );
    }

    /**
     * Called when a half dialog becomes whole. A missing half entry is only logged and storing
     * continues. A client dialog stays reachable by its half id for 32 seconds through the stack
     * scheduler, for late forked 2xx responses. A whole id already present throws
     * IllegalStateException after the half entry has been removed.
     */
    void storeWholeDialog( final DialogId halfId, ClonedHeader wholeId, Dialog dialog ) {
        if( this.layerTracer.isFinestEnabled() )
            this.layerTracer.finest( "newWholeDialog: remove half-dialog [id=" + halfId + "]" );

        Dialog halfDialog = this.halfDialogs.remove( halfId );
        if( halfDialog == null )
            this.layerTracer.warning( "newWholeDialog: half dialog not found [id=" + halfId + "]" );

        if( dialog instanceof ClientDialogActivity ) {
            this.forkedHalfDialogs.put( halfId, ( ClientDialogActivity )dialog );
            this.stack.getScheduler().schedule(new Runnable() {
                @Override
                public void run() {
                    AbstractDialogSupport.this.forkedHalfDialogs.remove(halfId);
                }
            }, 32L, TimeUnit.SECONDS);
        }

        if( this.wholeDialogs.putIfAbsent( wholeId, dialog ) != null )
            throw new IllegalStateException( "dialog already exists [id=" + wholeId + "]" );
        else {
            if( this.layerTracer.isFinestEnabled() )
                this.layerTracer.finest( "newWholeDialog: added dialog [id=" + wholeId + "]" );

        }
    }

    protected Dialog newForkedDialog( Dialog orig, Response forkedResponse, String forkedToTag ) {
        ClientDialogActivity dialog = new ClientDialogActivity( ( ClientDialogActivity )orig, ( SipResponse )forkedResponse, forkedToTag, this );
        // Plain put, so a forked dialog replaces any whole dialog already stored under the same
        // id.
        this.wholeDialogs.put( dialog.getInternalDialogId(), dialog );
        if( this.layerTracer.isFinestEnabled() )
            this.layerTracer.finest( "newForkedDialog: added dialog [id=" + dialog.getInternalDialogId() + "]" );

        return dialog;
    }

    /**
     * Send failures are only logged; callers get no signal.
     */
    protected void sendStatusResponse( ServerTransaction st, SipRequest request, int statusCode ) {
        try {
            st.sendResponse( new SipResponse( request, statusCode ) );
        } catch( Exception e ) {
            this.layerTracer.warning( "unable to send response", e );
        }

    }

    protected boolean isDialogRequest( Request request ) {
        // A request belongs to an existing dialog only when it is not CANCEL and carries both From
        // and To tags.
        return !"CANCEL".equals( request.getMethod() ) && ( ( SipRequest )request ).getFrom().getTag() != null && ( ( SipRequest )request ).getTo().getTag() != null;
    }

    /**
     * Returns null without a To tag. owned swaps the tag order: with Call-ID c, From tag a and To
     * tag b, owned gives (c, b, a) and not owned gives (c, a, b). Keys for both sides of a dialog
     * then compare equal.
     */
    protected static HalfDialogKey dialogKeyOf( Message message, boolean owned ) {
        String toTag = ( ( SipMessage )message ).getTo().getTag();
        if( toTag == null )
            return null;
        else {
            String fromTag = ( ( SipMessage )message ).getFrom().getTag();
            String callId = ( ( SipMessage )message ).getCallId().getCallId();
            return new ClonedHeader( callId, owned ? toTag : fromTag, owned ? fromTag : toTag );
        }
    }

    private ClientDialogActivity findForkedHalfDialog( SipResponse forkedResponse ) {
        return this.forkedHalfDialogs.get( this.halfIdOf( forkedResponse ) );
    }

    private DialogId halfIdOf( SipResponse forkedResponse ) {
        // The half id of a forked response uses only Call-ID and From tag, since its To tag is the
        // new branch's.
        return new DialogId( forkedResponse.getCallId().getCallId(), forkedResponse.getFrom().getTag(), false );
    }

    SipProviderImpl getProvider() {
        return this.provider;
    }

    private final SipProviderImpl provider;
    private final SipStackImpl stack;
    /**
     * Confirmed client dialogs by half id, each entry removed by a scheduled task 32 seconds after
     * storeWholeDialog.
     */
    private final ConcurrentMap<DialogId, ClientDialogActivity> forkedHalfDialogs = new ConcurrentHashMap();
    private final ConcurrentMap<HalfDialogKey, Dialog> halfDialogs;
    private final ConcurrentMap<HalfDialogKey, Dialog> wholeDialogs;
    private final Set<String> dialogCreatingMethods = new HashSet();
    protected final Tracer layerTracer;
    protected final Tracer dialogTracer;
    private static final int DEFAULT_MAP_CAPACITY = 512;
    private static final int DEFAULT_MAP_CONCURRENCY = 32;
}
