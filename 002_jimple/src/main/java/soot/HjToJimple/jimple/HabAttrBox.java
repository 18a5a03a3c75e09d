package soot.HjToJimple.jimple;

import soot.SootClass;
import soot.SootMethod;

/**
 * What the work-stealing phase records for a method: whether it is an exec method extracted from an
 * async, its fast clone and its frame class.
 */
public class HabAttrBox {
	/**
	 * False until extractAsync marks an exec method.
	 */
	protected boolean execMethod;
	/**
	 * Null until a fast clone is made; callsFastClone and resetMethodInvoke treat null as having
	 * none.
	 */
	protected SootMethod fastClone;
	protected SootClass frameClass;

	public boolean isExecMethod() {
		return execMethod;
	}

	public void setExecMethod(boolean execMethod) {
		this.execMethod = execMethod;
	}

	public SootMethod getFastClone() {
		return fastClone;
	}

	public void setFastClone(SootMethod fastClone) {
		this.fastClone = fastClone;
	}

	public void setFrameClass(SootClass frameClass) {
		this.frameClass = frameClass;
	}
}
