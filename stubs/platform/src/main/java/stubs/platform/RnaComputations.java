/*
 * Stand-in for the computations of the agent platform's service agents (the 2D predictor, the
 * 2D drawer, the structural aligner and the non-coding RNA searcher), which are separate programs
 * that can't be had here. Small, plain algorithms: base-pair maximisation, a radial layout,
 * global alignment, and a search of windows able to form given helices.
 */
package stubs.platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The computations of the stand-in service agents, on plain sequences and 1-based positions.
 */
public class RnaComputations {

	/**
	 * @return true if the two residues form a Watson-Crick or a G-U pair (case ignored, T as U)
	 */
	public static boolean canPair(char a, char b) {
		String pair = ("" + a + b).toUpperCase().replace('T', 'U');
		return pair.equals("AU") || pair.equals("UA") || pair.equals("GC") || pair.equals("CG")
				|| pair.equals("GU") || pair.equals("UG");
	}

	/**
	 * Base-pair maximisation (Nussinov): the largest set of nested pairs in which every hairpin
	 * loop holds at least minLoop residues.
	 * 
	 * @return the pair table: table[i] is the partner of position i, 0 if unpaired (index 0 unused)
	 */
	public static int[] fold(String sequence, int minLoop) {
		int n = sequence.length();
		// best[i][j]: most pairs between positions i and j (1-based), 0 when i >= j
		int[][] best = new int[n + 2][n + 2];
		for (int span = minLoop + 1; span < n; span++) {
			for (int i = 1; i + span <= n; i++) {
				int j = i + span;
				int value = best[i + 1][j];
				for (int k = i + minLoop + 1; k <= j; k++)
					if (canPair(sequence.charAt(i - 1), sequence.charAt(k - 1)))
						value = Math.max(value, best[i + 1][k - 1] + 1 + best[k + 1][j]);
				best[i][j] = value;
			}
		}
		int[] table = new int[n + 1];
		trace(sequence, minLoop, best, 1, n, table);
		return table;
	}

	private static void trace(String sequence, int minLoop, int[][] best, int i, int j, int[] table) {
		while (i < j && best[i][j] > 0) {
			if (best[i][j] == best[i + 1][j]) {
				i++;
				continue;
			}
			for (int k = i + minLoop + 1; k <= j; k++) {
				if (canPair(sequence.charAt(i - 1), sequence.charAt(k - 1))
						&& best[i][j] == best[i + 1][k - 1] + 1 + best[k + 1][j]) {
					table[i] = k;
					table[k] = i;
					trace(sequence, minLoop, best, i + 1, k - 1, table);
					i = k + 1;
					break;
				}
			}
		}
	}

	/**
	 * @return the helices of a pair table, each the {5' start, 3' end} of its outer pair and its
	 *         number of stacked pairs: {i, j, length}
	 */
	public static List<int[]> helices(int[] table) {
		List<int[]> helices = new ArrayList<int[]>();
		for (int i = 1; i < table.length; i++) {
			int j = table[i];
			if (j > i && (i == 1 || table[i - 1] != j + 1)) {
				int length = 1;
				while (table[i + length] == j - length && i + length < j - length)
					length++;
				helices.add(new int[] { i, j, length });
			}
		}
		return helices;
	}

	/**
	 * A radial layout: the unpaired residues and helices of the outer loop on a line, each helix a
	 * ladder of stacked pairs, each loop a regular polygon; consecutive residues and paired
	 * residues are 1 apart. The table must hold nested pairs only.
	 * 
	 * @return {x, y} of each position (index 0 unused)
	 */
	public static double[][] layout(int[] table) {
		int n = table.length - 1;
		double[][] xy = new double[n + 1][];
		double x = 0;
		for (int k = 1; k <= n;) {
			xy[k] = new double[] { x, 0 };
			if (table[k] > k) {
				xy[table[k]] = new double[] { x + 1, 0 };
				stem(k, table[k], 0, -1, table, xy);
				x += 2;
				k = table[k] + 1;
			} else {
				x += 1;
				k++;
			}
		}
		return xy;
	}

	/**
	 * Places the stacked pairs after the placed pair (i, j) along (dx, dy), then the loop their
	 * last pair closes, then the helices branching from that loop.
	 */
	private static void stem(int i, int j, double dx, double dy, int[] table, double[][] xy) {
		while (i + 1 < j - 1 && table[i + 1] == j - 1) {
			i++;
			j--;
			xy[i] = new double[] { xy[i - 1][0] + dx, xy[i - 1][1] + dy };
			xy[j] = new double[] { xy[j + 1][0] + dx, xy[j + 1][1] + dy };
		}
		List<Integer> loop = new ArrayList<Integer>();
		loop.add(i);
		for (int k = i + 1; k < j; k++) {
			loop.add(k);
			if (table[k] > k) {
				k = table[k];
				loop.add(k);
			}
		}
		loop.add(j);
		int m = loop.size();
		double radius = 0.5 / Math.sin(Math.PI / m);
		double apothem = radius * Math.cos(Math.PI / m);
		double cx = (xy[i][0] + xy[j][0]) / 2 + dx * apothem;
		double cy = (xy[i][1] + xy[j][1]) / 2 + dy * apothem;
		double start = Math.atan2(xy[i][1] - cy, xy[i][0] - cx);
		double end = Math.atan2(xy[j][1] - cy, xy[j][0] - cx);
		double step = 2 * Math.PI / m;
		// turn the way that puts j last, one step before i
		double sense = Math.abs(Math.IEEEremainder(start - step - end, 2 * Math.PI)) < Math
				.abs(Math.IEEEremainder(start + step - end, 2 * Math.PI)) ? 1 : -1;
		for (int t = 1; t < m - 1; t++)
			xy[loop.get(t)] = new double[] { cx + radius * Math.cos(start + sense * t * step),
					cy + radius * Math.sin(start + sense * t * step) };
		for (int t = 1; t < m - 1; t++) {
			int k = loop.get(t);
			if (table[k] > k) {
				double ox = (xy[k][0] + xy[table[k]][0]) / 2 - cx;
				double oy = (xy[k][1] + xy[table[k]][1]) / 2 - cy;
				double norm = Math.hypot(ox, oy);
				stem(k, table[k], ox / norm, oy / norm, table, xy);
			}
		}
	}

