package soot.HjToJimple.util;

import soot.AbstractValueBox;
import soot.Value;

/**
 * A value box that takes any value.
 */
@SuppressWarnings("serial")
public class HjValueBox extends AbstractValueBox {
	public HjValueBox(Value value) {
		setValue(value);
	}

	@Override
	public boolean canContainValue(Value value) {
		// Accepts every value, so setValue never rejects one for its kind.
		return true;
	}
}
