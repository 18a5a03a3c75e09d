/*
 * A named collection that tags are put into, one tag at a time.
 */
package WelneLix.api;

public interface TagCollection {
	public void Put(Object k);
	public String name();
}
