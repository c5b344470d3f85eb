/*
 * Runs one SIP-and-STUN connection over a TLS socket, either accepted from a peer or opened by
 * ConnectThread using the keystore, truststore and cipher-suite settings. Once the handshake
 * completes, handshakeCompleted starts a ReadThread, which fills a pooled input buffer and drives
 * the handleNewData state machine that splits the byte stream into SIP and STUN messages for the
 * TransportOwner. Outgoing messages are encoded into recycled buffers and queued for a
 * WriteThread, which writes them to the socket. The caller, reader and writer threads share the
 * volatile flags inputOpen, connected and closed, and most read, parse, write and handshake
 * failures end in close(), which notifies the owner. Sends and receives reset an idle timer that
 * reports idleness to the owner through the scheduler.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;
import com.garsavio.slee.resources.sip.stats.TransportStats;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.slee.facilities.Tracer;

import com.garsavio.soapra.BufferPool;

/**
 * TLS {@link Connection}.
 */
abstract class TlsConnection
         implements Connection, HandshakeCompletedListener
{

   /** Used for outbound connections. */
   TlsConnection(SipStackImpl stack,
                 Tracer tracer,
                 BufferPool bufferPool,
                 int flowId,
                 TransportOwner connectionEvents,
                 TlsEndpoint remoteEndpoint,
                 SslConfiguration settings,
                 ScheduledExecutorService scheduler,
                 FailureLogger parseErrorReporter,
                 long idleTimeout,
                 final int maxMessageSize,
                 TransportStats stats)
   {
      // The stack is also used to name the worker threads and serves as their uncaught-exception
      // handler.
      this.stack = stack;
      this.connectionEvents = connectionEvents;
      this.stats = stats;
      this.flowId = flowId;
      this.remoteEndpoint = remoteEndpoint;
      this.tracer = tracer;
      this.parseErrorReporter = parseErrorReporter;
      this.settings = settings;
      this.idleTimeout = idleTimeout;
      this.maxMessageSize = maxMessageSize;
      this.bufferPool = bufferPool;
      this.scheduler = scheduler;
      // STATE_INITIAL lets ConnectThread.run() proceed; it refuses to connect once the state has
      // moved on.
      this.state = STATE_INITIAL;
      // Outbound connections start with no socket; ConnectThread creates it when start() runs.
      this.connectThread = new ConnectThread();
   }

   /** used for inbound connections. */
   TlsConnection(
         SipStackImpl stack, 
         Tracer tracer,
         BufferPool bufferPool,
         int flowId,
         TransportOwner connectionEvents,
         TlsEndpoint remoteEndpoint,
         SSLSocket socket,
         SslConfiguration settings,
         ScheduledExecutorService scheduler,
         FailureLogger parseErrorReporter,
         long idleTimeout,
         final int maxMessageSize,
         TransportStats stats)
   {
      this.stack = stack;
      this.connectionEvents = connectionEvents;
      this.stats = stats;
      this.flowId = flowId;
      this.remoteEndpoint = remoteEndpoint;
      this.tracer = tracer;
      this.parseErrorReporter = parseErrorReporter;
      // Inbound connections get an already accepted socket and no ConnectThread, which makes
      // start() handshake directly.
      this.socket = socket;
      this.settings = settings;
      this.idleTimeout = idleTimeout;
      this.maxMessageSize = maxMessageSize;
      this.bufferPool = bufferPool;
      this.scheduler = scheduler;
      // Stays INITIAL until start() moves it to STATE_HANDSHAKE; connectThread is left null.
      this.state = STATE_INITIAL;
   }

   // ----- HandshakeCompletedListener interface ----------
   public Certificate[] getPeerCertificates()
         throws IOException, SSLPeerUnverifiedException
   {
      // A null socket means an outbound connection whose ConnectThread has not created it yet;
      // both that case and an unconnected socket are reported as IOException.
      if (socket != null && socket.isConnected())
         return socket.getSession().getPeerCertificates();
      
      throw new IOException("The connection is not in the connected state.");
   }

   @Override
   public void handshakeCompleted(HandshakeCompletedEvent event)
   {
      tracer.finer("handshakeCompleted()");
      // Reached only after start() or ConnectThread has set STATE_HANDSHAKE and started the
      // handshake. The first bytes after the handshake are classified as in the idle state.
      assert (state == STATE_HANDSHAKE);
      state = STATE_AWAIT_HEADER;
      try {
         if (!inputOpen) {
            // input was closed while we were handshaking. we'll have to close
            // the output side ourselves
            tracer.finer("handshakeCompleted(): already closed");
            event.getSocket().close();
            return;
         }
         // Both threads are created before either starts, so an IOException from either stream
         // leaves neither running, and the connection is closed instead.
         readThread = new ReadThread(socket.getInputStream());
         writeThread = new WriteThread(socket.getOutputStream());
      }
      catch (IOException ex) {
         inputOpen = false;
         connected = false;
         close();
         return;
      }
      // Until this point readThread and writeThread are null, so suspendReads does nothing.
      readThread.start();
      writeThread.start();
      // The owner is told only after both threads run, so sends made from its callback can be
      // queued.
      processConnectionEstablished();
   }

   @Override
   public void start()
   {
      tracer.finer("start()");
      // Only the outbound constructor sets connectThread, so its presence decides between
      // connecting and handshaking on the accepted socket.
      if (connectThread != null) {
         connectThread.start();
      }
      else {
         // The state must be HANDSHAKE before the listener can fire, or the assertion in
         // handshakeCompleted fails.
         state = STATE_HANDSHAKE;
         socket.addHandshakeCompletedListener(this);
         try {
            // startHandshake blocks the caller of start(); a failure clears the flags and closes,
            // which reports connectionClosed to the owner.
            socket.startHandshake();
         }
         catch (IOException ex) {
            tracer.warning(String.format("SSL handshake with %s failed",
                                         socket.getRemoteSocketAddress()), ex);
            connected = false;
            inputOpen = false;
            close();
            return;
         }
      }
   }

   /**
    * Called from the read side when no more input will be handled. Clearing inputOpen stops
    * ReadThread's outer loop. When the write side is already down, the connection is closed here.
    * handleReadEOF then reports any half-read SIP message and calls processReadEOF, which in this
    * class calls close().
    */
   private void closeInput()
   {
      tracer.finer("closeInput()");
      inputOpen = false;
      if (!connected)
         close();
      handleReadEOF();
   }

   // ----- Closing ----------------------------------
   /**
    * Close this connection. This method will be called by ReadThread when the
    * remote end has performed an orderly disconnect.
    */
   @Override
   public void close()
   {
      tracer.finer("close()");
      // The flags and the socket close are handled under this object's monitor, but the owner
      // callback runs after the monitor is released. This keeps owner callbacks outside the
      // monitor, as the asserts in processMessage and processConnectionEstablished expect.
      synchronized (this) {
         try {
            connected = false;
            inputOpen = false;
            closed = true;
            if (socket != null)
               socket.close();
            // Wakes a WriteThread blocked on an empty queue so that it sees closed and exits.
            if (writeThread != null)
               writeThread.wakeUp();
         }
         catch (IOException ex) {
            tracer.finest("IOException closing socket", ex);
         }
      }
      // Each call notifies the owner, so repeated close() calls notify it repeatedly.
      connectionEvents.connectionClosed(this);
   }

   @Override
   public void sendMessage(SipMessage msg) throws IOException
   {
      if (isClosedForWrite()) {
         throw new IOException("write closed: unable to send message");
      }
      msg.prepareForTransmission();
      if (tracer.isFinestEnabled())
         tracer.finest("sendMessage: \n" + msg);
      // The buffer is taken from pooledBuffers, or is a new 2048-byte one. After writing,
      // WriteThread clears the queued buffer and offers it back to that pool.
      ByteBufferWriter writer = new ByteBufferWriter(acquireBuffer());
      msg.encode(writer);
      writeBuffer(writer.toByteBuffer());
      // Resets the idle clock so that an outgoing message counts as activity.
      touch();
   }

   @Override
   public void sendStun(StunMessage msg) throws IOException
   {
      if (isClosedForWrite()) {
         throw new IOException("write closed: unable to send message");
      }
      if (tracer.isFinestEnabled())
         tracer.finest("sendMessage (STUN): " + msg);
      // STUN gets a fresh 256-byte buffer rather than a pooled one. WriteThread still returns it
      // to pooledBuffers after writing, so later SIP sends may reuse it.
      ByteBuffer buf = ByteBuffer.allocate(256);
      msg.encode(buf);
      // flip turns the buffer from writing to reading, so the queued buffer exposes exactly the
      // encoded bytes.
      buf.flip();
      writeBuffer(buf);
      touch();
   }

   /**
    * Determine whether the peer opened this connection (TlsTransport) or this side did
    * (TlsStreamConnection).
    */
   @Override
   public abstract boolean isIncoming();

   /**
    * Determine whether it should be possible to write to this connection.
    */
   @Override
   public boolean isOpen()
   {
      // isOpen and isClosed both derive from the same closed-or-disconnected test, so they always
      // return opposite values.
      return !isClosedForWrite();
   }

   /**
    * Determine whether this connection has been closed.
    */
   @Override
   public boolean isClosed()
   {
      return isClosedForWrite();
   }

   @Override
   public boolean isFlowBased()
   {
      // The flow-based flag is kept in the field started, which only setFlowBased changes.
      return started;
   }

   @Override
   public void setFlowBased(boolean started)
   {
      this.started = started;
   }

   @Override
   public String getFlowId()
   {
      // The string flow id lives in label and is independent of the integer flowId returned by
      // getKey.
      return label;
   }

   @Override
   public void setFlowId(String label)
   {
      this.label = label;
   }

   @Override
   public Endpoint getEndpoint()
   {
      return remoteEndpoint;
   }

   int getKey()
   {
      // An integer key fixed at construction; getFlowId returns the separately settable label
      // instead.
      return flowId;
   }

   /** Suspend reading. */
   @Override
   public void suspendReads(Future future)
   {
      // Before handshakeCompleted creates the reader, there is nothing to suspend and the future
      // is dropped. Otherwise ReadThread picks it up at its next check and blocks until the future
      // completes.
      if (readThread != null)
         readThread.setSuspendFuture(future);
   }

   /**
    * Resume reading. This implementation is a no-op: the read thread resumes by itself once the
    * future given to suspendReads completes.
    */
   @Override
   public void resumeReads()
   {
   }

   protected void touch()
   {
      // lock serialises this with checkIdleTimeout on the scheduler thread, so lastActivity and
      // idleTimer stay consistent.
      synchronized (lock) {
         lastActivity = System.currentTimeMillis();
         // Does nothing if a check is already pending; that check reschedules itself from the new
         // lastActivity.
         scheduleIdleCheck(idleTimeout);
      }
   }

   private void scheduleIdleCheck(long delay)
   {
      // Callers must hold lock, because idleTimer is guarded by it.
      assert(Thread.holdsLock(lock));

      // At most one idle check is pending at a time.
      if (idleTimer != null)
         return;

      // Negative delays are clamped to zero, so the check runs at once.
      if (delay < 0)
         delay = 0;
      
      idleTimer = scheduler.schedule(new Runnable()
      {
         @Override
         public void run()
         {
            checkIdleTimeout();
         }
      }, delay, TimeUnit.MILLISECONDS);
   }

   private void checkIdleTimeout()
   {
      synchronized (lock) {
         // Clearing idleTimer first lets scheduleIdleCheck below, or a later touch(), schedule the
         // next check.
         idleTimer = null;
         long now = System.currentTimeMillis();
         // Example: with idleTimeout 30000 and lastActivity 1000, a check at 31000 finds 30000 ms
         // elapsed and reports idle; a check at 25000 does not.
         if (now - lastActivity >= idleTimeout && !isClosedForWrite()) {
            tracer.finer("checkIdleTimeout(): connection is idle");
            connectionEvents.connectionIdle(this);

            // avoid a double callback on the next tick if the application
            // didn't do anything
            lastActivity = now;
         }
         // Rescheduling stops once the connection is closed for write. Example: with idleTimeout
         // 30000, last activity at 20000 and a check at 31000, the connection is not idle and the
         // next check comes in 20000 + 30000 - 31000 = 19000 ms. After an idle report,
         // lastActivity equals now, so the delay is the full 30000.
         if (!isClosedForWrite()) {
            scheduleIdleCheck(lastActivity + idleTimeout - now);
         }
      }
   }

   protected void writeBuffer(ByteBuffer buf)
   {
      // Callers check isClosedForWrite first, but close() or a write error on another thread can
      // still change the flags in between. That race surfaces here as IllegalStateException.
      if (!closed && connected) {
         writeThread.enqueue(buf);
      }
      else
         throw new IllegalStateException("can't write() when already closed");
   }

   /**
    * Check whether we're closed (or will be soon) for writing. If so, it will
    * not be possible to write to this connection (i.e. {@link #writeBuffer} and
    * related methods will fail).
    */
   protected boolean isClosedForWrite()
   {
      // closed is set by close() and by a WriteThread I/O error; connected is cleared by close(),
      // by failures and by WriteThread exiting.
      return closed || !connected;
   }

   protected void processMessage(SipMessage msg)
   {
      tracer.finer("processMessage()");
      // Received messages count as activity for the idle timer.
      touch();
      // Runs on ReadThread; the owner callback must not be made while holding this object's
      // monitor, which close() also takes.
      assert (!Thread.holdsLock(this));
      connectionEvents.messageReceived(this, msg);
   }

   protected void processStunMessage(StunMessage msg)
   {
      tracer.finer("processMessage (STUN)");
      touch();
      assert (!Thread.holdsLock(this));
      connectionEvents.stunMessageReceived(this, msg);
   }

   protected void processMessageError(SipMessage msg, int statusCode)
   {
      tracer.finer("processMessageError()");
      // Counts a receive error even when no response is sent.
      stats.incrementErrorsRx(1L);
      touch();
      try {
         // Only requests other than ACK get an error response. Responses and a null msg are
         // ignored, since instanceof is false for null.
         if (msg instanceof SipRequest) {
            final String method = ((SipRequest) msg).getMethod();
            if (!"ACK".equals(method)) {
               SipResponse response = new SipResponse((SipRequest) msg,
                                                      statusCode);
               sendMessage(response);
            }
         }
      }
      catch (Exception ex) {
         // Send failures are logged rather than propagated, including a connection already closed
         // for write, so callers can go on to close input.
         tracer.warning("exception sending error response", ex);
      }
   }

   protected void processReadEOF()
   {
      tracer.finer("processReadEOF()");
      // A protected hook; in this class, end of input closes the whole connection.
      close();
   }

   protected void processWriteError()
   {
      tracer.finer("processWriteError()");
      // Counts the failure before closing; WriteThread calls this after setting closed itself.
      stats.incrementErrorsTx(1L);
      close();
   }

   protected void processConnectionEstablished()
   {
      // Called from handshakeCompleted after both worker threads have started.
      assert (!Thread.holdsLock(this));
      tracer.finer("processConnectionEstablished()");
      connectionEvents.connectionEstablished(this);
   }

   // ----- state stuff ------------------------
   private void handleNewData()
   {
      // Runs on ReadThread with inputBuffer in read mode. Each pass consumes bytes for the current
      // state and then either advances the state and loops, or returns when more bytes are needed.
      // Looping lets several pipelined messages be handled in one call. Returning leaves unread
      // bytes for ReadThread to compact and keep.
      boolean finestEnabled = tracer.isFinestEnabled();
      loop: while (true) {
         switch (state)
         {
            case STATE_AWAIT_HEADER:
               if (finestEnabled) {
                  tracer.finest("handleNewData(): AWAIT_HEADER with "
                                + inputBuffer);
               }
               if (!inputBuffer.hasRemaining()) {
                  if (finestEnabled)
                     tracer.finest("handleNewData(): header not present yet");
                  return;
               }
               else {
                  // Peeks without moving the position, so the chosen state reads the first byte
                  // again.
                  byte peek = inputBuffer.get(inputBuffer.position());
                  // A stray CR between messages is consumed here; its LF, if any, is consumed in
                  // STATE_SKIP_CRLF.
                  if (peek == '\r') {
                     if (finestEnabled)
                        tracer.finest("handleNewData(): skip CR");
                     inputBuffer.get();
                     // skip a CR LF sent between messages
                     state = STATE_SKIP_CRLF;
                     continue loop;
                  }
                  else if ((peek & 0xC0) == 0) {
                     if (finestEnabled)
                        tracer.finest("handleNewData(): start of STUN header (peek=0x"
                                      + Integer.toHexString(peek) + ")");
                     state = STATE_READ_STUN_HEADER;
                     continue loop;
                  }
                  else {
                     if (finestEnabled)
                        tracer.finest("handleNewData(): start of SIP header (peek=0x"
                                      + Integer.toHexString(peek) + ")");
                     state = STATE_READ_SIP_HEADER;
                     continue loop;
                  }
               }

            case STATE_READ_SIP_HEADER:
               if (finestEnabled) {
                  tracer.finest("handleNewData(): READ_SIP_HEADER with "
                                + inputBuffer);
               }
               // Saved so that the error log below can show the bytes from the start of the failed
               // message.
               int savedPosition = inputBuffer.position();
               try {
                  // A null result means the header block is incomplete; the state stays
                  // READ_SIP_HEADER and parsing is tried again on the next call.
                  currentMessage = sipParser.parseHeaders(inputBuffer, true);
               }
               catch (ParseException ex) {
                  if (finestEnabled)
                     tracer.finest("handleNewData(): parse error, dropping message");
                  if (parseErrorReporter.isEnabled()) {
                     // The position is rewound only for the log call and then restored, so the
                     // buffer is left where the parser left it.
                     int curFlipPos = inputBuffer.position();
                     inputBuffer.position(savedPosition);
                     parseErrorReporter.logParseError("parsing failed, drop message",
                                               remoteEndpoint.getSocketAddress(),
                                               inputBuffer, ex);
                     inputBuffer.position(curFlipPos);
                  }
                  // A SIP parse error ends input for the whole connection through closeInput.
                  closeInput();
                  readThread.interrupt();
                  return;
               }
               if (currentMessage == null) {
                  // header is not present yet
                  if (finestEnabled)
                     tracer.finest("handleNewData(): complete message not present yet");
                  return;
               }
               else {
                  if (finestEnabled) {
                     tracer.finest("handleNewData(): message header is:\n"
                                   + currentMessage);
                  }

                  // save remaining data, then reset everything
                  inputBuffer.compact();
                  inputBuffer.limit(inputBuffer.position());
                  inputBuffer.position(0);

                  if (finestEnabled) {
                     tracer.finest("handleNewData(): got header, compacted buffer: "
                                   + inputBuffer);
                  }

                  // got entire header, read body if necessary
                  contentLength = currentMessage.getContentLength().getContentLength();
                  if (finestEnabled) {
                     tracer.finest("handleNewData(): decided content-length is "
                                   + contentLength);
                  }
                  // A body above maxMessageSize gets a 413 response (unless the request is an ACK)
                  // and ends input. For example, maxMessageSize 65536 with Content-Length 70000 is
                  // rejected without waiting for the body.
                  if (contentLength > maxMessageSize) {
                     processMessageError(currentMessage, 413);
                     closeInput();
                     readThread.interrupt();
                     return;
                  }

                  // resize the input buffer if necessary.
                  if (inputBuffer.capacity() < contentLength) {
                     ByteBuffer tmp = bufferPool.allocate(contentLength);
                     tmp.put(inputBuffer);
                     tmp.flip();
                     bufferPool.release(inputBuffer);
                     inputBuffer = tmp;
                  }

                  state = STATE_READ_SIP_BODY;
                  continue loop;
               }

            case STATE_READ_SIP_BODY:
               if (finestEnabled) {
                  tracer.finest("handleNewData(): READ_SIP_BODY with "
                                + inputBuffer);
               }
               // got enough data to complete the request?
               if (inputBuffer.remaining() < contentLength) {
                  if (finestEnabled) {
                     tracer.finest("handleNewData(): insufficient data to finish this request yet");
                  }
                  return;
               }
               else {
                  if (finestEnabled) {
                     tracer.finest("handleNewData(): reading body");
                  }
                  // slice shares the buffer's content from the current position, so the body is
                  // not copied. Limiting the slice and advancing inputBuffer past the body leaves
                  // any following message in place.
                  ByteBuffer body = inputBuffer.slice();
                  body.limit(contentLength);
                  inputBuffer.position(inputBuffer.position() + contentLength);
                  if (finestEnabled) {
                     tracer.finest("handleNewData(): passing it on");
                  }
                  try {
                     currentMessage = sipParser.parseBody(body,
                                                          currentMessage,
                                                          true);
                  }
                  catch (ParseException ex) {
                     // parseBody failures are not expected here. The RuntimeException leaves
                     // handleNewData, and ReadThread compacts the buffer and rethrows it to the
                     // thread's uncaught-exception handler.
                     throw new RuntimeException("unexpected exception", ex);
                  }
                  // The state returns to idle before delivery, so the loop can continue with the
                  // next message once the owner callback returns.
                  state = STATE_AWAIT_HEADER;
                  processMessage(currentMessage);
                  continue loop;
               }

            case STATE_READ_STUN_HEADER:
               if (finestEnabled) {
                  tracer.finest("handleNewData(): READ_STUN_HEADER with "
                                + inputBuffer);
               }
               // 20 bytes is the fixed STUN header length, so decoding waits until the whole
               // header is buffered.
               if (inputBuffer.remaining() < 20) {
                  if (finestEnabled) {
                     tracer.finest("handleNewData(): STUN header not present yet");
                  }
                  return;
               }
               try {
                  stunHeader = stunDecoder.decodeHeader(inputBuffer);
               }
               catch (Exception ex) {
                  if (finestEnabled) {
                     tracer.finest("handleNewData(): STUN decode error, dropping message",
                                   ex);
                  }
                  closeInput();
                  return;
               }
               if (finestEnabled) {
                  tracer.finest("handleNewData(): decoded STUN header: "
                                + stunHeader);
               }
               state = STATE_READ_STUN_BODY;
               continue loop;

            case STATE_READ_STUN_BODY:
               if (finestEnabled) {
                  tracer.finest("handleNewData(): READ_STUN_BODY with "
                                + inputBuffer);
               }
               // The body length comes from the decoded header; decoding waits until that many
               // bytes follow it.
               if (inputBuffer.remaining() < stunHeader.getBodyLength()) {
                  if (finestEnabled) {
                     tracer.finest("handleNewData(): STUN body not present yet");
                  }
                  return;
               }
               StunMessage stunMsg;
               try {
                  stunMsg = stunDecoder.decodeMessage(inputBuffer, stunHeader);
               }
               catch (Exception ex) {
                  if (finestEnabled) {
                     tracer.finest("handleNewData(): STUN decode error, dropping message",
                                   ex);
                  }
                  closeInput();
                  return;
               }
               state = STATE_AWAIT_HEADER;
               // stunHeader is meaningful only in the two STUN states and is cleared once the
               // message is built.
               stunHeader = null;
               processStunMessage(stunMsg);
               continue loop;

            case STATE_SKIP_CRLF:
               if (finestEnabled) {
                  tracer.finest("handleNewData(): SKIP_CRLF with "
                                + inputBuffer);
               }
               // have the start of the next header arrived yet?
               if (!inputBuffer.hasRemaining()) {
                  if (finestEnabled)
                     tracer.finest("handleNewData(): header not present yet");
                  return;
               }
               else {
                  // An LF after the CR is consumed. Any other byte is left for STATE_AWAIT_HEADER,
                  // so a lone CR is also skipped.
                  if (inputBuffer.get(inputBuffer.position()) == '\n') {
                     if (finestEnabled)
                        tracer.finest("handleNewData(): skip LF");
                     inputBuffer.get();
                  }
                  state = STATE_AWAIT_HEADER;
                  continue loop;
               }

            // STATE_INITIAL and STATE_HANDSHAKE never reach here, because ReadThread starts only
            // after handshakeCompleted sets STATE_AWAIT_HEADER.
            default:
               throw new AssertionError("bad connection state: " + state);
         }
      }
   }

   private void handleReadEOF()
   {
      tracer.finer("handleReadEOF()");
      // Only the SIP states hold a partial message worth answering. Leftover bytes in
      // READ_SIP_HEADER mean a truncated header and get a 400 for currentMessage. STUN and idle
      // states simply drop what is buffered.
      switch (state) {
         case STATE_READ_SIP_HEADER:
            if (inputBuffer.hasRemaining()) {
               processMessageError(currentMessage, 400);
            }
            break;

         case STATE_READ_SIP_BODY:
            // we may be reading until EOF
            if (contentLength == -1)
               processMessage(currentMessage);
            else
               processMessageError(currentMessage, 400);
            break;
      }
      // The buffer is cleared whatever the state, so nothing buffered survives end of input;
      // processReadEOF then closes the connection.
      inputBuffer.clear();
      processReadEOF();
   }

   private void handleReadOverflow()
   {
      tracer.finer("handleReadOverflow()");
      // Reached when the buffer fills without completing a message, for example a SIP header block
      // longer than 8192 bytes. Both SIP states answer with 413; STUN states just close input.
      switch (state) {
         case STATE_READ_SIP_HEADER:
            processMessageError(currentMessage, 413);
            break;

         case STATE_READ_SIP_BODY:
            processMessageError(currentMessage, 413);
            break;
      }
      closeInput();
   }

   /**
    * Opens the outbound socket and starts the handshake off the caller's thread; start() launches
    * it for outbound connections.
    */
   private class ConnectThread extends Thread
   {
      ConnectThread() {
         // The thread name carries the stack name and the remote address, and the stack handles
         // any uncaught exception.
         super(stack.getStackName()+"/SSL/Connect/" + remoteEndpoint.getIPAddress() + ":"
               + remoteEndpoint.getPort());
         setUncaughtExceptionHandler(stack);
      }

      @Override
      public void run()
      {
         tracer.finest("ConnectThread.run()");

         try {
            // Guards against a second run, because the state leaves INITIAL once this thread
            // begins the handshake.
            if (state != STATE_INITIAL) {
               tracer.warning("ConnectThread running on an already connected connection.");
               return;
            }

            tracer.fine("Connecting to remote host");

            final SSLSocketFactory socketFactory;
            try {
               // Any failure building the context, such as an unreadable keystore, closes the
               // connection before a socket exists; close() tolerates the null socket.
               socketFactory = createSslContext().getSocketFactory();
            }
            catch (Exception ex) {
               tracer.warning("Failed to get SSL context", ex);
               close();
               return;
            }

            // Connect to the server
            try {
               // Socket creation runs in doPrivileged, so it uses this code's permissions rather
               // than those of its callers. An IOException from createSocket arrives wrapped in
               // PrivilegedActionException.
               socket = AccessController.doPrivileged(new PrivilegedExceptionAction<SSLSocket>()
               {
                  @Override
                  public SSLSocket run()
                        throws IOException
                  {
                     InetSocketAddress endpointAddress = remoteEndpoint.getSocketAddress();

                     return (SSLSocket) socketFactory.createSocket(endpointAddress.getAddress(),
                                                                   endpointAddress.getPort());
                  }
               });
               
               // Attaches the tracer and enables TCP keep-alive; an IOException from either lands
               // in the second catch below.
               TracerFactory.attach(tracer, socket);
               socket.setKeepAlive(true);
            }
            catch (PrivilegedActionException e) {
               tracer.warning(String.format("Connection to %s failed",
                             remoteEndpoint.getSocketAddress()),
                     e.getCause());
               
               // Once connected the ReadThread makes sure that it is closed.
               // However, this has not been set up yet.
               close();
               return;
            }
            catch (IOException e) {
               tracer.warning("Failed to configure socket", e);
               
               // Once connected the ReadThread makes sure that it is closed.
               // However, this has not been set up yet.
               close();
               return;
            }

            // Limit the simple cipher suites, if they should be limited.
            final List<String> sslCiphers = settings.getCipherSuites();
            // An empty list keeps the provider's default suites. This restriction is applied only
            // on this outbound path, not in start().
            if (!sslCiphers.isEmpty()) {
               socket.setEnabledCipherSuites(sslCiphers.toArray(new String[sslCiphers.size()]));
            }

            // Set before the listener is registered, so the assertion in handshakeCompleted holds.
            state = STATE_HANDSHAKE;

            socket.addHandshakeCompletedListener(TlsConnection.this);
            try {
               // Blocks this thread until the handshake finishes; handshakeCompleted then starts
               // the reader and the writer.
               socket.startHandshake();
            }
            catch (IOException ex) {
               tracer.warning(String.format("SSL handshake with %s failed",
                                            socket.getRemoteSocketAddress()),
                              ex);
               close();
               return;
            }
         }
         finally {
            tracer.finest("ConnectThread exiting");
         }
      }

      /**
       * Builds a TLS context from the settings. Key material is loaded only when a keystore file
       * is named, and a ReloadingTrustManager is used only when a truststore file is named. A null
       * array lets SSLContext.init use its defaults.
       */
      private SSLContext createSslContext() throws Exception {
         final KeyManager[] keyManagers;
         ReloadingTrustManager[] trustManagers = null;

         if (settings.getKeystoreFile() != null
                  && settings.getKeystoreFile().length() != 0) {
            KeyStore keyStore = KeyStore.getInstance(settings.getKeystoreType());
            FileInputStream stream;
            try {
               // The keystore file is opened in doPrivileged and closed after loading even if load
               // throws; the same password unlocks both the store and its keys.
               stream = AccessController.doPrivileged(new PrivilegedExceptionAction<FileInputStream>()
               {
                  @Override
                  public FileInputStream run() throws IOException
                  {
                     return new FileInputStream(settings.getKeystoreFile());
                  }
               });
            }
            catch (PrivilegedActionException e) {
               // The action throws only IOException, so the cause is rethrown as one.
               throw (IOException) e.getCause();
            }
            try {
               keyStore.load(stream, settings.getKeystorePassword().toCharArray());
            }
            finally {
               stream.close();
            }
            // The key manager algorithm name is fixed here rather than taken from the settings.
            KeyManagerFactory keyFactory = KeyManagerFactory.getInstance("sunx509");
            keyFactory.init(keyStore, settings.getKeystorePassword().toCharArray());
            keyManagers = keyFactory.getKeyManagers();
         }
         else {
            keyManagers = null;
         }

         String truststoreFile = settings.getTruststoreFile();
         if (truststoreFile != null && truststoreFile.length() > 0) {
            trustManagers = new ReloadingTrustManager[] { new ReloadingTrustManager(
                     settings) };
         }
         SSLContext context = SSLContext.getInstance("TLS");
         // A null SecureRandom makes the context use the provider's default source of randomness.
         context.init(keyManagers, trustManagers, null);
         return context;
      }

   }

   /**
    * The sole reader of the socket and the sole caller of handleNewData; it owns inputBuffer from
    * allocation until the buffer goes back to the pool.
    */
   private class ReadThread extends Thread
   {
      public ReadThread(InputStream inputStream)
      {
         super(stack.getStackName()+"/SSL/Read/" + remoteEndpoint.getIPAddress() + ":"
               + remoteEndpoint.getPort());
         this.input = inputStream;
         setUncaughtExceptionHandler(stack);
      }

      @Override
      public void run()
      {
         tracer.finest("ReadThread.run()");

         try {
            outer: while (true) {
               // closeInput clears inputOpen, which ends the loop on the next pass, including the
               // pass after a resume.
               if (!inputOpen)
                  return;

               if (inputBuffer == null) {
                  // The buffer is taken from the pool lazily and returned by the finally below
                  // when the inner loop is left with nothing buffered.
                  inputBuffer = bufferPool.allocate(BUFFER_SIZE);
               }

               try {
                  if (tracer.isFinestEnabled())
                     tracer.finest("Checking for inputBuffer space: "
                                   + inputBuffer.remaining());

                  // The buffer is in write mode here; the loop runs while there is room and exits
                  // normally only when the buffer is full.
                  while (inputBuffer.hasRemaining()) {
                     // A suspension is taken once and cleared, then the thread blocks until the
                     // future completes. A failed or cancelled future is only logged, and reading
                     // resumes.
                     Future suspend = this.suspendFuture;
                     if (suspend != null) {
                        this.suspendFuture = null;
                        tracer.finest("suspending read thread");
                        try {
                           suspend.get();
                        }
                        catch (Exception ex) {
                           // either execution exception or cancellation
                           // exception
                           tracer.warning("error waiting for resume", ex);
                        }
                        tracer.finest("resuming read thread");
                        // resumed, so check again whether input is still open
                        continue outer;
                     }
                     // available() sizes the read so that it takes what is already buffered
                     // without exceeding the free space. For example, 5000 available with 3000
                     // free reads 3000, while 0 available reads 1 byte, which blocks until data
                     // arrives.
                     int n = 0;
                     try {
                        n = input.available();
                     }
                     catch (IOException e) {
                        // The buffer is flipped to read mode before closeInput, so handleReadEOF
                        // sees the unconsumed bytes.
                        inputBuffer.flip();
                        closeInput();
                        return;
                     }
                     if (n > inputBuffer.remaining())
                        n = inputBuffer.remaining();
                     if (n == 0)
                        n = 1; // read of 0 may return immediately
                     if (tracer.isFinestEnabled())
                        tracer.finest("Going to read " + n + " bytes");

                     byte[] buf = new byte[n];

                     int readBytes = 0;
                     try {
                        readBytes = input.read(buf, 0, n);
                        // Only positive counts are added to bytes received; -1 means end of
                        // stream.
                        if (readBytes > 0)
                           stats.incrementBytesRx(readBytes);
                     }
                     catch (IOException ex) {
                        tracer.finest("IOException reading from socket", ex);
                        stats.incrementErrorsRx(1L);
                        if (inputBuffer != null)
                           inputBuffer.flip();
                        // closeInput runs only if input is still open, so a socket closed by
                        // close() does not repeat the end-of-input handling.
                        if (inputOpen)
                           closeInput();
                        return;
                     }

                     if (readBytes == -1) {
                        tracer.finest("EOF on socket.");
                        inputBuffer.flip();
                        closeInput();
                        return; // finally will release buffer
                     }

                     if (tracer.isFinestEnabled())
                        tracer.finest("Copying data into inputBuffer ("
                                      + readBytes + " bytes)");
                     // The bytes are copied in while in write mode, flipped for handleNewData,
                     // then compacted back to write mode so that unconsumed bytes stay at the
                     // front.
                     inputBuffer.put(buf, 0, readBytes);
                     inputBuffer.flip();
                     try {
                        handleNewData();
                     }
                     catch (Throwable ex) {
                        if (inputBuffer != null) {
                           // The buffer is put back in write mode before the throwable is
                           // rethrown, which ends this thread through its uncaught-exception
                           // handler.
                           inputBuffer.compact();
                           throw ex;
                        }
                        continue outer;
                     }
                     if (inputBuffer == null)
                        continue outer;
                     inputBuffer.compact();
                     if (tracer.isFinestEnabled())
                        tracer.finest("Remaining: "
                                      + inputBuffer.remaining());
                  }

                  // if we make it here, we ran out of buffer space
                  inputBuffer.flip();
                  handleReadOverflow();
                  return; // finally will release buffer
               }
               finally {
                  // release an empty buffer back to the pool
                  if (inputBuffer != null && inputBuffer.position() == 0) {
                     bufferPool.release(inputBuffer);
                     inputBuffer = null;
                  }
               }
            }
         }
         finally {
            tracer.finest("ReadThread exiting");
         }
      }

      void setSuspendFuture(Future suspendFuture)
      {
         // Only stores the future; the read loop picks it up before its next read, not while a
         // read is blocked.
         this.suspendFuture = suspendFuture;
      }

      private final InputStream input;
      /**
       * volatile because suspendReads sets it from another thread.
       */
      private volatile Future suspendFuture = null;
   }

   private class WriteThread extends Thread
   {
      /** Constructor */
      public WriteThread(OutputStream outputStream)
      {
         // The single consumer of pendingWrites: it takes buffers in FIFO order and writes each
         // one in full to the socket's output stream.
         super(stack.getStackName()+"/SSL/Write/" + remoteEndpoint.getIPAddress() + ":"
               + remoteEndpoint.getPort());

         this.output = outputStream;
         setUncaughtExceptionHandler(stack);
      }

      /**
       * Main processing, any errors results in connection close.
       */
      @Override
      public void run()
      {
         tracer.finest("WriteThread.run()");
         try {
            while (true) {
               ByteBuffer data = null;
               // pendingWrites is both the queue and the monitor that enqueue and wakeUp notify.
               synchronized (pendingWrites) {
                  while (pendingWrites.isEmpty()) {
                     // The thread exits on close only once the queue is empty. close() calls
                     // wakeUp() so that a waiting thread sees the flag.
                     if (closed) {
                        connected = false;
                        return;
                     }
                     try {
                        pendingWrites.wait();
                     }
                     catch (InterruptedException ex) {
                        // need to handle like an IOException.
                        tracer.finest("InterruptedException caught in writeThread.");
                        // An interrupt drops any queued data and marks the connection
                        // disconnected, without calling close().
                        connected = false;
                        clearQueue();
                        return;
                     }
                  }
                  data = pendingWrites.removeFirst();
               }

               // The bytes are copied out so the buffer can return to pooledBuffers before the
               // possibly blocking write.
               byte[] bytes = new byte[data.remaining()];
               data.get(bytes);
               releaseBuffer(data);
               
               // Handle stream socket
               try {
                  // send it
                  output.write(bytes);

                  // update stats
                  stats.incrementBytesTx(bytes.length);
               }
               catch (IOException e) {
                  tracer.finest("IOException writing to socket", e);
                  // Setting closed makes later sends fail at once. processWriteError then counts
                  // the error and closes the connection, and the remaining queue is dropped.
                  closed = true;
                  processWriteError();
                  clearQueue();
                  return;
               }
            }
         
         }
         finally {
            tracer.finest("WriteThread exiting");
         }
      }

      private void clearQueue()
      {
         synchronized (pendingWrites) {
            pendingWrites.clear();
         }
      }

      public void enqueue(ByteBuffer buf)
      {
         synchronized (pendingWrites) {
            pendingWrites.addLast(buf);

            // Notifying only when the queue goes from empty to one entry is enough, because the
            // writer waits only while the queue is empty.
            if (pendingWrites.size() == 1)
               pendingWrites.notify();
         }
      }

      void wakeUp()
      {
         synchronized (pendingWrites) {
            // Used by close() so that a writer waiting on an empty queue checks closed again.
            pendingWrites.notify();
         }
      }

      private final LinkedList<ByteBuffer> pendingWrites = new LinkedList<ByteBuffer>();
      private final OutputStream output;
   }

   protected synchronized boolean isConnecting()
   {
      // True from the start of the handshake onward, including once the connection is established;
      // false for an inbound connection before start().
      return state != STATE_INITIAL;
   }

   private ByteBuffer acquireBuffer()
   {
      // A lock-free reuse of outbound buffers; when the queue is empty, a new 2048-byte buffer is
      // made. The queue has no size limit.
      ByteBuffer b = pooledBuffers.poll();
      if (b == null)
         b = ByteBuffer.allocate(2048);
      return b;
   }

   private void releaseBuffer(ByteBuffer b)
   {
      // clear resets position and limit, so the next encoder gets the full capacity.
      b.clear();
      pooledBuffers.offer(b);
   }

   /**
    * The transport stack that owns this connection.
    */
   private final SipStackImpl stack;
   /**
    * The owner of this connection and recipient of connection and message
    * events.
    */
   private final TransportOwner connectionEvents;
   /**
    * A scheduler for monitoring connection idle time.
    */
   private final ScheduledExecutorService scheduler;
   /**
    * The flow ID to use for incoming messages on this connection.
    */
   private final int flowId;
   /**
    * Tracer for this connection.
    */
   private final Tracer tracer;
   /**
    * Stub for reporting parse errors.
    */
   private final FailureLogger parseErrorReporter;
   /**
    * Recvd/xmit statistics.
    */
   private final TransportStats stats;
   /**
    * The remote address to which this connection connects (for an outgoing
    * connection), or from which this connection originated (for an incoming
    * connection).
    */
   private final TlsEndpoint remoteEndpoint;
   /**
    * The maximum idle time before the owner is notified that this connection
    * is idle.
    */
   private final long idleTimeout;
   /**
    * When the connection was last busy.
    */
   private long lastActivity = 0;
   /**
    * Used to stop periodic checking for idle connections.
    */
   private ScheduledFuture idleTimer = null;
   /** True iff this connection has been started. */
   private boolean started = false;
   /** A label attached to this connection. */
   private String label = null;

   // threads
   private ConnectThread connectThread;
   /**
    * Created in handshakeCompleted and null until then.
    */
   private ReadThread readThread;
   private WriteThread writeThread;

   /**
    * Set by the inbound constructor, or by ConnectThread for outbound connections; null until
    * then.
    */
   private SSLSocket socket;
   private SslConfiguration settings;

   // input buffer management
   private ByteBuffer inputBuffer = null; // for reading only.
   /**
    * The pool for inputBuffer, including buffers enlarged for large SIP bodies.
    */
   private BufferPool bufferPool;
   private final ConcurrentLinkedQueue<ByteBuffer> pooledBuffers = new ConcurrentLinkedQueue<ByteBuffer>();

   // message decoder/parser
   private final SipMessageParser sipParser = SipMessageParser.getInstance();
   private final StunDecoder stunDecoder = StunDecoder.getInstance();

   /**
    * Set in the SIP header state and carried into the body state, where parseBody replaces it.
    */
   private SipMessage currentMessage = null; // partial result of current read
                                             // op

   // only valid for STATE_READ_SIP_BODY, -1 when reading until EOF.
   private int contentLength;

   // only valid for STATE_READ_STUN_HEADER and STATE_READ_STUN_BODY.
   private StunHeader stunHeader = null;

   // the initial input buffer size
   private static final int BUFFER_SIZE = 8192;

   // input processing engine
   private int state;
   /**
    * Values of state. handleNewData handles 1 to 3 and 5 to 7, while 0 and 4 belong to connection
    * setup.
    */
   protected static final int STATE_INITIAL = 0;
   protected static final int STATE_AWAIT_HEADER = 1; // also the idle state.
   protected static final int STATE_READ_SIP_HEADER = 2;
   protected static final int STATE_READ_SIP_BODY = 3;
   protected static final int STATE_HANDSHAKE = 4;
   protected static final int STATE_READ_STUN_HEADER = 5;
   protected static final int STATE_READ_STUN_BODY = 6;
   protected static final int STATE_SKIP_CRLF = 7;

   // state of the connection
   // - inputOpen is false when the Local or Remote has closed the connection.
   // - connected is false when remote or local has closed the connection.
   // - closed is no longer false when the user calls close().
   private volatile boolean inputOpen = true;
   /**
    * Starts true, so isClosedForWrite is false even before the handshake.
    */
   private volatile boolean connected = true;
   /**
    * Set by close() and by a WriteThread write error; once true, it is never reset.
    */
   private volatile boolean closed = false;

   // The maximum message size (in octets)
   private final int maxMessageSize;
   /**
    * Guards lastActivity and idleTimer. It is separate from this object's monitor, which close()
    * and isConnecting use.
    */
   private Object lock = new Object();
}
