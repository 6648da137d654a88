/*
 * Joins two StreamKernelLink instances with a pair of pipes, so each reads what the other writes,
 * and checks that what one end puts comes back from the other with the same type and content. The
 * tests cover the put/get pairs, packets, marks and messages, the evaluate helpers and the error
 * state that stays until cleared. The pipes hold 64 KiB and are written and read on one thread, so
 * each test writes everything a read needs before reading it.
 */
package com.fenvetra.jlink;

import static org.junit.Assert.*;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Before;
import org.junit.Test;

public class StreamKernelLinkTest {
	/** Two ends of one link joined by pipes. */
	private StreamKernelLink a, b;

	/**
	 * A fresh pair for each test keeps a close or an error from carrying over.
	 */
	@Before
	public void join() throws Exception {
		PipedOutputStream ab = new PipedOutputStream(), ba = new PipedOutputStream();
		a = new StreamKernelLink(new PipedInputStream(ba, 1 << 16), ab);
		b = new StreamKernelLink(new PipedInputStream(ab, 1 << 16), ba);
	}

	private static Expr sym(String s) {
		return new Expr(Expr.SYMBOL, s);
	}

	@Test
	public void carriesEveryType() throws Exception {
		// The null part arrives as the symbol Null, as the expected string shows.
		Expr f = new Expr(sym("f"), new Expr[] {new Expr(1), new Expr(2.5), new Expr("a\"b"), sym("x"), null});
		// true and null travel as the symbols True and Null and are read back with getSymbol.
		a.put(7); a.put(-1.5e20); a.put(true); a.put("s\u00e9"); a.putSymbol("Global`y"); a.put((Object)null);
		a.put(f); a.put(new int[] {1, 2}); a.put(new double[][] {{1.5}, {2}}); a.put(new String[] {"u"});
		a.put(new boolean[] {false, true}); a.putByteString(new byte[] {0, (byte)200}); a.put(new Exception("boom"));
		a.putFunction("g", 1); a.put(3);
		// Builds a function of no arguments whose head symbol is written in two chunks, "h" then
		// "d".
		a.putNext(KernelLink.MLTKFUNC); a.putArgCount(0); a.putNext(KernelLink.MLTKSYM); a.putSize(2); a.putData("h".getBytes()); a.putData("d".getBytes());
		a.endPacket();
		assertEquals(7, b.getInteger());
		assertEquals(-1.5e20, b.getDouble(), 0);
		assertEquals("True", b.getSymbol());
		assertEquals("s\u00e9", b.getString());
		assertEquals("Global`y", b.getSymbol());
		assertEquals("Null", b.getSymbol());
		assertEquals(KernelLink.MLTKFUNC, b.getType());
		// peekExpr leaves f on the link, so getExpr on the next line reads it again.
		assertEquals(f, b.peekExpr());
		assertEquals("f[1, 2.5, \"a\\\"b\", x, Null]", b.getExpr().toString());
		assertArrayEquals(new int[] {1, 2}, b.getIntArray1());
		assertArrayEquals(new double[] {2}, b.getDoubleArray2()[1], 0);
		assertArrayEquals(new String[] {"u"}, b.getStringArray1());
		assertArrayEquals(new boolean[] {false, true}, b.getBooleanArray1());
		// The byte 200 comes back with the same bit pattern.
		assertArrayEquals(new byte[] {0, (byte)200}, b.getByteString(0));
		assertEquals("java.lang.Exception: boom", b.getString());
		assertEquals(1, b.checkFunction("g"));
		assertEquals(3, b.getInteger());
		assertEquals(KernelLink.MLTKFUNC, b.getNext());
		assertEquals(0, b.getArgCount());
		assertEquals(KernelLink.MLTKSYM, b.getNext());
		assertEquals(2, b.bytesToGet());
		// Asking for 5 bytes returns only the 2 that are left.
		assertEquals("hd", new String(b.getData(5)));
	}

