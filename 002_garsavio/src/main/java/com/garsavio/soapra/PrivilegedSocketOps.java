/*
 * Wraps socket binds, accepts, connects and opens, plus host name lookups, in
 * AccessController.doPrivileged so they run with this code's own permissions rather than those of
 * its callers. Every method has one shape: an anonymous PrivilegedExceptionAction makes the call,
 * and the PrivilegedActionException that doPrivileged uses for checked exceptions is unwrapped
 * back to the IOException or UnknownHostException the action threw. connect and openSocketChannel
 * also turn the unchecked address and state exceptions of SocketChannel into IOExceptions, so
 * callers handle a single checked type.
 */
package com.garsavio.soapra;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs socket operations and host name lookups inside
 * {@link java.security.PrivilegedExceptionAction}s.
 */
public class PrivilegedSocketOps {

  /**
   * Bind to an local address.
   *
   * @param channel The server socket channel to bind
   * @param address The address to bind to
   * @throws IOException if an error occurs during binding
   */
  public static void bind(final ServerSocketChannel channel,
      final InetSocketAddress address) throws IOException {
    try {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
        public Object run() throws IOException {
          channel.socket().bind(address);
          return null;
        }
      });
    } catch (final PrivilegedActionException ex) {
      // doPrivileged wraps only checked exceptions, and run can throw no checked type but
      // IOException, so the cause is always an IOException; runtime exceptions pass through
      // unwrapped.
      throw (IOException) ex.getCause();
    }
  }

  /**
   * Bind to an local address.
   *
   * @param channel The datagram channel to bind
   * @param address The address to bind to
   * @throws IOException if an error occurs during binding
   */
  public static void bind(final DatagramChannel channel,
      final InetSocketAddress address) throws IOException {
    // Same pattern as the server socket bind above, applied to a datagram channel.
    try {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
        public Object run() throws IOException {
          channel.socket().bind(address);
          return null;
        }
      });
    } catch (final PrivilegedActionException ex) {
      throw (IOException) ex.getCause();
    }
  }

  /**
   * Accepts a pending connection under privilege; for a non-blocking channel with nothing pending
   * the result is null, as with ServerSocketChannel.accept.
   */
  public static SocketChannel accept(final ServerSocketChannel channel)
      throws IOException {
    try {
      return AccessController
          .doPrivileged(new PrivilegedExceptionAction<SocketChannel>() {
            public SocketChannel run() throws IOException {
              return channel.accept();
            }
          });
    } catch (final PrivilegedActionException ex) {
      throw (IOException) ex.getCause();
    }
  }

  /**
   * Returns true when the connection is made at once, and false when a non-blocking connect is
   * still in progress and must be completed later with finishConnect.
   */
  public static boolean connect(final SocketChannel channel,
      final InetSocketAddress address) throws IOException {
    try {
      return AccessController
          .doPrivileged(new PrivilegedExceptionAction<Boolean>() {
            public Boolean run() throws IOException {
              try {
                // The result is boxed because a PrivilegedExceptionAction must return an object;
                // booleanValue unboxes it after doPrivileged returns.
                return channel.connect(address) ? Boolean.TRUE : Boolean.FALSE;
              } catch (final UnresolvedAddressException ex) {
                // These unchecked exceptions would otherwise escape doPrivileged directly;
                // converting them keeps the address in the message and the original exception as
                // the cause.
                throw (IOException) new IOException(
                    "Address resolution failed for " + address).initCause(ex);
              } catch (final UnsupportedAddressTypeException ex) {
                throw (IOException) new IOException(
                    "Unsupported address type for " + address).initCause(ex);
              } catch (final IllegalStateException ex) {
                throw (IOException) new IOException(ex.getMessage())
                    .initCause(ex);
              }
            }
          }).booleanValue();
    } catch (final PrivilegedActionException ex) {
      throw (IOException) ex.getCause();
    }
  }

  /**
   * Opens a channel that is already connected to address, in blocking mode, with the same
   * exception conversion as connect.
   */
  public static SocketChannel openSocketChannel(
      final InetSocketAddress address) throws IOException {
    try {
      return AccessController
          .doPrivileged(new PrivilegedExceptionAction<SocketChannel>() {
            public SocketChannel run() throws IOException {
              try {
                return SocketChannel.open(address);
              } catch (final UnresolvedAddressException ex) {
                throw (IOException) new IOException(
                    "Address resolution failed for " + address).initCause(ex);
              } catch (final UnsupportedAddressTypeException ex) {
                throw (IOException) new IOException(
                    "Unsupported address type for " + address).initCause(ex);
              } catch (final IllegalStateException ex) {
                throw (IOException) new IOException(ex.getMessage())
                    .initCause(ex);
              }
            }
          });
    } catch (final PrivilegedActionException ex) {
      throw (IOException) ex.getCause();
    }
  }

  /**
   * Privileged wrapper for {@link InetAddress#getByName}.
   *
   * @param host
   *          the host
   * @return the InetAddress
   * @throws UnknownHostException
   *           if address can't be resolved
   */
  public static InetAddress getByName(final String host)
      throws UnknownHostException {
    try {
      return AccessController
          .doPrivileged(new PrivilegedExceptionAction<InetAddress>() {
            public InetAddress run() throws UnknownHostException {
              return InetAddress.getByName(host);
            }
          });
    } catch (final PrivilegedActionException ex) {
      // As with the binds, the only checked exception run can throw is UnknownHostException, so
      // this cast matches the cause.
      throw (UnknownHostException) ex.getCause();
    }
  }

  /**
   * Returns every address the name resolves to, rather than only the first one that getByName
   * gives.
   */
  public static InetAddress[] getAllByName(final String host)
      throws UnknownHostException {
    try {
      return AccessController
          .doPrivileged(new PrivilegedExceptionAction<InetAddress[]>() {
            public InetAddress[] run() throws UnknownHostException {
              return InetAddress.getAllByName(host);
            }
          });
    } catch (final PrivilegedActionException ex) {
      throw (UnknownHostException) ex.getCause();
    }
  }
}
