package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import soot.HjToJimple.util.HjValueBox;
import soot.UnitPrinter;
import soot.Value;
import soot.ValueBox;

/**
 * Operator that carries the value a future throws; it mirrors HjFutureReturn.
 */
@SuppressWarnings("serial")
public class HjFutureThrow extends HjAbstractFutureOper implements HjFutureOper {

	
	protected ValueBox throwValBox;	
	
	public HjFutureThrow()	{}
	
	public HjFutureThrow(Value throwVal) {
		this.throwValBox = new HjValueBox(throwVal);
	}

	@Override
	public List getUseBoxes() {
        // A value with no nested uses reports its own box as the single use. Otherwise its nested
        // use boxes replace the outer box. With no value the list is empty.
        if (throwValBox == null) {
        	return Collections.emptyList();
        }
        List retList = throwValBox.getValue().getUseBoxes(); 
        if (retList.size() == 0) {
    		ArrayList<ValueBox> list = new ArrayList<ValueBox>();
    		list.add(throwValBox);
        	return list;    		
    	} else {
    		return retList;
    	}	
	}

	public Value getThrowValue() {
		if (throwValBox != null) {
			return throwValBox.getValue();
		} else {
			return null;
		}
	}
	
	@Override
	public Object clone() {
		return new HjFutureThrow(throwValBox.getValue());
	}

	@Override
	public String toString() {
		return "async throw " + throwValBox.getValue();
	}

	@Override
	public void toString(UnitPrinter up) {
		up.literal(toString());
	}

}
