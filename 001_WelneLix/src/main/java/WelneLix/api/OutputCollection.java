/*
 * The write side of a keyed collection, storing an item under a key.
 */
package WelneLix.api;

public interface OutputCollection {
	public void Put(Object k, Object i);
}
