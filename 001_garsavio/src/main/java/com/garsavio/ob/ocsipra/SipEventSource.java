/*
 * Keeps the product and comment tokens as strings in their order and writes them joined by single
 * spaces.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Base of Server and User-Agent: a list of products ("name/version") and comments ("(text)"),
 * written separated by spaces.
 */
public abstract class SipEventSource extends BaseHeader {
    private List<String> products = new ArrayList<String>();

    protected SipEventSource(String name) {
        super(name);
    }

    protected SipEventSource(SipEventSource other) {
        super(other);
        // Copies the list, so products added to a clone do not appear in the original.
        this.products = new ArrayList<String>(other.products);
    }

    public ListIterator getProduct() {
        // The iterator works on the live list, so changes made through it change this header.
        return products.listIterator();
    }

    public void setProduct(List product) throws ParseException {
        products = new ArrayList<String>(product);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SipEventSource && super.equals(other) && products.equals(((SipEventSource) other).products);
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        // For ["Foo/1.0", "(test)"] this writes "Foo/1.0 (test)"; an empty list writes nothing.
        for (int i = 0; i < products.size(); i++) {
            if (i > 0) {
                buffer.append(' ');
            }
            buffer.append(products.get(i));
        }
        return buffer;
    }
}
