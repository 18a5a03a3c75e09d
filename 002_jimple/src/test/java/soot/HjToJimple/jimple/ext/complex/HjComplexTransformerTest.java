/*
 * Checks the lowering of complex64 into pairs of doubles. Each complex local, field, parameter and
 * array element becomes a real part and an imaginary part, and each operation is rewritten part by
 * part. Most tests build void m(complex64, complex64) with body(), add statements, and call
 * lower(). lower() appends a return, transforms m alone and returns its printed statements. The
 * first test instead runs the whole lowering through Main.
 */
package soot.HjToJimple.jimple.ext.complex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static soot.HjToJimple.JimpleBodies.add;
import static soot.HjToJimple.JimpleBodies.assign;
import static soot.HjToJimple.JimpleBodies.c64;
import static soot.HjToJimple.JimpleBodies.lines;
import static soot.HjToJimple.JimpleBodies.local;

import java.util.Arrays;

import org.junit.Test;

import soot.ArrayType;
import soot.Body;
import soot.DoubleType;
import soot.IntType;
import soot.Local;
import soot.Modifier;
import soot.Scene;
import soot.SootField;
import soot.SootMethod;
import soot.Type;
import soot.Value;
import soot.VoidType;
import soot.HjToJimple.JimpleBodies;
import soot.HjToJimple.Main;
import soot.HjToJimple.jimple.ComplexImagExpr;
import soot.HjToJimple.jimple.ComplexRealExpr;
import soot.HjToJimple.jimple.HjArrayAccess;
import soot.HjToJimple.jimple.HjArrayViewConstructor;
import soot.HjToJimple.jimple.RegionStmt;
import soot.jimple.ComplexConstant;
import soot.jimple.IntConstant;
import soot.jimple.Jimple;
import soot.jimple.Stmt;

public class HjComplexTransformerTest {
	JimpleBodies t;
	Body body;

	// void m(complex64 p0, complex64 p1), lowered on its own
	void body() {
		t = new JimpleBodies();
		body = t.method("m", VoidType.v(), c64(), c64());
	}

	Local p(int i) {
		return body.getParameterLocal(i);
	}

	/**
	 * Appends the final return itself, so tests that use lower() add none. comparisonsInAnIf adds
	 * its own return, because its ifs jump to it.
	 */
	String lower() {
		add(body, Jimple.v().newReturnVoidStmt());
		HjComplexTransformer.v().transform(body);
		return lines(body).toString();
	}

	/**
	 * Each complex parameter takes two slots, so the two complex parameters of m fill slots 0 to
	 * 3.
	 */
	static final String PARAMS = "[p0_real := @parameter0: double, p0_imag := @parameter1: double, "
			+ "p1_real := @parameter2: double, p1_imag := @parameter3: double, ";

