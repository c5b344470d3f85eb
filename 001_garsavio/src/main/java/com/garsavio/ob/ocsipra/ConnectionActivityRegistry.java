/*
 * Keeps at most one ConnectionActivity per transport connection in a concurrent map, and gives
 * each new activity an id from a shared atomic counter.
 */
package com.garsavio.ob.ocsipra;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A registry of connection activities, keyed by their connection.
 */
class ConnectionActivityRegistry
{
   public ConnectionActivity createActivity(Connection connection)
   {
      ConnectionActivity connectionActivity = new ConnectionActivity(connection, nextId());
      // putIfAbsent makes the check and the insert one atomic step; on a duplicate the new
      // activity is dropped, but its id has already been taken from the counter.
      if (activities.putIfAbsent(connection, connectionActivity) != null) {
         throw new IllegalStateException("Connection activity for " + connection + " already assigned");
      }
      return connectionActivity;
   }

   public ConnectionActivity removeActivity(ConnectionActivity activity)
   {
      return activities.remove(activity.getTransportConnection());
   }

   public ConnectionActivity getActivity(Connection connection)
   {
      return activities.get(connection);
   }

   /**
    * Hands every registered activity to the resource adaptor and removes nothing itself; iteration
    * over a ConcurrentHashMap is weakly consistent, so entries added meanwhile may or may not be
    * visited.
    */
   void clearAll(AbstractSipResourceAdaptor ra)
   {
      for (ConnectionActivity activity : activities.values()) {
         ra.processConnectionActivity(activity);
      }
   }

   // Private

   private final ConcurrentMap<Connection, ConnectionActivity> activities = new ConcurrentHashMap<Connection, ConnectionActivity>();

   private int nextId()
   {
      return idCounter.getAndIncrement();
   }

   private AtomicInteger idCounter = new AtomicInteger(0);

}
