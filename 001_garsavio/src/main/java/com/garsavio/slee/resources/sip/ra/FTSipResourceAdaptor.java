package com.garsavio.slee.resources.sip.ra;

import com.garsavio.ob.ocsipra.AbstractSipResourceAdaptor;
import com.garsavio.ob.ocsipra.ActivityAdopter;
import com.garsavio.ob.ocsipra.DialogResourceAdaptor;
import com.garsavio.ob.ocsipra.DialogStateStore;
import com.garsavio.ob.ocsipra.Facilities;
import com.garsavio.ob.ocsipra.SipConfiguration;
import com.garsavio.rhino.facilities.replicatedstorage.ReplicatedStorage;
import com.garsavio.rhino.resourceadaptor.ReplicatingResourceAdaptor;

import javax.sip.SipException;
import javax.slee.resource.ActivityHandle;
import javax.slee.resource.ConfigProperties;
import javax.slee.resource.InvalidConfigurationException;

/**
 * Extends the SIP resource adaptor adding support for adopting activities.
 *
 */
public class FTSipResourceAdaptor extends DialogResourceAdaptor implements ReplicatingResourceAdaptor
{
  ReplicatedStorage replicatedStorage;

  private boolean replicatedDialogSupport = false;

  @Override
  public void raConfigure(ConfigProperties properties)
  {
    // Assigned before super.raConfigure runs, so it is already set while the superclass continues
    // configuring.
    this.replicatedStorage = Facilities.replicatedStorage.get(properties).getReplicatedStorage("dialogs");

    super.raConfigure(properties);
  }

  @Override
  public void raVerifyConfiguration(ConfigProperties properties) throws InvalidConfigurationException
  {
    // ensure valid configuration setting value
    SipConfiguration.REPLICATED_DIALOG_SUPPORT.getChecked(properties);

    super.raVerifyConfiguration(properties);
  }

  @Override
  public void loadConfiguration(ConfigProperties configProperties)
  {
    // let the superclass load its configuration first
    super.loadConfiguration(configProperties);
    // Read after the superclass load. It stays false until this runs, and createActiveEntity
    // depends on it.
    replicatedDialogSupport = SipConfiguration.REPLICATED_DIALOG_SUPPORT.get(configProperties);
  }

  @Override
  public AbstractSipResourceAdaptor createActiveEntity() throws SipException
  {
    if (!replicatedDialogSupport)
    {
      return super.createActiveEntity();
    }
    else
    {
      getRaTracer().info("replicated dialog activity support enabled");
      ActivityAdopter activityAdopter = new ActivityAdopter(this);
      // The adopter and its dialog store reference each other, so the adopter is built first.
      activityAdopter.setDialogRegistry(new DialogStateStore(activityAdopter, replicatedStorage));
      return activityAdopter;
    }
  }

  public void adoptActivities(ActivityHandle[] handles)
  {
    // When disabled, handed-over activities are ended here rather than kept. When enabled, the
    // cast holds because createActiveEntity then returns an ActivityAdopter.
    if (!replicatedDialogSupport)
    {
      // If replicated dialog support is not enabled, end these activities in this RA
      for (int i = 0; i < handles.length; i++)
      {
        getActiveEntity().endActivity(handles[i]);
      }
    }
    else
    {
      ((ActivityAdopter)getActiveEntity()).adoptActivities(handles);
    }
  }

  public boolean getReplicatedDialogSupport()
  {
    return replicatedDialogSupport;
  }
}
