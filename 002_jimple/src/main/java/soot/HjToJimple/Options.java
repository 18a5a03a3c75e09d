package soot.HjToJimple;

import soot.Singletons;

/**
 * The options of the phases, set by the start: rae turns on the redundant finish/async elimination,
 * and hj_runtime names the targeted runtime (wf, hf or adaptive).
 */
public class Options {
	private boolean rae = false;
	/**
	 * "hf" is used when -hj-runtime is not given.
	 */
	private String hjRuntime = "hf";

	/**
	 * The argument is ignored; G passes null.
	 */
	public Options(Singletons.Global g) {}

	/**
	 * Read through G, so after soot.G.reset() this returns fresh options with the defaults.
	 */
	public static Options v() {
		return G.v().soot_HjToJimple_Options();
	}

	public boolean rae() {
		return rae;
	}

	public void set_rae(boolean rae) {
		this.rae = rae;
	}

	public String hj_runtime() {
		return hjRuntime;
	}

	public void set_hj_runtime(String hjRuntime) {
		this.hjRuntime = hjRuntime;
	}
}
