/*
 * A synchronized, hash-table-backed store of named values for a connection that has no socket of
 * its own. Every method locks the instance and delegates to the table.
 */
package simple.http;

import java.util.Hashtable;
import java.util.Set;

/**
 * The <code>PlainAttributes</code> object is a collection of
 * attributes that belongs to no socket. It is backed by a hash
 * table, like the <code>Pipeline</code>, so null names and values
 * are refused.
 *
 * @see simple.http.Attributes
 */
public class PlainAttributes implements Attributes {

   /**
    * This is the hash table that is used to store attributes in.
    */
   protected final Hashtable table = new Hashtable();

   public synchronized boolean contains(String name) {
      return table.containsKey(name);
   }

   public synchronized void remove(String name) {
      table.remove(name);
   }

   public synchronized Object get(String name) {
      return table.get(name);
   }

   public synchronized void put(String name, Object value) {
      table.put(name, value);
   }

   public synchronized Set keySet() {
      // The set is a live view of the table, so later puts and removes show through it.
      return table.keySet();
   }
}
