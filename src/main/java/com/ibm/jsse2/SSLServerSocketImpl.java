package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;

final class SSLServerSocketImpl
  extends SSLServerSocket
{
  // configuration handed to every socket created via accept()
  private SSLConfig	context;

  // client authentication: 0=none, 1=wanted, 2=needed
  private byte			clientAuthMode = JsseSSLEngine.CLIENT_AUTH_NONE;

  // true unless client mode was requested
  private boolean			serverMode = true;

  private boolean			sessionCreation = true;

  // the cipher suites set for use by all new sockets
  private CipherSuiteSet	cipherSuites = null;

  // the protocols enabled/disabled for use by all new sockets
  private ProtocolSet		protocols = null;

  private boolean			cipherSuitesValidated = false;

  SSLServerSocketImpl(int port,int backlog,SSLConfig context)
    throws IOException, SSLException
  {
    super(port,backlog);

    initialize(context);
  }
  SSLServerSocketImpl(int port,int backlog,InetAddress address,SSLConfig context)
    throws IOException
  {
    super(port,backlog,address);

    initialize(context);
  }
  SSLServerSocketImpl(SSLConfig context)
    throws IOException
  {
    initialize(context);
  }

  private void initialize(SSLConfig context)
    throws SSLException
  {
    if (context == null)
      throw new SSLException(decode(""));

    this.context = context;

    // set default cipher suite set
    cipherSuites = CipherSuiteSet.getDefault();

    // set protocols to default allowed on context
    protocols = new ProtocolSet(context.enabledProtocols);
  }

  public String[] getSupportedCipherSuites()
  {
    CipherSuiteSet.initSupported();
    return CipherSuiteSet.getSupported().toStringArray();
  }

  public synchronized String[] getEnabledCipherSuites()
  {
    return cipherSuites.toStringArray();
  }

  public synchronized void setEnabledCipherSuites(String[] suites)
  {
    cipherSuites = new CipherSuiteSet(suites);

    // flag suites for re-validation
    cipherSuitesValidated = false;
  }

  public String[] getSupportedProtocols()
  {
    return ProtocolSet.getSupported().toStringArray();
  }

  public synchronized void setEnabledProtocols(String[] protocols)
  {
    this.protocols = new ProtocolSet(protocols);
  }

  public synchronized String[] getEnabledProtocols()
  {
    return protocols.toStringArray();
  }

  public void setNeedClientAuth(boolean b)
  {
    clientAuthMode = b ? JsseSSLEngine.CLIENT_AUTH_REQUIRED : JsseSSLEngine.CLIENT_AUTH_NONE;
  }

  public boolean getNeedClientAuth()
  {
    return clientAuthMode == JsseSSLEngine.CLIENT_AUTH_REQUIRED;
  }

  public void setWantClientAuth(boolean b)
  {
    clientAuthMode = b ? JsseSSLEngine.CLIENT_AUTH_WANT : JsseSSLEngine.CLIENT_AUTH_NONE;
  }

  public boolean getWantClientAuth()
  {
    return clientAuthMode == JsseSSLEngine.CLIENT_AUTH_WANT;
  }

  public void setUseClientMode(boolean b)
  {
    serverMode = !b;
  }

  public boolean getUseClientMode()
  {
    return !serverMode;
  }

  public void setEnableSessionCreation(boolean b)
  {
    sessionCreation = b;
  }

  public boolean getEnableSessionCreation()
  {
    return sessionCreation;
  }

  public Socket accept()
    throws IOException
  {
    // make certain there is at least one usable cipher suite before
    // accepting
    validateCipherSuites();

    // create new socket with this server socket's settings
    SSLSocketImpl socket = new SSLSocketImpl(context,serverMode,cipherSuites,clientAuthMode,sessionCreation,protocols);

    // accept client
    implAccept(socket);

    socket.finishAccept();

    return socket;
  }

  private void validateCipherSuites()
    throws IOException
  {
    synchronized (this)
    {
      if (cipherSuitesValidated)
        return;

      // only servers must guard like this
      if (!serverMode)
        return;

      // create template socket
      SSLSocketImpl socket = new SSLSocketImpl(context,serverMode,cipherSuites,clientAuthMode,sessionCreation,protocols);

      // get handshake state
      HandshakeState state = socket.getHandshakeState();

      // check every suite with the flag set first, then again with it cleared
      boolean firstPass = true;
      while (true)
      {
        Iterator i = cipherSuites.iterator();
        while (i.hasNext())
          if (state.supports((CipherSuite) i.next(),firstPass))
          {
            cipherSuitesValidated = true;
            return;
          }

        if (!firstPass)
          throw new SSLException(decode(""));

        firstPass = false;
      }
    }
  }

  public String toString()
  {
    return decode("")+super.toString()+"";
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
          key = 87;
          break;
        case 1:
          key = 111;
          break;
        case 2:
          key = 10;
          break;
        case 3:
          key = 43;
          break;
        default:
          key = 118;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    return new String(chars);
  }
}
