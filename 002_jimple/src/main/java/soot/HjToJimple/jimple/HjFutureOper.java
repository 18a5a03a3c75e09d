/*
 * Marker type grouping future operations under HjOperator.
 */
package soot.HjToJimple.jimple;

public interface HjFutureOper extends HjOperator {}
