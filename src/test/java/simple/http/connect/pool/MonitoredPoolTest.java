/*
 * Runs PooledProcessors whose handler blocks on a semaphore, on a MonitoredPool with one thread
 * and a one-slot queue, so two despatches fill it and a third is rejected. A log4j appender
 * collects every WARN message. The tests wait for the pool's overrun and pool-full reports and
 * match them; releasing permits ends handlers so that a waiting despatch can get in.
 */
package simple.http.connect.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import simple.http.Attributes;
import simple.http.connect.ConfiguratorFactory;
import simple.http.connect.CongestionMonitor;
import simple.http.connect.SocketHandler;

/**
 * The pool's supervision as the Despatcher joins it: PooledProcessors on a MonitoredPool of one
 * thread and one queued task, each its own notifier, whose reports are read from the log.
 */
public class MonitoredPoolTest {

   private final List<String> warnings = new ArrayList<String>();
   private final AppenderSkeleton appender = new AppenderSkeleton() {
      protected void append(LoggingEvent event) {
         if (event.getLevel() == Level.WARN) {
            // Pool threads log as well, so the list is guarded by its own lock.
            synchronized (warnings) {
               warnings.add(event.getRenderedMessage());
            }
         }
      }

      public void close() {
      }

      public boolean requiresLayout() {
         return false;
      }
   };

   /** Each handler waits for a permit, or until it is interrupted. */
   private final Semaphore gate = new Semaphore(0);
   private final SocketHandler waiting = new SocketHandler() {
      public void process(Socket sock) throws InterruptedException {
         gate.acquire();
      }

      public void process(Socket sock, Attributes attributes) {
      }
   };

   @Before
   public void setUp() {
      Logger.getRootLogger().addAppender(appender);
   }

   @After
   public void tearDown() {
      // Ends any handler still waiting, so pool threads do not outlive the test.
      gate.release(100);
      Logger.getRootLogger().removeAppender(appender);
   }

   private void despatch(MonitoredPool pool) {
      PooledProcessor processor = new PooledProcessor(new CongestionMonitor(),
            ConfiguratorFactory.getInstance(), waiting, new Socket());
      // The processor is passed as both task and notifier. The 1L matches the "after 1 seconds" in
      // the overrun report that the first test expects.
      pool.despatch(processor, processor, 1L);
   }

   /**
    * Despatches once more on a full pool, in the background, where it is rejected over and over
    * until the reports come; then lets that many tasks end and waits for the despatch.
    */
   private void despatchRejected(final MonitoredPool pool, int reports, int permits)
         throws InterruptedException {
      // A despatch on a full pool keeps being rejected and returns only once a place frees up, so
      // it runs off the test thread.
      Thread rejected = new Thread() {
         public void run() {
            despatch(pool);
         }
      };
      rejected.start();
      awaitWarnings("pool full", reports);
      // Gives the despatch time to be rejected again after the awaited reports.
      Thread.sleep(100);
      gate.release(permits);
      rejected.join();
   }

   private List<String> warningsWith(String text) {
      List<String> found = new ArrayList<String>();
      synchronized (warnings) {
         for (String warning : warnings) {
            if (warning.contains(text)) {
               found.add(warning);
            }
         }
      }
      return found;
   }

   private void awaitWarnings(String text, int count) throws InterruptedException {
      // Polls at most 200 times at 50 ms, which is ten seconds, then returns so the assertion
      // reports the shortfall.
      for (int i = 0; i < 200 && warningsWith(text).size() < count; i++) {
         Thread.sleep(50);
      }
   }

   private static MonitoredPool pool(long quashMillis) {
      return new MonitoredPool(new ArrayBlockingQueue<Runnable>(1), 1, 0L, quashMillis);
   }

   /** A pool whose one thread and one queue place are taken by waiting tasks. */
   private MonitoredPool fullPool(long quashMillis) {
      MonitoredPool pool = pool(quashMillis);
      despatch(pool);
      despatch(pool);
      return pool;
   }

   @Test
   public void overrunningTaskIsCancelledOnALaterDespatch() throws Exception {
      MonitoredPool pool = pool(0L);
      despatch(pool);
      // Longer than the one-second limit, so the second despatch is expected to cancel the first
      // task.
      Thread.sleep(1500);
      despatch(pool);
      awaitWarnings("Overrunning connection processor", 1);
      assertEquals("[Overrunning connection processor for null cancelled after 1 seconds]",
            warningsWith("Overrunning").toString());
      awaitWarnings("Problem processing HTTP connection", 1);
      // Cancelling interrupts gate.acquire, and the test expects the processor to log that as a
      // processing problem.
      assertEquals("the handler was interrupted", 1, warningsWith("Problem processing").size());
      pool.shutdownNow();
   }

   @Test
   public void rejectionsAreReportedOnceWithoutQuashing() throws Exception {
      MonitoredPool pool = fullPool(0L);
      // Three permits end both blocked tasks and the one the rejected despatch finally adds.
      despatchRejected(pool, 1, 3);
      assertEquals(1, warningsWith("pool full").size());
      pool.shutdownNow();
   }

   @Test
   public void quashedRejectionsAreCountedAndReportedAfterTheQuietPeriod() throws Exception {
      MonitoredPool pool = fullPool(300L);
      // One permit ends the running task; the queued task takes the thread and the despatch fills
      // the queue again, so the pool stays full.
      despatchRejected(pool, 1, 1);
      // Outlasts the 300 ms quiet period, so the next rejections are expected to bring a second
      // report that counts the incidents in between.
      Thread.sleep(400);
      despatchRejected(pool, 2, 3);
      List<String> reports = warningsWith("pool full");
      assertEquals(2, reports.size());
      assertTrue(reports.get(0), reports.get(0).endsWith("handled quickly"));
      assertTrue(reports.get(1), reports.get(1).matches(".*\\([1-9][0-9]* incidents since last warning\\)"));
      pool.shutdownNow();
   }
}
