/*
 * Holds one stateless Configurator that every caller shares; because configure keeps no state, one
 * instance serves all sockets.
 */
package simple.http.connect;

import java.io.IOException;
import java.net.Socket;

/**
 * The <code>ConfiguratorFactory</code> gives the one shared
 * <code>Configurator</code>, which enables TCP no-delay on each
 * socket so that small responses are sent at once.
 */
public final class ConfiguratorFactory {

   private static final Configurator instance = new Configurator() {
      public void configure(Socket sock) throws IOException {
         sock.setTcpNoDelay(true);
      }
   };

   /**
    * Private, so the class is never instantiated.
    */
   private ConfiguratorFactory() {
   }

   /**
    * @return the shared configurator
    */
   public static Configurator getInstance() {
      return instance;
   }
}
