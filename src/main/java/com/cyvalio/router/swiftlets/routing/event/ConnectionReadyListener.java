/*
 * Callback for a connection that has finished setup; RoutingConnectionManager implements it to
 * register the connection.
 */
package com.cyvalio.router.swiftlets.routing.event;

import com.cyvalio.router.swiftlets.routing.RoutingConnection;

import java.util.EventListener;

public interface ConnectionReadyListener extends EventListener 
{
  public void connectionReady(RoutingConnection connection);
}
