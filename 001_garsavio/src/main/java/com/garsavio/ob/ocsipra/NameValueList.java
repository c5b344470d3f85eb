/*
 * Encodes a parameter list by writing ';' before each entry's own encoding, leaving the buffer
 * untouched when the list is empty; clone builds a copy through the superclass copy constructor.
 */
package com.garsavio.ob.ocsipra;

public class NameValueList extends ParameterizedHeader {

    public NameValueList() {
    }

    protected NameValueList(NameValueList other) {
        super(other);
    }


    @Override
    public EncodeBuffer encode(EncodeBuffer buffer) {
        if (this.entries.isEmpty()) return buffer;
        for (int i = 0; i < entries.size(); i++) {
            buffer.append(';');
            entries.get(i).encode(buffer);
        }
        return buffer;
    }

    @Override
    public NameValueList clone() {
        return new NameValueList(this);
    }
}
