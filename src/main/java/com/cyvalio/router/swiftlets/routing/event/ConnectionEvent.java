/*
 * Event passed to connection listeners, with the RoutingConnectionManager as source and the
 * affected connection as payload.
 */
package com.cyvalio.router.swiftlets.routing.event;

import com.cyvalio.router.swiftlets.routing.RoutingConnection;
import com.cyvalio.router.swiftlets.routing.RoutingConnectionManager;

import java.util.EventObject;

public class ConnectionEvent
extends EventObject
{
  RoutingConnection connection;

  public ConnectionEvent(RoutingConnectionManager manager, RoutingConnection connection)
  {
    super(manager);
    this.connection = connection;
  }

  public RoutingConnection getConnection()
  {
    return connection;
  }
}
