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
  final Socket delegate;

  private static final String	label = "";
  static final boolean	debugEnabled = Debug.getBoolean(decode(""),false);

  static final byte ERROR_CODE_1 = 1;
  static final byte ERROR_CODE_2 = 2;
  static final byte ERROR_CODE_0 = 0;
  static final byte ERROR_CODE_10 = 10;
  static final byte ERROR_CODE_20 = 20;
  static final byte ERROR_CODE_21 = 21;
  static final byte ERROR_CODE_22 = 22;
  static final byte ERROR_CODE_30 = 30;
  static final byte ERROR_CODE_40 = 40;
  static final byte ERROR_CODE_41 = 41;
  static final byte ERROR_CODE_42 = 42;
  static final byte ERROR_CODE_43 = 43;
  static final byte ERROR_CODE_44 = 44;
  static final byte ERROR_CODE_45 = 45;
  static final byte ERROR_CODE_46 = 46;
  static final byte ERROR_CODE_47 = 47;
  static final byte ERROR_CODE_48 = 48;
  static final byte ERROR_CODE_49 = 49;
  static final byte ERROR_CODE_50 = 50;
  static final byte ERROR_CODE_51 = 51;
  static final byte ERROR_CODE_60 = 60;
  static final byte ERROR_CODE_70 = 70;
  static final byte ERROR_CODE_71 = 71;
  static final byte ERROR_CODE_80 = 80;
  static final byte ERROR_CODE_90 = 90;
  static final byte ERROR_CODE_100 = 100;

  DelegatingSSLSocket()
  {
    delegate = this;
  }
  DelegatingSSLSocket(Socket delegate)
  {
    this.delegate = delegate;
  }

  static String describeCode(byte code)
  {
    switch (code)
    {
      case ERROR_CODE_0:
        return decode("");
      case ERROR_CODE_10:
        return decode("");
      case ERROR_CODE_20:
        return decode("");
      case ERROR_CODE_21:
        return decode("");
      case ERROR_CODE_22:
        return decode("");
      case ERROR_CODE_30:
        return decode("");
      case ERROR_CODE_40:
        return decode("");
      case ERROR_CODE_41:
        return decode("");
      case ERROR_CODE_42:
        return decode("");
      case ERROR_CODE_43:
        return decode("");
      case ERROR_CODE_44:
        return decode("");
      case ERROR_CODE_45:
        return decode("");
      case ERROR_CODE_46:
        return decode("");
      case ERROR_CODE_47:
        return decode("");
      case ERROR_CODE_48:
        return decode("");
      case ERROR_CODE_49:
        return decode("");
      case ERROR_CODE_50:
        return decode("");
      case ERROR_CODE_51:
        return decode("");
      case ERROR_CODE_60:
        return decode("");
      case ERROR_CODE_70:
        return decode("");
      case ERROR_CODE_71:
        return decode("");
      case ERROR_CODE_80:
        return decode("");
      case ERROR_CODE_90:
        return decode("");
      case ERROR_CODE_100:
        return decode("");
      default:
        return decode("")+(code&0xff)+"";
    }
  }

  static SSLException createException(byte code,String message)
  {
    return createSslException(code,null,message);
  }

  static SSLException createSslException(byte code,Throwable cause,String message)
  {
    if (message == null)
      if (cause != null)
        message = cause.toString();
      else
        message = "";

    SSLException ex;

    switch (code)
    {
      case ERROR_CODE_40:	// fall through
      case ERROR_CODE_41:	// fall through
      case ERROR_CODE_42:	// fall through
      case ERROR_CODE_43:	// fall through
      case ERROR_CODE_44:	// fall through
      case ERROR_CODE_45:	// fall through
      case ERROR_CODE_46:	// fall through
      case ERROR_CODE_48:	// fall through
      case ERROR_CODE_49:	// fall through
      case ERROR_CODE_51:	// fall through
      case ERROR_CODE_60:	// fall through
      case ERROR_CODE_71:
        ex = new SSLHandshakeException(message);
        break;
      default:
        ex = new SSLException(message);
    }

    if (cause != null)
      ex.initCause(cause);

    return ex;
  }

  public final SocketChannel getChannel()
  {
    if (delegate == this)
      return super.getChannel();
    else
      return delegate.getChannel();
  }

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
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    return new String(chars);
  }
}
