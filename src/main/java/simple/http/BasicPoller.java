package simple.http;

import java.io.IOException;

/*
Reads the request header until the terminating blank line is found.
If the first line of the request carries no HTTP version, it is taken
to be an old style request and is handed on once that line is read.
When no data is available the subclass is asked to wait.
*/

abstract class BasicPoller extends BufferPoller {

   /**
    * The header ends at the first CR LF CR LF. match counts how many of these bytes have been seen
    * in a row.
    */
   private static final byte[] token = { '\r', '\n', '\r', '\n' };
   private int phase;
   private int match;
   private int off;
   protected static final String versionMatch = " HTTP";

   public BasicPoller(Pipeline pipe) throws IOException {
      super(pipe);
   }

   public synchronized void process(PollerHandler handler) throws IOException, InterruptedException {
      int avail = data.available();
      boolean checkedForOldClient = false;
      if (avail > 0) {
         // Phase counts consecutive calls that found no data. It restarts at zero whenever data
         // arrives.
         phase = 0;
         while (avail > 0 || ((avail = data.available()) > 0)) {
            if (buf.length > 8192)
               throw new IOException("Header too long");
            if (buf.length < off + READ_SIZE)
               ensureCapacity(off + READ_SIZE);
            int min = Math.min(avail, READ_SIZE);
            int num = data.read(buf, count, min);
            if (num <= 0)
               break;
            while (off < count + num) {
               // Only the first line feed triggers the old-style check, and only once per call. A
               // request line without " HTTP" is handed on at that point.
               if (checkedForOldClient == false && (buf[off] == '\n')) {
                  if (isOldRequest(buf, off)) {
                     off++; // Consume the line feed as part of the request line
                     // The argument is the number of bytes from this read that lie past off. For
                     // example, num 100, count 0 and off 60 gives 40.
                     data.reset(num - (off - count));
                     count = off;
                     ready(handler);
                     match = 0;
                     count = 0;
                     off = 0;
                     return;
                  }
                  else
                     checkedForOldClient = true;
               }
               if (token[match++] != buf[off++])
                  match = 0;
               if (match == token.length) {
                  data.reset(num - (off - count));
                  count = off;
                  ready(handler);
                  match = 0;
                  count = 0;
                  off = 0;
                  return;
               }
            }
            count += num;
            avail -= num;
         }
      }
      else
         phase++;
      wait(handler, phase);
   }

   protected boolean isOldRequest(byte[] buf, int len) {
      String request = new String(buf, 0, len);
      return (request.indexOf(versionMatch) == -1);
   }

   protected abstract void ready(PollerHandler handler) throws InterruptedException, IOException;

   protected abstract void wait(PollerHandler handler, int phase) throws InterruptedException;

}