	@Test
	public void lowersAProgramAsTheStartDoes() {
		t = new JimpleBodies();
		Type c64 = c64();
		SootField f = new SootField("f", c64, Modifier.PUBLIC | Modifier.STATIC);
		t.sootClass.addField(f);
		// complex64 sq(complex64 p0) { y = p0 * p0; return y; }, inlined where it is called
		Body sq = t.method("sq", c64, c64);
		Local y = local(sq, "y", c64);
		assign(sq, y, Jimple.v().newMulExpr(sq.getParameterLocal(0), sq.getParameterLocal(0)));
		add(sq, Jimple.v().newReturnStmt(y));
		// void store(complex64 p0, int p1) { b = sq(p0); f = b; }
		Body store = t.method("store", VoidType.v(), c64, IntType.v());
		Local b = local(store, "b", c64);
		assign(store, b, Jimple.v().newStaticInvokeExpr(sq.getMethod().makeRef(), store.getParameterLocal(0)));
		assign(store, Jimple.v().newStaticFieldRef(f.makeRef()), b);
		add(store, Jimple.v().newReturnVoidStmt());
		// void main() { c = f; store(c, 3); }
		Body main = t.method("main", VoidType.v());
		Local c = local(main, "c", c64);
		assign(main, c, Jimple.v().newStaticFieldRef(f.makeRef()));
		add(main, Jimple.v().newInvokeStmt(Jimple.v().newStaticInvokeExpr(store.getMethod().makeRef(), c, IntConstant.v(3))));
		add(main, Jimple.v().newReturnVoidStmt());

		// After this call, sq is no longer among T's methods, and f has been replaced by two
		// double fields.
		Main.lowerComplex();

		assertEquals("[<T: void main()>, <T: void store(double,double,int)>]", t.sootClass.getMethods().toString());
		assertEquals("[<T: double f_real>, <T: double f_imag>]", t.sootClass.getFields().toString());
		assertEquals("[c_real = <T: double f_real>, c_imag = <T: double f_imag>, "
				+ "staticinvoke <T: void store(double,double,int)>(c_real, c_imag, 3), return]", lines(main).toString());
		// In store, the locals print as r0 to r3. p0 * p0 is computed part by part: the real part
		// r*r - i*i goes in $d0 and the imaginary part i*r + r*i goes in $d1.
		assertEquals("[r0_real := @parameter0: double, r0_imag := @parameter1: double, i0 := @parameter2: int, "
				+ "r2_real = r0_real, r2_imag = r0_imag, "
				+ "$d0 = r2_real * r2_real, $d1 = r2_imag * r2_imag, $d0 = $d0 - $d1, "
				+ "$d1 = r2_imag * r2_real, $d2 = r2_real * r2_imag, $d1 = $d1 + $d2, "
				+ "r3_real = $d0, r3_imag = $d1, r1_real = r3_real, r1_imag = r3_imag, "
				+ "goto [?= <T: double f_real> = r1_real], <T: double f_real> = r1_real, <T: double f_imag> = r1_imag, return]",
				lines(t.sootClass.getMethod("void store(double,double,int)").getActiveBody()).toString());
	}

	@Test
	public void arithmetic() {
		body();
		Local r = local(body, "r", c64());
		assign(body, r, Jimple.v().newAddExpr(p(0), p(1)));
		assign(body, r, Jimple.v().newSubExpr(p(0), p(1)));
		assign(body, r, Jimple.v().newDivExpr(p(0), p(1)));
		assign(body, r, Jimple.v().newDivExpr(p(0), ComplexConstant.v(2.0, 0.0)));
		// Temporaries are numbered across the whole body, and the division first computes the
		// shared denominator $d7. For example, with p0 = 1 + 2i and p1 = 3 + 4i, $d7 is 25, the
		// real part is (3 + 8) / 25 = 0.44 and the imaginary part is (6 - 4) / 25 = 0.08.
		assertEquals(PARAMS
				+ "$d0 = p0_real + p1_real, $d1 = p0_imag + p1_imag, r_real = $d0, r_imag = $d1, "
				+ "$d2 = p0_real - p1_real, $d3 = p0_imag - p1_imag, r_real = $d2, r_imag = $d3, "
				// (a + bi) / (c + di) = ((ac + bd) + (bc - ad)i) / (cc + dd)
				+ "$d4 = p1_real * p1_real, $d5 = p1_imag * p1_imag, $d7 = $d4 + $d5, "
				+ "$d4 = p0_real * p1_real, $d5 = p0_imag * p1_imag, $d4 = $d4 + $d5, $d4 = $d4 / $d7, "
				+ "$d5 = p0_imag * p1_real, $d6 = p0_real * p1_imag, $d5 = $d5 - $d6, $d5 = $d5 / $d7, "
				+ "r_real = $d4, r_imag = $d5, "
				// a divisor whose imaginary part is zero divides each part
				+ "$d8 = p0_real / 2.0, $d9 = p0_imag / 2.0, r_real = $d8, r_imag = $d9, return]", lower());
	}

	@Test
	public void comparisonsInAnIf() {
		body();
		Stmt ret = Jimple.v().newReturnVoidStmt();
		add(body, Jimple.v().newIfStmt(Jimple.v().newEqExpr(p(0), p(1)), ret));
		add(body, Jimple.v().newIfStmt(Jimple.v().newNeExpr(p(0), ComplexConstant.v(1.0, 2.0)), ret));
		add(body, ret);
		HjComplexTransformer.v().transform(body);
		// Each comparison compares the real parts and the imaginary parts with cmpl and ORs the
		// two results. The OR is 0 only when both parts are equal, so == becomes a test for == 0
		// and != becomes a test for != 0.
		assertEquals(PARAMS
				+ "$b0 = p0_real cmpl p1_real, $b1 = p0_imag cmpl p1_imag, $b2 = $b0 | $b1, $b3 = 0, if $b2 == $b3 goto return, "
				+ "$b4 = p0_real cmpl 1.0, $b5 = p0_imag cmpl 2.0, $b6 = $b4 | $b5, $b7 = 0, if $b6 != $b7 goto return, return]",
				lines(body).toString());
	}

