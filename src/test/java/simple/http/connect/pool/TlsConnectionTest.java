/*
 * Sends real TLS and plain sockets through Connection and Despatcher and checks what the handler
 * receives, reading its records from a queue with a timeout. Each test sets the static
 * PooledProcessor switches before creating a server, and tearDown resets them. The certificate
 * tests compare the Attributes passed to process(Socket, Attributes). The revocation test also
 * runs an openssl OCSP responder in the generated key directory.
 */
package simple.http.connect.pool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Security;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;

import org.junit.After;
import org.junit.Test;

import simple.http.Attributes;
import simple.http.connect.ConfiguratorFactory;
import simple.http.connect.CongestionMonitor;
import simple.http.connect.SocketHandler;

/**
 * TLS sockets through Connection, the Despatcher's pool and PooledProcessor, with and without
 * client-certificate attributes and OCSP revocation checking.
 */
public class TlsConnectionTest {

   /**
    * Handler threads fill this queue and next drains it on the test thread; JUnit makes a new
    * instance, and so a new queue, for each test.
    */
   private final BlockingQueue<Object> calls = new LinkedBlockingQueue<Object>();
   private SSLServerSocket server;

   @After
   public void tearDown() throws Exception {
      // The switches are static, so without this reset one test's settings would change the path a
      // later test takes.
      PooledProcessor.useCertAuth = false;
      PooledProcessor.useCertRevocation = false;
      PooledProcessor.allowAlternateUPNType = false;
      if (server != null) {
         server.close();
      }
   }

   private Object next() throws InterruptedException {
      // Twenty seconds bounds the wait for a handler thread; a null from poll means nothing
      // arrived, and it is reported as a failed assertion instead of a hang.
      Object call = calls.poll(20, TimeUnit.SECONDS);
      if (call == null) {
         throw new AssertionError("the handler was not called");
      }
      return call;
   }

   private Attributes attributesOf(String client) throws Exception {
      TestPki.connect(server, client);
      // The cast assumes the attributes path ran; the NULL_ATTRIBUTES marker here fails with
      // ClassCastException.
      return (Attributes) next();
   }

   @Test
   public void handshakenSocketReachesHandlerConfigured() throws Exception {
      server = TestPki.serve(calls);
      // With useCertAuth off the one-argument process runs, so the three entries are the marker,
      // the no-delay flag and the session validity, in that order.
      TestPki.connect(server, null);
      assertSame(TestPki.NO_ATTRIBUTES_CALL, next());
      assertEquals("TCP no-delay", true, next());
      assertEquals("session established", true, next());
   }

   @Test
   public void clientCertificateDetailsAreHandedOn() throws Exception {
      PooledProcessor.useCertAuth = true;
      server = TestPki.serve(calls);

      Attributes alice = attributesOf("alice");
      assertEquals("CN=alice,O=Test", alice.get("cert-subject"));
      assertArrayEquals(new String[] { "alice@example.test" }, (String[]) alice.get("cert-upns"));
      assertArrayEquals(new String[] { "CN=alice,O=Test" }, (String[]) alice.get("cert-subject-dn"));
      assertArrayEquals(new String[] { "CN=Test CA,O=Test" }, (String[]) alice.get("cert-issuer-dn"));
      assertFalse(alice.contains("cert-error"));

      // The switch is set after serve, so this assertion passes only if it is read for each
      // connection rather than when the server starts.
      PooledProcessor.allowAlternateUPNType = true;
      assertArrayEquals(new String[] { "alice@example.test", "alice@mail.example.test" },
            (String[]) attributesOf("alice").get("cert-upns"));

      Attributes bob = attributesOf("bob");
      assertEquals("CN=bob,O=Test", bob.get("cert-subject"));
      // A certificate without a UPN still gives a cert-upns entry, an empty array, not a missing
      // key.
      assertEquals(0, ((String[]) bob.get("cert-upns")).length);
      assertArrayEquals(new String[] { "CN=bob,O=Test" }, (String[]) bob.get("cert-subject-dn"));

      // A client with no certificate still reaches the attributes path, but with null attributes.
      TestPki.connect(server, null);
      assertSame(TestPki.NULL_ATTRIBUTES, next());
   }

   @Test
   public void plainSocketWithCertAuthReachesHandler() throws Exception {
      PooledProcessor.useCertAuth = true;
      try (ServerSocket plain = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Socket client = new Socket(InetAddress.getLoopbackAddress(), plain.getLocalPort())) {
         // The accepted plain socket goes straight to the Despatcher; even with useCertAuth on,
         // the expected call is the one-argument process.
         Despatcher.getInstance().despatch(new CongestionMonitor(), ConfiguratorFactory.getInstance(),
               new SocketHandler() {
                  public void process(Socket sock) throws IOException {
                     calls.add(TestPki.NO_ATTRIBUTES_CALL);
                     sock.close();
                  }

                  public void process(Socket sock, Attributes attributes) {
                  }
               }, plain.accept());
         assertSame(TestPki.NO_ATTRIBUTES_CALL, next());
      }
   }

   @Test
   public void revokedAndUncheckableCertificatesGiveErrorCodes() throws Exception {
      int port;
      // Binding and closing a socket finds a free port for the responder; another process could
      // take it before openssl binds it.
      try (ServerSocket free = new ServerSocket(0)) {
         port = free.getLocalPort();
      }
      // stdout and stderr are merged, so the readiness line can be read from one stream whichever
      // one openssl writes it to.
      Process responder = new ProcessBuilder("openssl", "ocsp", "-index", "index.txt",
            "-port", String.valueOf(port), "-rsigner", "ca.pem", "-rkey", "ca.key", "-CA", "ca.pem")
            .directory(TestPki.DIR).redirectErrorStream(true).start();
      try {
         // The responder says it is waiting once it listens. A connection that sends no request
         // would stall it, so the port is not probed.
         BufferedReader said = new BufferedReader(new InputStreamReader(responder.getInputStream()));
         // The loop starts from an empty line so it reads at least once; a null from readLine
         // means the responder exited before it was ready.
         for (String line = ""; !line.contains("waiting"); line = said.readLine()) {
            assertNotNull("the OCSP responder did not start", line);
         }
         // This security property makes the JDK's OCSP revocation checking query the local
         // responder instead of any location named in the certificates.
         Security.setProperty("ocsp.responderURL", "http://127.0.0.1:" + port);
         PooledProcessor.useCertAuth = true;
         PooledProcessor.useCertRevocation = true;
         server = TestPki.serve(calls);

         Attributes alice = attributesOf("alice");
         assertEquals("CN=alice,O=Test", alice.get("cert-subject"));
         assertArrayEquals(new String[] { "alice@example.test" }, (String[]) alice.get("cert-upns"));

         Attributes carol = attributesOf("carol");
         // The revoked certificate gives cert-error 3 and none of the subject attributes.
         assertEquals(3, carol.get("cert-error"));
         assertFalse(carol.contains("cert-subject"));

         // With the responder gone, the same good certificate cannot be checked, which gives code
         // 4 and again no subject attributes.
         responder.destroy();
         responder.waitFor();
         Attributes unchecked = attributesOf("alice");
         assertEquals(4, unchecked.get("cert-error"));
         assertFalse(unchecked.contains("cert-subject"));
      } finally {
         // The finally block stops the responder when an assertion fails early; after the earlier
         // destroy this second call has no further effect.
         responder.destroy();
      }
   }
}
