package simple.http.connect;

/**
 * <p>
 * Interface for notifying instances of the number of items queued at different
 * stages of request processing.  This data is used to determine the request
 * "congestion" level and determine whether request handling should be
 * throttled.
 *
 */
public interface CongestionNotifier {
   /**
    * @param requestQueueCapacity  Maximum number of items allowed to be queued for send
    * @param requestsQueued        Number of items queued for send to a forwarder
    */
   public void updateRequestQueueCounts(int requestQueueCapacity,
                                        int requestsQueued);

   /**
    * @param handshakeProcessorsQueued  Number of items queued to handle handshakes
    */
   public void updateHandshakeQueueCount(int handshakeProcessorsQueued);

   /**
    * @param forwarderQueued  Number of items queued to be forwarder tasks
    */
   public void updateForwarderQueueCount(int forwarderQueued);
}
