/*
 * Builds one set of test keys per JVM by running a shell script into a temporary directory, then
 * points the JVM-wide TLS key store and trust store system properties at the files it wrote. serve
 * asks SSLServerSocketFactory.getDefault() for a server, so it uses those files. Any use of this
 * class runs make first through class initialisation, so the properties are set before serve or
 * connect runs. serve binds a TLS server on a loopback port and hands it to a Connection whose
 * handler records what it is given onto the caller's queue. connect drives one client handshake
 * against that server.
 */
package simple.http.connect.pool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import simple.http.Attributes;
import simple.http.connect.Connection;
import simple.http.connect.SocketHandler;

/**
 * Makes the test keys once for the test run with pki.sh, points the JVM's TLS defaults at them,
 * and gives a TLS server on loopback whose handler records what it is handed.
 */
final class TestPki {

   /**
    * Class initialisation runs make exactly once, so every test that touches TestPki shares this
    * directory and the properties it set.
    */
   static final File DIR = make();

   /** Stands in the calls queue for process(Socket), which has no attributes. */
   static final Object NO_ATTRIBUTES_CALL = new Object();
   /** Stands in the calls queue for attributes that were null. */
   static final Object NULL_ATTRIBUTES = new Object();

   /**
    * A non-zero script exit, an I/O failure or an interrupt becomes IllegalStateException. During
    * class initialisation this surfaces as ExceptionInInitializerError, and TestPki stays unusable
    * for the rest of the run.
    */
   private static File make() {
      try {
         File dir = Files.createTempDirectory("pki").toFile();
         // The script path is relative, so tests must run from the project root; inheritIO sends
         // the script's output to the test console.
         Process pki = new ProcessBuilder("bash", "src/test/resources/pki.sh", dir.getPath())
               .inheritIO().start();
         if (pki.waitFor() != 0) {
            throw new IllegalStateException("pki.sh failed");
         }
         System.setProperty("javax.net.ssl.keyStore", new File(dir, "server.p12").getPath());
         System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
         System.setProperty("javax.net.ssl.trustStore", new File(dir, "trust.p12").getPath());
         System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
         return dir;
      } catch (IOException | InterruptedException e) {
         throw new IllegalStateException(e);
      }
   }

   private TestPki() {
   }

   /** A TLS server on loopback from the JVM's default factory, as the example makes it. */
   static SSLServerSocket serve(BlockingQueue<Object> calls) throws IOException {
      // Port 0 picks a free ephemeral port, 50 is the accept backlog, and binding to loopback
      // keeps the server off other interfaces.
      SSLServerSocket server = (SSLServerSocket) SSLServerSocketFactory.getDefault()
            .createServerSocket(0, 50, InetAddress.getLoopbackAddress());
      // The one-argument path adds three entries and the attributes path adds one, so a test must
      // read exactly that many with its next helper before the next connection.
      new Connection(new SocketHandler() {
         public void process(Socket sock) throws IOException {
            calls.add(NO_ATTRIBUTES_CALL);
            calls.add(sock.getTcpNoDelay());
            // A handshake that failed leaves an invalid session here, so true means the handshake
            // completed.
            calls.add(((SSLSocket) sock).getSession().isValid());
            // Closing after the adds lets the client's drain loop in connect end, and by then this
            // handler's entries are already queued.
            sock.close();
         }

         public void process(Socket sock, Attributes attributes) throws IOException {
            calls.add(attributes == null ? NULL_ATTRIBUTES : attributes);
            sock.close();
         }
      }).connect(server);
      return server;
   }

   /** Handshakes as the named client, or with no certificate for null, and waits for the close. */
   static void connect(SSLServerSocket server, String client) throws Exception {
      // The client key store is the named client's PKCS12 file from DIR, or empty for null, so the
      // client presents no certificate.
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      KeyStore store = KeyStore.getInstance("PKCS12");
      if (client != null) {
         try (InputStream in = new FileInputStream(new File(DIR, client + ".p12"))) {
            store.load(in, "changeit".toCharArray());
         }
      } else {
         // load(null, null) creates an empty store; key managers built from it hold no keys.
         store.load(null, null);
      }
      keys.init(store, "changeit".toCharArray());
      SSLContext context = SSLContext.getInstance("TLS");
      // Null trust managers fall back to the JVM default, which make set to trust.p12, so the
      // client checks the server against the same test trust store.
      context.init(keys.getKeyManagers(), null, null);
      try (SSLSocket sock = (SSLSocket) context.getSocketFactory()
            .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
         // The ten-second read timeout keeps the drain loop below from hanging if the server never
         // closes.
         sock.setSoTimeout(10000);
         sock.startHandshake();
         // Reading until end of stream waits for the handler's sock.close, so connect returns only
         // after the server side has finished.
         while (sock.getInputStream().read() >= 0) {
         }
      }
   }
}
