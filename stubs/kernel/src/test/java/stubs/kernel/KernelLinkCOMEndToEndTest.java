package stubs.kernel;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.KernelLinkCOM;
import com.fenvetra.jlink.MLFunction;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.MathLinkFactory;
import com.fenvetra.jlink.StdLink;
import com.ms.com.SafeArray;
import com.ms.com.Variant;

/**
 * KernelLinkCOM's jobs, as a COM client calls them, over a link to the launched stand-in kernel.
 */
public class KernelLinkCOMEndToEndTest {
	/**
	 * Runs this JVM's own java binary with the same class path on stubs.kernel.Kernel. The quotes
	 * keep paths with spaces whole. No user or password is passed, so the kernel's password dialog
	 * would answer $Canceled.
	 */
	private static final String KERNEL = "-linkmode launch -linkname '\"" + System.getProperty("java.home")
		+ "/bin/java\" -cp \"" + System.getProperty("java.class.path") + "\" stubs.kernel.Kernel'";

	private final KernelLinkCOM com = new KernelLinkCOM();

	@After
	public void close() {
		com.close();
		StdLink.setLink(null);
	}

	@Test
	public void evaluatesTextToAnIntegerARealAndAnExpression() throws Exception {
		com.setLink(KERNEL);
		com.activate();
		// Times binds tighter than Plus, so this reads as 2 + 12 = 14.
		com.evaluate("2+3*4");
		assertEquals(com.RETURNPKT, com.waitForAnswer());
		assertEquals(14, com.getInteger());
		com.evaluate("1.5*3");
		com.waitForAnswer();
		assertEquals(4.5, com.getDouble(), 0);
		// Subtract is only computed on numbers, so with an f[...] operand the expression comes
		// back unevaluated.
		com.evaluate("f[x, \"s\"] - 1");
		com.waitForAnswer();
		assertEquals("Subtract[f[x, \"s\"], 1]", com.getExpr().toString());
	}

	@Test
	public void answersInOutputFormAndInputForm() throws Exception {
		com.setLink(KERNEL);
		// Power[2, 3] becomes 8 before formatting. OutputForm drops the quotes around "a" and
		// InputForm keeps them.
		assertEquals("f[a, 8]", com.evaluateToOutputForm("f[\"a\", Power[2, 3]]", 72));
		assertEquals("f[\"a\", 8]", com.evaluateToInputForm("f[\"a\", Power[2, 3]]", 72));
	}

	@Test
	public void imageAnswersArePngs() throws Exception {
		com.setLink(KERNEL);
		assertEquals(60, ImageIO.read(new ByteArrayInputStream(com.evaluateToImage("2+2", 60, 20))).getWidth());
		assertNotNull(ImageIO.read(new ByteArrayInputStream(com.evaluateToTypeset("x", 0, true))));
	}

	@Test
	public void variantsArriveAsScalarsAndAVariantArrayAsAList() throws Exception {
		com.setLink(KERNEL);
		// Plus[2, 0.5] goes as a bare expression, which the kernel also answers. The real 0.5
		// switches the sum to doubles.
		com.putFunction("Plus", 2);
		com.put(new Variant(2));
		com.put(new Variant(0.5));
		com.waitForAnswer();
		assertEquals(2.5, com.getDouble(), 0);
		com.putFunction("EvaluatePacket", 1);
		// A Variant array holding an int and a short is expected to arrive as {1, 2}, which
		// getIntArray1 can read.
		com.put(new Variant(new SafeArray(new Variant[] {new Variant(1), new Variant((short)2)})), null);
		com.endPacket();
		com.waitForAnswer();
		assertArrayEquals(new int[] {1, 2}, com.getIntArray1());
	}

	@Test
	public void readingTheWrongTypeSetsAnErrorThatClearErrorClears() throws Exception {
		com.setLink(KERNEL);
		com.evaluate("7");
		com.waitForAnswer();
		try {
			// The answer is the integer 7, so reading a string fails with MLEGSEQ. After
			// clearError, the 7 can still be read.
			com.getString();
			fail();
		} catch (MathLinkException e) {
			assertEquals(KernelLink.MLEGSEQ, com.error());
			assertTrue(com.errorMessage(), com.errorMessage().contains("integer"));
		}
		assertTrue(com.clearError());
		assertEquals(7, com.getInteger());
	}

	@Test
	public void walksPacketsWithMarksOverTheStdLink() throws Exception {
		StdLink.setLink(MathLinkFactory.createKernelLink(KERNEL));
		com.setStdLink();
		com.evaluate("{1, 2.5}");
		assertEquals(com.RETURNPKT, com.nextPacket());
		// The mark lets getFunction read the List head. seekMark then rewinds so checkFunction can
		// read the head again.
		long mark = com.createMark();
		MLFunction list = com.getFunction();
		assertEquals(2, list.argCount);
		com.seekMark(mark);
		com.destroyMark(mark);
		assertEquals(2, com.checkFunction("List"));
		assertEquals(1, com.getInteger());
		// newPacket drops the rest of the {1, 2.5} answer. discardAnswer then skips the answer to
		// 3, so 4 is the next answer.
		com.newPacket();
		com.evaluate("3");
		com.discardAnswer();
		com.evaluate("4");
		com.waitForAnswer();
		assertEquals(4, com.getInteger());
	}
}
