package com.garsavio.ob.ocsipra;

import java.text.ParseException;
import java.util.Iterator;

import javax.sip.header.Parameters;

/**
 * This adds NameValue support to Parameters.
 */
public interface NameValueParameters extends Parameters
{
    /**
     * Return a NameValue for the given key.
     */
    public NameValue getNameValue(String key);

    /**
     * Add a name-value parameter.
     */
    public void setNameValue(NameValue nameValue) throws ParseException;

    /**
     * Returns an iterator over the NameValue parameters ({@link NameValue}).
     */
    public Iterator<NameValue> getNameValues();

    /**
     * Fix up compatibility issue with super, while keeping parametrization.
     */
    @Override
    public Iterator<String> getParameterNames();

    /**
     * Fix up compatibility issue with super, while keeping parametrization.
     */
    public NameValueParameters clone();
}
