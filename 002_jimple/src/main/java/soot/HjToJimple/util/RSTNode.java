package soot.HjToJimple.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import soot.Body;
import soot.Unit;
import soot.HjToJimple.jimple.HjRegionEntry;
import soot.HjToJimple.jimple.RegionStmt;

/**
 * A node of the region structure tree of a body: the root stands for the whole body, every other
 * node for a region entry, and the sub-nodes are the regions directly inside, in body order.
 */
public class RSTNode {
	protected Body body;
	protected RegionStmt regionStmt;
	/**
	 * Filled by whoever builds the tree. The list is returned live, not as a copy.
	 */
	protected List<RSTNode> subNodes = new ArrayList<RSTNode>();

	public RSTNode(Body body, RegionStmt regionStmt) {
		this.body = body;
		this.regionStmt = regionStmt;
	}

	public List<RSTNode> getSubNodes() {
		return subNodes;
	}

	/**
	 * The entry statement of the region; null for the root.
	 */
	public RegionStmt getRegionStmt() {
		return regionStmt;
	}

	public boolean isFinishNode() {
		return isEntryOf("Finish");
	}

	public boolean isAsyncNode() {
		return isEntryOf("Async");
	}

	protected boolean isEntryOf(String entryType) {
		// False for the root. Otherwise the entry statement must hold an HjRegionEntry, or the
		// cast throws.
		return regionStmt != null && entryType.equals(((HjRegionEntry) regionStmt.getRegionExpr()).entryType());
	}

	/**
	 * The statements of the region from its entry to its exit, or of the whole body for the root.
	 */
	public Iterator<Unit> unitIterator() {
		if (regionStmt == null) {
			return body.getUnits().iterator();
		}
		// Runs from the entry to its connected exit, both included. The entry must be connected
		// first, or getConnect is null.
		return body.getUnits().iterator(regionStmt, regionStmt.getConnect());
	}
}
