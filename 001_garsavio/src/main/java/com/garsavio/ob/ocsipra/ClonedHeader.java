/*
 * Half-dialog key for a cloned dialog that keeps the source Call-ID; the random tag becomes the
 * local tag if the source has a remote tag, otherwise the remote tag.
 */
package com.garsavio.ob.ocsipra;

import java.io.DataInput;
import java.io.IOException;

final class ClonedHeader extends HalfDialogKey
{
    ClonedHeader(DialogId clonedFrom, String randomTag)
    {
        this(clonedFrom.getCallId(), clonedFrom.hasRemoteTag() ? randomTag : clonedFrom.getLocalTag(), clonedFrom.hasRemoteTag() ? clonedFrom.getRemoteTag() : randomTag);
    }

    ClonedHeader(String callId, String localTag, String remoteTag)
    {
        super(callId, localTag, remoteTag);
    }

    ClonedHeader(DataInput in) throws IOException
    {
        super(in);
    }

    /**
     * This key type does not need a value.
     */
    @Override
    protected boolean isValueRequired()
    {
        return false;
    }
}
