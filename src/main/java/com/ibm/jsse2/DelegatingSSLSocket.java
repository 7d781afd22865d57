/*
 * Provides an abstract SSLSocket base that forwards connection state and socket options either to
 * its own inherited Socket code or to a wrapped socket, plus static helpers that turn one-byte
 * alert codes into text and exceptions. Each forwarding method compares delegate with this and
 * picks super or the delegate, so the choice made at construction holds for every call. Urgent
 * data, out-of-band and half-close calls always throw instead of reaching either socket. Message
 * strings pass through a per-character XOR routine before use.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

abstract class DelegatingSSLSocket
  extends SSLSocket
{
  /**
   * Target of all forwarded calls: equal to this when the socket owns its connection, otherwise a
   * separate socket this one layers over. Being final, the routing decided at construction never
   * changes.
   */
  final Socket delegate;

  private static final String	label = "";
  /**
   * Read once at class load and defaults to false when the lookup yields nothing.
   */
  static final boolean	debugEnabled = Debug.getBoolean(decode(""),false);

  /**
   * Alert levels and description codes as single bytes; describeCode maps each description to text
   * and createSslException sorts them into handshake and general failures.
   */
  static final byte ALERT_WARNING = 1;
  static final byte ALERT_FATAL = 2;
  static final byte ALERT_CLOSE_NOTIFY = 0;
  static final byte ALERT_UNEXPECTED_MESSAGE = 10;
  static final byte ALERT_BAD_RECORD_MAC = 20;
  static final byte ALERT_DECRYPTION_FAILED = 21;
  static final byte ALERT_RECORD_OVERFLOW = 22;
  static final byte ALERT_DECOMPRESSION_FAILURE = 30;
  static final byte ALERT_HANDSHAKE_FAILURE = 40;
  static final byte ALERT_NO_CERTIFICATE = 41;
  static final byte ALERT_BAD_CERTIFICATE = 42;
  static final byte ALERT_UNSUPPORTED_CERTIFICATE = 43;
  static final byte ALERT_CERTIFICATE_REVOKED = 44;
  static final byte ALERT_CERTIFICATE_EXPIRED = 45;
  static final byte ALERT_CERTIFICATE_UNKNOWN = 46;
  static final byte ALERT_ILLEGAL_PARAMETER = 47;
  static final byte ALERT_UNKNOWN_CA = 48;
  static final byte ALERT_ACCESS_DENIED = 49;
  static final byte ALERT_DECODE_ERROR = 50;
  static final byte ALERT_DECRYPT_ERROR = 51;
  static final byte ALERT_EXPORT_RESTRICTION = 60;
  static final byte ALERT_PROTOCOL_VERSION = 70;
  static final byte ALERT_INSUFFICIENT_SECURITY = 71;
  static final byte ALERT_INTERNAL_ERROR = 80;
  static final byte ALERT_USER_CANCELED = 90;
  static final byte ALERT_NO_RENEGOTIATION = 100;

  /**
   * Self-delegation: the forwarding methods then run the inherited Socket code on this object.
   */
  DelegatingSSLSocket()
  {
    delegate = this;
  }
  DelegatingSSLSocket(Socket delegate)
  {
    this.delegate = delegate;
  }

  /**
   * Pure lookup with no state; each listed code returns its own text and anything else reaches the
   * default branch.
   */
  static String describeCode(byte code)
  {
    switch (code)
    {
      case ALERT_CLOSE_NOTIFY:
        return decode("");
      case ALERT_UNEXPECTED_MESSAGE:
        return decode("");
      case ALERT_BAD_RECORD_MAC:
        return decode("");
      case ALERT_DECRYPTION_FAILED:
        return decode("");
      case ALERT_RECORD_OVERFLOW:
        return decode("");
      case ALERT_DECOMPRESSION_FAILURE:
        return decode("");
      case ALERT_HANDSHAKE_FAILURE:
        return decode("");
      case ALERT_NO_CERTIFICATE:
        return decode("");
      case ALERT_BAD_CERTIFICATE:
        return decode("");
      case ALERT_UNSUPPORTED_CERTIFICATE:
        return decode("");
      case ALERT_CERTIFICATE_REVOKED:
        return decode("");
      case ALERT_CERTIFICATE_EXPIRED:
        return decode("");
      case ALERT_CERTIFICATE_UNKNOWN:
        return decode("");
      case ALERT_ILLEGAL_PARAMETER:
        return decode("");
      case ALERT_UNKNOWN_CA:
        return decode("");
      case ALERT_ACCESS_DENIED:
        return decode("");
      case ALERT_DECODE_ERROR:
        return decode("");
      case ALERT_DECRYPT_ERROR:
        return decode("");
      case ALERT_EXPORT_RESTRICTION:
        return decode("");
      case ALERT_PROTOCOL_VERSION:
        return decode("");
      case ALERT_INSUFFICIENT_SECURITY:
        return decode("");
      case ALERT_INTERNAL_ERROR:
        return decode("");
      case ALERT_USER_CANCELED:
        return decode("");
      case ALERT_NO_RENEGOTIATION:
        return decode("");
      default:
        // code&0xff widens the byte without sign, so (byte)0xC8 prints as 200 rather than -56.
        return decode("")+(code&0xff)+"";
    }
  }

  /**
   * Shorthand for createSslException with no cause.
   */
  static SSLException createException(byte code,String message)
  {
    return createSslException(code,null,message);
  }

  /**
   * Builds the exception for an alert code: handshake-related codes yield SSLHandshakeException
   * and every other code yields a plain SSLException.
   */
  static SSLException createSslException(byte code,Throwable cause,String message)
  {
    // A null message is replaced by the cause's toString(), or by an empty string when the cause
    // is also null, so the exception never carries a null message.
    if (message == null)
      if (cause != null)
        message = cause.toString();
      else
        message = "";

    SSLException ex;

    switch (code)
    {
      // These twelve codes all land on the handshake subtype; adding or removing a case changes
      // which exception type callers can catch.
      case ALERT_HANDSHAKE_FAILURE:	// fall through
      case ALERT_NO_CERTIFICATE:	// fall through
      case ALERT_BAD_CERTIFICATE:	// fall through
      case ALERT_UNSUPPORTED_CERTIFICATE:	// fall through
      case ALERT_CERTIFICATE_REVOKED:	// fall through
      case ALERT_CERTIFICATE_EXPIRED:	// fall through
      case ALERT_CERTIFICATE_UNKNOWN:	// fall through
      case ALERT_UNKNOWN_CA:	// fall through
      case ALERT_ACCESS_DENIED:	// fall through
      case ALERT_DECRYPT_ERROR:	// fall through
      case ALERT_EXPORT_RESTRICTION:	// fall through
      case ALERT_INSUFFICIENT_SECURITY:
        ex = new SSLHandshakeException(message);
        break;
      default:
        ex = new SSLException(message);
    }

    // The exception was just built without a cause, so initCause cannot find one already set; it
    // is skipped when there is nothing to attach.
    if (cause != null)
      ex.initCause(cause);

    return ex;
  }

  /**
   * Every forwarding method has this shape: when delegate is this, calling delegate.getChannel()
   * would re-enter this final override and recurse without end, so the self case must go to super.
   */
  public final SocketChannel getChannel()
  {
    if (delegate == this)
      return super.getChannel();
    else
      return delegate.getChannel();
  }

  /**
   * Passes timeout 0, which Socket treats as no timeout, so this form blocks until the connect
   * succeeds or fails.
   */
  public final void connect(SocketAddress endpoint)
    throws IOException
  {
    connect(endpoint,0);
  }

  public final boolean isConnected()
  {
    if (delegate == this)
      return super.isConnected();
    else
      return delegate.isConnected();
  }

  public final boolean isBound()
  {
    if (delegate == this)
      return super.isBound();
    else
      return delegate.isBound();
  }

  /**
   * Half-close is refused in both directions with an unchecked exception, which escapes callers
   * that only catch IOException.
   */
  public final void shutdownInput()
    throws IOException
  {
    throw new UnsupportedOperationException(decode(""));
  }

  public final void shutdownOutput()
    throws IOException
  {
    throw new UnsupportedOperationException(decode(""));
  }

  public final boolean isInputShutdown()
  {
    if (delegate == this)
      return super.isInputShutdown();
    else
      return delegate.isInputShutdown();
  }

  public final boolean isOutputShutdown()
  {
    if (delegate == this)
      return super.isOutputShutdown();
    else
      return delegate.isOutputShutdown();
  }

  /**
   * Tries a full close first; if that throws IOException and the socket delegates to itself, it
   * closes the plain inherited socket instead. A wrapped delegate is not closed on that fallback
   * path. super.finalize runs in finally, whatever close does.
   */
  protected final void finalize()
    throws Throwable
  {
    try
    {
      close();
    }
    catch (IOException ignore)
    {
      // fall back to closing the plain socket
      try
      {
        if (delegate == this)
          super.close();
      }
      catch (IOException ignoreAgain) { }
    }
    finally
    {
      super.finalize();
    }
  }

  public final InetAddress getInetAddress()
  {
    if (delegate == this)
      return super.getInetAddress();
    else
      return delegate.getInetAddress();
  }

  public final InetAddress getLocalAddress()
  {
    if (delegate == this)
      return super.getLocalAddress();
    else
      return delegate.getLocalAddress();
  }

  public final int getPort()
  {
    if (delegate == this)
      return super.getPort();
    else
      return delegate.getPort();
  }

  public final int getLocalPort()
  {
    if (delegate == this)
      return super.getLocalPort();
    else
      return delegate.getLocalPort();
  }

  public final void setTcpNoDelay(boolean on)
    throws SocketException
  {
    if (delegate == this)
      super.setTcpNoDelay(on);
    else
      delegate.setTcpNoDelay(on);
  }

  public final boolean getTcpNoDelay()
    throws SocketException
  {
    if (delegate == this)
      return super.getTcpNoDelay();
    else
      return delegate.getTcpNoDelay();
  }

  public final void setSoLinger(boolean on,int timeout)
    throws SocketException
  {
    if (delegate == this)
      super.setSoLinger(on,timeout);
    else
      delegate.setSoLinger(on,timeout);
  }

  public final int getSoLinger()
    throws SocketException
  {
    if (delegate == this)
      return super.getSoLinger();
    else
      return delegate.getSoLinger();
  }

  /**
   * Urgent data and the OOB option always raise SocketException, a checked error these signatures
   * already declare, unlike the unchecked one used for shutdown.
   */
  public final void sendUrgentData(int value)
    throws SocketException
  {
    throw new SocketException(decode(""));
  }

  public final void setOOBInline(boolean on)
    throws SocketException
  {
    throw new SocketException(decode(""));
  }

  public final boolean getOOBInline()
    throws SocketException
  {
    throw new SocketException(decode(""));
  }

  public final int getSoTimeout()
    throws SocketException
  {
    if (delegate == this)
      return super.getSoTimeout();
    else
      return delegate.getSoTimeout();
  }

  public final void setSendBufferSize(int size)
    throws SocketException
  {
    if (delegate == this)
      super.setSendBufferSize(size);
    else
      delegate.setSendBufferSize(size);
  }

  public final int getSendBufferSize()
    throws SocketException
  {
    if (delegate == this)
      return super.getSendBufferSize();
    else
      return delegate.getSendBufferSize();
  }

  public final void setReceiveBufferSize(int size)
    throws SocketException
  {
    if (delegate == this)
      super.setReceiveBufferSize(size);
    else
      delegate.setReceiveBufferSize(size);
  }

  public final int getReceiveBufferSize()
    throws SocketException
  {
    if (delegate == this)
      return super.getReceiveBufferSize();
    else
      return delegate.getReceiveBufferSize();
  }

  public final void setKeepAlive(boolean on)
    throws SocketException
  {
    if (delegate == this)
      super.setKeepAlive(on);
    else
      delegate.setKeepAlive(on);
  }

  public final boolean getKeepAlive()
    throws SocketException
  {
    if (delegate == this)
      return super.getKeepAlive();
    else
      return delegate.getKeepAlive();
  }

  public final void setTrafficClass(int value)
    throws SocketException
  {
    if (delegate == this)
      super.setTrafficClass(value);
    else
      delegate.setTrafficClass(value);
  }

  public final int getTrafficClass()
    throws SocketException
  {
    if (delegate == this)
      return super.getTrafficClass();
    else
      return delegate.getTrafficClass();
  }

  public final void setReuseAddress(boolean on)
    throws SocketException
  {
    if (delegate == this)
      super.setReuseAddress(on);
    else
      delegate.setReuseAddress(on);
  }

  public final boolean getReuseAddress()
    throws SocketException
  {
    if (delegate == this)
      return super.getReuseAddress();
    else
      return delegate.getReuseAddress();
  }

  /**
   * Rebuilds a string by XOR-ing each char with a key that cycles with index modulo 5; index 7
   * gives 7 % 5 = 2 and uses the third key. Empty input returns an empty string, and applying it
   * twice with the same keys restores the input.
   */
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    int i = 0;
    while (i < chars.length)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 52;
          break;
        case 1:
          key = 53;
          break;
        case 2:
          key = 41;
          break;
        case 3:
          key = 65;
          break;
        default:
          key = 20;
          break;
      }
      // The cast keeps a 16-bit char; every key is below 128, so only the low seven bits of each
      // char can change.
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    return new String(chars);
  }
}
