/*
 * main builds a plain or TLS server socket from system properties, sets PooledProcessor's static
 * flags, and passes each accepted socket to an instance of this class through a Connection.
 * process copies any attributes into a Pipeline, then loops a HeaderReader until the header is
 * read or the stream ends. Finally it writes every pipeline attribute as a text body and closes
 * the pipeline.
 */
package simple.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLServerSocketFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import simple.http.connect.Connection;
import simple.http.connect.SocketHandler;
import simple.http.connect.pool.PooledProcessor;

/**
 * An example server that does a caller's part: it reads each request header and answers with
 * the connection's attributes, one "name=value" a line. The first argument is the port. System
 * properties: example.tls (a TLS socket from the JVM's default factory), example.certAuth,
 * example.certRevocation, example.alternateUPN, example.monitoring (the four arguments of
 * configureMonitoring, comma separated) and example.log (the log level, INFO by default).
 */
public class ExampleServer implements SocketHandler {

   public static void main(String[] args) throws IOException {
      BasicConfigurator.configure();
      // With example.log unset, toLevel gets null and falls back to INFO.
      Logger.getRootLogger().setLevel(Level.toLevel(System.getProperty("example.log"), Level.INFO));
      int port = Integer.parseInt(args[0]);
      ServerSocket server = Boolean.getBoolean("example.tls")
            ? SSLServerSocketFactory.getDefault().createServerSocket(port) : new ServerSocket(port);
      // The flags are set before the connection accepts any socket.
      PooledProcessor.useCertAuth = Boolean.getBoolean("example.certAuth");
      PooledProcessor.useCertRevocation = Boolean.getBoolean("example.certRevocation");
      PooledProcessor.allowAlternateUPNType = Boolean.getBoolean("example.alternateUPN");
      Connection connection = new Connection(new ExampleServer());
      String monitoring = System.getProperty("example.monitoring");
      if (monitoring != null) {
         String[] value = monitoring.split(",");
         // The property needs four comma-separated numbers; with fewer, value[3] throws and main
         // ends.
         connection.configureMonitoring(Integer.parseInt(value[0]), Integer.parseInt(value[1]),
               Integer.parseInt(value[2]), Long.parseLong(value[3]));
      }
      connection.connect(server);
   }

   public void process(Socket sock) throws IOException, InterruptedException {
      // A plain socket takes the same path, with no attributes.
      process(sock, null);
   }

   public void process(Socket sock, Attributes attributes) throws IOException, InterruptedException {
      Pipeline pipe = new Pipeline(sock);
      if (attributes != null) {
         for (Object name : attributes.keySet()) {
            pipe.put((String) name, attributes.get((String) name));
         }
      }
      // Ten seconds without bytes makes the blocking read in HeaderReader.wait throw, and that
      // ends the header loop.
      sock.setSoTimeout(10000);
      HeaderReader header = new HeaderReader(pipe);
      while (!header.done) {
         header.process(null);
      }
      StringBuilder body = new StringBuilder();
      for (Object name : pipe.keySet()) {
         Object value = pipe.get((String) name);
         // String arrays print as one comma-separated value.
         body.append(name).append('=').append(value instanceof String[]
               ? String.join(", ", (String[]) value) : value).append('\n');
      }
      byte[] content = body.toString().getBytes(StandardCharsets.UTF_8);
      OutputStream out = pipe.getOutputStream();
      // Content-Length counts UTF-8 bytes rather than characters, so multibyte values stay
      // correct. Connection: close matches the single request served per socket.
      out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + content.length
            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      out.write(content);
      out.flush();
      pipe.close();
   }

   /**
    * Reads the request header. While nothing is available it waits for the next byte and hands
    * it back, since a TLS stream counts nothing available before it is read.
    */
   private static class HeaderReader extends BasicPoller {
      private boolean done;

      HeaderReader(Pipeline pipe) throws IOException {
         super(pipe);
      }

      protected void ready(PollerHandler handler) {
         done = true;
      }

      protected void wait(PollerHandler handler, int phase) {
         try {
            // Blocks for one byte, then hands it back so the next process call finds it available.
            // End of stream or a read error, including a timeout, ends the loop, so a reply is
            // still written.
            int next = data.read();
            if (next < 0) {
               done = true;
            } else {
               data.unread(next);
            }
         } catch (IOException e) {
            done = true;
         }
      }
   }
}
