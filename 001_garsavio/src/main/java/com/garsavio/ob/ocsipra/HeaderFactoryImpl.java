/*
 * Implements the JAIN SIP header factory by mapping each create call onto one concrete header
 * class and passing the arguments to its constructor, so validation and any ParseException or
 * InvalidArgumentException come from that constructor. The two free-form methods, createHeader and
 * createHeaders, go through the shared SipMessageParser instance instead, which chooses the header
 * class by name. Except for those two and the Server, User-Agent and Via methods, each method is a
 * single constructor call. The class has no fields, so every call is independent of earlier ones.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.header.OCHeaderFactory;
import com.garsavio.javax.sip.header.RAckHeader;
import com.garsavio.javax.sip.header.RSeqHeader;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.sip.InvalidArgumentException;
import javax.sip.address.Address;
import javax.sip.address.URI;
import javax.sip.header.*;

/**
 * The JAIN SIP header factory of the stack, with RSeq and RAck for the full 32-bit range.
 */
public class HeaderFactoryImpl implements OCHeaderFactory {

    /**
     * Taking a long lets RSeq values above int's maximum of 2147483647, up to 4294967295, reach
     * the constructor; any range check is left to RSeqHeaderImpl.
     */
    @Override
    public RSeqHeader createRSeqHeader(long rseq) throws InvalidArgumentException {
        return new RSeqHeaderImpl(rseq);
    }

    @Override
    public RAckHeader createRAckHeader(long rseq, long cseq, String method) throws InvalidArgumentException, ParseException {
        return new RAckHeaderImpl(rseq, cseq, method);
    }

    /**
     * The int overload from javax.sip builds the same RSeqHeaderImpl, so both overloads produce
     * the same class and differ only in the declared return type.
     */
    @Override
    public javax.sip.header.RSeqHeader createRSeqHeader(int rseq) throws InvalidArgumentException {
        return new RSeqHeaderImpl(rseq);
    }

    /**
     * The int overload for RAck also builds an RAckHeaderImpl, so callers get one implementation
     * class whichever overload they use.
     */
    @Override
    public javax.sip.header.RAckHeader createRAckHeader(int rseq, int cseq, String method) throws InvalidArgumentException, ParseException {
        return new RAckHeaderImpl(rseq, cseq, method);
    }

    /**
     * Parses the value with the parser registered for the name; the value must hold one header.
     */
    @Override
    public Header createHeader(String name, String value) throws ParseException {
        Header[] headers = SipMessageParser.getInstance().parseHeaderValue(name, value);
        // A result with zero headers or with several throws a ParseException at offset 0. The
        // first header is not returned on its own.
        if (headers.length != 1) {
            throw new ParseException("expected one header value: " + value, 0);
        }
        return headers[0];
    }

    /**
     * Parses a whole header line, "Name: value[, value...]".
     */
    @Override
    public List createHeaders(String headers) throws ParseException {
        // Arrays.asList wraps the parser's array in a fixed-size list. Callers that add or remove
        // elements get UnsupportedOperationException, and setting an element writes through to
        // that array.
        return Arrays.asList(SipMessageParser.getInstance().parseHeaderLine(headers));
    }

    @Override
    public AcceptEncodingHeader createAcceptEncodingHeader(String encoding) throws ParseException {
        return new AcceptEncodingHeaderImpl(encoding);
    }

    @Override
    public AcceptHeader createAcceptHeader(String type, String subType) throws ParseException {
        return new AcceptHeaderImpl(type, subType);
    }

    @Override
    public AcceptLanguageHeader createAcceptLanguageHeader(Locale language) {
        return new AcceptLanguageHeaderImpl(language);
    }

    @Override
    public AlertInfoHeader createAlertInfoHeader(URI alertInfo) {
        return new AlertInfoHeaderImpl(alertInfo);
    }

    @Override
    public AllowEventsHeader createAllowEventsHeader(String eventType) throws ParseException {
        return new AllowEventsHeaderImpl(eventType);
    }

    @Override
    public AllowHeader createAllowHeader(String method) throws ParseException {
        return new AllowHeaderImpl(method);
    }

    @Override
    public AuthenticationInfoHeader createAuthenticationInfoHeader(String response) throws ParseException {
        return new AuthenticationInfo(response);
    }

    @Override
    public AuthorizationHeader createAuthorizationHeader(String scheme) throws ParseException {
        return new AuthorizationHeaderImpl(scheme);
    }

