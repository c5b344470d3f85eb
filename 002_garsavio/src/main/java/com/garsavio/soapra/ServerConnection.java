package com.garsavio.soapra;

import com.garsavio.slee.resources.http.HttpResponse;
import com.garsavio.slee.resources.http.transport.HttpMessageImpl;
import com.garsavio.slee.resources.http.transport.HttpRequestImpl;
import com.garsavio.slee.resources.http.transport.HttpResponseImpl;
import com.garsavio.slee.resources.http.transport.stats.HttpStats;
import com.garsavio.slee.resources.http.transport.stats.ServerStats;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Class for managing an incoming connection from an HTTP client.
 */
class ServerConnection extends HttpConnectionHandler
{
  // -- Constructor ----------------------------------------------------------

  ServerConnection(ConnectionContext serverConfig,
                   ServerStats serverStats,
                   TracerFactory tracerFactory,
                   SelectorThread selectorThread,
                   SocketChannel channel,
                   IncomingConnectionManager listener,
                   int connectionId,
                   Timer timer) throws IOException
  {
    // The tracer is prefixed with the connection id so that trace lines from concurrent
    // connections can be told apart.
    super(serverConfig,
          serverStats,
          // create tracer
          new PrefixedTracer(tracerFactory.createTracer("http.incoming"), Integer.toString(connectionId)),
          selectorThread, channel, true);

    this.listener = listener;
    this.connectionId = connectionId;

    this.timer = timer;
  }

  // -- Protected Methods ---------------------------------------------------
  
  @Override
  public void start()
  {
    super.start();
 
    // scheduleIdleTimeout asserts that this lock is held, so the first idle check is armed under
    // it.
    synchronized (this)
    {
      scheduleIdleTimeout(serverConfig.getIdleTimeout());
    }

    // Update stats
    getServerStats().incrementConnectionsOpened(1);
  }

  @Override
  protected void processConnectionEstablished()
  {
    // ignore
  }
  
  
  @Override  
  public void closeImpl()
  {
    super.closeImpl();
    
    // This runs without this connection's lock, so the listener is called without holding it.
    assert (!Thread.holdsLock(this));
    
    // Remove ourself from the parent listener's list
    listener.removeConnection(connectionId);
  }
  
  @Override
  protected void onConnectFailed(IOException e)
  {
    // ignore
  }
  
  // -- Package Private Methods --------------------------------------------

  /**
   * Returns the server assigned identifier for this connection.
   *
   * @return The server assigned identifier for this connection.
   */
  int getConnectionId()
  {
    return connectionId;
  }
  
  @Override
  protected HttpMessageImpl parseHeader(String startLine)
  {
    return HttpMessageParser.parseRequest(this, startLine);
  }
  
  @Override
  protected void dispatchMessage(HttpMessageImpl message)
  {
    // parseHeader only produces requests on this side, so the cast in the listener call below
    // holds.
    assert (message instanceof HttpRequestImpl);
    
    if (tracer.isFinestEnabled())
      tracer.finest("processMessage(): " + message);

    // Handle expecting
    if (message.getHeader("expect") != null)
    {
      // Any request carrying an Expect header gets a 417 and is never passed to the listener. The
      // reply is queued behind earlier requests like any other.
      processMessageError(new HttpResponseImpl(417, "expectation failed"));
      return;
    }

    // Anything other than HTTP/1.1, or an explicit "Connection: close", ends the connection after
    // this response.
    if ((message.getVersion() != HttpVersion.HTTP_1_1) ||
        "close".equalsIgnoreCase(message.getHeader("Connection")))
    {
      // No more request from this client after we write out our response.
      closeAfterResponse = true;
    }

    // Set up ids
    RequestId requestId = new RequestId(true, connectionId, ++requestCounter);

    if (tracer.isFinestEnabled())
      tracer.finest("processMessage(): putting it on the queue with request ID " + requestId);

    // Activity begins at this point, we create the request timeout
    // timer and update the idle timeout.
    long requestTimeout = serverConfig.getOpenedTime();

    synchronized (this)
    {
      // This is a no-op while a check is already pending. That check reschedules itself for the
      // next live request.
      scheduleRequestTimeout(requestTimeout, TimeUnit.MILLISECONDS);

      // Requests are queued in arrival order, and flushOutput writes responses strictly in this
      // order. The timeout is kept in nanoseconds.
      pendingRequests.addLast(new PendingRequest(requestId, requestTimeout, TimeUnit.MILLISECONDS, message.getVersion()));
      
      // Update "request active" stats
      getServerStats().incrementRequestsActive(1);
      
      // Update idle timeout
      abortOnWriteOverflow();
    }

    if (tracer.isFinestEnabled())
      tracer.finest("processMessage(): notifying our parent");

    // Notify the parent of the received request
    listener.incomingRequest(requestId, (HttpRequestImpl)message);
  }

