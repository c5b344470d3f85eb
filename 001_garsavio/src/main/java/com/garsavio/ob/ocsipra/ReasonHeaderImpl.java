package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;
import javax.sip.header.ReasonHeader;

/**
 * <pre> Reason   =  "Reason" HCOLON reason-value *(COMMA reason-value)
 * reason-value = protocol *(SEMI reason-params)
 * protocol = "SIP" / "Q.850" / token
 * reason-params = protocol-cause / reason-text
 *               / reason-extension
 * protocol-cause = "cause" EQUAL cause
 * cause = 1*DIGIT
 * reason-text = "text" EQUAL quoted-string
 * reason-extension = generic-param </pre>
 */
public class ReasonHeaderImpl extends ParameterizedHeaderBase implements ReasonHeader {

    /**
     * Kept as a field rather than a parameter, and written before the parameters by encodeBody.
     */
    private String protocol;
    /**
     * -1 means no cause has been set. getCause returns that value as it is.
     */
    private int cause = -1;

    /**
     * Creates a new Reason Header
     *
     * @param protocol - protocol of the new Reason Header
     * @throws ParseException
     */
    public ReasonHeaderImpl(String protocol) throws ParseException {
        super("Reason");
        // No cause or text is stored, so the header encodes as the protocol followed by no
        // parameters.
        setProtocol(protocol);
    }

    /**
     * Constructor - creates a fully qualified Reason Header
     *
     * @param protocol - protocol of the new Reason Header
     * @param cause - cause code
     * @param text - text
     * @throws ParseException, InvalidArgumentException
     */
    public ReasonHeaderImpl(String protocol, int cause, String text) throws ParseException, InvalidArgumentException {
        super("Reason");

        setProtocol(protocol);
        setCause(cause);
        setText(text);
    }

    protected ReasonHeaderImpl(ReasonHeaderImpl other) {
        super(other);
        this.protocol = other.protocol;
        this.cause = other.cause;
    }

    /**
     * Clone this object
     * @return An object of the same class as this with identical properties.
     */
    @Override
    public ReasonHeaderImpl clone() {
        return new ReasonHeaderImpl(this);
    }

    /**
     * Return cause parameter
     *
     * @return cause parameter of the Reason Header
     */
    public int getCause() {
        return cause;
    }

    /**
     * Sets a cause parameter of the Reason Header
     *
     * @param cause - new cause parameter of the Reason Header (a non-negative number)
     * @throws InvalidArgumentException when the parameter is negative
     */
    public void setCause(int cause) throws InvalidArgumentException {
        // Zero is accepted; only negative values throw. The value is stored as a decimal string
        // without quoting, so 16 is stored as "16".
        if (cause < 0)
            throw new InvalidArgumentException("cause must be greater than 0");

        this.cause = cause;
        storeParameter("cause", Integer.toString(cause), false);
    }

    /**
     * Sets a protocol of the Reason Header
     *
     * @param protocol - new protocol of the Reason Header
     * @throws ParseException, when the parameter hasn't valid value
     */
    public void setProtocol(String protocol) throws ParseException {
        this.protocol = protocol;
    }

    /**
     * Returns protocol value of the Reason Header
     *
     * @return protocol of the Reason Header
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Sets a text parameter of the Reason Header
     *
     * @param text - new text parameter of the Reason Header
     * @throws ParseException when the parameter have wrong value
     */
    public void setText(String text) throws ParseException {
        // Stored with quoting on, matching the quoted-string form of reason-text in the grammar
        // above.
        storeParameter("text", text, true);
    }

    /**
     * Returns a text parameter of the Reason Header
     *
     * @return text parameter of the Reason Header
     */
    public String getText() {
        return getParameter("text");
    }

    @Override
    protected void parameterUpdated(NameValue param) throws ParseException {
        // When a cause parameter is updated generically, it is parsed back into the field so that
        // the two stay in step. A non-numeric or negative value fails with ParseException.
        if (param.getName().equalsIgnoreCase("cause")) {
            try {
                setCause(Integer.parseInt(param.getValue()));
            } catch (Exception ex) {
                throw new ParseException("invalid cause", 0);
            }
        } else if (param.getName().equalsIgnoreCase("text")) {
            // quote the text parameter:
            param.setQuoteValue(true);
        }
    }

    @Override
    protected void parameterRemoved(String name) {
        if (name.equalsIgnoreCase("cause")) {
            // After removal, getCause returns the initial -1 again.
            this.cause = -1;
        }
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        // The protocol comes first, followed by whatever the superclass encodes for the
        // parameters.
        buffer.append(protocol);
        return super.encodeBody(buffer);
    }

}
