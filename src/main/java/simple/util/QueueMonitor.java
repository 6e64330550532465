package simple.util;

/**
 * A view of how full a queue is.
 */
public interface QueueMonitor {

   /**
    * @return the number of items the queue can hold
    */
   public int getCapacity();

   /**
    * @return the number of items waiting in the queue now
    */
   public int getCount();
}
