package soot.HjToJimple.util;

import soot.Value;

/**
 * A distribution of the runtime.
 */
public class Dist extends HjObject {
	public Dist(Value value) {
		// Adds no state of its own; the kind is told apart only by this class.
		super(value);
	}
}
