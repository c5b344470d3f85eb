/*
 * Marshals SLEE activity handles to and from data streams but not events: both event methods throw
 * IOException, the size estimates are zero and no event buffer is handed out. A handle is written
 * as a boolean dialog flag followed by the handle's own write output. unmarshalHandle reads that
 * flag first to choose the constructor that consumes the rest, so both sides must keep the same
 * field order.
 */
package com.garsavio.ob.ocsipra;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.slee.resource.ActivityHandle;
import javax.slee.resource.FireableEventType;
import javax.slee.resource.Marshaler;

/**
 * SLEE marshaler implementation.
 */
class ActivityHandleMarshaler implements Marshaler
{
   public int getEstimatedEventSize(FireableEventType aEventID, Object aEvent) {
      return 0;
   }

   public int getEstimatedHandleSize(ActivityHandle aHandle) {
      return 0;
   }

   public ByteBuffer getEventBuffer(FireableEventType aEventID, Object aEvent) {
      return null;
   }

   public void releaseEventBuffer(FireableEventType aEventID, Object aEvent, ByteBuffer aMarshaledData) {
      // nothing to do.
   }

   public void marshalEvent(FireableEventType aEventID, Object aEvent, DataOutput aStream) throws IOException {
      throw new IOException("SIP RA does not support event marshalling");
   }

   public Object unmarshalEvent(FireableEventType aEventID, DataInput aStream) throws IOException {
      throw new IOException("SIP RA does not support event marshalling");
   }

   /**
    * Any handle that is not a DialogActivityHandle is cast to SipActivityHandle, so another handle
    * type fails with ClassCastException after the flag is already written.
    */
   public void marshalHandle(ActivityHandle aHandle, DataOutput aStream) throws IOException {
      boolean isDialog = (aHandle instanceof DialogActivityHandle);
      aStream.writeBoolean(isDialog);
      if (isDialog) {
         ((DialogActivityHandle)aHandle).write(aStream);
      } else {
         ((SipActivityHandle)aHandle).write(aStream);
      }
   }

   public ActivityHandle unmarshalHandle(DataInput aStream) throws IOException {
      boolean isDialog = aStream.readBoolean();
      return isDialog
            ? (DialogActivityHandle)new DialogActivityHandle(aStream)
            : new SipActivityHandle(aStream);
   }
}
