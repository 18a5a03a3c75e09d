package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.ArrayType;
import soot.Type;
import soot.UnitPrinter;
import soot.Value;
import soot.ValueBox;
import soot.HjToJimple.util.HjValueBox;
import soot.jimple.ConcreteRef;
import soot.util.Switch;

/**
 * An access a[i, j] to an element of an array local; the last index is the innermost.
 */
@SuppressWarnings("serial")
public class HjArrayAccess implements ConcreteRef {
	protected ValueBox baseBox;
	protected HjArrayIndex arrayIndex;

	public HjArrayAccess(Value base, List<Value> indexes) {
		this.baseBox = new HjValueBox(base);
		// Each index gets a box of its own, in the given order.
		this.arrayIndex = new HjArrayIndex(indexes);
	}

	public HjArrayIndex getArrayIndex() {
		return arrayIndex;
	}

	@Override
	public List<ValueBox> getUseBoxes() {
		List<ValueBox> list = new ArrayList<ValueBox>();
		list.add(baseBox);
		// The base comes first, then the indexes in order; the list is new on each call but holds
		// the live boxes, so setValue on them changes this access.
		list.addAll(arrayIndex.getIndexBoxes());
		return list;
	}

	/**
	 * The element type of the array.
	 */
	@Override
	public Type getType() {
		// The base must have an ArrayType or this throws ClassCastException; baseType is the
		// innermost element type, so a[i, j] on int[][] has type int.
		return ((ArrayType) baseBox.getValue().getType()).baseType;
	}

	/**
	 * The copy has boxes of its own, so its indexes change apart from these.
	 */
	@Override
	public Object clone() {
		List<Value> indexes = new ArrayList<Value>();
		for (ValueBox box : arrayIndex.getIndexBoxes()) {
			indexes.add(box.getValue());
		}
		// The base and index values are shared; only the boxes are new.
		return new HjArrayAccess(baseBox.getValue(), indexes);
	}

	@Override
	public String toString() {
		List<HjValueBox> indexBoxes = arrayIndex.getIndexBoxes();
		String str = baseBox.getValue() + "[";
		for (int i = 0; i < indexBoxes.size(); i++) {
			// Prints as "a[i, j]".
			str += (i > 0 ? ", " : "") + indexBoxes.get(i).getValue();
		}
		return str + "]";
	}

	@Override
	public void toString(UnitPrinter up) {
		up.literal(toString());
	}

	@Override
	public boolean equivTo(Object o) {
		// Equivalence is identity; equivHashCode agrees with this.
		return this == o;
	}

	@Override
	public int equivHashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public void apply(Switch sw) {}
}
