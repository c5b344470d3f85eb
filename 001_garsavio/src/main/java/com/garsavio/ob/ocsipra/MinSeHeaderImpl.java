/*
 * Min-SE header carrying a minimum session interval in seconds plus inherited parameters. The
 * public constructor and setInterval apply the 90-second floor, while the copy constructor and
 * setValueFromHeader copy the interval directly.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.HeaderObject;
import com.garsavio.javax.sip.sessiontimer.MinSEHeader;

import java.text.ParseException;

import javax.sip.header.ExtensionHeader;

public class MinSeHeaderImpl extends ParameterizedHeaderBase implements MinSEHeader, ExtensionHeader {

    private int interval;

    @SuppressWarnings( { "UnusedDeclaration" } )
	public MinSeHeaderImpl(int seconds) {
        super("Min-SE");
        setInterval(seconds);
    }

    protected MinSeHeaderImpl(MinSeHeaderImpl impl) {
        super(impl);
        this.interval = impl.interval;
    }

    @Override
	public MinSeHeaderImpl clone() {
        return new MinSeHeaderImpl(this);
    }

    /**
     * Get the delta-seconds value.
     */
    public int getInterval() {
        return interval;
    }

    /**
     * Sets the minimum session interval in seconds. The minimum allowed value is 90 seconds.
     */
    public void setInterval(int seconds) throws IllegalArgumentException {
        // For example, 60 throws and 90 is accepted; the public constructor goes through this
        // check too.
        if( seconds < 90 )
            throw new IllegalArgumentException( "interval must be at least 90s" );

        this.interval = seconds;
    }

 	@Override
	public EncodeBuffer encodeBody(EncodeBuffer writer) {
        // The number is written before the base class appends its parameters, so 120 encodes as
        // "120" followed by any parameters.
        writer.append( String.valueOf( interval ) );
 		return super.encodeBody(writer);
 	}

    @Override
    protected void setValueFromHeader( HeaderObject header ) throws ParseException {
        super.setValueFromHeader( header );
        // The interval is copied without the 90-second check and needs the source to be a
        // MinSeHeaderImpl, or the cast fails.
        this.interval = ( (MinSeHeaderImpl)header ).interval;
    }

}