	/**
	 * Global alignment (Needleman-Wunsch; match 2, mismatch -1, gap -2; case ignored, T as U).
	 * 
	 * @return the two gapped rows, '-' for gaps
	 */
	public static String[] align(String a, String b) {
		int n = a.length(), m = b.length();
		int[][] score = new int[n + 1][m + 1];
		for (int i = 1; i <= n; i++)
			score[i][0] = -2 * i;
		for (int j = 1; j <= m; j++)
			score[0][j] = -2 * j;
		for (int i = 1; i <= n; i++)
			for (int j = 1; j <= m; j++)
				score[i][j] = Math.max(score[i - 1][j - 1] + match(a.charAt(i - 1), b.charAt(j - 1)),
						Math.max(score[i - 1][j], score[i][j - 1]) - 2);
		StringBuilder rowA = new StringBuilder(), rowB = new StringBuilder();
		int i = n, j = m;
		while (i > 0 || j > 0) {
			if (i > 0 && j > 0
					&& score[i][j] == score[i - 1][j - 1] + match(a.charAt(i - 1), b.charAt(j - 1))) {
				rowA.append(a.charAt(--i));
				rowB.append(b.charAt(--j));
			} else if (i > 0 && score[i][j] == score[i - 1][j] - 2) {
				rowA.append(a.charAt(--i));
				rowB.append('-');
			} else {
				rowA.append('-');
				rowB.append(b.charAt(--j));
			}
		}
		return new String[] { rowA.reverse().toString(), rowB.reverse().toString() };
	}

	private static int match(char a, char b) {
		return Character.toUpperCase(a == 't' || a == 'T' ? 'U' : a) == Character
				.toUpperCase(b == 't' || b == 'T' ? 'U' : b) ? 2 : -1;
	}

	/**
	 * Aligns each sequence on the first one (global alignment) and puts the pairwise alignments
	 * together through the first sequence: residues inserted before a residue of the first
	 * sequence share columns, gaps filling the rows that insert fewer.
	 * 
	 * @return the gapped rows, all of the same length, in the order of the sequences
	 */
	public static List<String> alignOnFirst(List<String> sequences) {
		String reference = sequences.get(0);
		int length = reference.length();
		int count = sequences.size();
		// inserted[s][p]: residues of s before residue p+1 of the reference; aligned[s][p]: on it
		StringBuilder[][] inserted = new StringBuilder[count][length + 1];
		char[][] aligned = new char[count][length];
		int[] widest = new int[length + 1];
		for (int s = 0; s < count; s++) {
			String[] rows = align(reference, sequences.get(s));
			for (int p = 0; p <= length; p++)
				inserted[s][p] = new StringBuilder();
			int p = 0;
			for (int c = 0; c < rows[0].length(); c++) {
				if (rows[0].charAt(c) == '-')
					inserted[s][p].append(rows[1].charAt(c));
				else
					aligned[s][p++] = rows[1].charAt(c);
			}
			for (p = 0; p <= length; p++)
				widest[p] = Math.max(widest[p], inserted[s][p].length());
		}
		List<String> result = new ArrayList<String>();
		for (int s = 0; s < count; s++) {
			StringBuilder row = new StringBuilder();
			for (int p = 0; p <= length; p++) {
				row.append(inserted[s][p]);
				char[] gaps = new char[widest[p] - inserted[s][p].length()];
				Arrays.fill(gaps, '-');
				row.append(gaps);
				if (p < length)
					row.append(aligned[s][p]);
			}
			result.add(row.toString());
		}
		return result;
	}

	/**
	 * Windows of the sequence, as long as the reference, in which every given pair (positions in
	 * the reference) can form. A window found is not overlapped by the next one.
	 * 
	 * @return the 1-based start of each window
	 */
	public static List<Integer> searchWindows(String sequence, int referenceLength, List<int[]> pairs) {
		List<Integer> starts = new ArrayList<Integer>();
		for (int w = 1; w + referenceLength - 1 <= sequence.length();) {
			boolean forms = true;
			for (int[] pair : pairs)
				forms &= canPair(sequence.charAt(w + pair[0] - 2), sequence.charAt(w + pair[1] - 2));
			if (forms) {
				starts.add(w);
				w += referenceLength;
			} else
				w++;
		}
		return starts;
	}
}
