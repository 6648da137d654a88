/*
 * Checks KernelLinkCOM against a real link. The first test makes one end of a pipe-joined
 * StreamKernelLink pair the StdLink, has the COM wrapper attach to it, and reads what the wrapper
 * writes from the other end. The second test has the wrapper launch a process from a link string.
 */
package com.fenvetra.jlink;

import static org.junit.Assert.*;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;

import com.ms.com.SafeArray;
import com.ms.com.Variant;

public class KernelLinkCOMTest {
	@Test
	public void putsVariantsAsScalarsAndLists() throws Exception {
		PipedOutputStream ab = new PipedOutputStream(), ba = new PipedOutputStream();
		StreamKernelLink mine = new StreamKernelLink(new PipedInputStream(ba, 1 << 16), ab);
		StreamKernelLink other = new StreamKernelLink(new PipedInputStream(ab, 1 << 16), ba);
		// StdLink must hold mine before the wrapper's setStdLink is called, and it is set back to
		// null at the end of the test.
		StdLink.setLink(mine);
		KernelLinkCOM com = new KernelLinkCOM();
		com.setStdLink();
		com.connect();
		Variant[] scalars = {new Variant((short)2), new Variant(3), new Variant(1.5f), new Variant(2.25),
			new Variant("s"), new Variant(true), new Variant((byte)7), new Variant()};
		// Eight scalars plus four arrays make 12 arguments; the empty Variant arrives as Null and
		// the byte 7 as the integer 7.
		com.putFunction("f", scalars.length + 4);
		for (Variant v : scalars) {
			com.put(v);
		}
		com.put(new Variant(new SafeArray(new int[] {1, 2})));
		com.put(new Variant(new SafeArray(new double[] {0.5})));
		com.put(new Variant(new SafeArray(new String[] {"a", "b"})));
		Variant inner = new Variant(new SafeArray(new Variant[] {new Variant(false)}));
		// A Variant array inside a Variant array becomes a nested list, {4, {False}}.
		com.put(new Variant(new SafeArray(new Variant[] {new Variant(4), inner})));
		com.endPacket();
		assertEquals("f[2, 3, 1.5, 2.25, \"s\", True, 7, Null, {1, 2}, {0.5}, {\"a\", \"b\"}, {4, {False}}]",
			other.getExpr().toString());
		StdLink.setLink(null);
	}

	@Test
	public void setLinkLaunchesTheCommand() throws Exception {
		KernelLinkCOM com = new KernelLinkCOM();
		// cat echoes the packet back
		com.setLink("-linkmode launch -linkname 'cat -'");
		com.putFunction("ReturnPacket", 1);
		// The apostrophe and the inner quotes check that the text comes back unchanged from the
		// launched process.
		com.put(new Variant("it's \"quoted\""));
		com.endPacket();
		assertEquals(com.RETURNPKT, com.waitForAnswer());
		assertEquals("it's \"quoted\"", com.getString());
		com.close();
		try {
			// A launch path that does not exist makes setLink throw with MLECONNECT.
			com.setLink("-linkmode launch -linkname '/no/such/kernel'");
			fail();
		} catch (MathLinkException e) {
			assertEquals(KernelLink.MLECONNECT, e.getErrCode());
		}
	}
}
