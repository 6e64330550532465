/*
 * Starts a Connection on an ephemeral loopback port for each test. Its handler reads one line
 * through a Pipeline and replies with that line, the socket's TCP_NODELAY setting and the client's
 * address. A client line of fail makes the handler throw; the tests check that the client then
 * sees end of stream and that the next connection is still served.
 */
package simple.http.connect;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import simple.http.Attributes;
import simple.http.Pipeline;

/**
 * Plain sockets through Connection to a handler that talks through a Pipeline.
 */
public class PlainConnectionTest {

   private ServerSocket server;

   @Before
   public void setUp() throws IOException {
      server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      new Connection(new SocketHandler() {
         public void process(Socket sock) throws IOException {
            Pipeline pipe = new Pipeline(sock);
            // Read inside the handler, so it shows the configurator ran before handling; the
            // expected reply carries true.
            pipe.put("no-delay", sock.getTcpNoDelay());
            String line = new BufferedReader(new InputStreamReader(
                  pipe.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            if (line.equals("fail")) {
               // Thrown before any reply is written, so the client's readLine returns null, which
               // the second test expects.
               throw new IOException("the handler failed");
            }
            pipe.getOutputStream().write(("echo " + line + " no-delay=" + pipe.get("no-delay")
                  + " from " + pipe.getInetAddress().getHostAddress() + "\n")
                  .getBytes(StandardCharsets.US_ASCII));
            pipe.close();
         }

         public void process(Socket sock, Attributes attributes) {
            throw new AssertionError("no attributes on a plain socket");
         }
      }).connect(server);
   }

   @After
   public void tearDown() throws IOException {
      server.close();
   }

   private String ask(String line) throws IOException {
      try (Socket client = new Socket(server.getInetAddress(), server.getLocalPort())) {
         // A stuck server fails the test after ten seconds instead of hanging it.
         client.setSoTimeout(10000);
         OutputStream out = client.getOutputStream();
         out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
         out.flush();
         return new BufferedReader(new InputStreamReader(
               client.getInputStream(), StandardCharsets.US_ASCII)).readLine();
      }
   }

   @Test
   public void configuredSocketIsHandledThroughItsPipeline() throws IOException {
      assertEquals("echo hello no-delay=true from 127.0.0.1", ask("hello"));
   }

   @Test
   public void failedHandlingClosesTheSocketAndAcceptingGoesOn() throws IOException {
      assertEquals(null, ask("fail"));
      assertEquals("echo again no-delay=true from 127.0.0.1", ask("again"));
   }
}
