package soot.HjToJimple.jimple;

/**
 * The entry of a region of a given entry type, such as "Finish" or "Async".
 */
@SuppressWarnings("serial")
public class HjRegionEntry extends Region {
	protected String entryType;
	/**
	 * Set only by RegionStmt.connect; null until this entry is connected to its exit.
	 */
	protected RegionExit regionExit;

	public HjRegionEntry() {}

	public HjRegionEntry(String entryType) {
		this.entryType = entryType;
	}

	public String entryType() {
		return entryType;
	}

	@Override
	public Object clone() {
		// The copy has only the entry type, so its regionExit stays null until it is connected.
		return new HjRegionEntry(entryType);
	}

	@Override
	public String toString() {
		return entryType() + "Region Entry";
	}
}
