/*
 * Removes a finish-async pair when the async is the finish's last child and ends right before the
 * finish ends. raeTransform walks every application method that has an active body and rebuilds
 * its region tree through HjRSTTranslator. eliminate then visits that tree bottom-up and deletes
 * the async's entry and exit statements from the body. The public path does nothing unless the rae
 * option is on.
 */
package soot.HjToJimple.jimple;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import soot.Body;
import soot.HjToJimple.G;
import soot.HjToJimple.util.RSTNode;
import soot.Scene;
import soot.SceneTransformer;
import soot.Singletons;
import soot.SootClass;
import soot.SootMethod;
import soot.jimple.Stmt;
import soot.HjToJimple.Options;

public class HjRedundantAsyncElim extends SceneTransformer {

	/**
	 * Singleton obtained through G; the constructor only takes the global marker.
	 */
	public HjRedundantAsyncElim(Singletons.Global g) {}
	public static HjRedundantAsyncElim v() {
		return G.v().soot_HjToJimple_jimple_HjRedundantAsyncElim();
	}

	
	protected void internalTransform(String phaseName, Map opts) {
		
		if (Options.v().rae()) {
			raeTransform(phaseName, opts);
		}
	}
	
	protected void raeTransform(String phaseName, Map opts) {} 
	
	public void raeTransform() {

		if (!Options.v().rae()) {
			return;
		}
		
		// Visits every method of every application class that has an active body, because
		// eliminate calls getActiveBody; abstract and native methods have none.
		Iterator<SootClass> classIt = Scene.v().getApplicationClasses().iterator();
		while (classIt.hasNext()) {
			SootClass sc = classIt.next();				
			Iterator<SootMethod> methodIt = sc.getMethods().listIterator();

			while (methodIt.hasNext()) {
				SootMethod method = methodIt.next();
				if (method.hasActiveBody())
					eliminate(method);
			}
		}			
		
	}
	
	protected void eliminate(SootMethod method) {		
		Body methodBody = method.getActiveBody();
		HjRSTTranslator.v().rebuildRST(methodBody, null, null);
		RSTNode rootRST = HjRSTTranslator.v().getRSTNode(method);
		eliminate(rootRST, methodBody);
	}
	
	/**
	 * Children are handled before the node itself, so nested finish nodes are checked first. The
	 * tree is not rebuilt after removals.
	 */
	protected void eliminate(RSTNode node, Body body) {
		Iterator<RSTNode> it = node.getSubNodes().iterator();
		while (it.hasNext()) {
			eliminate(it.next(), body);
		}	
		if (node.isFinishNode()) {
			List<RSTNode> subnodes = node.getSubNodes();
			RSTNode lastSubNode = null;
			if (subnodes.size() > 0) {
				lastSubNode = subnodes.get(subnodes.size() - 1);
			}
			if ((lastSubNode != null) && lastSubNode.isAsyncNode()) {
				// eliminate unnecessary finish-async pair
				Stmt finishExit = node.getRegionStmt().getConnect();
				Stmt asyncEntry = lastSubNode.getRegionStmt();
				Stmt asyncExit = ((RegionStmt) asyncEntry).getConnect();
				// The async markers are dropped only when no statement lies between the async's
				// exit and the finish's exit. The finish markers stay, and the async's body
				// statements remain in place inside the finish.
				if (body.getUnits().getSuccOf(asyncExit) == finishExit) {
					body.getUnits().remove(asyncEntry);
					body.getUnits().remove(asyncExit);
				}
			}
		}	    
	}
}
