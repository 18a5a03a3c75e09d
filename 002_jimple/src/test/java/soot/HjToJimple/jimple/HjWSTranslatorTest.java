/*
 * Drives the work-stealing translation, redundant async elimination and the save check of HjWSTool
 * on small bodies built through JimpleBodies. The field initializer resets Soot for each test
 * instance. program() builds three methods with nested finish and async regions and then runs the
 * call-graph pack before any translation. Frame class and method names are compared sorted, with
 * the async numbers rewritten, because neither the visit order nor the numbers are fixed.
 */
package soot.HjToJimple.jimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static soot.HjToJimple.JimpleBodies.add;
import static soot.HjToJimple.JimpleBodies.assign;
import static soot.HjToJimple.JimpleBodies.begin;
import static soot.HjToJimple.JimpleBodies.end;
import static soot.HjToJimple.JimpleBodies.lines;
import static soot.HjToJimple.JimpleBodies.local;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import soot.ArrayType;
import soot.Body;
import soot.IntType;
import soot.Local;
import soot.Modifier;
import soot.PackManager;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.VoidType;
import soot.HjToJimple.JimpleBodies;
import soot.HjToJimple.Options;
import soot.HjToJimple.util.RSTNode;
import soot.jimple.IntConstant;
import soot.jimple.Jimple;
import soot.jimple.Stmt;

public class HjWSTranslatorTest {
	JimpleBodies t = new JimpleBodies();

	/**
	 * Appends a static call with no arguments, so the callee must take none.
	 */
	static void call(Body body, Body callee) {
		add(body, Jimple.v().newInvokeStmt(Jimple.v().newStaticInvokeExpr(callee.getMethod().makeRef())));
	}

	/**
	 * main { x = 1; finish { async { y = x + 1 } async { bar() } } mid() }, mid { bar() },
	 * bar { finish { async { w = 5 } } }, and the call graph.
	 */
	void program() {
		Body bar = t.method("bar", VoidType.v());
		RegionStmt finish = begin(bar, "Finish");
		RegionStmt async = begin(bar, "Async");
		assign(bar, local(bar, "w", IntType.v()), IntConstant.v(5));
		end(bar, async);
		end(bar, finish);
		add(bar, Jimple.v().newReturnVoidStmt());
		Body mid = t.method("mid", VoidType.v());
		call(mid, bar);
		add(mid, Jimple.v().newReturnVoidStmt());

		Body main = t.method("main", VoidType.v(), ArrayType.v(RefType.v("java.lang.String"), 1));
		Local x = local(main, "x", IntType.v());
		assign(main, x, IntConstant.v(1));
		finish = begin(main, "Finish");
		async = begin(main, "Async");
		assign(main, local(main, "y", IntType.v()), Jimple.v().newAddExpr(x, IntConstant.v(1)));
		end(main, async);
		async = begin(main, "Async");
		call(main, bar);
		end(main, async);
		end(main, finish);
		call(main, mid);
		add(main, Jimple.v().newReturnVoidStmt());

		// Whole-program mode, T as the main class and implicit entries turned off are all set
		// before the cg pack runs, so the call graph is rooted at T's main.
		soot.options.Options.v().set_whole_program(true);
		soot.options.Options.v().setPhaseOption("cg", "implicit-entry:false");
		Scene.v().setMainClass(t.sootClass);
		PackManager.v().getPack("cg").apply();
	}

	// the frame classes, sorted, as the phase visits methods in no fixed order
	String frames() {
		List<String> frames = new ArrayList<String>();
		for (SootClass sootClass : Scene.v().getApplicationClasses()) {
			if (sootClass.getName().endsWith("Frame")) {
				frames.add(sootClass.getName());
			}
		}
		return sorted(frames);
	}

	static String names(Object list) {
		// Rewrites numbered async names; for example, "T$main_async12Frame" becomes
		// "T$main_asyncNFrame".
		return list.toString().replaceAll("_async\\d+", "_asyncN");
	}

	static String sorted(List<?> list) {
		List<String> names = new ArrayList<String>();
		for (Object item : list) {
			names.add(names(item));
		}
		Collections.sort(names);
		return names.toString();
	}

	/**
	 * Builds the program and its call graph first, then sets the runtime option, then translates,
	 * and returns the sorted frame class names.
	 */
	String translate(String runtime) {
		program();
		Options.v().set_hj_runtime(runtime);
		HjWSTranslator.v().transform();
		return frames();
	}

	@Test
	public void translatesFinishAsyncForHelpFirst() {
		// Help-first yields frames for bar, main, mid and one async method of main. The frame of
		// main holds a program counter, the parameter p0 and the local x.
		assertEquals("[T$barFrame, T$mainFrame, T$main_asyncNFrame, T$midFrame]", translate("hf"));
		assertEquals("[<T$mainFrame: int pc>, <T$mainFrame: java.lang.String[] p0>, <T$mainFrame: int x>]",
				Scene.v().getSootClass("T$mainFrame").getFields().toString());
		// the originals are gone, the transitive caller mid has a fast clone, the exec methods stay
		assertEquals("[<T: void bar_asyncN()>, <T: void bar_fc()>, <T: void main_asyncN()>, <T: void main_asyncN(int)>, "
				+ "<T: void main_fc(java.lang.String[])>, <T: void mid_fc()>]", sorted(t.sootClass.getMethods()));
		// In main_fc, the async body that reads x is called with x as its argument, while the one
		// that only calls bar takes none. The region statements stay around the calls.
		assertEquals("[p0 := @parameter0: java.lang.String[], x = 1, FinishRegion Entry, "
				+ "AsyncRegion Entry, staticinvoke <T: void main_asyncN(int)>(x), Region Exit, "
				+ "AsyncRegion Entry, staticinvoke <T: void main_asyncN()>(), Region Exit, Region Exit, "
				+ "staticinvoke <T: void mid_fc()>(), return]",
				names(lines(t.sootClass.getMethodByName("main_fc").getActiveBody())));
		assertEquals("[staticinvoke <T: void bar_fc()>(), return]", lines(t.sootClass.getMethodByName("mid_fc").getActiveBody()).toString());
	}

