package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;
import javax.sip.header.WarningHeader;

/**
 * Warning header body made of code, agent and quoted text. For example, code 399, agent "host" and
 * text "x" encode as 399 host "x".
 */
public class WarningHeaderImpl extends BaseHeader implements WarningHeader
{
    public WarningHeaderImpl(int code, String agent, String text) throws ParseException, InvalidArgumentException
    {
        super(WarningHeader.NAME);
        // setCode runs first, so an out-of-range code throws before agent or text is set.
        setCode(code);
        setAgent(agent);
        setText(text);
    }

    protected WarningHeaderImpl(WarningHeaderImpl h)
    {
        super(h);
        agent = h.agent;
        code = h.code;
        text = h.text;
    }

    @Override
    public WarningHeaderImpl clone()
    {
        return new WarningHeaderImpl(this);
    }

    /**
     * Gets the agent field of the WarningHeader. This value identifies
     * the entity the generated the warning header. This string is of the
     * form <taqid1> '''.''' <taqid2> '''.''' ... '''.''' <taqidn>
     * @return the agent value for this warning header
     */
    public String getAgent()
    {
        return agent;
    }

    /**
     * Sets the agent field of the WarningHeader.
     * @param agent The new agent value. This should not be null.
     * @exception ParseException which signals that an error has been
     * reached unexpectedly while attempting to set the agent.
     */
    public void setAgent(String agent) throws ParseException
    {
        this.agent = agent;
    }

    /**
     * Gets the text field of the WarningHeader. This value is normally
     * a quoted string that describes the error that occurred.
     * @return the warning text for this warning header
     */
    public String getText()
    {
        return text;
    }

    /**
     * Sets the text field on the WarningHeader.
     * @param text The new text value for this warning header.
     * This should be a quoted string.
     * @exception ParseException which signals that an error has been
     * reached unexpectedly while attempting to set the text value.
     */
    public void setText(String text) throws ParseException
    {
        this.text = text;
    }

    /**
     * Gets the numeric warning code value
     * @return the warning code.
     */
    public int getCode()
    {
        return code;
    }

    /**
     * Sets the numeric warning code value
     * @param code Any three digit code
     * @exception InvalidArgumentException if supplied value is outside
     * the range 0 to 999.
     */
    public void setCode(int code) throws InvalidArgumentException
    {
        if (code < 0 || code > 999) {
            throw new InvalidArgumentException("Invalid warning-code: " + code);
        }
        this.code = code;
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
        if (obj instanceof WarningHeaderImpl) {
            WarningHeaderImpl other = (WarningHeaderImpl)obj;
            // Only code, agent and text are compared; nothing held by BaseHeader takes part.
            return code == other.code && agent.equals(other.agent) && text.equals(other.text);
        }
        return false;
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer)
    {
        // String.valueOf does not pad, so code 7 is written as "7", not "007".
        buffer.append(String.valueOf(code));
        buffer.append(' ');
        buffer.append(agent);
        buffer.append(' ');
        // Quotes are added here, so text should be stored without surrounding quotes. Inner quotes
        // are not escaped.
        buffer.append('"');
        buffer.append(text);
        buffer.append('"');
        return buffer;
    }

    // INSTANCE FIELDS ================================================================================================

    private String agent;
    private String text;
    private int code;
}
