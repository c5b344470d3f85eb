package com.garsavio.ob.ocsipra;

import com.garsavio.rhino.facilities.replicatedstorage.ReplicatedStorage;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;

/**
 * A dialog key: Call-ID, local tag and remote tag, seen from this side of the dialog. A half key
 * (DialogId) knows one tag; a whole key (ClonedHeader) knows both. Keys of either kind are equal
 * when their three values are, so a whole key built from a message finds a dialog stored under
 * another whole key.
 */
abstract class HalfDialogKey implements ReplicatedStorage.Key
{
    private final String callId;
    private final String localTag;
    private final String remoteTag;

    HalfDialogKey(String callId, String localTag, String remoteTag)
    {
        this.callId = callId;
        this.localTag = localTag;
        this.remoteTag = remoteTag;
    }

    /**
     * Reads what write() wrote after its kind flag, which read() has already consumed.
     */
    HalfDialogKey(DataInput in) throws IOException
    {
        this(in.readUTF(), readTag(in), readTag(in));
    }

    /**
     * The half key of a dialog: the tag is the remote (From) tag on the server side and the local
     * (From) tag on the client side.
     */
    static DialogId create(String callId, String tag, boolean server)
    {
        return new DialogId(callId, tag, server);
    }

    /**
     * The whole key that completes a half key with the tag of the response that made the dialog.
     */
    static ClonedHeader withRemoteTag(DialogId key, String tag)
    {
        return new ClonedHeader(key, tag);
    }

    /**
     * The key of a request, received (server) or sent (client). Without a To tag it is a half key.
     */
    static HalfDialogKey fromRequest(Message request, boolean server)
    {
        String callId = ((CallIdHeader)request.getHeader(CallIdHeader.NAME)).getCallId();
        String fromTag = ((FromHeader)request.getHeader(FromHeader.NAME)).getTag();
        String toTag = ((ToHeader)request.getHeader(ToHeader.NAME)).getTag();
        if (toTag == null)
        {
            return create(callId, fromTag, server);
        }
        return server ? new ClonedHeader(callId, toTag, fromTag) : new ClonedHeader(callId, fromTag, toTag);
    }

    /**
     * The key of a response, sent (server) or received (client).
     */
    static ClonedHeader fromResponse(Message response, boolean server)
    {
        String callId = ((CallIdHeader)response.getHeader(CallIdHeader.NAME)).getCallId();
        String fromTag = ((FromHeader)response.getHeader(FromHeader.NAME)).getTag();
        String toTag = ((ToHeader)response.getHeader(ToHeader.NAME)).getTag();
        return server ? new ClonedHeader(callId, toTag, fromTag) : new ClonedHeader(callId, fromTag, toTag);
    }

    static HalfDialogKey read(DataInput in) throws IOException
    {
        return in.readBoolean() ? new DialogId(in) : new ClonedHeader(in);
    }

    void write(DataOutput out) throws IOException
    {
        out.writeBoolean(isValueRequired());
        out.writeUTF(callId);
        writeTag(out, localTag);
        writeTag(out, remoteTag);
    }

    public byte[] getData()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            write(new DataOutputStream(bytes));
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    String getCallId()
    {
        return callId;
    }

    String getLocalTag()
    {
        return localTag;
    }

    String getRemoteTag()
    {
        return remoteTag;
    }

    boolean hasRemoteTag()
    {
        return remoteTag != null;
    }

    /**
     * A half key lacks one of the tags: it names a dialog whose other side has not answered yet.
     */
    boolean isHalfDialog()
    {
        return localTag == null || remoteTag == null;
    }

    /**
     * True for the key of a request sent within a dialog (both tags present).
     */
    boolean isInDialog()
    {
        return !isHalfDialog();
    }

    /**
     * True when every tag the key names must have a value; false for a key whose tags may be
     * empty. write() records it, so that read() rebuilds the same kind of key.
     */
    protected boolean isValueRequired()
    {
        return true;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof HalfDialogKey))
        {
            return false;
        }
        HalfDialogKey key = (HalfDialogKey)other;
        return callId.equals(key.callId) && same(localTag, key.localTag) && same(remoteTag, key.remoteTag);
    }

    @Override
    public int hashCode()
    {
        return (callId.hashCode() * 31 + (localTag == null ? 0 : localTag.hashCode())) * 31
                + (remoteTag == null ? 0 : remoteTag.hashCode());
    }

    @Override
    public String toString()
    {
        return "DialogId[callId=" + callId + ",local=" + localTag + ",remote=" + remoteTag + "]";
    }

    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    private static String readTag(DataInput in) throws IOException
    {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeTag(DataOutput out, String tag) throws IOException
    {
        out.writeBoolean(tag != null);
        if (tag != null)
        {
            out.writeUTF(tag);
        }
    }
}
