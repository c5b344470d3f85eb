/*
 * Priority header holding its value as a plain string. The copy constructor backs clone, equality
 * compares only the value, and the body is encoded as that string alone.
 */
package com.garsavio.ob.ocsipra;

import java.text.ParseException;

import javax.sip.header.PriorityHeader;

public class GenericHeader extends BaseHeader implements PriorityHeader {

    private String priority;


    /**
     * Constructor.
     *
     * @param priority  priority value
     */
    public GenericHeader( String priority ) throws ParseException {
        super( "Priority" );
        setPriority( priority );
    }

    protected GenericHeader( GenericHeader t ) {
        super( t );
        this.priority = t.priority;
    }

    @Override
    public GenericHeader clone() {
        return new GenericHeader( this );
    }

    /**
     * Stores the value as given with no check, so no ParseException arises here despite the
     * declaration.
     */
    public void setPriority( String priority ) throws ParseException {
        this.priority = priority;
    }

    public String getPriority() {
        return priority;
    }


    @Override
    public boolean equals( Object obj ) {
        if( obj == null ) return false;
        if( obj == this ) return true;
        if( obj instanceof GenericHeader ) {
            GenericHeader that = ( GenericHeader )obj;
            // Base-class state is ignored; two headers are equal when their priority strings are.
            return this.priority.equals( that.priority );
        } else
            return false;
    }


    @Override
    public EncodeBuffer encodeBody( EncodeBuffer writer ) {
        return writer.append( this.priority );
    }

}
