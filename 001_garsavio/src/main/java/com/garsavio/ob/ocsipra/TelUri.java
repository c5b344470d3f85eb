/*
 * Keeps the number without its leading '+' and records that sign in the global flag, while isub,
 * postd and phone-context live in the parameters held by GenericUri. encode writes "tel:", the '+'
 * when global, the number, then the parameters. equals and clone work from the same three pieces.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.address.TelURL;

/**
 * A tel URI (RFC 3966): a global number, written with a leading '+', or a local one, then
 * parameters such as isub, postd and phone-context.
 */
public class TelUri extends GenericUri implements TelURL {
    private boolean global;
    private String number;

    /**
     * @param number the number; a leading '+' makes it global.
     */
    public TelUri(String number) {
        // A leading '+' is stripped and remembered: "+4912345" gives global true and number
        // "4912345", while "1234" stays local with the number unchanged.
        this.global = number.startsWith("+");
        this.number = global ? number.substring(1) : number;
    }

    protected TelUri(TelUri other) {
        super(other);
        this.global = other.global;
        this.number = other.number;
    }

    @Override
    public boolean isGlobal() {
        return global;
    }

    @Override
    public void setGlobal(boolean global) {
        this.global = global;
    }

    @Override
    public String getPhoneNumber() {
        return number;
    }

    @Override
    public void setPhoneNumber(String number) throws ParseException {
        // Unlike the constructor, this does not look for a '+': the string is kept as given and
        // global is left as it is, so use setGlobal for the sign.
        this.number = number;
    }

    @Override
    public String getPostDial() {
        return getParameter("postd");
    }

    @Override
    public void setPostDial(String postDial) throws ParseException {
        storeParameter("postd", postDial);
    }

    @Override
    public String getIsdnSubAddress() {
        return getParameter("isub");
    }

    @Override
    public void setIsdnSubAddress(String isub) throws ParseException {
        storeParameter("isub", isub);
    }

    @Override
    public String getPhoneContext() {
        return getParameter("phone-context");
    }

    @Override
    public void setPhoneContext(String phoneContext) throws ParseException {
        storeParameter("phone-context", phoneContext);
    }

    @Override
    public String getScheme() {
        return TEL_SCHEME;
    }

    @Override
    public boolean isSipURI() {
        return false;
    }

    @Override
    public EncodeBuffer encode(EncodeBuffer buffer) {
        buffer.append(TEL_SCHEME).append(':');
        if (global) {
            buffer.append('+');
        }
        buffer.append(number);
        // The parameters inherited from GenericUri are cast to AbstractSipObject so they can
        // append themselves after the number.
        return ((AbstractSipObject) parameters).encode(buffer);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TelUri)) {
            return false;
        }
        TelUri that = (TelUri) other;
        // The number compares case-sensitively, and super.equals covers what GenericUri holds.
        return global == that.global && number.equals(that.number) && super.equals(that);
    }

    @Override
    public TelUri clone() {
        return new TelUri(this);
    }
}
