package soot.HjToJimple.jimple;

/**
 * The exit of a region.
 */
@SuppressWarnings("serial")
public class RegionExit extends Region {

	@Override
	public Object clone() {
		// An exit carries no state, so the copy is simply a fresh exit.
		return new RegionExit();
	}

	@Override
	public String toString() {
		return "Region Exit";
	}
}
