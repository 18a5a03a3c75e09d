/*
 * Answers whether a local is defined on every path to a statement, by scanning that statement's
 * dominators for a definition. The constructor builds both analyses once: dominators over a
 * BriefUnitGraph and local definitions over a CompleteUnitGraph.
 */
package soot.HjToJimple.jimple;

import java.util.Iterator;

import soot.Body;
import soot.Local;
import soot.Value;
import soot.ValueBox;
import soot.jimple.Stmt;
import soot.toolkits.graph.BriefUnitGraph;
import soot.toolkits.graph.CompleteUnitGraph;
import soot.toolkits.graph.MHGDominatorsFinder;
import soot.toolkits.scalar.SimpleLocalDefs;

// compute the dominator info. for the goal
public class HjWSTool {

	protected Body body;
	protected SimpleLocalDefs localDefs;
	protected MHGDominatorsFinder mhgDominator;
	
	public HjWSTool(Body body) {
		this.body = body;

		localDefs = new SimpleLocalDefs(new CompleteUnitGraph(body));
		mhgDominator = new MHGDominatorsFinder(new BriefUnitGraph(body));
	}
	
	// true if a strict dominator of the statement defines the local
	public boolean shouldSave(Stmt stmt, Local local) {
		// The dominator set includes the statement itself, hence the skip. Example: x = 1 before
		// an if dominates a use after the join, so true; x set only in one branch does not, so
		// false.
		Iterator it = mhgDominator.getDominators(stmt).iterator();
		while (it.hasNext()) {
			Stmt domStmt = (Stmt) it.next();
			if (domStmt == stmt) {
				continue;
			}
			Iterator boxIt = domStmt.getDefBoxes().iterator();
			while (boxIt.hasNext()) {
				ValueBox box = (ValueBox) boxIt.next();
				Value value = box.getValue();
				if (value == local) {
					return true;
				}
			}
		}
		
		return false;
	}
}
