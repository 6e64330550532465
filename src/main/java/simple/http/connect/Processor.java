package simple.http.connect;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;

import org.apache.log4j.Logger;

import simple.http.connect.pool.Despatcher;
import simple.util.PriorityQueue;
import simple.util.QueueMonitor;

/**
 * The <code>Processor</code> is a thread that accepts connections
 * on a server socket. Secure connections are despatched to a pool
 * for handshaking and processing, while plain connections are
 * configured and handed to the socket handler directly. This is
 * used by the <code>Connection</code> to listen for connections.
 * 
 * @see simple.http.connect.Connection
 *
 */
final class Processor extends Thread {
   
   /**
    * This is the logger to be used to report informational and
    * exception information for connection processing functionality.
    */
   private static final Logger log = Logger.getLogger("com.vmware.vdi.simple.http.connect.Processor");
   
   private final Configurator configurator = ConfiguratorFactory.getInstance();
   
   /**
    * This is the handler responsible for the implementation specific
    * logic for processing incoming socket connections.
    */
   private final SocketHandler handler;
   /**
    * This is the server socket that is used to create each socket
    * that is to be communicated with for a given session. This
    * contains information relating to the client address and the
    * input and output streams for communications.
    */ 
   private final ServerSocket server;
   
   /**
    * Marks this connection as secure or not.
    */
   private final boolean secure;
   
   /**
    * Monitors congestion and decides whether accepting connections
    * should be rate limited.
    */
   private final CongestionMonitor monitor;

   static {
      log.info("Logging HTTP processor installed");
   }

   /**
    * Constructor for the <code>Processor</code> object. This is
    * used to create and start a thread that accepts connections
    * on the given server socket.
    * 
    * @param handler this is the handler to be used in the thread
    * @param server this is the server socket to listen to
    * @param monitor this is the congestion monitor used to decide on
    *        rate limiting
    */
   public Processor(SocketHandler handler, ServerSocket server,
         CongestionMonitor monitor) {
      this.handler = handler;
      this.server = server;
      this.monitor = monitor;
      // Only an SSLServerSocket counts as secure. This decides both the thread name and whether
      // sockets go to the despatch pool.
      this.secure = server instanceof SSLServerSocket;
      setName(secure ? "HTTPS Connection Processor" : "HTTP Connection Processor");
      // The thread starts only after every field is assigned, since run reads them at once.
      start();
   }
   
   /**
    * This is used to process the server socket for the lifetime
    * of the thread. The thread ends when the server socket is
    * closed or an SSL error occurs on it.
    */
   public void run() {
      // execute returns normally on an accept timeout and is simply called again. Any other
      // throwable is logged. The loop ends when the server socket is closed; an SSLException on an
      // open socket closes it and exits, and other errors retry.
      while (true) {
         try {
            execute();
         }
         catch (Throwable e) {
            reportException(e, "Problem with HTTP listener", null);
            if (server.isClosed() == false) {
               if (e instanceof SSLException) {
                  // This error is irrecoverable on this port
                  log.error("Connection Processor is exiting");
                  try {
                     server.close();
                  } catch (IOException e2) {}
                  return;
               }
            }
            else {
               break;
            }
         }
      }
   }
   
   /**
    * This is used to execute the processor by establishing new socket
    * connections. Each accepted socket is either despatched to a pool
    * or processed directly, depending on whether it is secure.
    */ 
   private void execute() throws IOException, InterruptedException {
      // An accept timeout occurs only when a timeout is set on the server socket.
      while (true) { // Keep looping until SocketTimeoutException
         Socket sock = null;
         try {
            sock = server.accept();
         } catch (SocketTimeoutException ste) {
           break;
         }
         if (log.isTraceEnabled())
            log.trace("Accepted connection from " + sock.getRemoteSocketAddress() + " on port " + sock.getLocalPort());
         // Plain connections are handled on this accepting thread, so a slow handler delays the
         // next accept. Secure ones are handed off instead.
         if (secure) {
            // Despatch the socket to be handshaked and processed on the pool.
            Despatcher.getInstance().despatch(monitor, configurator, handler,
                  sock);
         }
         else {
            try {
               // No need for a handshake on a plain connection.
               handshake(sock);
               configure(sock);
               process(sock);
            } catch (Exception e) {
               reportException(e, "Problem processing HTTP connection", sock.getRemoteSocketAddress());
               // A plain socket whose handling failed is closed here so it is not left open.
               try {
                  sock.close();
               } catch (IOException ioe) {}
            }
         }
         // Pause when congested so we don't accept connections too fast.
         if (monitor.considerRateLimiting) {
            // While congested, the delay follows every accept. The handshake queue is counted only
            // for secure listeners.
            if (monitor.isCongested(secure)) {
               // An interrupt during the sleep leaves execute as an InterruptedException. run logs
               // it and then accepts again unless the socket is closed.
               Thread.sleep(monitor.getRateLimitingDelay());
            }
            if (log.isTraceEnabled()) {
               log.trace(monitor.getStats(secure));
            }
         }
      }
   }
   
   /**
    * Handshake step for plain connections. No handshake is needed,
    * so this only logs that it is skipped.
    * 
    * @param sock this is the socket to be configured
    */
   private void handshake(Socket sock) throws IOException {
      if (log.isTraceEnabled()) log.trace("Skipping handshake for non-SSL connection.");
   }
   
   /**
    * This is used to configure the socket connection before it used to
    * process any requests. This is used to provide initial configuration
    * of the socket connection using the configurator.
    * 
    * @param sock this is the socket to be configured
    */
   private void configure(Socket sock) throws IOException {
      if (log.isTraceEnabled()) log.trace("Calling Configurator.configure...");
      configurator.configure(sock);
      if (log.isTraceEnabled()) log.trace("Configurator.configure done.");
   }
   
   /**
    * This is used to process the socket connection by calling the
    * handler provided to this <code>connection</code> object. This
    * will not catch any exceptions thrown by the underlying handler.
    * 
    * @param sock this is the socket connection to be processed
    */
   private void process(Socket sock) throws Exception {
      if (log.isTraceEnabled()) log.trace("Calling SocketHandler.process...");
      handler.process(sock);
      // The request queue counts are refreshed only after a plain connection's handler returns,
      // and only when rate limiting is on.
      if (monitor.considerRateLimiting)
         notifyQueueStatus();
      if (log.isTraceEnabled()) log.trace("SocketHandler.process done.");
   }
   
   /**
    * Sends a notification of request congestion status.
    */
   private void notifyQueueStatus()
   {
      // Read the request queue size from the current priority queue monitor
      QueueMonitor queueMonitor = PriorityQueue.monitor.get();
      monitor.updateRequestQueueCounts(queueMonitor.getCapacity(), queueMonitor.getCount());
   }
   
   /**
    * A warning with the message is always logged. Debug adds the remote address when it is known,
    * and trace adds the stack trace.
    */
   private void reportException(Throwable e, String problem,
         SocketAddress farEnd) {
      // Provide debug and trace level logging for more detailed diagnostics
      log.warn(problem + ": " + e.getMessage());
      if (log.isDebugEnabled()) {
         StringBuilder str = new StringBuilder(problem);
         if (farEnd != null)
            str.append(" from ").append(farEnd);
         str.append(": ").append(e);
         log.debug(str.toString());
      }
      if (log.isTraceEnabled()) {
         log.trace(e, e);
      }
   }
}
