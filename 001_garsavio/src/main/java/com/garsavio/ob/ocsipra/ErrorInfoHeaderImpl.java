package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.address.URI;
import javax.sip.header.ErrorInfoHeader;

/**
 * <code>Error-Info</code> header implementation class.
 *
 * @see javax.sip.header.ErrorInfoHeader
 */
public class ErrorInfoHeaderImpl extends UriBody
        implements ErrorInfoHeader {

    /**
     * Constructs an instance for the specified resource, information or
     * HTTP URI absolute URL.
     *
     * @param info the URI to be assigned.
     */
    public ErrorInfoHeaderImpl(URI info) {
        super("Error-Info", info);
    }

    /**
     * Clone copy constructor. An object can use a clone copy constructor on 
     * itself to create a second object with the same state.
     *
     * @param me the object to be cloned.
     */
    protected ErrorInfoHeaderImpl(ErrorInfoHeaderImpl me) {
        super(me);
    }

    // javax.sip.ErrorInfoHeader

    /**
     * Assigns the resource, information, or HTTP URI absolute URL for this
     * <code>Error-Info</code> header.
     *
     * @param errorInfo the URI to assign to this header.
     * @see #getErrorInfo()
     */
    @Override
    public void setErrorInfo(javax.sip.address.URI errorInfo) {
        // Stored as the info URI in UriBody, which getErrorInfo reads back.
        setInfo(errorInfo);
    }

    /**
     * Gets the resource, information, or HTTP URI absolute URL assigned in
     * this <code>Error-Info</code> header.
     *
     * @return the URI assigned in this header.
     * @see #setErrorInfo(javax.sip.address.URI errorInfo)
     */
    @Override
    public javax.sip.address.URI getErrorInfo() {
        return getInfo();
    }

    /**
     * Sets the specified error message for this <code>Error-Info</code> header.
     *
     * @param errorMessage the error message to assign to this header.
     * @throws ParseException if the message contains LWS or disallowed chars.
     */
    @Override
    public void setErrorMessage(String errorMessage)
            throws ParseException {
        // Stored under the parameter name "message". getErrorMessage reads that same name and
        // returns null when it is absent.
        storeParameter("message", errorMessage);
    }

    /**
     * Gets the error message for this <code>Error-Info</code> header, or null
     * if not present.
     *
     * @return the current error message, or null if none.
     */
    @Override
    public String getErrorMessage() {
        return getParameter("message");
    }

    // Object

    /**
     * Clones the object.
     *
     * @return clone of the object.
     */
    @Override
    public ErrorInfoHeaderImpl clone() {
        // The covariant return type spares callers a cast.
        return new ErrorInfoHeaderImpl(this);
    }
}
