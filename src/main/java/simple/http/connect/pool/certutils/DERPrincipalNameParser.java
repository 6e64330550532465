/*
 * parse walks the bytes once with a single cursor, pos. readName checks each expected tag in order
 * through header, which moves pos to the start of the contents it announces, and readName gives up
 * with null on the first mismatch. Reading past the end of the array raises
 * ArrayIndexOutOfBoundsException, which parse turns into null.
 */
package simple.http.connect.pool.certutils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the user principal name from the DER encoding of a subject
 * alternative name of type otherName: a SEQUENCE holding the type-id
 * OID, then the value inside one or more context-specific [0] tags
 * around a UTF8String.
 */
public final class DERPrincipalNameParser {

   /**
    * The content octets of the UPN OID 1.3.6.1.4.1.311.20.2.3.
    */
   private static final byte[] UPN_OID = {
      0x2b, 0x06, 0x01, 0x04, 0x01, (byte) 0x82, 0x37, 0x14, 0x02, 0x03 };

   private static final int SEQUENCE = 0x30;
   private static final int OBJECT_IDENTIFIER = 0x06;
   private static final int CONTEXT_ZERO = 0xa0;
   private static final int UTF8_STRING = 0x0c;

   private final byte[] der;
   private int pos;

   private DERPrincipalNameParser(byte[] der) {
      this.der = der;
   }

   /**
    * @param der the DER encoding of an otherName
    * @return the user principal name, or null when the type-id is not
    *         the UPN OID or the bytes cannot be read
    */
   public static String parse(byte[] der) {
      try {
         return new DERPrincipalNameParser(der).readName();
      } catch (ArrayIndexOutOfBoundsException e) {
         return null;
      }
   }

   private String readName() {
      if (header(SEQUENCE) < 0) {
         return null;
      }
      int oid = header(OBJECT_IDENTIFIER);
      // header has already proved that the OID contents fit, so the copy compares exactly those
      // bytes.
      if (oid < 0 || !Arrays.equals(Arrays.copyOfRange(der, pos, pos + oid), UPN_OID)) {
         return null;
      }
      pos += oid;
      // Unwraps any number of nested [0] tags; each header call steps into the contents of the one
      // before.
      while ((der[pos] & 0xff) == CONTEXT_ZERO) {
         if (header(CONTEXT_ZERO) < 0) {
            return null;
         }
      }
      int len = header(UTF8_STRING);
      if (len < 0) {
         return null;
      }
      // Any bytes after the string are ignored.
      return new String(der, pos, len, StandardCharsets.UTF_8);
   }

   /**
    * Reads a tag and its length, in the short or the long form, and
    * leaves the position at the start of the contents.
    *
    * @return the length of the contents, or -1 when the tag is another
    *         or the contents run past the end of the bytes
    */
   private int header(int tag) {
      if ((der[pos++] & 0xff) != tag) {
         return -1;
      }
      int len = der[pos++] & 0xff;
      // The long form takes one to four length octets. For example, 0x82 0x01 0x2c reads two
      // octets and gives 300; an indefinite length (0x80) or more than four octets is refused.
      if (len > 0x80 && len <= 0x84) {
         int octets = len - 0x80;
         len = 0;
         while (octets-- > 0) {
            len = (len << 8) | (der[pos++] & 0xff);
         }
      } else if (len >= 0x80) {
         return -1;
      }
      // Four octets can overflow into a negative int, hence the sign check. Comparing against the
      // room left avoids adding pos to len.
      return (len < 0 || len > der.length - pos) ? -1 : len;
   }
}
