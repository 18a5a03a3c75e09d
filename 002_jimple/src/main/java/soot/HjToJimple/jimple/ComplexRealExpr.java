/*
 * The region for x = c.real. clone puts the same left local and the current right value into a
 * fresh box.
 */
package soot.HjToJimple.jimple;

import soot.Local;
import soot.Value;

/**
 * x = c.real: the real part of c.
 */
@SuppressWarnings("serial")
public class ComplexRealExpr extends ComplexAccessorExpr {
	public ComplexRealExpr(Local leftLocal, Value right) {
		super("real", leftLocal, right);
	}

	@Override
	public Object clone() {
		return new ComplexRealExpr(leftLocal, getRightLocal());
	}
}
