package WelneLix.runtime;

/**
 * The runtime's record of the tags put into one tag collection; each tag is its own value.
 */
public class TagCollectionImplementation extends Collection {
  protected boolean allowDuplicates;

  public TagCollectionImplementation(String name, boolean allowDuplicates) {
    super(name);
    this.allowDuplicates = allowDuplicates;
  }

  public void Put(Object k) {
    // Keyed by the tag itself, so a tag put again replaces its own entry and is held once.
    map.put(k, k);
  }
}
