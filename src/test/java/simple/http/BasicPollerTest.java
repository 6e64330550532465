/*
 * Drives a BasicPoller subclass over a piped stream and checks what the subclass records. A
 * complete header must reach ready, the bytes behind it must stay readable from data, and calls
 * that find no new bytes must reach wait with a phase count. Each test writes into the pipe before
 * calling process, so process only sees bytes already written.
 */
package simple.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class BasicPollerTest {

   private PipedOutputStream feed;
   private Poller poller;

   /** Records what BasicPoller hands on and asks for. */
   private static class Poller extends BasicPoller {
      private String header;
      private int ready;
      private final List<Integer> phases = new ArrayList<Integer>();

      Poller(Pipeline pipe) throws IOException {
         super(pipe);
      }

      protected void ready(PollerHandler handler) {
         ready++;
         // At ready, buf holds exactly count bytes of header; the assertions compare against this
         // copy.
         header = new String(buf, 0, count, StandardCharsets.US_ASCII);
      }

      protected void wait(PollerHandler handler, int phase) {
         phases.add(phase);
      }
   }

   @Before
   public void setUp() throws IOException {
      feed = new PipedOutputStream();
      // A 64 KiB pipe lets the oversized header be written in one go. The default 1 KiB pipe would
      // block the writer, which is also the only reader.
      final InputStream in = new PipedInputStream(feed, 1 << 16);
      poller = new Poller(new Pipeline() {
         public InputStream getInputStream() {
            return in;
         }
      });
   }

   private void send(String text) throws IOException {
      feed.write(text.getBytes(StandardCharsets.US_ASCII));
   }

   private String body() throws IOException {
      byte[] rest = new byte[64];
      // Reads through the poller's own Cursor, so the bytes handed back after the header come
      // first.
      int num = poller.data.read(rest, 0, rest.length);
      return new String(rest, 0, num, StandardCharsets.US_ASCII);
   }

   @Test(timeout = 10000)
   public void headerIsHandedOnWithTheBodyLeftToRead() throws Exception {
      send("GET / HTTP/1.1\r\nHost: a\r\n\r\nBODY");
      poller.process(null);
      assertEquals(1, poller.ready);
      assertEquals("GET / HTTP/1.1\r\nHost: a\r\n\r\n", poller.header);
      assertEquals("BODY", body());
   }

   @Test(timeout = 10000)
   public void headerInPiecesAndOldStyleRequests() throws Exception {
      send("GET / HTTP/1.1\r\nHo");
      poller.process(null);
      assertEquals(0, poller.ready);
      send("st: a\r\n\r\nBODY");
      poller.process(null);
      assertEquals("GET / HTTP/1.1\r\nHost: a\r\n\r\n", poller.header);
      assertEquals("BODY", body());

      // A request line ended by a lone LF is taken as a whole header.
      send("GET /old\nrest");
      poller.process(null);
      assertEquals(2, poller.ready);
      assertEquals("GET /old\n", poller.header);
      assertEquals("rest", body());
   }

   @Test
   public void waitingCountsCallsWithoutData() throws Exception {
      poller.process(null);
      poller.process(null);
      send("GET / HT");
      poller.process(null);
      poller.process(null);
      // Two calls with no data give phases 1 and 2. A call that reads new bytes without finishing
      // the header gives 0, and the next call with no data starts again at 1.
      assertEquals("[1, 2, 0, 1]", poller.phases.toString());
      assertNull(poller.header);
   }

   @Test
   public void headerOverEightKilobytesIsRefused() throws Exception {
      StringBuilder header = new StringBuilder("GET / HTTP/1.1\r\n");
      // Grows the header past 10000 characters, without ever sending a blank line.
      while (header.length() <= 10000) {
         header.append("X-Filler: aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa\r\n");
      }
      send(header.toString());
      try {
         poller.process(null);
         fail("a header over 8 KiB was read");
      } catch (IOException e) {
         assertEquals("Header too long", e.getMessage());
      }
   }
}
