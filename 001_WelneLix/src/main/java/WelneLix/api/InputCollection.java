/*
 * The read side of a keyed collection: lookup by tag and presence test.
 */
package WelneLix.api;

public interface InputCollection {
	public Object Get(Object tag);

	boolean containsTag(Object tag);
}
