package soot.HjToJimple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import soot.Body;
import soot.Local;
import soot.Modifier;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.Unit;
import soot.Value;
import soot.HjToJimple.jimple.HjRegionEntry;
import soot.HjToJimple.jimple.RegionExit;
import soot.HjToJimple.jimple.RegionStmt;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.Stmt;

/**
 * Builds classes and bodies with Soot's Jimple factory, as a front end would.
 */
public class JimpleBodies {
	public final SootClass sootClass;

	/** A fresh Soot with one application class T. */
	public JimpleBodies() {
		// Clears Soot's global state, so classes and options from an earlier test do not leak into
		// this one.
		soot.G.reset();
		// Lets java.lang.Object and other referenced classes resolve without loading them from a
		// classpath.
		soot.options.Options.v().set_allow_phantom_refs(true);
		sootClass = new SootClass("T", Modifier.PUBLIC);
		sootClass.setSuperclass(Scene.v().getSootClass("java.lang.Object"));
		Scene.v().addClass(sootClass);
		sootClass.setApplicationClass();
	}

	public static Type c64() {
		return RefType.v("complex64");
	}

	/** A static method whose parameters are bound to the locals p0, p1, ... */
	public Body method(String name, Type returnType, Type... paramTypes) {
		SootMethod method = new SootMethod(name, Arrays.asList(paramTypes), returnType, Modifier.PUBLIC | Modifier.STATIC);
		sootClass.addMethod(method);
		JimpleBody body = Jimple.v().newBody(method);
		method.setActiveBody(body);
		// Identity statements come first, as Jimple expects. Two parameters bind p0 := @parameter0
		// and p1 := @parameter1.
		for (int i = 0; i < paramTypes.length; i++) {
			add(body, Jimple.v().newIdentityStmt(local(body, "p" + i, paramTypes[i]), Jimple.v().newParameterRef(paramTypes[i], i)));
		}
		return body;
	}

	public static Local local(Body body, String name, Type type) {
		Local local = Jimple.v().newLocal(name, type);
		body.getLocals().add(local);
		return local;
	}

	public static Stmt add(Body body, Stmt stmt) {
		body.getUnits().add(stmt);
		return stmt;
	}

	public static Stmt assign(Body body, Value left, Value right) {
		return add(body, Jimple.v().newAssignStmt(left, right));
	}

	/** Adds the entry statement of a region of the given type; its exit comes with end(). */
	public static RegionStmt begin(Body body, String entryType) {
		// The exit must be added later with end, after the statements inside the region.
		return (RegionStmt) add(body, new RegionStmt(new HjRegionEntry(entryType)));
	}

	public static RegionStmt end(Body body, RegionStmt entry) {
		RegionStmt exit = (RegionStmt) add(body, new RegionStmt(new RegionExit()));
		// Connected only once the exit is in the body, so the region spans entry to exit in body
		// order.
		RegionStmt.connect(entry, exit);
		return exit;
	}

	public static List<String> lines(Body body) {
		List<String> lines = new ArrayList<String>();
		for (Unit unit : body.getUnits()) {
			lines.add(unit.toString());
		}
		return lines;
	}
}
