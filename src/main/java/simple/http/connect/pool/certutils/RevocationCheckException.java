/*
 * A checked exception with a message and an optional cause; RevocationCheck wraps every failure of
 * validate in it or in its revocation subclass.
 */
package simple.http.connect.pool.certutils;

/**
 * Thrown when the revocation status of a certificate chain cannot be
 * established.
 */
public class RevocationCheckException extends Exception {

   public RevocationCheckException(String message) {
      super(message);
   }

   public RevocationCheckException(String message, Throwable cause) {
      super(message, cause);
   }
}
