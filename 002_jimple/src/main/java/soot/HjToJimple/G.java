/*
 * Keeps one lazily made Options and one of each phase object per soot.G. v() compares its stored
 * soot.G with soot.G.v() by identity and builds a fresh G when they differ, which drops every
 * cached object. Each accessor is synchronized, creates its object on first call with a null
 * Singletons.Global, and returns that same object until the G is replaced.
 */
package soot.HjToJimple;

import soot.HjToJimple.jimple.HabRTClassBuilder;
import soot.HjToJimple.jimple.HabRTWFClassBuilder;
import soot.HjToJimple.jimple.HjRSTTranslator;
import soot.HjToJimple.jimple.HjRedundantAsyncElim;
import soot.HjToJimple.jimple.HjWSTranslator;
import soot.HjToJimple.jimple.ext.complex.HjComplexTransformer;

/**
 * Holds the singletons of the phases. They are made on first use and made again whenever Soot's own
 * G changes, so soot.G.reset() clears them too.
 */
public class G {
	/**
	 * Replaced whole by v(), never cleared field by field.
	 */
	private static G instance;

	/**
	 * The soot.G this instance was made for, which v() checks on every call.
	 */
	private final soot.G sootG;

	private G(soot.G sootG) {
		this.sootG = sootG;
	}

	public static synchronized G v() {
		// Also true on the first call, when no instance exists yet.
		if (instance == null || instance.sootG != soot.G.v()) {
			instance = new G(soot.G.v());
		}
		return instance;
	}

	private Options options;
	private HjWSTranslator hjWSTranslator;
	private HjRedundantAsyncElim hjRedundantAsyncElim;
	private HjComplexTransformer hjComplexTransformer;
	private HjRSTTranslator hjRSTTranslator;
	private HabRTClassBuilder habRTClassBuilder;
	private HabRTWFClassBuilder habRTWFClassBuilder;

	public synchronized Options soot_HjToJimple_Options() {
		if (options == null) {
			// Options ignores the argument, so null is enough.
			options = new Options(null);
		}
		return options;
	}

	public synchronized HjWSTranslator soot_HjToJimple_jimple_HjWSTranslator() {
		if (hjWSTranslator == null) {
			hjWSTranslator = new HjWSTranslator(null);
		}
		return hjWSTranslator;
	}

	public synchronized HjRedundantAsyncElim soot_HjToJimple_jimple_HjRedundantAsyncElim() {
		if (hjRedundantAsyncElim == null) {
			hjRedundantAsyncElim = new HjRedundantAsyncElim(null);
		}
		return hjRedundantAsyncElim;
	}

	public synchronized HjComplexTransformer soot_HjToJimple_jimple_ext_complex_HjComplexTransformer() {
		if (hjComplexTransformer == null) {
			hjComplexTransformer = new HjComplexTransformer(null);
		}
		return hjComplexTransformer;
	}

	public synchronized HjRSTTranslator soot_HjToJimple_jimple_HjRSTTranslator() {
		if (hjRSTTranslator == null) {
			hjRSTTranslator = new HjRSTTranslator(null);
		}
		return hjRSTTranslator;
	}

	public synchronized HabRTClassBuilder soot_HjToJimple_jimple_HabRTClassBuilder() {
		if (habRTClassBuilder == null) {
			habRTClassBuilder = new HabRTClassBuilder(null);
		}
		return habRTClassBuilder;
	}

	public synchronized HabRTWFClassBuilder soot_HjToJimple_jimple_HabRTWFClassBuilder() {
		if (habRTWFClassBuilder == null) {
			habRTWFClassBuilder = new HabRTWFClassBuilder(null);
		}
		return habRTWFClassBuilder;
	}
}
