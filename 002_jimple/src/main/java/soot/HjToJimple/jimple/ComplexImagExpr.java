/*
 * The region for x = c.imag. clone puts the same left local and the current right value into a
 * fresh box.
 */
package soot.HjToJimple.jimple;

import soot.Local;
import soot.Value;

/**
 * x = c.imag: the imaginary part of c.
 */
@SuppressWarnings("serial")
public class ComplexImagExpr extends ComplexAccessorExpr {
	public ComplexImagExpr(Local leftLocal, Value right) {
		super("imag", leftLocal, right);
	}

	@Override
	public Object clone() {
		return new ComplexImagExpr(leftLocal, getRightLocal());
	}
}
