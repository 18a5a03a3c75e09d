package WelneLix.example;

import WelneLix.api.Closure;
import WelneLix.api.CnCReturnValue;
import WelneLix.api.Graph;
import WelneLix.api.InputCollection;
import WelneLix.api.ItemCollection;
import WelneLix.api.OutputCollection;
import WelneLix.api.Step;
import WelneLix.api.TagCollection;
import WelneLix.runtime.CnCRuntime;
import WelneLix.runtime.Collection;

import java.util.ArrayList;

/**
 * An example graph: each tag prescribes a step that squares the number put under that tag.
 */
public class Squares extends Graph {
  final ItemCollection numbers = new Collection("numbers");
  final ItemCollection squares = new Collection("squares");
  final CnCRuntime runtime;

  final TagCollection tags = new TagCollection() {
    public void Put(Object k) {
      // Each put hands the runtime a new Square for that tag, reading numbers and writing squares,
      // so a tag put twice brings two steps.
      runtime.PutTag(k, this, new Closure[] { new Square(k, numbers, squares) });
    }

    public String name() {
      return "tags";
    }
  };

  static class Square extends Step implements Closure {
    final Object tag;
    final InputCollection in;
    final OutputCollection out;

    Square(Object tag, InputCollection in, OutputCollection out) {
      this.tag = tag;
      this.in = in;
      this.out = out;
    }

    public boolean ready() {
      // compute only runs once this holds, so its Get always finds an item.
      return in.containsTag(tag);
    }

    public CnCReturnValue compute() {
      // Items in numbers are Integers; n * n overflows int once n passes 46340.
      int n = (Integer) in.Get(tag);
      out.Put(tag, n * n);
      return CnCReturnValue.Success;
    }
  }

  public Squares() {
    // Lists the tag collections that the runtime is told about.
    ArrayList coll = new ArrayList();
    coll.add(tags);
    // This must be set before any tags.Put, because the anonymous collection reads it on every
    // put.
    runtime = new CnCRuntime(coll, this);
  }

  public void run() {
    // Tags go in before their items, so each step waits until it is ready; "b" is put twice.
    String[] keys = { "a", "b", "c" };
    for (String k : keys) {
      tags.Put(k);
    }
    tags.Put("b");
    for (int i = 0; i < keys.length; i++) {
      // "a" gets 2, "b" 3 and "c" 4, so squares ends with 4, 9 and 16.
      numbers.Put(keys[i], i + 2);
    }
  }

  public static void main(String[] args) throws InterruptedException {
    Squares g = new Squares();
    g.run();
    // Polls the output collection before reading it, for at most ten seconds.
    for (int i = 0; i < 2000 && !(g.squares.containsTag("a") && g.squares.containsTag("b") && g.squares.containsTag("c")); i++) {
      Thread.sleep(5);
    }
    g.squares.dumpContents(System.out);
  }
}