	@Test
	public void constantsCastsNegationAndAccessors() {
		body();
		Local r = local(body, "r", c64());
		Local x = local(body, "x", DoubleType.v());
		assign(body, r, Jimple.v().newCastExpr(ComplexConstant.v(1.0, 2.0), c64()));
		assign(body, r, Jimple.v().newCastExpr(p(1), c64()));
		assign(body, r, ComplexConstant.v(3.0, 4.0));
		assign(body, r, Jimple.v().newNegExpr(p(0)));
		add(body, new RegionStmt(new ComplexRealExpr(x, r)));
		add(body, new RegionStmt(new ComplexImagExpr(x, ComplexConstant.v(5.0, 6.0))));
		// A cast of a constant splits it into parts, a cast of a complex value copies its parts,
		// and negation negates each part. The real accessor reads r_real, and the imaginary
		// accessor of the constant 5 + 6i gives 6.0 directly.
		assertEquals(PARAMS + "r_real = 1.0, r_imag = 2.0, r_real = p1_real, r_imag = p1_imag, r_real = 3.0, r_imag = 4.0, "
				+ "r_real = neg p0_real, r_imag = neg p0_imag, x = r_real, x = 6.0, return]", lower());
	}

	@Test
	public void arrays() {
		body();
		Local xs = local(body, "xs", ArrayType.v(c64(), 1));
		Local ms = local(body, "ms", ArrayType.v(c64(), 2));
		Local r = local(body, "r", c64());
		Local i = local(body, "i", IntType.v());
		Local len = local(body, "len", IntType.v());
		assign(body, i, IntConstant.v(2));
		assign(body, xs, Jimple.v().newNewArrayExpr(c64(), IntConstant.v(3)));
		assign(body, xs, Jimple.v().newNewArrayExpr(c64(), i));
		assign(body, Jimple.v().newArrayRef(xs, IntConstant.v(1)), p(0));
		assign(body, Jimple.v().newArrayRef(xs, i), p(0));
		assign(body, r, Jimple.v().newArrayRef(xs, IntConstant.v(1)));
		assign(body, r, Jimple.v().newArrayRef(xs, i));
		assign(body, len, Jimple.v().newLengthExpr(xs));
		assign(body, ms, Jimple.v().newNewMultiArrayExpr(ArrayType.v(c64(), 2), Arrays.asList((Value) IntConstant.v(2), i)));
		assign(body, new HjArrayAccess(ms, Arrays.asList((Value) i, IntConstant.v(1))), p(1));
		assign(body, r, new HjArrayAccess(ms, Arrays.asList((Value) IntConstant.v(1), i)));
		// Complex arrays become double arrays of twice the size, with element k stored at 2k and
		// 2k + 1. A constant size 3 becomes 6, and index 1 becomes slots 2 and 3. A variable index
		// i is doubled into $iN, which is then incremented for the imaginary part, and lengthof is
		// halved back. In two dimensions, only the last size and the last index are doubled.
		assertEquals(PARAMS + "i = 2, xs = newarray (double)[6], $i0 = i * 2, xs = newarray (double)[$i0], "
				+ "xs[2] = p0_real, xs[3] = p0_imag, $i1 = i * 2, xs[$i1] = p0_real, $i1 = $i1 + 1, xs[$i1] = p0_imag, "
				+ "r_real = xs[2], r_imag = xs[3], $i2 = i * 2, r_real = xs[$i2], $i2 = $i2 + 1, r_imag = xs[$i2], "
				+ "len = lengthof xs, len = len / 2, $i3 = i * 2, ms = newmultiarray (double)[2][$i3], "
				+ "ms[i, 2] = p1_real, ms[i, 3] = p1_imag, $i4 = i * 2, r_real = ms[1, $i4], $i4 = $i4 + 1, r_imag = ms[1, $i4], return]",
				lower());
		// The local's declared type becomes a double array with the same number of dimensions.
		assertEquals("double[][]", ms.getType().toString());
	}