	@Test
	public void packetsMarksAndMessages() throws Exception {
		// b's answer is queued first so that a's discardAnswer below has something to read.
		b.putFunction("ReturnPacket", 1); b.put(0); b.endPacket();
		a.putFunction("TextPacket", 1); a.put("printed"); a.endPacket();
		a.putFunction("ReturnPacket", 1); a.put(42); a.endPacket();
		a.putFunction("f", 2); a.put(1); a.put(2);
		a.putMessage(KernelLink.MLABORTMESSAGE);
		a.discardAnswer();   // ends and flushes the bare f[1, 2], then reads b's answer
		// The TextPacket is passed over and waitForAnswer stops at the ReturnPacket.
		assertEquals(KernelLink.RETURNPKT, b.waitForAnswer());
		assertEquals(42, b.getInteger());
		b.newPacket();
		// The mark is taken before the packet is read, so seeking back to it lets getExpr read
		// f[1, 2] whole after getFunction took its head.
		long mark = b.createMark();
		assertEquals(KernelLink.EXPRESSIONPKT, b.nextPacket());
		MLFunction fn = b.getFunction();
		assertEquals("f", fn.name);
		assertEquals(2, fn.argCount);
		b.seekMark(mark);
		b.destroyMark(mark);
		assertEquals("f[1, 2]", b.getExpr().toString());
		assertTrue(b.messageReady());
		assertEquals(KernelLink.MLABORTMESSAGE, b.getMessage());
		// Once the abort message has been taken, getMessage returns 0.
		assertEquals(0, b.getMessage());

		b.evaluate("1+1");
		assertEquals(KernelLink.EVALUATEPKT, a.nextPacket());
		assertEquals("ToExpression[\"1+1\"]", a.getExpr().toString());
		a.newPacket();
		// each answer is in the pipe before the request is sent
		a.putFunction("ReturnPacket", 1); a.put("2"); a.endPacket();
		assertEquals("2", b.evaluateToOutputForm("1+1", 70));
		assertEquals(KernelLink.EVALUATEPKT, a.nextPacket());
		assertEquals("ToString[ToExpression[\"1+1\"], OutputForm, Rule[PageWidth, 70]]", a.getExpr().toString());
		a.putFunction("ReturnPacket", 1); a.putSymbol("$Failed"); a.endPacket();
		// $Failed as the answer makes evaluateToImage return null and leaves MLEGSEQ set until
		// clearError.
		assertNull(b.evaluateToImage("x", 10, 20));
		assertEquals(KernelLink.MLEGSEQ, b.error());
		assertTrue(b.clearError());
		a.putFunction("ReturnPacket", 1); a.put(5); a.endPacket();
		assertEquals(KernelLink.RETURNPKT, b.waitForAnswer());
		assertEquals(5, b.getInteger());
	}

	@Test
	public void errorsStayUntilCleared() throws Exception {
		a.put(1); a.endPacket();
		// Reading a string where an integer waits fails with MLEGSEQ, and even the matching
		// getInteger fails until the error is cleared.
		try {
			b.getString();
			fail();
		} catch (MathLinkException e) {
			assertEquals(KernelLink.MLEGSEQ, e.getErrCode());
		}
		assertEquals(KernelLink.MLEGSEQ, b.error());
		try {
			b.getInteger();
			fail();
		} catch (MathLinkException e) {
			assertEquals(KernelLink.MLEGSEQ, e.getErrCode());
		}
		assertTrue(b.clearError());
		// The integer was not consumed by the failed reads.
		assertEquals(1, b.getInteger());
		a.putFunction("f", 2); a.put(1); a.put(2); a.endPacket();
		try {
			// A wrong argument count fails, but after clearError the same head can be checked with
			// the right count.
			b.checkFunctionWithArgCount("f", 1);
			fail();
		} catch (MathLinkException e) {
			assertEquals(KernelLink.MLEGSEQ, e.getErrCode());
		}
		b.clearError();
		b.checkFunctionWithArgCount("f", 2);
		// After the peer closes, reads fail with MLEDEAD, which clearError cannot clear and
		// reports by returning false.
		a.close();
		b.newPacket();
		try {
			b.getInteger();
			fail();
		} catch (MathLinkException e) {
			assertEquals(KernelLink.MLEDEAD, e.getErrCode());
		}
		assertFalse(b.clearError());
	}
}