    /**
     * CSeq with an int and CSeq with a long both build a CSeqHeaderImpl. The long form passes
     * numbers beyond the int range to the constructor unchanged.
     */
    @Override
    public CSeqHeader createCSeqHeader(int sequenceNumber, String method) throws ParseException, InvalidArgumentException {
        return new CSeqHeaderImpl(sequenceNumber, method);
    }

    @Override
    public CSeqHeader createCSeqHeader(long sequenceNumber, String method) throws ParseException, InvalidArgumentException {
        return new CSeqHeaderImpl(sequenceNumber, method);
    }

    @Override
    public CallIdHeader createCallIdHeader(String callId) throws ParseException {
        return new CallIdHeaderImpl(callId);
    }

    @Override
    public CallInfoHeader createCallInfoHeader(URI callInfo) {
        return new CallInfoHeaderImpl(callInfo);
    }

    @Override
    public ContactHeader createContactHeader(Address address) {
        return new ContactHeaderImpl(address);
    }

    /**
     * @return the wildcard Contact, "*".
     */
    @Override
    public ContactHeader createContactHeader() {
        // Every wildcard Contact built here wraps the same WildcardContact.WILDCARD object rather
        // than a new address.
        return new ContactHeaderImpl(WildcardContact.WILDCARD);
    }

    @Override
    public ContentDispositionHeader createContentDispositionHeader(String dispositionType) throws ParseException {
        return new ContentDispositionHeaderImpl(dispositionType);
    }

    @Override
    public ContentEncodingHeader createContentEncodingHeader(String encoding) throws ParseException {
        return new ContentEncoding(encoding);
    }

    @Override
    public ContentLanguageHeader createContentLanguageHeader(Locale contentLanguage) {
        return new ContentLanguageHeaderImpl(contentLanguage);
    }

    /**
     * Numeric headers such as Content-Length, Expires and Max-Forwards pass the int straight to
     * the constructor. Any InvalidArgumentException for an out-of-range number can only come from
     * there.
     */
    @Override
    public ContentLengthHeader createContentLengthHeader(int contentLength) throws InvalidArgumentException {
        return new ContentLengthHeaderImpl(contentLength);
    }

    @Override
    public ContentTypeHeader createContentTypeHeader(String contentType, String contentSubType) throws ParseException {
        return new ContentTypeHeaderImpl(contentType, contentSubType);
    }

    @Override
    public DateHeader createDateHeader(Calendar date) {
        return new DateHeaderImpl(date);
    }

    @Override
    public ErrorInfoHeader createErrorInfoHeader(URI errorInfo) {
        return new ErrorInfoHeaderImpl(errorInfo);
    }

    @Override
    public EventHeader createEventHeader(String eventType) throws ParseException {
        return new EventHeaderImpl(eventType);
    }

    @Override
    public ExpiresHeader createExpiresHeader(int expires) throws InvalidArgumentException {
        return new ExpiresHeaderImpl(expires);
    }

    @Override
    public FromHeader createFromHeader(Address address, String tag) throws ParseException {
        return new FromHeaderImpl(address, tag);
    }

    @Override
    public InReplyToHeader createInReplyToHeader(String callId) throws ParseException {
        return new InReplyToHeaderImpl(callId);
    }

    @Override
    public MaxForwardsHeader createMaxForwardsHeader(int maxForwards) throws InvalidArgumentException {
        return new MaxForwardsHeaderImpl(maxForwards);
    }

    @Override
    public MimeVersionHeader createMimeVersionHeader(int majorVersion, int minorVersion) throws InvalidArgumentException {
        return new MimeVersionHeaderImpl(majorVersion, minorVersion);
    }

    @Override
    public MinExpiresHeader createMinExpiresHeader(int minExpires) throws InvalidArgumentException {
        return new MinExpires(minExpires);
    }

    @Override
    public OrganizationHeader createOrganizationHeader(String organization) throws ParseException {
        return new OrganizationHeaderImpl(organization);
    }

    /**
     * Priority has no dedicated class in this factory. The raw string goes into a GenericHeader,
     * which must therefore implement PriorityHeader for this return to compile.
     */
    @Override
    public PriorityHeader createPriorityHeader(String priority) throws ParseException {
        return new GenericHeader(priority);
    }

    @Override
    public ProxyAuthenticateHeader createProxyAuthenticateHeader(String scheme) throws ParseException {
        return new ProxyAuthenticateHeaderImpl(scheme);
    }

    @Override
    public ProxyAuthorizationHeader createProxyAuthorizationHeader(String scheme) throws ParseException {
        return new ProxyAuthorizationHeaderImpl(scheme);
    }

