/*
 * Routes each incoming SIP request either to a server transaction, held in a shared concurrent map
 * keyed by transaction id, or straight to tu. incomingSipRequest looks in the map first. A request
 * with no transaction but a matching dialog gets a new transaction added with putIfAbsent. A
 * request with neither has its transport, peer and connection handle stored on it and is delivered
 * with no transaction. unsupportedCreateServerTransaction later builds a transaction from those
 * stored values, and in both methods whichever putIfAbsent wins decides the transaction used.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;

import java.util.concurrent.ConcurrentMap;

import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionUnavailableException;

/**
 * Maps incoming requests to server transactions.
 */
public class ServerTransactionManager
		extends TransactionManager
	{
	public ServerTransactionManager ( final SipStackImpl stack,
	                                  final SipProviderImpl provider,
	                                  final SipTransportManager transportManager,
	                                  final DialogSupport tuExtension )
		{
		super (stack, provider, transportManager, tuExtension);
		}

		// called when incoming SIP request
		@Override
		public boolean incomingSipRequest (final SipRequest request, final SipTransport connection, final Endpoint peer, final Connection connectionHandle)
			{
			final TransactionId transactionId = transactionIdFromRequest (request);
			final ConcurrentMap<TransactionId, AbstractServerTransaction> serverTransactions = serverTransactionMap ();
			AbstractServerTransaction serverTransaction = serverTransactions.get (transactionId);
			if (serverTransaction == null)
				{
				// Only requests that match a dialog get a transaction here; any other new request
				// reaches tu with a null transaction and dialog.
				if (tuExtension.findDialog(request, true) == null)
					{
					if (tracer.isFinestEnabled ())
						tracer.finest ("new request, no existing dialog or server transaction, pass to TU");
					// remember where the request came from for a later server transaction
					request.setTransport (connection);
					// These values are read back by unsupportedCreateServerTransaction, so they
					// must be set before that method is called for this request.
					request.setPeer (peer);
					request.setConnectionHandle (connectionHandle);
					}
				else
					{
					// create transaction before delivery to TU
					serverTransaction = createServerTransaction (tu, request, transactionId, connection, peer, connectionHandle);
					// A concurrent retransmission may have inserted first; in that case its
					// transaction is used and the one just built is dropped.
					final AbstractServerTransaction existing = serverTransactions.putIfAbsent (transactionId, serverTransaction);
					if (existing != null)
						{
						if (tracer.isFinestEnabled ())
							tracer.finest ("mapped request to existing server transaction " + existing);
						serverTransaction = existing;
						}
					else if (tracer.isFinestEnabled ())
						tracer.finest ("new request, part of existing dialog, created new server transaction " + serverTransaction);
					}
				}
			else if (tracer.isFinestEnabled ())
				tracer.finest ("mapped request to existing server transaction " + serverTransaction);
			// process on transaction and dialog contexts
			boolean processed = false;
			if (serverTransaction != null)
				{
				// The transaction sees the request first; tuExtension handles it only if the
				// transaction declines, and tu receives it only if both decline.
				processed = serverTransaction.incomingSipRequest (request, connection, peer, connectionHandle);
				if (!processed) processed = tuExtension.processServerRequest (serverTransaction, request);
				}
			// pass to tu
			if (!processed) tu.deliverRequestEvent (request, serverTransaction, serverTransaction == null ? null :serverTransaction.getDialog());
			// Returns true on every path, so the caller treats the request as handled.
			return true;
			}

	@Override
	public AbstractServerTransaction unsupportedCreateServerTransaction (final SipProviderImpl provider, final SipRequest request)
		throws TransactionAlreadyExistsException, TransactionUnavailableException
		{
		// transaction id
		// duplicate detection
		// table management
		final TransactionId transactionId = transactionIdFromRequest (request);
		final ConcurrentMap<TransactionId, AbstractServerTransaction> serverTransactions = serverTransactionMap ();
		AbstractServerTransaction serverTransaction = serverTransactions.get (transactionId);
		if (serverTransaction != null)
			throw new TransactionAlreadyExistsException (transactionId.toString ());
		else
			{
			AbstractServerTransaction existing = null;
			try
				{
				// Uses the transport, peer and handle stored on the request by incomingSipRequest.
				serverTransaction = createServerTransaction (provider, request, transactionId, request.getTransport(), request.getPeer(), request.getConnectionHandle());
				// The transaction is visible in the table before the request is delivered to it. Its
				// monitor is held until then, so a retransmission waits and is seen as a retransmission.
				synchronized (serverTransaction)
					{
					existing = serverTransactions.putIfAbsent (transactionId, serverTransaction);
					if (existing == null)
						serverTransaction.incomingSipRequest(request, request.getTransport(), request.getPeer(), request.getConnectionHandle());
					}
				}
			catch (final Exception rtex)
				{
				// The two-argument remove deletes only this call's own transaction, never one
				// another thread inserted under the same id.
				if (existing == null && serverTransaction != null)
					serverTransactions.remove (transactionId, serverTransaction);
				throw new TransactionUnavailableException ("error creating server transaction", rtex);
				}
			// Another thread won the putIfAbsent race, so the transaction built here was never
			// added to the map or given the request.
			if (existing != null)
				throw new TransactionAlreadyExistsException (transactionId.toString ());
			return serverTransaction;
			}
		}
	}
