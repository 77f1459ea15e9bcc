/*
 * Tracks routing connections to other routers by name and shows each one as an entity in a
 * management usage list. createConnection reserves the name with a null placeholder and runs the
 * RoutingConnection on the thread pool; connectionReady then stores it, publishes its entity and
 * notifies listeners. Connection state is guarded by the connections monitor and listeners by
 * their own, and events fire after the connections lock is released.
 */
package com.cyvalio.router.swiftlets.routing;

import com.cyvalio.mgmt.Entity;
import com.cyvalio.mgmt.EntityList;
import com.cyvalio.mgmt.Property;
import com.cyvalio.router.swiftlets.routing.event.ConnectionEvent;
import com.cyvalio.router.swiftlets.routing.event.ConnectionListener;
import com.cyvalio.router.swiftlets.routing.event.ConnectionReadyListener;
import com.cyvalio.swiftlet.SwiftletManager;
import com.cyvalio.swiftlet.threadpool.ThreadpoolSwiftlet;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class RoutingConnectionManager implements ConnectionReadyListener
{
  ArrayList connections = new ArrayList();
  /**
   * Router name to connection; a reserved name maps to null until the connection is ready, and
   * containsKey still counts it as taken.
   */
  HashMap connByName = new HashMap();
  ArrayList listeners = new ArrayList();
  EntityList usageList = null;
  String localRouterName = null;

  RoutingConnectionManager(EntityList usageList) throws Exception
  {
    this.usageList = usageList;
    localRouterName = SwiftletManager.getInstance().getRouterName();
  }

  void registerRouterName(String name) throws Exception
  {
    synchronized (connections)
    {
      // Rejects the local router's own name and any name already reserved or connected, so a
      // second link from the same router fails here.
      if (name.equals(localRouterName) || connByName.containsKey(name))
        throw new Exception("Router '" + name + "' is already connected. Connection REJECTED!");
      connByName.put(name, null);
    }
  }

  void createConnection(String routerName, Socket socket, boolean compress, long keepaliveInterval) throws Exception
  {
    // Reserving first runs the duplicate check on the accepting thread, before any task is
    // dispatched.
    registerRouterName(routerName);
    ThreadpoolSwiftlet threadpoolSwiftlet = (ThreadpoolSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$threadpool");
    threadpoolSwiftlet.dispatchTask(new RoutingConnection(this, routerName, socket, compress, keepaliveInterval));
  }

  public void connectionReady(RoutingConnection connection)
  {
    try
    {
      addConnection(connection);
    } catch (Exception e)
    {
      // If registration fails, the connection's entries are dropped and it is closed.
      removeConnection(connection);
    }
  }

  void addConnection(RoutingConnection pc) throws Exception
  {
    synchronized (connections)
    {
      Entity entity = usageList.createEntity();
      connections.add(pc);
      // Replaces the null placeholder from registerRouterName with the live connection.
      connByName.put(pc.getRouterName(), pc);
      entity.setName(pc.toString());
      entity.setDynamicObject(pc);
      entity.createCommands();
      Property prop = entity.getProperty("routername");
      // Unlocked only for this write, then locked again.
      prop.setReadOnly(false);
      prop.setValue(pc.getRouterName());
      prop.setReadOnly(true);
      prop = entity.getProperty("connecttime");
      prop.setValue(new Date().toString());
      prop.setReadOnly(true);
      usageList.addEntity(entity);
    }
    fireConnectionEvent("connectionAdded", new ConnectionEvent(this, pc));
  }

  RoutingConnection getConnection(String routername)
  {
    RoutingConnection pc = null;
    synchronized (connections)
    {
      // Null both for unknown names and for names reserved but not yet ready.
      pc = (RoutingConnection) connByName.get(routername);
    }
    return pc;
  }

  RoutingConnection[] getConnections()
  {
    RoutingConnection[] list = null;
    synchronized (connections)
    {
      // A copy, so callers can iterate without holding the lock.
      list = new RoutingConnection[connections.size()];
      for (int i = 0; i < list.length; i++)
        list[i] = (RoutingConnection) connections.get(i);
    }
    return list;
  }

  void removeConnection(RoutingConnection pc)
  {
    synchronized (connections)
    {
      usageList.removeDynamicEntity(pc);
      connections.remove(pc);
      connByName.remove(pc.getRouterName());
    }
    if (!pc.isClosed())
      pc.close();
    fireConnectionEvent("connectionRemoved", new ConnectionEvent(this, pc));
  }

  void removeAllConnections()
  {
    // Closes open connections without removing usage entities or firing events, and also drops
    // every listener.
    synchronized (connections)
    {
      RoutingConnection pc = null;
      for (int i = 0; i < connections.size(); i++)
      {
        pc = (RoutingConnection) connections.get(i);
        if (pc != null && !pc.isClosed())
          pc.close();
      }
      connections.clear();
      connByName.clear();
      listeners.clear();
    }
  }

  void addConnectionListener(ConnectionListener l)
  {
    synchronized (listeners)
    {
      listeners.add(l);
    }
  }

  void removeConnectionListener(ConnectionListener l)
  {
    synchronized (listeners)
    {
      listeners.remove(l);
    }
  }

  private void fireConnectionEvent(String methodName, ConnectionEvent evt)
  {
    synchronized (listeners)
    {
      for (int i = 0; i < listeners.size(); i++)
      {
        ConnectionListener l = (ConnectionListener) listeners.get(i);
        if (methodName.equals("connectionAdded"))
          l.connectionAdded(evt);
        else if (methodName.equals("connectionRemoved"))
          l.connectionRemoved(evt);
      }
    }
  }

  public void disconnect(RoutingConnection pc)
  {
    // An already-closed connection is not removed through this path.
    if (!pc.isClosed())
      removeConnection(pc);
  }
}
