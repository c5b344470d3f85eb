/*
 * Holds a single option-tag string for the headers built on it. The constructors set or copy the
 * tag, equality compares tags while ignoring case and then defers to the base header, and the
 * encoded body is the tag text alone.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.header.OptionTag;

abstract class OptionTagHeaderBase extends BaseHeader implements OptionTag
{
    protected OptionTagHeaderBase(String name, String optionTag) throws ParseException
    {
        super(name);
        setOptionTag(optionTag);
    }

    protected OptionTagHeaderBase(OptionTagHeaderBase h)
    {
        super(h);
        this.optionTag = h.optionTag;
    }

    public void setOptionTag(String optionTag) throws ParseException
    {
        this.optionTag = optionTag;
    }

    public String getOptionTag()
    {
        return this.optionTag;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj instanceof OptionTagHeaderBase) {
            OptionTagHeaderBase other = (OptionTagHeaderBase)obj;
            // Case is ignored, so "timer" and "TIMER" match. The tag check runs first, and a null
            // tag on this side throws NullPointerException.
            return this.optionTag.equalsIgnoreCase(other.optionTag) && super.equals(other);
        }
        return false;
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer)
    {
        return buffer.append(optionTag);
    }

    // INSTANCE FIELDS ================================================================================================

    private String optionTag;
}
