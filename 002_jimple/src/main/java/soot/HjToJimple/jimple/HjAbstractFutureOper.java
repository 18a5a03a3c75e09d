package soot.HjToJimple.jimple;

import soot.Type;
import soot.Value;
import soot.VoidType;
import soot.util.Switch;

/**
 * The part that the future operators share: they have no type of their own and are equivalent only
 * to themselves.
 */
@SuppressWarnings("serial")
public abstract class HjAbstractFutureOper implements Value {

	@Override
	public Type getType() {
		// Every future operator has VoidType.
		return VoidType.v();
	}

	@Override
	public abstract Object clone();

	@Override
	public boolean equivTo(Object o) {
		// Equivalence is identity, so two operators that look alike are never equivTo;
		// equivHashCode agrees with this.
		return this == o;
	}

	@Override
	public int equivHashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public void apply(Switch sw) {}
}
