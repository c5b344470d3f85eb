/*
 * Resource adaptor variant that manages SIP dialog activities. Configuration adds the
 * dialog-activity-tests flag to the base checks. The active entity is a DialogActivityHandler
 * wired to a DialogManager registry. After the SLEE processes a forked-dialog response event,
 * handleForkedEvent either cleans up the forked activity or starts it and releases its queued
 * events.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.slee.resources.sip.ra.CouldNotStartActivityException;

import java.util.concurrent.Executors;

import javax.sip.SipException;
import javax.slee.Address;
import javax.slee.resource.ActivityHandle;
import javax.slee.resource.ConfigProperties;
import javax.slee.resource.FailureReason;
import javax.slee.resource.FireableEventType;
import javax.slee.resource.InvalidConfigurationException;
import javax.slee.resource.ReceivableService;

import net.java.slee.resource.sip.DialogForkedEvent;

public abstract class DialogResourceAdaptor extends SipResourceAdaptor {
    @Override
    public void raVerifyConfiguration( ConfigProperties properties ) throws InvalidConfigurationException {
        // The flag is validated before the base configuration checks run.
        SipConfiguration.ENABLE_DIALOG_ACTIVITY_TESTS.getChecked( properties );
        super.raVerifyConfiguration( properties );
    }

    @Override
    public void loadConfiguration( ConfigProperties properties ) {
        super.loadConfiguration( properties );
        this.enableDialogActivityTests = SipConfiguration.ENABLE_DIALOG_ACTIVITY_TESTS.get( properties );
    }

    @Override
    public AbstractSipResourceAdaptor createActiveEntity() throws SipException {
        DialogActivityHandler dialogController = new DialogActivityHandler( this );
        // The handler exists before its registry, which is built around it and set before the
        // handler is returned.
        dialogController.setDialogRegistry( new DialogManager(dialogController) );
        return dialogController;
    }

    @Override
    public void eventProcessingSuccessful( ActivityHandle handle, FireableEventType eventType, Object event, Address eventAddress, ReceivableService service, int flags ) {
        // Forked-dialog events finish here instead of in the base handling, whatever the event's
        // outcome.
        if( event instanceof ForkedDialogResponseEvent ) {
            this.handleForkedEvent( ( ForkedDialogResponseEvent )event );
        } else {
            super.eventProcessingSuccessful( handle, eventType, event, eventAddress, service, flags );
        }

    }

    @Override
    public void eventProcessingFailed( ActivityHandle handle, FireableEventType eventType, Object event, Address eventAddress, ReceivableService service, int flags, FailureReason reason ) {
        if( event instanceof DialogForkedEvent ) {
            this.handleForkedEvent( (ForkedDialogResponseEvent)event );
        } else {
            super.eventProcessingFailed( handle, eventType, event, eventAddress, service, flags, reason );
        }

    }

    /**
     * The work runs through the transaction utility with the activity handle captured. If the
     * service failed to start the activity, its state is cleaned up. Otherwise a dialog the
     * service left closed is activated here and marked confirmed, or cleaned up and abandoned if
     * the SLEE refuses. onTimeout then flushes queued events. onDialogStop runs in finally, so it
     * pairs with onDialogStart even on the early return.
     */
    void handleForkedEvent( ForkedDialogResponseEvent event ) {
        final DialogActivityHandle handle = event.getDialogId();
        this.getTxUtil().execute( Executors.callable( new Runnable() {
            @SuppressWarnings( { "ConstantConditions" } )
            @Override
            public void run() {
                SipDialogActivity activity = ( SipDialogActivity )DialogResourceAdaptor.this.getActivity( handle );

                assert activity != null;

                DialogActivityHandler provider = ( DialogActivityHandler )DialogResourceAdaptor.this.getActiveEntity();
                AbstractDialogState dialog = activity.getDialogStateObject();
                if( event.isActivityStartFailed() ) {
                    dialog.trace( "completedDialogForkedEvent: SBB failed to start activity, clean up forked activity state" );
                    provider.cleanupActivity( handle );
                } else {
                    dialog.onDialogStart();

                    try {
                        // activate the dialog on behalf of the SBB
                        if( !dialog.isOpen() ) {
                            dialog.trace( "completedDialogForkedEvent: SBB did not start activity, start it now" );
                            try {
                                provider.activateDialog( dialog );
                            } catch( CouldNotStartActivityException e ) {
                                if( dialog.isTraceEnabled() ) {
                                    dialog.traceWithCause( "completedDialogForkedEvent: SLEE could not start activity, clean up forked activity state", e );
                                }
                                provider.cleanupActivity( handle );
                                return;
                            }

                            dialog.setConfirmed( true );
                        }

                        dialog.trace( "completedDialogForkedEvent: flush queued events" );
                        dialog.onTimeout();
                    } finally {
                        dialog.onDialogStop();
                    }
                }
            }
        } ) );
    }

    public Boolean getEnableDialogActivityTests() {
        return this.enableDialogActivityTests;
    }

    /**
     * Stays FALSE until loadConfiguration reads the property.
     */
    private Boolean enableDialogActivityTests = Boolean.FALSE;
}
