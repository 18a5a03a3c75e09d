package soot.HjToJimple.jimple;

import soot.HjToJimple.Options;

/**
 * The work-stealing policy of the runtime named in Options: wf (work-first), hf (help-first) or
 * adaptive, for which help-first code is generated.
 */
public class TargetedHjRuntime {

	public static boolean isRuntimeWorkStealingWorkFirst() {
		return Options.v().hj_runtime().equals("wf");
	}

	public static boolean isRuntimeWorkStealingHelpFirst() {
		// Adaptive counts as help-first, so for it both this and the adaptive test return true.
		return Options.v().hj_runtime().equals("hf") || isRuntimeWorkStealingAdaptive();
	}

	public static boolean isRuntimeWorkStealingAdaptive() {
		return Options.v().hj_runtime().equals("adaptive");
	}
}
