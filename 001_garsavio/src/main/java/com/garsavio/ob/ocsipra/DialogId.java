package com.garsavio.ob.ocsipra;

import java.io.DataInput;
import java.io.IOException;

/**
 * The half key of a dialog, before the other side's tag is known: Call-ID and the From tag, which
 * is the remote tag on the server side and the local tag on the client side.
 */
final class DialogId extends HalfDialogKey
{
    DialogId(String callId, String tag, boolean server)
    {
        super(callId, server ? null : tag, server ? tag : null);
    }

    DialogId(DataInput in) throws IOException
    {
        super(in);
    }
}