    @Override
    public ProxyRequireHeader createProxyRequireHeader(String optionTag) throws ParseException {
        return new ProxyRequireHeaderImpl(optionTag);
    }

    @Override
    public ReasonHeader createReasonHeader(String protocol, int cause, String text) throws InvalidArgumentException, ParseException {
        return new ReasonHeaderImpl(protocol, cause, text);
    }

    @Override
    public RecordRouteHeader createRecordRouteHeader(Address address) {
        return new RecordRouteHeaderImpl(address);
    }

    @Override
    public ReplyToHeader createReplyToHeader(Address address) {
        return new ReplyToHeaderImpl(address);
    }

    /**
     * Refer-To is built by the class named ReferHeader, which takes the address as given.
     */
    @Override
    public ReferToHeader createReferToHeader(Address address) {
        return new ReferHeader(address);
    }

    @Override
    public RequireHeader createRequireHeader(String optionTag) throws ParseException {
        return new RequireHeaderImpl(optionTag);
    }

    @Override
    public RetryAfterHeader createRetryAfterHeader(int retryAfter) throws InvalidArgumentException {
        return new RetryAfterHeaderImpl(retryAfter);
    }

    @Override
    public RouteHeader createRouteHeader(Address address) {
        return new RouteHeaderImpl(address);
    }

    /**
     * The Server header is constructed empty and then given its product list, so a ParseException
     * from setProduct comes out of this method after the object exists.
     */
    @Override
    public ServerHeader createServerHeader(List product) throws ParseException {
        ServerHeaderImpl server = new ServerHeaderImpl();
        server.setProduct(product);
        return server;
    }

    @Override
    public SubjectHeader createSubjectHeader(String subject) throws ParseException {
        return new SubjectHeaderImpl(subject);
    }

    @Override
    public SubscriptionStateHeader createSubscriptionStateHeader(String subscriptionState) throws ParseException {
        return new SubscriptionStateHeaderImpl(subscriptionState);
    }

    @Override
    public SupportedHeader createSupportedHeader(String optionTag) throws ParseException {
        return new SupportedHeaderImpl(optionTag);
    }

    @Override
    public TimeStampHeader createTimeStampHeader(float timeStamp) throws InvalidArgumentException {
        return new TimeStamp(timeStamp);
    }

    @Override
    public ToHeader createToHeader(Address address, String tag) throws ParseException {
        return new ToHeaderImpl(address, tag);
    }

    @Override
    public UnsupportedHeader createUnsupportedHeader(String optionTag) throws ParseException {
        return new UnsupportedHeaderImpl(optionTag);
    }

    /**
     * As with Server, the User-Agent product list is set after construction, and the raw List is
     * passed on as given.
     */
    @Override
    public UserAgentHeader createUserAgentHeader(List product) throws ParseException {
        UserAgentHeaderImpl userAgent = new UserAgentHeaderImpl();
        userAgent.setProduct(product);
        return userAgent;
    }

    /**
     * A null branch leaves the branch parameter out.
     */
    @Override
    public ViaHeader createViaHeader(String host, int port, String transport, String branch) throws ParseException, InvalidArgumentException {
        // The constructor handles host, port and transport. The branch is set separately
        // afterwards, so a ParseException from setBranch is thrown after the header has been
        // built.
        ViaHeaderImpl via = new ViaHeaderImpl(host, port, transport);
        if (branch != null) {
            via.setBranch(branch);
        }
        return via;
    }

    @Override
    public WWWAuthenticateHeader createWWWAuthenticateHeader(String scheme) throws ParseException {
        return new WWWAuthenticateHeaderImpl(scheme);
    }

    /**
     * The parameters arrive as agent, code, comment, but WarningHeaderImpl takes the code first,
     * so the order is rearranged in this call.
     */
    @Override
    public WarningHeader createWarningHeader(String agent, int code, String comment) throws InvalidArgumentException, ParseException {
        return new WarningHeaderImpl(code, agent, comment);
    }

    /**
     * SIP-ETag and SIP-If-Match each pass the entity tag straight to their own constructor, so any
     * ParseException for a bad tag comes from there.
     */
    @Override
    public SIPETagHeader createSIPETagHeader(String etag) throws ParseException {
        return new SIPETagHeaderImpl(etag);
    }

    @Override
    public SIPIfMatchHeader createSIPIfMatchHeader(String etag) throws ParseException {
        return new SIPIfMatchHeaderImpl(etag);
    }
}
