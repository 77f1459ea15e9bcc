/*
 * Creates plain server sockets; port 0 lets the system pick any free port.
 */
package com.cyvalio.net;

import java.io.IOException;
import java.net.ServerSocket;

public class SocketFactory
{
  public ServerSocket createServerSocket(int port) throws IOException
  {
    return new ServerSocket(port);
  }
}
