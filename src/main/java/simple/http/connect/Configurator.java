package simple.http.connect;

import java.io.IOException;
import java.net.Socket;

/**
 * The <code>Configurator</code> sets up each accepted socket before
 * it is handshaken and processed.
 *
 * @see simple.http.connect.ConfiguratorFactory
 */
public interface Configurator {

   /**
    * @param sock the accepted socket to be configured
    */
   public void configure(Socket sock) throws IOException;
}
