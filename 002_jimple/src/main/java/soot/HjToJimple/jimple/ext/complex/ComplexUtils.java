package soot.HjToJimple.jimple.ext.complex;

import soot.ArrayType;
import soot.DoubleType;
import soot.FloatType;
import soot.RefType;
import soot.Type;
import soot.Value;
import soot.jimple.ComplexConstant;

/**
 * The complex types are the RefTypes complex64, whose parts are doubles, and complex32, whose parts
 * are floats. An array type is complex when its base type is.
 */
public class ComplexUtils {
	public static final String COMPLEX64 = "complex64";
	public static final String COMPLEX32 = "complex32";

	public static boolean isComplex(Type type) {
		// Primitive and array types are never complex here. Arrays must be passed to the ArrayType
		// overload.
		if (!(type instanceof RefType)) {
			return false;
		}
		String name = ((RefType) type).getClassName();
		return name.equals(COMPLEX64) || name.equals(COMPLEX32);
	}

	public static boolean isComplex(ArrayType type) {
		// baseType strips every dimension, so both complex64[] and complex64[][] count as complex.
		return isComplex(type.baseType);
	}

	public static boolean isComplex(Value value) {
		return isComplex(value.getType());
	}

	public static Type getComplexBaseType(Type type) {
		// Any name other than complex64 gives float, so check isComplex first. A non-RefType
		// throws ClassCastException.
		return ((RefType) type).getClassName().equals(COMPLEX64) ? DoubleType.v() : FloatType.v();
	}

	public static Type getComplexBaseType(ArrayType type) {
		return getComplexBaseType(type.baseType);
	}

	public static boolean isComplexConstant(Value value) {
		return value instanceof ComplexConstant;
	}

	public static boolean isComplexArrayView(Type type) {
		// An array type is a view when its base type is complex: complex32[] is, complex32 is not.
		return type instanceof ArrayType && isComplex((ArrayType) type);
	}
}
