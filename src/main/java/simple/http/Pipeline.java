package simple.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Set;

/**
 * <p>
 * The <code>Pipeline</code> is used to connect the server and the
 * <code>Container</code> together using a streamed connection. The
 * client initiates a data transaction by providing a socket and a
 * streamed communication is started between the client and the
 * container. A <code>Pipeline</code> is responsible for managing the
 * connection and closing the socket once it is finished.
 * <p>
 * This <code>Pipeline</code> object implements the hash table
 * of the <code>Attributes</code> interface which provides additional
 * information about the request. When the socket connection is 
 * received this will construct a hash table which is used to 
 * store the communication specific information.
 * <pre>
 * <br>
 *      Pipeline handler = new Pipeline(socket);
 * <br>
 *      handler.put("attribute", "attribute-value");
 * <br>
 *      Set attributes = handler.keySet();
 * <br>
 *      for(Object name : attributes) {
 * <br>
 *         System.out.println(name);
 * <br>
 *      }
 * <br>
 * </pre>
 * This <code>Attributes</code> object can be passed into the
 * server, and is used during the creation of the transaction.
 *
 * @see simple.http.Attributes
 * @see simple.http.Request
 * @see simple.http.Response
 *
 */
public class Pipeline implements Attributes {
   
   /**
    * Attribute name for the client certificate subject.
    */
   public static final String CERTIFICATE_SUBJ_HEADER = "cert-subject";
   
   /**
    * Attribute name for the UPN names of the client certificate.
    */
   public static final String CERTIFICATE_UPNS_HEADER = "cert-upns";
   
   /**
    * Attribute name for the full subject name of the client certificate.
    */
   public static final String CERTIFICATE_SUBJECT_DN_HEADER = "cert-subject-dn";
   
   /**
    * Attribute name for the full subject name of the client certificate's
    * issuer.
    */
   public static final String CERTIFICATE_ISSUER_DN_HEADER = "cert-issuer-dn";
   
   /**
    * Attribute name for a message describing an error with the client
    * certificate.
    */
   public static final String CERTIFICATE_ERROR_HEADER = "cert-error";

   /**
    * This is the hash table that is used to store attributes in.
    */ 
   protected Hashtable table;

   /**
    * This is the socket used for the communication with the client.
    */ 
   protected Socket sock;  

   /**
    * Default constructor used to create an empty <code>Pipeline</code>.
    * This constructor is provided for subclasses which need to override
    * the underlying socket for their purposes. A subclass may implement
    * the method <code>getInputStream()</code> so they can operate on
    * streams differently.
    */
   protected Pipeline() {
      // This leaves table and sock null, so a subclass using this constructor must override every
      // method that reaches them, or those calls throw NullPointerException.
      super();
   }

   /**
    * Constructor for the <code>Pipeline</code> object. This is used
    * to create the <code>Pipeline</code> object and initialize it. 
    * This will generate a hash table to contain the attributes of 
    * object. 
    * 
    * @param sock this is the socket used for communications
    */ 
   public Pipeline(Socket sock) throws IOException {
      // Each connection gets its own attribute table. The socket is stored as given and is closed
      // only by close().
      this.table = new Hashtable();
      this.sock = sock;
   }

   /**
    * This provides the input stream used to read information from
    * the client. This stream is the same for any transaction that
    * is made via this <code>Pipeline</code>, and is therefore only
    * one stream which the input stream wraps.
    *
    * @return the input stream for this connection 
    */ 
   public synchronized InputStream getInputStream() throws IOException {
      return sock.getInputStream();
   }

   /**
    * This provides the output stream used to write information to
    * the client. This stream is the same for any transaction that
    * is made via this <code>Pipeline</code>, and is therefore only
    * one stream which the output stream wraps.
    *
    * @return the output stream for this connection 
    */ 
   public synchronized OutputStream getOutputStream() throws IOException {
      return sock.getOutputStream();
   }

   /**
    * This is used to acquire the Internet address of the client
    * that the request has originated from.
    * 
    * @return the Internet address of the sockets target machine
    */
   public synchronized InetAddress getInetAddress() {
      // This returns null when the socket is not connected.
      return sock.getInetAddress();
   }

   /**
    * Used to determine if a named attribute exists in the collection
    * of attributes. This is true if the named parameter is mapped to 
    * an object in the hash table and false if not.
    * 
    * @param name this parameter is the key to the attribute map
    * 
    * @return true if there exists a mapping for the named attribute
    */
   public synchronized boolean contains(String name) {
      // Hashtable accepts no null key, so a null name throws NullPointerException here and in get,
      // put and remove.
      return table.containsKey(name);
   }

   /**
    * This removes a mapping that relates the named attribute with 
    * a value. This means that <code>get(name)</code> will then return 
    * null. This should also ensure that <code>contains(name)</code> 
    * returns false.
    * 
    * @param name this parameter is the key to the attribute map
    */
   public synchronized void remove(String name) {
      table.remove(name);  
   }  

   /**
    * This is used to locate a mapping that relates the named attribute
    * with a value. This is used to acquire associative attributes which
    * provide additional information about the communication and the
    * related connection. If there is no mapping for the named attribute
    * then this should return null.
    * 
    * @param name this looks up the parameter based on this name
    * 
    * @return an object which is mapped to the given attribute name
    */
   public synchronized Object get(String name) {
      // Since put cannot store a null value, a null result always means the name is unmapped.
      return table.get(name);
   }

   /**
    * This is used to create a mapping between a name and an object. The
    * mappings here are considered attributes that provides additional
    * information about the connection to the client.
    * 
    * @param name this is the name of the attribute used to map the object
    * @param value this is the attribute object that is to be mapped
    */
   public synchronized void put(String name, Object value) {
      // A null name or value throws NullPointerException, so use remove to clear an attribute. An
      // existing mapping for the name is replaced.
      table.put(name, value);
   }
   
   /**
    * This is used to list all of the attribute names that have been
    * mapped. Each attribute is maps to an object value which can be
    * retieved using the <code>get(String)</code> method. 
    * 
    * @return this returns the set of attribute names in this list
    */
   public synchronized Set keySet() {
      // The set is a live view backed by the table, and removals through it remove attributes.
      // Iterating while another thread calls put or remove needs the table's own lock, which the
      // lock on this Pipeline does not give.
      return table.keySet();
   }

   /**
    * This is a safe close operation used to close this <code>Pipeline
    * </code>. This will perform a safe close of this object by closing
    * the socket used to communicate with the client.
    */
   public synchronized void close() {
      // Any IOException from closing is discarded, so close never throws. The return in the catch
      // has no further effect.
      try {
         sock.close();
      } catch(IOException e) {
         return;
      }
   }
}
