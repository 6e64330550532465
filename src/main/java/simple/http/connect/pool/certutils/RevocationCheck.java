/*
 * Validates a client certificate chain against the JVM's default trust anchors, with OCSP as the
 * only source of revocation status. getInstance loads the trusted certificates once and keeps
 * them. validate cuts the chain at its first trusted certificate and builds PKIX parameters over
 * every anchor, with a revocation checker that may not fall back to CRLs. It maps validator
 * failures onto its own two exception types.
 */
package simple.http.connect.pool.certutils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

import simple.http.connect.pool.certutils.ocsp.OCSPCertificateRevokedException;

/**
 * Checks a client certificate chain by OCSP alone, with the JDK's PKIX
 * validator, against the trust anchors of the JVM's default trust
 * managers: the same trust the TLS layer uses. The responder is the one
 * each certificate names in its Authority Information Access extension,
 * or the one the security property <code>ocsp.responderURL</code> names.
 */
public final class RevocationCheck {

   private static final Logger log = Logger.getLogger(RevocationCheck.class.getName());

   /**
    * Stays null while loading fails, so each later call retries the load and logs again.
    */
   private static RevocationCheck instance;

   private final Set<X509Certificate> trusted;

   private RevocationCheck(Set<X509Certificate> trusted) {
      this.trusted = trusted;
   }

   /**
    * @return the one instance, or null when the trust anchors cannot be
    *         loaded
    */
   public static synchronized RevocationCheck getInstance() {
      if (instance == null) {
         try {
            instance = new RevocationCheck(loadTrusted());
         } catch (GeneralSecurityException e) {
            log.error("Cannot load the trust anchors for revocation checks: " + e);
         }
      }
      return instance;
   }

   private static Set<X509Certificate> loadTrusted() throws GeneralSecurityException {
      TrustManagerFactory factory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null key store makes the factory use the JVM's default trust store.
      factory.init((KeyStore) null);
      Set<X509Certificate> trusted = new HashSet<X509Certificate>();
      for (TrustManager manager : factory.getTrustManagers()) {
         if (manager instanceof X509TrustManager) {
            trusted.addAll(Arrays.asList(((X509TrustManager) manager).getAcceptedIssuers()));
         }
      }
      if (trusted.isEmpty()) {
         // KeyStoreException is a GeneralSecurityException, so an empty set makes getInstance log
         // and return null rather than build a check that trusts nothing.
         throw new KeyStoreException("No trusted certificates");
      }
      return trusted;
   }

   /**
    * Validates the chain, asking an OCSP responder for the status of
    * each certificate below the trust anchor.
    *
    * @param chain the peer's certificates, its own first
    * @throws OCSPCertificateRevokedException when a certificate is revoked
    * @throws RevocationCheckException when the chain is not valid or its
    *         status cannot be established
    */
   public void validate(Certificate[] chain) throws RevocationCheckException {
      try {
         List<Certificate> path = new ArrayList<Certificate>();
         for (Certificate cert : chain) {
            // The path given to PKIX must stop below the anchor, so copying ends at the first
            // certificate that is itself trusted; everything after it is dropped.
            if (trusted.contains(cert)) {
               break;
            }
            path.add(cert);
         }
         Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
         for (X509Certificate cert : trusted) {
            // A null second argument puts no name constraints on the anchor.
            anchors.add(new TrustAnchor(cert, null));
         }
         CertPathValidator validator = CertPathValidator.getInstance("PKIX");
         PKIXRevocationChecker checker = (PKIXRevocationChecker) validator.getRevocationChecker();
         // Without SOFT_FAIL, an unreachable responder or an unknown status fails validation as
         // well.
         checker.setOptions(EnumSet.of(PKIXRevocationChecker.Option.NO_FALLBACK));
         PKIXParameters params = new PKIXParameters(anchors);
         // An added PKIXRevocationChecker is used in place of the default revocation checking,
         // which stays enabled in these parameters.
         params.addCertPathChecker(checker);
         validator.validate(CertificateFactory.getInstance("X.509").generateCertPath(path), params);
      } catch (CertPathValidatorException e) {
         if (e.getReason() == CertPathValidatorException.BasicReason.REVOKED) {
            // The subclass extends RevocationCheckException, so a caller that wants to handle
            // revocation separately must catch it first.
            throw new OCSPCertificateRevokedException(e.getMessage(), e);
         }
         throw new RevocationCheckException(e.getMessage(), e);
      } catch (GeneralSecurityException e) {
         // Covers the other failures, such as a missing PKIX provider or certificates that cannot
         // form an X.509 path.
         throw new RevocationCheckException(e.getMessage(), e);
      }
   }
}
