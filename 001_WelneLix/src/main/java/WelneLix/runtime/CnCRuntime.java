/*
 * Keeps one tag store per registered TagCollection and, when a tag is put, records it and launches
 * each given closure as an asynchronous activity at the current place. The constructor must run
 * first with every TagCollection later passed to PutTag, since the stores are looked up by those
 * objects.
 */
package WelneLix.runtime;

import WelneLix.api.Closure;
import WelneLix.api.Graph;
import WelneLix.api.TagCollection;

import hj.lang.Runtime;
import hj.runtime.wsh.Activity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class CnCRuntime {
  public static final boolean allowDuplicateTags = false;

  Hashtable tagCollections = new Hashtable();

  Graph g;

  public void PutTag(final Object k, TagCollection tc, final Closure[] closures)
  {
    // put the tag only if it is not already present; the steps are spawned either way.
    TagCollectionImplementation tci = (TagCollectionImplementation) tagCollections.get(tc);
    // With allowDuplicateTags fixed at false, this check alone decides whether the tag is stored.
    if (allowDuplicateTags || (!tci.containsTag(k)))
    {
      tci.Put(k);
    }
    for (final Closure closure : closures)
    {
      // Each closure gets its own activity; ready() gates its start, and the value compute()
      // returns is discarded.
      Runtime.asPlace(Runtime.here()).runAsync(
          new Activity() { 
            public boolean isHjTaskReady() {
              return closure.ready();
            }
            public void runHjTask() {
              closure.compute();
            }
          }
      );
    }
  }
    
  public CnCRuntime(ArrayList coll, Graph g) {
    this.g = g;
    Iterator i = coll.iterator();
    while (i.hasNext()) {
      TagCollection tc = (TagCollection) i.next();
      TagCollectionImplementation tci = new TagCollectionImplementation(tc.name(), allowDuplicateTags);
      tagCollections.put(tc, tci);
    }
  }
}
