package soot.HjToJimple.jimple;

/**
 * Marker interface of the operators of the parallel language.
 */
public interface HjOperator {}
