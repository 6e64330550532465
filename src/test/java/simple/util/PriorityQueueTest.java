/*
 * Fills a four-slot PriorityQueue and shows that a fifth add from another thread blocks until a
 * take frees room. It then checks take order: higher priority first, and the earlier add first
 * among equal priorities.
 */
package simple.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PriorityQueueTest {

   @Test
   public void highestPriorityFirstAndOldestAmongEquals() throws Exception {
      final PriorityQueue<String> queue = new PriorityQueue<String>(4);
      // The constructor leaves the new queue in the static monitor.
      assertSame(queue, PriorityQueue.monitor.get());
      queue.add("low", 1);
      queue.add("first high", 5);
      queue.add("middle", 3);
      queue.add("second high", 5);
      assertEquals(4, queue.getCount());

      Thread adder = new Thread() {
         public void run() {
            try {
               queue.add("waited", 9);
            } catch (InterruptedException e) {
               throw new IllegalStateException(e);
            }
         }
      };
      adder.start();
      // The join gives up after 200 ms; had the add not blocked, the count would already be 5.
      adder.join(200);
      assertEquals("a full queue makes adding wait", 4, queue.getCount());

      // This take frees a slot, so the blocked priority-9 add completes and comes out next even
      // though it arrived last.
      assertEquals("first high", queue.take());
      adder.join();
      assertEquals("waited", queue.take());
      assertEquals("second high", queue.take());
      assertEquals("middle", queue.take());
      assertEquals("low", queue.take());
      assertEquals(0, queue.getCount());
   }
}