  /**
   * Locally generated errors are queued as pre-answered entries. They keep response order with
   * requests already in flight.
   */
  @Override
  protected synchronized void processMessageError(HttpResponseImpl response)
  {
    if (tracer.isFinestEnabled())
      tracer.finest("processMessageError(): " + response);

    // Update stats
    getServerStats().incrementErrorsRx(1);

    // Discard any further requests
    if (closeAfterResponse)
      return;
  
    // After a fatal error this response is the last one, and the connection closes once it is
    // written.
    if (response.hasFatalErrors())
      closeAfterResponse = true;
    
    // Create a response object with no request ID so that it is delivered in sequence
    PendingRequest request = new PendingRequest(null, -1, null, HttpVersion.HTTP_1_1);
    // A null request id never matches in sendResponse, and the -1 timeout means the entry never
    // times out.
    request.setResponse(response);
    pendingRequests.addLast(request);
    
    // Update "request active" stats
    getServerStats().incrementRequestsActive(1);
    
    // Update idle timeout
    abortOnWriteOverflow();
    
    flushOutput();
  }

  @Override
  protected synchronized void onInputClosed()
  {
    // This is called under the lock, so pendingRequests cannot change while we decide.
    tracer.finest("processReadEOF()");

    // Chain
    super.onInputClosed();

    // See if there's nothing else to do
    if (pendingRequests.isEmpty() && !isOutputClosed())
    {
      // Nothing to do - just close.
      closeOutput();
    }
  }
  
  @Override
  protected void onWriteError(IOException e)
  {
    if (tracer.isFinestEnabled())
      tracer.finest("processWriteError()", e);

    // Update stats
    getServerStats().incrementErrorsTx(1);
  }

  /**
   * Schedule a timer that will check for timeouts of pending requests.
   */
  private void scheduleRequestTimeout(long delay, TimeUnit timeUnit)
  {
    // timeoutTask is guarded by this lock. It is cleared again at the start of
    // checkRequestTimeouts.
    assert (Thread.holdsLock(this));
    
    // Already scheduled?
    if (timeoutTask != null)
    {
      return;
    }
    
    // Sanitize params
    if (delay < 0)
      delay = 0;
    
    timeoutTask = new TimerTask()
    {
      @Override
      public void run()
      {
        try
        {
          checkRequestTimeouts();
        }
        catch (Exception e)
        {
          // An exception escaping a task would end the shared java.util.Timer thread and stop
          // timeouts on every connection.
          tracer.severe("Request task error", e);
        }
      }
    };
    
    // Converting to milliseconds truncates, so less than 1 ms of remaining time runs immediately.
    timer.schedule(timeoutTask, timeUnit.toMillis(delay));
  }
  
  /**
   * Schedule a timer that will check for an idle connection and force a disconnect.
   */
  private void scheduleIdleTimeout(long delay)
  {
    assert (Thread.holdsLock(this));
    
    // Already scheduled?
    if (idleTask != null)
      return;
    
    // Sanitize params
    if (delay < 0)
      delay = 0;

    idleTask = new TimerTask()
    {
      @Override
      public void run()
      {
        try
        {
          checkIdleTimeout();
        }
        catch (Exception e)
        {
          tracer.severe("Idle task error", e);
        }
      }
    };

    timer.schedule(idleTask, delay);
  }

  /**
   * This records activity and arms the idle check if none is pending. It must be called under the
   * lock.
   */
  private void abortOnWriteOverflow()
  {
    assert (Thread.holdsLock(this));
    
    // Update idle timeout
    lastActivityTime = System.currentTimeMillis();
    scheduleIdleTimeout(serverConfig.getIdleTimeout());
  }
    
  /**
   * Check pending requests for timeouts, and reschedule a new timer for the next timeout.
   */
  private void checkRequestTimeouts()
  {
    // Timed-out ids are collected under the lock and reported after it is released, so listener
    // callbacks never run holding it.
    ArrayList<RequestId> timedoutRequests = new ArrayList<RequestId>();
    
    synchronized (this)
    {
      // Clearing this first lets scheduleRequestTimeout below arm a fresh task.
      timeoutTask = null;
      
      // Request creation times and timeouts are in nanoseconds
      long now = System.nanoTime();

      for (PendingRequest ph : pendingRequests)
      {
        if (ph.hasTimedOut(now) && !ph.isResponded())
        {
          if (tracer.isFinestEnabled())
            tracer.finest("checkRequestTimeouts(): request " + ph.getRequestId() + " timed out");
          
          // The entry stays in the queue unanswered, so later responses still wait for it.
          // Cancelling its timeout stops it being reported twice.
          timedoutRequests.add(ph.getRequestId());
          
          // Mark response timer inactive.
          ph.cancelTimeout();
        }
      }

      // Push out any responses
      flushOutput();
    
      // Reschedule for next timeout
      for (PendingRequest ph : pendingRequests)
      {
        // Only the first unanswered request with a live timeout, in queue order, sets the next
        // check.
        if (!ph.isResponded() && (ph.getTimeoutNanos() != -1))
        {
          long nextTimeout = ph.remainingNanos(now);
          
          scheduleRequestTimeout(nextTimeout, TimeUnit.NANOSECONDS);
          
          break;
        }
      }
    } // sync
    
    // Notify upstream client of our timeouts
    for (RequestId requestId :  timedoutRequests)
    {
      if (tracer.isFinestEnabled())
        tracer.finest("checkRequestTimeouts(): notifying request timeout of " + requestId);
      
      listener.requestTimeout(requestId);
    }
  }
  
