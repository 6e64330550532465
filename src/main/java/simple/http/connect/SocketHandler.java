package simple.http.connect;

import java.io.IOException;
import java.net.Socket;

import simple.http.Attributes;

/**
 * The <code>SocketHandler</code> is what a caller hands to a
 * <code>Connection</code> to process each connected socket. A plain
 * socket is handed over once it is configured, a secure one once its
 * handshake is done. The handler owns the socket and closes it.
 *
 * @see simple.http.connect.Connection
 */
public interface SocketHandler {

   /**
    * Processes a connected socket.
    *
    * @param sock the socket connected to the client
    */
   public void process(Socket sock) throws IOException, InterruptedException;

   /**
    * Processes a secure socket whose client certificate was asked for.
    *
    * @param sock the socket connected to the client
    * @param attributes the client certificate details or an error code,
    *        or null when the client sent no certificate
    */
   public void process(Socket sock, Attributes attributes) throws IOException, InterruptedException;
}
