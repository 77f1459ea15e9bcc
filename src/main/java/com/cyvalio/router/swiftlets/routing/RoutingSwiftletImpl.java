/*
 * Runs the routing listener inside the kernel. main loads the properties file named by the first
 * argument, starts the SwiftletManager kernel, calls startup and registers a shutdown hook that
 * calls shutdown. startup must come after startKernel because it fetches the log swiftlet from
 * that kernel. It builds the connection manager over entities carrying routername and connecttime,
 * logs each added or removed connection, and starts a RoutingServer configured from the listener
 * properties.
 */
package com.cyvalio.router.swiftlets.routing;

import com.cyvalio.mgmt.EntityList;
import com.cyvalio.net.SocketFactory;
import com.cyvalio.router.swiftlets.routing.event.ConnectionEvent;
import com.cyvalio.router.swiftlets.routing.event.ConnectionListener;
import com.cyvalio.swiftlet.SwiftletManager;
import com.cyvalio.swiftlet.log.LogSwiftlet;

import java.io.FileInputStream;
import java.util.Properties;

public class RoutingSwiftletImpl
{
  /**
   * This is static so getConnectionManager can reach the manager; each startup replaces it.
   */
  static RoutingConnectionManager connectionManager = null;
  RoutingServer routingServer = null;

  static RoutingConnectionManager getConnectionManager()
  {
    return connectionManager;
  }

  String getRouterName()
  {
    return SwiftletManager.getInstance().getRouterName();
  }

  void startup(Properties config) throws Exception
  {
    final LogSwiftlet logSwiftlet = (LogSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$log");
    connectionManager = new RoutingConnectionManager(new EntityList(new String[]{"routername", "connecttime"}));
    connectionManager.addConnectionListener(new ConnectionListener()
    {
      public void connectionAdded(ConnectionEvent event)
      {
        logSwiftlet.logInformation("sys$routing", "connection added: " + event.getConnection());
      }

      public void connectionRemoved(ConnectionEvent event)
      {
        logSwiftlet.logInformation("sys$routing", "connection removed: " + event.getConnection());
      }
    });
    // A missing or non-numeric listener.port makes parseInt throw and aborts startup.
    // keepaliveinterval defaults to 0, and a missing compress flag reads as false.
    routingServer = new RoutingServer(config.getProperty("listener.name"), this, Integer.parseInt(config.getProperty("listener.port")), new SocketFactory(),
        Boolean.parseBoolean(config.getProperty("listener.compress")), Long.parseLong(config.getProperty("listener.keepaliveinterval", "0")));
    // Splits a comma list and trims around commas: " a%, b " gives a% and b. An empty setting
    // yields one empty string, which the length check skips.
    String[] hosts = config.getProperty("listener.hosts", "").trim().split("\\s*,\\s*");
    for (int i = 0; i < hosts.length; i++)
    {
      if (hosts[i].length() > 0)
        routingServer.addHost(hosts[i]);
    }
    routingServer.start();
  }

  void shutdown()
  {
    routingServer.close();
    connectionManager.removeAllConnections();
  }

  public static void main(String[] args) throws Exception
  {
    Properties config = new Properties();
    FileInputStream in = new FileInputStream(args[0]);
    config.load(in);
    in.close();
    SwiftletManager.getInstance().startKernel(config);
    final RoutingSwiftletImpl routingSwiftlet = new RoutingSwiftletImpl();
    routingSwiftlet.startup(config);
    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      public void run()
      {
        routingSwiftlet.shutdown();
      }
    });
  }
}
