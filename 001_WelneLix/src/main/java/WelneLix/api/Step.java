/*
 * An empty base type for steps, declaring no members of its own.
 */
package WelneLix.api;

public abstract class Step { }
