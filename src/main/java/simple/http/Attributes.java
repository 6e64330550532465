package simple.http;

import java.util.Set;

/**
 * The <code>Attributes</code> interface is a collection of named
 * objects that give additional information about a connection,
 * such as the details of a client certificate.
 *
 * @see simple.http.Pipeline
 * @see simple.http.PlainAttributes
 */
public interface Attributes {

   /**
    * @return true if there exists a mapping for the named attribute
    */
   public boolean contains(String name);

   /**
    * Removes the mapping for the named attribute.
    */
   public void remove(String name);

   /**
    * @return the object mapped to the name, or null if there is none
    */
   public Object get(String name);

   /**
    * Maps the name to the given object, replacing any earlier mapping.
    */
   public void put(String name, Object value);

   /**
    * @return the set of attribute names in this collection
    */
   public Set keySet();
}
