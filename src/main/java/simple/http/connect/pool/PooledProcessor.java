package simple.http.connect.pool;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;

import simple.http.Pipeline;
import simple.http.PlainAttributes;
import simple.http.connect.Configurator;
import simple.http.connect.CongestionNotifier;
import simple.http.connect.SocketHandler;
import simple.http.connect.pool.certutils.DERPrincipalNameParser;
import simple.http.connect.pool.certutils.RevocationCheck;
import simple.http.connect.pool.certutils.RevocationCheckException;
import simple.http.connect.pool.certutils.ocsp.OCSPCertificateRevokedException;
import simple.util.PriorityQueue;
import simple.util.QueueMonitor;

/**
 * A runnable target for handling socket connections from a thread pool, suitable
 * for components that require a bounded number of threads so that they can keep
 * dispatching work while maintaining high performance throughput of available
 * processing resources.
 *
 * <p> Note that the interface requires the implementing class to provide a
 * notification method, which can be used by the executing container to report
 * the usage statistics maintained by the implementer.
 *
 * @see java.lang.Runnable
 */
public final class PooledProcessor implements Runnable,
        MonitoredPoolNotifier, HandshakeCompletedListener {

    private static final Logger log =
            Logger.getLogger("com.vmware.vdi.simple.http.connect.pool.PooledProcessor");

    // As specified in ASN.1 DER for Othername
    private static final int OTHER_NAME = 0;
    /**
     * Process-wide switches shared by every processor, read on each run and each handshake rather
     * than fixed per instance.
     */
    public static boolean useCertAuth = false;
    public static boolean useCertRevocation = false;
    public static boolean allowAlternateUPNType = false;
    public static boolean dnCustomMapping = true;
    private static final String DN_FMT = "RFC2253";
    private static final Map DN_MAP;

    /**
     * Sent to the handler as the "cert-error" attribute, and only when no peer subject was
     * established.
     */
    private static final int ERROR_EXTRACTING_UPN = 1;
    private static final int ERROR_PARSING_CERTIFICATE = 2;
    private static final int ERROR_REVOKED = 3;
    private static final int ERROR_REVOCATION_CHECKS_FAILED = 4;

    private final CongestionNotifier notifier;
    private final Configurator configurator;
    private final SocketHandler handler;
    private final Socket sock;
    /**
     * Per instance, so repeated retries of one submission log a single warning.
     */
    private boolean rejectionNotified = false;

    static {
        //Below list is specifically crafted for RFC2253
        String[][] oidLookup = {{"1.2.840.113549.1.9.1", "E"},
            {"2.5.4.4", "SN"}, {"2.5.4.5", "SERIALNUMBER"},
            {"2.5.4.12", "T"}, {"2.5.4.42", "G"}, {"2.5.4.43", "I"},
            {"2.5.4.44", "Q"}};
        DN_MAP = new HashMap(oidLookup.length);
        for (String[] entry : oidLookup) {
            DN_MAP.put(entry[0], entry[1]);
        }
    }


    /**
     * Construct an instance which, when executed, will handle protocol
     * processing for the socket provided, passing the client/server pipe to the
     * containing application, which in turn should be responsible for closing
     * the socket when the request has completed.
     *
     * @param notifier an object which supports the {@code CongestionNotifer}
     * interface, used to update performance data associated with the task while
     * it is executing
     * @param configurator the object responsible for configuring the socket
     * prior to handshaking and protocol processing
     * @param handler the object responsible for protocol processing
     * @param sock the accepted socket object
     */
    public PooledProcessor(CongestionNotifier notifier,
            Configurator configurator, SocketHandler handler, Socket sock) {
        this.notifier = notifier;
        this.configurator = configurator;
        this.handler = handler;
        this.sock = sock;
    }


    /**
     * The pool calls back with this notification when it fails to submit a
     * task and the rejected execution quashing technique is not activated;
     * only the first such failure is logged. When quashing is in use, the
     * notification {@code rejectedExecution(int)} will be used instead.
     */
    @Override
    public void rejectedExecution() {
        // Passes 0, so the warning carries no count suffix.
        if (!rejectionNotified) {
            rejectedExecution(0);
            rejectionNotified = true;
        }
    }


    /**
     * The pool calls back with this notification.
     *
     * @param count the number of related instances of this event which have
     *              occurred during the quashing period
     */
    @Override
    public void rejectedExecution(int count) {
        StringBuilder str = new StringBuilder();
        str.append("Connection processor pool full - ");
        str.append("new connections may not be handled quickly");
        // A count of 0 (the first report, or no counting) gives the bare message.
        if (count > 0) {
            str.append(" (").append(count);
            str.append(" incidents since last warning)");
        }
        log.warn(str.toString());
    }


    /**
     * If the {@code MonitoredPool} decides a task is overdue and terminates it,
     * this notification method will be called back.
     *
     * @param runTime a non-negative value indicating the run time (in seconds)
     *                associated with the cancelled operation; or a negative
     *                value indicating that the run time could not be reported
     * @param cancelled indicates whether the {@code MonitoredPool} terminated
     *                  the task successfully
     */
    @Override
    public void cancelledExecution(long runTime, boolean cancelled) {
        if (cancelled) {
            log.warn("Overrunning connection processor for " +
                sock.getRemoteSocketAddress() +
                " cancelled after " + runTime + " seconds");
        } else {
            log.warn("Could not terminate overrunning connection processor - " +
                "new connections may not be handled quickly");
        }
    }


    /**
     * Run the request handling implementation - this will trigger the following
     * steps associated with the {@code SocketHandler} and {@code Configurator}
     * objects provided by the initiator:
     *
     * <ol>
     * <li> invokes {@code Configurator.configure(Socket)} to set up
     * communication attributes;
     * <li> if cert auth is configured in the container and the socket is an SSL
     * socket, then requests client-auth on the socket as well just before
     * invoking handshake(), and processing is
     * started from the handshake completion callback;
     * <li> invokes handshake() to establish the communication regime;
     * <li> otherwise invokes {@code SocketHandler.process(Socket)} to start the
     * application processing.
     * </ol>
     *
     * If any of these steps throws an exception, it is reported and the socket
     * is closed; exceptions from {@code Socket.close()} are ignored.
     */
    @Override
    public void run() {

        // The socket is closed here only on failure; on success the handler owns it. With cert
        // auth on an SSL socket, processing starts from handshakeCompleted rather than from here.
        try {
            configure(sock);
            if (useCertAuth && sock instanceof SSLSocket) {
                authHandshake(sock);
            } else {
                handshake(sock);
                process(sock);
            }
        } catch (Exception e) {
            reportException(e, sock.getRemoteSocketAddress());
            try {
                sock.close();
            } catch (IOException ioe) {
            }
        }
    }


    private void configure(Socket sock) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("Calling Configurator.configure...");
        }
        configurator.configure(sock);
        if (log.isTraceEnabled()) {
            log.trace("Configurator.configure done.");
        }
    }


    private final void authHandshake(Socket sock) throws IOException {
        // need to be able access Client Certificates
        SSLSocket secure = null;
        if (sock instanceof SSLSocket) {
            secure = (SSLSocket) sock;
        }
        if (secure != null) {
            // Client auth is wanted, not needed: a client without a certificate still completes
            // the handshake and reaches the handler with no certificate attributes.
            secure.setWantClientAuth(true);
        }

        handshake(sock);
    }


    private void handshake(Socket sock) throws IOException {
        SSLSocket secure = null;
        if (sock instanceof SSLSocket) {
            secure = (SSLSocket) sock;
        }
        if (secure != null) {
            // The listener is registered before startHandshake so the completion event is not
            // missed. Plain sockets skip the handshake and get no callback.
            secure.addHandshakeCompletedListener(this);
            if (log.isTraceEnabled()) {
                log.trace("Calling SSLSocket.startHandshake...");
            }
            secure.startHandshake();
            if (log.isTraceEnabled()) {
                log.trace("SSLSocket.startHandshake done.");
            }
        } else {
            if (log.isTraceEnabled()) {
                log.trace("Skipping handshake for non-SSL connection.");
            }
        }
    }


    private void process(Socket sock) throws IOException, InterruptedException {

        if (log.isTraceEnabled()) {
            log.trace("Calling SocketHandler.process...");
        }
        handler.process(sock);
        notifyQueueStatus();
        if (log.isTraceEnabled()) {
            log.trace("SocketHandler.process done.");
        }
    }


    // passes the client certificate details (or the error code) to the handler
    private void process(Socket sock, String peerSubject, String[] upns,
            String[] subjectDns, String[] issuerDNs, Integer errorCode)
            throws IOException, InterruptedException {

        if (log.isTraceEnabled()) {
            log.trace("Calling SocketHandler.process...");
        }
        // peerSubject takes precedence, so errorCode is not sent when it is set. When both are
        // null, attrs stays null and the handler gets no certificate attributes.
        PlainAttributes attrs = null;
        if (null != peerSubject) {
            attrs = new PlainAttributes();
            attrs.put(Pipeline.CERTIFICATE_SUBJ_HEADER, peerSubject);
            attrs.put(Pipeline.CERTIFICATE_UPNS_HEADER, upns);
            attrs.put(Pipeline.CERTIFICATE_SUBJECT_DN_HEADER, subjectDns);
            attrs.put(Pipeline.CERTIFICATE_ISSUER_DN_HEADER, issuerDNs);
        } else if (null != errorCode) {
            attrs = new PlainAttributes();
            attrs.put(Pipeline.CERTIFICATE_ERROR_HEADER, errorCode);
        }
        handler.process(sock, attrs);
        notifyQueueStatus();
        if (log.isTraceEnabled()) {
            log.trace("SocketHandler.process done.");
        }
    }


    private void notifyQueueStatus() {
        QueueMonitor queueMonitor = PriorityQueue.monitor.get();
        notifier.updateRequestQueueCounts(queueMonitor.getCapacity(), queueMonitor.getCount());
    }


    private static String dnToString(X500Principal dn) {
        if (dnCustomMapping) {
            // With the default dnCustomMapping of true, DNs use RFC2253 with the DN_MAP keywords;
            // otherwise they use X500Principal.toString().
            return dn.getName(DN_FMT, DN_MAP);
        } else {
            return dn.toString();
        }
    }

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent handshake) {

        SSLSession session = handshake.getSession();
        if (log.isTraceEnabled()) {
            // Signum 1 keeps the id non-negative. BigInteger drops leading zeros, so one "0" is
            // restored for an odd length: bytes 0A BC give "abc", logged as "0abc".
            String sessionId = new BigInteger(1, session.getId()).toString(16);
            if (sessionId.length() % 2 == 1) {
                sessionId = "0" + sessionId;
            }
            log.trace("Secure session id: " + sessionId);
        }
        if (log.isDebugEnabled()) {
            String negotiatedProtocol = session.getProtocol();
            String negotiatedCipherSuite = handshake.getCipherSuite();
            log.debug("Using secure protocol " + negotiatedProtocol +
                " and cipher suite " + negotiatedCipherSuite);
        }
        // The listener fires for every SSL handshake, but certificate work is done only with cert
        // auth.
        if (!useCertAuth) {
            return;
        }

        Integer errorCode = null;
        String[] upns = null;

        String[] issuerDns = null;
        String[] subjectDns = null;
        String peerSubject = null;
        try {
            // Throws SSLPeerUnverifiedException when the client sent no certificate; peerSubject
            // then ends up null and no error code is set.
            peerSubject = handshake.getPeerPrincipal().getName();
            Certificate[] userCerts = handshake.getPeerCertificates();
            if (log.isTraceEnabled()) {
                //Dump the entire certificate and extract all User Principal Names
                for (Certificate cert : userCerts) {
                    // A certificate that is not X509 throws ClassCastException here or in the loop
                    // below. It ends in the generic catch as ERROR_REVOCATION_CHECKS_FAILED.
                    X509Certificate certx509 = (X509Certificate) cert;
                    log.trace("CERT INFO (subject DN):" +
                        certx509.getSubjectDN());
                    log.trace("CERT INFO (issuer DN):" +
                        certx509.getIssuerDN());

                    List<String> principalNames = null;
                    try {
                        principalNames = getPrincipalNames(certx509);
                    } catch (CertificateParsingException cpe) {
                        log.trace("CERT INFO Unable to get PrincipleNames: " +
                            cpe);
                    }
                    if (principalNames != null) {
                        for (int i = 0; i < principalNames.size(); i++) {
                            log.trace("CERT INFO (UPN):" +
                                principalNames.get(i));
                        }
                    } else {
                        log.trace("CERT INFO No PrincipleNames");
                    }

                    List<String> issuerAltNames = null;
                    try {
                        issuerAltNames = getIssuerAlternativeNames(certx509);
                    } catch (Exception cpe) {
                        log.trace("CERT INFO Unable to get IssuerAlternativeNames: " +
                            cpe);
                    }
                    if (issuerAltNames != null) {
                        for (int i = 0; i < issuerAltNames.size(); i++) {
                            log.trace("CERT INFO (SubjectAltName):" +
                                issuerAltNames.get(i));
                        }
                    } else {
                        log.trace("CERT INFO No SubjectAlternativeNames");
                    }
                    log.trace("CERT INFO (full cert dump):" + certx509);
                }
            }

            // Revocation is checked before any names are extracted. A revoked or unverifiable
            // chain therefore reaches the handler with an error code and no peer subject.
            if (useCertRevocation) {
                //Check Certs for revocation
                RevocationCheck revChecker =
                    RevocationCheck.getInstance();
                if (revChecker == null) {
                    // A missing checker is handled like a failed check and reported as
                    // ERROR_REVOCATION_CHECKS_FAILED.
                    throw new RevocationCheckException("Revocation checker was not initialised");
                }
                revChecker.validate(userCerts);
            }

            List<String> upnList = new ArrayList<>();
            List<String> subjectDnList = new ArrayList<>();
            List<String> issuerDnList = new ArrayList<>();
            // Every certificate in the chain is read, issuers included, in the order the peer sent
            // them. Their UPNs and DNs are merged into flat arrays.
            for (Certificate cert : userCerts) {
                List<String> principalNames = null;
                try {
                    principalNames =
                        getPrincipalNames((X509Certificate) cert);
                } catch (CertificateParsingException cpe) {
                    log.error("Unable to get SubjectAlternativeNames: " + cpe);
                    errorCode = ERROR_PARSING_CERTIFICATE;
                }
                // Null means the certificate has no subject alternative name extension; an empty
                // list sets no error.
                if (principalNames != null) {
                    upnList.addAll(principalNames);
                } else {
                    errorCode = ERROR_EXTRACTING_UPN;
                }
                X500Principal subjectDn =
                    ((X509Certificate) cert).getSubjectX500Principal();
                if (subjectDn != null) {
                    subjectDnList.add(dnToString(subjectDn));
                }
                X500Principal issuerDn =
                    ((X509Certificate) cert).getIssuerX500Principal();
                if (issuerDn != null) {
                    issuerDnList.add(dnToString(issuerDn));
                }
            }
            upns = new String[upnList.size()];
            upnList.toArray(upns);
            subjectDns = new String[subjectDnList.size()];
            subjectDnList.toArray(subjectDns);
            issuerDns = new String[issuerDnList.size()];
            issuerDnList.toArray(issuerDns);
            if (log.isDebugEnabled()) {
                log.debug("Peer verified as: " + peerSubject);
            }
        } catch (SSLPeerUnverifiedException spue) {
            peerSubject = null;
            if (log.isDebugEnabled()) {
                log.debug("Peer unverified");
            }
        } catch (OCSPCertificateRevokedException cre) {
            peerSubject = null;
            log.warn("Certificate revoked: " + cre);
            errorCode = ERROR_REVOKED;
        } catch (Exception e) {
            peerSubject = null;
            reportException(e, sock.getRemoteSocketAddress());
            errorCode = ERROR_REVOCATION_CHECKS_FAILED;
        }

        try {
            // Failures here close the socket, as in run().
            process(sock, peerSubject, upns, subjectDns, issuerDns, errorCode);
        } catch (Exception e) {
            reportException(e, sock.getRemoteSocketAddress());
            try {
                sock.close();
            } catch (IOException ioe) {
            }
        }
    }


    // extracts the UPNs (names containing "@") from the subject alternative names
    public static List<String> getPrincipalNames(X509Certificate cert)
            throws CertificateParsingException {
        if (log.isDebugEnabled()) {
            log.debug("Reading certificate: " +
                cert.getSubjectDN().getName());
        }
        // Each entry is a two-element list of the Integer name type and its value. The JDK returns
        // otherName (type 0) as DER-encoded bytes and the string types as String. Null means the
        // extension is absent, and an empty list means no name qualified.
        Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
        if (altNames == null) {
            log.warn("No SubjectAlternativeName found");
            return null;
        }
        List<String> upnList = new ArrayList<>();
        for (List entry : altNames) {
            Object value = entry.get(1);
            if (value == null) {
                log.warn("No SAN value in SubjectAlternativeName construct");
                continue;
            }
            String principalName = null;
            if (Integer.valueOf(OTHER_NAME).equals(entry.get(0)) &&
                    value instanceof byte[]) {
                principalName = DERPrincipalNameParser.parse((byte[]) value);
            } else if (allowAlternateUPNType && value instanceof String) {
                principalName = (String) value;
                if (log.isDebugEnabled()) {
                    log.debug("Attempting to extract UPN from SAN of type " +
                        entry.get(0) + " with value: " + value);
                }
            } else { // add diags in case of ever needing to evaluate unknown SANs
                if (log.isDebugEnabled()) {
                    String sanValue = null;
                    if (value instanceof byte[]) {
                        sanValue = new String((byte[]) value);
                    } else if (value instanceof String) {
                        sanValue = (String) value;
                    }
                    log.debug("Skipping unrecognised SAN of type " +
                        entry.get(0) + " with value: " + sanValue);
                }
            }
            if (principalName != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Extracted User Principal Name = " +
                        principalName + " from cert");
                }
                // Names without "@" are dropped, including those parsed from otherName.
                if (principalName.contains("@")) {
                    upnList.add(principalName);
                }
            }
        }
        return upnList;
    }


    // extracts the UPNs (names containing "@") from the issuer alternative names
    public static List<String> getIssuerAlternativeNames(X509Certificate cert)
            throws CertificateParsingException {
        if (log.isDebugEnabled()) {
            log.debug("Reading certificate: " +
                cert.getSubjectDN().getName());
        }
        // Used only for trace output in handshakeCompleted. It applies the same rules as
        // getPrincipalNames to the issuer alternative names.
        Collection<List<?>> altNames = cert.getIssuerAlternativeNames();
        if (altNames == null) {
            log.warn("No IssuerAlternativeName found");
            return null;
        }
        List<String> upnList = new ArrayList<>();
        for (List entry : altNames) {
            Object value = entry.get(1);
            if (value == null) {
                log.warn("No SAN value in IssuerAlternativeName construct");
                continue;
            }
            String principalName = null;
            if (Integer.valueOf(OTHER_NAME).equals(entry.get(0)) &&
                    value instanceof byte[]) {
                principalName = DERPrincipalNameParser.parse((byte[]) value);
            } else if (allowAlternateUPNType && value instanceof String) {
                principalName = (String) value;
                if (log.isDebugEnabled()) {
                    log.debug("Attempting to extract UPN from SAN of type " +
                        entry.get(0) + " with value: " + value);
                }
            } else { // add diags in case of ever needing to evaluate unknown SANs
                if (log.isDebugEnabled()) {
                    String sanValue = null;
                    if (value instanceof byte[]) {
                        sanValue = new String((byte[]) value);
                    } else if (value instanceof String) {
                        sanValue = (String) value;
                    }
                    log.debug("Skipping unrecognised SAN of type " +
                        entry.get(0) + " with value: " + sanValue);
                }
            }
            if (principalName != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Extracted User Principal Name = " +
                        principalName + " from cert");
                }
                if (principalName.contains("@")) {
                    upnList.add(principalName);
                }
            }
        }
        return upnList;
    }


    private void reportException(Exception e, SocketAddress farEnd) {

        String msg = e.getMessage();
        // Handshake failures appear only at debug level. Other failures always warn with the
        // message, add the peer address at debug and the stack trace at trace.
        if (e instanceof SSLHandshakeException) {
            if (log.isDebugEnabled()) {
                StringBuilder str = new StringBuilder("SSL handshake exception");
                // farEnd is null when the socket is not connected.
                if (farEnd != null) {
                    str.append(" for ").append(farEnd);
                }
                str.append(", error was: ").append(msg);
                log.debug(str.toString());
            }
        } else {
            String problem = "Problem processing HTTP connection";
            log.warn(problem + ": " + msg);
            if (log.isDebugEnabled()) {
                StringBuilder str = new StringBuilder(problem);
                if (farEnd != null) {
                    str.append(" from ").append(farEnd);
                }
                str.append(": ").append(e);
                log.debug(str.toString());
            }
            if (log.isTraceEnabled()) {
                log.trace(e, e);
            }
        }
    }
}
