/*
 * Represents a future's return of a value, boxed in an HjValueBox, and exposes its uses, the
 * value, a copy and a printed form.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import soot.HjToJimple.util.HjValueBox;
import soot.UnitPrinter;
import soot.Value;
import soot.ValueBox;

@SuppressWarnings("serial")
public class HjFutureReturn extends HjAbstractFutureOper implements HjFutureOper {

	
	protected ValueBox retValBox;	
	
	public HjFutureReturn()	{}
	
	public HjFutureReturn(Value retVal) {
		this.retValBox = new HjValueBox(retVal);	
	}
	
	@Override
	public List getUseBoxes() {
		// A value with nothing nested, such as a local, yields a list holding only its own box. An
		// expression such as a + b yields its inner boxes instead.
		if (retValBox != null) {
			List retList = retValBox.getValue().getUseBoxes();
			if (retList.size() == 0) {
				ArrayList<ValueBox> list = new ArrayList<ValueBox>();
				list.add(retValBox);
				return list;				
			} else {
				return retList;
			}		
		} else {
			return Collections.emptyList();				
		}
	}
	
	public Value getReturnValue() {
		if (retValBox != null) {
			return retValBox.getValue();
		} else {
			return null;
		}
	}
	
	@Override
	public Object clone() {
		// Here and in toString the box must exist, so both need an instance built with a value.
		return new HjFutureReturn(retValBox.getValue());
	}

	@Override
	public String toString() {
		return "async return " + retValBox.getValue();
	}

	@Override
	public void toString(UnitPrinter up) {
		up.literal(toString());
	}

}
