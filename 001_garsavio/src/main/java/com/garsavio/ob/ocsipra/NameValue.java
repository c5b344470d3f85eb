package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Concrete class for name-value pairs.
 * The value is always a string - an unspecified value is stored as the empty string.
 */
public class NameValue extends AbstractSipObject {

    /**
     * Create a new NameValue object.
     *
     * @param key the name.
     * @param value the value.
     */
    public NameValue(String key, String value) {
        this(key, value, false);
    }

    /**
     * Create a new NameValue object - with an option to control the quotation of the value.
     *
     * @param key the name.
     * @param value the value.
     * @param quoteValue When true, the value is surrounded by quotes during encoding.
     */
    public NameValue(String key, String value, boolean quoteValue) {
        if (key == null) {
            // A null key is rejected at once; a null value becomes EMPTY_VALUE.
            throw new NullPointerException("key");
        }
        this.key = key;
        setValue(value);
        this.quoteValue = quoteValue;
    }

    protected NameValue(NameValue orig) {
        this.key = orig.key;
        this.value = orig.value;
        this.quoteValue = orig.quoteValue;
    }

    /**
     * Return a copy of this object.
     *
     * @return a new object that is a copy of this one.
     */
    @Override
    public NameValue clone() {
        return new NameValue(this);
    }

    /**
     * Equality check for NameValue objects.
     *
     * @param obj the object to check.
     * @return true if obj is a NameValue object and its fields match those of this object; false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NameValue) {
            NameValue nameValue = (NameValue) obj;
            // Keys compare case-insensitively and values case-sensitively.
            return this == nameValue
                    || ((key == nameValue.key || this.key.equalsIgnoreCase(nameValue.key))
                    && (value == nameValue.value || value.equals(nameValue.value)));
        }
        return false;
    }

    /**
     * Encode the name-value pair.
     *
     * @param buffer the buffer to append to.
     * @return the buffer parameter.
     */
    @Override
    public EncodeBuffer encode(EncodeBuffer buffer) {
        buffer.append(key);

        // The value is written unless it is unset and unquoted. Key "lr" with no value encodes as
        // lr; the same key with quoting on encodes as lr="".
        if (quoteValue || value != EMPTY_VALUE) {

            buffer.append('=');
            encodeValue(buffer);
        }

        return buffer;
    }

    /**
     * Encode just the value of this name-value pair.
     * 
     * @param buffer the buffer to append to.
     * @return the buffer parameter.
     */
    public EncodeBuffer encodeValue(EncodeBuffer buffer) {
        return quoteValue ? buffer.append('"').append(value).append('"') : buffer.append(value);
    }

    /**
     * Retrieve the name of this name-value pair.
     *
     * @return the name.
     */
    public String getName() {
        return key;
    }

    /**
     * Retrieve the value of this name-value pair.
     *
     * @return the value; empty if the value was unspecified.
     */
    public String getValue() {
        return value;
    }

    /**
     * Retrieve the encoded value of this name-value pair.
     *
     * @return the value, quoted if quoting is enabled.
     */
    public String getEncodedValue() {
        return encodeValue(new StringEncodeBuffer()).toString();
    }

    /**
     * Specify whether or not the value is quoted.
     *
     * @param quoteValue quote the value when encoding when true.
     */
    public void setQuoteValue(boolean quoteValue) {
        this.quoteValue = quoteValue;
    }

    /**
     * Set the value of this name-value pair.
     *
     * @param value the new value.  An empty String or null results in no value.
     */
    public void setValue(String value) {
        // Normalising to the EMPTY_VALUE instance is what lets encode test for "no value" by
        // reference.
        this.value = value == null || value.length() == 0 ?  EMPTY_VALUE : value;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A deserialised empty string is a new instance, so it is swapped back to EMPTY_VALUE to
        // keep the reference test in encode working.
        if (value.length() == 0) {
            value = EMPTY_VALUE;
        }
    }

    private final String key;
    private String value;
    private boolean quoteValue = false;

    public static final String EMPTY_VALUE = "";
}
