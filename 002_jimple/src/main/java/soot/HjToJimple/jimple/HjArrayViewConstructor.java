/*
 * An expression wrapping an array value in a view of a stated type. getType returns that stored
 * type, not the array's own. The array sits in its own box, the only use box, so passes that
 * rewrite uses can replace it. Equivalence is identity, so two views of one array never count as
 * equivalent.
 */
package soot.HjToJimple.jimple;

import java.util.Collections;
import java.util.List;

import soot.Type;
import soot.UnitPrinter;
import soot.Value;
import soot.ValueBox;
import soot.HjToJimple.util.HjValueBox;
import soot.jimple.Expr;
import soot.util.Switch;

/**
 * Makes a view, of the given type, of an array.
 */
@SuppressWarnings("serial")
public class HjArrayViewConstructor implements Expr {
	protected Type type;
	protected ValueBox arrayBox;

	public HjArrayViewConstructor(Type type, Value array) {
		this.type = type;
		this.arrayBox = new HjValueBox(array);
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public List<ValueBox> getUseBoxes() {
		return Collections.singletonList(arrayBox);
	}

	@Override
	public Object clone() {
		// The copy gets a new box holding the array's current value.
		return new HjArrayViewConstructor(type, arrayBox.getValue());
	}

	@Override
	public String toString() {
		return "new arrayView(" + arrayBox.getValue() + ")";
	}

	@Override
	public void toString(UnitPrinter up) {
		up.literal(toString());
	}

	@Override
	public boolean equivTo(Object o) {
		return this == o;
	}

	@Override
	public int equivHashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public void apply(Switch sw) {}
}
