/*
 * Describes one connection's settings and counters through abstract getters, and adds two partial
 * placeholder bases that answer -1 or null for some of them. Concrete subclasses supply every
 * getter still left abstract. Callers can check isNullContext or isUnbound before trusting the
 * values. The stats getters default to shared no-op recorders.
 */
package com.garsavio.soapra;

import com.garsavio.slee.resources.http.transport.stats.ClientStats;
import com.garsavio.slee.resources.http.transport.stats.ServerStats;

import java.net.InetSocketAddress;

/**
 * Contains context about a client connection perspective, whether on the server or the client side.
 */
public abstract class ConnectionContext
{
  public abstract InetSocketAddress getRemoteAddress();
  public abstract long getOpenedTime();
  public abstract long getIdleTimeout();
  public abstract int getMaxRequestsPerConnection();
  public abstract long getBytesRead();
  public abstract long getBytesWritten();
  public abstract int getPendingCount();
  public abstract long getReadTimeout();
  public abstract long getWriteTimeout();
  public abstract int getOutstandingCount();
  public abstract String getRemoteHost();
  public abstract String getLocalHost();

  
  public boolean isNullContext()
  {
    return false;
  }

  public boolean isUnbound()
  {
    return false;
  }

  /**
   * Defaults to the no-op recorder, so callers can record figures without a null check; a subclass
   * that collects real figures must override this.
   */
  public ServerStats getServerStats()
  {
    return ServerStats.NO_OP;
  }

  /**
   * The peer name is ignored here; every peer gets the same no-op client recorder.
   */
  public ClientStats getClientStats(String remotePeerName)
  {
    return ClientStats.NO_OP;
  }
  

  
  /**
   * Still abstract: remote address, opened time, idle timeout, outstanding count and local host
   * are left to subclasses, while the -1 and null answers below mark values this context does not
   * have.
   */
  public static abstract class NullServerContext extends ConnectionContext
  {
    public int getMaxRequestsPerConnection()
    {
      return -1;
    }
  
    public long getBytesRead()
    {
      return -1;
    }
  
    public long getBytesWritten()
    {
      return -1;
    }
  
    public int getPendingCount()
    {
      return -1;
    }
    public long getReadTimeout()
    {
      return -1;
    }
  
    public long getWriteTimeout()
    {
      return -1;
    }
  
    public String getRemoteHost()
    {
      return null;
    }
  
    /**
     * Lets callers tell this placeholder apart, since its -1 counters are not real readings.
     */
    public boolean isNullContext()
    {
      return true;
    }
  }  

  /**
   * Answers -1 or null for address, opened time, idle timeout and local host and reports itself
   * unbound; the other getters stay abstract.
   */
  public static abstract class NullClientContext extends ConnectionContext
  {
    public InetSocketAddress getRemoteAddress()
    {
      return null;
    }
  
    public long getOpenedTime()
    {
      return -1;
    }

    public long getIdleTimeout()
    {
      return -1;
    }
  
    public String getLocalHost()
    {
      return null;
    }
  
    public boolean isUnbound()
    {
      return true;
    }
  }
}
