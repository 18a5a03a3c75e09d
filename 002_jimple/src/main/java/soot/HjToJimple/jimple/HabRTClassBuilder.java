package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import soot.Body;
import soot.IntType;
import soot.Local;
import soot.Modifier;
import soot.Scene;
import soot.Singletons;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;
import soot.Type;
import soot.Unit;
import soot.UnitPatchingChain;
import soot.Value;
import soot.ValueBox;
import soot.VoidType;
import soot.HjToJimple.G;
import soot.HjToJimple.LocalGenerator;
import soot.HjToJimple.util.RSTNode;
import soot.jimple.IdentityStmt;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.ParameterRef;
import soot.jimple.Stmt;
import soot.util.Chain;

/**
 * Builds the help-first work-stealing code of a method: its fast clone, an exec method for each of
 * its asyncs, and its frame class. In help-first code the end of a finish that holds an async is a
 * continuation point.
 */
public class HabRTClassBuilder {
	/**
	 * A method "foo" gets the fast clone "foo_fc".
	 */
	public static final String FAST_CLONE_SUFFIX = "_fc";

	public HabRTClassBuilder(Singletons.Global g) {}

	public static HabRTClassBuilder v() {
		return G.v().soot_HjToJimple_jimple_HabRTClassBuilder();
	}

	// true if the node is an async or holds one
	public boolean hasAsync(RSTNode node) {
		if (node.isAsyncNode()) {
			return true;
		}
		for (RSTNode subNode : node.getSubNodes()) {
			if (hasAsync(subNode)) {
				return true;
			}
		}
		return false;
	}

	// true if an async under the node is inside a finish
	public boolean hasContinuation(RSTNode node, boolean inFinish) {
		// inFinish holds once any ancestor is a finish; an async with no enclosing finish does not
		// count.
		if (node.isAsyncNode() && inFinish) {
			return true;
		}
		for (RSTNode subNode : node.getSubNodes()) {
			// For finish { if { async } } the async is found with inFinish passed down through the
			// if.
			if (hasContinuation(subNode, inFinish || node.isFinishNode())) {
				return true;
			}
		}
		return false;
	}

	// also true if the region calls a method that has a fast clone
	public boolean hasContinuation(RSTNode node, HashMap<SootMethod, HabAttrBox> contMethodMap, boolean inFinish) {
		// The tree check runs first; the scan of every statement under the node is the slower
		// path.
		if (hasContinuation(node, inFinish)) {
			return true;
		}
		Iterator<Unit> it = node.unitIterator();
		while (it.hasNext()) {
			if (callsFastClone((Stmt) it.next(), contMethodMap)) {
				return true;
			}
		}
		return false;
	}

	// adds the statements that end a continuation under the node: the exit of each finish holding an async
	protected void collectContinuations(RSTNode node, List<Stmt> points) {
		if (node.isFinishNode() && hasAsync(node)) {
			// getConnect is the statement that closes the region, so the continuation point is the
			// finish's exit.
			points.add(node.getRegionStmt().getConnect());
		}
		// Nested finishes are walked too, each adding its own exit.
		for (RSTNode subNode : node.getSubNodes()) {
			collectContinuations(subNode, points);
		}
	}

