package soot.HjToJimple.util;

import soot.Value;

/**
 * An array of the runtime.
 */
public class HjArray extends HjObject {
	public HjArray(Value value) {
		// Adds no state of its own; the kind is told apart only by this class.
		super(value);
	}
}
