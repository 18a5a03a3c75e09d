package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.Value;
import soot.HjToJimple.util.HjValueBox;

/**
 * The indexes of an HjArrayAccess, the last one the innermost.
 */
public class HjArrayIndex {
	protected List<HjValueBox> indexBoxes = new ArrayList<HjValueBox>();

	public HjArrayIndex(List<Value> indexes) {
		for (Value index : indexes) {
			// One box per index, kept in the given order.
			indexBoxes.add(new HjValueBox(index));
		}
	}

	public List<HjValueBox> getIndexBoxes() {
		// The live list is returned, so changes through it change the access.
		return indexBoxes;
	}
}
