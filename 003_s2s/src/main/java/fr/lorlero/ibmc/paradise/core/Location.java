package fr.lorlero.ibmc.paradise.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A set of residue positions on one molecule, counted from 1. It is held as sorted, disjoint,
 * inclusive intervals; touching intervals are merged, so 3-5 and 6-8 make 3-8.
 */
public class Location implements Serializable {

	private static final long serialVersionUID = 1L;

	/** start/end pairs, ascending, disjoint and not touching */
	private int[] bounds;

	/**
	 * The positions from start to end, both included. A start after the end gives an empty
	 * location.
	 */
	public Location(int start, int end) {
		// For example, new Location(5, 3) is empty, and getStart and getEnd then return -1.
		this.bounds = start <= end ? new int[] {start, end} : new int[0];
	}

	/**
	 * A single position.
	 */
	public Location(int position) {
		this(position, position);
	}

	/**
	 * A copy of the location.
	 */
	public Location(Location location) {
		// The copy owns its own array, so changing the original through remove leaves the copy
		// unchanged.
		this.bounds = location.bounds.clone();
	}

	/**
	 * The union of two locations.
	 */
	public Location(Location first, Location second) {
		int[] all = new int[first.bounds.length + second.bounds.length];
		System.arraycopy(first.bounds, 0, all, 0, first.bounds.length);
		System.arraycopy(second.bounds, 0, all, first.bounds.length, second.bounds.length);
		// Appending one list of pairs to the other can leave them unsorted or overlapping, so the
		// pairs are sorted and merged again.
		this.bounds = normalize(all);
	}

	/**
	 * Sorts start/end pairs by start and merges the ones that overlap or touch.
	 */
	private static int[] normalize(int[] pairs) {
		int n = pairs.length / 2;
		int[][] intervals = new int[n][];
		for (int i = 0; i < n; i++) intervals[i] = new int[] {pairs[2 * i], pairs[2 * i + 1]};
		// Sorting by start alone is enough, because merging keeps the larger end.
		Arrays.sort(intervals, (a, b) -> Integer.compare(a[0], b[0]));
		List<int[]> merged = new ArrayList<int[]>();
		for (int[] interval : intervals) {
			int[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
			// The +1 also merges touching intervals: after 3-5, the interval 6-8 passes 6 <= 5 + 1
			// and the two become 3-8.
			if (last != null && interval[0] <= last[1] + 1) {
				// The next interval can lie inside the last one: 2-9 followed by 4-6 stays 2-9.
				last[1] = Math.max(last[1], interval[1]);
			} else {
				merged.add(interval);
			}
		}
		int[] result = new int[merged.size() * 2];
		for (int i = 0; i < merged.size(); i++) {
			result[2 * i] = merged.get(i)[0];
			result[2 * i + 1] = merged.get(i)[1];
		}
		return result;
	}

	/**
	 * The number of positions.
	 */
	public int getLength() {
		int length = 0;
		// For example, {10,11,16,24} gives 2 + 9 = 11.
		for (int i = 0; i < bounds.length; i += 2) length += bounds[i + 1] - bounds[i] + 1;
		return length;
	}

	/**
	 * The lowest position, or -1 when the location is empty.
	 */
	public int getStart() {
		return bounds.length == 0 ? -1 : bounds[0];
	}

	/**
	 * The highest position, or -1 when the location is empty.
	 */
	public int getEnd() {
		return bounds.length == 0 ? -1 : bounds[bounds.length - 1];
	}

	public boolean isEmpty() {
		return bounds.length == 0;
	}

	/**
	 * Takes the positions of the other location out of this one (in place).
	 */
	public void remove(Location other) {
		List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < bounds.length; i += 2) {
			int start = bounds[i];
			int end = bounds[i + 1];
			// The other bounds are ascending, so once start passes end, no later interval can cut
			// this one.
			for (int j = 0; j < other.bounds.length && start <= end; j += 2) {
				int oStart = other.bounds[j];
				int oEnd = other.bounds[j + 1];
				if (oEnd < start || oStart > end) continue;
				if (oStart > start) {
					result.add(start);
					result.add(oStart - 1);
				}
				// For example, 1-10 minus 3-4 keeps 1-2, then continues from 5 and ends with
				// 1-2,5-10.
				start = oEnd + 1;
			}
			if (start <= end) {
				result.add(start);
				result.add(end);
			}
		}
		int[] newBounds = new int[result.size()];
		for (int i = 0; i < newBounds.length; i++) newBounds[i] = result.get(i);
		this.bounds = newBounds;
	}

	/**
	 * The intervals as start/end pairs in ascending order, for example {10,11,16,24} for 10-11 and
	 * 16-24. A single position p gives {p,p}.
	 */
	public int[] getBoundaries() {
		// A copy, so callers cannot break the sorted, merged form.
		return bounds.clone();
	}

	/**
	 * Every position, in ascending order.
	 */
	public int[] getPositions() {
		int[] positions = new int[getLength()];
		int k = 0;
		for (int i = 0; i < bounds.length; i += 2) {
			for (int p = bounds[i]; p <= bounds[i + 1]; p++) positions[k++] = p;
		}
		return positions;
	}

	@Override
	public boolean equals(Object o) {
		// Comparing arrays is enough because every constructor and remove keep the sorted, merged
		// form, so equal sets of positions have equal bounds.
		return o instanceof Location && Arrays.equals(((Location)o).bounds, this.bounds);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bounds);
	}

	/**
	 * The intervals as text, for example "10-11,16-24" ("7" for a single position).
	 */
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < bounds.length; i += 2) {
			if (buff.length() != 0) buff.append(",");
			buff.append(bounds[i]);
			if (bounds[i + 1] != bounds[i]) buff.append("-").append(bounds[i + 1]);
		}
		return buff.toString();
	}

}