  /**
   * Check if connection timed out and reschedule a timer for the next check.
   */
  private synchronized void checkIdleTimeout()
  {
    // Cleared first so that scheduleIdleTimeout can rearm it.
    idleTask = null;
    long now = System.currentTimeMillis();
    long timeout = serverConfig.getIdleTimeout();
    
    // A connection is idle only with nothing queued. For example, with a 30000 ms timeout and
    // 10000 ms since the last activity, the check is rescheduled for 20000 ms.
    if (pendingRequests.isEmpty() && (now - lastActivityTime) >= timeout)
    {
      if (!isOutputClosed())
      {
        if (tracer.isFinestEnabled())
          tracer.finest("checkIdleTimeout(): connection is idle, closing");
          
        closeOutput();
        
        return;
      }
    }

    // reschedule for the next check
    if (pendingRequests.isEmpty() && !closeAfterResponse && !isOutputClosed())
    {
      scheduleIdleTimeout((lastActivityTime + timeout) - now);
    }
  }
  
  // -- Caller Methods -----------------------------------------------------

  public synchronized boolean sendResponse(RequestId requestId, HttpResponse response)
  {
    if (tracer.isFinestEnabled())
      tracer.finest("sendResponse(" + requestId + "," + response.getStatusCode() + "," + response.getStatusReason() + ")");
    
    // Sanitize response
    response.removeHeader("content-length");
    response.removeHeader("connection");

    // Match to the pending request
    boolean matched = false;
    
    for (PendingRequest pending : pendingRequests)
    {
      if (requestId.equals(pending.getRequestId()))
      {
        // Returns false for an unknown id, a second response to the same request, or a request
        // already flushed or discarded.
        matched = true;
        
        // Check for duplicate
        if (pending.isResponded())
          return false;
        
        // Use the request's HTTP version
        response.setVersion(pending.getVersion());
        
        // Save the response
        pending.setResponse(response);
        
        // Update stats
        getServerStats().sampleResponseTime(System.nanoTime() - pending.createdNanos);
        
        break;
      }
    }

    if (!matched)
      return false;

    // Push out any waiting responses
    flushOutput();

    return true;
  }
  
  
  // -- Private Methods -----------------------------------------------------
  
  private synchronized void flushOutput()
  {
    boolean remainingWritten = false;
    
    // Once output is closed, every queued entry is dropped and the active-request count is reduced
    // by the same number.
    if (isOutputClosed())
    {

      // Update "request active" stats
      getServerStats().incrementRequestsActive(-(pendingRequests.size()));
      
      pendingRequests.clear();  // writes will be no-op
      
      return;
    }
    
    for (Iterator<PendingRequest> phIter = pendingRequests.iterator(); phIter.hasNext();)
    {
      PendingRequest pending = phIter.next();
      
      // Responses go out in request order, so one unanswered request blocks everything queued
      // behind it.
      if (!pending.isResponded())
      {
        // Responses are delivered in request order, so wait for
        // this one before writing any later ones.
        return;
      }
      
      // Remove the current request
      phIter.remove();
      
      // Update "request active" stats
      getServerStats().incrementRequestsActive(-1);
       
      // The last queued response after the client has closed its input also closes the connection.
      boolean responseClose = closeAfterResponse || (pendingRequests.isEmpty() && isInputClosed());
      
      // Complete a pair
      ByteBuffer headerBuffer = buildHeaders(pending.response, responseClose);
      ByteBuffer contentBuffer = pending.response.getContentBuffer();

      if (tracer.isFinestEnabled())
        tracer.finest("flushOutput(): pushing response for request " + pending.getRequestId() +
                      " to write queue: " + headerBuffer + "," + contentBuffer);

      // Push onto our pending queue
      if (contentBuffer != null)
      {
        writeBuffers(new ByteBuffer[] { headerBuffer, contentBuffer });
      }
      else
      {
        write(headerBuffer);
      }

      // We have now written some bytes
      remainingWritten = true;
      
      if (responseClose)
      {
        // close the connection after writing final response to the client
        if (tracer.isFinestEnabled())
          tracer.finest("flushOutput(): closing down");
        
        closeOutput();
        
        // Entries after a closing response stay queued. The next flush discards them through the
        // output-closed branch.
        break;
      }
    }
    
    // Set up idle timeout
    if (remainingWritten)
      abortOnWriteOverflow();
  }

  

