// Stand-in for the parallel runtime's activity (not the real runtime): the task that
// hj.lang.Runtime's place runs once it is ready.
package hj.runtime.wsh;

public abstract class Activity {
	public abstract boolean isHjTaskReady();

	public abstract void runHjTask();
}
