/*
 * Builds small DER encodings of an otherName by hand and checks that DERPrincipalNameParser.parse
 * returns the string only for the expected OID. It also checks that a length in the long form is
 * read, and that a different OID or truncated input gives null.
 */
package simple.http.connect.pool.certutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class DERPrincipalNameParserTest {

   private static final byte[] UPN_OID = {
      0x2b, 0x06, 0x01, 0x04, 0x01, (byte) 0x82, 0x37, 0x14, 0x02, 0x03 };

   /** A tag with its length, in the long form from 128 bytes on, and its contents. */
   private static byte[] der(int tag, byte[]... contents) {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      for (byte[] content : contents) {
         body.write(content, 0, content.length);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(tag);
      if (body.size() > 127) {
         out.write(0x81);
      }
      out.write(body.size());
      out.write(body.toByteArray(), 0, body.size());
      return out.toByteArray();
   }

   private static byte[] otherName(byte[] oid, String value) {
      byte[] string = der(0x0c, value.getBytes(StandardCharsets.UTF_8));
      // The result is a SEQUENCE (0x30) of an OID (0x06), with the UTF8String (0x0c) wrapped in
      // two context tags 0xa0.
      return der(0x30, der(0x06, oid), der(0xa0, der(0xa0, string)));
   }

   @Test
   public void readsTheUpnAndNothingElse() {
      assertEquals("alice@example.test", DERPrincipalNameParser.parse(
            otherName(UPN_OID, "alice@example.test")));
      char[] longName = new char[150];
      Arrays.fill(longName, 'a');
      String name = new String(longName) + "@example.test";
      // 150 + 13 = 163 bytes pushes the string and every enclosing level past 127 bytes, into the
      // long form.
      assertEquals(name, DERPrincipalNameParser.parse(otherName(UPN_OID, name)));

      byte[] otherOid = UPN_OID.clone();
      // Only the final OID byte changes, so parse must compare the whole OID.
      otherOid[9] = 0x04;
      assertNull(DERPrincipalNameParser.parse(otherName(otherOid, "alice@example.test")));

      byte[] whole = otherName(UPN_OID, "alice@example.test");
      // The OID element ends at byte 14 (2 header bytes plus 12 OID bytes), so 13 bytes stops
      // inside it; parse must give null rather than throw.
      assertNull(DERPrincipalNameParser.parse(Arrays.copyOf(whole, 13)));
   }
}
