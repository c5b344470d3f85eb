package com.garsavio.ob.ocsipra;

import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;

/**
 * This key identifies the transaction that a request belongs to. RFC3261 requests are keyed by the
 * branch and the Via sent-by host and port. Other requests are keyed by the request URI, the whole
 * Via, the Call-ID, the tags and the CSeq number.
 */
abstract class InviteKey
	{
	/**
	 * RFC3261 magic cookie to identify that a Via branch has been
	 * generated in compliance with RFC3261.
	 */
	public static final String BRANCH_MAGIC_COOKIE = "z9hG4bK";

	// factory method for request
	static InviteKey fromRequest(final Request request)
		{
		// Only the first Via header is used. A request without a Via throws NullPointerException.
		final ViaHeader via = (ViaHeader) request.getHeader(ViaHeader.NAME);
		final String branch = via.getBranch();
		// A null branch, or a branch without the cookie, falls back to the RFC2543 key.
		if (branch != null && branch.startsWith(BRANCH_MAGIC_COOKIE))
			{
			// rfc3261 syntax
			final String branchValue = branch.substring(BRANCH_MAGIC_COOKIE.length());
			// The flag is read once when the class loads, so changing the property later has no
			// effect. Both key kinds are never mixed within one run, and the two kinds never
			// compare equal.
			if (ccmWorkaroundEnabled)
				{
				// Note the argument order: the From tag comes before host and port.
				return new Rfc3261CcmKey(branchValue, ((FromHeader)request.getHeader(FromHeader.NAME)).getTag(), via.getHost(), via.getPort());
				}
			else
				{
				return new Rfc3261Key(branchValue, via.getHost(), via.getPort());
				}
			}
		else	{
			// rfc2543 syntax
			return new Rfc2543Key(request.getRequestURI(), via,
				((CallIdHeader)request.getHeader(CallIdHeader.NAME)).getCallId(),
				((FromHeader)request.getHeader(FromHeader.NAME)).getTag(),
				((ToHeader)request.getHeader(ToHeader.NAME)).getTag(),
				((CSeqHeader)request.getHeader(CSeqHeader.NAME)).getSeqNumber()	);
			}
		}

	@Override
	public abstract boolean equals(Object obj);

	@Override
	public abstract int hashCode();

	// debug
	@Override
	public abstract String toString();

	//
	// rfc3261 key
	//
	private final static class Rfc3261Key
			extends InviteKey
		{
		private final String branch; // without rfc3261 magic cookie
		private final String host;
		private final int port;

		// constructor
		Rfc3261Key (final String branch, final String host, final int port)
			{
			this.branch = branch;
			this.host = host;
			this.port = port;
			}

		// debug
		@Override
		public String toString ()
			{
			return "InviteKey[rfc3261,z9hG4bK" + branch + "," +host+ "," +port+ "]";
			}

		// hash code
		@Override
		public int hashCode ()
			{
			// The hash uses the branch only, lower-cased as equals ignores its case, while equals
			// also compares host and port.
			return branch.toLowerCase().hashCode();
			}

		// equals
		@Override
		public boolean equals (final Object o)
			{
			// Branch and host compare without regard to case, and the port must match exactly.
			return o == this || (o instanceof Rfc3261Key && branch.equalsIgnoreCase(((Rfc3261Key)o).branch) && host.equalsIgnoreCase(((Rfc3261Key)o).host) && port == ((Rfc3261Key)o).port);
			}
		}

	//
	// rfc3261 key that also compares the From tag
	//
	private final static class Rfc3261CcmKey
			extends InviteKey
		{
		private final String branch; // without rfc3261 magic cookie
		private final String host;
		private final String fromTag;
		private final int port;

		// constructor
		Rfc3261CcmKey (final String branch, final String fromTag, final String host, final int port)
			{
			this.branch = branch;
			this.fromTag = fromTag;
			this.host = host;
			this.port = port;
			}

		// debug
		@Override
		public String toString ()
			{
			return "InviteKey[rfc3261(ccm),z9hG4bK" + branch + "," + fromTag + "," +host+ "," +port+ "]";
			}

		// hash code
		@Override
		public int hashCode ()
			{
			return branch.toLowerCase().hashCode();
			}

		// equals
		@Override
		public boolean equals (final Object o)
			{
			return o == this || (o instanceof Rfc3261CcmKey && branch.equalsIgnoreCase(((Rfc3261CcmKey)o).branch) && host.equalsIgnoreCase(((Rfc3261CcmKey)o).host) && fromTag.equalsIgnoreCase(((Rfc3261CcmKey)o).fromTag) && port == ((Rfc3261CcmKey)o).port);
			}
		}

	//
	// rfc2543
	//
	private final static class Rfc2543Key
			extends InviteKey
		{
		private final URI requestUri;
		private final ViaHeader via;
		private final String callId;
		private final String fromTag;
		private final String toTag;
		private final long cseq;

		// constructor
		Rfc2543Key (final URI requestUri, final ViaHeader via, final String callId, final String fromTag, final String toTag, final long cseq)
			{
			this.requestUri = requestUri;
			this.via = via;
			this.callId = callId;
			// Null tags are stored as "" so that equals needs no null checks. A missing tag
			// therefore matches an empty one.
			this.fromTag = (fromTag == null) ? "" : fromTag;
			this.toTag = (toTag == null) ? "" : toTag;
			this.cseq = cseq;
			}

		// equals
		@Override
		public boolean equals (final Object o)
			{
			// The Via is compared as a whole header, and the CSeq is compared by number only.
			return o == this || (o instanceof Rfc2543Key && requestUri.equals(((Rfc2543Key)o).requestUri) && via.equals(((Rfc2543Key)o).via) && callId.equalsIgnoreCase(((Rfc2543Key)o).callId) && fromTag.equalsIgnoreCase(((Rfc2543Key)o).fromTag) && toTag.equalsIgnoreCase(((Rfc2543Key)o).toTag) && cseq == ((Rfc2543Key)o).cseq);
			}

		// callId hash code
		@Override
		public int hashCode ()
			{
			// The hash uses the Call-ID only, so requests in one call share a bucket. It is
			// lower-cased as equals ignores its case.
			return callId.toLowerCase().hashCode();
			}

		// debug
		@Override
		public String toString ()
			{
			return "InviteKey[rfc2543,"+requestUri + "," + callId + "," + fromTag + "," + toTag + "," +cseq+ ",[" +via+ "]]";
			}
		}

	// when set, RFC3261 keys also include the From tag
	private static final boolean ccmWorkaroundEnabled = Boolean.getBoolean("opencloud.sip.transaction.CCM_workaround_enabled");
	}
