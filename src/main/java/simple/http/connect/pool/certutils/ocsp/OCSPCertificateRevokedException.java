/*
 * A subclass kept for the REVOKED reason, so callers can tell a revocation from other failures and
 * still catch both through the parent.
 */
package simple.http.connect.pool.certutils.ocsp;

import simple.http.connect.pool.certutils.RevocationCheckException;

/**
 * Thrown when an OCSP responder reports a certificate as revoked.
 */
public class OCSPCertificateRevokedException extends RevocationCheckException {

   public OCSPCertificateRevokedException(String message, Throwable cause) {
      super(message, cause);
   }
}
