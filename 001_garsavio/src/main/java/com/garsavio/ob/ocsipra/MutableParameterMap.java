/*
 * Encodes its name/value entries as the header part of a SIP URI, and copies itself through the
 * copy constructor.
 */
package com.garsavio.ob.ocsipra;

/**
 * The headers of a SIP URI: encoded as "?name=value&name=value".
 */
public class MutableParameterMap extends NameValueList {

    public MutableParameterMap() {
    }

    protected MutableParameterMap(MutableParameterMap other) {
        super(other);
    }

    @Override
    public EncodeBuffer encode(EncodeBuffer buffer) {
        for (int i = 0; i < entries.size(); i++) {
            // An empty map writes nothing; the first entry gets '?' and each later one gets '&'.
            buffer.append(i == 0 ? '?' : '&');
            entries.get(i).encode(buffer);
        }
        return buffer;
    }

    @Override
    public MutableParameterMap clone() {
        return new MutableParameterMap(this);
    }
}
