/*
 * Keeps a URI's ;name=value parameters in a container that starts as the shared
 * ParameterConstants.EMPTY_PARAMETERS and is swapped for a fresh NameValueList on the first
 * insert, so the setters here never write into the shared object. The public setParameter,
 * setNameValue and removeParameter call the parameterUpdated or parameterRemoved hook first, so a
 * subclass hook that throws ParseException leaves the parameters unchanged; storeParameter and
 * deleteParameter skip the hooks.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;
import java.util.Iterator;

import javax.sip.address.URI;

/**
 * Base of the URI classes: a URI with ";name=value" parameters. Subclasses encode the parameters
 * where their syntax puts them, and may watch changes through parameterUpdated and
 * parameterRemoved.
 */
public abstract class GenericUri extends AbstractSipObject implements URI, NameValueParameters {
    /**
     * Starts on the shared empty container, which is replaced before the first insert.
     */
    protected NameValueParameters parameters = ParameterConstants.EMPTY_PARAMETERS;

    protected GenericUri() {
    }

    protected GenericUri(GenericUri other) {
        // Takes a clone of the other URI's container rather than sharing the same object.
        parameters = other.parameters.clone();
    }

    @Override
    public String getParameter(String name) {
        return parameters.getParameter(name);
    }

    @Override
    public void setParameter(String name, String value) throws ParseException {
        NameValue p = parameters.getNameValue(name);
        // A new name goes through setNameValue, so the hook fires once on either path. An existing
        // entry is changed in place only after the hook accepts a fresh NameValue carrying the
        // same name and value.
        if (p == null) {
            setNameValue(new NameValue(name, value));
        } else {
            parameterUpdated(new NameValue(name, value));
            p.setValue(value);
        }
    }

    @Override
    public NameValue getNameValue(String name) {
        return parameters.getNameValue(name);
    }

    @Override
    public void setNameValue(NameValue p) throws ParseException {
        parameterUpdated(p);
        // This check comes after the hook, so a rejected first parameter leaves the URI on the
        // shared empty container.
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
    public Iterator<NameValue> getNameValues() {
        return parameters.getNameValues();
    }

    @Override
    public void removeParameter(String name) {
        // The hook runs even when the name is absent.
        parameterRemoved(name);
        parameters.removeParameter(name);
    }

    /**
     * Stores a parameter without calling parameterUpdated.
     */
    protected void storeParameter(String name, String value, boolean quoted) {
        NameValue p = parameters.getNameValue(name);
        if (p != null) {
            p.setValue(value);
            p.setQuoteValue(quoted);
            return;
        }
        if (parameters == ParameterConstants.EMPTY_PARAMETERS) {
            parameters = new NameValueList();
        }
        try {
            parameters.setNameValue(new NameValue(name, value, quoted));
        } catch (ParseException ignored) {
            // a NameValueList accepts every parameter
        }
    }

    protected void storeParameter(String name, String value) {
        storeParameter(name, value, false);
    }

    protected void deleteParameter(String name) {
        // Unlike removeParameter, this makes no parameterRemoved call.
        parameters.removeParameter(name);
    }

    protected void parameterUpdated(NameValue p) throws ParseException {
    }

    protected void parameterRemoved(String name) {
    }

    @Override
    public boolean equals(Object other) {
        // Only the parameter containers are compared, so two GenericUri objects of different
        // subclasses with equal parameters are equal here unless a subclass overrides this.
        return other instanceof GenericUri && (this == other || parameters.equals(((GenericUri) other).parameters));
    }

    @Override
    public abstract GenericUri clone();
}
