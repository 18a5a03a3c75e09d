/*
 * Represents a complex literal as a pair of real constants. The kind of the pair decides the
 * complex type. The constructor is private, and each of the two factories builds both parts of one
 * kind, so a constant is always two doubles or two floats. Equality and hashing go by the two
 * parts, and the printed form is the pair in parentheses.
 */
package soot.jimple;

import soot.RefType;
import soot.Type;
import soot.HjToJimple.jimple.ext.complex.ComplexUtils;
import soot.util.Switch;

/**
 * A complex constant: two DoubleConstants for a complex64, two FloatConstants for a complex32.
 */
@SuppressWarnings("serial")
public class ComplexConstant extends Constant {
	public final RealConstant real;
	public final RealConstant imag;

	private ComplexConstant(RealConstant real, RealConstant imag) {
		this.real = real;
		this.imag = imag;
	}

	public static ComplexConstant v(double real, double imag) {
		return new ComplexConstant(DoubleConstant.v(real), DoubleConstant.v(imag));
	}

	public static ComplexConstant v(float real, float imag) {
		return new ComplexConstant(FloatConstant.v(real), FloatConstant.v(imag));
	}

	public RealConstant getReal() {
		return real;
	}

	public RealConstant getImag() {
		return imag;
	}

	@Override
	public Type getType() {
		// Only the real part is checked, which is enough because both parts are always of the same
		// kind. A float pair gives complex32.
		return RefType.v(real instanceof DoubleConstant ? ComplexUtils.COMPLEX64 : ComplexUtils.COMPLEX32);
	}

	@Override
	public boolean equals(Object c) {
		return c instanceof ComplexConstant && real.equals(((ComplexConstant) c).real) && imag.equals(((ComplexConstant) c).imag);
	}

	@Override
	public int hashCode() {
		return real.hashCode() * 31 + imag.hashCode();
	}

	@Override
	public String toString() {
		return "(" + real + ", " + imag + ")";
	}

	@Override
	public void apply(Switch sw) {
		((ConstantSwitch) sw).defaultCase(this);
	}
}
