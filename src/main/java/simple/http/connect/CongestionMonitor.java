/*
 * Tracks the queue sizes reported through the notifier methods and turns them into one congestion
 * flag with hysteresis. A queue becomes congested when its count reaches its threshold, and it
 * clears only when the count drops below half of that threshold. Callers push counts through the
 * update methods, then call isCongested, which recomputes the per-queue flags from the latest
 * counts before combining them. The flags are plain fields kept between calls, so each answer
 * depends on the previous one.
 */
package simple.http.connect;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * Monitors socket connection request queues for congestion, and decides
 * whether to initiate rate limiting as a result of the congestion.
 *
 */
public class CongestionMonitor implements CongestionNotifier {
   private final int requestQueueCongestionThreshold;
   private final int handshakeQueueCongestionThreshold;
   private final int forwarderQueueCongestionThreshold;
   private final long acceptanceRateDelay;
   private final AtomicInteger requestQueueCapacity = new AtomicInteger();
   private final AtomicInteger requestsQueued = new AtomicInteger();
   private final AtomicInteger handshakeProcessorsQueued = new AtomicInteger();
   private final AtomicInteger forwarderTasksQueued = new AtomicInteger();
   /**
    * True only when the delay is positive. The no-argument constructor passes all zeros, so rate
    * limiting is off and every queue reads as uncongested.
    */
   protected final boolean considerRateLimiting;

   /**
    * These flags are remembered across calls so that the hysteresis in determineCongestion can see
    * the previous state. They change only inside determineCongestion.
    */
   private boolean requestQueueCongested = false;
   private boolean handshakeQueueCongested = false;
   private boolean forwarderQueueCongested = false;

   public CongestionMonitor() {
      this(0, 0, 0, 0);
   }

   public CongestionMonitor(int handshakeQueueCongestionThreshold,
         int requestQueueCongestionThreshold, int forwarderQueueCongestionThreshold,
         long acceptanceRateDelay) {
      this.handshakeQueueCongestionThreshold = handshakeQueueCongestionThreshold;
      this.requestQueueCongestionThreshold = requestQueueCongestionThreshold;
      this.forwarderQueueCongestionThreshold = forwarderQueueCongestionThreshold;
      this.acceptanceRateDelay = acceptanceRateDelay;
      considerRateLimiting = acceptanceRateDelay > 0;
   }

   /**
    * When includeHandshakeQueue is false, the handshake flag is not recomputed, but its last
    * stored value still counts in the result.
    */
   public boolean isCongested(boolean includeHandshakeQueue) {
      determineCongestion(includeHandshakeQueue);
      return forwarderQueueCongested || requestQueueCongested
            || handshakeQueueCongested;
   }

   public long getRateLimitingDelay() {
      return acceptanceRateDelay;
   }

   /**
    * The handshake figures are shown only when requested, matching the queues that isCongested
    * considers.
    */
   public String getStats(boolean includeHandshakeQueue) {
      StringBuilder sb = new StringBuilder("CongestionMonitor: ");
      if (includeHandshakeQueue) {
         sb.append("handshakes=").append(handshakeProcessorsQueued);
         sb.append(", threshold=").append(handshakeQueueCongestionThreshold);
         sb.append(", hsh-congestion=").append(handshakeQueueCongested);
         sb.append("; ");
      }
      sb.append("requests=").append(requestsQueued);
      sb.append(", cap=").append(requestQueueCapacity);
      sb.append(", threshold=").append(requestQueueCongestionThreshold);
      sb.append(", req-congestion=").append(requestQueueCongested);
      sb.append("; forwarders=").append(forwarderTasksQueued);
      sb.append(", threshold=").append(forwarderQueueCongestionThreshold);
      sb.append(", fwd-congestion=").append(forwarderQueueCongested);
      sb.append("; delay=").append(acceptanceRateDelay);
      return sb.toString();
   }

   @Override
   public String toString() {
      return getStats(true);
   }

   private void determineCongestion(boolean includeHandshakeQueue) {
      forwarderQueueCongested = determineCongestion(forwarderTasksQueued,
            forwarderQueueCongestionThreshold, forwarderQueueCongested);
      requestQueueCongested = determineCongestion(requestsQueued,
            requestQueueCongestionThreshold, requestQueueCongested);
      if (includeHandshakeQueue) {
         handshakeQueueCongested = determineCongestion(handshakeProcessorsQueued,
               handshakeQueueCongestionThreshold, handshakeQueueCongested);
      }
   }

   /**
    * With threshold 10, a count of 10 turns congestion on. It stays on at 6 and at 5, because 10/2
    * is 5 and 5 < 5 is false, and it clears at 4. Integer division matters for small thresholds:
    * with threshold 3, the limit is 1, so the flag clears only when the count reaches 0.
    */
   private boolean determineCongestion(AtomicInteger size, int threshold,
         boolean wasCongested) {
      if (threshold <= 0) {
         // Client opted to leave this feature turned off
         return false;
      }
      final int count = size.get();
      if (!wasCongested && count >= threshold)
      {
         // This queue wasn't congested, but it is now
         return true;
      }
      if (wasCongested && count < threshold / 2)
      {
         // This queue was congested, but it's now below 50%, so we should get going again
         return false;
      }
      return wasCongested;
   }

   @Override
   public void updateRequestQueueCounts(int requestQueueCapacity,
                                        int requestsQueued) {
      // lazySet makes the new value visible to other threads eventually, not immediately. The
      // capacity is stored only for getStats and plays no part in deciding congestion.
      this.requestQueueCapacity.lazySet(requestQueueCapacity);
      this.requestsQueued.lazySet(requestsQueued);
   }

   @Override
   public void updateHandshakeQueueCount(int handshakeProcessorsQueued) {
      this.handshakeProcessorsQueued.lazySet(handshakeProcessorsQueued);
   }

   @Override
   public void updateForwarderQueueCount(int forwarderQueued) {
      this.forwarderTasksQueued.lazySet(forwarderQueued);
   }
}