	// true if the statement calls a method of the map that has a fast clone, or that fast clone
	protected boolean callsFastClone(Stmt stmt, HashMap<SootMethod, HabAttrBox> contMethodMap) {
		if (!stmt.containsInvokeExpr()) {
			return false;
		}
		SootMethod callee = stmt.getInvokeExpr().getMethod();
		// Linear in the map's size for every statement; entries without a fast clone never match.
		for (Map.Entry<SootMethod, HabAttrBox> entry : contMethodMap.entrySet()) {
			SootMethod fastClone = entry.getValue().getFastClone();
			if (fastClone != null && (entry.getKey() == callee || fastClone == callee)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the fast clone of the method to its class. The clone takes over the method's body, so what
	 * later phases do to that body is the clone's.
	 */
	public SootMethod createFCMethod(SootMethod method, HabAttrBox habBox) {
		// Same parameters, return type and modifiers as the method; only the name differs.
		SootMethod fcMethod = new SootMethod(method.getName() + FAST_CLONE_SUFFIX, method.getParameterTypes(),
				method.getReturnType(), method.getModifiers());
		method.getDeclaringClass().addMethod(fcMethod);
		// No copy is made: the method and its clone hold the same Body object.
		fcMethod.setActiveBody(method.retrieveActiveBody());
		return fcMethod;
	}

	/**
	 * A parameter whose local is assigned again in the body gets a fresh local in its identity
	 * statement, copied into the old one after the identity statements.
	 */
	public void identityLocals(SootMethod method) {
		Body body = method.retrieveActiveBody();
		Chain<Unit> units = body.getUnits();
		List<IdentityStmt> paramStmts = new ArrayList<IdentityStmt>();
		// The copies go after the last identity statement, so all identity statements stay first
		// in the body.
		Unit lastIdentity = null;
		for (Unit unit : units) {
			if (unit instanceof IdentityStmt) {
				lastIdentity = unit;
				if (((IdentityStmt) unit).getRightOp() instanceof ParameterRef) {
					paramStmts.add((IdentityStmt) unit);
				}
			}
		}
		LocalGenerator lg = new LocalGenerator(body);
		for (IdentityStmt paramStmt : paramStmts) {
			Local local = (Local) paramStmt.getLeftOp();
			// Parameters whose local is never defined again keep their identity statement as it
			// is.
			if (isAssignedOutside(units, paramStmt, local)) {
				Local paramLocal = lg.generateLocal(local.getType());
				// Afterwards the parameter's identity local is defined only by its identity
				// statement; later assignments write to the old local.
				paramStmt.getLeftOpBox().setValue(paramLocal);
				// Each copy goes straight after lastIdentity, so several copies end up in reverse
				// parameter order; they are independent, so order does not matter.
				units.insertAfter(Jimple.v().newAssignStmt(local, paramLocal), lastIdentity);
			}
		}
	}

	private boolean isAssignedOutside(Chain<Unit> units, Unit stmt, Local local) {
		for (Unit unit : units) {
			for (ValueBox box : unit.getDefBoxes()) {
				// Locals are compared by identity, and the identity statement itself is skipped.
				if (unit != stmt && box.getValue() == local) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Moves the statements inside each async region under the node to a new exec method, whose own
	 * asyncs are extracted in turn. Returns the next free counter.
	 */
	public int extractAsync(SootMethod container, SootMethod method, RSTNode node,
			HashMap<SootMethod, HabAttrBox> contMethodMap, int counter) {
		for (RSTNode subNode : node.getSubNodes()) {
			// Non-async nodes are descended into; an async's own subtree is read again from its
			// exec method instead.
			if (!subNode.isAsyncNode()) {
				counter = extractAsync(container, method, subNode, contMethodMap, counter);
				continue;
			}
			// One counter serves the whole container: container "run" gives "run_async0",
			// "run_async1" and so on, nested asyncs included, so names in the class stay distinct.
			SootMethod execMethod = extractRegion(container, method, subNode, container.getName() + "_async" + counter++);
			HabAttrBox habBox = new HabAttrBox();
			habBox.setExecMethod(true);
			contMethodMap.put(execMethod, habBox);
			// Rebuilt from the exec body, since the async's statements now live there; this also
			// records the tree for the exec method.
			RSTNode execRST = HjRSTTranslator.v().rebuildRST(execMethod.getActiveBody(), null, null);
			counter = extractAsync(container, execMethod, execRST, contMethodMap, counter);
		}
		return counter;
	}

	/**
	 * Moves the statements inside the region to a new static method of the container's class, whose
	 * parameters are the locals that they use and that are defined outside; the region then holds one
	 * call of it.
	 */
	protected SootMethod extractRegion(SootMethod container, SootMethod method, RSTNode node, String name) {
		Body body = method.retrieveActiveBody();
		UnitPatchingChain units = body.getUnits();
		RegionStmt entry = node.getRegionStmt();
		List<Unit> inside = new ArrayList<Unit>();
		// From just after the entry up to, but not including, its connect; the entry and exit stay
		// in the method. The connect must follow the entry in the chain, or getSuccOf runs off the
		// end.
		for (Unit unit = units.getSuccOf(entry); unit != entry.getConnect(); unit = units.getSuccOf(unit)) {
			inside.add(unit);
		}
		Set<Unit> insideSet = new HashSet<Unit>(inside);
		// Every value defined outside the region; only Locals are picked from it below.
		Set<Value> definedOutside = new HashSet<Value>();
		for (Unit unit : units) {
			if (!insideSet.contains(unit)) {
				for (ValueBox box : unit.getDefBoxes()) {
					definedOutside.add(box.getValue());
				}
			}
		}
		// Insertion order is first-use order, and it fixes both the parameter order and the
		// argument order of the call, which must match.
		Set<Local> params = new LinkedHashSet<Local>();
		for (Unit unit : inside) {
			for (ValueBox box : unit.getUseBoxes()) {
				if (box.getValue() instanceof Local && definedOutside.contains(box.getValue())) {
					params.add((Local) box.getValue());
				}
			}
		}

		List<Type> paramTypes = new ArrayList<Type>();
		for (Local param : params) {
			paramTypes.add(param.getType());
		}
		SootMethod execMethod = new SootMethod(name, paramTypes, VoidType.v(), Modifier.PUBLIC | Modifier.STATIC);
		container.getDeclaringClass().addMethod(execMethod);
		JimpleBody execBody = Jimple.v().newBody(execMethod);
		execMethod.setActiveBody(execBody);

		Map<Local, Local> newLocals = new HashMap<Local, Local>();
		int index = 0;
		for (Local param : params) {
			// The same newLocals map is used, so the identity local is the very copy the moved
			// statements read.
			execBody.getUnits().add(Jimple.v().newIdentityStmt(copyLocal(param, execBody, newLocals),
					Jimple.v().newParameterRef(param.getType(), index++)));
		}
		for (Unit unit : inside) {
			// Branches between the moved statements keep their targets.
			units.getNonPatchingChain().remove(unit);
			for (ValueBox box : unit.getUseAndDefBoxes()) {
				if (box.getValue() instanceof Local) {
					// Every local in a moved statement is replaced by its copy in the exec body.
					box.setValue(copyLocal((Local) box.getValue(), execBody, newLocals));
				}
			}
			execBody.getUnits().add(unit);
		}
		execBody.getUnits().add(Jimple.v().newReturnVoidStmt());
		// Placed straight after the entry, so between entry and exit the region holds only this
		// call.
		units.insertAfter(Jimple.v().newInvokeStmt(
				Jimple.v().newStaticInvokeExpr(execMethod.makeRef(), new ArrayList<Value>(params))), entry);
		return execMethod;
	}

	private Local copyLocal(Local local, Body body, Map<Local, Local> newLocals) {
		Local copy = newLocals.get(local);
		if (copy == null) {
			// The copy keeps the name and type; one copy is made per original local.
			copy = Jimple.v().newLocal(local.getName(), local.getType());
			body.getLocals().add(copy);
			newLocals.put(local, copy);
		}
		return copy;
	}

	/**
	 * Points each call under the node to a method of the map that has a fast clone at that fast clone.
	 */
	public void resetMethodInvoke(RSTNode node, HabAttrBox habBox, HashMap<SootMethod, HabAttrBox> contMethodMap) {
		Iterator<Unit> it = node.unitIterator();
		while (it.hasNext()) {
			Stmt stmt = (Stmt) it.next();
			if (stmt.containsInvokeExpr()) {
				// Looked up by the called method; calls to methods with no fast clone are left
				// alone.
				HabAttrBox calleeBox = contMethodMap.get(stmt.getInvokeExpr().getMethod());
				if (calleeBox != null && calleeBox.getFastClone() != null) {
					stmt.getInvokeExpr().setMethodRef(calleeBox.getFastClone().makeRef());
				}
			}
		}
	}

	/**
	 * Points the method's calls at fast clones, then builds its frame class: an int pc and a field for
	 * each local that must be saved at a continuation point of the method (the end of a continuation
	 * or a call to a fast clone).
	 */
	public SootClass buildFrameClass(SootMethod method, HashMap<SootMethod, HabAttrBox> contMethodMap,
			HabAttrBox habBox, HashMap<Local, SootField> local2Field, HashMap<SootField, Local> field2Local) {
		Body body = method.retrieveActiveBody();
		RSTNode root = HjRSTTranslator.v().rebuildRST(body, null, null);
		// Calls are repointed first, so the scan below sees the fast clones as callees.
		resetMethodInvoke(root, habBox, contMethodMap);
		List<Stmt> points = new ArrayList<Stmt>();
		collectContinuations(root, points);
		for (Unit unit : body.getUnits()) {
			if (callsFastClone((Stmt) unit, contMethodMap)) {
				points.add((Stmt) unit);
			}
		}

		// Class "A" and method "foo" give "A$fooFrame".
		SootClass frameClass = new SootClass(method.getDeclaringClass().getName() + "$" + method.getName() + "Frame",
				Modifier.PUBLIC);
		frameClass.setSuperclass(Scene.v().getSootClass("java.lang.Object"));
		frameClass.addField(new SootField("pc", IntType.v(), Modifier.PUBLIC));
		HjWSTool tool = new HjWSTool(body);
		for (Stmt point : points) {
			for (Local local : body.getLocals()) {
				// A local already mapped gets no second field, so a local saved at several points
				// has one field.
				if (!local2Field.containsKey(local) && tool.shouldSave(point, local)) {
					SootField field = new SootField(local.getName(), local.getType(), Modifier.PUBLIC);
					frameClass.addField(field);
					local2Field.put(local, field);
					field2Local.put(field, local);
				}
			}
		}
		// Added to the Scene and made an application class so that later phases and output include
		// it.
		Scene.v().addClass(frameClass);
		frameClass.setApplicationClass();
		return frameClass;
	}
}
