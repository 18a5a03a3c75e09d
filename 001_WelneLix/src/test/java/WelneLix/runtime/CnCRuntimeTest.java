/*
 * Runs CnCRuntime on a two-stage graph. Each tag put hands the runtime two closures: one adds one
 * from in to mid, and the other adds one from mid to out. A shared AtomicInteger counts finished
 * computes, and the tests poll it through awaitRuns before asserting. runtime is built inside each
 * test before any tag is put, since the tag collection's Put reads it.
 */
package WelneLix.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import WelneLix.api.Closure;
import WelneLix.api.CnCReturnValue;
import WelneLix.api.TagCollection;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CnCRuntimeTest {
  final Collection in = new Collection("in");
  final Collection mid = new Collection("mid");
  final Collection out = new Collection("out");
  /**
   * Counts completed compute calls of every step in the test; it only grows.
   */
  final AtomicInteger runs = new AtomicInteger();
  /**
   * Must be set before tags.Put is called, or Put dereferences null.
   */
  CnCRuntime runtime;

  // A graph as a program joins it: putting a tag hands the tag's steps to the runtime.
  final TagCollection tags = new TagCollection() {
    public void Put(Object k) {
      runtime.PutTag(k, this, new Closure[] { step(k, in, mid), step(k, mid, out) });
    }

    public String name() {
      return "tags";
    }
  };

  // Adds one to the item under the tag; it reads its input only after ready() holds.
  Closure step(final Object tag, final Collection from, final Collection to) {
    return new Closure() {
      public boolean ready() {
        return from.containsTag(tag);
      }

      public CnCReturnValue compute() {
        to.Put(tag, (Integer) from.Get(tag) + 1);
        runs.incrementAndGet();
        return CnCReturnValue.Success;
      }
    };
  }

  /**
   * Waits at most 2000 × 5 ms, ten seconds, and returns quietly on timeout, leaving the asserts to
   * fail.
   */
  void awaitRuns(int n) throws InterruptedException {
    for (int i = 0; i < 2000 && runs.get() < n; i++) {
      Thread.sleep(5);
    }
  }

  @Test
  public void stepsRunOnceReadyAndADuplicateTagIsRecordedOnce() throws InterruptedException {
    ArrayList coll = new ArrayList();
    coll.add(tags);
    runtime = new CnCRuntime(coll, null);

    tags.Put("x");
    tags.Put("x");
    assertFalse(out.containsTag("x"));
    in.Put("x", 1);
    // Two puts of "x" hand over four closures, so four computes are awaited: 1 in in, 2 in mid, 3
    // in out.
    awaitRuns(4);

    // The second step waits for the item that the first one puts.
    assertEquals(4, runs.get());
    assertEquals(3, out.Get("x"));
    TagCollectionImplementation tci = (TagCollectionImplementation) runtime.tagCollections.get(tags);
    assertTrue(tci.containsTag("x"));
    // The runtime's record stores each tag as its own key, so the second "x" adds no entry.
    assertEquals(1, tci.map.size());
  }

  @Test
  public void dumpContentsListsEveryItem() {
    out.Put("a", 4);
    out.Put("b", 9);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    out.dumpContents(new PrintStream(bytes, true));

    String text = bytes.toString();
    assertTrue(text.startsWith("The contents of the collection out:"));
    assertTrue(text.contains("a : 4"));
    assertTrue(text.contains("b : 9"));
    // A header line plus one line per item gives three lines for two items.
    assertEquals(3, text.split("\n").length);
  }

  @Test
  public void aStepNeverReadyDoesNotBlockOthers() throws InterruptedException {
    ArrayList coll = new ArrayList();
    coll.add(tags);
    runtime = new CnCRuntime(coll, null);

    tags.Put("never");
    tags.Put("y");
    in.Put("y", 5);
    awaitRuns(2);

    assertEquals(7, out.Get("y"));
    // "never" has no item in in, so its first step never becomes ready and its second waits on mid
    // forever. "y" still runs through 5, 6 and 7.
    assertFalse(mid.containsTag("never"));
  }
}
