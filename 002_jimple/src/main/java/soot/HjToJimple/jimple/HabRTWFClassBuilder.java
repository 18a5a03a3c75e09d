package soot.HjToJimple.jimple;

import java.util.List;

import soot.Singletons;
import soot.HjToJimple.G;
import soot.HjToJimple.util.RSTNode;
import soot.jimple.Stmt;

/**
 * Builds the work-first work-stealing code of a method: there, the code after every async is a
 * continuation.
 */
public class HabRTWFClassBuilder extends HabRTClassBuilder {

	public HabRTWFClassBuilder(Singletons.Global g) {
		super(g);
	}

	public static HabRTWFClassBuilder v() {
		return G.v().soot_HjToJimple_jimple_HabRTWFClassBuilder();
	}

	@Override
	public boolean hasContinuation(RSTNode node, boolean inFinish) {
		// inFinish is ignored: any async counts, whether inside a finish or not.
		return hasAsync(node);
	}

	// adds the exit of each async under the node
	@Override
	protected void collectContinuations(RSTNode node, List<Stmt> points) {
		if (node.isAsyncNode()) {
			// The exit of every async is a point, not only the exits of finishes.
			points.add(node.getRegionStmt().getConnect());
		}
		for (RSTNode subNode : node.getSubNodes()) {
			collectContinuations(subNode, points);
		}
	}
}
