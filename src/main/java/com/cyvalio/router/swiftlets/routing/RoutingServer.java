/*
 * Listens on one port for routing connections from other routers and hands each accepted socket to
 * the connection manager. start opens the server socket and dispatches this object to the thread
 * pool as a long-running task whose run method loops on accept. Each caller's host name is checked
 * against the allowed patterns, then the routers swap names and the socket goes to
 * createConnection; rejected or failed sockets are closed and the loop continues. Any exception
 * outside that handshake ends the loop, so closing the server socket stops the task.
 */
package com.cyvalio.router.swiftlets.routing;

import com.cyvalio.net.SocketFactory;
import com.cyvalio.swiftlet.SwiftletManager;
import com.cyvalio.swiftlet.log.LogSwiftlet;
import com.cyvalio.swiftlet.threadpool.AsyncTask;
import com.cyvalio.swiftlet.threadpool.ThreadpoolSwiftlet;
import com.cyvalio.swiftlet.trace.TraceSpace;
import com.cyvalio.swiftlet.trace.TraceSwiftlet;

import de.iit.toolset.sql.LikeComparator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Iterator;

public class RoutingServer implements AsyncTask 
{
  RoutingSwiftletImpl routingSwiftlet = null;
  ThreadpoolSwiftlet threadpoolSwiftlet = null;
  LogSwiftlet logSwiftlet = null;
  TraceSwiftlet traceSwiftlet = null;
  TraceSpace traceSpace = null;
  SocketFactory socketFactory = null;
  ServerSocket serverSocket = null;
  String name = null;
  int port = 0;
  String tracePrefix = null;
  RoutingConnectionManager connectionManager = null;
  /**
   * Host patterns allowed to connect; null means every host is allowed.
   */
  HashSet allowedHostListPattern = null;
  boolean compress = false;
  long keepaliveInterval = 0;

