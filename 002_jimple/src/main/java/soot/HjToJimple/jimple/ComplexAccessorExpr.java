package soot.HjToJimple.jimple;

import java.util.Collections;
import java.util.List;

import soot.Local;
import soot.Value;
import soot.ValueBox;
import soot.HjToJimple.util.HjValueBox;

/**
 * The region of x = c.real or x = c.imag: the kind ("real" or "imag") of the part of the complex
 * value c that goes into the local x.
 */
@SuppressWarnings("serial")
public abstract class ComplexAccessorExpr extends Region {
	protected String kind;
	protected Local leftLocal;
	protected ValueBox rightBox;

	protected ComplexAccessorExpr(String kind, Local leftLocal, Value right) {
		this.kind = kind;
		this.leftLocal = leftLocal;
		// The right value sits in a box so passes can replace it through getUseBoxes; the left
		// local is not among the use boxes.
		this.rightBox = new HjValueBox(right);
	}

	public String getKind() {
		return kind;
	}

	public Local getLeftLocal() {
		return leftLocal;
	}

	/**
	 * Despite the name this may be any Value, not only a Local.
	 */
	public Value getRightLocal() {
		return rightBox.getValue();
	}

	@Override
	public List<ValueBox> getUseBoxes() {
		return Collections.singletonList(rightBox);
	}

	@Override
	public String toString() {
		// Prints as "x = c.real" or "x = c.imag".
		return leftLocal + " = " + getRightLocal() + "." + kind;
	}
}
