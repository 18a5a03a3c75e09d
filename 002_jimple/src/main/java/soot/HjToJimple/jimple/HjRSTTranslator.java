package soot.HjToJimple.jimple;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import soot.Body;
import soot.Singletons;
import soot.SootMethod;
import soot.Unit;
import soot.HjToJimple.G;
import soot.HjToJimple.util.RSTNode;

/**
 * Builds the region structure tree of a body and keeps its root for the body's method.
 */
public class HjRSTTranslator {
	protected Map<SootMethod, RSTNode> rstMap = new HashMap<SootMethod, RSTNode>();

	public HjRSTTranslator(Singletons.Global g) {}

	public static HjRSTTranslator v() {
		return G.v().soot_HjToJimple_jimple_HjRSTTranslator();
	}

	/**
	 * Builds the tree of the statements from begin to end, or of the whole body when both are null.
	 */
	public RSTNode rebuildRST(Body body, Unit begin, Unit end) {
		// The root has no region statement and stands for the whole range.
		RSTNode root = new RSTNode(body, null);
		Deque<RSTNode> open = new ArrayDeque<RSTNode>();
		open.push(root);
		// With begin null the whole body is read and end is ignored; otherwise the walk runs from
		// begin to end, both included.
		Iterator<Unit> it = begin == null ? body.getUnits().iterator() : body.getUnits().iterator(begin, end);
		while (it.hasNext()) {
			Unit unit = it.next();
			// Only region statements shape the tree; other statements are not nodes.
			if (!(unit instanceof RegionStmt)) {
				continue;
			}
			Region region = ((RegionStmt) unit).getRegionExpr();
			if (region instanceof HjRegionEntry) {
				RSTNode node = new RSTNode(body, (RegionStmt) unit);
				// An entry nests under the innermost open entry, and an exit closes it; entries
				// and exits must nest, or the tree comes out wrong or the stack operations throw.
				open.peek().getSubNodes().add(node);
				open.push(node);
			} else if (region instanceof RegionExit) {
				open.pop();
			}
		}
		// Stored under the body's method and replacing any earlier tree, even when only a range
		// was rebuilt.
		rstMap.put(body.getMethod(), root);
		return root;
	}

	public RSTNode getRSTNode(SootMethod method) {
		// Null if no tree was built for the method.
		return rstMap.get(method);
	}
}
