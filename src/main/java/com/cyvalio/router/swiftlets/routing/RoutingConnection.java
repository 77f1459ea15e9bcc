/*
 * Serves one accepted connection from a remote router as a long-running pool task. run optionally
 * wraps the socket streams in inflate/deflate, sets the read timeout, reports the connection ready
 * to the manager, then reads until end of stream or an error. Each read timeout writes one zero
 * byte as a keepalive. On every exit, run asks the manager to disconnect the connection. close may
 * come from another thread: it sets the volatile flag and closes the socket, which ends a blocked
 * read.
 */
package com.cyvalio.router.swiftlets.routing;

import com.cyvalio.swiftlet.threadpool.AsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class RoutingConnection implements AsyncTask
{
  RoutingConnectionManager connectionManager = null;
  String routerName = null;
  Socket socket = null;
  boolean compress = false;
  long keepaliveInterval = 0;
  volatile boolean closed = false;

  RoutingConnection(RoutingConnectionManager connectionManager, String routerName, Socket socket, boolean compress, long keepaliveInterval)
  {
    this.connectionManager = connectionManager;
    this.routerName = routerName;
    this.socket = socket;
    this.compress = compress;
    this.keepaliveInterval = keepaliveInterval;
  }

  public String getRouterName()
  {
    return routerName;
  }

  public boolean isClosed()
  {
    return closed;
  }

  public void close()
  {
    closed = true;
    try
    {
      socket.close();
    } catch (Exception ignored)
    {
    }
  }

  public String toString()
  {
    return routerName + "@" + socket.getInetAddress().getHostName() + ":" + socket.getPort();
  }

  // --- AsyncTask Interface ---------------------------------------------
  public boolean isValid()
  {
    return !closed;
  }

  public boolean isLongRunner()
  {
    return true;
  }

  public String getDispatchToken()
  {
    // For example, router remote gives sys$routing/connection/remote.
    return "sys$routing/connection/" + routerName;
  }

  public String getDescription()
  {
    return toString();
  }

  public void stop()
  {
    close();
  }

  public void run()
  {
    try
    {
      InputStream in = socket.getInputStream();
      OutputStream out = socket.getOutputStream();
      if (compress)
      {
        in = new InflaterInputStream(in);
        // With syncFlush set to true, each flush pushes compressed output out at once, so a single
        // keepalive byte reaches the peer without waiting for more data.
        out = new DeflaterOutputStream(out, true);
      }
      // The interval is in milliseconds, narrowed to int; 0 disables the timeout, so no keepalive
      // is ever written.
      socket.setSoTimeout((int) keepaliveInterval);
      connectionManager.connectionReady(this);
      byte[] buffer = new byte[8192];
      while (true)
      {
        try
        {
          if (in.read(buffer) == -1)
            break;
        } catch (SocketTimeoutException e)
        {
          out.write(0);
          out.flush();
        }
      }
    } catch (Exception ignored)
    {
    }
    connectionManager.disconnect(this);
  }
}
