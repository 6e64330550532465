/*
 * Runs a Connection over loopback with a handler that stamps each accept in milliseconds and,
 * while asked to, queues the socket. The test then reads the gaps between stamps; a gap of at
 * least DELAY means that accept was held back. The second test drives a CongestionMonitor directly
 * through its thresholds.
 */
package simple.http.connect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import simple.http.Attributes;
import simple.util.PriorityQueue;

/**
 * Rate limiting of accepts through Connection, and the congestion rules it rests on.
 */
public class CongestionTest {

   private static final long DELAY = 1000L;

   /**
    * Because it is built with each test instance, this becomes the queue PriorityQueue.monitor
    * reports, and the delay assertions expect the connection to see its count. Capacity 10 bounds
    * how many sockets the tests may leave in it.
    */
   private final PriorityQueue<Socket> requests = new PriorityQueue<Socket>(10);
   private final List<Long> accepted = new ArrayList<Long>();
   private volatile boolean queueing = true;

   /** Connects the connection to a plain server socket on loopback. */
   private ServerSocket serve(Connection connection) throws IOException {
      ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      connection.connect(server);
      return server;
   }

   /** A connection whose handler notes when each socket is handled, and queues it while asked to. */
   private Connection connection() {
      return new Connection(new SocketHandler() {
         public void process(Socket sock) throws IOException, InterruptedException {
            synchronized (accepted) {
               accepted.add(System.nanoTime() / 1000000L);
            }
            if (queueing) {
               requests.add(sock, 0);
            }
            sock.close();
         }

         public void process(Socket sock, Attributes attributes) {
            throw new AssertionError("no attributes on a plain socket");
         }
      });
   }

   /** Connects as many times, one after another, waiting for each to be handled. */
   private void connect(ServerSocket server, int times) throws IOException {
      for (int i = 0; i < times; i++) {
         try (Socket client = new Socket(server.getInetAddress(), server.getLocalPort())) {
            client.setSoTimeout(10000);
            // Blocks until the handler closes the socket, so each connection starts only after the
            // one before it was handled.
            client.getInputStream().read();
         }
      }
   }

   private void drain() throws InterruptedException {
      while (requests.getCount() > 0) {
         requests.take();
      }
   }

   private long gapBefore(int call) {
      synchronized (accepted) {
         return accepted.get(call) - accepted.get(call - 1);
      }
   }

   @Test
   public void acceptsAreDelayedOnlyWhileCongested() throws Exception {
      ServerSocket unmonitored = serve(connection());
      connect(unmonitored, 4);
      unmonitored.close();
      for (int call = 1; call < 4; call++) {
         assertTrue("no monitoring, no delay", gapBefore(call) < DELAY);
      }

      // The unmonitored run left four sockets queued; without draining them, the monitored run
      // would start out congested.
      drain();
      accepted.clear();
      Connection connection = connection();
      // The arguments read as handshake, request and forwarder thresholds and then the delay. Here
      // the handshake queue is left out and the other two trip at 2.
      CongestionNotifier notifier = connection.configureMonitoring(0, 2, 2, DELAY);
      ServerSocket server = serve(connection);
      try {
         connect(server, 4);
         // Traced: one socket is queued before call 1, which is under 2; two are queued before
         // call 2 and three before call 3, both at or over 2.
         assertTrue("under the threshold", gapBefore(1) < DELAY);
         assertTrue("the queue holds 2", gapBefore(2) >= DELAY);
         assertTrue("the queue holds 3", gapBefore(3) >= DELAY);

         // From here on, handled sockets are not queued, so the queue stays empty after the drain.
         queueing = false;
         drain();
         connect(server, 2);
         assertTrue("drained", gapBefore(5) < DELAY);

         notifier.updateForwarderQueueCount(2);
         connect(server, 2);
         // Only the forwarder count is raised while the request queue is empty, so this delay
         // comes from the forwarder threshold alone.
         assertTrue("forwarders congested", gapBefore(7) >= DELAY);
      } finally {
         server.close();
      }
   }

   @Test
   public void congestionIsRaisedAtTheThresholdAndClearedBelowHalf() {
      // Only the first threshold, 4, is nonzero.
      CongestionMonitor monitor = new CongestionMonitor(4, 0, 0, 50L);
      monitor.updateRequestQueueCounts(10, 10);
      assertFalse("a threshold of 0 leaves the queue out", monitor.isCongested(true));
      monitor.updateHandshakeQueueCount(3);
      assertFalse(monitor.isCongested(true));
      monitor.updateHandshakeQueueCount(4);
      assertTrue(monitor.isCongested(true));
      monitor.updateHandshakeQueueCount(2);
      // Congestion clears only below half the threshold: 2 out of 4 keeps it and 1 clears it. A
      // false argument returns the flag as it stood.
      assertTrue("half is still congested", monitor.isCongested(true));
      monitor.updateHandshakeQueueCount(1);
      assertTrue("left out, the flag keeps its value", monitor.isCongested(false));
      assertFalse(monitor.isCongested(true));
   }
}
