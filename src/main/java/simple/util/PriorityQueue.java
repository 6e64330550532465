/*
 * add and take share one monitor lock and call wait or notifyAll on it, so blocked adders and
 * takers wake each other. Items sit in items[0..count) in priority order, highest first, with each
 * priority in the same slot of priorities. take always removes slot 0.
 */
package simple.util;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The bounded queue a server holds its waiting requests in. Items
 * are taken highest priority first, and oldest first among equal
 * priorities. Adding waits while the queue is full and taking waits
 * while it is empty. The newest queue made is the one reported by
 * <code>monitor</code>.
 */
public class PriorityQueue<T> implements QueueMonitor {

   /**
    * The queue made last; before any is made, an empty one that holds
    * nothing.
    */
   public static final AtomicReference<QueueMonitor> monitor =
         new AtomicReference<QueueMonitor>(new PriorityQueue<Object>(0, false));

   private final Object[] items;
   private final int[] priorities;
   private int count;

   /**
    * @param capacity the number of items the queue can hold
    */
   public PriorityQueue(int capacity) {
      this(capacity, true);
   }

   /**
    * The placeholder is built while monitor itself is still being initialised, so it must not call
    * monitor.set. Its capacity of 0 means an add on it would wait forever.
    */
   private PriorityQueue(int capacity, boolean current) {
      this.items = new Object[capacity];
      this.priorities = new int[capacity];
      if (current) {
         monitor.set(this);
      }
   }

   /**
    * Adds an item behind those of the same or a higher priority,
    * waiting while the queue is full.
    */
   public synchronized void add(T item, int priority) throws InterruptedException {
      while (count == items.length) {
         wait();
      }
      int at = count;
      // Only strictly lower priorities move back one place. With priorities 5, 3, 3, adding a 4
      // lands at index 1, and adding a 3 lands at the end behind the other 3s.
      while (at > 0 && priorities[at - 1] < priority) {
         items[at] = items[at - 1];
         priorities[at] = priorities[at - 1];
         at--;
      }
      items[at] = item;
      priorities[at] = priority;
      count++;
      notifyAll();
   }

   /**
    * Takes the first item, waiting while the queue is empty.
    */
   @SuppressWarnings("unchecked")
   public synchronized T take() throws InterruptedException {
      while (count == 0) {
         wait();
      }
      T item = (T) items[0];
      count--;
      System.arraycopy(items, 1, items, 0, count);
      System.arraycopy(priorities, 1, priorities, 0, count);
      // Clears the vacated slot so the queue keeps no reference to a taken item.
      items[count] = null;
      notifyAll();
      return item;
   }

   /**
    * Needs no lock, since the array length never changes.
    */
   public int getCapacity() {
      return items.length;
   }

   public synchronized int getCount() {
      return count;
   }
}
