/*
 * Integration tests that boot the kernel and routing listener on a free port, capture standard
 * output to check log lines, and talk to the listener over raw loopback sockets. In the exchange
 * the tests use, the server first sends its router name as a UTF string, the client replies with
 * its own name, and the connection is then registered. Each test calls start once; @After shuts
 * the routing swiftlet down and restores System.out.
 */
package com.cyvalio.router.swiftlets.routing;

import com.cyvalio.mgmt.Entity;
import com.cyvalio.swiftlet.SwiftletManager;
import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.zip.InflaterInputStream;

import static org.junit.Assert.*;

public class RoutingSwiftletImplTest
{
  ByteArrayOutputStream log = new ByteArrayOutputStream();
  PrintStream stdout = System.out;
  RoutingSwiftletImpl routing = null;
  RoutingConnectionManager manager = null;

  void start(String hosts, String compress, String keepaliveInterval) throws Exception
  {
    Properties config = new Properties();
    config.setProperty("routername", "local");
    config.setProperty("listener.name", "plain");
    config.setProperty("listener.port", "0");
    config.setProperty("listener.hosts", hosts);
    config.setProperty("listener.compress", compress);
    config.setProperty("listener.keepaliveinterval", keepaliveInterval);
    // Redirected before startKernel so startup log lines are captured; autoflush makes each
    // println visible to waitFor at once.
    System.setOut(new PrintStream(log, true));
    SwiftletManager.getInstance().startKernel(config);
    routing = new RoutingSwiftletImpl();
    routing.startup(config);
    manager = RoutingSwiftletImpl.getConnectionManager();
  }

  @After
  public void shutdown()
  {
    routing.shutdown();
    System.setOut(stdout);
  }

  Socket open() throws Exception
  {
    Socket socket = new Socket(InetAddress.getLoopbackAddress(), routing.routingServer.serverSocket.getLocalPort());
    // The five-second read timeout makes a missing server reply fail the test instead of hanging
    // it.
    socket.setSoTimeout(5000);
    return socket;
  }

  Socket connect(String name) throws Exception
  {
    Socket socket = open();
    assertEquals("local", new DataInputStream(socket.getInputStream()).readUTF());
    new DataOutputStream(socket.getOutputStream()).writeUTF(name);
    return socket;
  }

  void waitFor(String text) throws Exception
  {
    // Polls up to 100 times at 50 ms, about five seconds; a failed assertion prints the whole
    // captured log.
    for (int i = 0; i < 100 && !log.toString().contains(text); i++)
      Thread.sleep(50);
    assertTrue(log.toString(), log.toString().contains(text));
  }

  @Test
  public void startLogsListener() throws Exception
  {
    start("", "false", "0");
    waitFor("waiting for incoming connections on port: 0");
  }

  @Test
  public void remoteRouterIsAddedToManagerAndUsageList() throws Exception
  {
    start("", "false", "0");
    connect("remote");
    waitFor("connection added: remote@");
    RoutingConnection connection = manager.getConnection("remote");
    assertEquals(1, manager.getConnections().length);
    Entity entity = manager.usageList.getEntity(connection.toString());
    assertEquals("remote", entity.getProperty("routername").getValue());
    assertNotNull(entity.getProperty("connecttime").getValue());
    try
    {
      // routername must be read-only in the usage entity, so setValue has to throw.
      entity.getProperty("routername").setValue("other");
      fail("routername is writable");
    } catch (Exception expected)
    {
    }
  }

  @Test
  public void silentPeerIsRefusedAfterKeepaliveIntervalWithoutBlockingOthers() throws Exception
  {
    start("", "false", "100");
    // This socket connects first and never sends its name. With a 100 ms interval the server must
    // close it, while the later peer still registers.
    Socket silent = open();
    connect("remote");
    waitFor("connection added: remote@");
    DataInputStream in = new DataInputStream(silent.getInputStream());
    assertEquals("local", in.readUTF());
    assertEquals(-1, in.read());
  }

  @Test
  public void hostNotAllowedIsRefusedUntilLastPatternRemoved() throws Exception
  {
    // The only host pattern does not match the loopback client, so the server closes that socket;
    // removing the last pattern lets the next client in.
    start("nohost%", "false", "0");
    assertEquals(-1, open().getInputStream().read());
    waitFor("Not allowed to connect");
    routing.routingServer.removeHost("nohost%");
    connect("remote");
    waitFor("connection added");
  }

  @Test
  public void duplicateAndLocalNamesAreRefused() throws Exception
  {
    start("", "false", "0");
    connect("remote");
    waitFor("connection added");
    // A second remote and a peer claiming the local router's name are both closed, while the first
    // connection stays open.
    assertEquals(-1, connect("remote").getInputStream().read());
    assertEquals(-1, connect("local").getInputStream().read());
    assertEquals(1, manager.getConnections().length);
    assertFalse(manager.getConnection("remote").isClosed());
  }

  @Test
  public void remoteCloseRemovesConnection() throws Exception
  {
    start("", "false", "0");
    Socket socket = connect("remote");
    waitFor("connection added");
    // Captured while still registered, because the usage entity is keyed by this name@host:port
    // string and getConnection returns null after removal.
    String name = manager.getConnection("remote").toString();
    socket.close();
    waitFor("connection removed: remote@");
    assertNull(manager.getConnection("remote"));
    assertNull(manager.usageList.getEntity(name));
  }

  @Test
  public void disconnectClosesRemoteSocket() throws Exception
  {
    start("", "false", "0");
    Socket socket = connect("remote");
    waitFor("connection added");
    manager.disconnect(manager.getConnection("remote"));
    // Right after disconnect, the client sees end of stream and the manager holds no connection;
    // the log line is awaited only afterwards.
    assertEquals(-1, socket.getInputStream().read());
    assertEquals(0, manager.getConnections().length);
    waitFor("connection removed");
  }

  @Test
  public void keepaliveIsSentDeflated() throws Exception
  {
    start("", "true", "100");
    Socket socket = connect("remote");
    // The name exchange is uncompressed; only the later bytes are deflated. Each zero read needs
    // one 100 ms keepalive timeout.
    InflaterInputStream in = new InflaterInputStream(socket.getInputStream());
    assertEquals(0, in.read());
    assertEquals(0, in.read());
  }

  @Test
  public void shutdownClosesListenerAndConnections() throws Exception
  {
    start("", "false", "0");
    Socket socket = connect("remote");
    waitFor("connection added");
    routing.shutdown();
    assertEquals(-1, socket.getInputStream().read());
    // A new connect is checked only after shutdown has logged "exiting!", and it must be refused.
    waitFor("exiting!");
    try
    {
      open();
      fail("listener still open");
    } catch (ConnectException expected)
    {
    }
  }
}