	@Test
	public void adaptiveSkipsTheFrameOfAnExecMethodWithoutAsync() {
		// With adaptive, the frame of main's async method is not made, while the other three
		// frames match those of hf.
		assertEquals("[T$barFrame, T$mainFrame, T$midFrame]", translate("adaptive"));
	}

	@Test
	public void anUnknownRuntimeIsAnError() {
		// An unrecognized runtime name, here xyz, makes the translation throw a RuntimeException
		// with this message.
		try {
			translate("xyz");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Unrecognized work-stealing code generation policy", e.getMessage());
		}
	}

	// { async { } } or { finish { async { } } }
	RSTNode asyncIn(String name, boolean inFinish) {
		Body body = t.method(name, VoidType.v());
		RegionStmt finish = inFinish ? begin(body, "Finish") : null;
		end(body, begin(body, "Async"));
		if (inFinish) {
			end(body, finish);
		}
		return HjRSTTranslator.v().rebuildRST(body, null, null);
	}

	@Test
	public void continuationPointsOfHelpFirstAndWorkFirst() {
		// an async outside any finish is a continuation for work-first only; inside a finish for both
		assertFalse(HabRTClassBuilder.v().hasContinuation(asyncIn("m", false), false));
		assertTrue(HabRTWFClassBuilder.v().hasContinuation(asyncIn("n", false), false));
		assertTrue(HabRTClassBuilder.v().hasContinuation(asyncIn("o", true), false));
		assertTrue(HabRTWFClassBuilder.v().hasContinuation(asyncIn("p", true), false));
	}

	// m { finish { x = 1; async { y = 2 } [z = 3] } }
	Body finishAsync(String name, boolean between) {
		Body body = t.method(name, VoidType.v());
		RegionStmt finish = begin(body, "Finish");
		assign(body, local(body, "x", IntType.v()), IntConstant.v(1));
		RegionStmt async = begin(body, "Async");
		assign(body, local(body, "y", IntType.v()), IntConstant.v(2));
		end(body, async);
		// With between set, z = 3 runs after the async but still inside the finish.
		if (between) {
			assign(body, local(body, "z", IntType.v()), IntConstant.v(3));
		}
		end(body, finish);
		add(body, Jimple.v().newReturnVoidStmt());
		return body;
	}

	@Test
	public void raeRemovesARedundantFinishAsyncPair() {
		Body body = finishAsync("m", false);
		// a method without a body is passed over
		t.sootClass.addMethod(new SootMethod("a", Collections.<Type>emptyList(), VoidType.v(), Modifier.ABSTRACT));
		// The elimination acts only while the rae option is on.
		Options.v().set_rae(true);
		HjRedundantAsyncElim.v().raeTransform();
		// Only the async entry and its exit are removed; the finish still encloses x = 1 and y =
		// 2.
		assertEquals("[FinishRegion Entry, x = 1, y = 2, Region Exit, return]", lines(body).toString());
	}

	@Test
	public void raeKeepsAPairThatIsNotRedundantOrWhenOff() {
		Body body = finishAsync("m", false);
		Body between = finishAsync("n", true);
		String before = lines(body).toString();
		// With rae not yet set, the pass leaves the body exactly as it was.
		HjRedundantAsyncElim.v().raeTransform();
		assertEquals(before, lines(body).toString());

		Options.v().set_rae(true);
		HjRedundantAsyncElim.v().raeTransform();
		// This pair is kept because z = 3 lies between the async's exit and the finish's exit.
		assertEquals("[FinishRegion Entry, x = 1, AsyncRegion Entry, y = 2, Region Exit, z = 3, Region Exit, return]",
				lines(between).toString());
	}

	@Test
	public void aLocalIsSavedWhereAStrictDominatorDefinesIt() {
		// x = 1; if x == 0 goto last; y = 2; last: z = x
		Body body = t.method("m", VoidType.v());
		Local x = local(body, "x", IntType.v());
		Local y = local(body, "y", IntType.v());
		Stmt defX = assign(body, x, IntConstant.v(1));
		Stmt last = Jimple.v().newAssignStmt(local(body, "z", IntType.v()), x);
		add(body, Jimple.v().newIfStmt(Jimple.v().newEqExpr(x, IntConstant.v(0)), last));
		assign(body, y, IntConstant.v(2));
		add(body, last);
		add(body, Jimple.v().newReturnVoidStmt());
		// x at last is defined by defX, which strictly dominates last, so it is saved. At defX
		// itself, the definition does not strictly dominate its own statement. y is assigned on
		// only one path to last, because the if can jump over it.
		HjWSTool tool = new HjWSTool(body);
		assertTrue(tool.shouldSave(last, x));
		assertFalse(tool.shouldSave(defX, x));
		assertFalse(tool.shouldSave(last, y));
	}
}