  /**
   * Looks up the trace, log and thread pool swiftlets and the shared connection manager, so these
   * must exist when a server is built.
   */
  RoutingServer(String name, RoutingSwiftletImpl routingSwiftlet, int port, SocketFactory socketFactory, boolean compress, long keepaliveInterval)
  {
    this.name = name;
    this.routingSwiftlet = routingSwiftlet;
    this.socketFactory = socketFactory;
    this.port = port;
    this.compress = compress;
    this.keepaliveInterval = keepaliveInterval;

    // Initialization
    traceSwiftlet = (TraceSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$trace");
    logSwiftlet = (LogSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$log");
    threadpoolSwiftlet = (ThreadpoolSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$threadpool");
    traceSpace = traceSwiftlet.getTraceSpace("kernel");
    tracePrefix = "RoutingServer " + name + ", port=" + port;
    connectionManager = RoutingSwiftletImpl.getConnectionManager();
  }

  String getName()
  {
    return name;
  }

  void start() throws Exception
  {
    if (traceSpace.enabled) traceSpace.trace("sys$routing", tracePrefix + ": starting ...");
    // The socket must exist before dispatching, since run calls accept on it at once.
    serverSocket = socketFactory.createServerSocket(port);
    threadpoolSwiftlet.dispatchTask(this);
  }

  synchronized void addHost(String s)
  {
    if (allowedHostListPattern == null)
    {
      allowedHostListPattern = new HashSet();
    }
    allowedHostListPattern.add(s);
  }

  synchronized void removeHost(String s)
  {
    allowedHostListPattern.remove(s);
    // Removing the last pattern sets the set to null, which reverts to allowing every host rather
    // than none.
    if (allowedHostListPattern.size() == 0)
      allowedHostListPattern = null;
  }

  private synchronized boolean isConnectionAllowed(String hostname)
  {
    if (allowedHostListPattern == null)
      return (true);
    boolean rc = false;
    synchronized (allowedHostListPattern)
    {
      for (Iterator iter = allowedHostListPattern.iterator(); iter.hasNext();)
      {
        // Matched with LikeComparator using backslash as escape character; the first matching
        // pattern allows the host.
        if (LikeComparator.compare(hostname, (String)iter.next(), '\\'))
        {
          rc = true;
          break;
        }
      }
    }
    return (rc);
  }

  /**
   * The blocked accept in run then throws, which ends the loop through its outer catch.
   */
  void close()
  {
    try
    {
      serverSocket.close();
    } catch (Exception ignored)
    {
    }
  }

  // --- AsyncTask Interface ---------------------------------------------
  public boolean isValid()
  {
    return true;
  }

  public boolean isLongRunner()
  {
    return true;
  }

  public String getDispatchToken()
  {
    return "sys$routing/connection/listener";
  }

  public String getDescription()
  {
    return tracePrefix;
  }

  /**
   * Does nothing; the listener loop is ended by close.
   */
  public void stop()
  {
  }

  public void run()
  {
    if (traceSpace.enabled) traceSpace.trace("sys$routing", tracePrefix + ": waiting for incoming connections on port: " + port);
    logSwiftlet.logInformation("sys$routing", tracePrefix + ": waiting for incoming connections on port: " + port);
    while (true)
    {
      try
      {
        Socket socket = serverSocket.accept();
        String hostname = socket.getInetAddress().getHostName();
        // Remote port of the caller, shadowing the listening port field in the log lines below.
        int port = socket.getPort();
        logSwiftlet.logInformation("sys$routing", tracePrefix + ": incoming connection from " + hostname + ":" + port);
        if (traceSpace.enabled) traceSpace.trace("sys$routing", tracePrefix + ": incoming connection from " + hostname + ":" + port);
        boolean accepted = isConnectionAllowed(hostname);
        if (accepted)
        {
          logSwiftlet.logInformation("sys$routing", tracePrefix + ": incoming connection from " + hostname + ":" + port + " ACCEPTED!");
          if (traceSpace.enabled) traceSpace.trace("sys$routing", tracePrefix + ": incoming connection from " + hostname + ":" + port + " ACCEPTED, compress=" + compress);
          try
          {
            // The keepalive interval becomes the read timeout in milliseconds, so a peer that
            // never sends its name makes readUTF fail and the socket is rejected; 0 waits
            // indefinitely.
            socket.setSoTimeout((int) keepaliveInterval);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // Protocol:
            // Send router name to the connector
            out.writeUTF(routingSwiftlet.getRouterName());
            // Flushed before reading, so this router's name is sent before the peer's name is
            // awaited.
            out.flush();
            // Receive the connecting router name
            String routerName = in.readUTF();

            // create the connection
            connectionManager.createConnection(routerName, socket, compress, keepaliveInterval);

          } catch (Exception e)
          {
            // Reached for I/O errors, timeouts and local or duplicate router names thrown by
            // createConnection; only this socket is closed and accepting continues.
            logSwiftlet.logError("sys$routing", tracePrefix + ": connection from " + hostname + ":" + port + " REJECTED! Unable to exchange router names, exception=" + e);
            if (traceSpace.enabled) traceSpace.trace("sys$routing", tracePrefix + ": connection from " + hostname + ":" + port + " REJECTED! Unable to exchange router names, exception=" + e);
            socket.close();
            continue;
          }
        } else
        {
          logSwiftlet.logError("sys$routing", tracePrefix + ": connection from " + hostname + ":" + port + " REJECTED! Not allowed to connect");
          if (traceSpace.enabled) traceSpace.trace("sys$routing", tracePrefix + ": connection from " + hostname + ":" + port + " REJECTED! Not allowed to connect");
          socket.close();
        }
      } catch (Exception e)
      {
        // Reached for errors from accept, host lookup or closing a socket; the listener exits and
        // accepts no more connections.
        String s = tracePrefix + ": error occurred: " + e + ", exiting!";
        logSwiftlet.logWarning("sys$routing", s);
        if (traceSpace.enabled) traceSpace.trace("sys$routing", s);
        break;
      }
    }
  }

  public String toString()
  {
    return name;
  }
}
