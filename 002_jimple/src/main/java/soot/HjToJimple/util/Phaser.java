package soot.HjToJimple.util;

import soot.Value;

/**
 * A phaser of the runtime.
 */
public class Phaser extends HjObject {
	public Phaser(Value value) {
		// Adds no state of its own; the kind is told apart only by this class.
		super(value);
	}
}