	@Test
	public void staticInstanceAndArrayFields() {
		body();
		SootField f = new SootField("f", c64(), Modifier.PUBLIC | Modifier.STATIC);
		SootField g = new SootField("g", c64(), Modifier.PUBLIC);
		SootField arr = new SootField("arr", ArrayType.v(c64(), 1), Modifier.PUBLIC);
		t.sootClass.addField(f);
		t.sootClass.addField(g);
		t.sootClass.addField(arr);
		Local o = local(body, "o", t.sootClass.getType());
		Local xs = local(body, "xs", ArrayType.v(c64(), 1));
		Local r = local(body, "r", c64());
		assign(body, Jimple.v().newInstanceFieldRef(o, g.makeRef()), p(0));
		assign(body, r, Jimple.v().newInstanceFieldRef(o, g.makeRef()));
		assign(body, Jimple.v().newStaticFieldRef(f.makeRef()), r);
		assign(body, Jimple.v().newInstanceFieldRef(o, arr.makeRef()), xs);
		// The complex-array field keeps its name and becomes double[], and the assignment of xs to
		// it is not split.
		assertEquals(PARAMS + "o.<T: double g_real> = p0_real, o.<T: double g_imag> = p0_imag, "
				+ "r_real = o.<T: double g_real>, r_imag = o.<T: double g_imag>, "
				+ "<T: double f_real> = r_real, <T: double f_imag> = r_imag, o.<T: double[] arr> = xs, return]", lower());
		// After cleanClass, the class holds only the part fields and the array field.
		HjComplexTransformer.v().cleanClass();
		assertEquals("[<T: double g_real>, <T: double g_imag>, <T: double f_real>, <T: double f_imag>, <T: double[] arr>]",
				t.sootClass.getFields().toString());
	}

	@Test
	public void callsAndParameterSlots() {
		body();
		Body callee = t.method("callee", VoidType.v(), c64(), IntType.v(), c64(), ArrayType.v(c64(), 1));
		add(callee, Jimple.v().newReturnVoidStmt());
		// an abstract method, which has no body, changes its signature too
		t.sootClass.addMethod(new SootMethod("a", Arrays.asList(c64()), VoidType.v(), Modifier.PUBLIC | Modifier.ABSTRACT));
		Local xs = local(body, "xs", ArrayType.v(c64(), 1));
		add(body, Jimple.v().newInvokeStmt(Jimple.v().newStaticInvokeExpr(callee.getMethod().makeRef(),
				p(1), IntConstant.v(7), ComplexConstant.v(1.0, 2.0), xs)));
		// handleMethods replaces the signatures first, so the lowered call names the new callee.
		// Complex arguments take two slots, the int takes one, the complex array stays one
		// double[], and the constant 1 + 2i splits into 1.0 and 2.0.
		HjComplexTransformer.v().handleMethods(Scene.v().getApplicationClasses().iterator());
		assertEquals(PARAMS + "staticinvoke <T: void callee(double,double,int,double,double,double[])>"
				+ "(p1_real, p1_imag, 7, 1.0, 2.0, xs), return]", lower());
		// each parameter reads the slot that its replacement method gives it
		HjComplexTransformer.v().transform(callee);
		assertEquals("[p0_real := @parameter0: double, p0_imag := @parameter1: double, p1 := @parameter2: int, "
				+ "p2_real := @parameter3: double, p2_imag := @parameter4: double, p3 := @parameter5: double[], return]",
				lines(callee).toString());
		// cleanClass leaves only the replacement methods, including the abstract a, each in its
		// original's position.
		HjComplexTransformer.v().cleanClass();
		assertEquals("[<T: void m(double,double,double,double)>, <T: void callee(double,double,int,double,double,double[])>, "
				+ "<T: void a(double,double)>]",
				t.sootClass.getMethods().toString());
	}

	@Test
	public void anUnsupportedFormThrows() {
		body();
		Local xs = local(body, "xs", ArrayType.v(c64(), 1));
		assign(body, xs, new HjArrayViewConstructor(ArrayType.v(c64(), 1), xs));
		try {
			lower();
			fail();
		} catch (RuntimeException e) {
			// The message names the class of the right value that has no lowering, followed by the
			// whole statement.
			assertEquals("Unsupport right value: soot.HjToJimple.jimple.HjArrayViewConstructor in: xs = new arrayView(xs)",
					e.getMessage());
		}
	}
}
