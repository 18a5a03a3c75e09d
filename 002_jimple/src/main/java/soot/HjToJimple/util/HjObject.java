package soot.HjToJimple.util;

import java.util.ArrayList;
import java.util.List;

import soot.Value;
import soot.ValueBox;

/**
 * The Jimple value of a runtime object; its subclasses are the kinds of object.
 */
public abstract class HjObject implements Cloneable {
	protected ValueBox valueBox;

	public HjObject(Value value) {
		this.valueBox = new HjValueBox(value);
	}

	/**
	 * A value with no nested uses (a local) reports its own box; otherwise its nested uses.
	 */
	public List<ValueBox> getUseBoxes() {
		// Copied so that adding the own box below leaves the value's own list unchanged.
		List<ValueBox> list = new ArrayList<ValueBox>(valueBox.getValue().getUseBoxes());
		if (list.isEmpty()) {
			// A local has no nested uses and reports its own box: a gives [a], while a + 1 gives
			// [a, 1].
			list.add(valueBox);
		}
		return list;
	}

	/**
	 * The copy is of the same kind and has a box of its own for the same value.
	 */
	@Override
	public Object clone() {
		try {
			HjObject copy = (HjObject) super.clone();
			// super.clone shares the box, so a fresh box keeps a change to one copy from reaching
			// the other.
			copy.valueBox = new HjValueBox(valueBox.getValue());
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return valueBox.getValue().toString();
	}
}
