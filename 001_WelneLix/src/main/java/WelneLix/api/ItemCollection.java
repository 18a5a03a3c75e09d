/*
 * Joins keyed reads and writes with printing the whole contents to a stream.
 */
package WelneLix.api;

import java.io.PrintStream;

public interface ItemCollection extends InputCollection, OutputCollection  {
  public void dumpContents(PrintStream ps);
}
