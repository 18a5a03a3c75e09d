package soot.HjToJimple.jimple;

import java.util.Collections;
import java.util.List;

import soot.Type;
import soot.UnitPrinter;
import soot.Value;
import soot.ValueBox;
import soot.VoidType;
import soot.util.Switch;

/**
 * The value that a RegionStmt holds: a region entry, a region exit or a complex accessor.
 */
@SuppressWarnings("serial")
public abstract class Region implements Value {

	@Override
	public List<ValueBox> getUseBoxes() {
		// A region reads no values, so it reports no uses.
		return Collections.emptyList();
	}

	@Override
	public Type getType() {
		// A region yields no value, so its type is void.
		return VoidType.v();
	}

	@Override
	public abstract Object clone();

	@Override
	public void toString(UnitPrinter up) {
		up.literal(toString());
	}

	@Override
	public boolean equivTo(Object o) {
		// Equivalence is identity, so two regions of the same type and contents are never
		// equivalent.
		return this == o;
	}

	@Override
	public int equivHashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public void apply(Switch sw) {}
}
