/*
 * A concurrent item store: Put stores or replaces an item by key, Get and containsTag read it
 * back, and dumpContents prints every entry.
 */
package WelneLix.runtime;

import WelneLix.api.ItemCollection;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class Collection implements ItemCollection {
  protected ConcurrentHashMap map;

  protected String name;

  public Collection(String name) {
    this.name = name;
    map = new ConcurrentHashMap(16, 0.75f, 16);
  }

  public void dumpContents(PrintStream ps) {
    ps.println("The contents of the collection "+name+":");
    Enumeration e = map.keys();
    while(e.hasMoreElements()) {
      // Every key must be a String here, or dumping throws ClassCastException.
      String s = (String) e.nextElement();
      Object o = map.get(s);
      ps.println(s+" : "+o);
    }
  }

  public void Put(Object k, Object i) {
    // ConcurrentHashMap throws NullPointerException on a null key or item.
    map.put(k, i);
  }

  public Object Get(Object tag) {
    return map.get(tag);
  }

  public boolean containsTag(Object tag) {
    return map.containsKey(tag);
  }
}
