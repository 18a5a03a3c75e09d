package soot.HjToJimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import soot.Body;
import soot.PackManager;
import soot.Scene;
import soot.SceneTransformer;
import soot.SootClass;
import soot.SootMethod;
import soot.Transform;
import soot.HjToJimple.jimple.HjWSTranslator;
import soot.HjToJimple.jimple.ext.complex.HjComplexTransformer;

/**
 * Runs Soot with the complex lowering and then the work-stealing translation in its wjtp pack. Takes
 * -rae and -hj-runtime wf|hf|adaptive, and hands every other argument to Soot.
 */
public class Main {
	public static void main(String[] args) {
		List<String> sootArgs = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-rae")) {
				// Options are set before Soot runs, so the phases read them.
				Options.v().set_rae(true);
			} else if (args[i].equals("-hj-runtime")) {
				// The value is the next argument; "-hj-runtime" given last makes args[++i] throw
				// ArrayIndexOutOfBoundsException.
				Options.v().set_hj_runtime(args[++i]);
			} else {
				sootArgs.add(args[i]);
			}
		}
		// Added before wjtp.hjws, so the complex lowering runs first within the pack.
		PackManager.v().getPack("wjtp").add(new Transform("wjtp.hjcomplex", new SceneTransformer() {
			protected void internalTransform(String phaseName, Map<String, String> opts) {
				lowerComplex();
			}
		}));
		PackManager.v().getPack("wjtp").add(new Transform("wjtp.hjws", HjWSTranslator.v()));
		// Soot gets only the arguments not consumed above.
		soot.Main.main(sootArgs.toArray(new String[0]));
	}

	public static void lowerComplex() {
		HjComplexTransformer complex = HjComplexTransformer.v();
		// Inlining repeats until inlineComplex returns false.
		while (complex.inlineComplex(Scene.v().getApplicationClasses().iterator())) {
		}
		complex.handleMethods(Scene.v().getApplicationClasses().iterator());
		// A replaced method and its replacement share one body, which is transformed once.
		Set<Body> bodies = Collections.newSetFromMap(new IdentityHashMap<Body, Boolean>());
		for (SootClass sootClass : Scene.v().getApplicationClasses()) {
			for (SootMethod method : sootClass.getMethods()) {
				if (method.hasActiveBody()) {
					bodies.add(method.getActiveBody());
				}
			}
		}
		for (Body body : bodies) {
			complex.transform(body);
		}
		// Runs after every body is transformed.
		complex.cleanClass();
		// The work-stealing translation reads the call graph of the lowered methods.
		PackManager.v().getPack("cg").apply();
	}
}
