package soot.HjToJimple.jimple;

import java.util.List;

import soot.UnitPrinter;
import soot.ValueBox;
import soot.HjToJimple.util.HjValueBox;
import soot.jimple.internal.AbstractStmt;

/**
 * A statement that holds a Region. It falls through and never branches. A region's entry and exit
 * statements are connected both ways.
 */
@SuppressWarnings("serial")
public class RegionStmt extends AbstractStmt {
	protected ValueBox regionBox;
	/**
	 * The partner: the exit for an entry, the entry for an exit. Null until connect is called.
	 */
	protected RegionStmt connect;

	public RegionStmt(Region region) {
		this.regionBox = new HjValueBox(region);
	}

	/**
	 * Connects an entry statement and its exit statement.
	 */
	public static void connect(RegionStmt entry, RegionStmt exit) {
		// Links both ways. The entry must hold an HjRegionEntry and the exit a RegionExit, or the
		// cast below throws.
		entry.connect = exit;
		exit.connect = entry;
		((HjRegionEntry) entry.getRegionExpr()).regionExit = (RegionExit) exit.getRegionExpr();
	}

	public Region getRegionExpr() {
		return (Region) regionBox.getValue();
	}

	public RegionStmt getConnect() {
		return connect;
	}

	@Override
	public List<ValueBox> getUseBoxes() {
		return getRegionExpr().getUseBoxes();
	}

	@Override
	public boolean fallsThrough() {
		return true;
	}

	@Override
	public boolean branches() {
		return false;
	}

	@Override
	public Object clone() {
		// Only the region is copied. The copy has no partner, so it must be connected again.
		return new RegionStmt((Region) getRegionExpr().clone());
	}

	@Override
	public String toString() {
		return getRegionExpr().toString();
	}

	@Override
	public void toString(UnitPrinter up) {
		up.literal(toString());
	}
}
