/*
 * Checks Location as a set of closed intervals. A union of two locations sorts and merges them,
 * and removal cuts pieces out until nothing is left.
 */
package fr.lorlero.ibmc.paradise.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Location as the 2D edits and the 3D selection read it.
 */
public class LocationTest {

	@Test
	public void unionSortsAndMergesIntervals() {
		// Two single positions given in reverse order come out sorted as 7-7 and 30-30, so the
		// length counts 2 positions and the start is the lowest one.
		Location pair = new Location(new Location(30), new Location(7));
		assertArrayEquals(new int[] {7, 7, 30, 30}, pair.getBoundaries());
		assertEquals(2, pair.getLength());
		assertEquals(7, pair.getStart());
		// 13-15 and 10-12 touch, so they merge into the one interval 10-15 of 6 positions.
		Location touching = new Location(new Location(13, 15), new Location(10, 12));
		assertArrayEquals(new int[] {10, 15}, touching.getBoundaries());
		assertEquals(6, touching.getLength());
	}

	@Test
	public void removeLeavesTheStrandsBetweenTheHelixStrands() {
		// Model2D: one single strand 10-30 loses the helix strands 12-15 and 25-28.
		Location strand = new Location(10, 30);
		strand.remove(new Location(12, 15));
		strand.remove(new Location(25, 28));
		// Taking 12-15 and 25-28 out of 10-30 leaves 10-11, 16-24 and 29-30, which is 2 + 9 + 2 =
		// 13 positions.
		assertArrayEquals(new int[] {10, 11, 16, 24, 29, 30}, strand.getBoundaries());
		assertEquals(13, strand.getLength());
		// A removal covering the whole range leaves no interval, and the boundaries become an
		// empty array.
		strand.remove(new Location(1, 40));
		assertTrue(strand.isEmpty());
		assertArrayEquals(new int[0], strand.getBoundaries());
	}
}
