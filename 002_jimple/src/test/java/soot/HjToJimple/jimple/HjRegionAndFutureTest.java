/*
 * Exercises the at-each region entry and the future return and throw values through their public
 * methods, using four int locals made fresh for each test instance. The first test fills an entry,
 * connects it to an exit, clones it and then changes it. The second checks the printed forms, use
 * boxes and clones of returns and throws.
 */
package soot.HjToJimple.jimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import soot.IntType;
import soot.Local;
import soot.Value;
import soot.ValueBox;
import soot.HjToJimple.util.Dist;
import soot.HjToJimple.util.HjArray;
import soot.HjToJimple.util.Phaser;
import soot.HjToJimple.util.Place;
import soot.jimple.IntConstant;
import soot.jimple.Jimple;

public class HjRegionAndFutureTest {
	Local a = Jimple.v().newLocal("a", IntType.v());
	Local b = Jimple.v().newLocal("b", IntType.v());
	Local d = Jimple.v().newLocal("d", IntType.v());
	Local q = Jimple.v().newLocal("q", IntType.v());

	/**
	 * Unwraps boxes into their values so that a use list can be compared with assertEquals. The
	 * wildcard parameter accepts any list of boxes.
	 */
	static List<Value> values(List<?> boxes) {
		List<Value> values = new ArrayList<Value>();
		for (Object box : boxes) {
			values.add(((ValueBox) box).getValue());
		}
		return values;
	}

	@Test
	public void atEachRegionEntry() {
		HjAtEachRegionExpr atEach = new HjAtEachRegionExpr();
		Phaser phaser = new Phaser(q);
		atEach.addLocal(a);
		atEach.addLocals(Arrays.asList(b));
		// Adding the same phaser a second time returns false, so duplicates are refused.
		assertTrue(atEach.addPhaser(phaser));
		assertFalse(atEach.addPhaser(phaser));
		Place place = new Place(a);
		assertFalse(atEach.addPlace(place));
		assertFalse(atEach.hasPlace(place));
		atEach.setDist(new Dist(d));
		assertTrue(atEach.isDist());

		// the distribution's uses, each phaser's, then one box per local
		assertEquals(Arrays.asList(d, q, a, b), values(atEach.getUseBoxes()));
		assertEquals("AtEachRegion Entry Locals: a b \n Region Phasers: q \n Distribution: d", atEach.toString());
		RegionExit exit = new RegionExit();
		// Connecting the statements sets the entry's regionExit field, which the clone below is
		// expected to share.
		RegionStmt.connect(new RegionStmt(atEach), new RegionStmt(exit));
		// The clone shares the local and phaser lists with the original but holds its own
		// distribution object, so later list changes through either one show in both.
		HjAtEachRegionExpr copy = (HjAtEachRegionExpr) atEach.clone();
		assertSame(atEach.getLocals(), copy.getLocals());
		assertSame(atEach.getPhasers(), copy.getPhasers());
		assertTrue(copy.isDist());
		assertNotSame(atEach.getDist(), copy.getDist());
		assertSame(exit, copy.regionExit);

		// Setting an array replaces the distribution, so isDist becomes false.
		atEach.setHjArray(new HjArray(d));
		assertFalse(atEach.isDist());
		assertTrue(atEach.removePhaser(phaser));
		assertFalse(atEach.hasPhaser(phaser));
		assertFalse(atEach.removePhaser(phaser));
	}

	@Test
	public void futureReturnAndThrow() {
		Value sum = Jimple.v().newAddExpr(a, IntConstant.v(1));
		HjFutureReturn returnLocal = new HjFutureReturn(a);
		HjFutureThrow throwSum = new HjFutureThrow(sum);
		assertEquals("async return a", returnLocal.toString());
		assertEquals("async throw a + 1", throwSum.toString());
		assertSame(a, returnLocal.getReturnValue());
		assertSame(sum, throwSum.getThrowValue());
		// a local is its own use; an expression gives its nested uses
		assertEquals(Arrays.asList(a), values(returnLocal.getUseBoxes()));
		// The sum a + 1 reports its two nested uses, the local and the constant, rather than its
		// own box.
		assertEquals(Arrays.asList(a, IntConstant.v(1)), values(new HjFutureReturn(sum).getUseBoxes()));
		assertEquals(Arrays.asList(a, IntConstant.v(1)), values(throwSum.getUseBoxes()));
		assertEquals(Arrays.asList(a), values(new HjFutureThrow(a).getUseBoxes()));
		assertTrue(new HjFutureReturn().getUseBoxes().isEmpty());
		assertSame(a, ((HjFutureReturn) returnLocal.clone()).getReturnValue());
		assertSame(sum, ((HjFutureThrow) throwSum.clone()).getThrowValue());
	}
}
