/*
 * Collects request bytes from a pipeline's stream into a growable array, and lets bytes read past
 * the end of a header be pushed back onto that stream. A subclass reads through data into buf, at
 * most READ_SIZE bytes at a time, and keeps the number of valid bytes in count. Any overshoot goes
 * back through Cursor.reset, so whoever reads data next gets it first.
 */
package simple.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * The <code>BufferPoller</code> holds the bytes read so far from a
 * <code>Pipeline</code> and the stream they are read from. The stream
 * can hand back the last bytes it read, so what lies past a request
 * header is read again after it.
 */
abstract class BufferPoller {

   /**
    * The largest read that a subclass makes, and so the most bytes
    * that can be handed back at once.
    */
   protected static final int READ_SIZE = 1024;

   /**
    * This is the stream of the pipeline, wrapped so it can be reset.
    */
   protected final Cursor data;

   /**
    * These are the bytes read so far.
    */
   protected byte[] buf;

   /**
    * This is the number of valid bytes within the buffer.
    */
   protected int count;

   protected BufferPoller(Pipeline pipe) throws IOException {
      this.data = new Cursor(pipe.getInputStream());
      // The array starts empty, so the first ensureCapacity call makes the first real buffer.
      this.buf = new byte[0];
   }

   /**
    * Grows the buffer to at least the given size, keeping its contents.
    *
    * @param size the number of bytes the buffer must be able to hold
    */
   protected void ensureCapacity(int size) {
      if (buf.length < size) {
         // The buffer grows to exactly the size asked for, so growing a little at a time copies
         // the whole buffer each time. A size no larger than the current one leaves it untouched.
         byte[] large = new byte[size];
         System.arraycopy(buf, 0, large, 0, buf.length);
         buf = large;
      }
   }

   /**
    * A stream that counts what was handed back in what is available,
    * and that can hand back the last bytes a read returned.
    */
   protected static class Cursor extends PushbackInputStream {

      private byte[] last;
      private int lastOff;
      private int lastLen;

      public Cursor(InputStream in) {
         super(in, READ_SIZE);
      }

      /**
       * Reads what was handed back, if anything was, and only then the
       * stream, so a read never waits on the stream past those bytes.
       */
      @Override
      public int read(byte[] b, int off, int len) throws IOException {
         // Here buf and pos are the pushback stream's own fields: the bytes from pos to the end
         // were handed back and not yet read again.
         int back = buf.length - pos;
         int num = super.read(b, off, back > 0 ? Math.min(len, back) : len);
         last = b;
         lastOff = off;
         // A -1 at end of stream records zero bytes, so a later reset has nothing to hand back.
         lastLen = Math.max(num, 0);
         return num;
      }

      /**
       * Hands back the last <code>n</code> bytes that the previous read
       * returned, so the next read returns them again.
       *
       * @param n the number of bytes to hand back
       */
      public void reset(int n) throws IOException {
         if (n > 0) {
            // n must not exceed lastLen or the pushback room left in READ_SIZE, or unread fails.
            // Lowering lastLen lets a second reset hand back the bytes that come before these.
            unread(last, lastOff + lastLen - n, n);
            lastLen -= n;
         }
      }
   }
}
