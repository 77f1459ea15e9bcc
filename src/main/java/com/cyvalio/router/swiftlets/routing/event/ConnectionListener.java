/*
 * Receives connectionAdded and connectionRemoved from the manager, which calls them while holding
 * its listener lock.
 */
package com.cyvalio.router.swiftlets.routing.event;

import java.util.EventListener;

public interface ConnectionListener extends EventListener 
{
  public void connectionAdded(ConnectionEvent event);
  public void connectionRemoved(ConnectionEvent event);
}