  /**
   * Returns a byte buffer containing all the header for the specified response and body.
   */
  private ByteBuffer buildHeaders(HttpResponse response, boolean responseClose)
  {
    HttpResponseImpl responseImpl = (HttpResponseImpl)response;
    StringBuffer responseBuf = responseImpl.encodeHeader();
    
    // add the Server header
    if (response.getHeader("server") == null)
    {
      responseBuf.append("Server: ").append(listener.getServerName()).append("\r\n");
    }
    
    // Add the Date header
    if (response.getHeader("date") == null)
    {
      responseBuf.append(dateFormat.format(new Date()));
    }
    
    // handle the connection header
    if (responseClose && (responseImpl.getVersion() == HttpVersion.HTTP_1_1))
      responseBuf.append("Connection: close\r\n");
    
    // add Content-Length unless another transfer encoding is used
    String transferEncoding = response.getHeader("transfer-encoding");
    // Content-Length is written for identity or absent transfer encoding. Any other encoding is
    // left to frame the body itself.
    if ((transferEncoding == null) || transferEncoding.equals("identity"))
    {
      int contentLength = response.getContentLength();
      responseBuf.append("Content-Length: ").append(contentLength).append("\r\n");
    }
    
    // The blank line ends the header block.
    responseBuf.append("\r\n");
    
    return ASCII.encode(CharBuffer.wrap(responseBuf));
  }

  protected ServerStats getServerStats()
  {
    return (ServerStats)super.getStats();
  }
  
  @Override
  protected HttpStats getStats()
  {
    // Callers of getStats receive the same ServerStats that the server-specific methods use.
    return getServerStats();
  }  
  
  // -- Private Classes -------------------------------------------------------

  private static class PendingRequest
  {
    private final RequestId requestId;
    private final long createdNanos;
    private long timeoutNanos;
    private HttpVersion version;
    
    HttpResponse response;

    /**
     * Constructor.
     * @param requestId the RequestId associated with this response.  Can be null if there is no request associated with the response.
     */
    PendingRequest(RequestId requestId, long timeout, TimeUnit timeUnit, HttpVersion version)
    {
      this.requestId = requestId;
      this.createdNanos = System.nanoTime();
      // For example, 5000 ms becomes 5,000,000,000 ns.
      this.timeoutNanos = (timeout != -1) ? timeUnit.toNanos(timeout) : -1;
      this.version = version;
    }
    
    RequestId getRequestId()
    {
      return requestId;
    }
    
    HttpVersion getVersion()
    {
      return version;
    }
    
    boolean isResponded()
    {
      return response != null;
    }

    void setResponse(HttpResponse response)
    {
      this.response = response;
    }
      
    long getTimeoutNanos()
    {
      return timeoutNanos;
    }

    long remainingNanos(long now)
    {
      // For example, a 5 s timeout created 2 s ago leaves 3 s. The result is negative once
      // overdue, and -1 when there is no timeout.
      return (timeoutNanos != -1) ? timeoutNanos - (now - createdNanos) : -1;
    }
    
    void cancelTimeout()
    {
      timeoutNanos = -1;
    }
    
    boolean hasTimedOut(long now)
    {
      if (timeoutNanos != -1)
      {
        // Comparing elapsed differences of System.nanoTime keeps this correct across counter
        // wraparound. Hitting the deadline exactly does not count as timed out.
        return (now - createdNanos) > timeoutNanos;
      }
      
      return false;
    }
  }  
  // -- Private Variables ---------------------------------------------------
  
  
  // The parent IncomingConnectionManager
  private final IncomingConnectionManager listener;

  // The unique identifier for this connection.
  private final int connectionId;
  
  // Timer for request and idle timeouts
  private final Timer timer;
  
  // Timed task for checking timeouts and other events for requests
  private TimerTask timeoutTask;
  
  // Timed task for checking for when this connection has become idle
  private TimerTask idleTask;
  
  // The time at which this connection was last active.
  private long lastActivityTime;
  
  // The ordered queue of pending requests
  private final LinkedList<PendingRequest> pendingRequests = new LinkedList<PendingRequest>();

  // Counter for uniquely identifying requests
  private int requestCounter = 0;
  
  // Whether the connection is closed after the next response
  private boolean closeAfterResponse;
}
