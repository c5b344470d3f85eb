package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;

import java.text.ParseException;
import java.util.Iterator;

/**
 * Abstract base class for parameterised headers.  Adds support for a set of
 * name/value pairs as parameters and methods for managing those parameters.
 * Subclasses are required to implement clone.
 */
public abstract class ParameterizedHeaderBase extends BaseHeader implements NameValueParameters {
    /**
     * Starts on the shared EMPTY_PARAMETERS constant. The setNameValue and storeParameter methods
     * swap in a fresh NameValueList before the first insert, so those writes never go into the
     * shared instance.
     */
    public ParameterizedHeaderBase(String name) {
        super(name);
        this.parameters = ParameterConstants.EMPTY_PARAMETERS;
    }

    @Override
    public String getParameter(String name) {
        return parameters.getParameter(name);
    }

    @Override
    public void setParameter(String name, String value) throws ParseException {
        // An existing entry is updated in place: the value is changed first, then the subclass
        // hook sees the updated NameValue. A value the hook rejects is taken back.
        NameValue p = parameters.getNameValue(name);

        if (p == null) {
            setNameValue(new NameValue(name, value));
        } else {
            String previous = p.getValue();
            p.setValue(value);
            try {
                parameterUpdated(p);
            } catch (ParseException e) {
                p.setValue(previous);
                throw e;
            }
        }
    }

    @Override
    public final NameValue getNameValue(String name) {
        return parameters.getNameValue(name);
    }

    @Override
    public final void setNameValue(NameValue p) throws ParseException {
        // The hook runs before the parameter is stored. If a subclass throws ParseException here,
        // the container is left unchanged.
        parameterUpdated(p);

        if (parameters == ParameterConstants.EMPTY_PARAMETERS) {
            parameters = new NameValueList();
        }

        parameters.setNameValue(p);
    }

    @Override
    public Iterator<String> getParameterNames() {
        return parameters.getParameterNames();
    }

    @Override
    public void removeParameter(String name) {
        // The hook runs before removal, so a subclass can still read the old value.
        parameterRemoved(name);
        parameters.removeParameter(name);
    }

    protected void parameterUpdated(NameValue p) throws ParseException {
    }

    protected void parameterRemoved(String name) {
    }

    /**
     * This writes directly and skips parameterUpdated. A ParseException while creating or adding a
     * new entry is swallowed, and the parameter is then not stored.
     */
    protected final void storeParameter(String name, String value, boolean quoted) {
        NameValue p = parameters.getNameValue(name);

        if (p == null) {
            if (parameters == ParameterConstants.EMPTY_PARAMETERS) {
                parameters = new NameValueList();
            }

            try {
                parameters.setNameValue(new NameValue(name, value, quoted));
            } catch (ParseException ex) {
            }
        } else {
            p.setValue(value);
            p.setQuoteValue(quoted);
        }
    }

    protected final void storeParameter(String name, String value) {
        storeParameter(name, value, false);
    }

    protected final void deleteParameter(String name) {
        parameters.removeParameter(name);
    }

    @Override
    public Iterator<NameValue> getNameValues() {
        return parameters.getNameValues();
    }

    @Override
    public boolean equals(Object o) {
        // Only the parameter containers are compared here; nothing else from BaseHeader takes
        // part.
        if (o instanceof ParameterizedHeaderBase) {
            return this == o || parameters.equals(((ParameterizedHeaderBase) o).parameters);
        } else {
            return false;
        }
    }

    @Override
    public abstract ParameterizedHeaderBase clone();

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer data) {
        // Every container, the empty constant included, is a NameValueList.
        return ((AbstractSipObject) parameters).encode(data);
    }

    @Override
    protected void setValueFromHeader(HeaderObject h) throws ParseException {
        super.setValueFromHeader(h);
        // The argument must be a ParameterizedHeaderBase, or a ClassCastException is thrown. The
        // parameters are cloned so the two headers do not share entries.
        parameters = ((ParameterizedHeaderBase) h).parameters.clone();
    }

    protected ParameterizedHeaderBase(ParameterizedHeaderBase h) {
        super(h);
        // The clone keeps parameter changes on the copy from reaching the original.
        parameters = h.parameters.clone();
    }

    private NameValueParameters parameters;
}
