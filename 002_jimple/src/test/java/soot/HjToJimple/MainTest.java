/*
 * Runs the whole tool from its main entry on the class Cplx, found under the example class path,
 * and writes Jimple text into a temporary folder. The checks confirm that complex64 is gone, that
 * complex parameters became pairs of doubles, that main became main_fc, and that a frame class was
 * written.
 */
package soot.HjToJimple;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
	@Rule
	public TemporaryFolder out = new TemporaryFolder();

	@Test
	public void runsThePhasesInsideSootOnTheExample() throws IOException {
		// Resets Soot's global singletons so that state left by earlier tests in the same JVM does
		// not leak into this run.
		soot.G.reset();
		Main.main(new String[] { "-rae", "-hj-runtime", "wf", "-w", "-src-prec", "jimple", "-cp", "example", "-pp",
				"-allow-phantom-refs", "-no-bodies-for-excluded", "-p", "cg", "implicit-entry:false", "-f", "J",
				"-d", out.getRoot().getPath(), "Cplx" });

		String cplx = new String(Files.readAllBytes(new File(out.getRoot(), "Cplx.jimple").toPath()));
		assertFalse(cplx.contains("complex64"));
		assertTrue(cplx.contains("public static int scale(double, double, double, double, int)"));
		assertTrue(cplx.contains("public static double last_real;"));
		assertTrue(cplx.contains("public static void main_fc(java.lang.String[])"));
		assertFalse(cplx.contains("void main("));
		assertTrue(new File(out.getRoot(), "Cplx$mainFrame.jimple").exists());
	}
}
