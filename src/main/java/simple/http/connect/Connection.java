package simple.http.connect;

import java.net.ServerSocket;

/**
 * <p>
 * This is the connection interface used to construct and establish
 * a full functional connection. This will be used to establish an
 * initial connection to the socket associated with the requested 
 * protocol type.
 * <p>
 * This is particularly useful for supporting HTTP and HTTPS. Using
 * the <code>connect</code> method the type of security associated
 * with the connection is taken from the state of the acceptor
 * <code>ServerSocket</code>. This will configure a connection based
 * on a socket handler implementation.
 * 
 * @see simple.http.connect.SocketHandler
 *
 */
public class Connection {

   /**
    * This is a handler that is used to establish an HTTP connection.
    * This contains implementation logic specific to some processor
    * such as HTTP.
    */
   private final SocketHandler handler;
   
   /**
    * This stays null until configureMonitoring runs. If it is still null, connect fills in a
    * disabled monitor.
    */
   private CongestionMonitor monitor = null;

   /**
    * Constructor for the <code>Connection</code> object. This is
    * used to create a connection that uses the given socket handler
    * to process new connections made to the server.
    * 
    * @param handler this is the socket handler to be used
    */
   public Connection(SocketHandler handler) {
      this.handler = handler;
   }
   
   /**
    * Allows a congestion monitor to be configured for this connection.  If no
    * such monitor is configured, then no "congestion monitoring" activity will
    * take place on the processor associated with this connection, and the
    * processor will accept new connections as fast as possible.
    *
    * @param handshakeQueueCongestionThreshold  Count of items queued for
    *        handshake processing at which the handshake queue is considered
    *        congested. A value of 0 or less leaves this queue out of the
    *        congestion calculations.
    * @param requestQueueCongestionThreshold  Count of queued requests at which
    *        the request queue is considered congested; 0 or less disables it.
    * @param forwarderQueueCongestionThreshold  Count of queued forwarder tasks
    *        at which the forwarder queue is considered congested; 0 or less
    *        disables it.
    * @param acceptanceRateDelay  If congestion is detected at any of the
    *        monitored queues, this number specifies the number of
    *        milliseconds to pause after accepting a connection. A value of 0
    *        or less turns rate limiting off.
    * @return CongestionNotifier to which messages about congestion will need
    *         to be delivered.
    */
   public CongestionNotifier configureMonitoring(int handshakeQueueCongestionThreshold,
                                                 int requestQueueCongestionThreshold,
                                                 int forwarderQueueCongestionThreshold,
                                                 long acceptanceRateDelay)
   {
      // Each call replaces the previous monitor, and only the one in place when connect runs
      // reaches the Processor. The returned notifier is that same object.
      monitor = new CongestionMonitor(handshakeQueueCongestionThreshold,
            requestQueueCongestionThreshold, forwarderQueueCongestionThreshold,
            acceptanceRateDelay);
      return monitor;
   }

   /**
    * This is used to start accepting connections on the given server
    * socket. A <code>Processor</code> thread is started which accepts
    * each socket and hands it to the socket handler.
    * 
    * @param server the server socket to listen to connections on
    */
   public void connect(ServerSocket server) {
      // The default monitor has a zero delay, so the Processor never checks congestion or sleeps.
      // Once set here, the same monitor is reused by later connect calls.
      if (monitor == null) {
         // There's no need to check for congestion unless the client explicitly
         // configures for it
         monitor = new CongestionMonitor();
      }
      // The Processor starts its own thread in its constructor. No reference is kept, so the
      // thread ends only when its server socket closes or fails with an SSL error.
      new Processor(handler, server, monitor);
   }
}
