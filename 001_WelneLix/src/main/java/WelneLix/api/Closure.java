/*
 * A unit of work that reports readiness, then computes a result.
 */
package WelneLix.api;

public interface Closure {
	boolean ready();
	CnCReturnValue compute();
}
