package soot.HjToJimple.util;

import soot.Value;

/**
 * A place of the runtime.
 */
public class Place extends HjObject {
	public Place(Value value) {
		// Adds no state of its own; the kind is told apart only by this class.
		super(value);
	}
}
